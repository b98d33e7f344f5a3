/*
 * Drives the mobile "my assets" home page for the current user. When the page's data is created,
 * it counts the user's in-use asset cards and their open apply, drawback, transfer and repair
 * bills into labels, and caches each count in the page cache under the label's key. It also fills
 * the card entry with the user's running inventory tasks. Clicks open one of three things: a
 * multi-select card picker whose callback opens a bill form, a bill list that opens only when the
 * cached count is non-zero, or the scanner, whose result returns through customEvent. Close
 * callbacks keyed by action id refresh the counts or the inventory entry.
 */
package kd.fi.fa.formplugin.myasset.mobile.home;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.SelectedDisplayField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.ClientMethod;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.list.MobileListShowParameter;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.constants.FaAssetDrawback;
import kd.fi.fa.business.constants.FaAssetTranfer;
import kd.fi.fa.inventory.mobile.FaInventMobUtil;
import kd.fi.fa.utils.FapMobUtil;
import kd.fi.fa.utils.FapUtils;

/**
 * 功能： 我的资产（移动端）首页插件
 */

public class FapMobileHomePlugin extends AbstractMobFormPlugin implements RowClickEventListener {

    /**
     * Used only as the algorithm key passed to DB.queryDataSet in standardListJump.
     */
    private static final String ALG_KEY = FapMobileHomePlugin.class.getName();

    /**
     * Runs before the form opens and tags its show parameter with the app id "fap".
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        e.getFormShowParameter().setAppId("fap");
    }

    /**
     * Clicks on the keys registered here arrive in click, and row clicks on the inventory card
     * entry arrive in entryRowClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("myassetap", "applyap", "drawbackap",
                "transferap", "repairap", "apply",
                "withdraw", "repair", "transfer", "scan",
                "historybtn");
        CardEntry entry = this.getControl("entryentity");
        entry.addRowClickListener(this);
    }

    /**
     * Opens the inventory record list for the clicked task row and passes it the progress text
     * that loadInventingTask wrote into "process". When that list closes, the "showInventory"
     * callback reloads the entry only if the list returned "refreshInventory".
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        int rowIndex = evt.getRow();
        DynamicObject row = (DynamicObject) this.getModel().getValue("inventtask", rowIndex);
        Object id = row.get("id");
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setCustomParam("taskid", id);
        String progress = (String) this.getModel().getValue("process", rowIndex);
        // "process" is null for a task with no inventory scheme, because loadInventingTask sets it
        // only in that branch. Such a row opens without a progressvalue.
        if (progress != null) {
            // Strips the brackets from the stored rate, so "(3/10)" is passed on as "3/10".
            progress = progress.replace("(", "");
            progress = progress.replace(")", "");
            parameter.setCustomParam("progressvalue", progress);
        }
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        parameter.setFormId("fa_inventrecord_moblist");
        parameter.setCloseCallBack(new CloseCallBack(this, "showInventory"));
        this.getView().showForm(parameter);
    }

    /**
     * Fills every label count once the page's data exists. It must run before any "*ap" click,
     * because checkValue reads these counts back from the page cache.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The asset count is just the number of card rows that match getQfilters; only the id
        // column is fetched.
        DynamicObjectCollection myAssetCollection = QueryServiceHelper.query(
                "fa_card_real",
                "id",
                this.getQfilters().toArray(new QFilter[0]));
        this.setText("assetcount", String.valueOf(myAssetCollection.size()));
        List<Object> ids = new ArrayList<>(myAssetCollection.size());
        myAssetCollection.forEach(assetRow -> ids.add(assetRow.get("id")));
        IPageCache pageCache = this.getView().getPageCache();
        // Stores the matching card ids as a JSON array under "myAssetIds" in the page cache.
        pageCache.put("myAssetIds", JSON.toJSONString(ids));

        // Apply bills are counted by bill status A and B. Drawback and transfer bills are counted
        // by the submitted and temporary business statuses. setText also caches each count for
        // checkValue.
        long userId = UserServiceHelper.getCurrentUserId();
        this.setText("applycount",
                String.valueOf(FapUtils.findFaAssetApplyByApplyerIdAndBillStatus(userId, BillStatus.A, BillStatus.B)));
        this.setText("drawbackcount",
                String.valueOf(FapUtils.findFaAssetDrawbackByApplyerIdAndBizStatus(userId,
                        FaAssetDrawback.BizStatusEnum.SUBMITTED, FaAssetDrawback.BizStatusEnum.TEMPORARY)));
        this.setText("transfercount",
                String.valueOf(FapUtils.findFaAssetTransferByApplyerIdAndBizStatus(userId, FaAssetTranfer.BizStatusEnum.SUBMITTED,
                        FaAssetTranfer.BizStatusEnum.TEMPORARY)));
        this.setText("repaircount",
                String.valueOf(FapUtils.countFaAssetRepairingByApplyerIdAndBizStatus(userId)));
        this.loadInventingTask();
    }


    /**
     * Routes each registered click by control key. "apply" opens the apply form directly.
     * "transfer", "withdraw" and "repair" open the card picker, whose action id later selects the
     * bill form in closedCallBack. The "*ap" keys open bill lists guarded by the matching cached
     * count. Keys without a case do nothing.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "apply":
                MobileFormShowParameter parameter = new MobileFormShowParameter();
                parameter.setFormId("fa_assetapply_mob");
                parameter.getOpenStyle().setShowType(ShowType.Floating);
                parameter.setCloseCallBack(new CloseCallBack(this, "assetApply"));
                this.getView().showForm(parameter);
                break;
            case "transfer":
                this.f7ListJump("mobF7_transfer");
                break;
            case "withdraw":
                this.f7ListJump("mobF7_withdraw");
                break;
            case "repair":
                this.f7ListJump("mobF7_repair");
                break;
            case "scan":
                this.scan();
                break;
            case "applyap":
                this.standardListJump("fa_asset_apply", "applycount");
                break;
            case "transferap":
                this.standardListJump("fa_asset_transfer", "transfercount");
                break;
            case "drawbackap":
                this.standardListJump("fa_asset_drawback", "drawbackcount");
                break;
            case "repairap":
                this.standardListJump("fa_apply_repair", "repaircount");
                break;
            case "historybtn":
                // Opened through mobFormJump, so closing the history list also triggers the
                // "addBill" count refresh.
                this.mobFormJump("fa_inventtask_moblist", null);
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches on the action id set when each child form was opened. Picker ids open bill forms,
     * "assetApply" and "addBill" refresh counts, and "showInventory" reloads the inventory entry.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case "assetApply":
                // The apply count is re-queried only when the apply form returns Boolean TRUE.
                // Null or any other return leaves the label unchanged.
                if (Boolean.TRUE.equals(evt.getReturnData())) {
                    long userId = UserServiceHelper.getCurrentUserId();
                    this.setText("applycount",
                            String.valueOf(
                                    FapUtils.findFaAssetApplyByApplyerIdAndBillStatus(userId, BillStatus.A, BillStatus.B)));
                }
                break;
            case "mobF7_transfer":
                // getParams yields null when the picker was cancelled or nothing was selected, and
                // then no bill form is opened.
                Map<String, Object> params = this.getParams(evt, true);
                if (params != null) {
                    this.mobFormJump("fa_asset_transfer_mob", params);
                }
                break;
            case "mobF7_withdraw":
                params = this.getParams(evt, true);
                if (params != null) {
                    this.mobFormJump("fa_asset_drawback_mob", params);
                }
                break;
            case "mobF7_repair":
                params = this.getParams(evt, true);
                if (params != null) {
                    this.mobFormJump("fa_apply_repair_mob", params);
                }
                break;
            // Every form opened through mobFormJump reports back under "addBill", so closing any
            // of them refreshes the drawback, transfer and repair counts together. The apply count
            // is not touched here.
            case "addBill":
                long userId = UserServiceHelper.getCurrentUserId();
                this.setText("drawbackcount",
                        String.valueOf(FapUtils.findFaAssetDrawbackByApplyerIdAndBizStatus(userId,
                                FaAssetDrawback.BizStatusEnum.SUBMITTED, FaAssetDrawback.BizStatusEnum.TEMPORARY)));
                this.setText("transfercount",
                        String.valueOf(FapUtils.findFaAssetTransferByApplyerIdAndBizStatus(userId,
                                FaAssetTranfer.BizStatusEnum.SUBMITTED, FaAssetTranfer.BizStatusEnum.TEMPORARY)));
                this.setText("repaircount",
                        String.valueOf(FapUtils.countFaAssetRepairingByApplyerIdAndBizStatus(userId)));
                break;
            // The card view opened by showRealCard returns FALSE when the user may not view the
            // card. The tip says the asset is outside both the user's own assets and the assets
            // the user manages.
            case "scanResult":
                Object returnData = evt.getReturnData();
                if (Boolean.FALSE.equals(returnData)) {
                    String msg = ResManager.loadKDString("资产不在我的资产和我管理的资产范围内，无权查看资产信息。",
                            "FapMobileHomePlugin_6", "fi-fa-formplugin");
                    this.getView().showTipNotification(msg);
                }
                break;
            case "showInventory":
                if (Objects.equals("refreshInventory", evt.getReturnData())) {
                    this.loadInventingTask();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取返回的参数
     *
     * @param evt     回调事件
     * @param withOrg 返回值中是否需要包含资产组织信息，存入assetunit字段
     * @return 返回的参数封装
     */
    private Map<String, Object> getParams(ClosedCallBackEvent evt, boolean withOrg) {
        // Gives null for any return data that is not a ListSelectedRowCollection, or for an empty
        // selection. Otherwise the map holds "ids", the selected primary keys in selection order.
        Map<String, Object> params = null;
        if (evt.getReturnData() instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection collection = (ListSelectedRowCollection) evt.getReturnData();
            if (collection.isEmpty()) {
                return null;
            }
            List<Object> ids = new ArrayList<>(collection.size());
            for (ListSelectedRow row : collection) {
                Object pk = row.getPrimaryKeyValue();
                ids.add(pk);
            }
            params = new HashMap<>(1);
            params.put("ids", ids);
            // With withOrg, it reads "assetunit" from the first row the card query returns for
            // those ids. That row is not necessarily the first selected card.
            if (withOrg) {
                QFilter qFilter = new QFilter("id", "in", ids);
                DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", "assetunit", qFilter.toArray());
                if (realCards == null) {
                    return null;
                }
                params.put("assetunit", realCards.get(0).get("assetunit"));
            }
        }
        return params;
    }

    /**
     * 加载我的运行中的盘点
     */
    private void loadInventingTask() {
        // FapUtils.getInventoryCntMap keys each task id to a map holding "inventcnt" and "cnt". A
        // null map clears the entry and returns before updateView.
        long userId = UserServiceHelper.getCurrentUserId();
        Map<Long, Map<String, Integer>> inventoryCntMap = FapUtils.getInventoryCntMap(userId);
        if (inventoryCntMap == null) {
            this.getView().getModel().deleteEntryData("entryentity");
            return;
        }
        QFilter idFilter = new QFilter("id", "in", inventoryCntMap.keySet());
        DynamicObject[] inventoryTasks = BusinessDataServiceHelper.load("fa_inventory_task",
                "id,number,inventschemeid,inventsscopeid", new QFilter[]{idFilter});
        // The tip panel is hidden and old rows are cleared only when at least one task loads. With
        // no loaded tasks, the existing rows and the tip's visibility stay as they were.
        if (inventoryTasks != null && inventoryTasks.length > 0) {
            this.getView().setVisible(false, "tipap");
            this.getView().getModel().deleteEntryData("entryentity");
            for (DynamicObject task : inventoryTasks) {
                int rowIndex = this.getModel().createNewEntryRow("entryentity");
                // The "rowindex" field stores the row's own index.
                this.getModel().setValue("rowindex", rowIndex, rowIndex);
                this.getModel().setValue("inventtask", task.getPkValue(), rowIndex);
                DynamicObject inventScheme = task.getDynamicObject("inventschemeid");
                if (inventScheme != null) {
                    // 当前方案
                    this.getModel().setValue("inventscheme", inventScheme.getPkValue(), rowIndex);
                    String titleName = inventScheme.getLocaleString("name").getLocaleValue();
                    Map<String, Integer> rateMap = inventoryCntMap.get(task.getLong("id"));
                    // The rate is formatted from the counts for this task's id. For example,
                    // inventcnt 3 and cnt 10 give "(3/10)", which entryRowClick later strips back
                    // to "3/10".
                    String rate = String.format("(%1$s/%2$s)", rateMap.get("inventcnt"), rateMap.get("cnt"));
                    this.getModel().setValue("title", titleName, rowIndex);
                    this.getModel().setValue("process", rate, rowIndex);
                }
                DynamicObject inventScope = task.getDynamicObject("inventsscopeid");
                if (inventScope != null) {
                    // 到帐日期
                    this.getModel().setValue("enddate", inventScope.getDate("finaccountdate"), rowIndex);
                    this.getModel().setValue("assetunit", inventScope.getLong("assetunit_id"), rowIndex);
                }
            }
        }
        // Pushes the rebuilt entry to the client in every path except the null-map return.
        this.getView().updateView("entryentity");
    }

    /**
     * Selects cards whose head use person is the current user and that are not backups, not
     * stored, not in delete business status, and have bill status C. A fresh list is built on each
     * call.
     */
    private List<QFilter> getQfilters() {
        List<QFilter> qFilters = new LinkedList<>();
        long userId = UserServiceHelper.getCurrentUserId();
        qFilters.add(new QFilter("headuseperson", "=", userId));
        qFilters.add(new QFilter("isbak", "=", false));
        qFilters.add(new QFilter("isstoraged", "=", false));
        qFilters.add(new QFilter("bizstatus", "!=", BizStatusEnum.DELETE.toString()));
        qFilters.add(new QFilter("billstatus", "=", BillStatus.C.toString()));
        return qFilters;
    }


    /**
     * 给标签赋内容
     *
     * @param labelKey 标签的key
     * @param value    内容
     */
    private void setText(String labelKey, String value) {
        // The value is cached only when the label control exists. With no label, checkValue finds
        // null for that key and reports that there are no open bills.
        Label label = this.getControl(labelKey);
        if (label != null) {
            label.setText(String.valueOf(value));
            this.getView().getPageCache().put(labelKey, value);
        }
    }

    /**
     * f7 列表跳转
     *
     * @param actionId 回调事件标识
     */
    private void f7ListJump(String actionId) {
        // Opens a floating multi-select lookup list over asset cards, limited to cards whose head
        // use person is the current user. Its close callback carries the given action id back to
        // closedCallBack, where getParams reads the selected rows.
        MobileListShowParameter mobF7Parameter = new MobileListShowParameter();
        mobF7Parameter.setMultiSelect(true);
        mobF7Parameter.setLookUp(true);
        mobF7Parameter.setFormId("bos_moblisttabf7");
        mobF7Parameter.setBillFormId("fa_card_real_base");
        mobF7Parameter.getOpenStyle().setShowType(ShowType.Floating);
        mobF7Parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        List<QFilter> qFilters = mobF7Parameter.getListFilterParameter().getQFilters();
        qFilters.add(new QFilter("headuseperson", "=", UserServiceHelper.getCurrentUserId()));
        // Transfer and withdraw offer only cards in READY business status. Repair offers any card
        // not in delete status, provided it is not already on a repair bill.
        if (!"mobF7_repair".equals(actionId)) {
            qFilters.add(new QFilter("bizstatus", "=", BizStatusEnum.READY.toString()));
        } else {
            qFilters.add(new QFilter("bizstatus", "!=", BizStatusEnum.DELETE.toString()));
            QFilter repairQfilter = new QFilter("billstatus", "in", new String[]{"A", "B"});
            // Queries repair bills in status A or B across all users. Selecting an entry field
            // returns one row per entry line, so every card on a multi-line bill lands in realIds.
            DynamicObjectCollection repairBills = QueryServiceHelper.query(
                    "fa_apply_repair",
                    "id,entryentity.realcard",
                    repairQfilter.toArray());
            List<Long> realIds = new ArrayList<>(repairBills.size());
            for (DynamicObject bill : repairBills) {
                realIds.add(bill.getLong("entryentity.realcard"));
            }
            qFilters.add(new QFilter("id", "not in", realIds));
        }
        SelectedDisplayField selectedDisplayField = new SelectedDisplayField();
        selectedDisplayField.setMainField("assetname");
        mobF7Parameter.setSelectedDisplayField(selectedDisplayField);
        // Marks the picker as requiring a selection and flags it with the "fapMobileHome" custom
        // parameter.
        mobF7Parameter.setMustInput(true);
        mobF7Parameter.setCustomParam("fapMobileHome", true);

        this.getView().showForm(mobF7Parameter);
    }

    /**
     * 通用列表跳转
     *
     * @param billFormId 表单id
     * @param checkKey   检查在办单据的pagecache键
     */
    private void standardListJump(String billFormId, String checkKey) {
        // Opens a floating list of the user's open bills of one type. It does so only after
        // checkValue confirms a non-zero cached count for checkKey, and otherwise checkValue shows
        // a tip.
        if (this.checkValue(checkKey)) {
            MobileListShowParameter parameter = new MobileListShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Floating);
            parameter.setBillFormId(billFormId);
            // Placeholder 1 is the bill header table, 2 its entry table, and 3 the user id. It
            // picks bills in status A or B that have an entry whose card's head use person is that
            // user.
            String sql = "select a.fid from %1$s a left join %2$s b on a.fid = b.fid left join t_fa_card_real c on b.frealcardid = c.fid " +
                    "where a.fbillstatus in('B','A') and c.fheadusepersonid = %3$s";
            switch (billFormId) {
                case "fa_asset_transfer":
                    // For example, "fa_asset_transfer" fills in t_fa_assettransfer and
                    // t_fa_assettransfer_entry.
                    sql = String.format(sql, "t_fa_assettransfer", "t_fa_assettransfer_entry", UserServiceHelper.getCurrentUserId());
                    break;
                case "fa_asset_drawback":
                    sql = String.format(sql, "t_fa_assetdrawback", "t_fa_assetdrawback_entry", UserServiceHelper.getCurrentUserId());
                    break;
                case "fa_apply_repair":
                    sql = String.format(sql, "t_fa_apply_repair", "t_fa_apply_repair_entry", UserServiceHelper.getCurrentUserId());
                    break;
                case "fa_asset_apply":
                    // Apply bills have no entry join and match the user directly through
                    // fapplyusername.
                    sql = "select fid from t_fa_asset_apply where fbillstatus in('A','B') and fapplyusername = " + UserServiceHelper.getCurrentUserId();
                    break;
                default:
                    // An unrecognised form id returns without opening any list.
                    return;
            }
           try (DataSet dataSet = DB.queryDataSet(ALG_KEY, DBRoute.of("fa"), sql)) {
               // A bill with several matching entry lines comes back once per line, so collecting
               // into a Set keeps each fid once.
               Set<Object> pkIds = new HashSet<>(10);
               while (dataSet.hasNext()) {
                   Row row = dataSet.next();
                   pkIds.add(row.get("fid"));
               }
               // The list is limited to exactly the collected bill ids.
               parameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", pkIds));
               this.getView().showForm(parameter);
           }
        }
    }

    /**
     * 页面回调跳转
     *
     * @param formId 表单id
     * @param params 参数
     */
    private void mobFormJump(String formId, Map<String, Object> params) {
        // Every form opened here shares the "addBill" callback id, which is why closedCallBack
        // refreshes counts after any of them closes.
        FapMobUtil.showMobFormWithClosedCallback(this, formId, params, "addBill");
    }

    /**
     * 检查页面缓存中是否有在办单据
     *
     * @param key 缓存标识
     * @return 是否有在办单据
     */
    private boolean checkValue(String key) {
        // Any cached value other than null or "0" counts as having open bills. For example, "2"
        // returns true, while "0" shows the "no open bills" tip and returns false.
        String cachedCount = this.getView().getPageCache().get(key);
        if (cachedCount != null && !"0".equals(cachedCount)) {
            return true;
        }
        this.getView().showTipNotification(ResManager.loadKDString("没有在办单据。", "FapMobileHomePlugin_2", "fi-fa-formplugin"));
        return false;
    }


    /**
     * 调用扫一扫API
     */
    private void scan() {
        // Starts the device scanner. Its result arrives later as a ScanQRCode custom event in
        // customEvent.
        MobileFormView view = (MobileFormView) this.getView();
        FaInventMobUtil.callScanApi(view);
    }

    /**
     * Only the ScanQRCode event is handled, and its argument string is passed unchanged to
     * handleQRCode.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String eventName = e.getEventName();
        if (ClientMethod.ScanQRCode.getValue().equals(eventName)) {
            String result = e.getEventArgs();
            this.handleQRCode(result);
        }
    }

    /**
     * Reads "qrcode_str" from the scan JSON and first looks up a non-backup card whose barcode
     * equals the whole string.
     */
    private void handleQRCode(String scanResult) {
        if (scanResult == null) {
            this.getView().showTipNotification(ResManager.loadKDString("未识别到ID。", "FapMobileHomePlugin_3", "fi-fa-formplugin"));
            return;
        }
        JSONObject jsonObject = JSON.parseObject(scanResult);
        String result = jsonObject.getString("qrcode_str");
        if (result == null) {
            this.getView().showTipNotification(ResManager.loadKDString("未识别到ID。", "FapMobileHomePlugin_3", "fi-fa-formplugin"));
            return;
        }
        QFilter qFilter = new QFilter("barcode", "=", result);
        qFilter.and("isbak", "=", "0");
        DynamicObject realCard = QueryServiceHelper.queryOne("fa_card_real",
                "id,headuseperson,assetunit", qFilter.toArray());
        // As a fallback, it takes the text after "ID:" on the first line containing it. For
        // example, "ABC\nID:A001" fails the first lookup and then retries with "A001". A single
        // line such as "XID:7" also yields "7".
        if (realCard == null) {
            // 当找不到第一个编码时，检查第二个编码
            String[] split = result.split("\n");
            String keywords = null;
            for (String item : split) {
                if (item.contains("ID:")) {
                    keywords = item.substring(item.indexOf("ID:") + 3);
                    break;
                }
            }
            if (keywords == null) {
                // 未解析到第二个编码
                if (!result.contains("\n")) {
                    // 第一项没有换行检测为没找到
                    String msg = String.format(ResManager.loadKDString("未找到条形码为“%1$s”的资产。",
                            "FapMobileHomePlugin_5", "fi-fa-formplugin"), result);
                    this.getView().showTipNotification(msg);
                    return;
                }
                // 有换行未查到特征id时，提示设置有误
                String msg = String.format(ResManager.loadKDString("二维码设置有误，请联系管理员。",
                        "FapMobileHomePlugin_4", "fi-fa-formplugin"));
                this.getView().showTipNotification(msg);
                return;
            }
            // 第二项不为空，用第二项再查询一遍
            QFilter keywordFilter = new QFilter("barcode", "=", keywords);
            keywordFilter.and("isbak", "=", "0");
            DynamicObject keywordRealCard = QueryServiceHelper.queryOne("fa_card_real",
                    "id,headuseperson,assetunit", keywordFilter.toArray());
            if (keywordRealCard != null) {
                // 通过第二个编码查询到资产
                this.showRealCard(keywordRealCard);
                return;
            }
            // 第二个编码最后也没有查询到，结束并提示未找到
            String msg = String.format(ResManager.loadKDString("未找到条形码为“%1$s”的资产。",
                    "FapMobileHomePlugin_5", "fi-fa-formplugin"), keywords);
            this.getView().showTipNotification(msg);
            return;
        }
        // 获取到单据后的操作
        this.showRealCard(realCard);
    }

    /**
     * 查询到卡片后，展示卡片
     *
     * @param realCard 卡片
     */
    private void showRealCard(DynamicObject realCard) {
        // Opens the card's mobile form read-only with the "scanResult" custom flag. Its close
        // return goes to the "scanResult" case, which shows a tip when the form returns FALSE.
        Long id = realCard.getLong("id");
        MobileBillShowParameter parameter = new MobileBillShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        parameter.setFormId("fa_card_real_base_mob");
        parameter.setCustomParam("scanResult", true);
        parameter.setPkId(id);
        parameter.setCloseCallBack(new CloseCallBack(this, "scanResult"));
        parameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(parameter);
    }
}
