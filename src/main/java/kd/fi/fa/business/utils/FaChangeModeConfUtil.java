/*
 * Change-mode configuration of the fixed-asset bills (fa_changemodeconf): the change mode a new
 * bill of an entity starts with, set per org or for all orgs.
 */
package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FaChangeModeConfUtil {

    /**
     * 单据的默认变动方式：该组织的配置优先，其次是不分组织的配置；没有时为 null
     */
    public static Long getChangeModeDefaultValue(Long orgId, String entityNumber) {
        Long general = null;
        for (DynamicObject conf : BusinessDataServiceHelper.load("fa_changemodeconf", null,
                new QFilter[]{new QFilter("bizobject", "=", entityNumber), new QFilter("isdefault", "=", Boolean.TRUE)})) {
            long confOrg = conf.getLong("org_id");
            long mode = conf.getLong("changemode_id");
            if (mode == 0L) {
                continue;
            }
            if (orgId != null && confOrg == orgId) {
                return mode;
            }
            if (confOrg == 0L && general == null) {
                general = mode;
            }
        }
        return general;
    }
}
