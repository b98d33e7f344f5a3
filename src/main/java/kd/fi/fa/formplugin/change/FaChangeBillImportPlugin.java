/*
 * Import plug-in of the asset change bill (fa_change_dept). After each imported bill is written
 * into the model it resolves the change type's items, turns the field text of each old-template
 * row (fieldentry) into its "card.field" key, and lets ImportLinkedChangeHandler add the linked
 * changes: rows for the old template, columns of the m_/o_ entries for the new one.
 */
package kd.fi.fa.formplugin.change;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.common.util.Tuple;
import kd.fi.fa.utils.FaChangeBillUtils;

/**
 * After the import has written a bill into the model, the old-template rows are rewritten in place
 * first, then the linked changes are added from the rewritten keys and the raw source data, so the
 * order of the two halves matters.
 */
public class FaChangeBillImportPlugin extends AbstractBillPlugIn {

    private static final String FIELD_ENTRY = "fieldentry";

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        IDataModel model = getModel();
        DynamicObject changeTypeRef = (DynamicObject) model.getValue("changetype");
        // With no change type the fields are parsed without it and the method stops after
        // rewriting the rows, so no linked changes are added.
        DynamicObject changeType = changeTypeRef == null ? null
                : BusinessDataServiceHelper.loadSingleFromCache(changeTypeRef.getPkValue(), "fa_change_type");

        // 旧模板：变更字段行的字段名解析为“卡片.字段”
        DynamicObjectCollection fieldEntries = model.getEntryEntity(FIELD_ENTRY);
        // Keyed by real card id and depreciation use id, e.g. card 100 with use 7 gives "100_7",
        // mapped to the field keys imported for that pair; rows missing either reference are
        // rewritten but not recorded.
        Map<String, Set<String>> importedFields = new HashMap<>();
        for (DynamicObject row : fieldEntries) {
            Tuple<IDataEntityProperty, Boolean> field;
            try {
                field = changeType == null ? FaChangeBillUtils.parseField(row.getString("field"))
                        : FaChangeBillUtils.parseField(row.getString("field"), changeType);
            } catch (KDBizException ex) {
                // The first field that cannot be parsed cancels the whole bill with its message at
                // row 0; rows already rewritten keep their new keys.
                e.addCancelMessage(0, 0, ex.getMessage());
                e.setCancel(true);
                return;
            }
            // item2 true means the field belongs to the real card, e.g. a real-card field
            // "assetname" becomes "fa_card_real.assetname".
            String key = (field.item2 ? "fa_card_real." : "fa_card_fin.") + field.item1.getName();
            row.set("field", key);
            DynamicObject realCard = row.getDynamicObject("realcard1");
            DynamicObject depUse = row.getDynamicObject("depreuse1");
            if (realCard != null && depUse != null) {
                importedFields.computeIfAbsent(realCard.getLong("id") + "_" + depUse.getLong("id"), k -> new HashSet<>()).add(key);
            }
        }
        if (changeType == null) {
            return;
        }

        Set<String> changeItemFields = new HashSet<>();
        // Each item becomes a "topic.number" string; the handler takes this set as the fields the
        // change type covers.
        FaChangeBillUtils.getItemNumber4ChangeType(changeType)
                .forEach((topic, numbers) -> numbers.forEach(number -> changeItemFields.add(topic + "." + number)));
        DynamicObject org = (DynamicObject) model.getValue("org");
        // The books of the bill's org are loaded once and shared by both templates; without an org
        // the filter compares against 0.
        Map<Object, DynamicObject> books = BusinessDataServiceHelper.loadFromCache("fa_assetbook",
                new QFilter[]{new QFilter("org", "=", org == null ? 0L : org.getPkValue())});
        // The raw source is turned into JSON so the handler can read the imported entries by entry
        // name.
        JSONObject sourceData = (JSONObject) JSON.toJSON(e.getSourceData());
        ImportLinkedChangeHandler handler = new ImportLinkedChangeHandler(model, false, changeItemFields, books);
        if (!fieldEntries.isEmpty()) {
            handler.processOldTemplate(sourceData, importedFields);
        }

        // 新模板：M版/O版分录
        Map<String, String> entryPrefixes = new LinkedHashMap<>();
        // The linked map keeps the main entry before the o_ entry.
        entryPrefixes.put("main_changebillentry", "m_");
        entryPrefixes.put("o_changebillentry", "o_");
        for (Map.Entry<String, String> entry : entryPrefixes.entrySet()) {
            String prefix = entry.getValue();
            DynamicObjectCollection rows = model.getEntryEntity(entry.getKey());
            // Index i pairs each model row with the i-th raw source entry of the same name.
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                DynamicObject finRef = row.getDynamicObject(prefix + "fincard");
                // A row whose financial card cannot be loaded adds no linked changes.
                DynamicObject finCard = finRef == null ? null : BusinessDataServiceHelper.loadSingle(finRef.getPkValue(), "fa_card_fin");
                if (finCard == null) {
                    continue;
                }
                // The book is chosen by the financial card's depreciation use, and the aft_/bef_
                // prefixes name the columns of the row that the handler fills.
                handler.linkedChangeForNewTemplate(row, handler.getSourceEntry(sourceData.get(entry.getKey()), i),
                        row.getDynamicObject(prefix + "realcard"), finCard,
                        handler.getAssetBookByDepUse(finCard.getLong("depreuse_id")), prefix + "aft_", prefix + "bef_");
            }
        }
    }
}
