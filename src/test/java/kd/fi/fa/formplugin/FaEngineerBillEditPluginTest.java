/*
 * The engineering acceptance bill: currency and panels on bind, switching the business type,
 * row totals, units from categories, refused cards, profit centres from cost centres and the
 * narrowed pickers.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.DataStore;
import kd.fi.fa.TestHost;

/**
 * Each test starts from the records saved in setUp, opens the bill through TestHost and checks the
 * view, the model or the picker lists that result.
 */
class FaEngineerBillEditPluginTest {

    /**
     * Records saved in setUp and read by the tests to build bills, set row values and check picker
     * candidates; they are saved afresh before every test.
     */
    private DynamicObject org;
    private DynamicObject otherOrg;
    private DynamicObject assetUnit;
    private DynamicObject dept;
    private DynamicObject profitCenter;

    /**
     * Asset unit AU (a business unit of org view 09) with org O1 and department D1 under it; O1
     * has a main book in March 2024, uses profit centres and owns cost centre CC1 (profit centre PC).
     */
    @BeforeEach
    void setUp() {
        // Resets the host for the given user, so the loadAll calls below see only the cost centres
        // saved here and no records from an earlier test.
        TestHost.reset("zhang");
        DynamicObject view09 = TestHost.save("bos_org_viewschema", "number", "09", "treetype", "09");
        assetUnit = TestHost.save("bos_org", "number", "AU");
        org = TestHost.save("bos_org", "number", "O1");
        otherOrg = TestHost.save("bos_org", "number", "O2");
        dept = TestHost.save("bos_org", "number", "D1");
        profitCenter = TestHost.save("bos_org", "number", "PC");
        // AU is the only org marked a business unit of view 09, and O1 and D1 sit under it. The
        // picker tests rely on this when they expect AU as the sole asset unit and D1 among the
        // departments.
        TestHost.save("bos_org_structure", "org", assetUnit, "view", view09, "isbizunit", true);
        TestHost.save("bos_org_structure", "org", org, "parent", assetUnit);
        TestHost.save("bos_org_structure", "org", dept, "parent", assetUnit);
        // The request org is O1, the org that has the main book, the currency and the
        // profit-centre parameter. A new bill opened without an org therefore gets CNY and an
        // enabled profit centre.
        RequestContext.get().setOrgId((Long) org.getPkValue());
        DynamicObject currency = TestHost.save("bd_currency", "number", "CNY", "amtprecision", 2);
        // The card test expects a good card's business date to be this period's end date, reached
        // through O1's main book and its current period.
        DynamicObject period = TestHost.save("bd_period", "number", "2024-03", "begindate", TestHost.date("2024-03-01"),
                "enddate", TestHost.date("2024-03-31"));
        TestHost.save("fa_assetbook", "number", "B1", "org", org, "ismainbook", true, "curperiod", period,
                "basecurrency", currency, "enable", "1");
        // Turning this parameter on for O1 is what makes the header profit centre enabled and
        // required in the bind test. O2 has no such row, so a new bill under O2 has the field
        // disabled.
        TestHost.save("fa_billparam", "paramkey", "isopenprofitcenter", "paramvalue", "1", "org", org);
        // CC1 belongs to O1 and carries profit centre PC, and CC2 belongs to O2 and has none. A
        // picker narrowed by org therefore sees exactly one of them.
        TestHost.save("bos_costcenter", "number", "CC1", "accountorg", org, "profitcenter", profitCenter);
        TestHost.save("bos_costcenter", "number", "CC2", "accountorg", otherOrg);
    }

    /**
     * Saves a bill of O1 in status A with the given business type. In the tests below, type 0
     * shows the add panel and type 1 shows the change panel.
     */
    private DynamicObject bill(String type) {
        return TestHost.save("fa_engineeringbill", "org", org, "businesstype", type, "billstatus", "A");
    }

    @Test
    void bindShowsCurrencyPanelOfTheTypeAndLocksTypeOfConvertedBills() {
        DynamicObject add = bill("0");
        DynamicObject change = bill("1");
        // The link row makes the change bill the target of a conversion from fa_project. That is
        // why its business type is locked while the add bill's type stays editable.
        TestHost.save("botp_bflink", "sbillentity", "fa_project", "sbillid", 1L, "tbillentity", "fa_engineeringbill",
                "tbillid", change.getPkValue());

        FormView addView = TestHost.open("fa_engineeringbill", add.getPkValue());
        assertEquals("CNY", ((DynamicObject) addView.getModel().getValue("basecurrency")).getString("number"));
        assertTrue(addView.isVisible("assetsinfo_detailadd"));
        assertFalse(addView.isVisible("assetsinfo_detailchange"));
        assertTrue(addView.isEnabled("businesstype"));
        assertTrue(addView.isEnabled("profitcenter"));
        assertTrue(((BasedataEdit) addView.getControl("profitcenter")).isMustInput());

        FormView changeView = TestHost.open("fa_engineeringbill", change.getPkValue());
        assertFalse(changeView.isVisible("assetsinfo_detailadd"));
        assertTrue(changeView.isVisible("assetsinfo_detailchange"));
        assertFalse(changeView.isEnabled("businesstype"));

        // Switching the request org to O2, which has no book and no parameter, leaves a new bill
        // with no number, no currency and a disabled profit centre.
        RequestContext.get().setOrgId((Long) otherOrg.getPkValue());
        FormView fresh = TestHost.openNew("fa_engineeringbill");
        assertNull(fresh.getModel().getValue("billno"));
        assertNull(fresh.getModel().getValue("basecurrency"));
        assertFalse(fresh.isEnabled("profitcenter"));
    }

    @Test
    void switchingTheTypeAsksThenClearsOrPutsTheOldTypeBack() {
        FormView view = TestHost.open("fa_engineeringbill", bill("0").getPkValue());
        IDataModel model = view.getModel();
        // The add entry gets a row so that the test can see an OK answer empty it.
        model.createNewEntryRow("assetsentryadd");

        model.setValue("businesstype", "1");
        assertEquals("confirm: 切换业务类型将清空分录数据，请确认是否切换。", view.getMessages().get(view.getMessages().size() - 1));
        // Answering OK clears the add entry and swaps the visible panel from the add detail to the
        // change detail.
        view.answerConfirm(MessageBoxResult.OK);
        assertEquals(0, model.getEntryRowCount("assetsentryadd"));
        assertTrue(view.isVisible("assetsinfo_detailchange"));
        assertFalse(view.isVisible("assetsinfo_detailadd"));

        model.createNewEntryRow("assetsentrychange");
        model.setValue("businesstype", "0");
        int shown = view.getMessages().size();
        // Cancelling restores type 1 without adding a message and keeps the change row. The
        // unchanged message count shows that putting the old type back does not raise the confirm
        // again.
        view.answerConfirm(MessageBoxResult.Cancel);
        assertEquals("1", model.getValue("businesstype"));
        assertEquals(shown, view.getMessages().size());
        assertEquals(1, model.getEntryRowCount("assetsentrychange"));

        // Setting the type again after a cancel asks once more, so the cancel leaves nothing
        // behind that silences later switches.
        model.setValue("businesstype", "0");
        assertEquals(shown + 1, view.getMessages().size());
    }

    @Test
    void rowTotalIsTheSumOfItsAmounts() {
        FormView view = TestHost.openNew("fa_engineeringbill");
        IDataModel model = view.getModel();
        model.createNewEntryRow("assetsentryadd");

        model.setValue("constractamount", new BigDecimal("100"), 0);
        model.setValue("materialamount", new BigDecimal("20"), 0);
        model.setValue("otheramount", new BigDecimal("5"), 0);

        // The total is 100 + 20 + 5 = 125. It is compared with compareTo so that the scale of the
        // stored sum does not matter.
        assertEquals(0, new BigDecimal("125").compareTo((BigDecimal) model.getValue("totalamount", 0)));
    }

    @Test
    void categorySetsTheUnitWhenItHasOne() {
        DynamicObject pcs = TestHost.save("bd_measureunits", "number", "PCS");
        DynamicObject withUnit = TestHost.save("fa_assetcategory", "number", "01", "unit", pcs);
        DynamicObject without = TestHost.save("fa_assetcategory", "number", "02");
        FormView view = TestHost.openNew("fa_engineeringbill");
        IDataModel model = view.getModel();
        model.createNewEntryRow("assetsentryadd");

        model.setValue("new_assetcat", withUnit.getPkValue(), 0);
        assertEquals("PCS", ((DynamicObject) model.getValue("new_unit", 0)).getString("number"));
        // A category without a unit leaves the unit from the previous category in place instead of
        // clearing it.
        model.setValue("new_assetcat", without.getPkValue(), 0);
        assertEquals("PCS", ((DynamicObject) model.getValue("new_unit", 0)).getString("number"));
    }

    @Test
    void aBusyCardIsRefusedAndAGoodOneGetsTheDate() {
        DynamicObject busy = TestHost.save("fa_card_real", "number", "C1", "org", org, "bizstatus", "CHG");
        DynamicObject good = TestHost.save("fa_card_real", "number", "C2", "org", org, "bizstatus", "READY");
        FormView view = TestHost.openNew("fa_engineeringbill");
        IDataModel model = view.getModel();
        model.createNewEntryRow("assetsentrychange");

        // Card C1, in business status CHG, is refused: the row's card is cleared and an error
        // naming C1 is shown.
        model.setValue("realcardid", busy.getPkValue(), 0);
        assertNull(model.getValue("realcardid", 0));
        assertTrue(view.getMessages().get(view.getMessages().size() - 1).startsWith("error: 资产卡片C1正在进行其他业务"));

        // A card in status READY is kept, and the row's business date becomes the end date of O1's
        // current period.
        model.setValue("realcardid", good.getPkValue(), 0);
        assertEquals(TestHost.date("2024-03-31"), model.getValue("bizdate", 0));
    }

    @Test
    void costCentreGivesItsProfitCentreToARowWithout() {
        // get(0) is CC1 because setUp saves it first.
        DynamicObject cc1 = DataStore.get().loadAll("bos_costcenter").get(0);
        DynamicObject other = TestHost.save("bos_org", "number", "PC2");
        FormView view = TestHost.openNew("fa_engineeringbill");
        IDataModel model = view.getModel();
        model.createNewEntryRow("assetsentryadd");
        model.createNewEntryRow("assetsentryadd");
        // Row 1 already has profit centre PC2 before its cost centre is chosen.
        model.setValue("profitcenter", other.getPkValue(), 1);

        // Row 0 has no profit centre, so choosing CC1 fills in PC. Row 1 keeps PC2, so an existing
        // value is not overwritten.
        model.setValue("costcentrer", cc1.getPkValue(), 0);
        model.setValue("costcentrer", cc1.getPkValue(), 1);

        assertEquals("PC", ((DynamicObject) model.getValue("profitcenter", 0)).getString("number"));
        assertEquals("PC2", ((DynamicObject) model.getValue("profitcenter", 1)).getString("number"));
    }

    @Test
    void pickersAreNarrowed() {
        // C1 and C2 match in bill status and business status and differ only in org. The single
        // card left in the picker is therefore narrowed by the bill's org.
        TestHost.save("fa_card_real", "number", "C1", "org", org, "billstatus", "C", "bizstatus", "READY");
        TestHost.save("fa_card_real", "number", "C2", "org", otherOrg, "billstatus", "C", "bizstatus", "READY");
        FormView view = TestHost.open("fa_engineeringbill", bill("0").getPkValue());
        view.getModel().setValue("assetunit", assetUnit.getPkValue());
        view.getModel().createNewEntryRow("assetsentryadd");
        view.getModel().createNewEntryRow("assetsentrychange");
        // the user opens the pickers in later requests, on the data the bill holds then
        view.nextRequest();

        // The asset unit picker offers only AU, the single business unit of view 09.
        assertEquals(List.of(assetUnit.getPkValue()), FormView.candidates(view.f7("assetunit", -1)));
        assertTrue(((OrgEdit) view.getControl("org")).isOnlyDisplayOrgLeaves());
        List<Object> orgs = FormView.candidates(view.f7("org", -1));
        assertTrue(orgs.contains(org.getPkValue()) && !orgs.contains(otherOrg.getPkValue()));
        // The department picker for row 0 offers D1, which sits under the asset unit, and leaves
        // out O2.
        List<Object> depts = FormView.candidates(view.f7("mgtdept", 0));
        assertTrue(depts.contains(dept.getPkValue()) && !depts.contains(otherOrg.getPkValue()));
        ListShowParameter deptPicker = view.f7("new_usedepartment", 0);
        assertFalse(deptPicker.isMultiSelect());
        List<Object> cards = FormView.candidates(view.f7("realcardid", 0));
        assertEquals(1, cards.size());
        // Only CC1, the cost centre of the bill's org O1, is offered, and the picker allows a
        // single choice.
        ListShowParameter costCentres = view.f7("costcentrer", 0);
        assertEquals(1, FormView.candidates(costCentres).size());
        assertFalse(costCentres.isMultiSelect());
    }

    @Test
    void pickersFollowTheOrgAndUnitTheBillHoldsWhenOpened() {
        // Here the pickers are opened in the same request in which the unit was set, with no
        // nextRequest in between.
        FormView view = TestHost.open("fa_engineeringbill", bill("0").getPkValue());
        view.getModel().setValue("assetunit", assetUnit.getPkValue());
        view.getModel().createNewEntryRow("assetsentryadd");
        List<Object> depts = FormView.candidates(view.f7("mgtdept", 0));
        assertTrue(depts.contains(dept.getPkValue()) && !depts.contains(otherOrg.getPkValue()));

        // After the org changes to O2, the cost centre picker follows the new org and offers only
        // CC2.
        view.getModel().setValue("org", otherOrg.getPkValue());
        // get(1) is CC2, the second cost centre saved in setUp.
        DynamicObject cc2 = DataStore.get().loadAll("bos_costcenter").get(1);
        assertEquals(List.of(cc2.getPkValue()), FormView.candidates(view.f7("costcentrer", 0)));
    }
}
