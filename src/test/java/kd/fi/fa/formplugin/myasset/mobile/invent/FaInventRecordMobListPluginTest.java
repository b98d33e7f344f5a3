/*
 * The phone's list of a task's records: the licence-based app switch (refused: nothing changes),
 * the entrust marker column, the search text filter, and opening a record's result page.
 */
package kd.fi.fa.formplugin.myasset.mobile.invent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.MobileListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.TestHost;

class FaInventRecordMobListPluginTest {

    /**
     * Opens the record list as the task page does: bill form, app "fap", and the scheme's id and
     * name as custom params. searchText is added only when it is non-null, so null means no text
     * filter at all rather than an empty one.
     */
    private static MobileListView openRecords(InventFixture f, String searchText) {
        MobileListShowParameter p = new MobileListShowParameter();
        p.setBillFormId("fa_inventory_record");
        p.setAppId("fap");
        p.setCustomParam("schemeid", String.valueOf(f.scheme.getPkValue()));
        p.setCustomParam("schemename", "2024 year-end");
        if (searchText != null) {
            p.setCustomParam("searchText", searchText);
        }
        return (MobileListView) SessionManager.getCurrent().open(p);
    }

    /**
     * Three records of one task. One is plain. In one the user is the consignor to "li". In one
     * "li" is the consignor to the user. The received record is held by "li" yet is still listed,
     * and the entrustenum cells read "0", "1", "2" in row order.
     */
    @Test
    void noLicenceSwitchAndTheEntrustMarkerColumn() {
        InventFixture f = new InventFixture();
        DynamicObject other = TestHost.save("bos_user", "name", "li");
        DynamicObject task = f.task("T-1");
        DynamicObject plain = f.record(task, f.user, "B", 0);
        DynamicObject given = f.record(task, f.user, "B", 0);
        DynamicObject received = f.record(task, other, "B", 0);
        // The entrusts are attached to records that were already saved, so this second save is
        // what lets the list query see them.
        given.set("inventoryentrust", TestHost.save("fa_inventory_entrust", "consignor", f.user, "consignee", other));
        received.set("inventoryentrust", TestHost.save("fa_inventory_entrust", "consignor", other, "consignee", f.user));
        SaveServiceHelper.save(new DynamicObject[]{given, received});

        MobileListView list = openRecords(f, null);

        assertEquals("fap", list.getFormShowParameter().getAppId());
        // Under app "fap" the list still opens and loads its rows; only the show parameter's right
        // flag stays false.
        assertFalse(list.getFormShowParameter().isHasRight());
        // The scheme id passed as a custom param is kept in the page cache as a string.
        assertEquals(String.valueOf(f.scheme.getPkValue()), list.getPageCache().get("schemeid"));
        assertEquals(List.of(plain.getPkValue(), given.getPkValue(), received.getPkValue()),
                list.getRows().stream().map(DynamicObject::getPkValue).toList());
        assertEquals(List.of("0", "1", "2"), list.getCells().stream().map(c -> c.get("entrustenum")).toList());
    }

    /**
     * Two records of one task. Searching by the first card's barcode leaves only that record and
     * adds exactly one QFilter to the list filter parameter.
     */
    @Test
    void searchTextFiltersOverTheSearchColumns() {
        InventFixture f = new InventFixture();
        DynamicObject task = f.task("T-1");
        DynamicObject first = f.record(task, f.user, "B", 0);
        f.record(task, f.user, "B", 0);

        MobileListView list = openRecords(f, first.getString("barcode"));

        assertEquals(List.of(first.getPkValue()), list.getRows().stream().map(DynamicObject::getPkValue).toList());
        assertEquals(1, ((MobileListShowParameter) list.getFormShowParameter()).getListFilterParameter().getQFilters().size());
    }

    /**
     * A tap picks the page from state and difference. State B (uncounted) opens the detail page
     * with recordid and a showInventResult callback. State A with difference 0 opens the success
     * page. State A with difference -1 opens the loss page carrying the saved reason.
     */
    @Test
    void aTappedRecordOpensItsResultPageByStateAndDifference() {
        InventFixture f = new InventFixture();
        DynamicObject task = f.task("T-1");
        DynamicObject open = f.record(task, f.user, "B", 0);
        DynamicObject even = f.record(task, f.user, "A", 0);
        DynamicObject loss = f.record(task, f.user, "A", -1);
        loss.set("reason", "lost");
        SaveServiceHelper.save(new DynamicObject[]{loss});
        MobileListView list = openRecords(f, null);

        list.showBill(0);
        FormShowParameter detail = list.getLastShownForm();
        assertEquals("fa_mobile_inventdetail", detail.getFormId());
        Object recordId = detail.getCustomParam("recordid");
        assertEquals(String.valueOf(open.getPkValue()), String.valueOf(recordId));
        assertEquals("showInventResult", detail.getCloseCallBack().getActionId());
        list.showBill(1);
        assertEquals("fa_mobile_inventsuccess", list.getLastShownForm().getFormId());
        list.showBill(2);
        FormShowParameter lossPage = list.getLastShownForm();
        assertEquals("fa_mobile_inventloss", lossPage.getFormId());
        assertTrue(lossPage.getCustomParams().containsValue("lost"));
        // None of the three taps may fall back to opening the record bill itself.
        assertTrue(list.getShownForms().stream().noneMatch(p -> "fa_inventory_record".equals(p.getFormId())));

        // Closing the result page makes the list hand back "refresh" and close. The rows keep
        // their order, so the even record is still at index 1.
        FormView result = SessionManager.getCurrent().getView(lossPage.getPageId());
        result.close();
        assertEquals("refresh", list.getReturnData());
        assertTrue(list.isClosed());
        assertEquals(even.getPkValue(), list.getRows().get(1).getPkValue());
    }
}
