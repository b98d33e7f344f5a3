/*
 * The phone's "my assets" template page: the pending-inventory panel and the count of bills in
 * progress, the search panel, the batch reveal of each card's service bar, and the child pages.
 */
package kd.fi.fa.formplugin.myasset.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.MobileListView;
import kd.fi.fa.TestHost;
import kd.fi.fa.business.model.ReturnDataBean;

class MyAssetTemplateFormPluginTest {

    @Test
    void pendingInventoryShowsThePanelAndBillsInProgressAreCounted() {
        DynamicObject user = TestHost.reset("zhang");
        // A scheme with billstate A, and a record in state B for the user's card, make up the
        // pending inventory that shows the panel.
        DynamicObject scheme = TestHost.save("fa_inventscheme_new", "name", "s", "billstate", "A");
        DynamicObject card = TestHost.save("fa_card_real", "headuseperson", user, "assetname", "pc");
        TestHost.save("fa_inventory_record", "realcard", card, "inventschemeentry", scheme, "inventorystate", "B");
        Object uid = user.getPkValue();
        // The expected in-progress total of 4 comes from these rows in the apply, transfer,
        // drawback and repair tables; the repair bill has two entry lines for the same card.
        DB.execute(DBRoute.of("fa"), "insert into t_fa_asset_apply values (1, 'A', ?), (2, 'C', ?)", new Object[]{uid, uid});
        DB.execute(DBRoute.of("fa"), "insert into t_fa_assettransfer values (10, ?, 'B', 'B')", new Object[]{uid});
        DB.execute(DBRoute.of("fa"), "insert into t_fa_assetdrawback values (20, ?, 'A', 'A')", new Object[]{uid});
        DB.execute(DBRoute.of("fa"), "insert into t_fa_apply_repair values (30, 'B')", new Object[0]);
        DB.execute(DBRoute.of("fa"), "insert into t_fa_apply_repair_entry values (30, ?, 1), (30, ?, 1)",
                new Object[]{card.getPkValue(), card.getPkValue()});

        MobileListView view = MyAssetListFormPluginTest.openMyAssets();

        // The label carries the fixed title text rather than the scheme's own name "s"; that name
        // travels only in the inventory page's params.
        assertEquals("待盘资产清单", view.getTexts().get("schemename"));
        assertTrue(view.isVisible("schemepanel"));
        assertEquals("4", view.getTexts().get("lab_indoingbills"));
        view.click("toinventory");
        // The scheme id reaches the inventory page as the string form of its primary key.
        assertEquals(String.valueOf(scheme.getPkValue()), view.getLastShownForm().getCustomParam("schemeid"));
        assertEquals("s", view.getLastShownForm().getCustomParam("schemename"));

        // After a reset to li there are no cards, records or bills. The panel is hidden and
        // schemename is never set, but the count label is still written as "0".
        TestHost.reset("li");
        MobileListView empty = MyAssetListFormPluginTest.openMyAssets();
        assertFalse(empty.isVisible("schemepanel"));
        assertNull(empty.getTexts().get("schemename"));
        assertEquals("0", empty.getTexts().get("lab_indoingbills"));
    }

    @Test
    void searchPanelTogglesAndBatchRevealsEachCardsServiceBar() {
        DynamicObject user = TestHost.reset("zhang");
        TestHost.save("fa_mobile", "assetname", "pc", "headuseperson", user, "isbak", false, "isstoraged", false,
                "bizstatus", "READY", "billstatus", "C");
        MobileListView view = MyAssetListFormPluginTest.openMyAssets();
        // Both panels are hidden first, so each assertion shows only what the following click
        // changed.
        view.setVisible(false, "f_search", "servicebar");

        view.click("b_search");
        assertTrue(view.isVisible("f_search"));
        view.click("btnexit");
        assertFalse(view.isVisible("f_search"));

        view.click("b_batch");
        assertTrue(view.isVisible("servicebar"));
    }

    @Test
    void childPagesOpenAndAnUpdateReopensTheTemplate() {
        TestHost.reset("zhang");
        MobileListView view = MyAssetListFormPluginTest.openMyAssets();

        view.click("b_applyasset");
        assertEquals("fa_assetapply_mob", view.getLastShownForm().getFormId());
        // The apply page opens without a close callback, so closing it triggers nothing on the
        // template.
        assertNull(view.getLastShownForm().getCloseCallBack());

        view.click("toinventory");
        FormShowParameter inventory = view.getLastShownForm();
        assertEquals("fa_mobile_inventpage", inventory.getFormId());
        assertEquals("toinventory", inventory.getCloseCallBack().getActionId());
        // With no pending scheme the schemeid key is still put into the params, holding null.
        assertTrue(inventory.getCustomParams().containsKey("schemeid"));
        assertNull(inventory.getCustomParam("schemeid"));

        view.click("b_transfer");
        FormShowParameter schedule = view.getLastShownForm();
        assertEquals("fa_mob_assetschedule", schedule.getFormId());
        assertEquals("b_transfer", schedule.getCloseCallBack().getActionId());
        FormView child = SessionManager.getCurrent().getView(schedule.getPageId());
        // An Update result from the schedule page, delivered through the b_transfer callback,
        // reopens the template under appId fa.
        child.returnDataToParent(new ReturnDataBean(ReturnDataBean.ActionCode.Update));
        child.close();
        assertEquals("fa_my_asset_template", view.getLastShownForm().getFormId());
        assertEquals("fa", view.getLastShownForm().getAppId());
    }
}
