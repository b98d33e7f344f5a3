/*
 * Drives the edit form of a lease partial-termination bill. When a lease contract is picked
 * through its F7 lookup, a chain of checks runs in a fixed order, and the first failure is shown
 * as a tip and the contract field is cleared. Changes to proportion, contract or effective date
 * recompute the clearing quantity, unit and lease-debt fields through LeasePartTerCalculator, or
 * blank them when an input is missing. The change-items lookup hides the assetamount item, and
 * after some operations the push flag is redisplayed or the clearing amounts are blanked.
 */
package kd.fi.fa.formplugin.lease.partter;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.enums.lease.LeaseContractBizStatus;
import kd.fi.fa.business.enums.lease.LeaseContractRentSettleStatus;
import kd.fi.fa.business.lease.partter.LeasePartTerCalculator;
import kd.fi.fa.business.lease.partter.TerClearBaseInfo;
import kd.fi.fa.business.lease.partter.TerLeaseInfo;
import kd.fi.fa.business.utils.FaFinCardUtil;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.utils.lease.FaLeasePartTerUtil;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

public class LeasePartTerminationEditPlugin extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit leaseContractCtrl = getControl("leasecontract");
        // The contract is checked only after an F7 pick, so a value set by other means does not
        // pass through checkSelectedLeaseContract here.
        leaseContractCtrl.addAfterF7SelectListener(this::afterContractF7Select);
        BasedataEdit changeItemsCtrl = getControl("changeitems");
        changeItemsCtrl.addBeforeF7SelectListener(this::setFilterBefChangeItemsF7);
    }

    private void afterContractF7Select(AfterF7SelectEvent event) {
        String checkResult = checkSelectedLeaseContract();
        if (!StringUtils.isEmpty(checkResult)) {
            this.getView().showTipNotification(checkResult);
            this.getModel().setValue("leasecontract", null);
        }
    }

    private void setFilterBefChangeItemsF7(BeforeF7SelectEvent evt) {
        // 变更项目中排除 assetamount
        List<QFilter> filters = evt.getCustomQFilters();
        // The filter goes into the event's own list, so it narrows only this lookup and keeps any
        // filters already added.
        filters.add(new QFilter("number", "!=", "assetamount"));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // All three inputs are read fresh from the model rather than from the event, so a change
        // to any one recomputes with the current values of the other two.
        if (propName.equals("proportion")
                || propName.equals("leasecontract")
                || propName.equals("effectivedate")) {
            BigDecimal proportion = (BigDecimal) this.getModel().getValue("proportion");
            DynamicObject leaseContract = (DynamicObject) this.getModel().getValue("leasecontract");
            Date effectiveDate = (Date) this.getModel().getValue("effectivedate");

            // 部分终止比例/合同/生效日期变化时，重新计算终止信息
            this.updateTerInfo(proportion, leaseContract, effectiveDate);
        }
    }

    /**
     * 校验选择的租赁合同是否允许做部分终止
     * @return String: 提示信息，校验通过时为 null
     */
    private String checkSelectedLeaseContract() {
        // With no contract selected every check is skipped and null is returned, so an empty field
        // never produces a tip.
        DynamicObject leaseContract = (DynamicObject) getModel().getValue("leasecontract");
        if (leaseContract != null) {
            // 1) 合同所属组织须存在租赁初始化
            DynamicObject org = leaseContract.getDynamicObject("org");
            // The contract's organisation must have a lease initialisation, because the later date
            // check uses that record's current period.
            DynamicObject leaseInit = FaUtils.loadLeaseInitByOrgId(org.getLong("id"));
            if (leaseInit == null) {
                return ResManager.loadKDString("选择的资产组织不存在租赁初始化，请检查。", "LeasePartTerminationEditPlugin_9", "fi-fa-formplugin");
            }
            Date endDate = leaseInit.getDate(Fa.dot("curperiod", "enddate"));
            Date accountDate = leaseContract.getDate("accountdate");

            // 2) 记账日期不大于租赁初始化当前期间的结束日期
            if (DateUtil.compareShortDate(accountDate, endDate) > 0) {
                return ResManager.loadKDString("租赁合同的记账日期大于租赁初始化当前期间，不能做租赁部分终止。",
                        "LeasePartTerminationEditPlugin_0", "fi-fa-formplugin");
            }
            // 3) 合同豁免为是时不允许做部分终止
            if (leaseContract.getBoolean("isexempt")) {
                return ResManager.loadKDString("合同豁免为是，不允许做租赁部分终止。",
                        "LeasePartTerminationEditPlugin_1", "fi-fa-formplugin");
            }
            // 4) 校验合同计息状态不为待计息
            if (!LeaseContractRentSettleStatus.C.name().equals(leaseContract.getString("rentsettlestatus"))) {
                return ResManager.loadKDString("合同计息状态为待计息，不允许做租赁部分终止。",
                                "LeasePartTerminationEditPlugin_2", "fi-fa-formplugin");
            }
            // 业务状态为 A 才允许做部分终止，否则提示对应原因
            if (!LeaseContractBizStatus.A.name().equals(leaseContract.getString("bizstatus"))) {
                // Every bizstatus other than A is rejected, and the message comes from the enum
                // for the actual status, so each status gets its own reason.
                return LeaseContractBizStatus.getPartTerErrorMsg(leaseContract.getString("bizstatus"));
            }

            // 5) 合同存在下推标识为待下推的租赁变更单时，提示先下推
            QFilter leaseChangeBillFilter = new QFilter("pushstatus", "=", "A");
            // 合同
            long leaseContractId = leaseContract.getLong("id");
            QFilter idFilter = new QFilter("leasecontract", "=", leaseContractId);
            // 未下推的变更单
            DynamicObjectCollection notPushedChangeBills = QueryServiceHelper.query("fa_lease_change_bill", "billno", new QFilter[]{leaseChangeBillFilter, idFilter});
            if (CollectionUtils.isNotEmpty(notPushedChangeBills)) {
                // All pending bill numbers are joined with commas, so bills BG001 and BG002
                // produce "BG001,BG002" in the message.
                String notPushedChangeBillNos = notPushedChangeBills.stream().map(changebill -> changebill.getString("billno")).collect(Collectors.joining(","));
                return String.format(ResManager.loadKDString("租赁变更单“%s”下推标识为待下推，请先下推。",
                        "LeasePartTerminationEditPlugin_3", "fi-fa-formplugin"), notPushedChangeBillNos);
            }

            // 6) 合同已有部分终止单时，校验其清理单及变更单的下推标识
            QFilter leaseContractFilter = new QFilter("leasecontract", "=", leaseContractId);
            // Only the single partial-termination bill returned for this contract is examined.
            DynamicObject leasePartTer = FaLeasePartTerUtil.getLeasePartTer(leaseContractFilter);
            if (leasePartTer != null) {
                String billNo = leasePartTer.getString("billno");

                // 6.1) 清理单下推标识为待下推
                String clrPushStatus = leasePartTer.getString("clrpushstatus");
                // The clearing-bill flag is checked before the change-bill flag, so when both are
                // pending only the clearing bill is reported.
                if ("A".equals(clrPushStatus)) {
                    return String.format(ResManager.loadKDString("租赁部分终止单“%s”清理单下推标识为待下推，请先下推。",
                            "LeasePartTerminationEditPlugin_4", "fi-fa-formplugin"), billNo);
                }

                // 6.2) 变更单下推标识为待下推
                String changeBillPushStatus = leasePartTer.getString("pushstatus");
                if ("A".equals(changeBillPushStatus)) {
                    return String.format(ResManager.loadKDString("租赁部分终止单“%s”变更单下推标识为待下推，请先下推。",
                            "LeasePartTerminationEditPlugin_5", "fi-fa-formplugin"), billNo);
                }
            }

            // The real card is matched on the contract id as srcbillid, and only rows whose isbak
            // is false count.
            QFilter[] realCardFilters = new QFilter[]{
                    new QFilter("srcbillid", "=", leaseContractId),
                    new QFilter("isbak", "=", Boolean.FALSE)
            };

            // 7)合同未下推生成实物卡片，不允许做部分终止。
            String realCardSelectFields = Fa.comma("masterid", "org", "number");
            DynamicObject realCard = QueryServiceHelper.queryOne("fa_card_real", realCardSelectFields, realCardFilters);
            if (realCard == null) {
                return ResManager.loadKDString("合同未下推生成卡片，不允许部分终止。", "LeasePartTerminationEditPlugin_6", "fi-fa-formplugin");
            }

            // 8) 合同下推生成的实物卡片，未生成财务卡片或财务卡片未审核，不允许做部分终止。
            DynamicObject finCard = FaFinCardUtil.getLatestFinCard(realCard.getLong("org"), realCard.getString("number"), "billstatus");
            if (finCard == null) {
                return ResManager.loadKDString("合同下推的实物卡片未生成财务卡片，不允许部分终止。", "LeasePartTerminationEditPlugin_7", "fi-fa-formplugin");
            } else {
                String billStatus = finCard.getString("billstatus");
                // Only status C passes; a saved or submitted card is rejected with the not-audited
                // message.
                if (!BillStatus.C.name().equals(billStatus)) {
                    return ResManager.loadKDString("合同下推的财务卡片未审核，不允许部分终止。", "LeasePartTerminationEditPlugin_8", "fi-fa-formplugin");
                }
            }
        }

        // Null means every rule passed; callers test the result with StringUtils.isEmpty.
        return null;
    }

    private void updateTerInfo(BigDecimal proportion, DynamicObject leaseContract, Date effectiveDate) {
        // A missing proportion or contract leaves nothing to compute, so the base card fields,
        // including currency, and all six lease-debt fields are blanked.
        if (proportion == null || leaseContract == null) {
            resetTerCardBaseInfo();
            resetTerLeaseInfo();
            return;
        }

        // 按部分终止比例计算清理数量及计量单位
        updateTerCardInfo(proportion, leaseContract);

        // 生效日期为空时清空租赁负债信息，否则按比例计算
        if (effectiveDate == null) {
            resetTerLeaseInfo();
        } else {
            updateTerLeaseInfo(proportion, leaseContract, effectiveDate);
        }
    }

    private void updateTerCardInfo(BigDecimal proportion, DynamicObject leaseContract) {
        // A null result blanks only the clearing amount fields; clearqty and measureunit keep
        // whatever they held before.
        TerClearBaseInfo terClearBaseInfo = LeasePartTerCalculator.getTerClearBaseInfo(leaseContract, proportion);
        if (terClearBaseInfo == null) {
            resetTerCardAmountInfo();
            return;
        }

        // 清理数量
        BigDecimal clearQty = terClearBaseInfo.getClearQty();
        this.getModel().setValue("clearqty", clearQty);
        // 实物数量为1时清理数量不可编辑
        BigDecimal realQty = terClearBaseInfo.getRealQty();
        // compareTo ignores scale, so a real quantity of 1.00 disables the field just as 1 does,
        // while 3 leaves it editable for the user to adjust.
        this.getView().setEnable(realQty.compareTo(BigDecimal.ONE) != 0, "clearqty");
        // 计量单位
        Object unit = terClearBaseInfo.getUnit();
        this.getModel().setValue("measureunit", unit);
    }

    private void updateTerLeaseInfo(BigDecimal proportion, DynamicObject leaseContract, Date effectiveDate) {
        // A null result blanks all six lease-debt fields instead of leaving values computed from
        // earlier inputs.
        TerLeaseInfo terLeaseInfo = LeasePartTerCalculator.calcTerLeaseInfo(proportion, leaseContract, effectiveDate);
        if (terLeaseInfo == null) {
            resetTerLeaseInfo();
            return;
        }

        // Original amount, present value and unconfirmed finance cost are written first, then
        // their three balances, each straight from the calculator.
        this.getModel().setValue("leasedebtorigin", terLeaseInfo.getLeaseDebtOrigin());
        this.getModel().setValue("leasedebtpresent", terLeaseInfo.getLeaseDebtPresent());
        this.getModel().setValue("noconfirmfincost", terLeaseInfo.getNoConfirmFinCost());
        this.getModel().setValue("leasedebtoriginbal", terLeaseInfo.getLeaseDebtOriginBal());
        this.getModel().setValue("leasedebtpresentbal", terLeaseInfo.getLeaseDebtPresentBal());
        this.getModel().setValue("noconfirmfincostbal", terLeaseInfo.getNoConfirmFinCostBal());
    }

    /**
     * Called only from updateTerInfo when proportion or contract is missing; currency is cleared
     * here although the update path never sets it.
     */
    private void resetTerCardBaseInfo() {
        this.getModel().setValue("clearqty", null);
        this.getModel().setValue("measureunit", null);
        this.getModel().setValue("currency", null);
    }

    /**
     * Shared by the null-calculator case of updateTerCardInfo and by the unsubmit branch of
     * afterDoOperation.
     */
    private void resetTerCardAmountInfo() {
        this.getModel().setValue("clrassetvalue", null);
        this.getModel().setValue("clraddupdepre", null);
        this.getModel().setValue("clrdecval", null);
        this.getModel().setValue("clrnetamount", null);
        this.getModel().setValue("clrpreresidualval", null);
    }

    /**
     * Blanks the same six fields that updateTerLeaseInfo writes, keeping the two methods in step.
     */
    private void resetTerLeaseInfo() {
        this.getModel().setValue("leasedebtorigin", null);
        this.getModel().setValue("leasedebtpresent", null);
        this.getModel().setValue("noconfirmfincost", null);
        this.getModel().setValue("leasedebtoriginbal", null);
        this.getModel().setValue("leasedebtpresentbal", null);
        this.getModel().setValue("noconfirmfincostbal", null);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Generating or deleting the clearing bill changes the clearing push flag, so that one
        // field is redisplayed to show its current value.
        if ("generateclearbill".equals(operateKey) || "deleteclearbill".equals(operateKey)) {
            this.getView().updateView("clrpushstatus");
        } else if ("unsubmit".equals(operateKey)) {
            // 撤销提交后，清空清理金额
            resetTerCardAmountInfo();
        }
    }
}
