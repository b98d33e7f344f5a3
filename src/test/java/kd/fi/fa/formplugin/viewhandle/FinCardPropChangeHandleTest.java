/*
 * The field rules of a financial card (FinCardPropChangeHandle, reached through the card form's
 * FaCurCardFinEditPlugin): category defaults from the asset policy, the residual value from the
 * rate, the depreciation method's units and usage fields, and day counts on day-based methods.
 */
package kd.fi.fa.formplugin.viewhandle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.TestHost;

class FinCardPropChangeHandleTest {

    /**
     * The expected ids of the day unit, period unit and daily rule. card() saves a unit or rule
     * under each id, so the values the assertions expect exist.
     */
    private static final long DAY_UNIT = 2398056729196729344L;
    private static final long PERIOD_UNIT = 2398056813074420736L;
    private static final long DAY_RULE = 2395831382766254080L;

    private DynamicObject cat;
    private DynamicObject lineMethod;
    private DynamicObject dayMethod;
    private DynamicObject workMethod;
    private DynamicObject rule;
    private DynamicObject hours;
    private DynamicObject policyRow;
    private DynamicObject card;

    /** A book whose depreciation system has a straight-line policy for category 01, and a card in it. */
    private void card() {
        TestHost.reset("zhang");
        DynamicObject periodType = TestHost.save("bd_periodtype", "name", "自然月");
        // Twelve non-adjustment periods of the current year under the book's period type.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        for (int m = 1; m <= 12; m++) {
            TestHost.save("bd_period", "periodtype", periodType, "periodyear", year, "periodnumber", m, "isadjustperiod", false);
        }
        TestHost.save("bd_measureunits", "id", DAY_UNIT, "name", "天");
        TestHost.save("bd_measureunits", "id", PERIOD_UNIT, "name", "期间");
        TestHost.save("fa_depreruleset", "id", DAY_RULE, "name", "按日");
        hours = TestHost.save("bd_measureunits", "name", "小时");
        rule = TestHost.save("fa_depreruleset", "name", "当月");
        // The tests treat method types "1", "7" and "5" as straight-line, daily and workload
        // methods.
        lineMethod = TestHost.save("fa_depremethod", "name", "平均年限法", "type", "1");
        dayMethod = TestHost.save("fa_depremethod", "name", "日平均年限法", "type", "7");
        workMethod = TestHost.save("fa_depremethod", "name", "工作量法", "type", "5");
        cat = TestHost.save("fa_assetcategory", "name", "电子设备", "longnumber", "01");
        // The depreciation system holds one policy row for category 01. It sets straight line, the
        // rule, the hours unit, rate 5.00, 5 expected years and decpolicy "1".
        DynamicObject system = BusinessDataServiceHelper.newDynamicObject("fa_depresystem");
        policyRow = system.getDynamicObjectCollection("assetpolicy_entry").addNew();
        policyRow.set("assetcat", cat);
        policyRow.set("depremethod", lineMethod);
        policyRow.set("adddeprerule", rule);
        policyRow.set("workloadunit", hours);
        policyRow.set("netresidualvalrate", new BigDecimal("5.00"));
        policyRow.set("expectuse", new BigDecimal("5"));
        policyRow.set("decpolicy", "1");
        SaveServiceHelper.save(new DynamicObject[]{system});
        DynamicObject currency = TestHost.save("bd_currency", "name", "人民币", "amtprecision", 2);
        DynamicObject book = TestHost.save("fa_assetbook", "number", "MAIN", "periodtype", periodType, "depresystem", system);
        // Original value 1000 and capitalisation on 2024-01-01 feed the residual value and the day
        // counts.
        card = TestHost.save("fa_card_fin", "number", "F1", "assetbook", book, "basecurrency", currency,
                "originalval", new BigDecimal("1000"), "capitdate", TestHost.date("2024-01-01"));
    }

    private FormView open() {
        return TestHost.open("fa_asset_card_fin", card.getPkValue());
    }

    /**
     * Returns 0L for an empty field, so a missing value fails the equality check instead of
     * throwing.
     */
    private static long id(FormView view, String key) {
        DynamicObject v = (DynamicObject) view.getModel().getValue(key);
        return v == null ? 0L : (Long) v.getPkValue();
    }

    /**
     * Choosing the category copies the policy: depreciation on, straight line, the rule, and rate
     * 5.00 read as 0.05. Residual is 1000 × 0.05 = 50.00, and 5 years give 60 periods. Straight
     * line takes PERIOD_UNIT rather than the policy's hours and locks the unit. decpolicy "1"
     * leaves decval disabled at zero.
     */
    @Test
    void categorySetsThePolicyDefaultsThroughTheMethodRoutine() {
        card();
        FormView view = open();

        view.getModel().setValue("assetcat", cat.getPkValue());

        assertEquals(Boolean.TRUE, view.getModel().getValue("isdepre"));
        assertEquals(lineMethod.getPkValue(), id(view, "depremethod"));
        assertEquals(rule.getPkValue(), id(view, "adddeprerule"));
        assertEquals(0, new BigDecimal("0.05").compareTo((BigDecimal) view.getModel().getValue("netresidualvalrate")));
        assertEquals(new BigDecimal("50.00"), view.getModel().getValue("preresidualval"));
        assertEquals(PERIOD_UNIT, id(view, "workloadunit"));
        assertEquals(0, new BigDecimal("60").compareTo((BigDecimal) view.getModel().getValue("preusingamount")));
        assertFalse(view.isVisible("usemonth"));
        assertFalse(view.isEnabled("workloadunit"));
        assertTrue(view.isEnabled("adddeprerule"));
        assertFalse(view.isEnabled("decval"));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) view.getModel().getValue("decval")));

        // Changing the rate recomputes the residual: 1000 × 0.03 = 30.00.
        view.getModel().setValue("netresidualvalrate", new BigDecimal("0.03"));
        assertEquals(new BigDecimal("30.00"), view.getModel().getValue("preresidualval"));
    }

    /**
     * A policy rate stored as 5 rather than 5.00 still becomes 0.05 and 50.00.
     */
    @Test
    void wholePercentPolicyRateGivesTheRateAndResidualValue() {
        card();
        DynamicObject system = DataStore.get().loadAll("fa_depresystem").get(0);
        system.getDynamicObjectCollection("assetpolicy_entry").get(0).set("netresidualvalrate", new BigDecimal("5"));
        SaveServiceHelper.save(new DynamicObject[]{system});
        FormView view = open();

        view.getModel().setValue("assetcat", cat.getPkValue());

        assertEquals(0, new BigDecimal("0.05").compareTo((BigDecimal) view.getModel().getValue("netresidualvalrate")));
        assertEquals(new BigDecimal("50.00"), view.getModel().getValue("preresidualval"));
    }

    /**
     * The day method sets DAY_UNIT and DAY_RULE, locks both, and shows usemonth as 60 (5 years).
     * Usage is counted in days from capitdate: 2024-01-01 to 2029-01-01 spans two leap years, so 5
     * × 365 + 2 = 1827.
     */
    @Test
    void dayMethodCountsUsageInDays() {
        card();
        FormView view = open();
        view.getModel().setValue("assetcat", cat.getPkValue());

        view.getModel().setValue("depremethod", dayMethod.getPkValue());

        assertEquals(DAY_UNIT, id(view, "workloadunit"));
        assertEquals(DAY_RULE, id(view, "adddeprerule"));
        assertTrue(view.isVisible("usemonth"));
        assertFalse(view.isEnabled("workloadunit"));
        assertFalse(view.isEnabled("adddeprerule"));
        assertEquals(60, view.getModel().getValue("usemonth"));
        assertEquals(0, new BigDecimal("1827").compareTo((BigDecimal) view.getModel().getValue("preusingamount")));

        // 12 months from 2024-01-01 cover leap year 2024, giving 366.
        view.getModel().setValue("usemonth", 12);
        assertEquals(0, new BigDecimal("366").compareTo((BigDecimal) view.getModel().getValue("preusingamount")));

        // From 2025-01-01 the same 12 months give 365.
        view.getModel().setValue("capitdate", TestHost.date("2025-01-01"));
        assertEquals(0, new BigDecimal("365").compareTo((BigDecimal) view.getModel().getValue("preusingamount")));

        // Turning depreciation off, setting another rule, then turning it back on restores
        // DAY_RULE.
        view.getModel().setValue("isdepre", false);
        view.getModel().setValue("adddeprerule", rule.getPkValue());
        view.getModel().setValue("isdepre", true);
        assertEquals(DAY_RULE, id(view, "adddeprerule"));
    }

    /**
     * The workload method takes the policy's unit (hours) and keeps 60. It hides usemonth and
     * leaves unit and rule editable.
     */
    @Test
    void workloadMethodTakesThePolicyUnitAndClearingTheMethodEmptiesUsage() {
        card();
        FormView view = open();
        view.getModel().setValue("assetcat", cat.getPkValue());

        view.getModel().setValue("depremethod", workMethod.getPkValue());

        assertEquals(hours.getPkValue(), id(view, "workloadunit"));
        assertEquals(0, new BigDecimal("60").compareTo((BigDecimal) view.getModel().getValue("preusingamount")));
        assertFalse(view.isVisible("usemonth"));
        assertTrue(view.isEnabled("workloadunit"));
        assertTrue(view.isEnabled("adddeprerule"));

        // Clearing the method empties unit and rule and zeroes usage, which is read through the
        // data entity. The rule stays editable.
        view.getModel().setValue("depremethod", null);
        assertNull(view.getModel().getValue("workloadunit"));
        assertNull(view.getModel().getValue("adddeprerule"));
        assertEquals(0, BigDecimal.ZERO.compareTo(view.getModel().getDataEntity().getBigDecimal("preusingamount")));
        assertTrue(view.isEnabled("adddeprerule"));
    }

    /**
     * Category 02 has no policy row, so no method is set. Choosing straight line then shows a tip
     * naming the category, clears the rule set by hand, and still sets PERIOD_UNIT.
     */
    @Test
    void categoryWithoutPolicyIsNamedInATip() {
        card();
        DynamicObject other = TestHost.save("fa_assetcategory", "name", "房屋", "longnumber", "02");
        FormView view = open();
        view.getModel().setValue("assetcat", other.getPkValue());
        assertNull(view.getModel().getValue("depremethod"));

        view.getModel().setValue("adddeprerule", rule.getPkValue());
        view.getModel().setValue("depremethod", lineMethod.getPkValue());

        assertEquals(List.of("tip: 资产类别（财务）房屋未维护资产政策。"), view.getMessages());
        assertNull(view.getModel().getValue("adddeprerule"));
        assertEquals(PERIOD_UNIT, id(view, "workloadunit"));
    }
}
