/*
 * Checks whether a fixed-asset bill may be unaudited: it must exist, be audited, and have no
 * downstream bill made from it (a conversion link). The reasons found go into the error list.
 */
package kd.fi.fa.business.operate;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class FaOpCmdUtils {

    /**
     * 单据能否反审核，不能时把原因加入 errs
     */
    public static boolean isUndoOperable(Object pk, String entityType, List<String> errs) {
        int before = errs.size();
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, entityType);
        if (bill == null) {
            errs.add(ResManager.loadKDString("单据不存在或已被删除。", "FaOpCmdUtils_0", "fi-fa-business"));
            return false;
        }
        String billNo = bill.getString("billno");
        if (!"C".equals(bill.getString("billstatus"))) {
            errs.add(String.format(ResManager.loadKDString("单据%s未审核，不能反审核。", "FaOpCmdUtils_1", "fi-fa-business"), billNo));
        }
        Map<String, HashSet<Long>> targets = BFTrackerServiceHelper.findTargetBills(entityType,
                new Long[]{Long.valueOf(pk.toString())});
        if (!targets.isEmpty()) {
            errs.add(String.format(ResManager.loadKDString("单据%s已生成下游单据，不能反审核。", "FaOpCmdUtils_2", "fi-fa-business"), billNo));
        }
        return errs.size() == before;
    }
}
