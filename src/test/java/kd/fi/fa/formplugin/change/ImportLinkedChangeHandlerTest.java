/*
 * Importing a change bill: the linked changes that follow a category, account date or original
 * value change, on the old template (added fieldentry rows) and the new one (filled columns).
 */
package kd.fi.fa.formplugin.change;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.TestHost;

/**
 * Each test builds a fresh fixture, registers change type CT1, opens a new fa_change_dept, imports
 * one bill given as nested maps and reads the resulting entry rows.
 */
class ImportLinkedChangeHandlerTest {

    /**
     * The items use the topic.number form that changeType splits. The two real-card items carry a
     * third part as their name, and the old-template rows may give that name as the field instead
     * of the key.
     */
    private static final String[] ITEMS = {"fa_card_real.assetcat.资产类别", "fa_card_real.realaccountdate.入账日期",
        "fa_card_fin.assetcat", "fa_card_fin.isdepre", "fa_card_fin.depremethod", "fa_card_fin.adddeprerule",
        "fa_card_fin.netresidualvalrate", "fa_card_fin.preusingamount", "fa_card_fin.preresidualval",
        "fa_card_fin.capitdate", "fa_card_fin.originalval"};

    /**
     * Basedata references in the import maps are given by number.
     */
    private static Map<String, Object> number(String number) {
        Map<String, Object> m = new HashMap<>();
        m.put("number", number);
        return m;
    }

    /**
     * Builds one old-template fieldentry row on the fixture's cards A001 and F001, use D1 and
     * currency CNY. The field is either an item's name or its topic.number key.
     */
    private static Map<String, Object> fieldRow(String field, String after) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("realcard1", number("A001"));
        row.put("depreuse1", number("D1"));
        row.put("fincard1", number("F001"));
        row.put("basecurrency1", number("CNY"));
        row.put("field", field);
        row.put("aftervalue", after);
        return row;
    }

    /**
     * Builds the bill header that both templates share. The entry argument names the entry the
     * rows go into.
     */
    private static Map<String, Object> bill(String entry, List<Map<String, Object>> rows) {
        Map<String, Object> bill = new LinkedHashMap<>();
        bill.put("billno", "CB001");
        bill.put("org", number("O1"));
        bill.put("changetype", number("CT1"));
        bill.put(entry, rows);
        return bill;
    }

    /**
     * Keys the rows by field in row order. If a field were repeated, only its last row would be
     * kept.
     */
    private static Map<String, DynamicObject> byField(DynamicObjectCollection rows) {
        Map<String, DynamicObject> map = new LinkedHashMap<>();
        rows.forEach(r -> map.put(r.getString("field"), r));
        return map;
    }

    @Test
    void oldTemplateCategoryChangeAddsPolicyRowsAndKeepsImportedValue() {
        ChangeBillFixture f = new ChangeBillFixture();
        f.changeType("CT1", ITEMS);
        List<Map<String, Object>> rows = new ArrayList<>();
        // The new category is given as category 2's primary key, in text form.
        rows.add(fieldRow("资产类别", f.cat2.getPkValue().toString()));
        rows.add(fieldRow("fa_card_fin.isdepre", "0"));
        FormView view = TestHost.openNew("fa_change_dept");

        // importData returns errors keyed by row index, so an empty map means the import passed.
        Map<Integer, List<String>> errors = view.importData(new ArrayList<>(List.of(bill("fieldentry", rows))), new HashMap<>());

        assertTrue(errors.isEmpty(), errors.toString());
        Map<String, DynamicObject> got = byField(view.getModel().getEntryEntity("fieldentry"));
        // The row imported by name is stored under its key. The linked financial-card rows follow
        // the two imported rows in this order, and the imported isdepre value of 0 is kept.
        assertEquals(List.of("fa_card_real.assetcat", "fa_card_fin.isdepre", "fa_card_fin.assetcat", "fa_card_fin.adddeprerule",
                "fa_card_fin.depremethod", "fa_card_fin.netresidualvalrate", "fa_card_fin.preusingamount",
                "fa_card_fin.preresidualval"), new ArrayList<>(got.keySet()));
        assertEquals("0", got.get("fa_card_fin.isdepre").getString("aftervalue"));
        assertEquals(f.cat2.getPkValue().toString(), got.get("fa_card_fin.assetcat").getString("aftervalue"));
        assertEquals(f.cat1.getPkValue().toString(), got.get("fa_card_fin.assetcat").getString("beforevalue"));
        assertEquals(f.rule.getPkValue().toString(), got.get("fa_card_fin.adddeprerule").getString("aftervalue"));
        assertEquals(f.method.getPkValue().toString(), got.get("fa_card_fin.depremethod").getString("aftervalue"));
        // Policy rate 5 gives an after rate of 0.05 against the card's 0.03. An expected use of 5
        // years gives 60 months, and the residual is 1000 x 5 / 100 = 50.00, against the card's
        // 30.
        assertEquals("0.05", got.get("fa_card_fin.netresidualvalrate").getString("aftervalue"));
        assertEquals("0.03", got.get("fa_card_fin.netresidualvalrate").getString("beforevalue"));
        assertEquals("60", got.get("fa_card_fin.preusingamount").getString("aftervalue"));
        DynamicObject residual = got.get("fa_card_fin.preresidualval");
        assertEquals("50.00", residual.getString("aftervalue"));
        assertEquals("30", residual.getString("beforevalue"));
        // The last linked row gets seq 8 and carries the financial card of the row it came from.
        assertEquals(8, residual.getInt("seq"));
        assertEquals(f.finCard.getPkValue(), residual.getDynamicObject("fincard1").getPkValue());
        // the bill was saved with the added rows
        assertEquals(8, BusinessDataServiceHelper.loadSingle(view.getModel().getDataEntity().getPkValue(),
                "fa_change_dept").getDynamicObjectCollection("fieldentry").size());
    }

    @Test
    void oldTemplateAccountDateAndOriginalValue() {
        ChangeBillFixture f = new ChangeBillFixture();
        f.changeType("CT1", ITEMS);
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(fieldRow("入账日期", "2024-03-01"));
        rows.add(fieldRow("fa_card_fin.originalval", "1200"));
        FormView view = TestHost.openNew("fa_change_dept");

        view.importData(new ArrayList<>(List.of(bill("fieldentry", rows))), new HashMap<>());

        Map<String, DynamicObject> got = byField(view.getModel().getEntryEntity("fieldentry"));
        // The real account date is copied to the financial card's capitdate.
        assertEquals("2024-03-01", got.get("fa_card_fin.capitdate").getString("aftervalue"));
        // card rate 0.03 -> 3 %: 1200 x 3 / 100
        assertEquals("36.00", got.get("fa_card_fin.preresidualval").getString("aftervalue"));
        // Only the two imported rows and the two linked rows, capitdate and preresidualval, are
        // present.
        assertEquals(4, got.size());
    }

    @Test
    void oldTemplateCategoryNotAnIdOrNotAnItemLinksNothing() {
        ChangeBillFixture f = new ChangeBillFixture();
        // The type holds only these two items, so no linked financial-card field is an item of the
        // bill.
        f.changeType("CT1", "fa_card_real.assetcat.资产类别", "fa_card_fin.originalval");
        List<Map<String, Object>> rows = new ArrayList<>();
        // C2 is a number, not a primary key, so the category row links nothing. The originalval
        // row also links nothing, because preresidualval is not an item.
        rows.add(fieldRow("资产类别", "C2"));
        rows.add(fieldRow("fa_card_fin.originalval", "1200"));
        FormView view = TestHost.openNew("fa_change_dept");

        view.importData(new ArrayList<>(List.of(bill("fieldentry", rows))), new HashMap<>());

        assertEquals(2, view.getModel().getEntryEntity("fieldentry").size());
    }

    @Test
    void newTemplateFillsAfterAndBeforeColumns() {
        ChangeBillFixture f = new ChangeBillFixture();
        f.changeType("CT1", ITEMS);
        // In the new template, after values sit in m_aft_ columns of one main row, and the import
        // fills the linked after and before columns in that same row.
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("m_realcard", number("A001"));
        row.put("m_fincard", number("F001"));
        row.put("m_aft_assetcat", number("C2"));
        row.put("m_aft_originalval", new BigDecimal("1200"));
        row.put("m_aft_isdepre", false);
        row.put("m_aft_realaccountdate", TestHost.date("2024-03-01"));
        FormView view = TestHost.openNew("fa_change_dept");

        view.importData(new ArrayList<>(List.of(bill("main_changebillentry", new ArrayList<>(List.of(row))))), new HashMap<>());

        DynamicObject r = view.getModel().getEntryEntity("main_changebillentry").get(0);
        // Before values come from the financial card, which has no depreciation rule, so the
        // before rule is null. After values come from category 2's policy.
        assertEquals(f.cat2.getPkValue(), r.getDynamicObject("m_aft_finassetcat").getPkValue());
        assertEquals(f.cat1.getPkValue(), r.getDynamicObject("m_bef_finassetcat").getPkValue());
        assertFalse(r.getBoolean("m_aft_isdepre"));
        assertEquals(f.method.getPkValue(), r.getDynamicObject("m_aft_depremethod").getPkValue());
        assertEquals(f.rule.getPkValue(), r.getDynamicObject("m_aft_adddeprerule").getPkValue());
        assertNull(r.getDynamicObject("m_bef_adddeprerule"));
        assertEquals(0, new BigDecimal("0.05").compareTo(r.getBigDecimal("m_aft_netresidualvalrate")));
        assertEquals(0, new BigDecimal("0.03").compareTo(r.getBigDecimal("m_bef_netresidualvalrate")));
        assertEquals(0, new BigDecimal("60").compareTo(r.getBigDecimal("m_aft_preusingamount")));
        assertEquals(TestHost.date("2024-03-01"), r.getDate("m_aft_capitdate"));
        assertEquals(TestHost.date("2024-01-01"), r.getDate("m_bef_capitdate"));
        // 60.00 is 1200 x 5 / 100 at the new category's rate. The equals check here also tests a
        // scale of 2, while the other amounts are compared with compareTo.
        assertEquals(new BigDecimal("60.00"), r.getBigDecimal("m_aft_preresidualval"));
        assertEquals(0, new BigDecimal("30").compareTo(r.getBigDecimal("m_bef_preresidualval")));
    }
}
