/*
 * Value calculations of a financial card. calcPreResidualVal gives the expected residual value:
 * the original value times the residual rate in percent, rounded half-up to the amount precision
 * of the card's currency (two places when there is no currency).
 */
package kd.fi.fa.business.calc;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

public class FinCardValCalc {

    private static final int DEFAULT_AMT_PRECISION = 2;

    public static BigDecimal calcPreResidualVal(BigDecimal originalVal, BigDecimal residualRatePercent, DynamicObject currency) {
        if (originalVal == null || residualRatePercent == null) {
            return BigDecimal.ZERO;
        }
        int precision = currency == null ? DEFAULT_AMT_PRECISION : currency.getInt("amtprecision");
        return originalVal.multiply(residualRatePercent).divide(new BigDecimal("100"), precision, RoundingMode.HALF_UP);
    }
}
