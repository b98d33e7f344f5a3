/*
 * Test data for the phone's inventory pages: an open scheme, tasks with their scope, and the
 * user's records.
 */
package kd.fi.fa.formplugin.myasset.mobile.invent;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.fi.fa.TestHost;

final class InventFixture {
    final DynamicObject user;
    final DynamicObject unit;
    final DynamicObject scheme;

    InventFixture() {
        user = TestHost.reset("zhang");
        unit = TestHost.save("bos_org", "name", "unit A");
        scheme = TestHost.save("fa_inventscheme_new", "name", "2024 year-end", "billstate", "A");
    }

    DynamicObject task(String number) {
        DynamicObject scope = TestHost.save("fa_inventscope", "finaccountdate", new Date(0), "assetunit", unit);
        return TestHost.save("fa_inventory_task", "number", number, "inventschemeid", scheme, "inventsscopeid", scope,
                "assetunit", unit, "status", "C");
    }

    /** A record of the holder's card: state A/C counted, B not; difference +1 profit, -1 loss. */
    DynamicObject record(DynamicObject task, DynamicObject holder, String state, int difference) {
        DynamicObject card = TestHost.save("fa_card_real", "headuseperson", holder, "barcode", "BC" + DB.genLongId("c"),
                "assetname", "pc");
        return TestHost.save("fa_inventory_record", "number", "R" + DB.genLongId("n"),
                "inventorytask", task, "inventorystate", state, "difference", BigDecimal.valueOf(difference),
                "headuseperson", holder, "realcard", card, "inventschemeentry", scheme, "barcode", card.getString("barcode"));
    }
}
