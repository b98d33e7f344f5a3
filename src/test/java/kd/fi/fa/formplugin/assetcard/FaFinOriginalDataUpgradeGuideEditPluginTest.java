/*
 * The original-data upgrade guide: its seven steps from the operation log or from defaults,
 * ticking a step, the upgraded-book list behind the first step and the confirm that writes the
 * steps back to the log.
 */
package kd.fi.fa.formplugin.assetcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.DataStore;
import kd.fi.fa.TestHost;

/**
 * Each test resets the host with user zhang, opens fa_finori_upg_guide as a new form, and then
 * checks the entry grid, which cells are enabled, the messages shown and the fa_operation_log
 * records in the store.
 */
class FaFinOriginalDataUpgradeGuideEditPluginTest {

    /**
     * Name of the first step. Its row is the one that warns about cards that have not been
     * upgraded, and its step cell opens the upgraded-book list.
     */
    private static final String CARD_STEP = "升级卡片原始数据";

    /**
     * Loads every operation log in the store. The tests expect the guide to keep a single log,
     * whether it builds one or reuses a stored one.
     */
    private static List<DynamicObject> logs() {
        return DataStore.get().loadAll("fa_operation_log");
    }

    /**
     * The steps live in result_tag as a JSON array string, with one object per step holding step,
     * status, operateuser and operatetime.
     */
    private static JSONArray steps(DynamicObject log) {
        return JSONArray.parseArray(log.getString("result_tag"));
    }

    /** A stored guide log whose steps are confirmed as given, in the default order. */
    private static DynamicObject storedLog(long userId, boolean... confirmed) {
        // The confirmed varargs need at least seven values, one per name. With fewer, confirmed[i]
        // throws ArrayIndexOutOfBoundsException inside the loop.
        String[] names = {CARD_STEP, "升级对账取数规则", "升级结账检查项", "凭证模板更新", "智能方案升级", "归档方案升级", "二开兼容确认"};
        JSONArray arr = new JSONArray();
        for (int i = 0; i < names.length; i++) {
            JSONObject step = new JSONObject();
            step.put("step", names[i]);
            step.put("status", confirmed[i]);
            // An unconfirmed step keeps a null user and a null time. The confirm test expects the
            // guide to write unticked steps the same way.
            step.put("operateuser", confirmed[i] ? userId : null);
            step.put("operatetime", confirmed[i] ? 1700000000000L : null);
            arr.add(step);
        }
        // The log is saved with the same optype and result the guide writes, so opening the form
        // loads these steps instead of building the defaults.
        return TestHost.save("fa_operation_log", "optype", "UPGRADEGUIDECONFIRM", "result", "SUCCESS",
                "result_tag", arr.toJSONString());
    }

    @Test
    void firstOpenBuildsDefaultStepsAndLogsThem() {
        TestHost.reset("zhang");

        FormView view = TestHost.openNew("fa_finori_upg_guide");

        // There are seven default rows. Row 3 stands for any unticked step, and row 0 stays
        // editable because nothing has been confirmed yet.
        assertEquals(7, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(CARD_STEP, view.getModel().getValue("step", 0));
        assertEquals("二开兼容确认", view.getModel().getValue("step", 6));
        assertEquals(Boolean.FALSE, view.getModel().getValue("status", 3));
        assertTrue(view.isEnabled("status", 0));
        // Opening the form writes the log by itself. The page cache keeps that log's primary key
        // as a string under logId.
        assertEquals(1, logs().size());
        DynamicObject log = logs().get(0);
        assertEquals("UPGRADEGUIDECONFIRM", log.getString("optype"));
        assertEquals("SUCCESS", log.getString("result"));
        assertEquals(7, steps(log).size());
        assertEquals(String.valueOf(log.getPkValue()), view.getPageCache().get("logId"));
    }

    @Test
    void confirmedLogIsShownWithItsStepsLocked() {
        DynamicObject user = TestHost.reset("zhang");
        // All seven steps are confirmed with zhang's primary key as the operator.
        storedLog((Long) user.getPkValue(), true, true, true, true, true, true, true);

        FormView view = TestHost.openNew("fa_finori_upg_guide");

        assertEquals(7, view.getModel().getEntryRowCount("entryentity"));
        // Confirmed steps come back locked. operateuser is shown as a user object, loaded from the
        // stored id, whose name is zhang.
        assertFalse(view.isEnabled("status", 0));
        assertFalse(view.isEnabled("status", 6));
        assertEquals("zhang", ((DynamicObject) view.getModel().getValue("operateuser", 2)).getString("name"));
        assertNotNull(view.getModel().getValue("operatetime", 2));
        // Because a guide log already exists, opening the form adds no second one.
        assertEquals(1, logs().size());
    }

    @Test
    void partlyConfirmedLogKeepsItsConfirmationsOnReopen() {
        DynamicObject user = TestHost.reset("zhang");
        // Only the second step, index 1, is stored as confirmed.
        DynamicObject log = storedLog((Long) user.getPkValue(), false, true, false, false, false, false, false);

        FormView view = TestHost.openNew("fa_finori_upg_guide");

        assertEquals(Boolean.TRUE, view.getModel().getValue("status", 1));
        assertFalse(view.isEnabled("status", 1));
        assertTrue(view.isEnabled("status", 2));
        assertEquals(1, logs().size());
        // closing without confirm leaves the stored confirmation in place
        JSONObject stored = steps(DataStore.get().load("fa_operation_log", log.getPkValue())).getJSONObject(1);
        assertEquals(Boolean.TRUE, stored.getBoolean("status"));
        // The stored operateuser stays the user's long primary key, not an object.
        assertEquals(user.getPkValue(), stored.getLong("operateuser"));
    }

    @Test
    void tickingStepsLocksThemAndWarnsWhileCardsAreNotUpgraded() {
        TestHost.reset("zhang");
        // There is one asset book and no fa_upgraded_assetbook record for it. That is enough for
        // the card-data step to show its tip.
        TestHost.save("fa_assetbook", "number", "B1");
        FormView view = TestHost.openNew("fa_finori_upg_guide");

        // Ticking any step other than the first locks that row and shows no message.
        view.getModel().setValue("status", true, 2);
        assertFalse(view.isEnabled("status", 2));
        assertTrue(view.getMessages().isEmpty());

        // Ticking the first step also locks it, and it adds the tip because book B1 has no
        // upgraded record.
        view.getModel().setValue("status", true, 0);
        assertFalse(view.isEnabled("status", 0));
        assertEquals(List.of("tip: 还存在未升级原始数据的财务卡片。"), view.getMessages());
    }

    @Test
    void firstStepCellOpensTheUpgradedBookList() {
        TestHost.reset("zhang");
        FormView view = TestHost.openNew("fa_finori_upg_guide");

        // Clicking the status column, or the step cell of another row, opens nothing. Only the
        // step cell of row 0 shows a form.
        view.cellClick("entryentity", "status", 0);
        view.cellClick("entryentity", "step", 1);
        assertNull(view.getLastShownForm());

        view.cellClick("entryentity", "step", 0);
        // The list opens as a bos_list over fa_upgraded_assetbook, and it is shown once.
        ListShowParameter list = (ListShowParameter) view.getLastShownForm();
        assertEquals("bos_list", list.getFormId());
        assertEquals("fa_upgraded_assetbook", list.getBillFormId());
        assertEquals(1, view.getShownForms().size());
    }

    @Test
    void confirmWritesTheStepsToTheLogAndCloses() {
        DynamicObject user = TestHost.reset("zhang");
        DynamicObject book = TestHost.save("fa_assetbook", "number", "B1");
        FormView view = TestHost.openNew("fa_finori_upg_guide");
        view.getModel().setValue("status", true, 0);
        view.getModel().setValue("status", true, 3);
        // The tip raised by ticking row 0 is cleared here, so the check below sees only what
        // confirm adds.
        view.getMessages().clear();

        view.click("confirm");

        assertTrue(view.isClosed());
        assertEquals(List.of("tip: 还存在未升级原始数据的财务卡片。"), view.getMessages());
        assertEquals(1, logs().size());
        JSONArray steps = steps(logs().get(0));
        // Confirm shows the tip again and writes the first step as unconfirmed with no user. Step
        // 3 keeps zhang and a time, and untouched steps such as 4 stay false.
        assertEquals(Boolean.FALSE, steps.getJSONObject(0).getBoolean("status"));
        assertNull(steps.getJSONObject(0).get("operateuser"));
        assertEquals(Boolean.TRUE, steps.getJSONObject(3).getBoolean("status"));
        assertEquals(user.getPkValue(), steps.getJSONObject(3).getLong("operateuser"));
        assertNotNull(steps.getJSONObject(3).get("operatetime"));
        assertEquals(Boolean.FALSE, steps.getJSONObject(4).getBoolean("status"));

        // once the book is upgraded, the card-data step can be confirmed
        TestHost.save("fa_upgraded_assetbook", "assetbook", book);
        // Reopening loads the stored log. Ticking row 0 now raises no tip, and confirm stores that
        // step as true in the same single log.
        FormView again = TestHost.openNew("fa_finori_upg_guide");
        again.getModel().setValue("status", true, 0);
        again.click("confirm");
        assertTrue(again.getMessages().isEmpty());
        assertEquals(Boolean.TRUE, steps(logs().get(0)).getJSONObject(0).getBoolean("status"));
    }
}
