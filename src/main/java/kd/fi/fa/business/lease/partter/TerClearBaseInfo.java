/*
 * What a lease partial termination clears of the contract's real card: the card's quantity, the
 * quantity cleared and the card's measure unit.
 */
package kd.fi.fa.business.lease.partter;

import java.math.BigDecimal;

public class TerClearBaseInfo {
    private final BigDecimal realQty;
    private final BigDecimal clearQty;
    private final Object unit;

    public TerClearBaseInfo(BigDecimal realQty, BigDecimal clearQty, Object unit) {
        this.realQty = realQty;
        this.clearQty = clearQty;
        this.unit = unit;
    }

    public BigDecimal getRealQty() {
        return realQty;
    }

    public BigDecimal getClearQty() {
        return clearQty;
    }

    public Object getUnit() {
        return unit;
    }
}
