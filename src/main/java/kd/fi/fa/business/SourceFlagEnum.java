/*
 * Where a physical card came from (the card's sourceflag holds the constant's name).
 */
package kd.fi.fa.business;

public enum SourceFlagEnum {
    /** 期初融资租赁合同 */
    INITLEASECONTRACT,
    /** 融资租赁合同 */
    LEASECONTRACT
}
