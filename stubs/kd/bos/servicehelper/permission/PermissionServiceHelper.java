// Stand-in for the platform's class: a user's org permissions. There is no permission model here:
// a user holds permission on every org in the store, named one by one (never the all-org flag).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        List<Long> orgIds = new ArrayList<>();
        for (Object pk : QueryServiceHelper.queryPrimaryKeys("bos_org", null, null, -1)) {
            orgIds.add((Long) pk);
        }
        return new HasPermOrgResult(false, orgIds);
    }
}
