/*
 * Filters of the real-card pickers on the fixed-asset bills: only audited cards of the bill's org
 * that are ready for a business (not busy in another bill, not cleared).
 */
package kd.fi.fa.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.business.BizStatusEnum;

public class FaQFilter {

    /**
     * 实物卡片F7：单据组织下可做业务的卡片
     */
    public static void realCardQFilter(IDataModel model, BeforeF7SelectEvent evt) {
        DynamicObject org = (DynamicObject) model.getValue("org");
        long orgId = org == null ? 0L : (Long) org.getPkValue();
        List<QFilter> filters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
        filters.add(new QFilter("org", "=", orgId));
        realCardF7CommonFilter(filters, orgId, model.getDataEntityType().getName());
    }

    /**
     * 实物卡片列表的通用条件：已审核且处于就绪状态
     */
    public static void realCardF7CommonFilter(List<QFilter> filters, long orgId, String entityNumber) {
        filters.add(new QFilter("billstatus", "=", "C"));
        filters.add(new QFilter("bizstatus", "=", BizStatusEnum.READY.name()));
    }
}
