/*
 * Computes what a lease partial termination takes off a contract. The proportion is a percentage
 * (40 means 40%). The clearing quantity is that share of the contract's live real card, rounded to
 * the card's measure unit. The lease debt is read from the contract's payment plan: the payments
 * due after the effective date, undiscounted and discounted back to that date at the contract's
 * daily discount rate; the terminated share of each is rounded to cents and the rest stays as the
 * balance.
 */
package kd.fi.fa.business.lease.partter;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.lease.LeaseContractCal;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

public class LeasePartTerCalculator {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * 清理数量及计量单位：合同生成的有效实物卡片数量 × 终止比例；合同没有卡片时为 null
     */
    public static TerClearBaseInfo getTerClearBaseInfo(DynamicObject contract, BigDecimal proportion) {
        QFilter[] filters = {new QFilter("srcbillid", "=", contract.getLong("id")), new QFilter("isbak", "=", Boolean.FALSE)};
        DynamicObject card = QueryServiceHelper.queryOne("fa_card_real", Fa.comma("assetamount", "unit", "unit.precision"), filters);
        if (card == null) {
            return null;
        }
        BigDecimal realQty = card.getBigDecimal("assetamount");
        int precision = card.getInt("unit.precision");
        BigDecimal clearQty = realQty.multiply(proportion).divide(HUNDRED, precision, RoundingMode.HALF_UP);
        Object unit = card.get("unit") == null || card.getLong("unit") == 0 ? null : card.get("unit");
        return new TerClearBaseInfo(realQty, clearQty, unit);
    }

    /**
     * 终止的租赁负债：生效日以后的未付租金（原值）及其按日折现率折到生效日的现值，按终止比例分摊
     */
    public static TerLeaseInfo calcTerLeaseInfo(BigDecimal proportion, DynamicObject contract, Date effectiveDate) {
        BigDecimal dailyRate = contract.get("dailydiscountrate") != null && contract.getBigDecimal("dailydiscountrate").signum() > 0
                ? contract.getBigDecimal("dailydiscountrate") : LeaseContractCal.dailyRate(contract.getBigDecimal("discountrate"));
        double factor = 1 + dailyRate.doubleValue() / 100;
        BigDecimal origin = BigDecimal.ZERO;
        BigDecimal present = BigDecimal.ZERO;
        QFilter[] filters = {new QFilter("lease", "=", contract.getLong("id")), new QFilter("plandate", ">", effectiveDate)};
        for (DynamicObject plan : QueryServiceHelper.query("fa_lease_pay_plan", Fa.comma("plandate", "rent", "paidamount"), filters)) {
            BigDecimal unpaid = plan.getBigDecimal("rent").subtract(plan.getBigDecimal("paidamount"));
            if (unpaid.signum() <= 0) {
                continue;
            }
            int days = DateUtil.getDiffDays(effectiveDate, plan.getDate("plandate"));
            origin = origin.add(unpaid);
            present = present.add(unpaid.divide(BigDecimal.valueOf(Math.pow(factor, days)), MathContext.DECIMAL64));
        }
        origin = origin.setScale(2, RoundingMode.HALF_UP);
        present = present.setScale(2, RoundingMode.HALF_UP);
        BigDecimal terOrigin = origin.multiply(proportion).divide(HUNDRED, 2, RoundingMode.HALF_UP);
        BigDecimal terPresent = present.multiply(proportion).divide(HUNDRED, 2, RoundingMode.HALF_UP);
        return new TerLeaseInfo(terOrigin, terPresent, origin.subtract(terOrigin), present.subtract(terPresent));
    }
}
