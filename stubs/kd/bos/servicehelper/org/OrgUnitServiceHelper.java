// Stand-in for the platform's class: org relations and duties, read from the bos_org records
// (entrustorg: the org a department entrusts its business to; orgduty: duty codes, comma-separated).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgUnitServiceHelper {

    /** The orgs that the given admin orgs entrust their business to (and the orgs themselves with includeSelf). */
    public static List<Long> getAdminOrgRelation(List<Long> orgIds, boolean includeSelf) {
        List<Long> result = new ArrayList<>();
        for (Long id : orgIds) {
            if (includeSelf) {
                result.add(id);
            }
            DynamicObject org = BusinessDataServiceHelper.loadSingle(id, "bos_org");
            DynamicObject entrust = org == null ? null : org.getDynamicObject("entrustorg");
            if (entrust != null && !result.contains((Long) entrust.getPkValue())) {
                result.add((Long) entrust.getPkValue());
            }
        }
        return result;
    }

    /** The given orgs that have the duty (e.g. "09" asset), in the given order. */
    public static List<Long> filterOrgDuty(List<Long> orgIds, String duty) {
        List<Long> result = new ArrayList<>();
        for (Long id : orgIds == null ? new ArrayList<Long>() : orgIds) {
            DynamicObject org = BusinessDataServiceHelper.loadSingle(id, "bos_org");
            String duties = org == null ? null : org.getString("orgduty");
            if (duties != null && Arrays.asList(duties.split(",")).contains(duty)) {
                result.add(id);
            }
        }
        return result;
    }
}
