/*
 * Importing inventory records: the way of counting stamped on each row, task numbers resolved
 * through the app cache or a query, and rows refused for an unknown task, a missing scheme or a
 * closed scheme.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.DataStore;
import kd.fi.fa.TestHost;

/**
 * Each test saves schemes and tasks, then passes rows to importData on a new record form. The
 * returned map holds refusal messages keyed by row index, and the stored records show which rows
 * got in.
 */
class FaInventoryRecordEditPluginTest {

    /**
     * Builds one import row in the nested shape importData reads: inventorytask is a map holding
     * the task number.
     */
    private static Map<String, Object> row(String taskNumber) {
        Map<String, Object> task = new HashMap<>();
        task.put("number", taskNumber);
        Map<String, Object> row = new HashMap<>();
        row.put("inventorytask", task);
        return row;
    }

    private static List<Map<String, Object>> rows(String... taskNumbers) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String n : taskNumbers) {
            rows.add(row(n));
        }
        return rows;
    }

    private static Object taskOf(DynamicObject record) {
        return record.getDynamicObject("inventorytask").getPkValue();
    }

    @Test
    void importResolvesTasksAndRefusesUnknownOrClosedOnes() {
        TestHost.reset("zhang");
        DynamicObject open = TestHost.save("fa_inventscheme_new", "name", "open", "billstate", "A");
        DynamicObject closed = TestHost.save("fa_inventscheme_new", "name", "closed", "billstate", "C");
        DynamicObject t1 = TestHost.save("fa_inventory_task", "number", "T1", "inventschemeid", open);
        TestHost.save("fa_inventory_task", "number", "T2", "inventschemeid", closed);
        TestHost.save("fa_inventory_task", "number", "T3");
        FormView view = TestHost.openNew("fa_inventory_record");

        Map<Integer, List<String>> refused = view.importData(rows("T1", "T2", "T3", "T9", "T1"), new HashMap<>());

        assertEquals(Map.of(
                1, List.of("盘点任务对应的盘点方案已关闭，不能引入。"),
                2, List.of("盘点任务对应的盘点方案不存在，不能引入。"),
                3, List.of("盘点任务对应的编码不存在，不能引入。")), refused);
        List<DynamicObject> records = DataStore.get().loadAll("fa_inventory_record");
        assertEquals(2, records.size());
        for (DynamicObject r : records) {
            assertEquals(t1.getPkValue(), taskOf(r));
            assertEquals("C", r.getString("inventoryway"));
        }
        assertEquals(t1.getPkValue(), AppCache.get("fa").get("inventTaskNumber2Id_T1", Long.class));
    }

    @Test
    void aRowWithoutATaskIsRefusedAlone() {
        TestHost.reset("zhang");
        DynamicObject open = TestHost.save("fa_inventscheme_new", "name", "open", "billstate", "A");
        TestHost.save("fa_inventory_task", "number", "T1", "inventschemeid", open);
        List<Map<String, Object>> rows = rows("T1");
        rows.add(0, new HashMap<>());

        Map<Integer, List<String>> refused = TestHost.openNew("fa_inventory_record").importData(rows, new HashMap<>());

        assertEquals(Map.of(0, List.of("盘点任务对应的编码不存在，不能引入。")), refused);
        assertEquals(1, DataStore.get().loadAll("fa_inventory_record").size());
    }

    @Test
    void importTypeGivesWayBAndCachedIdWins() {
        TestHost.reset("zhang");
        DynamicObject open = TestHost.save("fa_inventscheme_new", "name", "open", "billstate", "A");
        TestHost.save("fa_inventory_task", "number", "T1", "inventschemeid", open);
        DynamicObject cached = TestHost.save("fa_inventory_task", "number", "T1-old", "inventschemeid", open);
        AppCache.get("fa").put("inventTaskNumber2Id_T1", cached.getPkValue());
        FormView view = TestHost.openNew("fa_inventory_record");
        Map<String, Object> option = new HashMap<>();
        option.put("importtype", "new");

        view.importData(rows("T1"), option);

        DynamicObject record = DataStore.get().loadAll("fa_inventory_record").get(0);
        assertEquals("B", record.getString("inventoryway"));
        assertEquals(cached.getPkValue(), taskOf(record));
    }
}
