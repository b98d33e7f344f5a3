/*
 * The opening physical card: locked once its org's non-tax book has finished initialisation,
 * lease-contract fields locked, save re-checked on an org change; the financial-card operations,
 * the trace to the opening financial cards, the import guard and the department picker.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.DataStore;
import kd.fi.fa.TestHost;

/**
 * Each test resets the host and builds its orgs and books through the org helper before opening
 * the opening physical card form.
 */
class FaInitRealCardEditPluginTest {

    /**
     * The tip expected whenever the card's org has a non-tax book that has finished
     * initialisation.
     */
    private static final String ENDED = "tip: 对应账簿已结束初始化，不能操作。";

    /** An org with one book of the given use and status. */
    private static DynamicObject org(String name, boolean tax, String status) {
        DynamicObject org = TestHost.save("bos_org", "name", name);
        // The tax flag of the depreciation use decides which kind of book this is. Only a non-tax
        // book in status C locks the card in these tests.
        DynamicObject use = TestHost.save("fa_depreuse", "name", tax ? "税务" : "财务", "taxdepre", tax);
        TestHost.save("fa_assetbook", "org", org, "depreuse", use, "status", status);
        return org;
    }

    @Test
    void newCardWithoutOrgAsksForOne() {
        TestHost.reset("zhang");

        FormView view = TestHost.openNew("fa_initcard_real");

        // A new card with no org gets only the tip asking for one: delete and generate are hidden,
        // while save stays visible.
        assertEquals(List.of("tip: 请选择核算组织。"), view.getMessages());
        assertFalse(view.isVisible("bar_del"));
        assertFalse(view.isVisible("generatefincard"));
        assertTrue(view.isVisible("bar_save"));
    }

    @Test
    void cardOfAnOrgWithAnEndedBookIsLocked() {
        TestHost.reset("zhang");
        DynamicObject card = TestHost.save("fa_card_real", "number", "R1", "org", org("总部", false, "C"));

        FormView view = TestHost.open("fa_initcard_real", card.getPkValue());

        assertEquals(List.of(ENDED), view.getMessages());
        // Save, generate, delete of financial cards and delete are all hidden once the book has
        // ended.
        for (String key : new String[]{"bar_save", "generatefincard", "deletefincard", "bar_del"}) {
            assertFalse(view.isVisible(key), key);
        }
    }

    @Test
    void leaseCardLocksItsAssetFieldsWhileOnlyATaxBookHasEnded() {
        TestHost.reset("zhang");
        // Only a tax book has ended, so the card stays editable with no message, but the
        // LEASECONTRACT flag locks the six asset fields.
        DynamicObject card = TestHost.save("fa_card_real", "number", "R1", "org", org("总部", true, "C"),
                "sourceflag", "LEASECONTRACT");

        FormView view = TestHost.open("fa_initcard_real", card.getPkValue());

        assertTrue(view.getMessages().isEmpty());
        assertTrue(view.isVisible("bar_save"));
        assertTrue(view.isVisible("bar_del"));
        for (String key : new String[]{"assetcat", "assetname", "assetamount", "unit", "supplier", "storeplace"}) {
            assertFalse(view.isEnabled(key), key);
        }
    }

    @Test
    void orgChangeRechecksSave() {
        TestHost.reset("zhang");
        DynamicObject ended = org("已结束", false, "C");
        DynamicObject open = org("初始化中", false, "A");
        FormView view = TestHost.openNew("fa_initcard_real");
        // The tip shown when the new card opened without an org is cleared, so the org checks
        // start from an empty list.
        view.getMessages().clear();

        view.getModel().setValue("org", ended.getPkValue());
        assertFalse(view.isVisible("bar_save"));
        assertEquals(List.of(ENDED), view.getMessages());

        // Moving to an org whose book is in status A shows save again and adds no message, leaving
        // the one tip.
        view.getModel().setValue("org", open.getPkValue());
        assertTrue(view.isVisible("bar_save"));
        assertEquals(1, view.getMessages().size());
    }

    @Test
    void generatingAndDeletingFinancialCardsHideAndShowSave() {
        TestHost.reset("zhang");
        DynamicObject card = TestHost.save("fa_card_real", "number", "R1", "org", org("总部", false, "A"));
        FormView view = TestHost.open("fa_initcard_real", card.getPkValue());

        // Generating financial cards hides save but leaves the generate button visible. Deleting
        // them shows save again.
        view.invokeOperation("generatefincard");
        assertFalse(view.isVisible("bar_save"));
        assertTrue(view.isVisible("generatefincard"));

        view.invokeOperation("deletefincard");
        assertTrue(view.isVisible("bar_save"));
    }

    @Test
    void traceOpensTheOpeningFinancialCardsOrSaysThereAreNone() {
        TestHost.reset("zhang");
        DynamicObject org = org("总部", false, "A");
        DynamicObject card = TestHost.save("fa_card_real", "number", "R1", "org", org, "masterid", 55L);
        FormView view = TestHost.open("fa_initcard_real", card.getPkValue());

        view.invokeOperation("trackdowninitfin");
        // With no opening financial card for master 55, the trace reports an error and opens
        // nothing.
        assertEquals(List.of("error: 下游无关联财务卡片。"), view.getMessages());
        assertTrue(view.getShownForms().isEmpty());

        // Once a card with realcardmasterid 55 exists, the trace opens its list and passes the
        // number, org, card and master id.
        TestHost.save("fa_initcard_fin", "number", "R1", "realcardmasterid", 55L);
        view.invokeOperation("trackdowninitfin");
        ListShowParameter list = (ListShowParameter) view.getLastShownForm();
        assertEquals("bos_list", list.getFormId());
        assertEquals("fa_initcard_fin", list.getBillFormId());
        assertEquals(List.of("R1"), list.getCustomParam("finNumber"));
        assertEquals(List.of(String.valueOf(org.getPkValue())), list.getCustomParam("orgId"));
        assertEquals(List.of(card.getPkValue()), list.getCustomParam("realCard"));
        assertEquals(List.of(55L), list.getCustomParam("masterId"));
        assertEquals(Boolean.TRUE, list.getCustomParam("trackDownInitFin"));
    }

    @Test
    void importRefusesCardsThatHaveOpeningFinancialCards() {
        TestHost.reset("zhang");
        TestHost.save("fa_initcard_fin", "number", "R1");
        // R1's opening financial card has no business period and R3's has one. Only R1 is refused,
        // so R3 is imported together with the new R2.
        TestHost.save("fa_initcard_fin", "number", "R3", "bizperiod", TestHost.save("bd_period", "number", "P1"));
        FormView view = TestHost.openNew("fa_initcard_real");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String number : new String[]{"R1", "R2", "R3"}) {
            Map<String, Object> row = new HashMap<>();
            row.put("number", number);
            rows.add(row);
        }

        Map<Integer, List<String>> errors = view.importData(rows, new HashMap<>());

        // The refused row is tagged with __exist__ set to 1, and only its index carries an error.
        assertEquals(1, rows.get(0).get("__exist__"));
        assertEquals(List.of("实物卡片已生成财务卡片，不能更新数据。"), errors.get(0));
        assertEquals(1, errors.size());
        List<DynamicObject> saved = DataStore.get().loadAll("fa_card_real");
        assertEquals(2, saved.size());
        // Each saved card's master id equals its own id.
        for (DynamicObject card : saved) {
            assertEquals(card.getLong("id"), card.getLong("masterid"));
        }
    }

    @Test
    void departmentPickerOnOpenAndOnALaterRequestOffersTheOrgsDepartments() {
        TestHost.reset("zhang");
        DynamicObject org = org("总部", false, "A");
        DynamicObject dept = TestHost.save("bos_adminorg", "name", "财务部");
        TestHost.save("bos_adminorg", "name", "别家的部门");
        // Only the department placed under the org in the structure is offered, not the other
        // department.
        TestHost.save("bos_org_structure", "org", dept.getPkValue(), "parent", org);
        DynamicObject card = TestHost.save("fa_card_real", "number", "R1", "org", org);
        FormView view = TestHost.open("fa_initcard_real", card.getPkValue());
        assertEquals(List.of(dept.getPkValue()), FormView.candidates(view.f7("headusedept", -1)));

        // On a later request the picker still offers only the org's department and keeps the
        // admin-org list form.
        view.nextRequest();
        ListShowParameter picker = view.f7("headusedept", -1);

        assertEquals("bos_adminorg", picker.getBillFormId());
        assertEquals(List.of(dept.getPkValue()), FormView.candidates(picker));
    }
}
