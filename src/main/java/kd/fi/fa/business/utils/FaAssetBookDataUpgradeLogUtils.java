/*
 * Whether the original data of the financial cards has been upgraded, book by book. An upgraded
 * asset book has a row in fa_upgraded_assetbook; an org has current-period split enabled once it
 * has asset books and every one of them is upgraded.
 */
package kd.fi.fa.business.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FaAssetBookDataUpgradeLogUtils {

    /** 核算组织的账簿是否都已升级原始数据（启用当期拆分）。 */
    public static boolean enableCurPeriodSplit(Long orgId) {
        if (orgId == null) {
            return false;
        }
        Set<Long> books = bookIds(new QFilter("org", "=", orgId).toArray());
        return !books.isEmpty() && upgradedBookIds().containsAll(books);
    }

    /** 所有账簿是否都已升级原始数据。 */
    public static boolean allOrgEnableCurPeriodSplit() {
        return upgradedBookIds().containsAll(bookIds(null));
    }

    private static Set<Long> bookIds(QFilter[] filters) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject book : QueryServiceHelper.query("fa_assetbook", "id", filters)) {
            ids.add(book.getLong("id"));
        }
        return ids;
    }

    private static Set<Long> upgradedBookIds() {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("fa_upgraded_assetbook", "assetbook", null)) {
            ids.add(row.getLong("assetbook"));
        }
        return ids;
    }
}
