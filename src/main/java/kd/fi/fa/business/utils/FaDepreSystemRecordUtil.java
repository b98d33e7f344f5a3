/*
 * Keeps the history of a depreciation system (fa_depresystem_record): each record is a snapshot
 * of the system's header and asset policy rows at a point in time.
 */
package kd.fi.fa.business.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FaDepreSystemRecordUtil {

    /**
     * 记录折旧制度历史快照
     *
     * @param bill 折旧制度
     * @param recordTime 记录时间（为空取当前时间）
     * @param isChange 是否由修改产生
     */
    public static void recordBill(DynamicObject bill, Date recordTime, boolean isChange) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("fa_depresystem_record");
        record.set("depresystem", bill.getPkValue());
        record.set("number", bill.getString("number"));
        record.set("name", bill.getString("name"));
        record.set("recordtime", recordTime == null ? new Date() : recordTime);
        record.set("ischange", isChange);
        for (DynamicObject row : bill.getDynamicObjectCollection("assetpolicy_entry")) {
            DynamicObject copy = record.getDynamicObjectCollection("assetpolicy_entry").addNew();
            for (String key : new String[]{"assetcat", "depremethod", "expectuse", "useyear", "netresidualvalrate",
                    "nodepre", "workloadunit", "depretime", "depreeffect", "adddeprerule", "cleardeprerule", "decpolicy"}) {
                copy.set(key, row.get(key));
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
    }
}
