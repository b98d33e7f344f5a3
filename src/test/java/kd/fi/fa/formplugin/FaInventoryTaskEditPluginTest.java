/*
 * Opening an inventory task: progress from its records, the summary panel by status, and the
 * checker field locked for anyone but the task's person or the scheme's creator.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.fi.fa.TestHost;

/**
 * Each test builds one task with records, opens it and checks the computed progress fields, the
 * panel and the checker lock.
 */
class FaInventoryTaskEditPluginTest {

    /**
     * The scheme's creator and the task's person are both person. Each state string splits into
     * inventorystate, its first character, and billstate, the rest: "BA" gives inventorystate B
     * and billstate A.
     */
    private DynamicObject task(DynamicObject person, String... states) {
        DynamicObject scheme = TestHost.save("fa_inventscheme_new", "name", "s", "creator", person);
        DynamicObject task = TestHost.save("fa_inventory_task", "inventperson", person, "inventschemeid", scheme,
                "billstatus", "A");
        for (String s : states) {
            TestHost.save("fa_inventory_record", "inventorytask", task, "inventorystate", s.substring(0, 1),
                    "billstate", s.substring(1));
        }
        return task;
    }

    /**
     * Of the records AC, AA, BA, BA, two have inventorystate A, so inventprogress is 2/4 = 50. One
     * has billstate C, so auditprogress is 1/4 = 25. The summary panel is hidden while billstatus
     * is A and shown once submit sets B, and the owner may edit the checker.
     */
    @Test
    void openShowsProgressAndSubmitShowsPanel() {
        DynamicObject user = TestHost.reset("zhang");
        DynamicObject task = task(user, "AC", "AA", "BA", "BA");

        FormView view = TestHost.open("fa_inventory_task", task.getPkValue());

        assertEquals(50, view.getModel().getValue("inventprogress"));
        assertEquals(25, view.getModel().getValue("auditprogress"));
        assertFalse(view.getModel().getDataChanged());
        assertFalse(view.isVisible("sumpanel"));
        assertTrue(view.isEnabled("inventorychecker"));

        view.invokeOperation("submit");
        assertEquals("B", view.getModel().getValue("billstatus"));
        assertTrue(view.isVisible("sumpanel"));
    }

    /**
     * The current user becomes li, who is neither the task's person nor the scheme's creator, so
     * the checker is locked. One record in 101 has inventorystate A, and 1/101 of 100 is about
     * 0.99, shown as 1. No record has billstate C, which gives 0.
     */
    @Test
    void anotherUserFindsCheckerLockedAndSmallShareRoundsUp() {
        DynamicObject owner = TestHost.reset("zhang");
        String[] states = new String[101];
        Arrays.fill(states, "BA");
        states[0] = "AA";
        DynamicObject task = task(owner, states);
        DynamicObject other = TestHost.save("bos_user", "name", "li");
        RequestContext.get().setCurrUserId((Long) other.getPkValue());

        FormView view = TestHost.open("fa_inventory_task", task.getPkValue());

        assertFalse(view.isEnabled("inventorychecker"));
        assertEquals(1, view.getModel().getValue("inventprogress"));
        assertEquals(0, view.getModel().getValue("auditprogress"));
    }
}
