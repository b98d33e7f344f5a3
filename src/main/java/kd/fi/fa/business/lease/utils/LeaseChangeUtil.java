/*
 * Helpers of lease contract changes: the text a contract property shows, so that the before and
 * after versions of a changed property can be listed side by side.
 */
package kd.fi.fa.business.lease.utils;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.fi.fa.common.util.DateUtil;

/**
 * Turns a contract property's stored value into display text by testing the value's runtime type
 * in a fixed order: empty values, referenced objects, dates, decimals, booleans, combo properties,
 * then plain toString. The first matching branch wins. Only values that no earlier check catches
 * reach the combo lookup, which reads the property metadata of the contract's own entity type. The
 * class keeps no state, and every call reads the contract anew.
 */
public class LeaseChangeUtil {

    /**
     * 合同某属性的显示文本：基础资料取名称，日期取 yyyy-MM-dd，数值去掉末尾的 0，布尔为是/否，下拉取其名称；
     * 合同为空或没有该属性时为空串
     */
    public static String parsePropValue(DynamicObject contract, String propKey) {
        if (contract == null || propKey == null) {
            return "";
        }
        Object value = contract.get(propKey);
        // A collection value has no single text here, so it reads as empty just like null.
        if (value == null || value instanceof DynamicObjectCollection) {
            return "";
        }
        if (value instanceof DynamicObject) {
            String name = ((DynamicObject) value).getString("name");
            // A referenced object without a name falls back to its primary key as text: a key of
            // 1001 gives "1001".
            return name == null ? String.valueOf(((DynamicObject) value).getPkValue()) : name;
        }
        if (value instanceof Date) {
            return DateUtil.formatToString((Date) value);
        }
        if (value instanceof BigDecimal) {
            // stripTrailingZeros alone can give exponent form (100.00 becomes 1E+2); toPlainString
            // keeps it "100", and 12.500 becomes "12.5".
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? ResManager.loadKDString("是", "LeaseChangeUtil_0", "fi-fa-business")
                    : ResManager.loadKDString("否", "LeaseChangeUtil_1", "fi-fa-business");
        }
        IDataEntityProperty prop = contract.getDataEntityType().getProperty(propKey);
        if (prop instanceof ComboProp) {
            for (ValueMapItem item : ((ComboProp) prop).getComboItems()) {
                // Combo items hold their values as strings, so the raw value is compared by its
                // toString; with no match the code falls through to the raw text below.
                if (item.getValue().equals(value.toString())) {
                    return item.getName().toString();
                }
            }
        }
        return value.toString();
    }
}
