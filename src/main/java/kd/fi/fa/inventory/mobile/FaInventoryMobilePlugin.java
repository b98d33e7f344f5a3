/*
 * Shows the current user's inventory records as cards, tracks completion progress, and routes each
 * card to a success, loss or detail form according to its computed state. afterCreateNewData
 * queries through FaInventMobUtil.queryMobileInventAll and optionally narrows to the taskid show
 * parameter. setEntryEntity then fills 'entryentity', counting completed and loss rows, and
 * setSchemePal uses those counts to write the progress labels and switch button visibility. Rows
 * consigned to the current user are read from the 'c'-prefixed columns and the 'recordid.' paths;
 * all others are read from the realcard columns. The 'stateidentify' value written while filling
 * rows is what entryRowClick reads back to choose the form to open.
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.list.MobileListShowParameter;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.InventMobileEnum;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.ImageUtil;
import kd.fi.fa.inventory.mobile.updaterecord.AbstractFaMobListPlugin;

/**
 * 盘点页
 */
public class FaInventoryMobilePlugin extends AbstractFaMobListPlugin implements RowClickEventListener {
    @Override
    public void registerListener(EventObject e) {
        // Without these registrations the click and entryRowClick handlers below never fire.
        addClickListeners("fastcheck", "complete", "inventory_entrust", "toinventorytask");//扫码盘点、完成盘点
        ((CardEntry) this.getControl("entryentity")).addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The scan and the detail forms read the opener's scheme from the page cache.
        getPageCache().put("schemeid", getView().getFormShowParameter().getCustomParam("schemeid"));
        getPageCache().put("schemename", getView().getFormShowParameter().getCustomParam("schemename"));
        initEntity();
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "fastcheck": //扫码盘点
                MobileFormView view = (MobileFormView) this.getView();
                // Scanning uses the current user id and the scheme id and name cached on the page;
                // the third argument is passed as null.
                Long userId = ContextUtil.getUserId();
                String schemeId = getPageCache().get("schemeid");
                String schemeName = getPageCache().get("schemename");
                FaInventMobUtil.scanInventory(view, userId, null, schemeId, schemeName);
                break;
            case "complete":
                // Opens the 'fa_mobile' bill through the 'fa_my_asset_template' list form, with no
                // parameters or caption.
                showMobList("fa_mobile", "fa_my_asset_template", null, null);
                break;
            case "inventory_entrust":
                Map<String, Object> paraMap = new HashMap<>(1);
                // The entrust page receives entrust=true together with this page's taskid; if no
                // taskid was given, the map holds null under that key.
                paraMap.put("entrust", Boolean.TRUE);
                Object taskid = getView().getFormShowParameter().getCustomParam("taskid");
                paraMap.put("taskid", taskid);
                showMob("fa_mobile_consignation", paraMap, null);
                break;
            case "toinventorytask":
                showMob("fa_mobile_invettask", null, null);
                break;
            default:
        }

    }

    /**
     * Opens a floating list in the "fa" app; caption and custom parameters are set only when they
     * are non-null, so the list form's own defaults apply otherwise.
     */
    private void showMobList(String billFormId, String formId, Map<String, Object> paraMap, String caption) {
        MobileListShowParameter showParameter = new MobileListShowParameter();
        showParameter.setBillFormId(billFormId);
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setAppId("fa");
        if (caption != null) {
            showParameter.setCaption(caption);
        }
        if (paraMap != null) {
            showParameter.setCustomParams(paraMap);
        }
        getView().showForm(showParameter);
    }

    /**
     * Same pattern as showMobList, but for a plain mobile form.
     */
    private void showMob(String formId, Map<String, Object> paraMap, String caption) {
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setAppId("fa");
        if (caption != null) {
            showParameter.setCaption(caption);
        }
        if (paraMap != null) {
            showParameter.setCustomParams(paraMap);
        }
        getView().showForm(showParameter);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        Object source = evt.getSource();
        if (source instanceof CardEntry) {
            CardEntry cardEntry = (CardEntry) source;
            String entryKey = cardEntry.getEntryKey();

            switch (entryKey) {
                case "entryentity": //点击进入资产盘点详情
                    // The clicked row is taken from the model's current entry row index rather
                    // than from the event.
                    int selectedIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                    String recordId = (String) getModel().getValue("recordid", selectedIndex);
                    // asset_cardid is parsed before the state is checked, so every row must hold a
                    // numeric card id string or the click fails for all states.
                    Long realCardId = Long.parseLong((String) getModel().getValue("asset_cardid", selectedIndex));
                    String state = (String) getModel().getValue("stateidentify", selectedIndex);
                    // Routing follows stateidentify: "A" opens the success form, "B" the loss
                    // form, and a row without the value (waiting) opens the detail form.
                    if ("A".equals(state)) {
                        FaInventMobUtil.showBillForm(getView(), "fa_mobile_inventsuccess", recordId, null, null, null, null, null);
                        return;
                    }
                    if ("B".equals(state)) {
                        showLossBillForm("fa_mobile_inventloss", recordId);
                        return;
                    }
                    showBillDetailForm("fa_mobile_inventdetail", getModel().getValue("recordid", selectedIndex), realCardId);
                    break;
                default:
            }
        }
    }

    private void initEntity() {
        MobileFormShowParameter params = (MobileFormShowParameter) this.getView().getFormShowParameter();
        // The taskid show parameter is cast straight to Long, so it must be passed as a Long or be
        // absent.
        Long taskid = params.getCustomParam("taskid");
        DataSet assetInventoryDs = FaInventMobUtil.queryMobileInventAll(ContextUtil.getUserId(), Boolean.TRUE, Boolean.TRUE);
        DataSet queriedDs = assetInventoryDs;
        if (null != taskid) {
            // Either task column matches, e.g. taskid 5 gives "ctaskid = 5 or inventorytask.id
            // =5".
            assetInventoryDs = assetInventoryDs.filter("ctaskid = " + taskid + " or inventorytask.id =" + taskid.toString());
        }
        if (null != assetInventoryDs) {
            setEntryEntity(assetInventoryDs);
            assetInventoryDs.close();
        }
        // With a task id the filter gave a second DataSet; the queried one is closed too.
        if (queriedDs != assetInventoryDs) {
            queriedDs.close();
        }
    }

    private void setEntryEntity(DataSet assetInventorys) {
        // length counts every row, completeCnt those in state "A" or "C", and lossCnt the
        // completed rows with a negative difference. For example, three rows (A with difference 0,
        // C with -2, one waiting) give 2, 1 and 3.
        int completeCnt = 0; //已完成的
        int lossCnt = 0; //状态为盘亏得
        int length = 0; //所有的数量
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter setter = new TableValueSetter(new String[]{"asset_cardid"});
        int index = 0;
        long currentUserId = UserServiceHelper.getCurrentUserId();
        for (Row assetInventory : assetInventorys) {
            length++;
            String status;
            BigDecimal difference;
            // A row takes the consigned branch only when its consignee is set and equals the
            // current user id; getLong is unboxed for the primitive comparison.
            if (assetInventory.get("consignee") != null && currentUserId == assetInventory.getLong("consignee")) {
                String picture = assetInventory.getString("cpicturefield");
                if (!StringUtils.isEmpty(picture)) {
                    picture = ImageUtil.getImageTruePath(assetInventory.getString("cpicturefield"));//获取文件服务路径
                }
                setter.set("assetpicture", picture, index);
                setter.set("assetname", assetInventory.getString("cassetname"), index);
                setter.set("assetcategory", assetInventory.getString("cassetcategory"), index);
                // The "委托自" label shows who consigned the asset, read from consignor.name.
                setter.set("consignee", String.format(ResManager.loadKDString("委托自：%s", "FaInventoryMobilePlugin_0", "fi-fa-formplugin", new Object[0]), assetInventory.getString("consignor.name")), index);
                setter.set("specification", assetInventory.getString("cmodel"), index);
                setter.set("recordid", assetInventory.get("recordid"), index);
                setter.set("asset_cardid", assetInventory.getString("crealcard"), index);
                setter.set("realcard", assetInventory.getString("crealcard"), index);
                // The consignor field is hidden on the client for this one row only, through
                // setfieldVisible with the current index.
                List<String> keys = new ArrayList<>(1);
                keys.add("consignor");
                setfieldVisible("entryentity", false, keys, getView(), index);
                // In this branch, state and difference come through the recordid reference instead
                // of the row's own columns.
                status = assetInventory.getString("recordid.inventorystate");
                difference = assetInventory.getBigDecimal("recordid.difference");
            } else {
                String picture = assetInventory.getString("realcard.picturefield");
                if (!StringUtils.isEmpty(picture)) {
                    picture = ImageUtil.getImageTruePath(assetInventory.getString("realcard.picturefield"));
                }
                // The "已委托" label is written only when a consignee name exists.
                if (null != assetInventory.getString("consignee.name")) {
                    setter.set("consignor", String.format(ResManager.loadKDString("已委托：%s", "FaInventoryMobilePlugin_1", "fi-fa-formplugin", new Object[0]), assetInventory.getString("consignee.name")), index);
                }
                setter.set("assetpicture", picture, index);
                setter.set("assetname", assetInventory.getString("realcard.assetname"), index);
                setter.set("assetnumber", assetInventory.getString("realcard.number"), index);
                setter.set("specification", assetInventory.getString("realcard.model"), index);
                setter.set("assetcategory", assetInventory.getString("realcard.assetcat.name"), index);
                setter.set("asset_cardid", assetInventory.getString("realcard.id"), index);
                setter.set("realcard", assetInventory.getString("realcard.id"), index);
                setter.set("recordid", assetInventory.get("id"), index);
                status = assetInventory.getString("inventorystate");
                difference = assetInventory.getBigDecimal("difference");
            }
            //这里盘盈也是完成盘点
            if ("A".equals(status) || "C".equals(status)) {
                completeCnt++;
                if (difference.compareTo(BigDecimal.ZERO) >= 0) {
                    setter.set("completestate", InventMobileEnum.INVENTORYED.getName(), index);
                    setter.set("stateidentify", "A", index);
                } else {//盘亏
                    setter.set("completestate", InventMobileEnum.INVENTORYLOSS.getName(), index);
                    setter.set("stateidentify", "B", index);
                    lossCnt++;
                }
            } else {
                // Waiting rows get no stateidentify value, which sends them to the detail form on
                // click.
                setter.set("completestate", InventMobileEnum.WAITINVENTORY.getName(), index);
            }
            index++;
        }

        // The progress counts are applied only after the rows are created and pushed to the
        // client.
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
        this.getView().updateView("entryentity");
        setSchemePal(completeCnt, lossCnt, length);
    }

    private void setSchemePal(Integer completeCnt, Integer lossCnt, Integer length) {
        Label label = this.getControl("inventoryrate");
        // With no rows, only the entrust button is hidden and the method returns early, leaving
        // the labels and the other buttons as they were.
        if (0 == length) {
            this.getView().setVisible(false, "inventory_entrust");
            return;
        }
        // Progress is shown as completed over total, e.g. "2/3".
        label.setText(completeCnt + "/" + length);
        //将盘点进度的文本显示为红色
        Label allState = this.getControl("allstate");
        // Integer.equals compares values, so completed equals total whenever every row is in state
        // "A" or "C".
        if (completeCnt.equals(length)) {
            if (lossCnt > 0) {//全部点过 并且盘亏的资产数量大于0
                // Red text is applied by building LabelAp metadata for 'allstate' and pushing it
                // with updateControlMetadata; setting the text alone keeps the default color.
                LabelAp labelAp = new LabelAp();
                labelAp.setKey("allstate");
                labelAp.setForeColor("red");
                allState.setText(String.format(ResManager.loadKDString("盘点任务完成，其中%s项未完成盘点。", "FaInventoryMobilePlugin_2", "fi-fa-formplugin", new Object[0]), lossCnt));
                getView().updateControlMetadata(labelAp.getKey(), labelAp.createControl());

            } else if ((completeCnt / length) == 1) {
                allState.setText(ResManager.loadKDString("盘点完成", "FaInventoryMobilePlugin_3", "fi-fa-formplugin", new Object[0]));
            }
        } else {
            allState.setText(ResManager.loadKDString("我的进度", "FaInventoryMobilePlugin_4", "fi-fa-formplugin", new Object[0]));
        }

        // When all rows are done, only the complete button stays visible. Otherwise complete is
        // hidden and fastcheck shown, and the entrust button's visibility is left unchanged.
        if (completeCnt.equals(length)) {//按钮的状态
            this.getView().setVisible(true, "complete");
            this.getView().setVisible(false, "fastcheck");
            this.getView().setVisible(false, "inventory_entrust");
        } else {
            this.getView().setVisible(false, "complete");
            this.getView().setVisible(true, "fastcheck");
        }
    }

    /**
     * 弹出进入资产录入表单
     */
    private void showBillDetailForm(String formId, Object recordId, Long realCardId) {
        // Opens the detail form with the record id, the parsed card id and the cached scheme id
        // and name, and registers a close callback on this plugin with action id "showformdetail".
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setCustomParam("recordid", recordId);
        showParameter.setCustomParam("schemeid", getPageCache().get("schemeid"));
        showParameter.setCustomParam("realCardId", realCardId);
        showParameter.setCustomParam("schemename", getPageCache().get("schemename"));
        showParameter.setCloseCallBack((new CloseCallBack(this, "showformdetail")));
        this.getView().showForm(showParameter);

    }

    /**
     * 弹出盘亏原因详情表单
     */
    private void showLossBillForm(String formId, String recordId) {
        // recordId must be a numeric string. Only the "reason" field of the fa_inventory_record
        // row is loaded, and that text is passed to the loss form as "detailreason"; no close
        // callback is registered.
        QFilter qrecord = new QFilter("id", "=", Long.parseLong(recordId));
        DynamicObject record = BusinessDataServiceHelper.loadSingle("fa_inventory_record", "reason", new QFilter[]{qrecord});
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setCustomParam("recordid", recordId);
        showParameter.setCustomParam("schemeid", getPageCache().get("schemeid"));
        showParameter.setCustomParam("schemename", getPageCache().get("schemename"));
        showParameter.setCustomParam("detailreason", record.getString("reason"));
        this.getView().showForm(showParameter);
    }

    /**
     * Builds one map per field key holding the key, the visibility flag and a one-element row
     * array, wraps the list twice in Object arrays, and sends it through IClientViewProxy as a
     * "visible" method call on the entry. Only the given row index is affected, and nothing in the
     * model changes.
     */
    private static void setfieldVisible(String entityName, Boolean visible, List<String> keys, IFormView view, int index) {
        List<Map<String, Object>> allfieldMap = new ArrayList(keys.size());
        for (String key : keys) {
            Map<String, Object> fieldMap = new HashMap();
            fieldMap.put("k", key);
            fieldMap.put("vi", visible);
            fieldMap.put("r", new int[]{index});
            allfieldMap.add(fieldMap);
        }
        Map<String, Object> fieldMaps = new HashMap();
        fieldMaps.put("v", allfieldMap);
        fieldMaps.put("o", "126");
        Object[] field = new Object[]{fieldMaps};
        Object[] fieldArr = new Object[]{field};
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(entityName, "visible", fieldArr);
    }

}
