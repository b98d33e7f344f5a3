/*
 * Value calculations of a financial card. calcPreResidualVal gives the expected residual value:
 * the original value times the residual rate in percent, rounded half-up to the amount precision
 * of the card's currency (two places when there is no currency).
 */
package kd.fi.fa.business.calc;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.common.util.FaCurrencyUtil;

public class FinCardValCalc {

    public static BigDecimal calcPreResidualVal(BigDecimal originalVal, BigDecimal residualRatePercent, DynamicObject currency) {
        if (originalVal == null || residualRatePercent == null) {
            return BigDecimal.ZERO;
        }
        // Dividing by 100 is exact, so the one rounding is the currency's.
        return FaCurrencyUtil.parseByCurAmtPrecision(currency, originalVal.multiply(residualRatePercent).divide(new BigDecimal("100")));
    }
}
