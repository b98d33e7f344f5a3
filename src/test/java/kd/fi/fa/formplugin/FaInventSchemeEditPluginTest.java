/*
 * The inventory scheme form: defaults of a new scheme, its pickers, the row locks on open and
 * copy, the task split rule dialog round trip, editing the rule text, row deletion, save and
 * assigning tasks.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.TestHost;
import kd.fi.fa.constants.InventoryTaskRule;
import kd.fi.fa.constants.InventoryTaskRuleRow;

/**
 * Each test calls TestHost.reset first, builds orgs, tasks and schemes through the helpers below,
 * then drives the scheme form through a FormView. It asserts on the form's model, field locks,
 * messages and shown forms. JUnit creates a new instance for each test method by default, so
 * view09 and taskNo start empty in every test.
 */
class FaInventSchemeEditPluginTest {

    private static final String SCHEME = "fa_inventscheme_new";

    /**
     * The org view schema numbered 09, which every org structure row points at. The pickers in
     * these tests carry orgFuncId 09 and offer orgs under this view.
     */
    private DynamicObject view09;
    /**
     * Counter behind the task numbers; the pre-increment makes the first task of a test T1.
     */
    private int taskNo;

    /**
     * Saves an org and its structure row under view 09 with the given parent, or null for a root.
     * With bizUnit false the org is not a business unit, and the asset unit picker leaves it out,
     * as DEPT shows.
     */
    private DynamicObject org(String number, DynamicObject parent, boolean bizUnit) {
        // The view row is saved on the first call only, so all orgs of one test share it.
        if (view09 == null) {
            view09 = TestHost.save("bos_org_viewschema", "number", "09", "treetype", "09");
        }
        DynamicObject org = TestHost.save("bos_org", "number", number, "name", number);
        TestHost.save("bos_org_structure", "org", org, "parent", parent, "view", view09, "isbizunit", bizUnit);
        return org;
    }

    /**
     * Saves an inventory task with the next number. Its status lives on the task itself, apart
     * from the entrystatus that row() writes on the split detail. The dialog test shows the form
     * reading the task's own status.
     */
    private DynamicObject task(String status) {
        return TestHost.save("fa_inventory_task", "number", "T" + (++taskNo), "status", status);
    }

    /** A scheme row: asset unit, rule (null for none), chargeperson, and split details as {task, status}. */
    private DynamicObject row(DynamicObject scheme, DynamicObject unit, String rule, DynamicObject person, Object... details) {
        // Details come in {task, status} pairs, so an odd count throws on details[i + 1]. Each
        // detail takes the task's pk as its own id and a taskid of 10 + i, which gives 10, 12 and
        // 14 for three pairs. These are not 1..n, so the later assertions of 1, 2, 3 show the form
        // renumbering them.
        DynamicObject row = scheme.getDynamicObjectCollection("entryentity").addNew();
        row.set("assetunit", unit);
        row.set("taskrule", rule);
        row.set("taskstatus", "A");
        row.set("chargeperson", person);
        for (int i = 0; i < details.length; i += 2) {
            DynamicObject detail = row.getDynamicObjectCollection("splitdetailentity").addNew();
            detail.set("id", ((DynamicObject) details[i]).getPkValue());
            detail.set("entrystatus", details[i + 1]);
            detail.set("taskid", 10 + i);
        }
        return row;
    }

    /**
     * Built in memory only; nothing is stored until store() runs.
     */
    private DynamicObject newScheme(String name) {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject(SCHEME);
        scheme.set("name", name);
        return scheme;
    }

    /**
     * Must run before TestHost.open, which loads the scheme by pk.
     */
    private void store(DynamicObject scheme) {
        SaveServiceHelper.save(new DynamicObject[]{scheme});
    }

    /**
     * Reads the view's model rather than the store, so it sees what the form changed after open.
     * For "id" it returns the pk, which is read through getPkValue.
     */
    private List<Object> details(FormView view, int row, String field) {
        List<Object> values = new ArrayList<>();
        for (DynamicObject d : view.getModel().getEntryEntity("entryentity").get(row).getDynamicObjectCollection("splitdetailentity")) {
            values.add(field.equals("id") ? d.getPkValue() : d.get(field));
        }
        return values;
    }

    /**
     * The org id put into the request context before openNew becomes both useorg and org. Filling
     * these defaults does not mark the model as changed.
     */
    @Test
    void newSchemeTakesCreateOrgAsUseOrgAndOrg() {
        TestHost.reset("zhang");
        DynamicObject hq = org("HQ", null, true);
        RequestContext.get().setOrgId((Long) hq.getPkValue());

        FormView view = TestHost.openNew(SCHEME);

        assertEquals(hq.getPkValue(), ((DynamicObject) view.getModel().getValue("useorg")).getPkValue());
        assertEquals(hq.getPkValue(), ((DynamicObject) view.getModel().getValue("org")).getPkValue());
        assertFalse(view.getModel().getDataChanged());
    }

    /**
     * wang has a full-time job entry and li only a part-time one. The single-select person picker
     * offers wang but neither li nor the user from reset, who has no job entry. The create org
     * picker offers both orgs under view 09.
     */
    @Test
    void createOrgAndPersonPickersAreNarrowed() {
        DynamicObject me = TestHost.reset("zhang");
        DynamicObject hq = org("HQ", null, true);
        DynamicObject branch = org("BR", hq, true);
        RequestContext.get().setOrgId((Long) hq.getPkValue());
        DynamicObject full = TestHost.save("bos_user", "name", "wang");
        full.getDynamicObjectCollection("entryentity").addNew().set("ispartjob", false);
        SaveServiceHelper.save(new DynamicObject[]{full});
        DynamicObject partTime = TestHost.save("bos_user", "name", "li");
        partTime.getDynamicObjectCollection("entryentity").addNew().set("ispartjob", true);
        SaveServiceHelper.save(new DynamicObject[]{partTime});
        FormView view = TestHost.openNew(SCHEME);

        // Index -1 asks for the header field's picker; entry fields take the row index.
        ListShowParameter orgPicker = view.f7("createOrg", -1);
        assertEquals("09", orgPicker.getCustomParam("orgFuncId"));
        assertEquals(Set.of(hq.getPkValue(), branch.getPkValue()), new HashSet<>(FormView.candidates(orgPicker)));

        // The chargeperson picker needs an entry row to exist at index 0.
        view.getModel().createNewEntryRow("entryentity");
        ListShowParameter personPicker = view.f7("chargeperson", 0);
        assertFalse(personPicker.isMultiSelect());
        List<Object> people = FormView.candidates(personPicker);
        assertTrue(people.contains(full.getPkValue()));
        assertFalse(people.contains(partTime.getPkValue()));
        assertFalse(people.contains(me.getPkValue()));
    }

    /**
     * The candidates are hq itself and the business units below it at any depth, less units
     * already chosen on other rows. B1 is taken by row 0, DEPT is not a business unit and OTHER
     * sits outside hq, which leaves hq, B2 and B21.
     */
    @Test
    void assetUnitPickerOffersUnusedBusinessUnitsUnderCreateOrg() {
        TestHost.reset("zhang");
        DynamicObject hq = org("HQ", null, true);
        DynamicObject used = org("B1", hq, true);
        DynamicObject free = org("B2", hq, true);
        DynamicObject grandChild = org("B21", free, true);
        org("DEPT", hq, false);
        org("OTHER", null, true);
        RequestContext.get().setOrgId((Long) hq.getPkValue());
        FormView view = TestHost.openNew(SCHEME);
        view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("assetunit", used, 0);
        // A second row, so that row 0's choice counts as used in the picker of row 1.
        view.getModel().createNewEntryRow("entryentity");

        ListShowParameter picker = view.f7("assetunit", 1);

        assertEquals("09", picker.getCustomParam("orgFuncId"));
        assertEquals(Set.of(hq.getPkValue(), free.getPkValue(), grandChild.getPkValue()),
                new HashSet<>(FormView.candidates(picker)));
    }

    /**
     * Row 0 has no rule and a detail in status B. Row 1 has rule R1 with statuses Z and A. Row 2
     * has rule R2 with status C, and its taskid is not asserted.
     */
    @Test
    void openingRenumbersTasksAndLocksRowsWithIssuedTasks() {
        TestHost.reset("zhang");
        DynamicObject unit = org("B1", null, true);
        DynamicObject scheme = newScheme("s");
        row(scheme, unit, null, null, task("A"), "A", task("B"), "B");
        row(scheme, unit, "R1", null, task("Z"), "Z", task("A"), "A");
        row(scheme, unit, "R2", null, task("C"), "C");
        store(scheme);

        FormView view = TestHost.open(SCHEME, scheme.getPkValue());

        // The stored taskids 10 and 12 come back as 1 and 2.
        assertEquals(Arrays.asList(1, 2), details(view, 0, "taskid"));
        assertEquals(Arrays.asList(1, 2), details(view, 1, "taskid"));
        // A detail in status B locks all four fields of row 0.
        for (String key : new String[]{"assetunit", "finaccountdate", "taskrule", "chargeperson"}) {
            assertFalse(view.isEnabled(key, 0), key);
        }
        // Statuses Z and A lock nothing but the person, which the rule locks.
        assertTrue(view.isEnabled("assetunit", 1));
        assertTrue(view.isEnabled("taskrule", 1));
        assertFalse(view.isEnabled("chargeperson", 1));
        // Status C locks the unit and the date yet leaves the rule editable.
        assertFalse(view.isEnabled("assetunit", 2));
        assertFalse(view.isEnabled("finaccountdate", 2));
        assertTrue(view.isEnabled("taskrule", 2));
        assertFalse(view.isEnabled("chargeperson", 2));
        // Renumbering and locking on open leave the model unchanged.
        assertFalse(view.getModel().getDataChanged());
    }

    /**
     * Opening with iscopy turns both Z statuses into A and keeps B. It renumbers 10, 12, 14 to 1,
     * 2, 3, and the B detail still locks the asset unit.
     */
    @Test
    void copyResetsStatusZToA() {
        TestHost.reset("zhang");
        DynamicObject scheme = newScheme("s");
        row(scheme, org("B1", null, true), "R1", null, task("Z"), "Z", task("B"), "B", task("Z"), "Z");
        store(scheme);
        // The copy flag travels as the custom param iscopy on an edit-status parameter, opened
        // through the current session rather than through TestHost.open.
        BillShowParameter p = new BillShowParameter();
        p.setFormId(SCHEME);
        p.setPkId(scheme.getPkValue());
        p.setStatus(OperationStatus.EDIT);
        p.setCustomParam("iscopy", Boolean.TRUE);

        FormView view = SessionManager.getCurrent().open(p);

        assertEquals(Arrays.asList("A", "B", "A"), details(view, 0, "entrystatus"));
        assertEquals(Arrays.asList(1, 2, 3), details(view, 0, "taskid"));
        assertFalse(view.isEnabled("assetunit", 0));
    }

    /**
     * The row's details are stored as A, A, A, while the tasks themselves are A, B, A. Clicking
     * the rule field opens the rule dialog with the row as JSON. The returned rule keeps tasks 1
     * and 3, drops task 2, adds one row without a task and adds a second split field.
     */
    @Test
    void taskRuleDialogRoundTripMergesRowsByTaskId() {
        DynamicObject user = TestHost.reset("zhang");
        DynamicObject unit = org("B1", null, true);
        DynamicObject t1 = task("A");
        DynamicObject t2 = task("B");
        DynamicObject t3 = task("A");
        DynamicObject scheme = newScheme("s");
        DynamicObject row = row(scheme, unit, "R1", null, t1, "A", t2, "A", t3, "A");
        row.getDynamicObjectCollection("splitfieldentity").addNew().set("splitfield", "assetcat");
        row.getDynamicObjectCollection("splitdetailentity").get(0).set("splitfieldvalue", "{\"assetcat\":\"7\"}");
        row.getDynamicObjectCollection("splitdetailentity").get(0).set("inventperson", user);
        store(scheme);
        FormView view = TestHost.open(SCHEME, scheme.getPkValue());
        view.getModel().setEntryCurrentRowIndex("entryentity", 0);

        view.click("taskrule");

        // the dialog gets the row, with the stored task statuses
        assertEquals(Arrays.asList("A", "B", "A"), details(view, 0, "entrystatus"));
        // Refreshing the statuses from the tasks does not mark the model as changed.
        assertFalse(view.getModel().getDataChanged());
        FormShowParameter dialog = view.getLastShownForm();
        assertEquals("fa_inventory_taskrule", dialog.getFormId());
        assertEquals(ShowType.Modal, dialog.getOpenStyle().getShowType());
        assertEquals("taskrule", dialog.getCloseCallBack().getActionId());
        // taskstatus is the row's own field, which row() sets to A; assetunit goes as the unit pk
        // in string form.
        assertEquals("A", dialog.getCustomParam("taskstatus"));
        assertEquals(String.valueOf(unit.getPkValue()), dialog.getCustomParam("assetunit"));
        // The dialog reads the row as a serialized InventoryTaskRule. The split fields are joined
        // by commas and the taskids are already renumbered to 1, 2, 3. The person goes as a pk,
        // and splitfieldvalue is parsed from its JSON text into a map.
        InventoryTaskRule sent = SerializationUtils.fromJsonString(dialog.getCustomParam("entryjson"), InventoryTaskRule.class);
        assertEquals("R1", sent.getRulename());
        assertEquals("assetcat", sent.getSplitfields());
        assertEquals(Arrays.asList(1L, 2L, 3L), sent.getEntryRows().stream().map(InventoryTaskRuleRow::getTaskId).toList());
        assertEquals("B", sent.getEntryRows().get(1).getTaskStatus());
        assertEquals(user.getPkValue(), sent.getEntryRows().get(0).getInventperson());
        assertEquals("7", sent.getEntryRows().get(0).getSplitFieldMap().get("assetcat"));

        // the dialog's part: task 2 dropped, 1 and 3 kept, one new task, a second split field
        InventoryTaskRule back = new InventoryTaskRule();
        // R2 replaces R1, and the assertion after the return reads it back from taskrule.
        back.setRulename("R2");
        back.setSplitfields("assetcat,storeplace");
        InventoryTaskRuleRow keep1 = sent.getEntryRows().get(0);
        // A LinkedHashMap keeps assetcat before storeplace, and the exact JSON text asserted below
        // depends on that order.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("assetcat", "7,8");
        map.put("storeplace", "9");
        keep1.setSplitFieldMap(map);
        // The added row carries no task id; after the return it sits third and gets taskid 3.
        InventoryTaskRuleRow added = new InventoryTaskRuleRow();
        added.setInventperson((Long) user.getPkValue());
        added.setTaskStatus("A");
        back.setEntryRows(Arrays.asList(keep1, sent.getEntryRows().get(2), added));
        // The child view is looked up by the dialog's page id. The parent's row reflects the
        // returned JSON only after this return and close.
        FormView child = SessionManager.getCurrent().getView(dialog.getPageId());
        child.returnDataToParent(SerializationUtils.toJsonString(back));
        child.close();

        assertEquals("R2", view.getModel().getValue("taskrule", 0));
        // A row that has a rule gets its charge person cleared.
        assertNull(view.getModel().getValue("chargeperson", 0));
        // Only the first two ids are compared: t1 and t3 keep their details in the returned order,
        // while the added row's id is not checked.
        assertEquals(Arrays.asList(t1.getPkValue(), t3.getPkValue()), details(view, 0, "id").subList(0, 2));
        assertEquals(Arrays.asList(1, 2, 3), details(view, 0, "taskid"));
        assertEquals("{\"assetcat\":\"7,8\",\"storeplace\":\"9\"}", details(view, 0, "splitfieldvalue").get(0));
        // The added row's person, sent as a pk, comes back as a user object.
        assertEquals(user.getPkValue(), ((DynamicObject) details(view, 0, "inventperson").get(2)).getPkValue());
        List<Object> fields = new ArrayList<>();
        // The split field rows are rebuilt from the comma-joined splitfields text, one per name,
        // in order.
        view.getModel().getEntryEntity("entryentity").get(0).getDynamicObjectCollection("splitfieldentity")
                .forEach(f -> fields.add(f.get("splitfield")));
        assertEquals(Arrays.asList("assetcat", "storeplace"), fields);
    }

    /**
     * A row whose asset unit is null gets a tip instead of the dialog, and no form is shown.
     */
    @Test
    void taskRuleNeedsAnAssetUnit() {
        TestHost.reset("zhang");
        DynamicObject scheme = newScheme("s");
        row(scheme, null, null, null);
        store(scheme);
        FormView view = TestHost.open(SCHEME, scheme.getPkValue());

        view.click("taskrule");

        assertEquals(List.of("tip: 请先选择资产组织。"), view.getMessages());
        assertTrue(view.getShownForms().isEmpty());
    }

    /**
     * A row created in the grid, not through row(), is also refused until its unit is set. Once
     * the unit is set, the dialog receives the row's task status as A.
     */
    @Test
    void rowAddedInGridOpensRuleDialog() {
        TestHost.reset("zhang");
        FormView view = TestHost.openNew(SCHEME);
        view.getModel().createNewEntryRow("entryentity");

        view.click("taskrule");
        assertEquals(List.of("tip: 请先选择资产组织。"), view.getMessages());

        view.getModel().setValue("assetunit", org("B1", null, true), 0);
        view.click("taskrule");
        assertEquals("A", view.getLastShownForm().getCustomParam("taskstatus"));
    }

    /**
     * Clearing the rule of a row that holds a B detail shows a tip, puts R1 back and keeps both
     * details.
     */
    @Test
    void clearingRuleWithIssuedTaskIsRefused() {
        TestHost.reset("zhang");
        DynamicObject scheme = newScheme("s");
        row(scheme, org("B1", null, true), "R1", null, task("A"), "A", task("B"), "B");
        store(scheme);
        FormView view = TestHost.open(SCHEME, scheme.getPkValue());

        view.getModel().setValue("taskrule", "", 0);

        assertEquals(List.of("tip: 任务拆分规则中存在已下达任务，不能删除。"), view.getMessages());
        assertEquals("R1", view.getModel().getValue("taskrule", 0));
        assertEquals(2, details(view, 0, "id").size());
    }

    /**
     * Row 0 holds only A and Z details, so its rule may be cleared: its details and split fields
     * go and its person unlocks. Row 1 is given rule R9 while current, so it loses its person and
     * the field locks. A person set afterwards does not stay, and no message is shown.
     */
    @Test
    void clearingFreeRuleEmptiesRowAndNewRuleLocksPerson() {
        DynamicObject user = TestHost.reset("zhang");
        DynamicObject unit = org("B1", null, true);
        DynamicObject scheme = newScheme("s");
        DynamicObject ruled = row(scheme, unit, "R1", null, task("A"), "A", task("Z"), "Z");
        ruled.getDynamicObjectCollection("splitfieldentity").addNew().set("splitfield", "assetcat");
        row(scheme, unit, null, user);
        store(scheme);
        FormView view = TestHost.open(SCHEME, scheme.getPkValue());
        // Before any edit, row 0's rule keeps its person locked.
        assertFalse(view.isEnabled("chargeperson", 0));

        view.getModel().setValue("taskrule", "", 0);
        view.getModel().setEntryCurrentRowIndex("entryentity", 1);
        view.getModel().setValue("taskrule", "R9", 1);
        view.getModel().setValue("chargeperson", user, 1);

        assertTrue(details(view, 0, "id").isEmpty());
        assertTrue(view.getModel().getEntryEntity("entryentity").get(0).getDynamicObjectCollection("splitfieldentity").isEmpty());
        assertTrue(view.isEnabled("chargeperson", 0));
        assertNull(view.getModel().getValue("chargeperson", 1));
        assertFalse(view.isEnabled("chargeperson", 1));
        assertTrue(view.getMessages().isEmpty());
    }

    /**
     * Row 0 is current while the rule goes onto row 1. Only row 1's person is cleared and locked;
     * row 0 keeps its person and stays editable.
     */
    @Test
    void ruleOnUnfocusedRowClearsAndLocksItsOwnPerson() {
        DynamicObject user = TestHost.reset("zhang");
        DynamicObject scheme = newScheme("s");
        row(scheme, null, null, user);
        row(scheme, null, null, user);
        store(scheme);
        FormView view = TestHost.open(SCHEME, scheme.getPkValue());
        view.getModel().setEntryCurrentRowIndex("entryentity", 0);

        view.getModel().setValue("taskrule", "R9", 1);

        assertEquals(user.getPkValue(), ((DynamicObject) view.getModel().getValue("chargeperson", 0)).getPkValue());
        assertTrue(view.isEnabled("chargeperson", 0));
        assertNull(view.getModel().getValue("chargeperson", 1));
        assertFalse(view.isEnabled("chargeperson", 1));
    }

    /**
     * The clear on row 0 is refused because of its B detail. The next rule change on row 1 must
     * still clear and lock that row's person.
     */
    @Test
    void ruleSetAfterRefusedClearLocksPerson() {
        DynamicObject user = TestHost.reset("zhang");
        DynamicObject scheme = newScheme("s");
        row(scheme, null, "R1", null, task("B"), "B");
        row(scheme, null, null, user);
        store(scheme);
        FormView view = TestHost.open(SCHEME, scheme.getPkValue());
        view.getModel().setValue("taskrule", "", 0);
        view.getModel().setEntryCurrentRowIndex("entryentity", 1);

        view.getModel().setValue("taskrule", "R9", 1);

        assertNull(view.getModel().getValue("chargeperson", 1));
        assertFalse(view.isEnabled("chargeperson", 1));
    }

    /**
     * Row 0 has a B detail, so deleting it fails with a tip and all three rows stay. Rows 1 and 2
     * hold only A details or none, so both go in one call, leaving one row.
     */
    @Test
    void rowWithIssuedTaskCannotBeDeleted() {
        TestHost.reset("zhang");
        DynamicObject unit = org("B1", null, true);
        DynamicObject scheme = newScheme("s");
        row(scheme, unit, "R1", null, task("A"), "A", task("B"), "A");
        row(scheme, unit, "R2", null, task("A"), "A");
        row(scheme, unit, null, null);
        store(scheme);
        FormView view = TestHost.open(SCHEME, scheme.getPkValue());

        assertFalse(view.deleteRows("entryentity", 0));
        assertEquals(List.of("tip: 存在已下达的盘点任务，不允许删除。"), view.getMessages());
        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));

        assertTrue(view.deleteRows("entryentity", 1, 2));
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void saveLocksAndRefreshes() {
        TestHost.reset("zhang");
        DynamicObject unit = org("B1", null, true);
        DynamicObject scheme = newScheme("s");
        row(scheme, unit, null, null);
        store(scheme);
        FormView view = TestHost.open(SCHEME, scheme.getPkValue());
        DynamicObject detail = view.getModel().getEntryEntity("entryentity").get(0)
                .getDynamicObjectCollection("splitdetailentity").addNew();
        detail.set("entrystatus", "B");
        detail.set("taskid", 5);
        view.getModel().setValue("name", "s2");
        assertTrue(view.isEnabled("assetunit", 0));

        view.invokeOperation("save");

        // After save the stored name is s2 and the new B detail locks unit and rule. Taskid 5 is
        // renumbered to 1, and the model reads as unchanged.
        assertEquals("s2", DataStore.get().load(SCHEME, scheme.getPkValue()).getString("name"));
        assertFalse(view.isEnabled("assetunit", 0));
        assertFalse(view.isEnabled("taskrule", 0));
        assertEquals(List.of(1), details(view, 0, "taskid"));
        assertFalse(view.getModel().getDataChanged());
    }

    /**
     * assigntask saves first. With the name blank the save fails, the required-name message is
     * shown, the operation fails and the stored name stays s. With a name it succeeds, and the
     * blank row created at the start is neither stored nor left in the view.
     */
    @Test
    void assignTaskSavesFirstAndStopsWhenSaveFails() {
        TestHost.reset("zhang");
        DynamicObject unit = org("B1", null, true);
        DynamicObject scheme = newScheme("s");
        row(scheme, unit, null, null);
        store(scheme);
        FormView view = TestHost.open(SCHEME, scheme.getPkValue());
        view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("name", "");

        assertFalse(view.invokeOperation("assigntask").isSuccess());
        assertEquals(List.of("result: 请填写“名称”。"), view.getMessages());
        assertEquals("s", DataStore.get().load(SCHEME, scheme.getPkValue()).getString("name"));

        view.getModel().setValue("name", "s3");
        assertTrue(view.invokeOperation("assigntask").isSuccess());
        DynamicObject stored = DataStore.get().load(SCHEME, scheme.getPkValue());
        assertEquals("s3", stored.getString("name"));
        assertEquals(1, stored.getDynamicObjectCollection("entryentity").size());
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertFalse(view.getModel().getDataChanged());
    }
}
