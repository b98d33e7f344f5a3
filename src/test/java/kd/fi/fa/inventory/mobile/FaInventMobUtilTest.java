/*
 * Scanning an asset on the phone (FaInventMobUtil.inventInCustomEvent): the record the user may
 * count is found and counted by SQL, or the page says why not.
 */
package kd.fi.fa.inventory.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.MobileFormView;
import kd.fi.fa.TestHost;

/**
 * Each test starts with TestHost.reset, whose returned user acts as the holder, checker or
 * consignee. It then builds schemes, cards and records through InventoryData, drives a mobile page
 * by clicks and scans, and checks two things: the form the page opens and the columns read back
 * with InventoryData.row. Row columns come back as strings such as "1" and "-1", while user
 * columns are compared with primary key values.
 */
class FaInventMobUtilTest {

    /**
     * Returns the newest entry of a list that the page appends to, such as client actions or
     * messages. It throws on an empty list, so it is only called after an action that adds an
     * entry.
     */
    private static String last(List<String> list) {
        return list.get(list.size() - 1);
    }

    @Test
    void holderScansOwnAssetFromInventoryPageAndItIsCounted() {
        DynamicObject me = TestHost.reset("zhang");
        DynamicObject scheme = InventoryData.scheme("2026年盘点", "A");
        DynamicObject record = InventoryData.record(InventoryData.card("BC1", me), scheme, null, "B", 2, -2);
        // Saving a guide row for the user with showeg true comes before the page opens. The guide
        // test shows that once such a row exists, fastcheck on the inventory page opens the
        // scanner directly.
        TestHost.save("fa_table_firstinvent", "userid", me, "showeg", true);
        MobileFormView page = TestHost.openMobile("fa_mobile_inventpage");

        page.click("fastcheck");
        assertTrue(page.isScannerOpen());
        // The scanner is requested through the app API with needResult set to 1, and the scanned
        // code then comes back to the page, which page.scan imitates.
        assertTrue(last(page.getClientActions()).startsWith("callAPPApi:"));
        assertTrue(last(page.getClientActions()).contains("\"needResult\":1"));
        page.scan("BC1");

        FormShowParameter shown = page.getLastShownForm();
        assertEquals("fa_mobile_inventsuccess", shown.getFormId());
        // The record id travels as a string custom parameter, which is why the test compares it
        // with String.valueOf of the primary key.
        assertEquals(String.valueOf(record.getPkValue()), shown.getCustomParam("recordid"));
        assertEquals("2026年盘点", shown.getCustomParam("schemename"));
        assertEquals(ShowType.Floating, shown.getOpenStyle().getShowType());
        assertEquals("fap", shown.getAppId());
        // The success page is opened with the KEY_SHOWINVENTRESULT close callback, so the
        // inventory page is called back when that page closes.
        assertEquals(FaInventMobUtil.KEY_SHOWINVENTRESULT, shown.getCloseCallBack().getActionId());
        Map<String, Object> row = InventoryData.row(record);
        // The record was built in state "B" with 2 and -2. After one scan the row has state "A",
        // quantity "1" and difference "-1", so the difference rose by one, from -2 to -1.
        assertEquals("A", row.get("finventorystate"));
        assertEquals("A", row.get("finventoryway"));
        assertEquals("1", row.get("finventoryquantity"));
        assertEquals("-1", row.get("fdifference"));
        assertEquals(me.getPkValue(), row.get("finventoryuser"));
        assertEquals(me.getPkValue(), row.get("fscanuserid"));

        // A second scan of the same code finds the record no longer waiting in state "B". It
        // yields the already-scanned tip instead of a second count.
        page.click("fastcheck");
        page.scan("BC1");
        assertEquals("“BC1”资产已扫描。", page.getLastShownForm().getCustomParam("errortip"));
        // A freshly opened page reads the saved state back. It shows one of one records counted,
        // and row 0 shows 盘亏 for the record that was counted with difference -1.
        MobileFormView again = TestHost.openMobile("fa_mobile_inventpage");
        assertEquals("1/1", again.getTexts().get("inventoryrate"));
        assertEquals("盘亏", again.getModel().getValue("completestate", 0));
    }

    @Test
    void aCardWaitingInTwoOpenSchemesIsCountedInTheNewerOne() {
        DynamicObject me = TestHost.reset("zhang");
        DynamicObject card = InventoryData.card("BC9", me);
        DynamicObject older = TestHost.save("fa_inventscheme_new", "name", "旧", "billstate", "A", "createtime", TestHost.date("2025-01-01"));
        DynamicObject newer = TestHost.save("fa_inventscheme_new", "name", "新", "billstate", "A", "createtime", TestHost.date("2026-01-01"));
        InventoryData.record(card, older, null, "B", 1, -1);
        DynamicObject inNewer = InventoryData.record(card, newer, null, "B", 1, -1);
        TestHost.save("fa_table_firstinvent", "userid", me, "showeg", true);
        MobileFormView page = TestHost.openMobile("fa_mobile_inventpage");

        page.click("fastcheck");
        page.scan("BC9");

        assertEquals(String.valueOf(inNewer.getPkValue()), page.getLastShownForm().getCustomParam("recordid"));
        assertEquals("新", page.getLastShownForm().getCustomParam("schemename"));
    }

    @Test
    void checkerAndConsigneeCountRecordsOfOtherHolders() {
        DynamicObject me = TestHost.reset("zhang");
        DynamicObject li = TestHost.save("bos_user", "name", "li");
        DynamicObject wang = TestHost.save("bos_user", "name", "wang");
        DynamicObject scheme = InventoryData.scheme("s", "A");
        DynamicObject checked = InventoryData.record(InventoryData.card("BC2", li), scheme,
                InventoryData.checkerTask(scheme, me), "B", 1, -1);
        DynamicObject entrusted = InventoryData.record(InventoryData.card("BC3", wang), scheme, null, "B", 1, -1);
        InventoryData.entrust(entrusted, wang, me);
        TestHost.save("fa_table_firstinvent", "userid", me, "showeg", true);
        MobileFormView page = TestHost.openMobile("fa_mobile_inventpage");

        page.click("fastcheck");
        page.scan("BC2");
        assertEquals(String.valueOf(checked.getPkValue()), page.getLastShownForm().getCustomParam("recordid"));
        // The checked record started at difference -1, so one count brings it to "0".
        assertEquals("0", InventoryData.row(checked).get("fdifference"));

        page.click("fastcheck");
        page.scan("BC3");
        assertEquals("fa_mobile_inventsuccess", page.getLastShownForm().getFormId());
        assertEquals(String.valueOf(entrusted.getPkValue()), page.getLastShownForm().getCustomParam("recordid"));
        // The counting user is written as finventoryuser even though the card's holder is wang.
        assertEquals(me.getPkValue(), InventoryData.row(entrusted).get("finventoryuser"));
    }

    @Test
    void scanMistakesShowWhyNothingIsCounted() {
        DynamicObject me = TestHost.reset("zhang");
        DynamicObject li = TestHost.save("bos_user", "name", "li");
        DynamicObject scheme = InventoryData.scheme("s", "A");
        DynamicObject counted = InventoryData.record(InventoryData.card("BC4", me), scheme, null, "A", 1, 0);
        InventoryData.card("BC5", li);
        DynamicObject mine = InventoryData.card("BC6", me);
        MobileFormView page = TestHost.openMobile("fa_mobile_inventerror", "schemeid", "7", "schemename", "s");

        page.click("scan");
        // An empty code yields only an error message; no form is opened.
        page.scan("");
        assertEquals("error: 错误条形码。", last(page.getMessages()));

        page.click("scan");
        page.scan("NOPE");
        FormShowParameter nocard = page.getLastShownForm();
        assertEquals("fa_mobile_nocard", nocard.getFormId());
        // The same tip is passed both as errortip and as labelap1. The nocard page opened from it
        // displays the tip text.
        assertEquals("“NOPE”该资产在当前系统中不存在。", nocard.getCustomParam("errortip"));
        assertEquals("“NOPE”该资产在当前系统中不存在。", nocard.getCustomParam("labelap1"));
        assertEquals("“NOPE”该资产在当前系统中不存在。", InventoryData.view(nocard).getTexts().get("errortip"));

        page.click("scan");
        page.scan("BC4");
        FormShowParameter scanned = page.getLastShownForm();
        assertEquals("fa_mobile_inventerror", scanned.getFormId());
        assertEquals(String.valueOf(counted.getPkValue()), scanned.getCustomParam("recordid"));
        assertEquals("“BC4”资产已扫描。", scanned.getCustomParam("errortip"));
        assertEquals("该资产已盘点，请扫描待盘资产的条码。", InventoryData.view(scanned).getTexts().get("detailtip"));
        // The already-counted record keeps state "A", and the repeated scan leaves it as it was.
        assertEquals("A", InventoryData.row(counted).get("finventorystate"));

        page.click("scan");
        page.scan("BC5");
        // BC5 is held by li and has no record that the current user may count, so the tip names it
        // as not the user's asset.
        assertEquals("“BC5”非本人资产。", page.getLastShownForm().getCustomParam("errortip"));
        assertEquals("资产（条形码：BC5）不在你名下，请联系管理员。", page.getLastShownForm().getCustomParam("detailtip"));

        page.click("scan");
        page.scan("BC6");
        assertEquals("“BC6”资产无需盘点。", page.getLastShownForm().getCustomParam("errortip"));
        // realcardid carries the card's primary key, so the tip page can load and show the asset's
        // name even though no record exists.
        assertEquals(mine.getPkValue(), page.getLastShownForm().getCustomParam("realcardid"));
        assertEquals("笔记本BC6", InventoryData.view(page.getLastShownForm()).getTexts().get("assetname"));
    }

    /** The task page of a task of the scheme, with the scanner started by its quick count. */
    private static MobileFormView taskPage(DynamicObject task) {
        // Opens the task list page for the given task with progress "0/1" and clicks fastcheck, so
        // the caller can scan at once.
        MobileFormView page = TestHost.openMobile("fa_inventrecord_moblist", "taskid", task.getPkValue(), "progressvalue", "0/1");
        page.click("fastcheck");
        return page;
    }

    @Test
    void quickCountOnTaskPageOpensConfirmForRecordInScope() {
        DynamicObject me = TestHost.reset("zhang");
        DynamicObject scheme = InventoryData.scheme("s", "A");
        DynamicObject task = TestHost.save("fa_inventory_task", "inventschemeid", scheme, "status", "C");
        DynamicObject record = InventoryData.record(InventoryData.card("Q1", me), scheme, task, "B", 2, -2);
        MobileFormView page = taskPage(task);

        page.scan("Q1");
        FormShowParameter confirm = page.getLastShownForm();
        assertEquals("fa_inventory_confirm_m", confirm.getFormId());
        assertEquals(record.getPkValue(), confirm.getPkId());
        assertEquals(ShowType.Floating, confirm.getOpenStyle().getShowType());
        assertEquals("inventConfirm", confirm.getCloseCallBack().getActionId());
        // The scanning user is stored on the row at scan time, before the confirm form is saved.
        assertEquals(me.getPkValue(), InventoryData.row(record).get("fscanuserid"));

        // Saving the confirm form closes it with the inventConfirm callback, and the task page
        // then opens the success page for the same record.
        InventoryData.view(confirm).invokeOperation("save");
        assertEquals("fa_mobile_inventsuccess", page.getLastShownForm().getFormId());
        assertEquals(String.valueOf(record.getPkValue()), page.getLastShownForm().getCustomParam("recordid"));
    }

    @Test
    void quickCountScopeCoversCheckersAndConsigneesOnly() {
        DynamicObject me = TestHost.reset("zhang");
        DynamicObject li = TestHost.save("bos_user", "name", "li");
        DynamicObject scheme = InventoryData.scheme("s", "A");
        DynamicObject checked = InventoryData.checkerTask(scheme, me);
        DynamicObject task = TestHost.save("fa_inventory_task", "inventschemeid", scheme, "status", "C");
        DynamicObject ofChecked = InventoryData.record(InventoryData.card("Q2", li), scheme, checked, "B", 1, -1);
        DynamicObject entrusted = InventoryData.record(InventoryData.card("Q3", li), scheme, task, "B", 1, -1);
        InventoryData.entrust(entrusted, li, me);
        InventoryData.record(InventoryData.card("Q4", li), scheme, task, "B", 1, -1);
        MobileFormView page = taskPage(task);

        page.scan("Q2");
        assertEquals(ofChecked.getPkValue(), page.getLastShownForm().getPkId());
        page.click("fastcheck");
        page.scan("Q3");
        assertEquals(entrusted.getPkValue(), page.getLastShownForm().getPkId());
        page.click("fastcheck");
        page.scan("Q4");
        assertEquals("tip: 资产Q4不在你的盘点范围内。", last(page.getMessages()));
        // Exactly two confirm forms were opened, one each for Q2 and Q3, which shows that the
        // out-of-scope Q4 opened none.
        assertEquals(2, page.getShownForms().stream().filter(f -> "fa_inventory_confirm_m".equals(f.getFormId())).count());
    }

    @Test
    void quickCountRefusesClosedSchemeCountedRecordAndAssetsOutsideTheScheme() {
        DynamicObject me = TestHost.reset("zhang");
        DynamicObject li = TestHost.save("bos_user", "name", "li");
        DynamicObject closed = InventoryData.scheme("old", "C");
        DynamicObject task = TestHost.save("fa_inventory_task", "inventschemeid", closed, "status", "C");
        InventoryData.record(InventoryData.card("Q5", me), closed, task, "B", 1, -1);
        MobileFormView page = taskPage(task);
        page.scan("Q5");
        // The scheme in state "C" refuses the scan with a tip message even though its record is
        // still waiting.
        assertEquals("tip: 盘点方案已关闭，暂时不支持盘点该资产。", last(page.getMessages()));

        DynamicObject scheme = InventoryData.scheme("s", "A");
        DynamicObject open = TestHost.save("fa_inventory_task", "inventschemeid", scheme, "status", "C");
        DynamicObject counted = InventoryData.record(InventoryData.card("Q6", me), scheme, open, "C", 1, 0);
        InventoryData.card("Q7", li);
        page = taskPage(open);
        // A record in state "C" counts as already scanned. The tip page is opened with
        // isNewVersion TRUE, and the tip page tests show that this setting makes its next scan go
        // back to the parent.
        page.scan("Q6");
        assertEquals("fa_mobile_inventerror", page.getLastShownForm().getFormId());
        assertEquals("“Q6”资产已扫描。", page.getLastShownForm().getCustomParam("errortip"));
        assertEquals(String.valueOf(counted.getPkValue()), page.getLastShownForm().getCustomParam("recordid"));
        assertEquals(Boolean.TRUE, page.getLastShownForm().getCustomParam("isNewVersion"));
        page.click("fastcheck");
        // Q5 has a record only in the closed scheme, so scanning it from the open scheme's task
        // page reports that it needs no count.
        page.scan("Q5");
        assertEquals("“Q5”资产无需盘点。", page.getLastShownForm().getCustomParam("errortip"));
        page.click("fastcheck");
        page.scan("Q7");
        assertEquals("“Q7”非本人资产。", page.getLastShownForm().getCustomParam("errortip"));
        page.click("fastcheck");
        // No card has code Q8, so the nocard page opens.
        page.scan("Q8");
        assertEquals("fa_mobile_nocard", page.getLastShownForm().getFormId());
    }
}
