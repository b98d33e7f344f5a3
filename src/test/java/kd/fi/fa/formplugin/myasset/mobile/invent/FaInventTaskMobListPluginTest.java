/*
 * The phone's task list: the progress column from the counts it is given, and a tap opening the
 * task's record page instead of the task bill.
 */
package kd.fi.fa.formplugin.myasset.mobile.invent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.mvc.list.MobileListView;
import kd.fi.fa.TestHost;

class FaInventTaskMobListPluginTest {

    /**
     * Records A, B, B give one counted of three, so the progress cell reads "1/3".
     */
    @Test
    void progressColumnAndTapOpensTheTaskRecords() {
        InventFixture f = new InventFixture();
        DynamicObject task = f.task("T-1");
        f.record(task, f.user, "A", 0);
        f.record(task, f.user, "B", 0);
        f.record(task, f.user, "B", 0);
        MobileFormView page = TestHost.openMobile("fa_inventtask_moblist");
        // The task list is embedded in the page's container; the helper from the task page test
        // resolves its view.
        MobileListView list = FaInventTaskMobTplPluginTest.list((MobileListShowParameter) page.getLastShownForm());

        assertEquals("1/3", list.getCells().get(0).get("entrytext10"));

        // A tap opens the record page with the task id and the same progress string and a
        // showInventory callback, never the task bill.
        list.showBill(0);
        FormShowParameter records = list.getLastShownForm();
        assertEquals("fa_inventrecord_moblist", records.getFormId());
        assertEquals(task.getPkValue(), records.getCustomParam("taskid"));
        assertEquals("1/3", records.getCustomParam("progressvalue"));
        assertEquals("showInventory", records.getCloseCallBack().getActionId());
        assertTrue(list.getShownForms().stream().noneMatch(p -> "fa_inventory_task".equals(p.getFormId())));

        FormView recordPage = SessionManager.getCurrent().getView(records.getPageId());
        assertEquals("1/3", recordPage.getTexts().get("progressvalue"));
        // When the record page returns "refreshInventory" on close, the list passes it on and
        // closes. The task page then shows one more form, a reloaded list.
        int pageShown = page.getShownForms().size();
        recordPage.returnDataToParent("refreshInventory");
        recordPage.close();
        assertTrue(list.isClosed());
        assertEquals("refreshInventory", list.getReturnData());
        assertEquals(pageShown + 1, page.getShownForms().size());
    }
}
