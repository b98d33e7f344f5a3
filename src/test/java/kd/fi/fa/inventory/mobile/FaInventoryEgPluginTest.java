/*
 * The first-scan guide on the phone (fa_mobile_eg): the banner by language, the "skip next time"
 * toggle, and scanning after the user's choice is written to t_fa_showeg.
 */
package kd.fi.fa.inventory.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.bos.mvc.form.MobileFormView;
import kd.fi.fa.TestHost;

/**
 * Each test resets to the user zhang, whose guide choice is read straight from t_fa_showeg.
 */
class FaInventoryEgPluginTest {

    /**
     * Reads every fshoweg value for the user by SQL on the "fa" route and returns them as a list.
     * A second inserted row would therefore show up as a second entry rather than being hidden.
     */
    private static List<String> showRows(DynamicObject user) {
        return DB.query(DBRoute.of("fa"), "select fshoweg from t_fa_showeg where fuserid = ?", new Object[]{user.getPkValue()}, rs -> {
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getString(1));
            }
            return list;
        });
    }

    @Test
    void bannerFollowsLanguageAndPictureTogglesIsShow() {
        TestHost.reset("zhang");
        MobileFormView page = TestHost.openMobile("fa_mobile_eg");
        // Under the default zh_CN language the page shows the first banner picture, and isshow
        // starts FALSE.
        assertEquals("/images/mobile/banner/rrzc_slt.png", page.getTexts().get("imageap"));
        assertEquals(Boolean.FALSE, page.getModel().getValue("isshow"));

        // Each click flips isshow and swaps the picture between the checked and unchecked icons,
        // so two clicks bring both back to their starting state.
        page.click("selectpicture");
        assertEquals(Boolean.TRUE, page.getModel().getValue("isshow"));
        assertEquals("/icons/mobile/tab_bar/rrzc_gx.png", page.getTexts().get("selectpicture"));
        page.click("selectpicture");
        assertEquals(Boolean.FALSE, page.getModel().getValue("isshow"));
        assertEquals("/icons/mobile/tab_bar/rrzc_wx.png", page.getTexts().get("selectpicture"));

        // The language is switched to en_US only to open a second guide page, and it is set back
        // in finally because the request context outlives this test.
        RequestContext.get().setLang(Lang.en_US);
        try {
            assertEquals("/images/mobile/banner/rrzc_slt2.png", TestHost.openMobile("fa_mobile_eg").getTexts().get("imageap"));
        } finally {
            RequestContext.get().setLang(Lang.zh_CN);
        }
    }

    @Test
    void scanWritesTheChoiceOnceThenUpdatesAndCountsTheScannedAsset() {
        DynamicObject me = TestHost.reset("zhang");
        DynamicObject scheme = InventoryData.scheme("s", "A");
        DynamicObject record = InventoryData.record(InventoryData.card("G1", me), scheme, null, "B", 1, -1);
        MobileFormView page = TestHost.openMobile("fa_mobile_eg", "schemeid", "3", "schemename", "s");

        page.click("selectpicture");
        page.click("scan");
        assertEquals(List.of("1"), showRows(me));
        assertEquals("callClientAppMethod:scanQRCode", page.getClientActions().get(page.getClientActions().size() - 1));
        page.scan("G1");
        assertEquals("fa_mobile_inventsuccess", page.getLastShownForm().getFormId());
        // The guide page forwards its own schemeid "3" to the success page.
        assertEquals("3", page.getLastShownForm().getCustomParam("schemeid"));
        assertEquals("A", InventoryData.row(record).get("finventorystate"));
        // With the guide row written, fastcheck on the inventory page now opens the scanner
        // without the guide.
        MobileFormView inventory = TestHost.openMobile("fa_mobile_inventpage");
        inventory.click("fastcheck");
        assertTrue(inventory.isScannerOpen());

        page.click("selectpicture");
        page.click("scan");
        // The list still holds one entry, so the second scan updated the row instead of inserting
        // another.
        assertEquals(List.of("0"), showRows(me));
    }

    @Test
    void userWithAGuideRowGetsItUpdated() {
        DynamicObject me = TestHost.reset("zhang");
        TestHost.save("fa_table_firstinvent", "userid", me, "showeg", false);
        MobileFormView page = TestHost.openMobile("fa_mobile_eg");
        // A user who already has a row gets insertorupdate "1" in the page cache, and the scan
        // then updates that row: the list holds only "1".
        assertEquals("1", page.getPageCache().get("insertorupdate"));

        page.click("selectpicture");
        page.click("scan");
        assertEquals(List.of("1"), showRows(me));
        assertTrue(page.isScannerOpen());
    }
}
