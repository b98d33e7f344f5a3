/*
 * Confirming a count on the phone (fa_inventory_confirm_m on an inventory record).
 */
package kd.fi.fa.inventory.mobile.updaterecord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.TestHost;

/**
 * Opens the confirm form on a saved record through the current session, then saves it and checks
 * both the stored row and the data the form returns.
 */
class FaInventoryConfrimMobPluginTest {

    @Test
    void quantityDefaultsToBookAndSaveStampsAndReturnsRecord() {
        DynamicObject me = TestHost.reset("zhang");
        // The record has state B and book quantity 2, and no card or task.
        DynamicObject record = TestHost.save("fa_inventory_record", "inventorystate", "B", "bookquantity", 2);
        MobileBillShowParameter p = new MobileBillShowParameter();
        p.setFormId("fa_inventory_confirm_m");
        p.setPkId(record.getPkValue());
        FormView view = SessionManager.getCurrent().open(p);

        // The counted quantity defaults to the book quantity 2. compareTo ignores scale, so 2 and
        // 2.00 match.
        assertEquals(0, new BigDecimal(2).compareTo((BigDecimal) view.getModel().getValue("inventoryquantity")));
        // Filling the default must not mark the model as changed.
        assertFalse(view.getModel().getDataChanged());

        // A save with no message marks the record counted. State and way become A, and the user
        // and time are stamped.
        OperationResult result = view.invokeOperation("save");
        assertFalse(result.isShowMessage());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(record.getPkValue(), "fa_inventory_record");
        assertEquals("A", saved.getString("inventorystate"));
        assertEquals("A", saved.getString("inventoryway"));
        assertEquals(me.getPkValue(), saved.getDynamicObject("inventoryuser").getPkValue());
        assertNotNull(saved.getDate("inventorytime"));
        assertEquals(0, new BigDecimal(2).compareTo(saved.getBigDecimal("inventoryquantity")));
        // The return data is a two-entry map whose recordId is the pk as a String. The form closes
        // after the save.
        assertEquals(Map.of("status", "success", "recordId", String.valueOf(record.getPkValue())), view.getReturnData());
        assertTrue(view.isClosed());
    }
}
