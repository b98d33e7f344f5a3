/*
 * Calculations on the financial card form; the expected residual value is the same as the card
 * value calculation's.
 */
package kd.fi.fa.business.calc;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class FinCardCalc {

    public static BigDecimal calcPreResidualVal(BigDecimal originalVal, BigDecimal residualRatePercent, DynamicObject currency) {
        return FinCardValCalc.calcPreResidualVal(originalVal, residualRatePercent, currency);
    }
}
