/*
 * What an operation log row is written with: the bill it is about (entity, org, book, period,
 * bill id and number), a description and the kind of operation.
 */
package kd.fi.fa.business.po;

import kd.fi.fa.business.enums.depre.FaOperationOpTypeEnum;

/**
 * Immutable holder of the bill context of one operation log row. All fields are final and are set
 * once by the constructor. FaOperationLogUtils.insertOperationLog copies each of them into the row
 * and stores opType as its enum name. The class checks none of its arguments, so any of them may
 * be null; a null opType is written as a null optype.
 */
public class FaOperationLogInsertPo {

    private final String entity;
    private final Long orgId;
    private final Long assetBookId;
    private final Long periodId;
    private final Long billId;
    private final String billNo;
    private final String description;
    /**
     * Kept as the enum constant; the log row stores only its name.
     */
    private final FaOperationOpTypeEnum opType;

    public FaOperationLogInsertPo(String entity, Long orgId, Long assetBookId, Long periodId, Long billId, String billNo,
                                  String description, FaOperationOpTypeEnum opType) {
        this.entity = entity;
        this.orgId = orgId;
        this.assetBookId = assetBookId;
        this.periodId = periodId;
        this.billId = billId;
        this.billNo = billNo;
        this.description = description;
        this.opType = opType;
    }

    public String getEntity() {
        return entity;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getAssetBookId() {
        return assetBookId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getBillId() {
        return billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getDescription() {
        return description;
    }

    public FaOperationOpTypeEnum getOpType() {
        return opType;
    }
}
