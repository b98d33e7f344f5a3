/*
 * The lease debt a partial termination takes off the contract (undiscounted unpaid payments, their
 * present value and the unconfirmed finance cost between them) and, as the ...Bal values, what
 * stays with the contract after it.
 */
package kd.fi.fa.business.lease.partter;

import java.math.BigDecimal;

public class TerLeaseInfo {
    private final BigDecimal leaseDebtOrigin;
    private final BigDecimal leaseDebtPresent;
    private final BigDecimal leaseDebtOriginBal;
    private final BigDecimal leaseDebtPresentBal;

    public TerLeaseInfo(BigDecimal leaseDebtOrigin, BigDecimal leaseDebtPresent, BigDecimal leaseDebtOriginBal,
                        BigDecimal leaseDebtPresentBal) {
        this.leaseDebtOrigin = leaseDebtOrigin;
        this.leaseDebtPresent = leaseDebtPresent;
        this.leaseDebtOriginBal = leaseDebtOriginBal;
        this.leaseDebtPresentBal = leaseDebtPresentBal;
    }

    public BigDecimal getLeaseDebtOrigin() {
        return leaseDebtOrigin;
    }

    public BigDecimal getLeaseDebtPresent() {
        return leaseDebtPresent;
    }

    /** 未确认融资费用：原值减现值 */
    public BigDecimal getNoConfirmFinCost() {
        return leaseDebtOrigin.subtract(leaseDebtPresent);
    }

    public BigDecimal getLeaseDebtOriginBal() {
        return leaseDebtOriginBal;
    }

    public BigDecimal getLeaseDebtPresentBal() {
        return leaseDebtPresentBal;
    }

    public BigDecimal getNoConfirmFinCostBal() {
        return leaseDebtOriginBal.subtract(leaseDebtPresentBal);
    }
}
