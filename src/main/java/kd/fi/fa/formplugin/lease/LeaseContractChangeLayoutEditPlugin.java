/*
 * Configures a lease contract form shown as one side of a change comparison, driven by custom show
 * parameters. Before binding, it may fill the asset unit and org of an empty bill and labels the
 * panel as before or after. It then locks fields: the before side only disables the conentpanel
 * body. The after side disables every entity property plus the payment rule controls, then, while
 * the change bill is in status A, re-enables the fields in changeFields and their related
 * controls. Status B hides three lease liability fields, and closing the form releases the mutex
 * held for the view.
 */
package kd.fi.fa.formplugin.lease;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.control.Label;
import kd.bos.form.operate.MutexHelper;

public class LeaseContractChangeLayoutEditPlugin extends AbstractBillPlugIn {
    protected static final String PARAM_TYPE = "type"; //bef-变更前 aft-变更后
    protected static final String PARAM_CHANGE_FIELDS = "changeFields"; //变更单表头字段
    protected static final String PARAM_CHANGE_BILL_STATUS = "changeBillStatus"; //变更单状态 A-暂存 B-已提交
    protected static final String PARAM_ASSET_UNIT_TO_SHOW = "assetUnitToShow"; //传入资产单位,用于判空时填入表头
    protected static final String PARAM_ORG_TO_SHOW = "orgToShow"; //传入主组织,用于判空时填入表头

    protected static final String TYPE_BEF = "bef";
    protected static final String TYPE_AFT = "aft";

    private static final String TITLE_LAB = "titlelab";

    /**
     * Maps an entry key to extra controls that are locked with all fields on the after side and
     * unlocked together when that key appears in changeFields.
     */
    private static final Map<String, List<String>> RELATIVE_CONTROL = new HashMap<>(4);

    static {
        // 付款规则分录相关控件
        List<String> ruleEntryRelativeControl = new ArrayList<>(5);
        ruleEntryRelativeControl.add("advconbaritemap");
        ruleEntryRelativeControl.add("advconbaritemap1");
        ruleEntryRelativeControl.add("advconbaritemap2");
        ruleEntryRelativeControl.add("advconbaritemap3");
        ruleEntryRelativeControl.add("generatepayplan");

        // payruleentryentity is the only key, so unlocking the payment rule entry also re-enables
        // its four toolbar items and generatepayplan.
        RELATIVE_CONTROL.put("payruleentryentity", ruleEntryRelativeControl);


    }


    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);

        // Tells the framework not to fire the after-create-new-data event for this form's new
        // data.
        e.setFireAfterCreateNewData(false);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // The steps run in a fixed order. Locking must come before unlocking, because
        // setUnLockFields re-enables a subset of what setLockFields disabled; the reverse order
        // would leave every field locked.
        setOrgForEmptyBill();

        // 设置标题
        setTitleLab();


        // 根据类型锁定字段
        setLockFields();
        // 根据之前设置的不锁 解锁
        setUnLockFields();

        // 已提交时隐藏租赁负债关联字段
        setInVisibleFields();
    }

    /**
     * 释放业务申请锁
     */
    @Override
    public void destory() {
        // Releases the mutex tied to this view before the base teardown runs.
        MutexHelper.release(this.getView());
        super.destory();
    }


    private void setOrgForEmptyBill() {
        String assetUnitToShow = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_ASSET_UNIT_TO_SHOW);
        String orgToShow = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_ORG_TO_SHOW);

        // Both parameters must be non-blank, and each is parsed with Long.valueOf. A value of 100
        // sets id 100, while a non-numeric value throws NumberFormatException.
        if (StringUtils.isNotBlank(assetUnitToShow) && StringUtils.isNotBlank(orgToShow)) {
            // The two writes are bracketed by beginInit and endInit, which marks them as model
            // initialisation rather than user edits.
            this.getModel().beginInit();

            this.getModel().setValue("assetunit", Long.valueOf(assetUnitToShow));
            this.getModel().setValue("org", Long.valueOf(orgToShow));

            this.getModel().endInit();
        }
    }

    private void setTitleLab() {
        String type = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_TYPE);
        // Without a type the label keeps its designed text; a type other than bef or aft also
        // changes nothing.
        if (StringUtils.isBlank(type)) {
            return;
        }

        Label titleLab = this.getView().getControl(LeaseContractChangeLayoutEditPlugin.TITLE_LAB);
        if (LeaseContractChangeLayoutEditPlugin.TYPE_BEF.equals(type)) {
            titleLab.setText(ResManager.loadKDString("变更前", "LeaseContractChangeLayoutEditPlugin_0", "fi-fa-formplugin", new Object[0]));
        } else if (LeaseContractChangeLayoutEditPlugin.TYPE_AFT.equals(type)) {
            titleLab.setText(ResManager.loadKDString("变更后", "LeaseContractChangeLayoutEditPlugin_1", "fi-fa-formplugin", new Object[0]));
        }
    }


    private void setLockFields() {
        String type = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_TYPE);
        // The before side is made read-only as a whole panel. It skips the per-field locking and
        // the related controls, and setUnLockFields also returns early for it.
        if (LeaseContractChangeLayoutEditPlugin.TYPE_BEF.equals(type)) {
            // 锁表体
            this.getView().setEnable(false, "conentpanel");
            return;
        }
        // 全部锁
        String[] lockFields = this.getModel().getDataEntityType().getProperties().stream().map(IMetadata::getName).toArray(String[]::new);
        this.getView().setEnable(false, lockFields);

        // 锁组件控件
        lockRelativeControl();

    }

    private void lockRelativeControl() {

        // Gathers the control keys of all RELATIVE_CONTROL entries into one list; with only
        // payruleentryentity registered, that list is its five controls.
        List<String> allRelativeControl = null;
        for (List<String> controls : LeaseContractChangeLayoutEditPlugin.RELATIVE_CONTROL.values()) {
            if (allRelativeControl == null) {
                allRelativeControl = controls;
                continue;
            }
            allRelativeControl.addAll(controls);
        }
        // The list stays null only when the map is empty, in which case nothing is disabled.
        if (allRelativeControl != null) {
            this.getView().setEnable(false, allRelativeControl.toArray(new String[0]));
        }
    }

    private void setUnLockFields() {

        String type = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_TYPE);
        if (LeaseContractChangeLayoutEditPlugin.TYPE_BEF.equals(type)) {
            return;
        }
        // 不处于  暂存状态
        String changeBillStatus = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_CHANGE_BILL_STATUS);
        // Compared with BillStatus.A.name(). A missing parameter or any other status, such as B,
        // leaves the after side fully locked.
        if (!BillStatus.A.name().equals(changeBillStatus)) {
            return;
        }


        String changeFieldsJson = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_CHANGE_FIELDS);
        // changeFields is a JSON array of field names. With ["payruleentryentity"], that entry and
        // its five related controls are re-enabled; a name absent from RELATIVE_CONTROL re-enables
        // only the field itself.
        List<String> changeFields = SerializationUtils.fromJsonStringToList(changeFieldsJson, String.class);

        this.getView().setEnable(true, changeFields.toArray(new String[0]));
        changeFields.forEach(this::unLockRelativeControl);
    }

    /**
     * 设置不可见的租赁负债关联字段
     */
    private void setInVisibleFields() {
        String billStatus = (String) this.getView().getFormShowParameter().getCustomParam(PARAM_CHANGE_BILL_STATUS);
        // Status B hides leaseliabori, leaseliab and leaseassets on both the before and the after
        // side, since type is not checked here.
        if (BillStatus.B.toString().equals(billStatus)) {
            this.getView().setVisible(false, "leaseliabori", "leaseliab", "leaseassets");
        }
    }


    /**
     * 解锁相关控件
     */
    private void unLockRelativeControl(String key) {
        List<String> controls = LeaseContractChangeLayoutEditPlugin.RELATIVE_CONTROL.get(key);
        // A key with no entry in RELATIVE_CONTROL has no extra controls to enable.
        if (controls == null) {
            return;
        }
        this.getView().setEnable(true, controls.toArray(new String[0]));
    }


}
