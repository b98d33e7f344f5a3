/*
 * Form plugin for an engineering acceptance bill that records assets either as additions or as
 * changes, chosen by the businesstype field ("0" add, "1" change). registerListener narrows the
 * organization, asset unit, department, real card and cost center selectors. afterBindData sets
 * the base currency and shows the entry panel that matches the business type. propertyChanged
 * recomputes row totals, fills units and profit centers, checks selected cards and asks for
 * confirmation before a business type switch; confirmCallBack then clears the other entry or
 * reverts the switch. The changeFlag field links these two handlers.
 */
package kd.fi.fa.formplugin;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaProfitCenterUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaF7CostCenterUtils;
import kd.fi.fa.utils.FaF7DeptUtils;
import kd.fi.fa.utils.FaFormPermissionUtil;
import kd.fi.fa.utils.FaQFilter;
import kd.fi.fa.utils.FaTransferUtils;

/**
 * 工程验收单
 *
 */
public class FaEngineerBillEditPlugin extends FaBillBaseFormPlugin {

    /**
     * "0" means the next businesstype change must be confirmed. After Cancel, confirmCallBack sets
     * "1" just before writing back the old value, and propertyChanged resets it to "0" on seeing
     * that write-back instead of asking again.
     */
    private String changeFlag = "0";

    public FaEngineerBillEditPlugin() {
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain");

        // Asset unit choices are narrowed by permission for this page and the fa_engineeringbill
        // entity.
        BasedataEdit assetunit = this.getView().getControl("assetunit");
        assetunit.addBeforeF7SelectListener(
                evt->FaFormPermissionUtil.beforeAssetUnitSelectV2(this.getView().getPageId(), evt, "fa_engineeringbill"));

        OrgEdit orgF7 = getControl("org");
        if (null != orgF7) {
            // Only leaf organizations are offered, and the listener also filters them by the asset
            // unit in the model.
            orgF7.setIsOnlyDisplayOrgLeaves(true);
            orgF7.addBeforeF7SelectListener(evt -> FaF7DeptUtils.orgDelegateAssetUnit(evt,getModel()));
        }
        registerDept("new_usedepartment");
        registerDept("mgtdept");
        BasedataEdit realCardF7 = getControl("realcardid");
        if (null != realCardF7) {
            realCardF7.addBeforeF7SelectListener(this::beforeF7RealCardSelect);
        }
        BasedataEdit costCenter = getControl("costcentrer");
        // The cost center filter uses the organization in the model when the selector opens.
        costCenter.addBeforeF7SelectListener(
                evt->FaF7CostCenterUtils.beforeCostCenterSelect(evt,(DynamicObject) getModel().getValue("org")));
    }

    /**
     * Adds a single-select department selector filtered by organization and asset unit. Both
     * values are read from the model each time the selector opens.
     */
    private void registerDept(String deptField) {
        BasedataEdit  dept = getControl(deptField);
        dept.addBeforeF7SelectListener((evt) -> {
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            DynamicObject assetUnit = (DynamicObject)this.getModel().getValue("assetunit");
            FaF7DeptUtils.beforeDeptSelect(evt, org, assetUnit);
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.setMultiSelect(Boolean.FALSE);
        });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
    }

    @Override
    public void afterCreateNewData(EventObject eventobject) {
        super.afterCreateNewData(eventobject);
        // Leaves billno empty on a new bill after the base initialisation has run.
        this.getModel().setValue("billno",null);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        Long[] billId = new Long[]{(Long)model.getValue("id")};
        // If the conversion tracker records any source bill for this bill, the business type is
        // disabled so it cannot be switched.
        Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills("fa_engineeringbill", billId);
        if (sourceBills.size() > 0) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"businesstype"});
        }

        // The base currency is recomputed from the model on every bind, and again in
        // propertyChanged whenever org changes.
        Object currencyPk = FaTransferUtils.getBaseCurrencyPK(model);
        model.setValue("basecurrency", currencyPk);

        //新增是0，变更是1
        if ("0".equals(model.getValue("businesstype"))){
            this.getView().setVisible(Boolean.FALSE, new String[]{"assetsinfo_detailchange"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"assetsinfo_detailadd"});
        }else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"assetsinfo_detailadd"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"assetsinfo_detailchange"});
        }
        // Whether the profit center in the add entry can be edited depends on the org field.
        FaProfitCenterUtils.setProfitCenterEnable(this.getView(), "org", true, Fa.dot(new String[]{"assetsentryadd", "profitcenter"}));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        IDataModel model = this.getModel();
        // The row index of the first change is used by the amount and unit branches to address the
        // changed entry row.
        int entryCurrentRowIndex = e.getChangeSet()[0].getRowIndex();
        // Any of the four amount fields leads to the row total; every other property is handled by
        // the branches inside.
        if (!"constractamount".equals(propertyName) && !"materialamount".equals(propertyName) && !"equipmentamount".equals(propertyName) && !"otheramount".equals(propertyName)) {
            if ("new_assetcat".equals(propertyName)) {
                this.setUnit(model, entryCurrentRowIndex);
            } else if ("businesstype".equals(propertyName)) {
                if ("0".equals(this.changeFlag)){
                    //新增是0，变更是1
                    if ("0".equals(model.getValue("businesstype"))){
                        // The confirm only asks the question. confirmCallBack clears entries or
                        // reverts the value, keyed "add" or "change" after the new type.
                        this.getView().showConfirm(ResManager.loadKDString("切换业务类型将清空分录数据，请确认是否切换。","FaEngineerBillEditPlugin_0","fi-fa-formplugin",new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("add", this));
                    }else {
                        this.getView().showConfirm(ResManager.loadKDString("切换业务类型将清空分录数据，请确认是否切换。","FaEngineerBillEditPlugin_0","fi-fa-formplugin",new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("change", this));
                    }
                } else {
                    // 取消切换后回写的值不再确认，之后的切换恢复确认
                    this.changeFlag = "0";
                }
            }else if ("realcardid".equals(propertyName)){
                ChangeData changeData = e.getChangeSet()[0];
                int index = changeData.getRowIndex();
                DynamicObject card = (DynamicObject) model.getValue("realcardid", index);
                if (card != null) {
                    Set<Long> cardIds = new HashSet<>(1);
                    cardIds.add(card.getLong("id"));
                    // A non-empty message from the card status check means the card is rejected:
                    // the row's card is cleared, the message is shown and the bizdate step is
                    // skipped.
                    String msg = FaUtils.checkRealCardBizStatus(cardIds);
                    if (!msg.isEmpty()) {
                        model.setValue("realcardid", null, index);
                        this.getView().showErrorNotification(msg);
                        return;
                    }
                }
                // The second-to-last argument is true only when the form was opened to add a new
                // bill.
                FaBizUtils.setDate(this.getView(), "bizdate", (DateEdit)this.getControl("bizdate"), false, this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW), entryCurrentRowIndex);
            }
            else if ("org".equals(propertyName)) {
                Object currencyPk = FaTransferUtils.getBaseCurrencyPK(model);
                model.setValue("basecurrency", currencyPk);
            }else if ("costcentrer".equals(propertyName)) {//成本中心
                ChangeData changeData = e.getChangeSet()[0];
                DynamicObject costCenter = (DynamicObject) changeData.getNewValue();
                if (costCenter == null) {
                    return;
                }

                int rowIndex = changeData.getRowIndex();
                Object value = getModel().getValue("profitcenter", rowIndex);
                long orgId = getModel().getDataEntity().getLong(Fa.id("org"));
                // The cost center's profit center is copied only when the row has none yet and the
                // bill's organization has profit centers enabled, as cached in the page cache. A
                // cleared cost center changes nothing.
                if ( value == null && FaProfitCenterUtils.getOrgOpenProfitCenter4PageCache(getPageCache(), orgId)) {
                    getModel().setValue("profitcenter", costCenter.getDynamicObject("profitcenter"), rowIndex);
                }
            }
        } else {
            this.updatetotalAmt(entryCurrentRowIndex, model);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        IDataModel model = this.getModel();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        //切换时选择是，清空对应数据
        if ("add".equals(callBackId)) {
            // Cancel restores the previous type "1", with changeFlag set first so the resulting
            // property change is not confirmed again. OK swaps the panels and deletes the change
            // entry, keeping only the add rows.
            if ("Cancel".equals(messageBoxClosedEvent.getResultValue())) {
                changeFlag = "1";
                this.getModel().setValue("businesstype", "1");
            }else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"assetsinfo_detailchange"});
                getView().setVisible(Boolean.TRUE, new String[]{"assetsinfo_detailadd"});
                model.deleteEntryData("assetsentrychange");
            }

        }else if ("change".equals(callBackId)) {

            // Mirror of the add case: Cancel restores "0", and OK shows the change panel and
            // deletes the add entry.
            if ("Cancel".equals(messageBoxClosedEvent.getResultValue())) {
                changeFlag = "1";
                this.getModel().setValue("businesstype", "0");
            }else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"assetsinfo_detailadd"});
                getView().setVisible(Boolean.TRUE, new String[]{"assetsinfo_detailchange"});
                model.deleteEntryData("assetsentryadd");
            }
        }
    }


    private void beforeF7RealCardSelect(BeforeF7SelectEvent evt){
        FaQFilter.realCardQFilter(getModel(), evt);
    }

    // 金额合计
    private void updatetotalAmt(int entryCurrentRowIndex, IDataModel model) {
        // Missing amounts count as zero. Contract 100, material 20, equipment empty and other 5
        // give a total of 125, written to totalamount on the same row as the string "125".
        BigDecimal constractAmount = getAmountValue(model.getValue("constractamount", entryCurrentRowIndex));
        BigDecimal materialAmount = getAmountValue(model.getValue("materialamount", entryCurrentRowIndex));
        BigDecimal equipmentAmount = getAmountValue(model.getValue("equipmentamount", entryCurrentRowIndex));
        BigDecimal otherAmount = getAmountValue(model.getValue("otheramount", entryCurrentRowIndex));

        BigDecimal totalAmount = constractAmount.add(materialAmount).add(equipmentAmount).add(otherAmount);
        this.getModel().setValue("totalamount", totalAmount.toString(), entryCurrentRowIndex);
    }

    private BigDecimal getAmountValue(Object value) {
        // The value is parsed from its text form; null gives zero.
        return value != null ? new BigDecimal(value.toString()) : BigDecimal.ZERO;
    }

    private void setUnit(IDataModel model, int index) {
        DynamicObject assetCat = (DynamicObject)model.getValue("new_assetcat", index);
        // Nothing changes if the category is empty or has no unit, so an existing new_unit value
        // stays.
        if (null == assetCat || null == assetCat.getDynamicObject("unit")) {
            return;
        }
        // The unit's primary key is written to new_unit on the same row.
        model.setValue("new_unit", assetCat.getDynamicObject("unit").getPkValue(), index);
    }
}
