/*
 * Reporting a loss on the phone (fa_mobile_lossreason): the asset shown, the loss written by SQL
 * to a record still waiting, and every button closing the page.
 */
package kd.fi.fa.inventory.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.MobileFormView;
import kd.fi.fa.TestHost;

/**
 * Each test opens the page with a record id string and reads the record row back by SQL.
 */
class FaInventoryLossReasonPluginTest {

    @Test
    void submitWritesLossOnlyToWaitingRecordAndReturnsSubmit() {
        DynamicObject me = TestHost.reset("zhang");
        DynamicObject scheme = InventoryData.scheme("s", "A");
        DynamicObject waiting = InventoryData.record(InventoryData.card("L1", me), scheme, null, "B", 3, -3);
        DynamicObject counted = InventoryData.record(InventoryData.card("L2", me), scheme, null, "A", 1, 0);

        MobileFormView page = TestHost.openMobile("fa_mobile_lossreason", "recordid", String.valueOf(waiting.getPkValue()));
        assertEquals("笔记本L1", page.getTexts().get("assetname"));
        assertEquals("http://localhost:8080/images/pic/L1.png", page.getTexts().get("assetimage"));
        page.getModel().setValue("detailreason", "遗失");
        page.click("submit");

        Map<String, Object> row = InventoryData.row(waiting);
        assertEquals("A", row.get("finventorystate"));
        assertEquals("A", row.get("finventoryway"));
        // A loss sets the counted quantity to "0" and keeps the difference at "-3", while storing
        // the typed reason and the user.
        assertEquals("0", row.get("finventoryquantity"));
        assertEquals("-3", row.get("fdifference"));
        assertEquals("遗失", row.get("freason"));
        assertEquals(me.getPkValue(), row.get("finventoryuser"));
        assertEquals("submit", page.getReturnData());
        assertTrue(page.isClosed());

        MobileFormView again = TestHost.openMobile("fa_mobile_lossreason", "recordid", String.valueOf(counted.getPkValue()));
        again.getModel().setValue("detailreason", "遗失");
        again.click("submit");
        // The counted record keeps difference "0", reason 丢失 and no inventory user. The page still
        // returns "submit", so the return value does not tell whether a row changed.
        assertEquals("0", InventoryData.row(counted).get("fdifference"));
        assertEquals("丢失", InventoryData.row(counted).get("freason"));
        assertNull(InventoryData.row(counted).get("finventoryuser"));
        assertEquals("submit", again.getReturnData());
    }

    @Test
    void cancelClosesWithoutWriting() {
        DynamicObject me = TestHost.reset("zhang");
        DynamicObject record = InventoryData.record(InventoryData.card("L3", me), InventoryData.scheme("s", "A"), null, "B", 1, -1);
        MobileFormView page = TestHost.openMobile("fa_mobile_lossreason", "recordid", String.valueOf(record.getPkValue()));
        // cancel closes the page with no return data and leaves the record waiting in state "B".
        page.click("cancel");
        assertTrue(page.isClosed());
        assertNull(page.getReturnData());
        assertEquals("B", InventoryData.row(record).get("finventorystate"));
    }
}
