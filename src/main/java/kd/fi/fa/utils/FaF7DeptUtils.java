/*
 * Narrows department pickers: the departments offered are those under the asset unit (or, with
 * no asset unit, under the org) in the org structure (bos_org_structure), with the unit itself;
 * an org picker likewise offers the orgs under the bill's asset unit, with the unit itself.
 */
package kd.fi.fa.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FaF7DeptUtils {

    public static void beforeDeptSelect(BeforeF7SelectEvent evt, DynamicObject org, DynamicObject assetUnit) {
        DynamicObject unit = assetUnit != null ? assetUnit : org;
        if (unit == null) {
            return;
        }
        evt.addCustomQFilter(new QFilter("id", "in", unitAndChildren(unit)));
    }

    /**
     * 组织F7：单据已选资产组织时，只列出委托给它的核算组织（组织结构中它下面的组织）及它本身
     */
    public static void orgDelegateAssetUnit(BeforeF7SelectEvent evt, IDataModel model) {
        DynamicObject assetUnit = (DynamicObject) model.getValue("assetunit");
        if (assetUnit == null) {
            return;
        }
        evt.addCustomQFilter(new QFilter("id", "in", unitAndChildren(assetUnit)));
    }

    /** The unit's id and the ids of the orgs right under it in the org structure. */
    private static Set<Object> unitAndChildren(DynamicObject unit) {
        Set<Object> ids = new HashSet<>();
        ids.add(unit.getPkValue());
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org.id",
                new QFilter("parent", "=", unit.getPkValue()).toArray())) {
            ids.add(row.get("org.id"));
        }
        return ids;
    }
}
