/*
 * Asset units and the departments that use their assets: whether an org shares business
 * departments with other orgs (fixed-asset parameter "isdepartsharing" of the org), and whether
 * a cost centre may be used by an org (it belongs to the org, or the org shares departments).
 */
package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FaAssetUnitAndUseDeptUnits {

    private static final String DEPART_SHARING = "isdepartsharing";

    /**
     * 组织是否实行业务部门共享
     */
    public static boolean checkDepartSharing(DynamicObject org) {
        return org != null && Boolean.TRUE.equals(FaBillParamUtils.getBooleanValue(org.getPkValue(), null, null, DEPART_SHARING));
    }

    /**
     * 成本中心对组织是否可用：成本中心属于该组织，或组织实行部门共享
     */
    public static boolean checkCostCenterHasValidator4Org(long orgId, long costCenterId) {
        DynamicObject costCenter = BusinessDataServiceHelper.loadSingle(costCenterId, "bos_costcenter");
        if (costCenter == null) {
            return false;
        }
        if (costCenter.getLong("accountorg_id") == orgId) {
            return true;
        }
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        return checkDepartSharing(org);
    }
}
