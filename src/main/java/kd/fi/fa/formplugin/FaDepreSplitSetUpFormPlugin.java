/*
 * Depreciation split setup form (fa_depresplitsetup): the split factors are the accounting
 * dimension types chosen in asstypes. Once the data is bound, each type becomes a factor
 * (DSField, kept in the page cache), a factor column of the split grid after the sequence,
 * department and percentage columns, and the entry field that holds it is pointed at the
 * factor's entity. The type picker offers the check items of the accounts linked to the org's
 * asset book of the chosen depreciation use.
 */
package kd.fi.fa.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;

public class FaDepreSplitSetUpFormPlugin extends AbstractDepreSplitSetUpForm {

    private static final String ASS_TYPES = "asstypes";
    private static final String SPLIT_ENTRY = "splitentry";

    @Override
    protected String getAssTypeKey() {
        return ASS_TYPES;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit assTypes = getControl(ASS_TYPES);
        assTypes.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        List<DSField> fields = new ArrayList<>();
        int basedataNo = 0;
        int assistantNo = 0;
        for (DynamicObject row : (DynamicObjectCollection) getModel().getValue(ASS_TYPES)) {
            DynamicObject assType = row.getDynamicObject("fbasedataid");
            if ("1".equals(assType.getString("valuetype"))) {
                fields.add(new DSField("basedata" + (++basedataNo), assType.getString("valuesource.number"), "1",
                        assType.getLocaleString("name")));
            } else if ("2".equals(assType.getString("valuetype"))) {
                fields.add(new DSField("assistant" + (++assistantNo), "[2]" + assType.getString("assistanttype.id"), "2",
                        assType.getLocaleString("name")));
            }
        }
        getPageCache().put(DS_FIELDS, SerializationUtils.toJsonString(fields));

        List<Map<String, Object>> cols = new ArrayList<>();
        cols.add(createSeqColumn());
        cols.add(createDeptUseColumn());
        cols.add(createPercentColumn());
        for (DSField field : fields) {
            cols.add(createBaseDataColumn(field));
            // createBaseDataColumn has already added the listener for a cost centre
            if (!"bos_costcenter".equals(field.getEntityId())) {
                BasedataEdit edit = getControl(field.getFieldKey());
                edit.addBeforeF7SelectListener(this);
            }
        }
        Map<String, Object> gridMeta = new HashMap<>();
        gridMeta.put("columns", cols);
        getView().updateControlMetadata(SPLIT_ENTRY, gridMeta);
        MainEntityType mainType = getModel().getDataEntityType();
        setFactorColumnMeta(fields, mainType, (EntryProp) mainType.getProperty(SPLIT_ENTRY));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if (ASS_TYPES.equals(evt.getProperty().getName())) {
            evt.getCustomQFilters().addAll(getAssTypeFilter(getModel().getValue("org_id"), getModel().getValue("depreuse_id")));
            return;
        }
        super.beforeF7Select(evt);
    }
}
