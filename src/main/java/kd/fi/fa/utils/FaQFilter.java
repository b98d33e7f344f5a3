/*
 * Filters of the real-card pickers on the fixed-asset bills: only audited cards of the bill's org
 * that are ready for a business (not busy in another bill, not cleared), and per bill the cards
 * that the bill also takes when the card is typed.
 */
package kd.fi.fa.utils;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.utils.FaUtils;

public class FaQFilter {

    /**
     * 实物卡片F7：单据组织下可做业务的卡片
     */
    public static void realCardQFilter(IDataModel model, BeforeF7SelectEvent evt) {
        DynamicObject org = (DynamicObject) model.getValue("org");
        long orgId = org == null ? 0L : (Long) org.getPkValue();
        List<QFilter> filters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
        String entityNumber = model.getDataEntityType().getName();
        realCardF7CommonFilter(filters, orgId, entityNumber);
        if ("fa_clearbill".equals(entityNumber)) {
            // 清理单：入账日期不晚于清理日期
            filters.add(new QFilter("realaccountdate", "<=", model.getValue("cleardate")));
        }
    }

    /**
     * 实物卡片列表的通用条件：单据组织下已审核且处于就绪状态；合并单不取租赁合同卡片和数据卡片
     */
    public static void realCardF7CommonFilter(List<QFilter> filters, long orgId, String entityNumber) {
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("billstatus", "=", "C"));
        filters.add(new QFilter("bizstatus", "=", BizStatusEnum.READY.name()));
        if ("fa_mergebill".equals(entityNumber)) {
            filters.add(new QFilter("sourceflag", "not in", Arrays.asList(SourceFlagEnum.LEASECONTRACT.name(),
                    SourceFlagEnum.INITLEASECONTRACT.name(), FaUtils.SOURCE_FLAG_DATA_ASSET)));
        }
    }
}
