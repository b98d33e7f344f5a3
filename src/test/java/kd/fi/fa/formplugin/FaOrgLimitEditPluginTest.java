/*
 * The org-limited bill form: its plug-in adds nothing to the bill plug-in base, and the form opens
 * with it.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.fi.fa.TestHost;

class FaOrgLimitEditPluginTest {

    @Test
    void formOpensWithThePlugin() {
        TestHost.reset("zhang");

        FormView view = TestHost.openNew("fa_clearbill_orglimit");

        assertNull(view.getOpenCancel());
        assertEquals(1, view.getPlugins().size());
        assertTrue(view.getPlugins().get(0) instanceof FaOrgLimitEditPlugin);
        assertEquals("fa_clearbill", view.getEntityId());
        assertFalse(view.getModel().getDataChanged());
        assertTrue(view.getMessages().isEmpty());
    }
}
