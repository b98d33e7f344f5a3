/*
 * The inventory helpers as the inventory-entry screens call them: split-field values turned into
 * display text through the task rule's basedata fields, the entrytext columns shown or hidden, and
 * the progress of a set of tasks.
 */
package kd.fi.fa.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.TestHost;

/**
 * Builds basedata and tasks, then calls FaInventoryUtils and compares maps, texts and the
 * visibility of form columns.
 */
class FaInventoryUtilsTest {

    @Test
    void splitFieldValuesBecomeDisplayText() {
        TestHost.reset("zhang");
        Object desk = TestHost.save("fa_assetcategory", "number", "A01", "name", "Desk").getPkValue();
        Object chair = TestHost.save("fa_assetcategory", "number", "A02", "name", "Chair").getPkValue();
        Object room = TestHost.save("fa_storeplace", "number", "S1", "name", "Room").getPkValue();
        Object sales = TestHost.save("bos_adminorg", "number", "D1", "name", "Sales", "longnumber", "HQ!D1").getPkValue();
        // The split value maps each field to comma-separated ids. inventperson is empty.
        String value = "{\"assetcat\":\"" + desk + "," + chair + "\",\"storeplace\":\"" + room + "\",\"usedept\":\"" + sales
                + "\",\"inventperson\":\"\"}";
        // T2 has no split value, and the query returns both tasks.
        TestHost.save("fa_inventory_task", "number", "T1", "splitfieldvalue", value);
        TestHost.save("fa_inventory_task", "number", "T2");
        DynamicObjectCollection tasks = QueryServiceHelper.query("fa_inventory_task", "id,splitfieldvalue", new QFilter[0]);

        // Only fields with a non-empty value are returned. inventperson is left out, and T2 adds
        // nothing.
        assertEquals(Set.of("assetcat", "storeplace", "usedept"), FaInventoryUtils.getSplitFields(tasks));
        // The JSON is parsed into a set of Long ids per field, for example assetcat to {desk,
        // chair}.
        Map<String, Set<Long>> ids = FaInventoryUtils.transferSplitFieldValue(value);
        // Each key maps to its basedata entity and display name. Three fields are present.
        Map<String, Map<String, Object>> fields = FaInventoryUtils.getBaseEntityIdMap();
        assertEquals(Set.of("assetcat", "storeplace", "usedept"), fields.keySet());
        assertEquals("fa_assetcategory", fields.get("assetcat").get("entityId"));
        assertEquals("资产类别", fields.get("assetcat").get("displayName").toString());
        Map<String, Map<Long, String>> texts = new HashMap<>();
        // Fills texts with one id-to-text map per field.
        FaInventoryUtils.setResultMapValue(ids, fields, texts);

        // The formats differ per field: assetcat uses "number name", storeplace uses
        // "name(number)", and usedept uses "longnumber/name".
        assertEquals(Map.of(desk, "A01 Desk", chair, "A02 Chair"), texts.get("assetcat"));
        assertEquals(Map.of(room, "Room(S1)"), texts.get("storeplace"));
        assertEquals(Map.of(sales, "HQ!D1/Sales"), texts.get("usedept"));
        List<String> names = new ArrayList<>();
        // The ids are sorted so the joined text has a fixed order. The names are joined with a
        // semicolon.
        ids.get("assetcat").stream().sorted().forEach(id -> names.add(texts.get("assetcat").get(id)));
        assertEquals("A01 Desk;A02 Chair", FaInventoryUtils.getAllNamesString(names));
    }

    @Test
    void aLowerCaseLongNumberTokenShowsTheLongNumber() {
        TestHost.reset("zhang");
        Object desk = TestHost.save("fa_assetcategory", "number", "A01", "name", "Desk", "longnumber", "A!A01").getPkValue();
        // Reaches the assetcat property of taskruleentity in the metadata cache.
        BasedataProp cat = (BasedataProp) ((EntityType) EntityMetadataCache.getDataEntityType("fa_inventory_taskrule")
                .getAllEntities().get("taskruleentity")).getFields().get("assetcat");
        String given = cat.getDisplayProp();
        // The display property is changed temporarily and restored in finally, because the cached
        // metadata outlives this test.
        cat.setDisplayProp("longnumber name");
        try {
            Map<String, Map<Long, String>> texts = new HashMap<>();
            FaInventoryUtils.setResultMapValue(Map.of("assetcat", Set.of((Long) desk)), FaInventoryUtils.getBaseEntityIdMap(), texts);
            // The longnumber token yields A!A01 in place of the number, followed by the name.
            assertEquals(Map.of(desk, "A!A01 Desk"), texts.get("assetcat"));
        } finally {
            cat.setDisplayProp(given);
        }
    }

    @Test
    void onlyTheSplitColumnsStayVisible() {
        TestHost.reset("zhang");
        FormView view = TestHost.openNew("fa_inventory_record");

        // The given entrytext columns stay visible and the others, up to at least entrytext10, are
        // hidden.
        FaInventoryUtils.setColumnVisible(view, Set.of("entrytext0", "entrytext3"));

        assertTrue(view.isVisible("entrytext0"));
        assertTrue(view.isVisible("entrytext3"));
        for (int i : new int[]{1, 2, 4, 10}) {
            assertFalse(view.isVisible("entrytext" + i));
        }
    }

    @Test
    void progressOfTasksFromTheirRecords() {
        TestHost.reset("zhang");
        DynamicObject counted = TestHost.save("fa_inventory_task", "number", "T1");
        TestHost.save("fa_inventory_task", "number", "T2");
        // The first letter of each pair is inventorystate and the second is billstate.
        String[] states = {"AC", "AA", "BA"};
        for (String s : states) {
            TestHost.save("fa_inventory_record", "inventorytask", counted, "inventorystate", s.substring(0, 1),
                    "billstate", s.substring(1));
        }
        DynamicObjectCollection tasks = QueryServiceHelper.query("fa_inventory_task", "id", new QFilter[0]);

        // T1 has three records: two in state A give 2/3, truncated to 66, and one with billstate C
        // gives 33. T2 has no records and is left out of the map.
        Map<Long, Map<String, Integer>> progress = FaInventoryUtils.updateProgress(tasks);

        assertEquals(Map.of(counted.getPkValue(), Map.of("inventRate", 66, "auditRate", 33)), progress);
    }
}
