/*
 * Importing initial lease contracts: the derived fields of a good row, and the rows the import
 * refuses (no org, no lease initialisation, no switch date, an enabled initialisation, a contract
 * the validator rejects).
 */
package kd.fi.fa.formplugin.lease;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.TestHost;

class LeaseContractInitImportPluginTest {

    /**
     * A null org leaves out both org and assetunit, which the first refused row relies on; the
     * dates must be in yyyy-mm-dd form for Date.valueOf.
     */
    private static Map<String, Object> row(String org, String name, String start, String end) {
        Map<String, Object> row = new LinkedHashMap<>();
        if (org != null) {
            // org and assetunit are given the same number, so each row's asset unit is its
            // accounting org.
            row.put("org", Map.of("number", org));
            row.put("assetunit", Map.of("number", org));
        }
        row.put("name", name);
        row.put("leasestartdate", Date.valueOf(start));
        row.put("leaseenddate", Date.valueOf(end));
        return row;
    }

    private static DynamicObject imported(String name) {
        // Finds an imported contract by name and returns null when nothing was saved, which the
        // refusal test uses to show that no row got through.
        DynamicObject[] found = BusinessDataServiceHelper.load("fa_lease_contract_init", null,
                new QFilter("name", "=", name).toArray());
        return found.length == 0 ? null : found[0];
    }

    @Test
    void importedRowGetsCurrencySwitchDateAndDerivedFields() {
        TestHost.reset("zhang");
        DynamicObject cny = TestHost.save("bd_currency", "number", "CNY", "name", "人民币");
        DynamicObject org = TestHost.save("bos_org", "number", "O1", "name", "总部");
        // The initialisation of O1 supplies the base currency, the switch date 2024-01-01, status
        // A and the 4.35 rate that the first row is expected to take over.
        TestHost.save("fa_lease_init", "org", org, "basecurrency", cny, "systemswitchday", Date.valueOf("2024-01-01"),
                "status", "A", "discountrate", new BigDecimal("4.35"));
        // The second row brings its own discount rate and account date, to show that given values
        // are kept and not replaced by those of the initialisation.
        Map<String, Object> keptRate = row("O1", "办公楼", "2023-06-01", "2024-05-31");
        keptRate.put("discountrate", new BigDecimal("6"));
        keptRate.put("accountdate", Date.valueOf("2024-02-01"));
        List<Map<String, Object>> rows = new ArrayList<>(List.of(row("O1", "厂房", "2023-01-01", "2025-12-31"), keptRate));

        FormView view = TestHost.openNew("fa_lease_contract_init");
        Map<Integer, List<String>> messages = view.importData(rows, new HashMap<>());

        // The messages map is keyed by row index; an empty map means both rows were accepted.
        assertTrue(messages.isEmpty(), messages.toString());
        DynamicObject c = imported("厂房");
        assertEquals(cny.getPkValue(), c.getDynamicObject("currency").getPkValue());
        assertEquals(Date.valueOf("2024-01-01"), c.getDate("sysswitchdate"));
        // 36 matches the whole months from 2023-01-01 to 2025-12-31, and the later depremonths of
        // 24 matches those from the switch date 2024-01-01 to the same end.
        assertEquals(36, c.getInt("leasemonths"));
        assertEquals(0, c.getInt("freeleasemonths"));
        assertEquals(Date.valueOf("2024-01-01"), c.getDate("initconfirmdate"));
        assertEquals(Date.valueOf("2023-01-01"), c.getDate("leasetermstartdate"));
        assertFalse(c.getBoolean("isexempt"));
        assertEquals("B", c.getString("transitionplan"));
        assertEquals(24, c.getInt("depremonths"));
        // compareTo is used for amounts because BigDecimal.equals also compares scale, so 4.35 and
        // 4.3500 would count as different.
        assertEquals(0, new BigDecimal("4.35").compareTo(c.getBigDecimal("discountrate")));
        // The daily rate is rounded to seven places with HALF_UP before comparing, so only its
        // leading digits are checked.
        assertEquals(0, new BigDecimal("0.0116666").compareTo(c.getBigDecimal("dailydiscountrate").setScale(7, RoundingMode.HALF_UP)));
        assertEquals(Date.valueOf("2024-01-01"), c.getDate("accountdate"));

        DynamicObject kept = imported("办公楼");
        assertEquals(0, new BigDecimal("6").compareTo(kept.getBigDecimal("discountrate")));
        // The 12-month term of this row is expected to be flagged exempt, while the 36-month first
        // row is not.
        assertTrue(kept.getBoolean("isexempt"));
        assertEquals(Date.valueOf("2024-02-01"), kept.getDate("accountdate"));
    }

    @Test
    void refusedRowsShowTheirReasonsAndAreNotSaved() {
        TestHost.reset("zhang");
        DynamicObject cny = TestHost.save("bd_currency", "number", "CNY", "name", "人民币");
        TestHost.save("bos_org", "number", "NOINIT", "name", "无初始化");
        DynamicObject noDate = TestHost.save("bos_org", "number", "NODATE", "name", "无切换日");
        DynamicObject enabled = TestHost.save("bos_org", "number", "ENABLED", "name", "已启用");
        DynamicObject ok = TestHost.save("bos_org", "number", "OK", "name", "正常");
        // NODATE has an initialisation without systemswitchday, ENABLED one with status C and OK a
        // complete one, while NOINIT has none at all.
        TestHost.save("fa_lease_init", "org", noDate, "basecurrency", cny, "status", "A");
        TestHost.save("fa_lease_init", "org", enabled, "basecurrency", cny, "systemswitchday", Date.valueOf("2024-01-01"), "status", "C",
                "discountrate", new BigDecimal("4.35"));
        TestHost.save("fa_lease_init", "org", ok, "basecurrency", cny, "systemswitchday", Date.valueOf("2024-01-01"),
                "status", "A", "discountrate", new BigDecimal("4.35"));
        // The rows follow the order of the expected messages: index 0 has no org, and index 4
        // starts on 2024-03-01, after OK's switch date of 2024-01-01.
        List<Map<String, Object>> rows = new ArrayList<>(List.of(
                row(null, "a", "2023-01-01", "2025-12-31"),
                row("NOINIT", "b", "2023-01-01", "2025-12-31"),
                row("NODATE", "c", "2023-01-01", "2025-12-31"),
                row("ENABLED", "d", "2023-01-01", "2025-12-31"),
                row("OK", "e", "2024-03-01", "2026-02-28")));

        FormView view = TestHost.openNew("fa_lease_contract_init");
        Map<Integer, List<String>> messages = view.importData(rows, new HashMap<>());

        // For the first three rows only the first message is checked; for rows 3 and 4 the whole
        // list must be exactly one message.
        assertEquals("核算组织为空。", messages.get(0).get(0));
        assertEquals("租赁初始化未设置，不允许新增合同。", messages.get(1).get(0));
        assertEquals("系统切换日未维护，请先维护租赁初始化中数据。", messages.get(2).get(0));
        assertEquals(List.of("租赁初始化已启用，不能新增初始化租赁合同。"), messages.get(3));
        assertEquals(List.of("初始化合同的租赁开始日必须早于系统切换日。"), messages.get(4));
        // No refused row may be saved, including the last one, which fails only on its start date.
        for (String name : new String[]{"a", "b", "c", "d", "e"}) {
            assertEquals(null, imported(name));
        }
    }
}
