/*
 * Whether an org accounts by profit centre: the fixed-asset parameter "isopenprofitcenter" of
 * that org (fa_billparam). The page-cache variant remembers the answer per org for the page; a
 * bill's profit centre field is editable (and, when asked, must be entered) only for such an org.
 */
package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;

public class FaProfitCenterUtils {

    private static final String PARAM_KEY = "isopenprofitcenter";

    public static boolean getOrgOpenProfitCenter4PageCache(IPageCache pageCache, long orgId) {
        String key = "orgOpenProfitCenter_" + orgId;
        String cached = pageCache.get(key);
        if (cached == null) {
            cached = String.valueOf(isOpen(orgId));
            pageCache.put(key, cached);
        }
        return Boolean.parseBoolean(cached);
    }

    /**
     * 利润中心字段只在单据组织启用利润中心核算时可编辑；mustInput 时启用后还须录入
     *
     * @param orgField 单据上组织字段
     * @param field    利润中心字段，分录字段写作“分录.字段”
     */
    public static void setProfitCenterEnable(IFormView view, String orgField, boolean mustInput, String field) {
        DynamicObject org = (DynamicObject) view.getModel().getValue(orgField);
        boolean open = org != null && isOpen(org.getPkValue());
        String key = field.substring(field.lastIndexOf('.') + 1);
        view.setEnable(open, key);
        if (mustInput) {
            Control control = view.getControl(key);
            if (control instanceof FieldEdit) {
                ((FieldEdit) control).setMustInput(open);
            }
        }
    }

    private static boolean isOpen(Object orgId) {
        return Boolean.TRUE.equals(FaBillParamUtils.getBooleanValue(orgId, null, null, PARAM_KEY));
    }
}
