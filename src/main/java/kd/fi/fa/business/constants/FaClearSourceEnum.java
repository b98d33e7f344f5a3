/*
 * Where an asset clearing bill comes from; the bill's clearsource field stores the constant's name.
 */
package kd.fi.fa.business.constants;

public enum FaClearSourceEnum {
    /** 手工新增 */
    ADDNEW,
    /** 由清理申请生成 */
    APPLY,
    /** 租赁终止 */
    LEASE_TERMINATION,
    /** 租赁部分终止 */
    LEASE_PARTTERMINATION
}
