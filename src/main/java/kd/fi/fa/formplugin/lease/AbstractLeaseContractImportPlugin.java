/*
 * Fills in the derived fields of a lease contract after each imported row is loaded into the form
 * model, then validates the row and attaches any errors to the import event. afterImportData
 * drives the work in a fixed order: common fields, then three hooks that subclasses may override,
 * then the abstract validate. Every derived value is written through a new IObjWrapper over the
 * same form model. As a result, each step sees the values that the earlier steps wrote.
 */
package kd.fi.fa.formplugin.lease;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.calc.DataModelWrapper;
import kd.fi.fa.business.calc.IObjWrapper;
import kd.fi.fa.business.lease.LeaseContractCal;
import kd.fi.fa.common.util.Fa;

/**
 * 租赁合同导入插件
 */
public abstract class AbstractLeaseContractImportPlugin extends AbstractBillPlugIn {
    protected static final Log logger = LogFactory.getLog(AbstractLeaseContractImportPlugin.class);

    /**
     * Validation runs last so that it checks the row after all defaults and derived values are in
     * place. Any cancel messages added by the earlier steps stay on the event and are not cleared
     * here.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        //step 1 填充默认字段信息
        this.fillCommonFields(e);
        //step 2 填充导入数据字段
        this.fillCustomFields();
        //step 3 根据初始化当前日期 设置系统切换日期
        this.fillSysSwitchDate(e);
        //step 4 设置核算期间
        this.fillAccountDate(e);

        //step 5 执行导入校验
        List<String> errorInfo = this.validate();

        //注：校验信息手动添加，需要同时执行e.setCancelMessages以及e.setCancel(true);

        if (!errorInfo.isEmpty()) {
            // The row number comes from the source data and falls back to 0 when the key is
            // missing. The cast assumes the stored value is an Integer.
            int rowNum = (int) e.getSourceData().getOrDefault("rowNum", 0);
            //合并该行已有的错误信息
            Map<Integer, List<String>> cancelMessages = e.getCancelMessages();
            // When the map already holds a list for this row, the new errors are appended to that
            // list itself. Otherwise the list returned by validate is used directly.
            List<String> msgList = cancelMessages.get(rowNum);
            if (msgList == null) {
                msgList = errorInfo;
            } else {
                msgList.addAll(errorInfo);
            }
            e.setCancelMessages(0, 0, msgList);
            e.setCancel(true);
            logger.info(String.format("lease contract import error: rowNum -> %s, msg -> %s", rowNum, msgList));
        }
    }

    /**
     * Each step derives one group of model fields through LeaseContractCal and runs in the order
     * listed. The discount rate is derived only when the import left it blank, so an imported rate
     * is kept. The daily discount rate is always recomputed afterwards from whichever rate ended
     * up in the model.
     */
    private void fillCommonFields(ImportDataEventArgs e) {
        this.setCurrencyAndSysSwitchDate(e);
        this.setLeaseMonths();
        this.setFreeLeaseMonths();
        this.setInitConfirmDate();
        this.setLeaseTermStartDate();
        this.setIsExempt(e);
        this.setTransitionPlan();
        this.setDepreMonths();

        Object discountRateObj = e.getSourceData().get("discountrate");
        if (discountRateObj == null || StringUtils.isBlank(discountRateObj.toString())) {
            this.setDiscountRate();
        }

        this.setDailyDiscountRate();
    }

    /**
     * Hook for subclass-specific field filling; it does nothing by default.
     */
    protected void fillCustomFields() {

    }

    protected void fillSysSwitchDate(ImportDataEventArgs e) {
    }

    protected void fillAccountDate(ImportDataEventArgs e) {
    }

    /**
     * Returns the validation messages for the current row, where an empty list means the row
     * passes. The result must not be null, because afterImportData calls isEmpty on it.
     */
    protected abstract List<String> validate();

    /**
     * Reads the fa_lease_init record of the model's org and always overwrites currency with its
     * base currency. The row is cancelled when the org is empty or no init record exists. The
     * switch date and status checks apply only when the form entity is fa_lease_contract_init.
     */
    private void setCurrencyAndSysSwitchDate(ImportDataEventArgs e) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            QFilter[] filters = new QFilter[]{new QFilter("org", "=", org.getPkValue())};
            DynamicObject leaseInit = QueryServiceHelper.queryOne("fa_lease_init", Fa.comma(new String[]{"basecurrency", "systemswitchday", "status"}), filters);
            if (leaseInit == null) {
                e.addCancelMessage(0, 0, ResManager.loadKDString("租赁初始化未设置，不允许新增合同。", "AbstractLeaseContractImportPlugin_0", "fi-fa-formplugin", new Object[0]));
                e.setCancel(true);
            } else {
                long baseCurrencyId = leaseInit.getLong("basecurrency");
                this.getModel().setValue("currency", baseCurrencyId);
                String status = leaseInit.getString("status");
                String entityName = this.getModel().getDataEntityType().getName();
                if ("fa_lease_contract_init".equals(entityName)) {
                    Date sysSwitchDate = leaseInit.getDate("systemswitchday");
                    if (sysSwitchDate == null) {
                        e.addCancelMessage(0, 0, ResManager.loadKDString("系统切换日未维护，请先维护租赁初始化中数据。", "AbstractLeaseContractImportPlugin_1", "fi-fa-formplugin", new Object[0]));
                        e.setCancel(true);
                    }
                    // The switch date is written even when it is null. In that case the cancel
                    // message above has already been added.
                    this.getModel().setValue("sysswitchdate", sysSwitchDate);

                    // An init status of C cancels the import of an initial contract.
                    if ("C".equals(status)) {
                        e.addCancelMessage(0, 0, ResManager.loadKDString("租赁初始化已启用，不能新增初始化租赁合同。", "AbstractLeaseContractImportPlugin_2", "fi-fa-formplugin", new Object[0]));
                        e.setCancel(true);
                    }
                }

            }
        } else {
            e.addCancelMessage(0, 0, ResManager.loadKDString("核算组织为空。", "AbstractLeaseContractImportPlugin_3", "fi-fa-formplugin", new Object[0]));
            e.setCancel(true);
        }
    }

    private void setLeaseMonths() {
        LeaseContractCal.setLeaseMonths(this.buildObjWrapper());
    }

    private void setFreeLeaseMonths() {
        LeaseContractCal.setFreeLeaseMonths(this.buildObjWrapper());
    }

    private void setInitConfirmDate() {
        LeaseContractCal.setInitConfirmDate(this.buildObjWrapper());
    }

    private void setLeaseTermStartDate() {
        LeaseContractCal.setLeaseTermStartDate(this.buildObjWrapper());
    }

    /**
     * Left protected so subclasses can replace it. The exemption flag is derived only when the
     * import supplied no value.
     */
    protected void setIsExempt(ImportDataEventArgs e) {
        Object isExempt = e.getSourceData().get("isexempt");
        if (isExempt == null || StringUtils.isBlank(isExempt.toString())) {
            LeaseContractCal.setIsExempt(this.buildObjWrapper());
        }
    }

    private void setTransitionPlan() {
        LeaseContractCal.setTransitionPlan(this.buildObjWrapper());
    }

    private void setDepreMonths() {
        LeaseContractCal.setDepreMonths(this.buildObjWrapper());
    }

    private void setDiscountRate() {
        LeaseContractCal.setDiscountRate(this.buildObjWrapper());
    }

    private void setDailyDiscountRate() {
        LeaseContractCal.setDailyDiscountRate(this.buildObjWrapper());
    }

    /**
     * Each call wraps the live form model, so values written through the wrapper land directly in
     * the model.
     */
    protected IObjWrapper buildObjWrapper() {
        return new DataModelWrapper(this.getModel());
    }
}
