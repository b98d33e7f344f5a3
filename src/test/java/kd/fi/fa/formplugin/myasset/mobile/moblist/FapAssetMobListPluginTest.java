/*
 * The phone's card picker: the licence gate under app "fap", the home page's limit to the user's
 * cards, and the refusal to close on cards of different asset units.
 */
package kd.fi.fa.formplugin.myasset.mobile.moblist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.MobileListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.MobileListView;
import kd.fi.fa.TestHost;

class FapAssetMobListPluginTest {

    /**
     * Builds the tab F7 picker over fa_card_real_base. The app id and parent form id are the
     * inputs the tests vary.
     */
    private static MobileListShowParameter picker(String appId, String parentFormId) {
        MobileListShowParameter p = new MobileListShowParameter();
        p.setFormId("bos_moblisttabf7");
        p.setBillFormId("fa_card_real_base");
        p.setAppId(appId);
        p.setParentFormId(parentFormId);
        return p;
    }

    /**
     * Each card is saved twice, as the real card and as its base entry with the same id, so both
     * entities hold the holder and unit.
     */
    private static DynamicObject card(DynamicObject holder, DynamicObject unit, String bizstatus) {
        DynamicObject card = TestHost.save("fa_card_real", "headuseperson", holder, "assetunit", unit);
        return TestHost.save("fa_card_real_base", "id", card.getPkValue(), "headuseperson", holder,
                "assetunit", unit, "bizstatus", bizstatus);
    }

    /**
     * Under app "fap" opening is cancelled with the licence notice as the cancel form, and no rows
     * load.
     */
    @Test
    void underAppFapTheLicenceRefusesTheList() {
        TestHost.reset("zhang");

        MobileListView view = (MobileListView) SessionManager.getCurrent().open(picker("fap", "fap_mobile_home"));

        assertTrue(view.getOpenCancel().isCancel());
        assertEquals("bos_license_notice", view.getOpenCancel().getCancelFormShowParameter().getFormId());
        assertTrue(view.getRows().isEmpty());
    }

    /**
     * Without an app id, opening from the home page shows only the user's cards and drops
     * bizstatus DELETE. From another parent all three saved cards appear, including the deleted
     * one and li's.
     */
    @Test
    void fromTheHomePageOnlyTheUsersCardsNotDeletedAreListed() {
        DynamicObject user = TestHost.reset("zhang");
        DynamicObject other = TestHost.save("bos_user", "name", "li");
        DynamicObject unit = TestHost.save("bos_org", "name", "u");
        DynamicObject mine = card(user, unit, "READY");
        card(user, unit, "DELETE");
        DynamicObject others = card(other, unit, "READY");

        MobileListView fromHome = (MobileListView) SessionManager.getCurrent().open(picker(null, "fap_mobile_home"));
        MobileListView elsewhere = (MobileListView) SessionManager.getCurrent().open(picker(null, "fa_card_real"));

        assertEquals(List.of(mine.getPkValue()), fromHome.getRows().stream().map(DynamicObject::getPkValue).toList());
        assertEquals(3, elsewhere.getRows().size());
        assertTrue(elsewhere.getRows().stream().anyMatch(r -> r.getPkValue().equals(others.getPkValue())));
    }

    /**
     * Home's transfer button opens the picker. Picking cards from two units shows a tip, keeps the
     * picker open and opens nothing on home. Picking cards of one unit closes it, and home opens a
     * form with the picked ids in any order.
     */
    @Test
    void cardsOfDifferentUnitsCannotBeTakenBack() {
        DynamicObject user = TestHost.reset("zhang");
        DynamicObject unitA = TestHost.save("bos_org", "name", "A");
        DynamicObject unitB = TestHost.save("bos_org", "name", "B");
        DynamicObject a1 = card(user, unitA, "READY");
        DynamicObject a2 = card(user, unitA, "READY");
        DynamicObject b1 = card(user, unitB, "READY");
        DynamicObject b2 = card(user, unitB, "READY");
        FormView home = TestHost.openMobile("fap_mobile_home");
        home.click("transfer");
        MobileListView view = (MobileListView) SessionManager.getCurrent().getView(home.getLastShownForm().getPageId());
        int shown = home.getShownForms().size();

        view.pick(a1.getPkValue(), a2.getPkValue(), b1.getPkValue(), b2.getPkValue());

        assertFalse(view.isClosed());
        assertEquals(List.of("tip: 所选卡片的资产组织不一致，请重新选择。"), view.getMessages());
        assertEquals(shown, home.getShownForms().size());

        view.pick(b2.getPkValue(), b1.getPkValue());
        assertTrue(view.isClosed());
        assertEquals(Set.of(b2.getPkValue(), b1.getPkValue()), Set.copyOf((List<?>) home.getLastShownForm().getCustomParam("ids")));
    }
}
