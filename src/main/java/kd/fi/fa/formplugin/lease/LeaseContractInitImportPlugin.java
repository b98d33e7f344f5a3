/*
 * Supplies initial-contract rules to the shared lease contract import. Validation runs the
 * initial-contract import check on the model's data entity, and an empty account date in the
 * imported row is filled from the initial confirmation date.
 */
package kd.fi.fa.formplugin.lease;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.fi.fa.business.calc.IObjWrapper;
import kd.fi.fa.business.validator.lease.LeaseContractValidator;

/**
 * 租赁合同初始化，导入插件
 */
public class LeaseContractInitImportPlugin extends AbstractLeaseContractImportPlugin {
    @Override
    protected void setIsExempt(ImportDataEventArgs e) {
        super.setIsExempt(e);
    }

    @Override
    protected List<String> validate() {
        DynamicObject leaseContract = this.getModel().getDataEntity();
        return LeaseContractValidator.validateInitContractForImport(leaseContract);
    }

    /**
     * 填充记账日期字段
     * 初始化导入合同，未填时取初始确认日期
     */
    @Override
    protected void fillAccountDate(ImportDataEventArgs e) {
        Object accountDate = e.getSourceData().get("accountdate");
        // A null value, or one whose text is blank, counts as unfilled. If initconfirmdate is also
        // empty, the account date stays unset.
        if (accountDate == null || StringUtils.isBlank(accountDate.toString())) {
            IObjWrapper iObjWrapper = buildObjWrapper();
            Object initConfirmDateObj = iObjWrapper.getValue("initconfirmdate");
            if (initConfirmDateObj != null) {
                iObjWrapper.setValue("accountdate", (Date)initConfirmDateObj);
            }
        }
    }


}
