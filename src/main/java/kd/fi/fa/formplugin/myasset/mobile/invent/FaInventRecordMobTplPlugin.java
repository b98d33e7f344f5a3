/*
 * Drives the mobile page for one inventory task. It validates the task id from the opening
 * parameters and shows progress as "counted/total" on labels and tab titles. It embeds the record
 * list into one of three container frames (all, counted, uncounted), filtered by task and by
 * whether the user is a checker. The profit and loss buttons narrow the counted frame by
 * difference, and the search box reopens the current frame with its text. Page-cache keys
 * currentFrame, currentBtn, schemeid and schemename are the state shared between handlers, and
 * close callbacks trigger refreshes.
 */
package kd.fi.fa.formplugin.myasset.mobile.invent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.RefreshResultType;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.MobileListShowParameter;
import kd.bos.list.MobileSearch;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.inventory.mobile.FaInventMobUtil;
import kd.fi.fa.inventory.mobile.updaterecord.AbstractFaMobFormPlugin;
import kd.fi.fa.utils.FapMobUtil;
import kd.fi.fa.utils.FapUtils;

/**
 * 盘点记录
 *
 */
public class FaInventRecordMobTplPlugin extends AbstractFaMobFormPlugin implements TabSelectListener, MobileSearchTextChangeListener {

    /**
     * These are the three filter buttons that setStyle restyles together, filled once in the
     * static block.
     */
    private static final List<String> btnKeys = new ArrayList<>(3);
    /**
     * Grey marks inactive filter buttons and blue marks the active one. The border strings are
     * passed unchanged into the style config.
     */
    private static final String FONT_GREY = "#666666";
    private static final String FONT_BLUE = "#3987ed";
    private static final String BORDER_BLUE = "0.5px_solid_#3987ed";
    private static final String BORDER_GREY = "0.5px_solid_#666666";
    private static final String ALLFRAME = "allframe";
    private static final String INVENTEDFRAME = "inventedframe";
    private static final String UNINVENTEDFRAME = "uninventedframe";

    static {

        btnKeys.add("allbtn");
        btnKeys.add("profitbtn");
        btnKeys.add("lossbtn");

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Buttons not handled by name in click, which are the three filter buttons, fall through
        // to setStyle.
        this.addClickListeners(new String[] {"allbtn", "profitbtn", "lossbtn", "fastcheck", "complete", "inventory_entrust"});
        Tab tabAp = this.getControl("tabap");
        tabAp.addTabSelectListener(this);
        MobileSearch search = this.getControl("mobilesearchap");
        search.addMobileSearchTextChangeListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 清空查询框内容
        this.clearSearchText();
        Object taskId = this.getView().getFormShowParameter().getCustomParam("taskid");
        String msg = ResManager.loadKDString("数据已经不存在。", "FaInventRecordMobTplPlugin_1", "fi-fa-formplugin", new Object[0]);
        // Without a task id, the page reports that the data no longer exists, asks the parent to
        // refresh its inventory list and closes.
        if (taskId == null) {
            this.getView().showErrorNotification(msg);

            this.getView().returnDataToParent("refreshInventory");
            this.getView().close();
            return;
        }

        // A String id is converted to Long and written back, and cacheFormShowParameter keeps it,
        // so later readers such as showFormIncontainer get the Long. A non-numeric id throws
        // KDBizException with the same message.
        if (taskId instanceof String) {
            try {
                taskId = Long.valueOf(taskId.toString());
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                customParams.put("taskid", taskId);
                this.getView().cacheFormShowParameter();
            } catch (NumberFormatException ex) {
                throw new KDBizException(msg);
            }
        }
        // A null result means the task no longer exists, and the page takes the same exit path.
        DynamicObject task = BusinessDataServiceHelper.loadSingleFromCache(taskId, "fa_inventory_task");
        if (task == null) {
            this.getView().showErrorNotification(msg);
            this.getView().returnDataToParent("refreshInventory");
            this.getView().close();
            return;
        }

        this.getModel().setValue("task", taskId);
        Object progressParam = this.getView().getFormShowParameter().getCustomParam("progressvalue");
        String progressValue = null;
        // Without a progressvalue parameter, counts for the current user are looked up by task id.
        // For example, inventcnt 3 and cnt 10 give "3/10". A missing map or entry leaves the value
        // null, and the page exits.
        if (progressParam == null) {
            Map<Long, Map<String, Integer>> inventoryCntMap = FapUtils.getInventoryCntMap(UserServiceHelper.getCurrentUserId(), true);
            if (inventoryCntMap != null) {
                Map<String, Integer> cntMap = inventoryCntMap.get(Long.valueOf(taskId.toString()));
                if (cntMap != null) {
                    progressValue = cntMap.get("inventcnt") + "/" + cntMap.get("cnt");
                }
            }
        } else {
            progressValue = progressParam.toString();
        }

        if (progressValue == null) {
            this.getView().showErrorNotification(msg);

            this.getView().returnDataToParent("refreshInventory");
            this.getView().close();

            return;
        }

        // 获取方案赋值
        DynamicObject scheme = task.getDynamicObject("inventschemeid");
        // The scheme id and name are cached for the embedded lists and the inventConfirm callback.
        this.getPageCache().put("schemeid", scheme.getString("id"));
        this.getPageCache().put("schemename", scheme.getString("name"));

        this.setLabel("progressvalue", progressValue);
        String[] split = progressValue.split("/");
        // The rest of the page is filled only when the value splits into exactly two parts;
        // otherwise only the progress label is set.
        if (split.length == 2) {
            this.setLabel("tasknumberlb", task.getString("number"));
            // 获取截止日期
            DynamicObject scope = task.getDynamicObject("inventsscopeid");
            if (scope != null) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                this.setLabel("accountdatelb", format.format(scope.getDate("finaccountdate")));
            }
            DynamicObject assetUnit = task.getDynamicObject("assetunit");
            if (assetUnit != null) {
                setLabel("assetunitnamelb", assetUnit.getString("name"));
            }
            Tab tabAp = this.getControl("tabap");
            // The page starts on the all frame. setStyle is called with false because the frame is
            // opened directly just before it.
            this.getPageCache().put("currentFrame", ALLFRAME);
            tabAp.activeTab("alltp");
            this.showFormIncontainer(ALLFRAME, null, null);
            this.setStyle("allbtn", false);
            TabPage allTp;
            TabPage inventedTp;
            TabPage unInventedTp;
            // For "3/10", the tabs read all (10), counted (3) and uncounted (7). The parts must be
            // integers.
            int cnt = Integer.parseInt(split[0]);
            int sum = Integer.parseInt(split[1]);
            allTp = this.getControl("alltp");
            String allStr = String.format(ResManager.loadKDString("全部（%1$s）", "FaInventRecordMobTplPlugin_2", "fi-fa-formplugin", new Object[0]), sum);
            allTp.setText(new LocaleString(allStr));
            inventedTp = this.getControl("inventedtp");
            String inventedStr =
                String.format(ResManager.loadKDString("已盘（%1$s）", "FaInventRecordMobTplPlugin_3", "fi-fa-formplugin", new Object[0]), cnt);
            inventedTp.setText(new LocaleString(inventedStr));
            unInventedTp = this.getControl("uninventedtp");
            String unInventedStr =
                String.format(ResManager.loadKDString("未盘（%1$s）", "FaInventRecordMobTplPlugin_4", "fi-fa-formplugin", new Object[0]), sum - cnt);
            unInventedTp.setText(new LocaleString(unInventedStr));
            // When every record is counted, only complete is shown; otherwise fastcheck and
            // entrust are shown and complete is hidden.
            if (cnt == sum) {
                this.getView().setVisible(true, new String[] {"complete"});
                this.getView().setVisible(false, new String[] {"fastcheck"});
                this.getView().setVisible(false, new String[] {"inventory_entrust"});
            } else {
                this.getView().setVisible(false, new String[] {"complete"});
                this.getView().setVisible(true, new String[] {"fastcheck"});
                this.getView().setVisible(true, new String[] {"inventory_entrust"});
            }

        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            // The task is set in afterCreateNewData, and every button requires it.
            DynamicObject task = (DynamicObject)this.getModel().getValue("task");
            if (task == null) {
                throw new KDBizException("inventory task error");
            }
            Button button = (Button)source;
            String key = button.getKey();
            // fastcheck starts scanning and complete goes to the mobile home page. Entrust opens
            // the consignation form with the task id under the entrustSelect callback. Any other
            // button is treated as a filter button.
            switch (key) {
                case ("fastcheck"):
                    FaInventMobUtil.callScanApi((MobileFormView)this.getView());
                    break;
                case ("complete"):
                    FapMobUtil.showMobForm(this.getView(), "fap_mobile_home", null);
                    break;
                case ("inventory_entrust"):
                    Map<String, Object> paraMap = new HashMap<>(1);
                    paraMap.put("entrust", Boolean.TRUE);
                    paraMap.put("isNewVersion", Boolean.TRUE);
                    paraMap.put("taskid", task.getLong("id"));
                    FapMobUtil.showMobFormWithClosedCallback(this, "fa_mobile_consignation", paraMap, "entrustSelect");
                    break;
                default:
                    setStyle(key, true);
            }

        }
    }

    /**
     * Records the key as currentBtn, greys the other filter buttons and turns the chosen one blue.
     * With showForm set, it reopens the counted frame with the current search text, and the button
     * filter is taken from currentBtn.
     */
    private void setStyle(String key, boolean showForm) {
        this.getView().getPageCache().put("currentBtn", key);
        for (String btnKey : btnKeys) {
            if (!key.equals(btnKey)) {
                this.getView().updateControlMetadata(btnKey, getConfig(BORDER_GREY, FONT_GREY));
            }
        }
        this.getView().updateControlMetadata(key, getConfig(BORDER_BLUE, FONT_BLUE));
        if (showForm) {
            MobileSearch search = this.getControl("mobilesearchap");
            showFormIncontainerWithBtn(INVENTEDFRAME, search.getText());
        }
    }

    /**
     * Builds the metadata patch for updateControlMetadata: "s" holds a border map with the same
     * style on sides l, r, t and b, and "fc" holds the font color.
     */
    private Map<String, Object> getConfig(String borderStyle, String color) {
        Map<String, String> border = new HashMap<>(4);
        border.put("l", borderStyle);
        border.put("r", borderStyle);
        border.put("t", borderStyle);
        border.put("b", borderStyle);
        Map<String, Object> style = new HashMap<>(1);
        style.put("b", border);
        Map<String, Object> config = new HashMap<>(2);
        config.put("s", style);
        config.put("fc", color);
        return config;
    }

    /**
     * Opens the fa_inventory_record list in the container named targetKey. It applies the task and
     * user scope, the frame's state filter and any extra filters.
     */
    private void showFormIncontainer(String targetKey, List<QFilter> qFilters, String searchText) {

        MobileListShowParameter parameter = new MobileListShowParameter();
        if (!StringUtils.isEmpty(searchText)) {
            parameter.setCustomParam("searchText", searchText);
        }
        List<QFilter> listFilters = parameter.getListFilterParameter().getQFilters();
        Object taskId = this.getView().getFormShowParameter().getCustomParam("taskid");
        // 各tab的权限显示
        if (taskId != null) {
            // The task is reloaded on each call so the checker list is current.
            DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "fa_inventory_task");
            DynamicObjectCollection checkers = task.getDynamicObjectCollection("inventorychecker");
            boolean isChecker = false;
            long currentUserId = UserServiceHelper.getCurrentUserId();
            for (DynamicObject checker : checkers) {
                if (currentUserId == checker.getLong("fbasedataid_id")) {
                    isChecker = true;
                    break;
                }
            }
            // Checkers see every record of the task. Other users see only the records returned by
            // the user-based filter, AND-ed with the task.
            if (isChecker) {// 清查人，显示任务下所有记录
                listFilters.add(new QFilter("inventorytask", "=", taskId));
            } else {
                // 非清查人，仅显示本人记录
                QFilter qFilter = FapUtils.FindInventoryRecordByUserId(currentUserId);
                qFilter.and("inventorytask", "=", taskId);
                listFilters.add(qFilter);
            }

        } else {
            // Without a task id, the always-false filter makes the list empty.
            listFilters.add(QFilter.of("1 != 1"));
        }
        parameter.getOpenStyle().setTargetKey(targetKey);
        // The all frame adds no state filter, the counted frame keeps states A and C, and the
        // uncounted frame keeps state B.
        switch (targetKey) {
            case ALLFRAME:
                break;
            case INVENTEDFRAME:
                listFilters.add(new QFilter("inventorystate", "in", new String[] {"A", "C"}));
                break;
            case UNINVENTEDFRAME:
                listFilters.add(new QFilter("inventorystate", "=", "B"));
                break;
            default:
                break;
        }
        // Extra filters, such as the profit or loss difference filter, are appended after the
        // scope and state filters.
        if (qFilters != null) {
            listFilters.addAll(qFilters);
        }
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.setBillFormId("fa_inventory_record");
        parameter.setAppId("fap");
        // The list plugin reads schemeid and schemename in afterCreateNewData, so both cached
        // values must already be present.
        parameter.setCustomParam("taskid", taskId);
        parameter.setCustomParam("schemeid", this.getPageCache().get("schemeid"));
        parameter.setCustomParam("schemename", this.getPageCache().get("schemename"));
        // The list closes back into closedCallBack under showRecordList.
        parameter.setCloseCallBack(new CloseCallBack(this, "showRecordList"));
        this.getView().showForm(parameter);

    }

    /**
     * Maps the cached button to extra filters: allbtn gives null (none), profitbtn gives
     * difference > 0, lossbtn gives difference < 0, and an unknown key gives an empty list.
     * Nothing opens if no button is cached.
     */
    private void showFormIncontainerWithBtn(String targetKey, String searchText) {

        List<QFilter> qFilters = new ArrayList<>(1);
        String btnKey = this.getView().getPageCache().get("currentBtn");
        if (btnKey != null) {
            switch (btnKey) {
                case ("allbtn"):
                    qFilters = null;
                    break;
                case ("profitbtn"):
                    qFilters.add(new QFilter("difference", ">", 0));
                    break;
                case ("lossbtn"):
                    qFilters.add(new QFilter("difference", "<", 0));
                    break;
                default:
                    break;
            }
            this.showFormIncontainer(targetKey, qFilters, searchText);
        }

    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        // Each branch acts only when the tab differs from currentFrame, so reselecting the active
        // tab does not reload its list.
        String tabKey = evt.getTabKey();
        String currentFrame = this.getPageCache().get("currentFrame");
        if ("alltp".equals(tabKey)) {
            if (!ALLFRAME.equals(currentFrame)) {
                this.getView().setVisible(true, new String[] {ALLFRAME});
                this.getView().setVisible(false, new String[] {INVENTEDFRAME, UNINVENTEDFRAME});
                this.getView().getPageCache().put("currentFrame", ALLFRAME);
                // The search is cleared because the frame reopens with no search text.
                this.clearSearchText();
                // Going back to the all tab resets the filter buttons so allbtn looks active.
                setStyle("allbtn", false);
                this.showFormIncontainer(ALLFRAME, null, null);
            }
        } else if ("inventedtp".equals(tabKey)) {
            if (!INVENTEDFRAME.equals(currentFrame)) {
                this.getView().setVisible(true, new String[] {INVENTEDFRAME});
                this.getView().setVisible(false, new String[] {ALLFRAME, UNINVENTEDFRAME});
                this.getView().getPageCache().put("currentFrame", INVENTEDFRAME);
                this.clearSearchText();
                // The counted tab opens without a difference filter, whatever button was active
                // before.
                this.getView().getPageCache().put("currentBtn", "allbtn");
                this.showFormIncontainer(INVENTEDFRAME, null, null);
            }
        } else if ("uninventedtp".equals(tabKey)) {
            if (!UNINVENTEDFRAME.equals(currentFrame)) {
                this.getView().setVisible(true, new String[] {UNINVENTEDFRAME});
                this.getView().setVisible(false, new String[] {INVENTEDFRAME, ALLFRAME});
                this.setStyle("allbtn", false);
                this.showFormIncontainer(UNINVENTEDFRAME, null, null);
                this.getView().getPageCache().put("currentFrame", UNINVENTEDFRAME);
                this.clearSearchText();
            }
        }
    }

    @Override
    public void click(MobileSearchTextChangeEvent evt) {
        String text = evt.getText();
        // Only the counted frame keeps the active button's difference filter when the search text
        // changes; the other frames reopen with just the text.
        String currentFrame = this.getView().getPageCache().get("currentFrame");
        if (INVENTEDFRAME.equals(currentFrame)) {
            showFormIncontainerWithBtn(currentFrame, text);
        } else {
            showFormIncontainer(currentFrame, null, text);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // progressvalue is dropped on every callback, so a later read in afterCreateNewData takes
        // the computed-count path instead of the opening value.
        this.getView().getFormShowParameter().getCustomParams().remove("progressvalue");
        if ("entrustSelect".equals(actionId)) {
            this.getView().invokeOperation("refresh");
        } else if ("showRecordList".equals(actionId)) {
            // The embedded list returns "refresh" after a result form closes without a scan
            // string.
            if (Objects.equals("refresh", evt.getReturnData())) {
                this.getView().invokeOperation("refresh");
            }
        } else if ("showInventResult".equals(evt.getActionId())) {
            // A String result is passed to the scan handler and null triggers a refresh. Other
            // result types are ignored.
            if (evt.getReturnData() instanceof String) {
                // 处理扫码返回结果
                FaInventMobUtil.handleClosedCallBackWithScan(this, evt.getReturnData().toString());
            } else if (evt.getReturnData() == null) {
                this.getView().invokeOperation("refresh");
            }
        } else if ("inventConfirm".equals(actionId)) {
            // Only a map with status "success" opens the success form for its recordId, using the
            // cached scheme id and name.
            Map<String, Object> result = (Map<String, Object>)evt.getReturnData();
            if (result != null && "success".equals(result.get("status"))) {
                IPageCache pageCache = this.getPageCache();
                Map<String, Object> customParameters = FaInventMobUtil.getCustomParameters(result.get("recordId"), null, pageCache.get("schemeid"),
                    pageCache.get("schemename"), null, null, false, true);
                FapMobUtil.showMobFormWithClosedCallback(this, "fa_mobile_inventsuccess", customParameters, "showInventResult");
            }
        }

    }

    /**
     * A label missing from the layout is skipped instead of failing.
     */
    private void setLabel(String key, String value) {
        Label label = this.getControl(key);
        if (label != null) {
            label.setText(value);
        }
    }

    private void clearSearchText() {
        MobileSearch search = this.getControl("mobilesearchap");
        search.setText("");
    }

    @Override
    public void refreshData() {
        super.refreshData();
        // progressvalue is removed before the refresh, so the progress comes from the computed
        // counts.
        this.getView().getFormShowParameter().getCustomParams().remove("progressvalue");
        this.getView().invokeOperation("refresh");
        // 给出刷新提示
        String tip = ResManager.loadKDString("刷新成功", "FaInventTaskMobTplPlugin_3", "fi-fa-formplugin", new Object[0]);
        ((MobileFormView)this.getView()).setRefreshResult(tip, 1000, RefreshResultType.Success);
    }

}
