/*
 * The loss page on the phone (fa_mobile_inventloss): the asset shown, scanning again and going
 * back to the list.
 */
package kd.fi.fa.inventory.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.MobileFormView;
import kd.fi.fa.TestHost;

/**
 * The loss page receives the record id, scheme id and reason as string parameters.
 */
class FaInventoryLossPluginTest {

    @Test
    void showsAssetRecheckScansAndToListOpensInventoryPage() {
        DynamicObject me = TestHost.reset("zhang");
        DynamicObject scheme = InventoryData.scheme("s", "A");
        // S1 stands for the asset already reported lost (state "A"), while S2 still waits in state
        // "B" with 1 and -1.
        DynamicObject lost = InventoryData.record(InventoryData.card("S1", me), scheme, null, "A", 1, -1);
        DynamicObject next = InventoryData.record(InventoryData.card("S2", me), scheme, null, "B", 1, -1);
        MobileFormView page = TestHost.openMobile("fa_mobile_inventloss", "recordid", String.valueOf(lost.getPkValue()),
                "schemeid", String.valueOf(scheme.getPkValue()), "schemename", "s", "detailreason", "丢失");
        assertEquals("笔记本S1", page.getTexts().get("assetname"));

        page.click("recheck");
        // recheck scans from the loss page, counts the waiting S2 and passes this page's schemeid
        // on to the success page.
        page.scan("S2");
        assertEquals("fa_mobile_inventsuccess", page.getLastShownForm().getFormId());
        assertEquals(String.valueOf(scheme.getPkValue()), page.getLastShownForm().getCustomParam("schemeid"));
        assertEquals("A", InventoryData.row(next).get("finventorystate"));

        page.click("tolist");
        FormShowParameter list = page.getLastShownForm();
        assertEquals("fa_mobile_inventpage", list.getFormId());
        assertEquals("s", list.getCustomParam("schemename"));
        // The inventory page lists both of the scheme's records, counted and waiting, which makes
        // two entry rows.
        assertEquals(2, InventoryData.view(list).getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void newVersionHandsScanToParentAndToListCloses() {
        DynamicObject me = TestHost.reset("zhang");
        DynamicObject lost = InventoryData.record(InventoryData.card("S3", me), InventoryData.scheme("s", "A"), null, "A", 1, -1);
        MobileFormView recheck = TestHost.openMobile("fa_mobile_inventloss", "recordid", String.valueOf(lost.getPkValue()), "isNewVersion", true);
        recheck.click("recheck");
        // With isNewVersion true, recheck returns KEY_SCANBYPARENT and closes instead of opening a
        // scanner.
        assertEquals(FaInventMobUtil.KEY_SCANBYPARENT, recheck.getReturnData());
        assertTrue(recheck.isClosed());

        MobileFormView toList = TestHost.openMobile("fa_mobile_inventloss", "recordid", String.valueOf(lost.getPkValue()), "isNewVersion", true);
        toList.click("tolist");
        assertTrue(toList.isClosed());
        // tolist on the newer version only closes the page and shows no inventory page.
        assertTrue(toList.getShownForms().isEmpty());
    }
}
