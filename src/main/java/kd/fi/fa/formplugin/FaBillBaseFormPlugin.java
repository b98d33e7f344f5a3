/*
 * Base of the fixed-asset bill plug-ins: removes entry rows that belong to given cards, checks
 * imported bill numbers against the bill's coding rule, and finds the record an imported
 * reference value names.
 */
package kd.fi.fa.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class FaBillBaseFormPlugin extends AbstractBillPlugIn {

    /**
     * Deletes every row of the entry whose reference field points at one of the given ids and
     * returns how many were deleted. With initFlag the deletion runs inside beginInit/endInit.
     */
    public int removeOldRows(String entryName, String fieldName, Set<String> values, Boolean initFlag) {
        if (values == null || values.isEmpty()) {
            return 0;
        }
        IDataModel model = getModel();
        DynamicObjectCollection rows = model.getEntryEntity(entryName);
        List<Integer> hits = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            Object value = rows.get(i).get(fieldName);
            Object pk = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            if (pk != null && values.contains(pk.toString())) {
                hits.add(i);
            }
        }
        if (hits.isEmpty()) {
            return 0;
        }
        Collections.reverse(hits);
        boolean init = Boolean.TRUE.equals(initFlag);
        if (init) {
            model.beginInit();
        }
        try {
            for (int row : hits) {
                model.deleteEntryRow(entryName, row);
            }
        } finally {
            if (init) {
                model.endInit();
            }
        }
        return hits.size();
    }

    /**
     * Refuses imported rows that bring their own bill number where the entity's coding rule for
     * the row's org does not allow a number to be given by hand. Returns true when no row was refused.
     */
    public boolean importCheckCodeRule(String entityId, InitImportDataEventArgs e, String orgField) {
        List<Map<String, Object>> sources = e.getSourceDataList();
        boolean allPass = true;
        for (int i = 0; sources != null && i < sources.size(); i++) {
            Map<String, Object> source = sources.get(i);
            Object billNo = source.get("billno");
            if (billNo == null || billNo.toString().trim().isEmpty()) {
                continue;
            }
            Long orgId = importedPk("bos_org", source.get(orgField));
            CodeRuleInfo rule = CodeRuleServiceHelper.getCodeRule(entityId, null, orgId == null ? null : orgId.toString());
            if (rule != null && !rule.isModifiable()) {
                allPass = false;
                String msg = String.format(ResManager.loadKDString("单据编号“%s”：编码规则不允许手工录入编号。",
                        "FaBillBaseFormPlugin_0", "fi-fa-formplugin"), billNo);
                e.setCancelMessages(i, 0, 0, Collections.singletonList(msg));
            }
        }
        return allPass;
    }

    /** The id of the record an import value names ({"number": x}, {"id": x} …), or null. */
    public static Long importedPk(String entity, Object value) {
        if (!(value instanceof Map) || ((Map<?, ?>) value).isEmpty()) {
            return null;
        }
        Map.Entry<?, ?> entry = ((Map<?, ?>) value).entrySet().iterator().next();
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entity,
                new QFilter[]{new QFilter(String.valueOf(entry.getKey()), "=", entry.getValue())}, null, 1);
        return ids.isEmpty() ? null : (Long) ids.get(0);
    }
}
