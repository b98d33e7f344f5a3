/*
 * Detailed business types that ask which cards are usable: REAL_FIN_CHG is a business that changes
 * both the real and the financial card (clearing, merging).
 */
package kd.fi.fa.business.enums;

public enum BusyTypeDetailEnum {
    /** 实物与财务变动 */
    REAL_FIN_CHG
}
