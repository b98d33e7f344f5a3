/*
 * The record detail page on the phone (fa_mobile_inventdetail): the asset shown, reporting it lost,
 * and scanning from it.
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
 * Every record here is the current user's own, made in a scheme in state "A" with no task.
 */
class FaInventoryDetailPluginTest {

    @Test
    void showsAssetAndLossReasonSubmitReturnsToParent() {
        DynamicObject me = TestHost.reset("zhang");
        // The record starts waiting in state "B" with 3 and -3.
        DynamicObject record = InventoryData.record(InventoryData.card("D1", me), InventoryData.scheme("s", "A"), null, "B", 3, -3);
        String id = String.valueOf(record.getPkValue());
        MobileFormView detail = TestHost.openMobile("fa_mobile_inventdetail", "recordid", id, "schemeid", "9",
                "schemename", "s", "realCardId", record.getDynamicObject("realcard").getPkValue());
        assertEquals("笔记本D1", detail.getTexts().get("assetname"));
        assertEquals("NO-D1", detail.getTexts().get("assetnumber"));
        assertEquals("X1", detail.getTexts().get("specification"));
        assertEquals("电子设备", detail.getTexts().get("assetcategory"));
        // The image text is the full address of the card's picture, not a relative path.
        assertEquals("http://localhost:8080/images/pic/D1.png", detail.getTexts().get("assetimage"));

        // lossasset opens the loss reason page and passes the detail page's schemeid "9" on to it.
        // Submitting a reason there sets the record to state "A".
        detail.click("lossasset");
        FormShowParameter shown = detail.getLastShownForm();
        assertEquals("fa_mobile_lossreason", shown.getFormId());
        assertEquals("9", shown.getCustomParam("schemeid"));
        MobileFormView reason = InventoryData.view(shown);
        reason.getModel().setValue("detailreason", "被借走");
        reason.click("submit");

        assertEquals("A", InventoryData.row(record).get("finventorystate"));
        // The detail page returns "lossReasonSubmited_" followed by the record id and then closes,
        // so its parent learns which record was reported.
        assertEquals("lossReasonSubmited_" + id, detail.getReturnData());
        assertTrue(detail.isClosed());
    }

    @Test
    void scanInventStartsScannerOrHandsScanningToParent() {
        DynamicObject me = TestHost.reset("zhang");
        DynamicObject record = InventoryData.record(InventoryData.card("D2", me), InventoryData.scheme("s", "A"), null, "B", 1, -1);
        TestHost.save("fa_table_firstinvent", "userid", me, "showeg", true);
        String id = String.valueOf(record.getPkValue());

        MobileFormView detail = TestHost.openMobile("fa_mobile_inventdetail", "recordid", id);
        detail.click("scaninvent");
        detail.scan("D2");
        assertEquals("fa_mobile_inventsuccess", detail.getLastShownForm().getFormId());
        // The one count raised the quantity to "1" for a record built with 1 and -1.
        assertEquals("1", InventoryData.row(record).get("finventoryquantity"));

        MobileFormView newer = TestHost.openMobile("fa_mobile_inventdetail", "recordid", id, "isNewVersion", true);
        newer.click("scaninvent");
        // The newer page opens no scanner; it returns KEY_SCANBYPARENT and closes.
        assertEquals(FaInventMobUtil.KEY_SCANBYPARENT, newer.getReturnData());
        assertTrue(newer.isClosed());
    }
}
