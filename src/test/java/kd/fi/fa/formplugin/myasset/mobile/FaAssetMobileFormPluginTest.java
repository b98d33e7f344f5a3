/*
 * The phone's card view: the licence gate under app "fap" (refused here, as nothing is licensed),
 * and the check on a card opened from a scan (holder or manager may look, anyone else is sent back).
 */
package kd.fi.fa.formplugin.myasset.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.fi.fa.TestHost;

class FaAssetMobileFormPluginTest {

    /**
     * Builds a view-status mobile bill parameter for the base card form and opens it in the
     * current session. The scanResult custom param is set only when fromScan is true, and that
     * flag is what switches on the holder-or-manager check the other tests observe.
     */
    private static FormView openCard(Object pk, String appId, boolean fromScan) {
        MobileBillShowParameter p = new MobileBillShowParameter();
        p.setFormId("fa_card_real_base_mob");
        p.setPkId(pk);
        p.setStatus(OperationStatus.VIEW);
        p.setAppId(appId);
        if (fromScan) {
            p.setCustomParam("scanResult", true);
        }
        return SessionManager.getCurrent().open(p);
    }

    @Test
    void underAppFapTheLicenceRefusesAndItsNoticeOpensInstead() {
        DynamicObject user = TestHost.reset("zhang");
        DynamicObject card = TestHost.save("fa_card_real", "headuseperson", user);

        // Opening with appId "fap" brings in the licence gate, which cancels the open before any
        // scan check can act.
        FormView view = openCard(card.getPkValue(), "fap", true);

        // A cancelled open is not a close: the view stays unclosed and returns no data. The notice
        // is a separate page registered in the session, and its bizObjId names the base card form
        // rather than the mobile one.
        assertTrue(view.getOpenCancel().isCancel());
        FormShowParameter notice = view.getOpenCancel().getCancelFormShowParameter();
        assertEquals("bos_license_notice", notice.getFormId());
        assertEquals("fa_card_real_base", notice.getCustomParam("bizObjId"));
        assertNotNull(SessionManager.getCurrent().getView(notice.getPageId()));
        assertFalse(view.isClosed());
        assertNull(view.getReturnData());
    }

    @Test
    void scannedCardStaysOpenForItsManagerAndClosesWithFalseForOthers() {
        DynamicObject user = TestHost.reset("zhang");
        DynamicObject holder = TestHost.save("bos_user", "name", "li");
        DynamicObject unit = TestHost.save("bos_org", "name", "unit A");
        // On this card li is the holder but the current user zhang is the manager, so the check
        // passes through the manager field alone. The foreign card below has li as both holder and
        // manager.
        DynamicObject managed = TestHost.save("fa_card_real", "headuseperson", holder, "assetunit", unit,
                "manager", user, "isbak", false);
        DynamicObject foreign = TestHost.save("fa_card_real", "headuseperson", holder, "assetunit", unit,
                "manager", holder, "isbak", false);

        // A null appId keeps the licence gate out of these opens, so only the scan check decides.
        FormView ok = openCard(managed.getPkValue(), null, true);
        FormView refused = openCard(foreign.getPkValue(), null, true);
        // The same foreign card opened without scanResult stays open, so the refusal applies only
        // to cards opened from a scan.
        FormView notScanned = openCard(foreign.getPkValue(), null, false);

        assertNull(ok.getOpenCancel());
        assertFalse(ok.isClosed());
        assertTrue(refused.isClosed());
        assertEquals(Boolean.FALSE, refused.getReturnData());
        assertFalse(notScanned.isClosed());
    }

    @Test
    void aScannedCardThatIsNotThereClosesWithFalse() {
        TestHost.reset("zhang");

        // No card with id 424242 was saved after the reset, so the lookup finds nothing and the
        // view closes with FALSE, the same result as a refused user.
        FormView view = openCard(424242L, null, true);

        assertTrue(view.isClosed());
        assertEquals(Boolean.FALSE, view.getReturnData());
    }
}
