/*
 * The phone's inventory task page: in-progress and finished task lists in two tabs with their
 * counts, the finished list loaded on first view, and the refresh.
 */
package kd.fi.fa.formplugin.myasset.mobile.invent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.ShowType;
import kd.bos.list.MobileListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.mvc.list.MobileListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.TestHost;

class FaInventTaskMobTplPluginTest {

    /**
     * Also used by FaInventTaskMobListPluginTest: resolves the live list view of a shown list
     * parameter by its page id.
     */
    static MobileListView list(MobileListShowParameter p) {
        return (MobileListView) SessionManager.getCurrent().getView(p.getPageId());
    }

    private static List<Object> ids(MobileListView list) {
        return list.getRows().stream().map(DynamicObject::getPkValue).toList();
    }

    /**
     * T-1 has an uncounted record, so it is in progress. T-2 has only a C record, so it is
     * finished. Each tab title carries its count.
     */
    @Test
    void tabsListRunningAndFinishedTasksWithCounts() {
        InventFixture f = new InventFixture();
        DynamicObject running = f.task("T-1");
        f.record(running, f.user, "A", 0);
        f.record(running, f.user, "B", 0);
        DynamicObject done = f.task("T-2");
        f.record(done, f.user, "C", 0);

        MobileFormView page = TestHost.openMobile("fa_inventtask_moblist");

        assertEquals("进行中（1）", page.getTexts().get("unfinishtp"));
        assertEquals("已完成（1）", page.getTexts().get("finishtp"));
        // On open the page asks the client to activate the in-progress tab.
        assertTrue(page.getClientActions().contains("activeTab:tabap:unfinishtp"));
        // Only the in-progress list is opened on load, in the unfinishtp container under app
        // "fap".
        MobileListShowParameter unfinished = (MobileListShowParameter) page.getLastShownForm();
        assertEquals("fa_inventory_task", unfinished.getBillFormId());
        assertEquals(ShowType.InContainer, unfinished.getOpenStyle().getShowType());
        assertEquals("unfinishtp", unfinished.getOpenStyle().getTargetKey());
        assertEquals("fap", unfinished.getAppId());
        assertEquals(List.of(running.getPkValue()), ids(list(unfinished)));

        // The finished list is opened the first time its tab is viewed. Switching back and forth
        // afterwards opens no further list.
        page.selectTab("tabap", "finishtp");
        MobileListShowParameter finished = (MobileListShowParameter) page.getLastShownForm();
        assertEquals("finishtp", finished.getOpenStyle().getTargetKey());
        assertEquals(List.of(done.getPkValue()), ids(list(finished)));
        int shown = page.getShownForms().size();
        page.selectTab("tabap", "unfinishtp");
        page.selectTab("tabap", "finishtp");
        assertEquals(shown, page.getShownForms().size());
    }

    /**
     * With an open scheme but no tasks, the count reads 0 and the list is empty. When the only
     * scheme has billstate C, the tab titles are not set at all. The list then carries one QFilter
     * and shows nothing, even though T-9 exists.
     */
    @Test
    void withoutTasksTheListsAreEmptyAndWithoutSchemesTheTitlesStay() {
        InventFixture f = new InventFixture();

        MobileFormView page = TestHost.openMobile("fa_inventtask_moblist");
        assertEquals("进行中（0）", page.getTexts().get("unfinishtp"));
        assertTrue(list((MobileListShowParameter) page.getLastShownForm()).getRows().isEmpty());

        f.scheme.set("billstate", "C");
        SaveServiceHelper.save(new DynamicObject[]{f.scheme});
        f.task("T-9");
        MobileFormView noScheme = TestHost.openMobile("fa_inventtask_moblist");
        assertNull(noScheme.getTexts().get("unfinishtp"));
        MobileListShowParameter empty = (MobileListShowParameter) noScheme.getLastShownForm();
        assertEquals(1, empty.getListFilterParameter().getQFilters().size());
        assertTrue(list(empty).getRows().isEmpty());
    }

    @Test
    void pullRefreshAndARefreshFromAListReloadTheTabs() {
        InventFixture f = new InventFixture();
        DynamicObject task = f.task("T-1");
        f.record(task, f.user, "B", 0);
        MobileFormView page = TestHost.openMobile("fa_inventtask_moblist");
        assertEquals("进行中（1）", page.getTexts().get("unfinishtp"));

        // Once every record is counted, the task moves from in progress to finished on pull
        // refresh.
        DB.execute(DBRoute.of("fa"), "update t_fa_inventory_record set finventorystate = 'A'", new Object[0]);
        page.pullRefresh();
        assertEquals("进行中（0）", page.getTexts().get("unfinishtp"));
        assertEquals("已完成（1）", page.getTexts().get("finishtp"));
        assertEquals("Success: 刷新成功", page.getRefreshResult());

        // A new uncounted record puts the task back in progress after an embedded list returns
        // "refreshInventory" on close.
        f.record(task, f.user, "B", 0);
        MobileListView embedded = list((MobileListShowParameter) page.getLastShownForm());
        embedded.returnDataToParent("refreshInventory");
        embedded.close();
        assertEquals("进行中（1）", page.getTexts().get("unfinishtp"));
    }
}
