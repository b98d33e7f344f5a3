/*
 * When depreciation rules take effect for a depreciation policy row (the combo depreeffect; the
 * combo values are the enum names).
 */
package kd.fi.fa.business;

public enum DepreEffectEnum {
    /** 新增及清理均按规则生效 */
    NEW_AND_CLEAR
}
