/*
 * Test data of the phone inventory: schemes, cards, inventory records, checker rows, entrusts, and
 * the phone page a shown form opened.
 */
package kd.fi.fa.inventory.mobile;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.MobileFormView;
import kd.fi.fa.TestHost;

/**
 * Each static factory saves one row through TestHost.save and returns the saved object. The
 * private constructor blocks instances.
 */
final class InventoryData {

    private InventoryData() {
    }

    static DynamicObject scheme(String name, String billstate) {
        // createtime is stamped with the current time. billstate is passed through unchanged.
        return TestHost.save("fa_inventscheme_new", "name", name, "billstate", billstate, "createtime", new Date());
    }

    static DynamicObject card(String barcode, DynamicObject holder) {
        // Each call saves a new category, so no two cards share one.
        DynamicObject cat = TestHost.save("fa_assetcategory", "name", "电子设备");
        // Several fields are derived from the barcode. For example, barcode A2 gives number NO-A2,
        // assetname 笔记本A2 and picturefield pic/A2.png. Every card is non-backup with bizstatus
        // READY.
        return TestHost.save("fa_card_real", "barcode", barcode, "number", "NO-" + barcode, "assetname", "笔记本" + barcode,
                "model", "X1", "assetcat", cat, "headuseperson", holder, "isbak", false, "bizstatus", "READY",
                "picturefield", "pic/" + barcode + ".png");
    }

    static DynamicObject record(DynamicObject card, DynamicObject scheme, DynamicObject task, String state, int book, int difference) {
        // The task may be null. The barcode is copied from the card, and reason is null only for
        // state B; every other state gets the same fixed reason text.
        return TestHost.save("fa_inventory_record", "realcard", card, "inventschemeentry", scheme,
                "inventorytask", task, "inventorystate", state, "bookquantity", book, "difference", difference,
                "barcode", card.getString("barcode"), "reason", "B".equals(state) ? null : "丢失");
    }

    /** A task of the scheme in status C with the user registered as its checker. */
    static DynamicObject checkerTask(DynamicObject scheme, DynamicObject checker) {
        // Both status and billstatus are C.
        DynamicObject task = TestHost.save("fa_inventory_task", "inventschemeid", scheme, "status", "C", "billstatus", "C");
        // The checker is written straight into the task rule's checker table, with fdetailid as
        // the task pk and fbasedataid as the user pk.
        DB.execute(DBRoute.of("fa"), "insert into t_fa_invent_taskrule_chk(fdetailid, fbasedataid) values (?,?)",
                new Object[]{task.getPkValue(), checker.getPkValue()});
        return task;
    }

    static DynamicObject entrust(DynamicObject record, DynamicObject consignor, DynamicObject consignee) {
        // Card, scheme and task are copied from the record so the entrust row matches it. task
        // stays null when the record has none.
        return TestHost.save("fa_inventory_entrust", "recordid", record, "realcard", record.get("realcard"),
                "inventschemeentry", record.get("inventschemeentry"), "inventorytask", record.get("inventorytask"),
                "consignor", consignor, "consignee", consignee);
    }

    /** The SQL row of a record: state, quantity, difference, reason, user, scan user. */
    static Map<String, Object> row(DynamicObject record) {
        // The keys are the column labels, lower-cased. LinkedHashMap keeps them in select order.
        return DB.query(DBRoute.of("fa"), "select finventorystate, finventoryway, finventoryquantity, fdifference, freason, finventoryuser, fscanuserid, finventorytime from t_fa_inventory_record where fid = ?",
                new Object[]{record.getPkValue()}, rs -> {
                    Map<String, Object> m = new LinkedHashMap<>();
                    // If no row has the pk, an empty map is returned.
                    if (rs.next()) {
                        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                            Object v = rs.getObject(i);
                            // BigDecimal values become plain strings without trailing zeros, so
                            // 2.00 gives "2" and 1E+1 gives "10". Other types are stored as they
                            // come.
                            m.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v);
                        }
                    }
                    return m;
                });
    }

    /** The phone page a parameter of a shown form opened. */
    static MobileFormView view(FormShowParameter shown) {
        // The page is found by the parameter's page id in the current session. The cast fails for
        // a page that is not a MobileFormView.
        return (MobileFormView) SessionManager.getCurrent().getView(shown.getPageId());
    }
}
