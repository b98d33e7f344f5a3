/*
 * Organization facts of a user: the department (行政组织) the user works in, taken from the
 * user's position rows (the main job first), and the asset organization above that department,
 * the nearest org up the parent chain that has the asset duty ("09").
 */
package kd.fi.fa.business.utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class FaUserUtils {

    /**
     * 获取用户所在部门，主职优先
     *
     * @param user 用户（bos_user）
     * @return 部门，没有任职时为null
     */
    public static DynamicObject getAdminOrgByUser(DynamicObject user) {
        if (user == null) {
            return null;
        }
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(user.getPkValue(), "bos_user");
        if (loaded == null) {
            return null;
        }
        DynamicObjectCollection positions = loaded.getDynamicObjectCollection("entryentity");
        DynamicObject dept = null;
        for (DynamicObject position : positions) {
            DynamicObject dpt = position.getDynamicObject("dpt");
            if (dpt != null && (dept == null || !position.getBoolean("ispartjob"))) {
                dept = dpt;
                if (!position.getBoolean("ispartjob")) {
                    break;
                }
            }
        }
        return dept;
    }

    /**
     * 获取用户所属资产组织：从所在部门向上查找第一个有资产职能的组织
     *
     * @param user 用户（bos_user）
     * @return 资产组织，找不到时为null
     */
    public static DynamicObject getAssetOrgByUser(DynamicObject user) {
        DynamicObject org = getAdminOrgByUser(user);
        Set<Object> seen = new HashSet<>();
        while (org != null && seen.add(org.getPkValue())) {
            org = BusinessDataServiceHelper.loadSingle(org.getPkValue(), "bos_org");
            if (org == null) {
                return null;
            }
            List<Long> duty = OrgUnitServiceHelper.filterOrgDuty(Collections.singletonList((Long) org.getPkValue()), "09");
            if (!duty.isEmpty()) {
                return org;
            }
            org = org.getDynamicObject("parent");
        }
        return null;
    }
}
