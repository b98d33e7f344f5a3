/*
 * Lookups of lease partial-termination bills (fa_lease_part_ter).
 */
package kd.fi.fa.business.utils.lease;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

public class FaLeasePartTerUtil {

    /**
     * 满足条件的最近一张部分终止单（单号、清理单及变更单下推标识），没有时为 null
     */
    public static DynamicObject getLeasePartTer(QFilter filter) {
        // Sorting by id descending with a limit of 1 returns only the matching bill with the
        // highest id, which is taken as the latest one.
        DynamicObjectCollection bills = QueryServiceHelper.query("fa_lease_part_ter",
                Fa.comma("id", "billno", "clrpushstatus", "pushstatus"), new QFilter[]{filter}, "id desc", 1);
        // No matching bill gives null rather than an empty row.
        return bills.isEmpty() ? null : bills.get(0);
    }
}
