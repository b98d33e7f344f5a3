/*
 * The tip pages of a scan on the phone (fa_mobile_inventerror, fa_mobile_nocard): the tips and the
 * asset shown, scanning again and going back to the list.
 */
package kd.fi.fa.inventory.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.MobileFormView;
import kd.fi.fa.TestHost;

/**
 * These pages are opened with their tips passed in directly as parameters, so no scan is needed to
 * reach them.
 */
class FaInventoryErrorPluginTest {

    @Test
    void showsTipsAndHidesCardPanelsWithoutRecordOrCard() {
        DynamicObject me = TestHost.reset("zhang");
        MobileFormView nocard = TestHost.openMobile("fa_mobile_nocard", "errortip", "“X”该资产在当前系统中不存在。");
        assertEquals("“X”该资产在当前系统中不存在。", nocard.getTexts().get("errortip"));
        // Without a realcardid or record the card panels flexpanelap5 and flexpanelap1 stay
        // hidden.
        assertFalse(nocard.isVisible("flexpanelap5"));
        assertFalse(nocard.isVisible("flexpanelap1"));

        DynamicObject card = InventoryData.card("K1", me);
        MobileFormView error = TestHost.openMobile("fa_mobile_inventerror", "realcardid", card.getPkValue(),
                "errortip", "“K1”资产无需盘点。", "detailtip", "请扫描待盘资产的条码。");
        // Given only a card's primary key, the page shows flexpanelap5 with the asset name beside
        // the tips it was passed.
        assertTrue(error.isVisible("flexpanelap5"));
        assertEquals("笔记本K1", error.getTexts().get("assetname"));
        assertEquals("“K1”资产无需盘点。", error.getTexts().get("errortip"));
        assertEquals("请扫描待盘资产的条码。", error.getTexts().get("detailtip"));
    }

    @Test
    void scanAgainAndToListFollowTheVersion() {
        DynamicObject me = TestHost.reset("zhang");
        MobileFormView page = TestHost.openMobile("fa_mobile_inventerror", "schemeid", "5", "schemename", "s");
        page.click("scan");
        assertTrue(page.isScannerOpen());
        page.click("tolist");
        // tolist opens the inventory page with the same schemeid "5" that this page received.
        assertEquals("fa_mobile_inventpage", page.getLastShownForm().getFormId());
        assertEquals("5", page.getLastShownForm().getCustomParam("schemeid"));

        MobileFormView newer = TestHost.openMobile("fa_mobile_inventerror", "isNewVersion", true);
        newer.click("scan");
        // With isNewVersion true, scan opens no scanner; the page returns KEY_SCANBYPARENT and
        // closes.
        assertFalse(newer.isScannerOpen());
        assertEquals(FaInventMobUtil.KEY_SCANBYPARENT, newer.getReturnData());
        assertTrue(newer.isClosed());
    }
}
