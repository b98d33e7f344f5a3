/*
 * Entrusting assets on the phone (fa_mobile_consignation): my uncounted records, the search, and
 * handing the chosen records to the entrust form.
 */
package kd.fi.fa.inventory.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.MobileFormView;
import kd.fi.fa.TestHost;

/**
 * The list holds only records not yet counted that the user holds or checks. Entrusting hands the
 * selected ids to fa_mobile_selectentrust.
 */
class FaInventoryMobileEntrustPluginTest {

    /**
     * Names are sorted so the assertions do not depend on the order of the rows.
     */
    private static List<Object> names(MobileFormView page) {
        return page.getModel().getEntryEntity("entryentity").stream().map(r -> r.get("assetname")).sorted().collect(Collectors.toList());
    }

    @Test
    void listsUncountedRecordsAndSearchFiltersByNameOrNumber() {
        DynamicObject me = TestHost.reset("zhang");
        DynamicObject li = TestHost.save("bos_user", "name", "li");
        DynamicObject scheme = InventoryData.scheme("s", "A");
        DynamicObject given = InventoryData.record(InventoryData.card("PC1", me), scheme, null, "B", 1, -1);
        InventoryData.entrust(given, me, li);
        InventoryData.record(InventoryData.card("PC2", me), scheme, null, "A", 1, 0);
        InventoryData.record(InventoryData.card("TV3", li), scheme, InventoryData.checkerTask(scheme, me), "B", 1, -1);

        MobileFormView page = TestHost.openMobile("fa_mobile_consignation");
        assertEquals(List.of("笔记本PC1", "笔记本TV3"), names(page));
        // The row index is looked up in the unsorted rows because names() sorts its result.
        int pc1 = page.getModel().getEntryEntity("entryentity").stream().map(r -> r.get("assetname")).collect(Collectors.toList()).indexOf("笔记本PC1");
        // The consignor column shows the consignee's name after the 已委托 prefix, and the state
        // column shows 待盘点 for the waiting record.
        assertEquals("已委托：li", page.getModel().getValue("consignor", pc1));
        assertEquals("待盘点", page.getModel().getValue("completestate", pc1));
        assertEquals("NO-PC1", page.getModel().getValue("assetnumber", pc1));

        // The search matches "TV" against the asset name and "NO-PC" against the asset number.
        page.searchText("mobilesearchap", "TV");
        assertEquals(List.of("笔记本TV3"), names(page));
        page.searchText("mobilesearchap", "NO-PC");
        assertEquals(List.of("笔记本PC1"), names(page));
    }

    @Test
    void consignationOpensEntrustFormWithSelectedRecordsAndClosesAfterIt() {
        DynamicObject me = TestHost.reset("zhang");
        DynamicObject scheme = InventoryData.scheme("s", "A");
        DynamicObject record = InventoryData.record(InventoryData.card("PC1", me), scheme, null, "B", 1, -1);
        MobileFormView page = TestHost.openMobile("fa_mobile_consignation");

        page.click("consignation");
        // Without a selected row, consignation gives only an error message and opens no form.
        assertEquals(List.of("error: 请先选择要委托的资产。"), page.getMessages());
        assertTrue(page.getShownForms().isEmpty());

        page.selectRows("entryentity", 0);
        page.click("consignation");
        FormShowParameter shown = page.getLastShownForm();
        assertEquals("fa_mobile_selectentrust", shown.getFormId());
        // The selected record ids are passed as a JSON array of strings, together with
        // isNewVersion FALSE.
        assertEquals("[\"" + record.getPkValue() + "\"]", shown.getCustomParam("recordid"));
        assertEquals(Boolean.FALSE, shown.getCustomParam("isNewVersion"));
        assertFalse(page.isClosed());

        ((FormView) SessionManager.getCurrent().getView(shown.getPageId())).close();
        assertTrue(page.isClosed());
    }

    @Test
    void cancelClosesOnNewVersionElseOpensInventoryPage() {
        TestHost.reset("zhang");
        MobileFormView old = TestHost.openMobile("fa_mobile_consignation");
        old.click("cancel");
        assertEquals("fa_mobile_inventpage", old.getLastShownForm().getFormId());
        assertFalse(old.isClosed());

        MobileFormView newer = TestHost.openMobile("fa_mobile_consignation", "isNewVersion", true);
        newer.click("cancel");
        assertTrue(newer.isClosed());
        assertTrue(newer.getShownForms().isEmpty());
    }
}
