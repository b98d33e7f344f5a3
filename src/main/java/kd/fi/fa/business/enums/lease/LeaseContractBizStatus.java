/*
 * The business status of a lease contract (field bizstatus holds the constant's name): A normal,
 * B terminated, C being changed, D being partly terminated. Only a normal contract may be partly
 * terminated; every other status has its own reason.
 */
package kd.fi.fa.business.enums.lease;

import kd.bos.dataentity.resource.ResManager;

public enum LeaseContractBizStatus {
    /** 正常 */
    A,
    /** 已终止 */
    B,
    /** 变更中 */
    C,
    /** 部分终止中 */
    D;

    /**
     * 该业务状态不允许做租赁部分终止的原因
     */
    public static String getPartTerErrorMsg(String status) {
        if (B.name().equals(status)) {
            return ResManager.loadKDString("合同业务状态为已终止，不允许做租赁部分终止。", "LeaseContractBizStatus_0", "fi-fa-business");
        }
        if (C.name().equals(status)) {
            return ResManager.loadKDString("合同业务状态为变更中，不允许做租赁部分终止。", "LeaseContractBizStatus_1", "fi-fa-business");
        }
        if (D.name().equals(status)) {
            return ResManager.loadKDString("合同业务状态为部分终止中，不允许做租赁部分终止。", "LeaseContractBizStatus_2", "fi-fa-business");
        }
        return ResManager.loadKDString("合同业务状态不为正常，不允许做租赁部分终止。", "LeaseContractBizStatus_3", "fi-fa-business");
    }
}
