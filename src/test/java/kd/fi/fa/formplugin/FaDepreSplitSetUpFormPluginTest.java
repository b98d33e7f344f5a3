/*
 * The depreciation split setup form: the split grid's columns from the chosen accounting dimension
 * types, the narrowed picker of a factor field, and the type picker limited to the check items of
 * the accounts linked to the asset book.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.TestHost;

/**
 * Each test calls setup, which starts from empty host data, so no state carries over between tests
 * even though the fields below are reassigned.
 */
class FaDepreSplitSetUpFormPluginTest {

    /**
     * Cost center type, assigned by setup; its value source entity is bos_costcenter and its saved
     * filter keeps only numbers CC1 and CC2.
     */
    private DynamicObject costCenterType;
    /**
     * Assistant-data type (value type 2), assigned by setup; its group's id ends up in the
     * assistant column's asstTypeId.
     */
    private DynamicObject assistantType;
    /**
     * Three cost centers CC1..CC3; only the first two pass the type's filter, so the third shows
     * that the picker is narrowed.
     */
    private DynamicObject[] costCenters = new DynamicObject[3];

    /** A setup of org O1 / use D1 whose book is linked (SQL) to an account table with two check items on a type-4 account. */
    private DynamicObject setup(boolean linked) {
        TestHost.reset("zhang");
        DynamicObject org = TestHost.save("bos_org", "number", "O1");
        DynamicObject use = TestHost.save("fa_depreuse", "number", "D1");
        DynamicObject book = TestHost.save("fa_assetbook", "number", "B1", "org", org, "depreuse", use);
        DynamicObject table = TestHost.save("bd_accounttable", "number", "T1");
        DynamicObject otherTable = TestHost.save("bd_accounttable", "number", "T2");
        DynamicObject type4 = TestHost.save("bd_accounttype", "number", "AT4", "accounttype", "4");
        DynamicObject type1 = TestHost.save("bd_accounttype", "number", "AT1", "accounttype", "1");
        DynamicObject costCenterEntity = TestHost.save("bos_entityobject", "number", "bos_costcenter");
        DynamicObject group = TestHost.save("bos_assistantdatagroup", "number", "G1");
        // The filter JSON is read by the form when it builds the factor picker: one "in" row on
        // number keeps CC1 and CC2 and drops CC3.
        costCenterType = TestHost.save("bd_asstacttype", "number", "CC", "name", "成本中心", "valuetype", "1",
                "valuesource", costCenterEntity, "filtercondition_tag",
                "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"in\","
                        + "\"value\":[{\"value\":\"CC1\"},{\"value\":\"CC2\"}]}]}}");
        assistantType = TestHost.save("bd_asstacttype", "number", "AS", "name", "项目", "valuetype", "2", "assistanttype", group);
        // The next three types are negatives for the type picker: TX is a check item of A1 but is
        // not offered, PF sits only on a type-1 account, and OT sits only on an account of table
        // T2.
        DynamicObject textType = TestHost.save("bd_asstacttype", "number", "TX", "valuetype", "3");
        DynamicObject profitType = TestHost.save("bd_asstacttype", "number", "PF", "valuetype", "1");
        DynamicObject otherTableType = TestHost.save("bd_asstacttype", "number", "OT", "valuetype", "1");
        // A1 is the only account that is both type 4 and in table T1, so only its check items can
        // qualify for the type picker.
        account("A1", type4, table, costCenterType, assistantType, textType);
        account("A2", type1, table, profitType);
        account("A3", type4, otherTable, otherTableType);
        for (int i = 0; i < costCenters.length; i++) {
            costCenters[i] = TestHost.save("bos_costcenter", "number", "CC" + (i + 1));
        }
        // Without these two rows the book has no link to table T1, and the type picker test
        // expects no candidates at all.
        if (linked) {
            DB.execute(DBRoute.of("fibd"), "insert into t_bd_accountbooks (fid, forgid, faccounttableid) values (?, ?, ?)",
                    new Object[]{100L, org.getPkValue(), table.getPkValue()});
            DB.execute(DBRoute.of("fibd"), "insert into t_bd_assetbookentry (fid, fbasedataid) values (?, ?)",
                    new Object[]{100L, book.getPkValue()});
        }
        DynamicObject setup = BusinessDataServiceHelper.newDynamicObject("fa_depresplitsetup");
        setup.set("org", org);
        setup.set("depreuse", use);
        // The order of these two rows fixes the column order: the cost center type becomes
        // basedata1 and the assistant type becomes assistant1.
        setup.getDynamicObjectCollection("asstypes").addNew().set("fbasedataid", costCenterType);
        setup.getDynamicObjectCollection("asstypes").addNew().set("fbasedataid", assistantType);
        SaveServiceHelper.save(new DynamicObject[]{setup});
        return setup;
    }

    /**
     * Saves one account with one check item row per item given; an empty varargs list saves an
     * account with no check items.
     */
    private static void account(String number, DynamicObject type, DynamicObject table, DynamicObject... items) {
        DynamicObject account = BusinessDataServiceHelper.newDynamicObject("bd_accountview");
        account.set("number", number);
        account.set("accounttype", type);
        account.set("accounttable", table);
        for (DynamicObject item : items) {
            account.getDynamicObjectCollection("checkitementry").addNew().set("asstactitem", item);
        }
        SaveServiceHelper.save(new DynamicObject[]{account});
    }

    @Test
    @SuppressWarnings("unchecked")
    void gridGetsSeqDeptPercentAndOneColumnPerFactor() {
        DynamicObject setup = setup(true);

        FormView view = TestHost.open("fa_depresplitsetup", setup.getPkValue());

        // Columns are read from the grid's control metadata, each a map keyed by properties such
        // as dataIndex, baseEntityId and scale.
        List<Map<String, Object>> cols = (List<Map<String, Object>>) view.getControlMetadata().get("splitentry").get("columns");
        // Three fixed columns come first; after them, factor columns are numbered per kind, so
        // value type 1 gives basedata1 and value type 2 gives assistant1.
        assertEquals(List.of("seq", "orgduty", "percent", "basedata1", "assistant1"),
                cols.stream().map(c -> c.get("dataIndex")).collect(Collectors.toList()));
        assertEquals("bos_org_duty", cols.get(1).get("baseEntityId"));
        assertEquals(4, cols.get(2).get("scale"));
        // The percent column keeps four decimals and is limited to the range 0 to 100.
        assertEquals("[0,100]", cols.get(2).get("dataScope"));
        assertEquals("bos_costcenter", cols.get(3).get("baseEntityId"));
        assertEquals("200", cols.get(3).get("width"));
        assertEquals("成本中心", cols.get(3).get("header").toString());
        // The assistant column carries the type's group id behind a "[2]" prefix, matching the
        // type's value type 2.
        assertEquals("[2]" + assistantType.getDynamicObject("assistanttype").getPkValue(), cols.get(4).get("asstTypeId"));
        // The page cache maps the column key basedata1 to its base entity, bos_costcenter.
        assertEquals("bos_costcenter", view.getPageCache().get("basedata1"));
    }

    @Test
    void factorPickerIsNarrowedByItsTypesFilter() {
        DynamicObject setup = setup(true);
        FormView view = TestHost.open("fa_depresplitsetup", setup.getPkValue());

        ListShowParameter picker = view.f7("basedata1", 0);

        // Of CC1..CC3, only CC1 and CC2 survive the type's filter, and they come back in save
        // order.
        assertEquals(List.of(costCenters[0].getPkValue(), costCenters[1].getPkValue()), FormView.candidates(picker));
        // The filter is added to the picker as a single QFilter.
        assertEquals(1, picker.getListFilterParameter().getQFilters().size());
    }

    @Test
    void typePickerOffersCheckItemsOfLinkedType4Accounts() {
        FormView view = TestHost.open("fa_depresplitsetup", setup(true).getPkValue());
        // TX, PF and OT are all left out: TX even though it is a check item of A1, and PF and OT
        // because their accounts are not type 4 in T1.
        assertEquals(List.of(costCenterType.getPkValue(), assistantType.getPkValue()),
                FormView.candidates(view.f7("asstypes", -1)));

        // With no link rows, the book reaches no account table, so nothing is offered.
        FormView unlinked = TestHost.open("fa_depresplitsetup", setup(false).getPkValue());
        assertTrue(FormView.candidates(unlinked.f7("asstypes", -1)).isEmpty());
    }
}
