// Stand-in for the platform's class: finds the coding rule of an entity for an org (store entity bos_coderule).
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.StoreQuery;

public class CodeRuleServiceHelper {

    /**
     * The enabled rule of the entity: one made for the org wins over one without an org; null
     * when the entity has no enabled rule.
     */
    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataObject, String orgId) {
        DynamicObject general = null;
        for (DynamicObject rule : StoreQuery.records("bos_coderule", new QFilter[]{
                new QFilter("bizobjectid", "=", entityNumber), new QFilter("enable", "=", Boolean.TRUE)})) {
            Object org = rule.get("createorg_id");
            if (org == null || Long.valueOf(0L).equals(org)) {
                general = general == null ? rule : general;
            } else if (orgId != null && org.toString().equals(orgId)) {
                return info(rule);
            }
        }
        return general == null ? null : info(general);
    }

    private static CodeRuleInfo info(DynamicObject rule) {
        return new CodeRuleInfo(rule.getPkValue(), rule.getString("bizobjectid"), rule.getBoolean("ismodifiable"));
    }
}
