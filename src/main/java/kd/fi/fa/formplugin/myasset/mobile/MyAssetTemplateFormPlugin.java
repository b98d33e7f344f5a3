/*
 * Drives the mobile "my asset" template page. When new data is created, it shows or hides the
 * pending-inventory panel and displays the count of the user's in-progress bills. Registered
 * buttons route through `click`. Search toggles `f_search`, transfer opens the asset schedule
 * form, inventory opens the pending list with scheme id and name from the page cache, and apply
 * opens the asset application form. `beforeClick` handles batch by revealing part of every card.
 * Child forms opened with a close callback lead to `closedCallBack`, which reopens the template
 * when a `ReturnDataBean` reports Update.
 */
package kd.fi.fa.formplugin.myasset.mobile;

import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListCardView;
import kd.bos.list.MobileListShowParameter;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.ORMUtil;
import kd.fi.fa.business.model.ReturnDataBean;
import kd.fi.fa.business.utils.FaFormUtils;
import kd.fi.fa.business.utils.FaMyAssetUtils;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.inventory.mobile.FaInventMobUtil;
import kd.fi.fa.inventory.mobile.bean.Scheme;

/**
 * 业务	 移动端-我的资产列表模版Plugin <br>
 *
 */

public class MyAssetTemplateFormPlugin extends AbstractMobListPlugin implements IBillPlugin {

    private static final Log LOG = LogFactory.getLog(MyAssetTemplateFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Clicks on these keys reach `click()`. `b_batch` is also seen by `beforeClick` first.
        // Keys with no case in the switch fall to default and do nothing there.
        this.addClickListeners("b_search", "btnexit", "l_apply_asset", "b_batch", "b_transfer",
            "toinventory", "b_applyasset");
    }

    /**
     * Runs before `click` for the registered controls. Only the `b_batch` button acts here, and
     * every other source is ignored.
     */
    public void beforeClick(BeforeClickEvent evt) {
        Object evtSrc = evt.getSource();
        if (evtSrc instanceof Button && "b_batch".equals(((Button) evtSrc).getKey())) {
            BillList billList = this.getView().getControl("billlistap");
            List<Control> controls = billList.getItems();

            // 批量打开移动资产服务栏
            controls.stream().forEach(new Consumer<Control>() {
                @Override
                public void accept(Control t) {
                    // This relies on each list item being a `ListCardView` whose first child is a
                    // `Container`. Another layout would fail the cast or the `get(0)` call.
                    Container container = (Container) ((ListCardView) t).getItems().get(0);
                    // The first control inside each card's container is made visible by its key.
                    // For example, a list of three cards issues three `setVisible` calls.
                    billList.getView().setVisible(true, new String[] {container.getItems().get(0).getKey()});
                }
            });
        }
    }

    @Override
    public void click(EventObject evt) {
        Object evtSrc = evt.getSource();
        if (evtSrc instanceof Control) {
            Control click = (Control) evtSrc;
            switch (click.getKey()) {
                // 移动资产服务
                case "b_transfer":
                    showFaMyAssetBillMobForm();
                    break;
                case "btnexit":
                    // Hides the search panel and refreshes the view. `b_search` below shows it
                    // again.
                    getView().setVisible(false, new String[] {"f_search"});
                    getView().updateView();
                    break;
                case "toinventory":
                    // The scheme id and name are taken from the page cache as stored strings and
                    // passed unchanged as custom parameters to the inventory page.
                    String schemeid = this.getPageCache().get("schemeid");
                    String schemename = this.getPageCache().get("schemename");
                    showFaInventoryBillMobForm(schemeid, schemename);
                    break;
                case "b_search":
                    getView().setVisible(true, new String[] {"f_search"});
                    break;
                case "b_applyasset":
                    // 显示移动端资产申请界面
                    MobileFormShowParameter showParameter = new MobileFormShowParameter();
                    showParameter.setFormId("fa_assetapply_mob");
                    showParameter.getOpenStyle().setShowType(ShowType.Floating);
                    this.getView().showForm(showParameter);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     *显示移动资产服务界面
     */
    private void showFaMyAssetBillMobForm() {
        MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
        mobileFormShowParameter.setFormId("fa_mob_assetschedule");
        mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        // The callback key is "b_transfer", but `closedCallBack` does not inspect keys. Any child
        // returning Update reopens the template.
        mobileFormShowParameter.setCloseCallBack(new CloseCallBack(this, "b_transfer"));
        this.getView().showForm(mobileFormShowParameter);
    }

    /**
     *显示待盘清单
     *
     * @param schemeId 盘点方案id
     * @param schemeName 盘点方案名称
     */
    private void showFaInventoryBillMobForm(String schemeId, String schemeName) {
        MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
        mobileFormShowParameter.setFormId("fa_mobile_inventpage");
        mobileFormShowParameter.setCustomParam("schemeid", schemeId);
        mobileFormShowParameter.setCustomParam("schemename", schemeName);
        mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        // Same callback path as transfer. An Update returned from the inventory page reopens the
        // template.
        mobileFormShowParameter.setCloseCallBack(new CloseCallBack(this, "toinventory"));
        this.getView().showForm(mobileFormShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData instanceof ReturnDataBean) {
            ReturnDataBean returnDataBean = (ReturnDataBean) returnData;
            if (returnDataBean.getActionCode() == ReturnDataBean.ActionCode.Update) {
                MobileListShowParameter showParameter = new MobileListShowParameter();
                showParameter.setBillFormId("fa_mobile");
                showParameter.setFormId("fa_my_asset_template");
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                showParameter.setAppId("fa");
                this.getView().showForm(showParameter);
            }
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Both steps run once when the page's data is created. Each reads state for the current
        // user only.
        initScheme();
        updateInDoingBillCount();
    }

    private void initScheme() {
        DataSet InventoryRecords = FaInventMobUtil.queryMobileInventAll(ContextUtil.getUserId(), true, true);
        // The query result is converted to a collection only so its rows can be counted below.
        DynamicObjectCollection records = ORMUtil.toDynamicObjectCollection(InventoryRecords, "fa_inventory_record");
        // Any record at all, even one, shows the panel with the localized label text. Zero records
        // hide the whole `schemepanel`, and with it the inventory entry.
        if (records.size() > 0) {
            Label labSchemeName = this.getView().getControl("schemename");
            String schemeName = ResManager.loadKDString("待盘资产清单", "MyAssetTemplateFormPlugin_0", "fi-fa-formplugin", new Object[0]);
            labSchemeName.setText(schemeName);
            // The inventory entry passes these on to the inventory page.
            Scheme scheme = FaInventMobUtil.getLatestSchemeId(ContextUtil.getUserId());
            if (scheme != null) {
                this.getPageCache().put("schemeid", String.valueOf(scheme.getId()));
                this.getPageCache().put("schemename", scheme.getName());
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"schemepanel"});
        }
    }

    private void updateInDoingBillCount(){
        Label countLab = getControl("lab_indoingbills");
        // The count covers the current user's in-progress asset bills. `FaFormUtils` writes it
        // into the `lab_indoingbills` label.
        int count = FaMyAssetUtils.findInDoingMyAssetBillsCountByUserId(ContextUtil.getUserId());
        FaFormUtils.updateCountLable(countLab, count);
    }

}
