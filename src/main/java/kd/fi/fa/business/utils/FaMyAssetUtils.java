/*
 * "My assets" figures of a user: how many of the user's asset bills are still in progress (bill
 * status A or B). Counted are the applies the user made, the transfers the user sends, the
 * drawbacks the user applied for and the repair bills on cards the user holds, each bill once.
 */
package kd.fi.fa.business.utils;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class FaMyAssetUtils {

    private static final String[] IN_DOING_SQLS = {
        "select count(distinct fid) cnt from t_fa_asset_apply where fbillstatus in ('A','B') and fapplyusername = ?",
        "select count(distinct fid) cnt from t_fa_assettransfer where fbillstatus in ('A','B') and fsenderid = ?",
        "select count(distinct fid) cnt from t_fa_assetdrawback where fbillstatus in ('A','B') and fapplierid = ?",
        "select count(distinct a.fid) cnt from t_fa_apply_repair a inner join t_fa_apply_repair_entry b on a.fid = b.fid"
            + " inner join t_fa_card_real c on b.frealcardid = c.fid where a.fbillstatus in ('A','B') and c.fheadusepersonid = ?"};

    /**
     * 查询用户在办的我的资产单据数量
     *
     * @param userId 用户id
     */
    public static int findInDoingMyAssetBillsCountByUserId(Long userId) {
        int count = 0;
        for (String sql : IN_DOING_SQLS) {
            count += DB.query(DBRoute.of("fa"), sql, new Object[] {userId}, rs -> rs.next() ? rs.getInt(1) : 0);
        }
        return count;
    }
}
