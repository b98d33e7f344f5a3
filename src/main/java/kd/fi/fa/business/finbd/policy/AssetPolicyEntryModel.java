/*
 * One row of a depreciation system's asset policy (fa_depresystem.assetpolicy_entry) as the card
 * forms use it. The row keeps its expected use (expectuse) in years; getPreUsingAmount turns it
 * into the card's expected usage for the row's method: months for day-based methods, the
 * workload itself for the workload method (type 5), otherwise periods (years × periods a year of
 * the book's period type).
 */
package kd.fi.fa.business.finbd.policy;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.business.depreciation.DepreMethod;

public class AssetPolicyEntryModel {

    private final DynamicObject row;

    private final int periodsPerYear;

    public AssetPolicyEntryModel(DynamicObject row, int periodsPerYear) {
        this.row = row;
        this.periodsPerYear = periodsPerYear;
    }

    /** 预计净残值率（%） */
    public BigDecimal getResidualValueRate() {
        return row.getBigDecimal("netresidualvalrate");
    }

    /** 不提折旧 */
    public boolean getNoDepre() {
        return row.getBoolean("nodepre");
    }

    public DynamicObject getDepreMethod() {
        return row.getDynamicObject("depremethod");
    }

    public Long getDepreMethodId() {
        return row.getLong("depremethod_id");
    }

    public DynamicObject getAddDepreRule() {
        return row.getDynamicObject("adddeprerule");
    }

    public Long getAddDepreRuleId() {
        DynamicObject rule = getAddDepreRule();
        return rule == null ? null : (Long) rule.getPkValue();
    }

    public long getClearDepreRuleId() {
        return row.getLong("cleardeprerule_id");
    }

    public DynamicObject getWorkloadUnit() {
        return row.getDynamicObject("workloadunit");
    }

    public Long getWorkloadUnitId() {
        DynamicObject unit = getWorkloadUnit();
        return unit == null ? null : (Long) unit.getPkValue();
    }

    /** 减值政策："1" 表示不允许减值 */
    public String getDevaluePolicy() {
        return row.getString("decpolicy");
    }

    /** 预计使用量：按日折旧为月数，工作量法为工作总量，其余为期间数。 */
    public BigDecimal getPreUsingAmount() {
        BigDecimal expectUse = row.getBigDecimal("expectuse");
        DynamicObject method = getDepreMethod();
        String type = method == null ? "" : method.getString("type");
        if (DepreMethod.DAYDEPRE_SET.contains(type)) {
            return expectUse.multiply(new BigDecimal(12));
        }
        if (DepreMethod.WORKLOAD.equals(type)) {
            return expectUse;
        }
        return expectUse.multiply(new BigDecimal(periodsPerYear));
    }
}
