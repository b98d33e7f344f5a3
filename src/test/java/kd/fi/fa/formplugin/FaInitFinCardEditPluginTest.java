/*
 * The opening financial card: locked when its book has finished initialisation, otherwise opened
 * with its periods reset and the lease-contract and first-period locks; the import that tags and
 * finishes each row; and the trace to its physical cards.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.DataStore;
import kd.fi.fa.TestHost;

/**
 * Each test builds its own book, periods and cards through the card helper or a reset, then opens
 * or imports the opening financial card.
 */
class FaInitFinCardEditPluginTest {

    /**
     * Saves a period whose number is P followed by the given number, so separate calls give
     * distinct periods.
     */
    private DynamicObject period(int number) {
        return TestHost.save("bd_period", "number", "P" + number, "periodnumber", number);
    }

    /**
     * Resets the host, then saves a book with the given status and start period and a physical
     * card with the given source flag. It also saves an opening financial card whose period and
     * business period are both period 3, with show currency on.
     */
    private DynamicObject card(String bookStatus, int startPeriod, String sourceFlag) {
        TestHost.reset("zhang");
        DynamicObject book = TestHost.save("fa_assetbook", "number", "B1", "status", bookStatus, "startperiod", period(startPeriod));
        DynamicObject real = TestHost.save("fa_card_real", "number", "R1", "sourceflag", sourceFlag);
        DynamicObject p = period(3);
        return TestHost.save("fa_initcard_fin", "number", "R1", "assetbook", book, "realcard", real,
                "period", p, "bizperiod", p, "showcurrency", true);
    }

    @Test
    void cardOfAFinishedBookIsReadOnly() {
        // With book status C the card opens read-only: save and print are hidden, the panels are
        // disabled and the stored period 3 is kept.
        DynamicObject card = card("C", 1, null);

        FormView view = TestHost.open("fa_initcard_fin", card.getPkValue());

        assertFalse(view.isVisible("bar_save"));
        assertFalse(view.isVisible("bar_print"));
        assertFalse(view.isEnabled("financeinfo"));
        assertFalse(view.isEnabled("contract_info"));
        assertFalse(view.isEnabled("attachmentpanelflx"));
        assertTrue(view.isEnabled("addupyeardepre"));
        assertEquals(3, ((DynamicObject) view.getModel().getValue("period")).getInt("periodnumber"));
    }

    @Test
    void openCardResetsPeriodsAndLocksFirstPeriodAndLeaseFields() {
        // Book status B with start period 1 and flag INITLEASECONTRACT resets both periods to 0
        // and turns show currency off and locks it. It also locks the year's accumulated
        // depreciation and the account date.
        DynamicObject card = card("B", 1, "INITLEASECONTRACT");

        FormView view = TestHost.open("fa_initcard_fin", card.getPkValue());

        assertTrue(view.isVisible("bar_save"));
        assertTrue(view.isEnabled("financeinfo"));
        assertFalse(view.isEnabled("addupyeardepre"));
        assertEquals(0L, view.getModel().getValue("period_id"));
        assertEquals(0L, view.getModel().getValue("bizperiod_id"));
        assertEquals(Boolean.FALSE, view.getModel().getValue("showcurrency"));
        assertFalse(view.isEnabled("showcurrency"));
        assertFalse(view.isEnabled("finaccountdate"));
    }

    @Test
    void laterStartPeriodAndOtherSourceLeaveFieldsOpen() {
        // Start period 4 and flag LEASECONTRACT leave the year's depreciation and show currency
        // open. The period is still 0, yet the model is not marked as changed.
        DynamicObject card = card("B", 4, "LEASECONTRACT");

        FormView view = TestHost.open("fa_initcard_fin", card.getPkValue());

        assertTrue(view.isEnabled("addupyeardepre"));
        assertEquals(0L, view.getModel().getValue("period_id"));
        assertFalse(view.getModel().getDataChanged());
        assertEquals(Boolean.TRUE, view.getModel().getValue("showcurrency"));
        assertTrue(view.isEnabled("showcurrency"));
    }

    /**
     * Builds an import row keyed by number, taking the remaining arguments as name and value
     * pairs, so the argument count must be even.
     */
    private static Map<String, Object> row(String number, Object... fieldValues) {
        Map<String, Object> row = new HashMap<>();
        row.put("number", number);
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.put((String) fieldValues[i], fieldValues[i + 1]);
        }
        return row;
    }

    @Test
    void importTagsRowsAndFinishesEachCard() {
        TestHost.reset("zhang");
        // The import puts this saved unit's id into F1's workload unit, as the assertion on
        // workloadunit_id shows.
        TestHost.save("bd_measureunits", "id", 2398056813074420736L, "name", "期间");
        TestHost.save("fa_depremethod", "number", "M1", "type", "1");
        TestHost.save("bd_currency", "number", "CNY", "amtprecision", 2);
        FormView view = TestHost.openNew("fa_initcard_fin");
        List<Map<String, Object>> rows = new ArrayList<>(List.of(
                row("F1", "originalval", new BigDecimal("1000"), "netresidualvalrate", new BigDecimal("0.05"),
                        "basecurrency", Map.of("number", "CNY"), "depremethod", Map.of("number", "M1")),
                row("F2", "originalval", new BigDecimal("1000"), "netresidualvalrate", new BigDecimal("0.05"),
                        "preresidualval", new BigDecimal("7")),
                row("F3", "depredamount", new BigDecimal("3"), "accumdepre", BigDecimal.ZERO)));

        // Errors come back keyed by row index. The rows list is mutable because the import writes
        // tags into each row map.
        Map<Integer, List<String>> errors = view.importData(rows, new HashMap<>());

        // F1 gives no residual value, so it is tagged with a workload unit, a false flag for
        // depreciated periods without depreciation, and a request to compute the residual.
        assertTrue(rows.get(0).containsKey("workloadunit"));
        assertEquals(Boolean.FALSE, rows.get(0).get("m0AndAccumdepreE0"));
        assertEquals(Boolean.TRUE, rows.get(0).get("calpreresidualval"));
        // F2 gives a residual value of 7, so no computation is requested.
        assertNull(rows.get(1).get("calpreresidualval"));
        // F3 has 3 depreciated periods but zero accumulated depreciation. It is refused with an
        // error on row index 2 and is not saved, leaving two cards.
        assertEquals(List.of("已折旧期间数大于0时，累计折旧不能为0。"), errors.get(2));
        Map<String, DynamicObject> saved = new HashMap<>();
        for (DynamicObject c : DataStore.get().loadAll("fa_initcard_fin")) {
            saved.put(c.getString("number"), c);
        }
        assertEquals(2, saved.size());
        // F1's residual is 1000 × 0.05 = 50, shown with 2 places as 50.00.
        assertEquals(new BigDecimal("50.00"), saved.get("F1").getBigDecimal("preresidualval"));
        assertEquals(2398056813074420736L, saved.get("F1").getLong("workloadunit_id"));
        // F2 keeps the residual value of 7 it was given.
        assertEquals(0, new BigDecimal("7").compareTo(saved.get("F2").getBigDecimal("preresidualval")));
    }

    @Test
    void importAllowsDepreciatedPeriodsWithoutDepreciationWhenTheParameterSaysSo() {
        TestHost.reset("zhang");
        // With this parameter set to true, depreciated periods without accumulated depreciation
        // import with no error.
        TestHost.save("fa_billparam", "paramkey", "allowDepredAmountM0AndAccumdepreE0", "paramvalue", "true");
        FormView view = TestHost.openNew("fa_initcard_fin");

        Map<Integer, List<String>> errors = view.importData(new ArrayList<>(List.of(
                row("F3", "depredamount", new BigDecimal("3")))), new HashMap<>());

        assertTrue(errors.isEmpty());
        assertEquals(1, DataStore.get().loadAll("fa_initcard_fin").size());
    }

    @Test
    void traceOpensTheLinkedPhysicalCards() {
        TestHost.reset("zhang");
        DynamicObject unit = TestHost.save("bos_org", "name", "资产组织");
        DynamicObject real = TestHost.save("fa_card_real", "number", "R1", "assetunit", unit, "masterid", 77L);
        // With source type SYNC, the trace opens the physical card list with the card as the link
        // target. It passes the card id, master id 77 and the asset unit id as custom parameters.
        DynamicObject card = TestHost.save("fa_initcard_fin", "number", "R1", "realcard", real, "realcardmasterid", 77L,
                "sourcetype", "SYNC");
        FormView view = TestHost.open("fa_initcard_fin", card.getPkValue());

        view.invokeOperation("trackupreal");

        ListShowParameter list = (ListShowParameter) view.getLastShownForm();
        assertEquals("bos_list", list.getFormId());
        assertEquals("fa_card_real", list.getBillFormId());
        assertEquals(List.of(real.getPkValue()), list.getLinkQueryPkIds());
        assertEquals(List.of(real.getPkValue()), list.getCustomParam("realCard"));
        assertEquals(List.of(77L), list.getCustomParam("realCardMaster"));
        assertEquals(List.of(String.valueOf(unit.getPkValue())), list.getCustomParam("assetunit"));
        assertEquals(Boolean.TRUE, list.getCustomParam("trackDownInitFin"));
        assertTrue(list.isHasRight());

        // With source type IMPORT, the trace opens the opening physical card list instead and
        // links no ids.
        view.getModel().setValue("sourcetype", "IMPORT");
        view.invokeOperation("trackupreal");
        list = (ListShowParameter) view.getLastShownForm();
        assertEquals("fa_initcard_real", list.getBillFormId());
        assertTrue(list.getLinkQueryPkIds().isEmpty());
    }
}
