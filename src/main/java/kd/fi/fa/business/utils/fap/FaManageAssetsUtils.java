/*
 * "Assets I manage" (我管理的资产): the current versions (not backups) of the cards of one asset
 * unit whose manager is the given user.
 */
package kd.fi.fa.business.utils.fap;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FaManageAssetsUtils {

    /**
     * 获取用户在资产组织下最新管理的资产卡片id
     *
     * @param assetUnitId 资产组织id
     * @param userId 管理人id
     */
    public static List<Object> getLatestManageAssetIds(long assetUnitId, long userId) {
        QFilter filter = new QFilter("assetunit", "=", assetUnitId);
        filter.and(new QFilter("manager", "=", userId));
        filter.and(new QFilter("isbak", "=", false));
        return QueryServiceHelper.queryPrimaryKeys("fa_card_real", filter.toArray(), "", -1);
    }
}
