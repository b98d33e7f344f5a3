/*
 * The business status of a real asset card. The card's bizstatus field stores the constant's
 * name, e.g. "DELETE" for a deleted card and "READY" for a card ready for use.
 */
package kd.fi.fa.business;

public enum BizStatusEnum {
    ADD,
    READY,
    CHG,
    CLEAR_ALL,
    CLEAR_PART,
    DISPATCH,
    SPLIT,
    TRANSFERING,
    DRAWBACKING,
    DEVALUE,
    DEPREADJUST,
    COLLECTING,
    MERGING,
    RESTARTING,
    DEPRE,
    COMBIN,
    SIGNED,
    DELETE
}
