/*
 * The phone's page of one inventory task: progress labels and tab titles, the record list in the
 * all / counted / uncounted frame (all records for a checker, the user's own otherwise), the
 * profit/loss buttons and search, quick count, entrust, done, refresh, and a missing task.
 */
package kd.fi.fa.formplugin.myasset.mobile.invent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.MobileListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.mvc.list.MobileListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.TestHost;

class FaInventRecordMobTplPluginTest {

    /**
     * Opens the task's record page with taskid and progressvalue as custom params. Either may be
     * null, which the missing-task test relies on.
     */
    static MobileFormView openTask(Object taskId, String progress) {
        return TestHost.openMobile("fa_inventrecord_moblist", "taskid", taskId, "progressvalue", progress);
    }

    /**
     * The record list is the page's last shown form, and its page id finds the live list view in
     * the session. After each tab, button or search change this resolves to the newest list.
     */
    static MobileListView shownList(FormView page) {
        return (MobileListView) SessionManager.getCurrent().getView(page.getLastShownForm().getPageId());
    }

    /**
     * Collects the ids as a set, so the assertions do not depend on row order.
     */
    static Set<Object> shownIds(FormView page) {
        return shownList(page).getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toSet());
    }

    /**
     * The user holds profit (A, +1), loss (C, -1) and open (B, 0); a fourth record is held by
     * "li". Progress counts only the user's records: A and C are counted and B is not, so 2 of 3
     * gives "2/3" although no progress was passed in. The tabs read all 3, counted 2, uncounted 1.
     */
    @Test
    void openShowsProgressTabsAndTheUsersRecordsInTheAllFrame() {
        InventFixture f = new InventFixture();
        DynamicObject task = f.task("T-1");
        DynamicObject profit = f.record(task, f.user, "A", 1);
        DynamicObject loss = f.record(task, f.user, "C", -1);
        DynamicObject open = f.record(task, f.user, "B", 0);
        DynamicObject others = f.record(task, TestHost.save("bos_user", "name", "li"), "B", 0);

        MobileFormView page = openTask(task.getPkValue(), null);

        assertEquals("2/3", page.getTexts().get("progressvalue"));
        assertEquals("T-1", page.getTexts().get("tasknumberlb"));
        assertEquals("1970-01-01", page.getTexts().get("accountdatelb"));
        assertEquals("unit A", page.getTexts().get("assetunitnamelb"));
        assertEquals("全部（3）", page.getTexts().get("alltp"));
        assertEquals("已盘（2）", page.getTexts().get("inventedtp"));
        assertEquals("未盘（1）", page.getTexts().get("uninventedtp"));
        // While an uncounted record is left, quick count and entrust are shown and complete stays
        // hidden.
        assertTrue(page.isVisible("fastcheck") && page.isVisible("inventory_entrust"));
        assertFalse(page.isVisible("complete"));
        // The selected filter button is coloured #3987ed; by default that is the all button.
        assertEquals("#3987ed", page.getControlMetadata().get("allbtn").get("fc"));
        assertEquals(task.getPkValue(), ((DynamicObject) page.getModel().getValue("task")).getPkValue());
        // The first list opens inside the allframe container and carries the scheme's id and name.
        MobileListShowParameter all = (MobileListShowParameter) page.getLastShownForm();
        assertEquals("allframe", all.getOpenStyle().getTargetKey());
        assertEquals(ShowType.InContainer, all.getOpenStyle().getShowType());
        assertEquals(String.valueOf(f.scheme.getPkValue()), all.getCustomParam("schemeid"));
        assertEquals("2024 year-end", all.getCustomParam("schemename"));
        assertEquals(Set.of(profit.getPkValue(), loss.getPkValue(), open.getPkValue()), shownIds(page));

        // Once the user is added as a checker of the task, the list widens to every record of the
        // task, including the one held by "li".
        task.getDynamicObjectCollection("inventorychecker").addNew().set("fbasedataid", f.user);
        SaveServiceHelper.save(new DynamicObject[]{task});
        MobileFormView asChecker = openTask(task.getPkValue(), "2/3");
        assertEquals(Set.of(profit.getPkValue(), loss.getPkValue(), open.getPkValue(), others.getPkValue()), shownIds(asChecker));
    }

    /**
     * The filters stack: the tab picks counted or uncounted, the buttons pick profit or loss
     * within it, and search text narrows further.
     */
    @Test
    void tabsButtonsAndSearchNarrowTheRecordList() {
        InventFixture f = new InventFixture();
        DynamicObject task = f.task("T-1");
        DynamicObject profit = f.record(task, f.user, "A", 1);
        DynamicObject loss = f.record(task, f.user, "C", -1);
        DynamicObject open = f.record(task, f.user, "B", 0);
        MobileFormView page = openTask(task.getPkValue(), "2/3");

        page.selectTab("tabap", "inventedtp");
        assertTrue(page.isVisible("inventedframe"));
        assertFalse(page.isVisible("allframe") || page.isVisible("uninventedframe"));
        assertEquals(Set.of(profit.getPkValue(), loss.getPkValue()), shownIds(page));

        // The profit button keeps only the +1 record and moves the highlight colour from allbtn,
        // which turns #666666.
        page.click("profitbtn");
        assertEquals(Set.of(profit.getPkValue()), shownIds(page));
        assertEquals("#3987ed", page.getControlMetadata().get("profitbtn").get("fc"));
        assertEquals("#666666", page.getControlMetadata().get("allbtn").get("fc"));
        // The loss record's number matches nothing while the profit filter is on, so button and
        // search filter apply together.
        page.searchText("mobilesearchap", loss.getString("number"));
        assertTrue(shownIds(page).isEmpty());
        page.searchText("mobilesearchap", profit.getString("number"));
        assertEquals(Set.of(profit.getPkValue()), shownIds(page));

        // Switching to loss keeps the profit record's number as search text, so nothing matches
        // until the text is cleared.
        page.click("lossbtn");
        assertTrue(shownIds(page).isEmpty());
        page.searchText("mobilesearchap", "");
        assertEquals(Set.of(loss.getPkValue()), shownIds(page));

        // A tab change clears the search box as well as switching frames.
        page.selectTab("tabap", "uninventedtp");
        assertEquals(Set.of(open.getPkValue()), shownIds(page));
        assertEquals("", page.getTexts().get("mobilesearchap"));
        int shown = page.getShownForms().size();
        // Reselecting the tab that is already current opens no new list.
        page.selectTab("tabap", "uninventedtp");
        assertEquals(shown, page.getShownForms().size());

        // Search narrows the all frame too.
        page.selectTab("tabap", "alltp");
        page.searchText("mobilesearchap", open.getString("number"));
        assertEquals(Set.of(open.getPkValue()), shownIds(page));
    }

    /**
     * Starts with one uncounted record of the user's, so progress is "0/1".
     */
    @Test
    void quickCountEntrustDoneAndRefresh() {
        InventFixture f = new InventFixture();
        DynamicObject task = f.task("T-1");
        f.record(task, f.user, "B", 0);
        MobileFormView page = openTask(task.getPkValue(), "0/1");

        page.click("fastcheck");
        assertTrue(page.isScannerOpen());

        // Entrust opens the consignation page with exactly these three params and an entrustSelect
        // close callback.
        page.click("inventory_entrust");
        FormShowParameter entrust = page.getLastShownForm();
        assertEquals("fa_mobile_consignation", entrust.getFormId());
        assertEquals(Map.of("entrust", true, "isNewVersion", true, "taskid", task.getPkValue()), entrust.getCustomParams());
        assertEquals("entrustSelect", entrust.getCloseCallBack().getActionId());

        // The records are marked counted directly in the table, outside any form. Closing the
        // entrust page then reloads progress from the store, giving "1/1": complete is shown and
        // quick count is hidden.
        DB.execute(DBRoute.of("fa"), "update t_fa_inventory_record set finventorystate = 'A'", new Object[0]);
        SessionManager.getCurrent().getView(entrust.getPageId()).close();
        assertEquals("1/1", page.getTexts().get("progressvalue"));
        assertTrue(page.isVisible("complete"));
        assertFalse(page.isVisible("fastcheck"));

        // Complete goes to the home page under app "fap".
        page.click("complete");
        assertEquals("fap_mobile_home", page.getLastShownForm().getFormId());
        assertEquals("fap", page.getLastShownForm().getAppId());

        // The records are set back to uncounted. A pull refresh recomputes "0/1" and reports the
        // success text.
        DB.execute(DBRoute.of("fa"), "update t_fa_inventory_record set finventorystate = 'B'", new Object[0]);
        page.pullRefresh();
        assertEquals("0/1", page.getTexts().get("progressvalue"));
        assertEquals("Success: 刷新成功", page.getRefreshResult());

        // State C also counts. A list that returns "refresh" as it closes makes the page reload
        // its progress to "1/1".
        DB.execute(DBRoute.of("fa"), "update t_fa_inventory_record set finventorystate = 'C'", new Object[0]);
        MobileListView list = shownList(page);
        list.returnDataToParent("refresh");
        list.close();
        assertEquals("1/1", page.getTexts().get("progressvalue"));
    }

    /**
     * The record has book quantity 1 and starts uncounted. A loss is reported on the detail page
     * with a reason and then submitted. Afterwards the task page shows it as counted ("1/1") and
     * lists it under counted with the loss button.
     */
    @Test
    void aLossReportedOnTheDetailPageShowsInTheLossList() {
        InventFixture f = new InventFixture();
        DynamicObject task = f.task("T-1");
        DynamicObject record = f.record(task, f.user, "B", 0);
        record.set("bookquantity", 1);
        SaveServiceHelper.save(new DynamicObject[]{record});
        MobileFormView detail = TestHost.openMobile("fa_mobile_inventdetail", "recordid", String.valueOf(record.getPkValue()));
        detail.click("lossasset");
        MobileFormView reason = (MobileFormView) SessionManager.getCurrent().getView(detail.getLastShownForm().getPageId());
        reason.getModel().setValue("detailreason", "遗失");
        reason.click("submit");

        MobileFormView page = openTask(task.getPkValue(), null);
        page.selectTab("tabap", "inventedtp");
        page.click("lossbtn");

        assertEquals("1/1", page.getTexts().get("progressvalue"));
        assertEquals(Set.of(record.getPkValue()), shownIds(page));
    }

    /**
     * A null task id and an id with no task both give the same error, return "refreshInventory"
     * and close. A progress value passed in does not change this.
     */
    @Test
    void aMissingTaskClosesThePageAskingForARefresh() {
        // The fixture is still built so the session has a user and an open scheme, just no
        // matching task.
        new InventFixture();

        MobileFormView noTask = openTask(null, null);
        MobileFormView unknown = openTask(424242L, "1/2");

        for (MobileFormView page : List.of(noTask, unknown)) {
            assertEquals(List.of("error: 数据已经不存在。"), page.getMessages());
            assertEquals("refreshInventory", page.getReturnData());
            assertTrue(page.isClosed());
        }
    }
}
