/*
 * Builds the mobile container form that splits the current user's inventory tasks into an
 * in-progress tab and a finished tab. A task counts as finished when its "inventcnt" equals its
 * "cnt". When the form is created, it loads the per-task count map, embeds the in-progress list in
 * its tab, and titles both tabs with their counts. The finished list is loaded lazily the first
 * time its tab is selected, and a page-cache flag records whether that has happened. Each embedded
 * list receives the count map so it can show progress, and a "refreshInventory" result from a list
 * triggers a refresh.
 */
package kd.fi.fa.formplugin.myasset.mobile.invent;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.RefreshResultType;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.list.MobileListShowParameter;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fa.utils.FapUtils;

public class FaInventTaskMobTplPlugin extends AbstractMobFormPlugin implements TabSelectListener {

    // 进行中
    private final static String UNFINISHTP = "unfinishtp";
    // 已完成
    private final static String FINISHTP = "finishtp";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this listener, tabSelected never fires, and the finished tab would never get its
        // list.
        Tab tabAp = getControl("tabap");
        tabAp.addTabSelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<Long, Map<String, Integer>> inventoryCntMap = FapUtils.getInventoryCntMap(UserServiceHelper.getCurrentUserId(), true);
        Tab tabAp = getControl("tabap");
        tabAp.activeTab(UNFINISHTP);
        showFormIncontainer(UNFINISHTP, inventoryCntMap);
        // The key "finishtpshow" set to "false" means the finished list has not been shown yet;
        // tabSelected removes it after loading.
        getView().getPageCache().put(FINISHTP + "show", "false");
        int unFinishedCnt = 0;
        int finishedCnt = 0;
        // When the map is null the counts are skipped, and both tabs keep their default titles.
        if (inventoryCntMap != null) {
            for (Map.Entry<Long, Map<String, Integer>> entry : inventoryCntMap.entrySet()) {
                Map<String, Integer> cntMap = entry.getValue();
                // The same rule as getIdsFromMap, so each title count matches the rows in its
                // list. For example, 5 of 5 counts as finished and 3 of 5 as in progress.
                // Objects.equals also treats two null counts as equal.
                if (Objects.equals(cntMap.get("inventcnt"), cntMap.get("cnt"))) {
                    finishedCnt++;
                } else {
                    unFinishedCnt++;
                }
            }
            TabPage unFinishTp = getControl(UNFINISHTP);
            // The count fills %1$s, so 2 unfinished tasks give "进行中（2）".
            String unFinishTitle = String.format(ResManager.loadKDString("进行中（%1$s）", "FaInventTaskMobTplPlugin_1", "fi-fa-formplugin",
            new Object[] {}), unFinishedCnt);
            unFinishTp.setText(new LocaleString(unFinishTitle));
            TabPage finishTp = getControl(FINISHTP);
            String finishTitle = String.format(ResManager.loadKDString("已完成（%1$s）",  "FaInventTaskMobTplPlugin_2", "fi-fa-formplugin",
                    new Object[] {}), finishedCnt);
            finishTp.setText(new LocaleString(finishTitle));
        }

    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        // Only the first selection loads the list: once the flag is removed, the "false" check
        // fails on every later selection.
        if (FINISHTP.equals(tabKey) && "false".equals(getView().getPageCache().get(FINISHTP + "show"))) {
            // The map is fetched again at selection time rather than reusing the one from
            // creation, so finished tasks reflect the current counts.
            Map<Long, Map<String, Integer>> inventoryCntMap = FapUtils.getInventoryCntMap(UserServiceHelper.getCurrentUserId(), true);
            showFormIncontainer(tabKey, inventoryCntMap);
            getView().getPageCache().remove(tabKey + "show");
        }
    }

    private void showFormIncontainer(String targetKey, Map<Long, Map<String, Integer>> inventoryCntMap) {
        MobileListShowParameter parameter = new MobileListShowParameter();
        // A null or empty map gets a filter that matches no rows, and the map is not passed on.
        if (inventoryCntMap == null || inventoryCntMap.isEmpty()) {
            // 为不影响前端展示，默认设置一个错误过滤条件，以获得无数据的列表
            parameter.getListFilterParameter().getQFilters().add(QFilter.of("1 != 1"));
        } else {
            List<Object> ids = getIdsFromMap(targetKey, inventoryCntMap);
            // Passed on so the list plugin can render the progress column and pass progress to the
            // record form.
            parameter.setCustomParam("inventoryCntMap", inventoryCntMap);
            if (!ids.isEmpty()) {
                parameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
            } else {
                // No task belongs to this tab, so the same no-row filter is used.
                parameter.getListFilterParameter().getQFilters().add(QFilter.of("1 != 1"));
            }
        }
        parameter.setAppId("fap");
        // The target key is the tab page key, so the list renders inside that page.
        parameter.getOpenStyle().setTargetKey(targetKey);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.setBillFormId("fa_inventory_task");
        // The action id matches the check in closedCallBack, which handles the "refreshInventory"
        // result.
        parameter.setCloseCallBack(new CloseCallBack(this, "showInventory"));
        getView().showForm(parameter);
    }

    /**
     * Picks ids whose counts differ for the in-progress tab and ids whose counts match for the
     * finished tab. Any other key returns an empty list.
     */
    private List<Object> getIdsFromMap(String targetKey, Map<Long, Map<String, Integer>> inventoryCntMap) {
        List<Object> ids = new ArrayList<>(inventoryCntMap.size());
        if (UNFINISHTP.equals(targetKey)) {
            for (Map.Entry<Long, Map<String, Integer>> entry : inventoryCntMap.entrySet()) {
                Map<String, Integer> cntMap = entry.getValue();
                if (!Objects.equals(cntMap.get("cnt"), cntMap.get("inventcnt"))) {
                    ids.add(entry.getKey());
                }
            }
        } else if (FINISHTP.equals(targetKey)) {
            for (Map.Entry<Long, Map<String, Integer>> entry : inventoryCntMap.entrySet()) {
                Map<String, Integer> cntMap = entry.getValue();
                if (Objects.equals(cntMap.get("cnt"), cntMap.get("inventcnt"))) {
                    ids.add(entry.getKey());
                }
            }
        }
        return ids;
    }

    @Override
    public void refreshData() {
        super.refreshData();
        // Runs the form's refresh operation, then shows a success tip for 1000 milliseconds.
        getView().invokeOperation("refresh");
        String tip = ResManager.loadKDString("刷新成功", "FaInventTaskMobTplPlugin_3", "fi-fa-formplugin", new Object[] {});
        ((MobileFormView) getView()).setRefreshResult(tip, 1000, RefreshResultType.Success);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if ("showInventory".equals(evt.getActionId()) && Objects.equals("refreshInventory", evt.getReturnData())) {
            // A record form reported changes, so the form's refresh operation runs.
            getView().invokeOperation("refresh");
        }
    }
}
