/*
 * The depreciation system form: opening (history, referenced, locks), its pickers, the rules of a
 * policy row, the protection of categories used by cards, batch fill, import and history.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.TestHost;

/**
 * Each test builds its data through system(), which resets the host first, so the fields below
 * always refer to the current test's records.
 */
class FaDepreSystemEditPluginTest {

    private DynamicObject org;
    private DynamicObject workload;
    private DynamicObject straight;
    private DynamicObject daily;
    /**
     * Four categories; C0..C2 are used by the saved system's rows, and C3 stays free for picker
     * and change tests.
     */
    private DynamicObject[] cats = new DynamicObject[4];

    /** Categories C0..C3; methods of type 5 (workload), 1 and 7 (day-based); a system with rows on C0 (5), C1 (7), C2 (none). */
    private DynamicObject system() {
        TestHost.reset("zhang");
        org = TestHost.save("bos_org", "number", "O1");
        workload = TestHost.save("fa_depremethod", "number", "W", "type", "5");
        straight = TestHost.save("fa_depremethod", "number", "S", "type", "1");
        daily = TestHost.save("fa_depremethod", "number", "D", "type", "7");
        for (int i = 0; i < cats.length; i++) {
            cats[i] = TestHost.save("fa_assetcategory", "number", "C" + i, "longnumber", "C" + i);
        }
        DynamicObject sys = BusinessDataServiceHelper.newDynamicObject("fa_depresystem");
        sys.set("number", "S1");
        sys.set("createorg", org);
        sys.set("useorg", org);
        // Row methods by index: C0 gets the workload method (type 5), C1 the day-based method
        // (type 7), and C2 none.
        DynamicObject[] methods = {workload, daily, null};
        for (int i = 0; i < 3; i++) {
            DynamicObject row = sys.getDynamicObjectCollection("assetpolicy_entry").addNew();
            row.set("assetcat", cats[i]);
            row.set("depremethod", methods[i]);
            row.set("expectuse", new BigDecimal("5"));
        }
        SaveServiceHelper.save(new DynamicObject[]{sys});
        return sys;
    }

    /**
     * Counts history records pointing at the system; used to check that a record is written
     * exactly once.
     */
    private static long records(Object systemId) {
        return QueryServiceHelper.query("fa_depresystem_record", "id", new QFilter("depresystem", "=", systemId).toArray()).size();
    }

    @Test
    void openWritesHistoryOnceShowsReferencedAndRowLocks() {
        DynamicObject sys = system();
        // A book that points at the system is what makes the referenced flag come out true when
        // the form opens.
        TestHost.save("fa_assetbook", "number", "B1", "org", org, "depresystem", sys);

        FormView view = TestHost.open("fa_depresystem", sys.getPkValue());
        // A second open of the same system must not add another history record, as the count of 1
        // below shows.
        TestHost.open("fa_depresystem", sys.getPkValue());

        assertEquals(1, records(sys.getPkValue()));
        assertEquals(Boolean.TRUE, view.getModel().getValue("referenced"));
        int ordinal = ((DynamicProperty) view.getModel().getDataEntityType().getProperty("referenced")).getOrdinal();
        // Setting referenced on open leaves that property unchanged in the entity's biz-changed
        // state, so opening does not count as a user edit.
        assertFalse(view.getModel().getDataEntity().getDataEntityState().isBizChanged(ordinal));
        assertTrue(view.isEnabled("fs_baseinfo"));
        // The workload unit is enabled only on row 0, the workload-method row; it is disabled on
        // the day-method row and on the row with no method.
        assertTrue(view.isEnabled("workloadunit", 0));
        assertFalse(view.isEnabled("workloadunit", 1));
        assertFalse(view.isEnabled("workloadunit", 2));
        // The day-method row (row 1) locks its add rule and its effect, while the row with no
        // method (row 2) keeps its clear rule editable.
        assertTrue(view.isEnabled("adddeprerule", 0));
        assertFalse(view.isEnabled("adddeprerule", 1));
        assertFalse(view.isEnabled("depreeffect", 1));
        assertTrue(view.isEnabled("cleardeprerule", 2));
    }

    @Test
    void systemOfAnotherOrgIsLockedAndUnusedSystemNotReferenced() {
        DynamicObject sys = system();
        DynamicObject other = TestHost.save("bos_org", "number", "O2");
        // Moving the use org to another org locks the base info and the policy panel for the
        // current org; with no book pointing at the system, referenced is false.
        sys.set("useorg", other);
        SaveServiceHelper.save(new DynamicObject[]{sys});

        FormView view = TestHost.open("fa_depresystem", sys.getPkValue());

        assertEquals(Boolean.FALSE, view.getModel().getValue("referenced"));
        assertFalse(view.isEnabled("fs_baseinfo"));
        assertFalse(view.isEnabled("flex_assetpolicy"));
    }

    @Test
    void pickersLeaveOutUsedCategoriesAndDayMethods() {
        DynamicObject sys = system();
        FormView view = TestHost.open("fa_depresystem", sys.getPkValue());

        // C0..C2 already have rows, so the category picker offers only C3.
        assertEquals(List.of(cats[3].getPkValue()), FormView.candidates(view.f7("assetcat", 0)));
        // The type-7 day method is left out by default, so only the workload and straight methods
        // are offered.
        assertEquals(List.of(workload.getPkValue(), straight.getPkValue()), FormView.candidates(view.f7("depremethod", 0)));

        // With this parameter saved as "true", a newly opened form offers all three methods.
        TestHost.save("fa_billparam", "paramkey", "NO_LEASE_CARD_WITH_DAY_DEPRE", "paramvalue", "true");
        FormView allowed = TestHost.open("fa_depresystem", sys.getPkValue());
        assertEquals(3, FormView.candidates(allowed.f7("depremethod", 0)).size());
    }

    @Test
    void methodAndNoDepreRulesOnANewSystem() {
        // Creates the methods and categories that this test sets on a new, unsaved form.
        system();
        FormView view = TestHost.openNew("fa_depresystem");
        IDataModel model = view.getModel();
        model.batchCreateNewEntryRow("assetpolicy_entry", 2);
        model.setEntryCurrentRowIndex("assetpolicy_entry", 0);
        // Row 0 is the focused row; row 1 is set while unfocused, and 30.5 is truncated to 30,
        // which useyear also takes.
        model.setValue("expectuse", new BigDecimal("12.7"), 0);
        model.setValue("expectuse", new BigDecimal("30.5"), 1);
        assertEquals(0, new BigDecimal("30").compareTo((BigDecimal) model.getValue("expectuse", 1)));
        assertEquals(30, ((Number) model.getValue("useyear", 1)).intValue());

        model.setValue("workloadunit", TestHost.save("bd_measureunits", "number", "km"), 1);
        // With the workload method, the expected use keeps its decimals (40.5), while useyear is
        // still truncated to 40.
        model.setValue("depremethod", workload, 1);
        assertTrue(view.isEnabled("workloadunit", 1));
        model.setValue("expectuse", new BigDecimal("40.5"), 1);
        assertEquals(new BigDecimal("40.5"), model.getValue("expectuse", 1));
        assertEquals(40, ((Number) model.getValue("useyear", 1)).intValue());

        // a row that is not the focused one takes its own expected use
        model.setValue("depremethod", straight, 1);
        // Leaving the workload method clears and disables the unit and truncates the kept 40.5 to
        // 40.
        assertNull(model.getValue("workloadunit", 1));
        assertFalse(view.isEnabled("workloadunit", 1));
        assertEquals(0, new BigDecimal("40").compareTo((BigDecimal) model.getValue("expectuse", 1)));
        assertEquals(40, ((Number) model.getValue("useyear", 1)).intValue());

        model.setValue("depremethod", daily, 1);
        // A day-based method fills both rules with fixed ids and forces the effect to
        // NEW_AND_CLEAR, locked.
        assertEquals(2395831382766254080L, ((DynamicObject) model.getValue("adddeprerule", 1)).getPkValue());
        assertEquals(2395831696676477952L, ((DynamicObject) model.getValue("cleardeprerule", 1)).getPkValue());
        assertEquals("NEW_AND_CLEAR", model.getValue("depreeffect", 1));
        assertFalse(view.isEnabled("depreeffect", 1));

        model.setValue("depremethod", straight, 1);
        // Going back to a non-day method clears the forced effect and unlocks the add rule.
        assertNull(model.getValue("depreeffect", 1));
        assertTrue(view.isEnabled("adddeprerule", 1));

        // Marking the row as not depreciated clears its method and its rules.
        model.setValue("nodepre", true, 1);
        assertNull(model.getValue("depremethod", 1));
        assertNull(model.getValue("adddeprerule", 1));
    }

    @Test
    void categoriesUsedByCardsAreProtected() {
        DynamicObject sys = system();
        DynamicObject use = TestHost.save("fa_depreuse", "number", "D1");
        TestHost.save("fa_assetbook", "number", "B1", "org", org, "depreuse", use, "depresystem", sys);
        // The card links category C0 to a book whose use and system match, so row 0's category
        // counts as used by a card.
        TestHost.save("fa_card_fin", "number", "F1", "org", org, "depreuse", use, "assetcat", cats[0], "endperiod", 99999999999L);
        FormView view = TestHost.open("fa_depresystem", sys.getPkValue());
        IDataModel model = view.getModel();

        // Changing a used category is refused with an error, and the row keeps C0.
        model.setValue("assetcat", cats[3], 0);
        assertEquals(List.of("error: 该资产类别（财务）已被卡片引用，不可修改资产类别（财务）。"), view.getMessages());
        assertEquals(cats[0].getPkValue(), ((DynamicObject) model.getValue("assetcat", 0)).getPkValue());

        model.setValue("depretime", "2", 0);
        model.setValue("depretime", "2", 2);
        // Saving with a change on a used category row (row 0) first asks for confirmation; nothing
        // is stored until the answer comes.
        view.invokeOperation("save");
        assertEquals("confirm: 该资产类别（财务）已被卡片引用，请确认是否继续修改。", view.getMessages().get(1));
        assertNull(BusinessDataServiceHelper.loadSingle(sys.getPkValue(), "fa_depresystem")
                .getDynamicObjectCollection("assetpolicy_entry").get(0).get("depretime"));
        // On Yes the save goes through with depretime "2", and the referenceConfirm cache entry is
        // removed.
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("2", BusinessDataServiceHelper.loadSingle(sys.getPkValue(), "fa_depresystem")
                .getDynamicObjectCollection("assetpolicy_entry").get(0).get("depretime"));
        assertNull(view.getPageCache().get("referenceConfirm"));

        // Any selection that holds row 0 is refused as a whole; rows 1 and 2 carry no card
        // reference and can be deleted, which leaves one of the three rows.
        assertFalse(view.deleteRows("assetpolicy_entry", 0, 2));
        assertEquals("error: 选中行存在已被卡片引用的资产类别（财务），不可删除。", view.getMessages().get(2));
        assertTrue(view.deleteRows("assetpolicy_entry", 1, 2));
        assertEquals(1, model.getEntryRowCount("assetpolicy_entry"));
    }

    @Test
    void batchFillSkipsLockedFieldsOfDayRows() {
        DynamicObject sys = system();
        FormView view = TestHost.open("fa_depresystem", sys.getPkValue());
        // Row 0 is straight, row 1 ends on the day method and so holds the forced NEW_AND_CLEAR,
        // and row 2 has no method.
        view.getModel().setValue("depremethod", straight, 0);
        view.getModel().setValue("depremethod", straight, 1);
        view.getModel().setValue("depremethod", daily, 1);
        view.getModel().setValue("depreeffect", "A", 0);

        // Filling from row 0 skips the field where it is locked (row 1) and copies "A" to row 2.
        view.batchFill("depreeffect", 0);
        view.batchFill("expectuse", 0);

        assertEquals("NEW_AND_CLEAR", view.getModel().getValue("depreeffect", 1));
        assertEquals("A", view.getModel().getValue("depreeffect", 2));
    }

    @Test
    void importNormalisesRows() {
        system();
        JSONObject row = new JSONObject();
        row.put("assetcat", new JSONObject(Map.of("number", "C3")));
        // The imported row is marked not depreciated but also names method S; the import drops the
        // method.
        row.put("nodepre", true);
        row.put("depremethod", new JSONObject(Map.of("number", "S")));
        // 5.7 is truncated to 5, and useyear follows it, just as on manual entry.
        row.put("expectuse", new BigDecimal("5.7"));
        JSONObject bill = new JSONObject();
        bill.put("number", "S9");
        bill.put("assetpolicy_entry", new JSONArray(List.of(row)));
        FormView view = TestHost.openNew("fa_depresystem");

        view.importData(new ArrayList<>(List.of(bill)), new HashMap<>());

        DynamicObject saved = BusinessDataServiceHelper.loadSingle("fa_depresystem", "id",
                new QFilter[]{new QFilter("number", "=", "S9")});
        DynamicObject r = saved.getDynamicObjectCollection("assetpolicy_entry").get(0);
        assertNull(r.get("depremethod"));
        assertEquals(5, r.getInt("useyear"));
        assertEquals(0, new BigDecimal("5").compareTo(r.getBigDecimal("expectuse")));
    }

    @Test
    void historyListsThisSystemsRecords() {
        DynamicObject sys = system();
        FormView view = TestHost.open("fa_depresystem", sys.getPkValue());

        // The history opens as a lookup list filtered to this system; its one record is the one
        // written when the form was opened.
        view.invokeOperation("showhistory");

        ListShowParameter list = (ListShowParameter) view.getLastShownForm();
        assertEquals("fa_depresystem_record", list.getBillFormId());
        assertTrue(list.isLookUp());
        assertEquals(1, FormView.candidates(list).size());

        FormView fresh = TestHost.openNew("fa_depresystem");
        fresh.invokeOperation("showhistory");
        // An unsaved system has no id, so its history list is empty.
        assertTrue(FormView.candidates((ListShowParameter) fresh.getLastShownForm()).isEmpty());
    }
}
