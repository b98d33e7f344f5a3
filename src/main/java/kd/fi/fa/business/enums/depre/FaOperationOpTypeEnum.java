/*
 * Kinds of fixed-asset operation recorded in the operation log (fa_operation_log.optype holds
 * the constant's name).
 */
package kd.fi.fa.business.enums.depre;

public enum FaOperationOpTypeEnum {
    /** 原始数据升级指引确认 */
    UPGRADEGUIDECONFIRM
}
