/*
 * Lists the current user's inventory records whose inventorystate is 'B' as cards, lets the user
 * pick some, and hands their record ids to an entrust form. afterCreateNewData and the search-text
 * handler both query through FaInventMobUtil.queryMobileInventAll with the same flags, filter the
 * DataSet, then fill 'entryentity' through setEntryEntity, which also applies an optional taskid
 * show parameter. The consignation button collects the 'recordid' of each selected card,
 * serializes the ids to JSON and opens 'fa_mobile_selectentrust' as a floating form. When that
 * form closes, the 'showformdetail' callback closes this page as well, while the isNewVersion show
 * parameter decides what cancel does.
 */
package kd.fi.fa.inventory.mobile;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.MobileSearch;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.InventMobileEnum;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.ImageUtil;

/**
 * 资产委托选择
 */
public class FaInventoryMobileEntrustPlugin extends AbstractMobListPlugin implements RowClickEventListener, SelectRowsEventListener, MobileSearchTextChangeListener {
    @Override
    public void registerListener(EventObject e) {
        // Both buttons, the card entry's row click and the search box's text change are wired
        // here; without these registrations neither click overload below is ever called.
        addClickListeners("consignation", "cancel");
        ((CardEntry) this.getControl("entryentity")).addRowClickListener(this);
        MobileSearch search = this.getControl("mobilesearchap");
        search.addMobileSearchTextChangeListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        initEntryEntity();
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();

        // Any other control key falls through to the empty default and does nothing.
        switch (key) {
            case "consignation":
                CardEntry control = getControl("entryentity");
                int[] selectRows = control.getSelectRows();
                List<String> recordIds = new ArrayList<>(16);
                // An empty selection raises a business exception, so the entrust form is never
                // opened with an empty id list.
                if (0 == selectRows.length) {
                    throw new KDBizException(ResManager.loadKDString("请先选择要委托的资产。", "FaInventoryMobileEntrustPlugin_0", "fi-fa-formplugin", new Object[0]));
                }
                // Ids are gathered in the order getSelectRows returns them; each 'recordid' value
                // is cast to String, so that field must hold strings.
                for (int selectRow : selectRows) {
                    String recordId = (String) this.getModel().getValue("recordid", selectRow);
                    recordIds.add(recordId);
                }
                // The parameter is compared through toString, so both Boolean true and the string
                // "true" take the new-version path; a missing or any other value uses the
                // two-argument overload, which passes false.
                Object isNewVersion = this.getView().getFormShowParameter().getCustomParam("isNewVersion");
                if (isNewVersion != null && "true".equals(isNewVersion.toString())) {
                    showEntrustBillDetailForm("fa_mobile_selectentrust", recordIds, true);
                } else {
                    showEntrustBillDetailForm("fa_mobile_selectentrust", recordIds);
                }
                break;
            case "cancel":
                showFaInventoryBillMobForm(this.getView());
                break;
            default:
                //不做处理
        }
    }

    private void initEntryEntity() {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
        // Every record for the current user is fetched, then narrowed to state 'B' before the
        // cards are built.
        DataSet assetInventorys = FaInventMobUtil.queryMobileInventAll(ContextUtil.getUserId(), Boolean.FALSE, Boolean.TRUE);
        assetInventorys = assetInventorys.filter("inventorystate = 'B'");
        if (null != assetInventorys) {
            setEntryEntity(model, assetInventorys);
        } else {
            this.getView().setVisible(true, "complete");
            this.getView().setVisible(false, "fastcheck");
        }
    }

    /**
     * Rows are built column by column in a TableValueSetter, keyed by a running index, and created
     * in one batch between beginInit and endInit. A non-null taskid from the show parameters is
     * concatenated into the filter expression, e.g. taskid 42 gives "inventorytask.id = 42".
     */
    private void setEntryEntity(AbstractFormDataModel model, DataSet assetInventorys) {
        Object taskid = this.getView().getFormShowParameter().getCustomParam("taskid");
        if (taskid != null) {
            assetInventorys = assetInventorys.filter("inventorytask.id = " + taskid);
        }
        model.beginInit();
        TableValueSetter setter = new TableValueSetter(new String[]{"asset_cardid"});
        int index = 0;
        for (Row assetInventory : assetInventorys) {
            String picture = assetInventory.getString("realcard.picturefield");
            // Only a non-empty picture value is converted to a file-service path; null or empty
            // values are stored unchanged.
            if (!StringUtils.isEmpty(picture)) {
                picture = ImageUtil.getImageTruePath(assetInventory.getString("realcard.picturefield"));//获取文件服务路径
            }
            // The "已委托" label is written only when the record has a consignee name; otherwise the
            // row gets no consignor value.
            if (null != assetInventory.getString("consignee.name")) {
                setter.set("consignor", String.format(ResManager.loadKDString("已委托：%s", "FaInventoryMobileEntrustPlugin_1", "fi-fa-formplugin", new Object[0]), assetInventory.getString("consignee.name")), index);
            }
            setter.set("assetpicture", picture, index);
            setter.set("assetname", assetInventory.getString("realcard.assetname"), index);
            setter.set("assetnumber", assetInventory.getString("realcard.number"), index);
            setter.set("specification", assetInventory.getString("realcard.model"), index);
            setter.set("assetcategory", assetInventory.getString("realcard.assetcat.name"), index);
            setter.set("asset_cardid", assetInventory.getString("realcard.id"), index);
            setter.set("recordid", assetInventory.get("id"), index);

            String status = assetInventory.getString("inventorystate");
            BigDecimal difference = assetInventory.getBigDecimal("difference");
            //这里盘盈也是完成盘点
            if ("A".equals(status) || "C".equals(status)) {
                if (difference.compareTo(BigDecimal.ZERO) >= 0) {
                    setter.set("completestate", InventMobileEnum.INVENTORYED.getName(), index);
                    setter.set("stateidentify", "A", index);
                } else {//盘亏
                    setter.set("completestate", InventMobileEnum.INVENTORYLOSS.getName(), index);
                    setter.set("stateidentify", "B", index);
                }
            } else {
                // Any other state gets the waiting text and no stateidentify value.
                setter.set("completestate", InventMobileEnum.WAITINVENTORY.getName(), index);
            }
            index++;
        }

        // The batch insert must fall between beginInit and endInit, and updateView afterwards
        // sends the new rows to the client.
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
        this.getView().updateView("entryentity");
    }

    private void showEntrustBillDetailForm(String formId, List<String> recordIds) {
        // This overload always opens the form with isNewVersion set to false.
        this.showEntrustBillDetailForm(formId, recordIds, false);
    }

    private void showEntrustBillDetailForm(String formId, List<String> recordIds, boolean isNewVersion) {
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        // The ids go as one JSON string, e.g. ["101","102"]. Scheme id and name are taken from the
        // page cache and stay null if that cache holds no value.
        String records = SerializationUtils.toJsonString(recordIds);
        showParameter.setCustomParam("recordid", records);
        showParameter.setCustomParam("schemeid", getPageCache().get("schemeid"));
        showParameter.setCustomParam("schemename", getPageCache().get("schemename"));
        showParameter.setCustomParam("isNewVersion", isNewVersion);
        // The "showformdetail" action id is what closedCallBack matches to close this page.
        showParameter.setCloseCallBack((new CloseCallBack(this, "showformdetail")));
        this.getView().showForm(showParameter);
    }

    private static void showFaInventoryBillMobForm(IFormView view) {
        Object isNewVersion = view.getFormShowParameter().getCustomParam("isNewVersion");
        // In the new version, cancel only closes this view; otherwise it opens
        // 'fa_mobile_inventpage' as a floating form.
        if (isNewVersion != null && "true".equals(isNewVersion.toString())) {
            view.close();
        } else {
            MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
            mobileFormShowParameter.setFormId("fa_mobile_inventpage");
            mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
            view.showForm(mobileFormShowParameter);
        }
    }

    public void click(MobileSearchTextChangeEvent mobileSearchTextChangeEvent) {
        String text = mobileSearchTextChangeEvent.getText();
        // Existing rows are cleared and the client is refreshed first, because setEntryEntity
        // always appends new rows; without this, search results would pile up behind the old
        // cards.
        this.getModel().deleteEntryData("entryentity");
        getView().updateView("entryentity");
        AbstractFormDataModel model = (AbstractFormDataModel) getView().getModel();
        DataSet assetInventorys = FaInventMobUtil.queryMobileInventAll(ContextUtil.getUserId(), Boolean.FALSE, Boolean.TRUE);
        Map<String, Object> searchParams = new HashMap<>(1);
        // The text is wrapped in wildcards and bound as a parameter, so "PC" becomes "%PC%" and
        // matches any asset name or number containing it.
        searchParams.put("searchtext", "%" + text + "%");
        assetInventorys = assetInventorys.filter("realcard.assetname like searchtext or realcard.number like searchtext", searchParams);
        // The search keeps the same state 'B' restriction as the initial load; any taskid filter
        // is applied later inside setEntryEntity.
        assetInventorys = assetInventorys.filter("inventorystate = 'B'");
        if (null != assetInventorys) {
            setEntryEntity(model, assetInventorys);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Only the entrust form's close closes this page; other callbacks are left to the
        // superclass call above.
        if ("showformdetail".equals(actionId)) {
            getView().close();
        }
    }
}
