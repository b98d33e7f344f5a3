/*
 * Derives the computed fields of a lease contract from the ones a user (or an import) fills:
 * lease and rent-free months from their date ranges, the initial confirmation date and term start,
 * the short-term exemption, the transition plan, the right-of-use depreciation months and the
 * discount rates. Every method reads and writes through an IObjWrapper, so it works on a form
 * model as well as on a data entity; each one leaves its field alone when an input is missing.
 * Rates are percentages (4.35 means 4.35% a year); the daily rate is the compound equivalent.
 */
package kd.fi.fa.business.lease;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.Period;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.calc.IObjWrapper;
import kd.fi.fa.common.util.DateUtil;

public class LeaseContractCal {

    /** 短期租赁豁免的最长月数 */
    private static final int EXEMPT_MAX_MONTHS = 12;

    /** 过渡方案：不涉及过渡（切换日及以后开始的合同） */
    private static final String TRANSITION_NONE = "A";
    /** 过渡方案：简化追溯（切换日前开始的合同） */
    private static final String TRANSITION_SIMPLIFIED = "B";

    /**
     * 租赁月数：租赁开始日至结束日的整月数（首尾都算），如 2023-01-01 至 2025-12-31 为 36
     */
    public static void setLeaseMonths(IObjWrapper obj) {
        Integer months = months((Date) obj.getValue("leasestartdate"), (Date) obj.getValue("leaseenddate"));
        if (months != null) {
            obj.setValue("leasemonths", months);
        }
    }

    /**
     * 免租月数：免租期的整月数，没有免租期时为 0
     */
    public static void setFreeLeaseMonths(IObjWrapper obj) {
        Integer months = months((Date) obj.getValue("freestartdate"), (Date) obj.getValue("freeenddate"));
        obj.setValue("freeleasemonths", months == null ? 0 : months);
    }

    /**
     * 初始确认日期：租赁开始日；有系统切换日且开始日早于它时（初始化合同）取切换日
     */
    public static void setInitConfirmDate(IObjWrapper obj) {
        Date start = (Date) obj.getValue("leasestartdate");
        if (start == null) {
            return;
        }
        Date switchDate = (Date) obj.getValue("sysswitchdate");
        obj.setValue("initconfirmdate", switchDate != null && start.before(switchDate) ? switchDate : start);
    }

    /**
     * 租赁期开始日：租赁开始日与免租开始日中较早的一个
     */
    public static void setLeaseTermStartDate(IObjWrapper obj) {
        Date start = (Date) obj.getValue("leasestartdate");
        Date freeStart = (Date) obj.getValue("freestartdate");
        Date termStart = start == null ? freeStart : (freeStart != null && freeStart.before(start) ? freeStart : start);
        if (termStart != null) {
            obj.setValue("leasetermstartdate", termStart);
        }
    }

    /**
     * 是否豁免：租赁月数不超过 12 个月的短期租赁
     */
    public static void setIsExempt(IObjWrapper obj) {
        Object months = obj.getValue("leasemonths");
        if (months instanceof Number && ((Number) months).intValue() > 0) {
            obj.setValue("isexempt", ((Number) months).intValue() <= EXEMPT_MAX_MONTHS);
        }
    }

    /**
     * 过渡方案：切换日前开始的合同按简化追溯，其余不涉及过渡
     */
    public static void setTransitionPlan(IObjWrapper obj) {
        Date start = (Date) obj.getValue("leasestartdate");
        if (start == null) {
            return;
        }
        Date switchDate = (Date) obj.getValue("sysswitchdate");
        obj.setValue("transitionplan", switchDate != null && start.before(switchDate) ? TRANSITION_SIMPLIFIED : TRANSITION_NONE);
    }

    /**
     * 折旧月数：初始确认日期至租赁结束日的整月数，不超过租赁月数
     */
    public static void setDepreMonths(IObjWrapper obj) {
        Integer months = months((Date) obj.getValue("initconfirmdate"), (Date) obj.getValue("leaseenddate"));
        if (months == null) {
            return;
        }
        Object leaseMonths = obj.getValue("leasemonths");
        if (leaseMonths instanceof Number && ((Number) leaseMonths).intValue() < months) {
            months = ((Number) leaseMonths).intValue();
        }
        obj.setValue("depremonths", months);
    }

    /**
     * 折现率（年，%）：取合同组织租赁初始化中的默认折现率
     */
    public static void setDiscountRate(IObjWrapper obj) {
        Object org = obj.getValue("org");
        if (!(org instanceof DynamicObject)) {
            return;
        }
        DynamicObject leaseInit = QueryServiceHelper.queryOne("fa_lease_init", "discountrate",
                new QFilter[]{new QFilter("org", "=", ((DynamicObject) org).getPkValue())});
        if (leaseInit != null && leaseInit.get("discountrate") != null) {
            obj.setValue("discountrate", leaseInit.getBigDecimal("discountrate"));
        }
    }

    /**
     * 日折现率（%）：与年折现率等价的按日复利利率，(1 + r)^(1/365) - 1
     */
    public static void setDailyDiscountRate(IObjWrapper obj) {
        Object rate = obj.getValue("discountrate");
        if (rate == null) {
            return;
        }
        obj.setValue("dailydiscountrate", dailyRate(new BigDecimal(rate.toString())));
    }

    /**
     * 年折现率（%）对应的日折现率（%），保留 10 位小数
     */
    public static BigDecimal dailyRate(BigDecimal annualRatePercent) {
        double annual = annualRatePercent.doubleValue() / 100;
        double daily = Math.pow(1 + annual, 1.0 / 365) - 1;
        return new BigDecimal(daily * 100, MathContext.DECIMAL64).setScale(10, RoundingMode.HALF_UP);
    }

    /** Whole months from start to end, both days counted; null when a date is missing or end is before start. */
    private static Integer months(Date start, Date end) {
        if (start == null || end == null) {
            return null;
        }
        LocalDate from = DateUtil.toLocalDate(start);
        LocalDate to = DateUtil.toLocalDate(end).plusDays(1);
        if (to.isBefore(from)) {
            return null;
        }
        return (int) Period.between(from, to).toTotalMonths();
    }
}
