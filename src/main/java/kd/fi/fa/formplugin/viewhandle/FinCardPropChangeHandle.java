/*
 * Reacts to field edits on a financial asset card form, keeping its depreciation fields consistent
 * with each other and with the asset policy. A single shared instance is dispatched by
 * handlePropChange according to the changed field name. Choosing an asset category fills defaults
 * from the policy found for the asset book and the category's long number. Those defaults then
 * pass through the same depreciation-method routine that runs when the user picks a method, which
 * sets the units, the usage figures and which fields are visible or editable.
 */
package kd.fi.fa.formplugin.viewhandle;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.fi.fa.business.calc.FinCardCalc;
import kd.fi.fa.business.depreciation.DepreMethod;
import kd.fi.fa.business.finbd.policy.AssetPolicyEntryModel;
import kd.fi.fa.business.finbd.policy.AssetPolicyHelper;
import kd.fi.fa.common.util.Fa;

public class FinCardPropChangeHandle extends AbstractPropChangeHandle {

    /**
     * The holder class is only initialised on the first getInstance call, so the instance is
     * created lazily, and JVM class initialisation makes that creation happen once across threads.
     */
    private static class SingletonHolder {
        private static final FinCardPropChangeHandle INSTANCE = new FinCardPropChangeHandle();
    }

    public static FinCardPropChangeHandle getInstance(){
        return SingletonHolder.INSTANCE;
    }

    /**
     * The constructor is protected rather than private, so subclasses can still be created, while
     * callers in other packages go through getInstance.
     */
    protected FinCardPropChangeHandle(){

    }

    /**
     * Each branch reads the current values from the model and writes derived values back to it;
     * names that match no branch are ignored.
     */
    public void handlePropChange(String propName, ChangeData changeData, IDataModel model, IFormView view) {
        if ("assetcat".equals(propName)) {
            Object newValue = changeData.getNewValue();
            if (newValue == null) {
                // Clearing the category also locks decval, because without a category there is no
                // policy that allows impairment to be edited.
                clearFieldVal(model, "depremethod", "preusingamount", "workloadunit", "netresidualvalrate", "adddeprerule", "decval");
                view.setEnable(Boolean.FALSE, "decval");
            } else {
                fillDefaultValueByAssetPolicy(model, view);
            }
        } else if ("netresidualvalrate".equals(propName)) {
            //计提预计残值
            BigDecimal originalVal = (BigDecimal) model.getValue("originalval");
            BigDecimal netRate = (BigDecimal) model.getValue("netresidualvalrate");
            DynamicObject currency = (DynamicObject) model.getValue("basecurrency");
            // The form holds the residual rate as a fraction, while the calculation takes a
            // percentage: a policy rate of 5 is stored as 0.05 and passed here as 5.
            BigDecimal preResidualVal = FinCardCalc.calcPreResidualVal(originalVal, netRate.multiply(new BigDecimal("100")), currency);
            model.setValue("preresidualval", preResidualVal);
        } else if ("depremethod".equals(propName)) {
            //折旧方法值改变
            Object depreMethod = model.getValue("depremethod");
            if (depreMethod == null) {
                clearFieldVal(model, "usemonth", "preusingamount", "workloadunit", "adddeprerule");
                view.setEnable(Boolean.TRUE, "adddeprerule");
            } else {
                depreMethodPropChanged(view, model, (DynamicObject) depreMethod);
            }
        } else if ("capitdate".equals(propName)) {
            Date capitDate = (Date) model.getValue("capitdate");
            if (capitDate == null) {
                // Any date change keeps the current usemonth; only a cleared date resets it to 0,
                // and the line below then reads that value back.
                model.setValue("usemonth",0);
            }
            //资本化日期变更引起预计使用量变化
            DynamicObject depreMethod = (DynamicObject) model.getValue("depremethod");
            if (depreMethod != null) {
                String methodType = depreMethod.getString("type");
                if (DepreMethod.DAYDEPRE_SET.contains(methodType)) {
                    //日折旧
                    BigDecimal useDays = AssetPolicyHelper.calcDayDepreUseDay(capitDate, (Integer) model.getValue("usemonth"));
                    model.setValue("preusingamount", useDays);
                }
            }
        } else if ("usemonth".equals(propName)) {
            //预计使用量
            Integer useMonth = (Integer) changeData.getNewValue();
            DynamicObject depreMethod = (DynamicObject) model.getValue("depremethod");
            if (depreMethod != null) {
                String methodType = depreMethod.getString("type");
                if (DepreMethod.DAYDEPRE_SET.contains(methodType)) {
                    //日折旧
                    Date capitDate = (Date) model.getValue("capitdate");
                    // Days are recomputed only when there is a nonzero month count and a
                    // capitalisation date; in every other case the derived amount is cleared
                    // rather than left stale.
                    if(useMonth != null && useMonth != 0 && capitDate != null){
                        BigDecimal useDays = AssetPolicyHelper.calcDayDepreUseDay(capitDate, useMonth);
                        model.setValue("preusingamount", useDays);
                    }else{
                        //预计使用量
                        clearFieldVal(model, "preusingamount");
                    }
                }
            }
        } else if("isdepre".equals(propName)){
            Boolean isDepre = (Boolean) changeData.getNewValue();
            // Only switching depreciation on is handled; switching it off leaves the rule as it
            // is.
            if(Boolean.TRUE.equals(isDepre)){
                DynamicObject depreMethod = (DynamicObject) model.getValue("depremethod");
                if (depreMethod != null) {
                    String methodType = depreMethod.getString("type");
                    if (DepreMethod.DAYDEPRE_SET.contains(methodType)) {
                        //日折旧
                        model.setValue("adddeprerule", Long.valueOf("2395831382766254080"));
                    }
                }
            }

        }
    }

    /**
     * Sets units, visibility and editability first from the method type alone, then overlays
     * values from the asset policy when one exists. usemonth is reset to 0 up front so that a
     * month count from the previous method never carries over.
     */
    private void depreMethodPropChanged(IFormView view, IDataModel model, DynamicObject depreMethod) {
        String depreMethodType = depreMethod.getString("type");
        model.setValue("usemonth",0);//设置为0
        if (DepreMethod.DAYDEPRE_SET.contains(depreMethodType)) {
            //日折旧方法
            model.setValue("workloadunit", 2398056729196729344L);
            model.setValue("adddeprerule", Long.valueOf("2395831382766254080"));
            view.setVisible(Boolean.TRUE, "usemonth");
            view.setEnable(Boolean.FALSE, "workloadunit", "adddeprerule");
        } else if (DepreMethod.WORKLOAD.equals(depreMethodType)) {
            //工作量法
            model.setValue("workloadunit", null);
            view.setVisible(Boolean.FALSE, "usemonth");
            view.setEnable(Boolean.TRUE, "workloadunit", "adddeprerule");
        } else {
            model.setValue("workloadunit", 2398056813074420736L);
            view.setVisible(Boolean.FALSE, "usemonth");
            view.setEnable(Boolean.TRUE, "adddeprerule");
            view.setEnable(Boolean.FALSE, "workloadunit");
        }

        DynamicObject assetCat = (DynamicObject) model.getValue("assetcat");
        // With no category there is no policy to look up, so only the method-based settings above
        // apply.
        if(assetCat == null)
            return;
        String longNumber = assetCat.getString("longnumber");
        Long bookId = (Long) model.getValue(Fa.id("assetbook"));
        AssetPolicyEntryModel policyEntryModel = AssetPolicyHelper.getAssetPolicyEntryModelByBook(bookId, longNumber);
        if (policyEntryModel == null) {
            // Day-based methods keep the fixed rule assigned above; other methods lose their rule
            // because the policy has none to supply.
            if (!DepreMethod.DAYDEPRE_SET.contains(depreMethodType)) {
                //增加折旧规则
                clearFieldVal(model, "adddeprerule");
            }
            view.showTipNotification(String.format(ResManager.loadKDString("资产类别（财务）%s未维护资产政策。", "FinCardPropChangeHandle_1", "fi-fa-formplugin", new Object[0]), assetCat.getString("name")));
            return;
        }
        if (!DepreMethod.DAYDEPRE_SET.contains(depreMethodType)) {
            //增加折旧规则
            model.setValue("adddeprerule", policyEntryModel.getAddDepreRule());
        }
        if (DepreMethod.WORKLOAD.equals(depreMethodType)) {
            //工作量法
            model.setValue("workloadunit", policyEntryModel.getWorkloadUnitId());
            model.setValue("preusingamount", policyEntryModel.getPreUsingAmount());
        } else if (DepreMethod.DAYDEPRE_SET.contains(depreMethodType)) {
            //按日折旧法
            int useMonth = policyEntryModel.getPreUsingAmount().intValue();
            model.setValue("usemonth", useMonth);

            Date capitDate = (Date) model.getValue("capitdate");
            if(capitDate != null){
                BigDecimal useDays = AssetPolicyHelper.calcDayDepreUseDay(capitDate, useMonth);
                model.setValue("preusingamount", useDays);
            }else{
                // Without a capitalisation date the day count cannot be derived, so it is emptied.
                model.setValue("preusingamount", null);
            }
        } else {
            model.setValue("preusingamount", policyEntryModel.getPreUsingAmount());
        }
    }

    /**
     * Runs only when the category lookup finds a policy. Otherwise the existing card values are
     * left untouched.
     */
    private void fillDefaultValueByAssetPolicy(IDataModel model, IFormView view) {
        DynamicObject assetCategory = (DynamicObject) model.getValue("assetcat");
        if(assetCategory == null){
            return;
        }
        String longNumber = assetCategory.getString("longnumber");
        Long bookId = (Long) model.getValue(Fa.id("assetbook"));
        AssetPolicyEntryModel policyEntryModel = AssetPolicyHelper.getAssetPolicyEntryModelByBook(bookId, longNumber);
        if (policyEntryModel == null) {
            return;
        }
        //是否计提折旧
        model.setValue("isdepre", !policyEntryModel.getNoDepre());
        //折旧方法
        model.setValue("depremethod", policyEntryModel.getDepreMethod());
        //增加折旧规则
        model.setValue("adddeprerule", policyEntryModel.getAddDepreRuleId());
        //预计残值率
        model.setValue("netresidualvalrate", policyEntryModel.getResidualValueRate().divide(new BigDecimal("100")));

        // The method is read back from the model as a DynamicObject instead of using the policy
        // value directly, so the routine below gets the same type as a user edit.
        DynamicObject depremethod = (DynamicObject) model.getValue("depremethod");
        if (depremethod != null) {
            depreMethodPropChanged(view, model, depremethod);
        }

        //是否减值按资产政策控制
        if ("1".equals(policyEntryModel.getDevaluePolicy())) {
            view.setEnable(Boolean.FALSE, "decval");
            model.setValue("decval", BigDecimal.ZERO);
        } else {
            view.setEnable(Boolean.TRUE, "decval");
        }
    }

    /**
     * Sets each named field to null in order; an empty argument list changes nothing.
     */
    private void clearFieldVal(IDataModel model, String... fieldName) {
        for (String name : fieldName) {
            model.setValue(name, null);
        }
    }
}
