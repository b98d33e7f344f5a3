/*
 * The phone's "my assets" home page: the dashboard counts and running inventory tasks, opening a
 * task, new bills from the home page (apply, and transfer/withdraw/repair through the card
 * picker), the lists of open bills, and scanning an asset label.
 */
package kd.fi.fa.formplugin.myasset.mobile.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.mvc.list.MobileListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.TestHost;

class FapMobileHomePluginTest {

    /**
     * Reassigned before each test; user is the one the reset made current.
     */
    private DynamicObject user;
    private DynamicObject unit;

    @BeforeEach
    void setUp() {
        user = TestHost.reset("zhang");
        unit = TestHost.save("bos_org", "name", "unit A");
    }

    static FormView child(FormShowParameter p) {
        // Finds the view a show parameter opened by looking up its page id in the current session.
        return SessionManager.getCurrent().getView(p.getPageId());
    }

    /** An in-use card of the holder, in the card store and its base view. */
    private DynamicObject card(DynamicObject holder, DynamicObject assetUnit, String barcode, String bizstatus) {
        DynamicObject card = TestHost.save("fa_card_real", "assetname", "pc " + barcode, "headuseperson", holder,
                "assetunit", assetUnit, "barcode", barcode, "isbak", false, "isstoraged", false,
                "bizstatus", bizstatus, "billstatus", "C");
        // The card is saved again under the same id in fa_card_real_base, since the pickers list
        // the base view while the counts read the card store.
        TestHost.save("fa_card_real_base", "id", card.getPkValue(), "assetname", "pc " + barcode,
                "headuseperson", holder, "assetunit", assetUnit, "bizstatus", bizstatus);
        return card;
    }

    /** A task of an open scheme with the user's records in these states (A/C counted, B not). */
    private DynamicObject task(DynamicObject scheme, String number, String... states) {
        // The scope's date and unit are what the dashboard row shows as enddate and assetunit.
        DynamicObject scope = TestHost.save("fa_inventscope", "finaccountdate", new Date(0), "assetunit", unit);
        DynamicObject task = TestHost.save("fa_inventory_task", "number", number, "inventschemeid", scheme,
                "inventsscopeid", scope);
        for (String state : states) {
            // Records go in through SQL with generated ids. Each is tied to the task, the given
            // state, the user as holder, and the scheme.
            TestHost.sql("insert into t_fa_inventory_record (fid, finventorytaskid, finventorystate, fheadusepersonid,"
                    + " finventschemeentryid) values (?, ?, ?, ?, ?)", DB.genLongId("r"), task.getPkValue(), state,
                    user.getPkValue(), scheme.getPkValue());
        }
        return task;
    }

    @Test
    void dashboardShowsCountsAndRunningTasks() {
        // assetcount ends up 2: these two cards only, as the isbak card and li's card are left
        // out.
        DynamicObject mine = card(user, unit, "B1", "READY");
        card(user, unit, "B2", "READY");
        TestHost.save("fa_card_real", "headuseperson", user, "isbak", true, "bizstatus", "READY", "billstatus", "C");
        DynamicObject other = TestHost.save("bos_user", "name", "li");
        DynamicObject othersCard = card(other, unit, "B3", "READY");
        Object uid = user.getPkValue();
        // The apply quantities are 2, 1 and 5, and applycount is 3 = 2 + 1, so the bill in status
        // C is not counted.
        TestHost.sql("insert into t_fa_asset_apply values (1, 'A', ?)", uid);
        TestHost.sql("insert into t_fa_asset_apply values (2, 'B', ?)", uid);
        TestHost.sql("insert into t_fa_asset_apply values (3, 'C', ?)", uid);
        TestHost.sql("insert into t_fa_apply_asseet_detail values (1, 2), (2, 1), (3, 5)");
        // Transfer amounts are 3 and 4, and transfercount is 3, so bill 11 with second status D is
        // not counted.
        TestHost.sql("insert into t_fa_assettransfer values (10, ?, 'B', 'B'), (11, ?, 'B', 'D')", uid, uid);
        TestHost.sql("insert into t_fa_assettransfer_entry (fid, famount) values (10, 3), (11, 4)");
        TestHost.sql("insert into t_fa_assetdrawback values (20, ?, 'A', 'A')", uid);
        TestHost.sql("insert into t_fa_assetdrawback_entry (fid, famount) values (20, 1)");
        // repaircount is 2: only the line of bill 30 for the user's own card counts. The line for
        // li's card (7) and closed bill 31 (9) are left out.
        TestHost.sql("insert into t_fa_apply_repair values (30, 'A'), (31, 'C')");
        TestHost.sql("insert into t_fa_apply_repair_entry values (30, ?, 2), (30, ?, 7), (31, ?, 9)",
                mine.getPkValue(), othersCard.getPkValue(), mine.getPkValue());
        DynamicObject scheme = TestHost.save("fa_inventscheme_new", "name", "2024 year-end", "billstate", "A");
        // Under the A/C-counted rule this task shows "(1/3)". T-2 has no B record left and is not
        // listed, which leaves exactly one row.
        DynamicObject running = task(scheme, "T-1", "A", "B", "B");
        task(scheme, "T-2", "A", "C");

        MobileFormView home = TestHost.openMobile("fap_mobile_home");

        assertEquals("2", home.getTexts().get("assetcount"));
        assertEquals("3", home.getTexts().get("applycount"));
        assertEquals("3", home.getTexts().get("transfercount"));
        assertEquals("1", home.getTexts().get("drawbackcount"));
        assertEquals("2", home.getTexts().get("repaircount"));
        // Apply and repair counts are also kept in the page cache as the same strings.
        assertEquals("3", home.getPageCache().get("applycount"));
        assertEquals("2", home.getPageCache().get("repaircount"));
        // The tip is hidden because a running task is listed.
        assertFalse(home.isVisible("tipap"));
        DynamicObjectCollection rows = home.getModel().getEntryEntity("entryentity");
        assertEquals(1, rows.size());
        assertEquals(running.getPkValue(), rows.get(0).getDynamicObject("inventtask").getPkValue());
        assertEquals("2024 year-end", rows.get(0).getString("title"));
        assertEquals("(1/3)", rows.get(0).getString("process"));
        assertEquals(new Date(0), rows.get(0).getDate("enddate"));
        assertEquals(unit.getPkValue(), rows.get(0).getDynamicObject("assetunit").getPkValue());
    }

    @Test
    void withoutRunningTasksTheTipStays() {
        card(user, unit, "B1", "READY");
        DynamicObject scheme = TestHost.save("fa_inventscheme_new", "name", "done", "billstate", "A");
        task(scheme, "T-2", "A", "C");

        MobileFormView home = TestHost.openMobile("fap_mobile_home");

        assertEquals("1", home.getTexts().get("assetcount"));
        // With no apply rows the label still shows "0".
        assertEquals("0", home.getTexts().get("applycount"));
        assertTrue(home.isVisible("tipap"));
        assertTrue(home.getModel().getEntryEntity("entryentity").isEmpty());
    }

    @Test
    void rowClickOpensTheTaskAndItsRefreshReloadsProgress() {
        DynamicObject scheme = TestHost.save("fa_inventscheme_new", "name", "s", "billstate", "A");
        DynamicObject task = task(scheme, "T-1", "A", "B", "B");
        MobileFormView home = TestHost.openMobile("fap_mobile_home");

        // Clicking the row opens the record list as a floating page. Its progressvalue param has
        // no parentheses, unlike the row's "(1/3)".
        home.rowClick("entryentity", 0);

        FormShowParameter shown = home.getLastShownForm();
        assertEquals("fa_inventrecord_moblist", shown.getFormId());
        assertEquals(ShowType.Floating, shown.getOpenStyle().getShowType());
        assertEquals(task.getPkValue(), shown.getCustomParam("taskid"));
        assertEquals("1/3", shown.getCustomParam("progressvalue"));
        assertEquals("showInventory", shown.getCloseCallBack().getActionId());

        // After this update and the new B record, three of four records are counted, so the
        // refreshed row reads "(3/4)".
        TestHost.sql("update t_fa_inventory_record set finventorystate = 'A'");
        TestHost.sql("insert into t_fa_inventory_record (fid, finventorytaskid, finventorystate, fheadusepersonid,"
                + " finventschemeentryid) values (?, ?, 'B', ?, ?)", DB.genLongId("r"), task.getPkValue(),
                user.getPkValue(), scheme.getPkValue());
        FormView records = child(shown);
        // Returning "refreshInventory" through the showInventory callback reloads the progress
        // when the record page closes.
        records.returnDataToParent("refreshInventory");
        records.close();

        assertEquals("(3/4)", home.getModel().getEntryEntity("entryentity").get(0).getString("process"));
    }

    @Test
    void applyOpensTheApplyFormAndATrueReturnRecounts() {
        MobileFormView home = TestHost.openMobile("fap_mobile_home");
        home.click("apply");
        FormShowParameter apply = home.getLastShownForm();
        assertEquals("fa_assetapply_mob", apply.getFormId());
        assertEquals("assetApply", apply.getCloseCallBack().getActionId());

        TestHost.sql("insert into t_fa_asset_apply values (1, 'A', ?)", user.getPkValue());
        TestHost.sql("insert into t_fa_apply_asseet_detail values (1, 4)");
        // Closing without return data leaves applycount at "0" even though an apply of 4 now
        // exists.
        child(apply).close();
        assertEquals("0", home.getTexts().get("applycount"));

        home.click("apply");
        FormView second = child(home.getLastShownForm());
        // Only a TRUE return recounts, which sets both the label and the page cache to the new
        // quantity 4.
        second.returnDataToParent(Boolean.TRUE);
        second.close();
        assertEquals("4", home.getTexts().get("applycount"));
        assertEquals("4", home.getPageCache().get("applycount"));
    }

    @Test
    void transferPicksReadyCardsAndOpensTheBillWithThem() {
        DynamicObject first = card(user, unit, "B1", "READY");
        DynamicObject second = card(user, unit, "B2", "READY");
        card(user, unit, "B3", "DISPATCH");
        card(TestHost.save("bos_user", "name", "li"), unit, "B4", "READY");
        MobileFormView home = TestHost.openMobile("fap_mobile_home");

        home.click("transfer");

        MobileListShowParameter picker = (MobileListShowParameter) home.getLastShownForm();
        assertEquals("bos_moblisttabf7", picker.getFormId());
        assertEquals("fa_card_real_base", picker.getBillFormId());
        assertTrue(picker.isMultiSelect() && picker.isLookUp() && picker.isMustInput());
        assertEquals("assetname", picker.getSelectedDisplayField().getMainField());
        assertEquals(Boolean.TRUE, picker.getCustomParam("fapMobileHome"));
        // Candidates are the user's READY cards only: the DISPATCH card B3 and li's card B4 are
        // left out.
        assertEquals(Set.of(first.getPkValue(), second.getPkValue()), Set.copyOf(FormView.candidates(picker)));

        // This transfer is inserted before the pick, yet the label stays "0" until the bill page
        // closes.
        TestHost.sql("insert into t_fa_assettransfer values (10, ?, 'A', 'A')", user.getPkValue());
        TestHost.sql("insert into t_fa_assettransfer_entry (fid, famount) values (10, 2)");
        ((MobileListView) child(picker)).pick(second.getPkValue(), first.getPkValue());

        FormShowParameter bill = home.getLastShownForm();
        assertEquals("fa_asset_transfer_mob", bill.getFormId());
        assertEquals("fap", bill.getAppId());
        // The ids keep the order they were picked in, not the order the cards were saved.
        // assetunit is taken from the picked cards' unit.
        assertEquals(Arrays.asList(second.getPkValue(), first.getPkValue()), bill.getCustomParam("ids"));
        assertEquals(unit.getPkValue(), bill.getCustomParam("assetunit"));
        assertEquals("addBill", bill.getCloseCallBack().getActionId());
        assertEquals("0", home.getTexts().get("transfercount"));

        child(bill).close();
        // Closing the bill page through the addBill callback recounts without any return data,
        // unlike the apply page, which needs TRUE.
        assertEquals("2", home.getTexts().get("transfercount"));
    }

    @Test
    void withdrawAndRepairOpenTheirBillsAndAnEmptyPickOpensNothing() {
        DynamicObject ready = card(user, unit, "B1", "READY");
        DynamicObject onRepair = card(user, unit, "B2", "DISPATCH");
        DynamicObject dispatched = card(user, unit, "B3", "DISPATCH");
        card(user, unit, "B4", "DELETE");
        // An open repair bill in status B, saved through the service helpers, places onRepair on
        // an unfinished repair.
        DynamicObject repair = BusinessDataServiceHelper.newDynamicObject("fa_apply_repair");
        repair.set("billstatus", "B");
        repair.getDynamicObjectCollection("entryentity").addNew().set("realcard", onRepair.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{repair});
        MobileFormView home = TestHost.openMobile("fap_mobile_home");

        home.click("withdraw");
        ListShowParameter withdraw = (ListShowParameter) home.getLastShownForm();
        // Withdraw offers only the READY card; both DISPATCH cards and the DELETE card are left
        // out.
        assertEquals(List.of(ready.getPkValue()), FormView.candidates(withdraw));
        ((MobileListView) child(withdraw)).pick(ready.getPkValue());
        assertEquals("fa_asset_drawback_mob", home.getLastShownForm().getFormId());

        home.click("repair");
        ListShowParameter repairPicker = (ListShowParameter) home.getLastShownForm();
        // Repair offers READY and DISPATCH cards but skips onRepair, which is already on the open
        // repair bill, and the DELETE card.
        assertEquals(Set.of(ready.getPkValue(), dispatched.getPkValue()), Set.copyOf(FormView.candidates(repairPicker)));
        ((MobileListView) child(repairPicker)).pick(dispatched.getPkValue());
        assertEquals("fa_apply_repair_mob", home.getLastShownForm().getFormId());
        assertEquals(List.of(dispatched.getPkValue()), home.getLastShownForm().getCustomParam("ids"));

        home.click("transfer");
        int shown = home.getShownForms().size();
        ((MobileListView) child(home.getLastShownForm())).pick();
        assertEquals(shown, home.getShownForms().size());
    }

    @Test
    void openBillListsShowTheUsersBillsAndAZeroCountOpensNothing() {
        DynamicObject mine = card(user, unit, "B1", "READY");
        Object uid = user.getPkValue();
        // Only applies 1 and 2 should appear; apply 3 is in status C and has no detail row.
        TestHost.sql("insert into t_fa_asset_apply values (1, 'A', ?), (2, 'B', ?), (3, 'C', ?)", uid, uid, uid);
        TestHost.sql("insert into t_fa_apply_asseet_detail values (1, 1), (2, 1)");
        TestHost.sql("insert into t_fa_assettransfer values (10, ?, 'B', 'B'), (11, ?, 'B', 'B')", uid, uid);
        // Bill 10's two lines for the user's card yield a single id. Bill 11 is left out; its only
        // line points to card 999 rather than a card of the user's.
        TestHost.sql("insert into t_fa_assettransfer_entry values (10, ?, 1), (10, ?, 1), (11, 999, 1)",
                mine.getPkValue(), mine.getPkValue());
        MobileFormView home = TestHost.openMobile("fap_mobile_home");

        home.click("applyap");
        MobileListShowParameter applies = (MobileListShowParameter) home.getLastShownForm();
        assertEquals("fa_asset_apply", applies.getBillFormId());
        assertEquals(ShowType.Floating, applies.getOpenStyle().getShowType());
        assertEquals("id", applies.getListFilterParameter().getQFilters().get(0).getProperty());
        assertEquals(Set.of(1L, 2L), Set.copyOf((Collection<?>) applies.getListFilterParameter().getQFilters().get(0).getValue()));

        home.click("transferap");
        MobileListShowParameter transfers = (MobileListShowParameter) home.getLastShownForm();
        assertEquals("fa_asset_transfer", transfers.getBillFormId());
        assertEquals(Set.of(10L), Set.copyOf((Collection<?>) transfers.getListFilterParameter().getQFilters().get(0).getValue()));

        int shown = home.getShownForms().size();
        home.click("drawbackap");
        home.click("repairap");
        // Drawback and repair have no open bills, so each click shows a tip instead of opening a
        // list.
        assertEquals(shown, home.getShownForms().size());
        assertEquals(List.of("tip: 没有在办单据。", "tip: 没有在办单据。"), home.getMessages());

        // The history button opens the task list with the same addBill callback that the new bills
        // use.
        home.click("historybtn");
        assertEquals("fa_inventtask_moblist", home.getLastShownForm().getFormId());
        assertEquals("addBill", home.getLastShownForm().getCloseCallBack().getActionId());
    }

    @Test
    void scanOpensTheCardByBarcodeOrQrIdLine() {
        DynamicObject mine = card(user, unit, "BC-1", "READY");
        MobileFormView home = TestHost.openMobile("fap_mobile_home");

        home.click("scan");
        // The scan button only asks the app for a scan through a client action; the code comes
        // back through home.scan.
        assertTrue(home.getClientActions().get(0).startsWith("callAPPApi:"));
        home.scan("BC-1");
        MobileBillShowParameter opened = (MobileBillShowParameter) home.getLastShownForm();
        assertEquals("fa_card_real_base_mob", opened.getFormId());
        assertEquals(OperationStatus.VIEW, opened.getStatus());
        assertEquals(mine.getPkValue(), opened.getPkId());
        // scanResult is passed on, so the card runs its scan check; it stays open because the user
        // holds the card.
        assertEquals(Boolean.TRUE, opened.getCustomParam("scanResult"));
        assertFalse(child(opened).isClosed());

        home.click("scan");
        // A multi-line QR text is resolved by its "ID:" line, here BC-1, and raises no tip.
        home.scan("fixed asset\nID:BC-1");
        assertEquals(mine.getPkValue(), ((MobileBillShowParameter) home.getLastShownForm()).getPkId());
        assertTrue(home.getMessages().isEmpty());
    }

    @Test
    void scanMistakesShowTips() {
        DynamicObject other = TestHost.save("bos_user", "name", "li");
        card(other, unit, "BC-9", "READY");
        MobileFormView home = TestHost.openMobile("fap_mobile_home");
        int shown = home.getShownForms().size();

        // A null payload and an empty JSON object each give the no-ID tip.
        home.customEvent("scan", "scanQRCode", null);
        home.customEvent("scan", "scanQRCode", "{}");
        home.click("scan");
        home.scan("XX-1");
        home.click("scan");
        // Several lines without an "ID:" line give the QR-setup tip rather than a lookup.
        home.scan("line one\nline two");
        home.click("scan");
        home.scan("name\nID:XX-2");
        assertEquals(shown, home.getShownForms().size());

        home.click("scan");
        // li's card is found and opened, but it closes itself because the user is neither its
        // holder nor its manager. The tip recorded for it is the last message.
        home.scan("BC-9");
        assertTrue(child(home.getLastShownForm()).isClosed());

        assertEquals(List.of("tip: 未识别到ID。", "tip: 未识别到ID。", "tip: 未找到条形码为“XX-1”的资产。",
                "tip: 二维码设置有误，请联系管理员。", "tip: 未找到条形码为“XX-2”的资产。",
                "tip: 资产不在我的资产和我管理的资产范围内，无权查看资产信息。"), home.getMessages());
        // No scanResult entry is left in the home page cache after these scans.
        assertNull(home.getPageCache().get("scanResult"));
    }
}
