/*
 * Checks a lease contract before it is saved. For an initial contract taken in by import: the
 * accounting org, asset unit, name and lease dates must be there, the lease must end after it
 * starts, it must have started before the system switch date (otherwise it is an ordinary
 * contract), and a contract that is not exempt needs a positive discount rate.
 */
package kd.fi.fa.business.validator.lease;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public class LeaseContractValidator {

    /**
     * 初始化租赁合同导入校验，返回错误信息（没有错误时为空列表）
     */
    public static List<String> validateInitContractForImport(DynamicObject contract) {
        List<String> errors = new ArrayList<>();
        if (contract.get("assetunit") == null) {
            errors.add(ResManager.loadKDString("资产组织为空。", "LeaseContractValidator_0", "fi-fa-business"));
        }
        String name = contract.getString("name");
        if (name == null || name.trim().isEmpty()) {
            errors.add(ResManager.loadKDString("合同名称为空。", "LeaseContractValidator_1", "fi-fa-business"));
        }
        Date start = contract.getDate("leasestartdate");
        Date end = contract.getDate("leaseenddate");
        if (start == null || end == null) {
            errors.add(ResManager.loadKDString("租赁开始日和租赁结束日不能为空。", "LeaseContractValidator_2", "fi-fa-business"));
        } else if (!end.after(start)) {
            errors.add(ResManager.loadKDString("租赁结束日必须晚于租赁开始日。", "LeaseContractValidator_3", "fi-fa-business"));
        }
        Date switchDate = contract.getDate("sysswitchdate");
        if (start != null && switchDate != null && !start.before(switchDate)) {
            errors.add(ResManager.loadKDString("初始化合同的租赁开始日必须早于系统切换日。", "LeaseContractValidator_4", "fi-fa-business"));
        }
        if (!contract.getBoolean("isexempt") && contract.getBigDecimal("discountrate").compareTo(BigDecimal.ZERO) <= 0) {
            errors.add(ResManager.loadKDString("非豁免合同的折现率必须大于0。", "LeaseContractValidator_5", "fi-fa-business"));
        }
        return errors;
    }
}
