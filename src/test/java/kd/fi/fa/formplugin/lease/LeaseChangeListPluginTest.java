/*
 * The lease change bill list: its org filter (permitted asset units, the current org or the
 * linked bills' orgs by default, the org picker limited the same way, the chosen org kept), the
 * change-bill template export, and the selection kept across generateassetchange.
 */
package kd.fi.fa.formplugin.lease;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.fi.fa.TestHost;

/**
 * Each test opens the list as user zhang over the fixture built in data, whose fields keep the two
 * asset-unit orgs and the three change bills for the assertions.
 */
class LeaseChangeListPluginTest {
    private DynamicObject o1;
    private DynamicObject o2;
    private DynamicObject b1;
    private DynamicObject b2;
    private DynamicObject b3;

    @BeforeEach
    void data() {
        TestHost.reset("zhang");
        DynamicObject assetView = TestHost.save("bos_org_viewschema", "number", "09", "treetype", "09");
        o1 = TestHost.save("bos_org", "number", "O1", "name", "一厂");
        o2 = TestHost.save("bos_org", "number", "O2", "name", "二厂");
        TestHost.save("bos_org", "number", "O3", "name", "行政");
        // Only O1 and O2 get a structure row in the view of tree type 09 with isbizunit set, so O3
        // exists but is expected to be absent from every org choice.
        TestHost.save("bos_org_structure", "org", o1, "view", assetView, "isbizunit", true);
        TestHost.save("bos_org_structure", "org", o2, "view", assetView, "isbizunit", true);
        b1 = TestHost.save("fa_lease_change_bill", "billno", "BG001", "org", o1);
        b2 = TestHost.save("fa_lease_change_bill", "billno", "BG002", "org", o2);
        b3 = TestHost.save("fa_lease_change_bill", "billno", "BG003", "org", o1);
        // The current org is O2, which the first test expects as the default filter value, so only
        // BG002 shows before any search.
        RequestContext.get().setOrgId((Long) o2.getPkValue());
    }

    private static ListView openList(List<Object> linked) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("fa_lease_change_bill_list");
        p.setBillFormId("fa_lease_change_bill");
        // An empty list adds no linked primary keys and gives a plain list open; a non-empty one
        // opens the list as a linked query on those bills.
        linked.forEach(p::addLinkQueryPkId);
        return (ListView) SessionManager.getCurrent().open(p);
    }

    private static List<String> billNos(ListView list) {
        // Sorting the bill numbers makes the comparisons independent of the order in which the
        // list returns rows.
        return list.getRows().stream().map(r -> r.getString("billno")).sorted().toList();
    }

    @Test
    void orgFilterOffersPermittedUnitsAndDefaultsToCurrentOrg() {
        ListView list = openList(new ArrayList<>());

        CommonFilterColumn org = (CommonFilterColumn) list.getFilterColumns().get(0);
        assertEquals(List.of("一厂", "二厂"), org.getComboItems().stream().map(i -> i.getCaption().toString()).toList());
        assertEquals(String.valueOf(o2.getPkValue()), org.getDefaultValue());
        // Nothing is written to the page cache under org until a search runs, even though the
        // filter already defaults to O2.
        assertNull(list.getPageCache().get("org"));
        assertEquals(List.of("BG002"), billNos(list));
        // The org picker on the filter offers both permitted units, in the same order as the
        // combo.
        assertEquals(List.of(o1.getPkValue(), o2.getPkValue()), FormView.candidates(list.filterF7("org.name")));

        list.search(Map.of("org.name", List.of(String.valueOf(o1.getPkValue()))));
        // After a search, the chosen org is kept in the page cache as a JSON array holding the
        // primary key as a string.
        assertEquals("[\"" + o1.getPkValue() + "\"]", list.getPageCache().get("org"));
        assertEquals(List.of("BG001", "BG003"), billNos(list));
    }

    @Test
    void linkedQueryDefaultsToTheLinkedBillsOrgs() {
        ListView list = openList(new ArrayList<>(List.of(b1.getPkValue(), b3.getPkValue())));

        // Both linked bills belong to O1, so the cached org list holds O1 once rather than once
        // per bill.
        assertEquals("[\"" + o1.getPkValue() + "\"]", list.getPageCache().get("org"));
        CommonFilterColumn org = (CommonFilterColumn) list.getFilterColumns().get(0);
        assertEquals(List.of(String.valueOf(o1.getPkValue())), org.getDefaultValues());
        assertEquals(List.of("BG001", "BG003"), billNos(list));
    }

    @Test
    void exportGivesTheChangeBillTemplate() throws Exception {
        ListView list = openList(new ArrayList<>());

        list.itemClick("toolbarap", "leasechange_excel");

        // The export answers with a client action of the form openUrl: followed by a temp-file
        // cache key; substring(8) drops that eight-character prefix so the file can be read back.
        String action = list.getClientActions().get(list.getClientActions().size() - 1);
        assertTrue(action.startsWith("openUrl:"), action);
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(action.substring(8));
             XSSFWorkbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheet("租赁变更单模板");
            Row head = sheet.getRow(0);
            List<String> heads = new ArrayList<>();
            head.forEach(c -> heads.add(c.getStringCellValue()));
            assertEquals(List.of("leasechg_billno", "leasechg_org.number", "leasechg_leasecontract.number",
                    "leasechg_effectivedate", "leasechg_creator", "leasechg_remark"), heads);
            // A last row number of 0 means the template holds only its header row and no bill
            // data.
            assertEquals(0, sheet.getLastRowNum());
        }
    }

    @Test
    void selectionSurvivesGenerateAssetChangeOnly() {
        ListView list = openList(new ArrayList<>());
        // An empty search lists every bill, so that b1 and b3 can be selected.
        list.search(Map.of());

        list.select(b1.getPkValue(), b3.getPkValue());
        list.invokeOperation("generateassetchange");
        // Primary keys are mapped through Number to long, so the comparison does not depend on the
        // boxed type the selection returns.
        assertEquals(List.of(b1.getPkValue(), b3.getPkValue()), Arrays.stream(
                list.getBillList().getSelectedRows().getPrimaryKeyValues()).map(pk -> ((Number) pk).longValue()).toList());
        // The selection survives in the bill list itself; no selectedData entry is left in the
        // page cache afterwards.
        assertNull(list.getPageCache().get("selectedData"));

        list.select(b2.getPkValue());
        list.invokeOperation("submit");
        // Any other operation, here submit, is expected to drop the selection.
        assertTrue(list.getBillList().getSelectedRows().isEmpty());
    }
}
