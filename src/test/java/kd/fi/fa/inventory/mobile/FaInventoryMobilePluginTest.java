/*
 * My inventory page on the phone (fa_mobile_inventpage): the cards of my records with their state
 * and progress, and where a card or a button leads.
 */
package kd.fi.fa.inventory.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.MobileFormView;
import kd.fi.fa.TestHost;

/**
 * Each test saves data through TestHost and InventoryData, opens the phone page with
 * TestHost.openMobile, and then checks the entry rows, texts, visibility, client actions or the
 * last form the page showed.
 */
class FaInventoryMobilePluginTest {

    /**
     * Returns one field of every entryentity row, in row order. The tests never assert that order,
     * so they sort the result or find a card's row with indexOf.
     */
    private static List<Object> column(MobileFormView page, String field) {
        return page.getModel().getEntryEntity("entryentity").stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    @Test
    void listsHeldCheckedAndEntrustedRecordsWithProgress() {
        // The returned user holds most cards below and is the checker of the task on A4.
        DynamicObject me = TestHost.reset("zhang");
        DynamicObject li = TestHost.save("bos_user", "name", "li");
        DynamicObject wang = TestHost.save("bos_user", "name", "wang");
        // One scheme has billstate A and one has billstate C. The record on the C scheme (A3) is
        // the one card of mine missing from the expected list.
        DynamicObject scheme = InventoryData.scheme("s", "A");
        DynamicObject closed = InventoryData.scheme("old", "C");
        // The arguments after the task are inventorystate, bookquantity and difference. A1 is
        // mine, in state B, and entrusted by me to li.
        DynamicObject waiting = InventoryData.record(InventoryData.card("A1", me), scheme, null, "B", 1, -1);
        InventoryData.entrust(waiting, me, li);
        InventoryData.record(InventoryData.card("A2", me), scheme, null, "A", 1, 0);
        InventoryData.record(InventoryData.card("A3", me), closed, null, "B", 1, -1);
        // A4 is held by li, but its task registers me as checker, so it still appears on my page.
        InventoryData.record(InventoryData.card("A4", li), scheme, InventoryData.checkerTask(scheme, me), "C", 1, -1);
        // A5 is held by wang and entrusted to me, so it appears through the entrust rather than
        // through the holder.
        DynamicObject fromWang = InventoryData.record(InventoryData.card("A5", wang), scheme, null, "B", 1, -1);
        InventoryData.entrust(fromWang, wang, me);

        MobileFormView page = TestHost.openMobile("fa_mobile_inventpage");

        // The names are sorted before comparing because row order is not fixed. A3 is absent, and
        // each other card appears once.
        assertEquals(List.of("笔记本A1", "笔记本A2", "笔记本A4", "笔记本A5"), column(page, "assetname").stream().sorted().collect(Collectors.toList()));
        int a1 = column(page, "assetname").indexOf("笔记本A1");
        int a2 = column(page, "assetname").indexOf("笔记本A2");
        int a4 = column(page, "assetname").indexOf("笔记本A4");
        int a5 = column(page, "assetname").indexOf("笔记本A5");
        assertEquals("已委托：li", column(page, "consignor").get(a1));
        // A state B record shows the first status text and leaves stateidentify empty. State A
        // shows identify A, and state C shows identify B.
        assertEquals("待盘点", column(page, "completestate").get(a1));
        assertNull(column(page, "stateidentify").get(a1));
        assertEquals("已盘点", column(page, "completestate").get(a2));
        assertEquals("A", column(page, "stateidentify").get(a2));
        assertEquals("盘亏", column(page, "completestate").get(a4));
        assertEquals("B", column(page, "stateidentify").get(a4));
        assertEquals("委托自：wang", column(page, "consignee").get(a5));
        // recordid holds the record's primary key as a String. The card-click test matches rows on
        // this column.
        assertEquals(String.valueOf(fromWang.getPkValue()), column(page, "recordid").get(a5));
        // The page must emit an InvokeControlMethod on entryentity for the consignor field whose
        // row list holds only A5's row index.
        assertTrue(page.getClientActions().stream().anyMatch(a -> a.startsWith("InvokeControlMethod:")
                && a.contains("\"key\":\"entryentity\"") && a.contains("\"k\":\"consignor\"") && a.contains("\"r\":[" + a5 + "]")));
        // The picture is an absolute URL built from the card's picturefield, for example
        // pic/A2.png.
        assertEquals("http://localhost:8080/images/pic/A2.png", column(page, "assetpicture").get(a2));
        // 2/4: of the four rows, A2 (state A) and A4 (state C) count as done. A1 and A5 (state B)
        // do not.
        assertEquals("2/4", page.getTexts().get("inventoryrate"));
        assertEquals("我的进度", page.getTexts().get("allstate"));
        // While work remains, complete stays hidden and fastcheck and entrust stay shown.
        assertFalse(page.isVisible("complete"));
        assertTrue(page.isVisible("fastcheck"));
        assertTrue(page.isVisible("inventory_entrust"));
    }

    @Test
    void finishedCountShowsCompletionAndOnlyTheCompleteButton() {
        DynamicObject me = TestHost.reset("zhang");
        DynamicObject scheme = InventoryData.scheme("s", "A");
        DynamicObject other = InventoryData.scheme("t", "A");
        // This task belongs to the second scheme, with status C. Only F3 is attached to it.
        DynamicObject task = TestHost.save("fa_inventory_task", "inventschemeid", other, "status", "C");
        InventoryData.record(InventoryData.card("F1", me), scheme, null, "A", 1, 0);
        // Every record is in state A or C, so the rate is 3/3. F2 is state C with difference -1,
        // and it is the one item the red message counts.
        InventoryData.record(InventoryData.card("F2", me), scheme, null, "C", 2, -1);
        InventoryData.record(InventoryData.card("F3", me), other, task, "A", 1, 0);

        MobileFormView page = TestHost.openMobile("fa_mobile_inventpage");
        assertEquals("3/3", page.getTexts().get("inventoryrate"));
        assertEquals("盘点任务完成，其中1项未完成盘点。", page.getTexts().get("allstate"));
        assertEquals("red", page.getControlMetadata().get("allstate").get("foreColor"));
        assertTrue(page.isVisible("complete"));
        assertFalse(page.isVisible("fastcheck"));
        assertFalse(page.isVisible("inventory_entrust"));

        // With a taskid parameter only that task's records are listed. F3 has difference 0, so the
        // message carries no count.
        MobileFormView ofTask = TestHost.openMobile("fa_mobile_inventpage", "taskid", task.getPkValue());
        assertEquals(List.of("笔记本F3"), column(ofTask, "assetname"));
        assertEquals("盘点完成", ofTask.getTexts().get("allstate"));
    }

    @Test
    void noRecordsHidesEntrustAndFastCheckOpensGuideUntilTurnedOff() {
        DynamicObject me = TestHost.reset("zhang");
        // No records exist, so the entry stays empty. schemeid and schemename arrive only as
        // custom parameters.
        MobileFormView page = TestHost.openMobile("fa_mobile_inventpage", "schemeid", "7", "schemename", "S");
        assertEquals(0, page.getModel().getEntryRowCount("entryentity"));
        // With no rows, the entrust button is hidden and inventoryrate is left unset (null) rather
        // than shown as 0/0.
        assertFalse(page.isVisible("inventory_entrust"));
        assertNull(page.getTexts().get("inventoryrate"));

        // With no firstinvent row for the user, fastcheck opens the guide form fa_mobile_eg,
        // passing schemeid, instead of the scanner.
        page.click("fastcheck");
        assertEquals("fa_mobile_eg", page.getLastShownForm().getFormId());
        assertEquals("7", page.getLastShownForm().getCustomParam("schemeid"));
        assertFalse(page.isScannerOpen());

        // After a firstinvent row with showeg false is saved, a second click adds a second shown
        // form that is again fa_mobile_eg.
        TestHost.save("fa_table_firstinvent", "userid", me, "showeg", false);
        page.click("fastcheck");
        assertEquals(2, page.getShownForms().size());
        assertEquals("fa_mobile_eg", page.getLastShownForm().getFormId());
    }

    @Test
    void cardClickOpensResultLossOrDetailByState() {
        DynamicObject me = TestHost.reset("zhang");
        DynamicObject scheme = InventoryData.scheme("s", "A");
        // record gives done and lost the fixed reason text because their state is not B. open gets
        // a null reason.
        DynamicObject done = InventoryData.record(InventoryData.card("R1", me), scheme, null, "A", 1, 0);
        DynamicObject lost = InventoryData.record(InventoryData.card("R2", me), scheme, null, "A", 1, -1);
        DynamicObject open = InventoryData.record(InventoryData.card("R3", me), scheme, null, "B", 1, -1);
        MobileFormView page = TestHost.openMobile("fa_mobile_inventpage");
        // The recordid column maps each saved record to its row index for rowClick.
        List<Object> ids = column(page, "recordid");

        // State A with difference 0 opens inventsuccess, passing the record id as a String.
        page.rowClick("entryentity", ids.indexOf(String.valueOf(done.getPkValue())));
        assertEquals("fa_mobile_inventsuccess", page.getLastShownForm().getFormId());
        assertEquals(String.valueOf(done.getPkValue()), page.getLastShownForm().getCustomParam("recordid"));

        // State A with difference -1 opens inventloss. The record's reason travels as
        // detailreason, and the opened page shows the card's name.
        page.rowClick("entryentity", ids.indexOf(String.valueOf(lost.getPkValue())));
        FormShowParameter loss = page.getLastShownForm();
        assertEquals("fa_mobile_inventloss", loss.getFormId());
        assertEquals("丢失", loss.getCustomParam("detailreason"));
        assertEquals("笔记本R2", InventoryData.view(loss).getTexts().get("assetname"));

        // State B opens inventdetail keyed by the real card's pk, with the close callback
        // showformdetail. The detail page shows the card number NO-R3.
        page.rowClick("entryentity", ids.indexOf(String.valueOf(open.getPkValue())));
        FormShowParameter detail = page.getLastShownForm();
        assertEquals("fa_mobile_inventdetail", detail.getFormId());
        assertEquals(open.getDynamicObject("realcard").getPkValue(), detail.getCustomParam("realCardId"));
        assertEquals("showformdetail", detail.getCloseCallBack().getActionId());
        assertEquals("NO-R3", InventoryData.view(detail).getTexts().get("assetnumber"));
    }

    @Test
    void buttonsOpenMyAssetsEntrustAndTasks() {
        DynamicObject me = TestHost.reset("zhang");
        DynamicObject scheme = InventoryData.scheme("s", "A");
        DynamicObject task = TestHost.save("fa_inventory_task", "inventschemeid", scheme, "status", "C");
        InventoryData.record(InventoryData.card("E1", me), scheme, task, "B", 1, -1);
        // The page is opened for one task, so the buttons carry that task along.
        MobileFormView page = TestHost.openMobile("fa_mobile_inventpage", "taskid", task.getPkValue());

        // Entrust opens fa_mobile_consignation with entrust TRUE and the taskid. Its entry lists
        // the task's one record, E1.
        page.click("inventory_entrust");
        FormShowParameter entrust = page.getLastShownForm();
        assertEquals("fa_mobile_consignation", entrust.getFormId());
        assertEquals(Boolean.TRUE, entrust.getCustomParam("entrust"));
        assertEquals(task.getPkValue(), entrust.getCustomParam("taskid"));
        assertEquals(1, InventoryData.view(entrust).getModel().getEntryRowCount("entryentity"));

        // The task button opens the task list page in app fa.
        page.click("toinventorytask");
        assertEquals("fa_mobile_invettask", page.getLastShownForm().getFormId());
        assertEquals("fa", page.getLastShownForm().getAppId());

        // Complete opens a list form, so the shown parameter is a ListShowParameter whose bill
        // form is fa_mobile.
        page.click("complete");
        ListShowParameter list = (ListShowParameter) page.getLastShownForm();
        assertEquals("fa_my_asset_template", list.getFormId());
        assertEquals("fa_mobile", list.getBillFormId());
    }
}
