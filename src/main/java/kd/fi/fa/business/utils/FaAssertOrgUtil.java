/*
 * Asset organization helpers: the storekeeper (库管员) set on an asset organization.
 */
package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FaAssertOrgUtil {

    /**
     * 获取资产组织的库管员
     *
     * @param orgId 资产组织id
     * @return 库管员（bos_user），组织不存在或未设置时为null
     */
    public static DynamicObject getStoreKeeper(Long orgId) {
        if (orgId == null) {
            return null;
        }
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        return org == null ? null : org.getDynamicObject("storekeeper");
    }
}
