/*
 * One side of a lease contract change comparison: the orgs and title from the parameters, the
 * before side locked as a panel, the after side locked but for the changed fields while the change
 * bill is saved, the liability fields hidden once it is submitted, and the lock released on close.
 */
package kd.fi.fa.formplugin.lease;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.operate.MutexHelper;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.fi.fa.TestHost;

class LeaseContractChangeLayoutEditPluginTest {

    /**
     * Every value is passed as a string custom parameter; passing an empty string leaves orgToShow
     * empty, and the second test expects org to stay null in that case.
     */
    private static FormView open(String type, String status, String changeFields, Object unit, Object org) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("fa_lease_contract_chglayout");
        p.setCustomParam("type", type);
        p.setCustomParam("changeBillStatus", status);
        p.setCustomParam("changeFields", changeFields);
        p.setCustomParam("assetUnitToShow", String.valueOf(unit));
        p.setCustomParam("orgToShow", String.valueOf(org));
        return SessionManager.getCurrent().open(p);
    }

    @Test
    void afterSideOfSavedChangeOpensOnlyTheChangedFields() {
        TestHost.reset("zhang");
        DynamicObject unit = TestHost.save("bos_org", "number", "U1", "name", "一厂");
        DynamicObject org = TestHost.save("bos_org", "number", "O1", "name", "总部");

        // aft picks the after side, A the saved change-bill status, and changeFields is a JSON
        // array of the field keys that stay editable.
        FormView view = open("aft", "A", "[\"discountrate\",\"payruleentryentity\"]", unit.getPkValue(), org.getPkValue());

        assertEquals("变更后", view.getTexts().get("titlelab"));
        assertEquals(unit.getPkValue(), ((DynamicObject) view.getModel().getValue("assetunit")).getPkValue());
        assertEquals(org.getPkValue(), ((DynamicObject) view.getModel().getValue("org")).getPkValue());
        // Unchanged fields and the change entry are locked field by field on this side.
        assertFalse(view.isEnabled("leasestartdate"));
        assertFalse(view.isEnabled("leasechangeentry"));
        assertTrue(view.isEnabled("discountrate"));
        assertTrue(view.isEnabled("payruleentryentity"));
        // Along with the changed fields, the toolbar item advconbaritemap3 and generatepayplan are
        // expected to stay enabled.
        assertTrue(view.isEnabled("advconbaritemap3"));
        assertTrue(view.isEnabled("generatepayplan"));
        assertTrue(view.isVisible("leaseliab"));

        // The view takes the modify lock on contract 1; closing the view must release it, which
        // isLocked then confirms.
        assertTrue(MutexHelper.require(view, "fa_lease_contract", 1L, "modify", true, new StringBuilder()));
        view.close();
        assertFalse(MutexHelper.isLocked("fa_lease_contract", 1L, "modify"));
    }

    @Test
    void submittedAfterSideStaysLockedAndHidesLiabilities() {
        TestHost.reset("zhang");

        FormView view = open("aft", "B", "[\"discountrate\"]", "", "");

        // With status B the listed changed field is locked as well, so changeFields opens nothing
        // on a submitted bill.
        assertFalse(view.isEnabled("discountrate"));
        assertFalse(view.isEnabled("advconbaritemap"));
        assertFalse(view.isVisible("leaseliabori"));
        assertFalse(view.isVisible("leaseliab"));
        assertFalse(view.isVisible("leaseassets"));
        // An empty orgToShow leaves org unset and does not make the open fail.
        assertEquals(null, view.getModel().getValue("org"));
    }

    @Test
    void beforeSideLocksItsPanelOnly() {
        TestHost.reset("zhang");

        FormView view = open("bef", "A", "[\"discountrate\"]", "", "");

        assertEquals("变更前", view.getTexts().get("titlelab"));
        // The before side locks only the container panel; its fields still report enabled on their
        // own although the panel around them is locked.
        assertFalse(view.isEnabled("conentpanel"));
        assertTrue(view.isEnabled("leasestartdate"));
        assertTrue(view.isEnabled("advconbaritemap"));
    }
}
