/*
 * Currency helpers: rounds an amount half-up to the amount precision (amtprecision) of a currency
 * record; without a currency the amount keeps two places.
 */
package kd.fi.fa.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

public class FaCurrencyUtil {

    private static final int DEFAULT_AMT_PRECISION = 2;

    /**
     * 按币别金额精度四舍五入
     */
    public static BigDecimal parseByCurAmtPrecision(DynamicObject currency, BigDecimal amount) {
        if (amount == null) {
            return null;
        }
        int precision = currency == null ? DEFAULT_AMT_PRECISION : currency.getInt("amtprecision");
        return amount.setScale(precision, RoundingMode.HALF_UP);
    }
}
