/*
 * Outcome of a logged fixed-asset operation (fa_operation_log.result holds the constant's name).
 */
package kd.fi.fa.business.enums.depre;

public enum FaOperationStatusEnum {
    SUCCESS
}
