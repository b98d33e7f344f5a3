/*
 * The interest-accrual status of a lease contract (field rentsettlestatus): A pending, B in
 * progress, C done.
 */
package kd.fi.fa.business.enums.lease;

public enum LeaseContractRentSettleStatus {
    /** 待计息 */
    A,
    /** 计息中 */
    B,
    /** 已计息 */
    C
}
