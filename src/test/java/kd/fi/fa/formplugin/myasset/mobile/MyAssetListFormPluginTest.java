/*
 * The phone's list of my assets: only the user's audited cards in use, narrowed by the search
 * text; a card closed with an Update result opens the template page again.
 */
package kd.fi.fa.formplugin.myasset.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.MobileListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.MobileListView;
import kd.fi.fa.TestHost;
import kd.fi.fa.business.model.ReturnDataBean;

class MyAssetListFormPluginTest {

    /**
     * Opens the list template over the fa_mobile bill form; the template and home tests reuse this
     * opener.
     */
    static MobileListView openMyAssets() {
        MobileListShowParameter p = new MobileListShowParameter();
        p.setFormId("fa_my_asset_template");
        p.setBillFormId("fa_mobile");
        return (MobileListView) SessionManager.getCurrent().open(p);
    }

    /**
     * Saves one card; the booleans set isbak and isstoraged, and biz and bill set bizstatus and
     * billstatus.
     */
    private static DynamicObject card(DynamicObject holder, String name, boolean bak, boolean stored, String biz, String bill) {
        return TestHost.save("fa_mobile", "assetname", name, "headuseperson", holder, "isbak", bak,
                "isstoraged", stored, "bizstatus", biz, "billstatus", bill);
    }

    private static List<String> names(MobileListView view) {
        // Names are sorted so the assertions do not depend on the row order the list returns.
        return view.getRows().stream().map(r -> r.getString("assetname")).sorted().toList();
    }

    @Test
    void listsTheUsersCardsInUseNarrowedBySearch() {
        DynamicObject user = TestHost.reset("zhang");
        // Only the first two cards pass the filter. Each of the others differs from them in
        // exactly one field: isbak true, isstoraged true, bizstatus DELETE, billstatus A, or a
        // holder other than the user.
        card(user, "water pump", false, false, "READY", "C");
        card(user, "laptop", false, false, "READY", "C");
        card(user, "old pump", true, false, "READY", "C");
        card(user, "stored pump", false, true, "READY", "C");
        card(user, "deleted pump", false, false, "DELETE", "C");
        card(user, "draft pump", false, false, "READY", "A");
        card(TestHost.save("bos_user", "name", "li"), "other pump", false, false, "READY", "C");

        MobileListView view = openMyAssets();
        assertEquals(List.of("laptop", "water pump"), names(view));

        // Searching "pump" narrows the two listed cards to the one whose name contains it; pumps
        // outside the base filter stay out.
        view.searchText("mobilesearchap", "pump");
        assertEquals(List.of("water pump"), names(view));

        // Whitespace-only search text restores the full list, so blank text is treated as no
        // filter.
        view.searchText("mobilesearchap", "   ");
        assertEquals(List.of("laptop", "water pump"), names(view));
    }

    @Test
    void aCardClosedWithUpdateReopensTheTemplate() {
        DynamicObject user = TestHost.reset("zhang");
        card(user, "laptop", false, false, "READY", "C");
        MobileListView view = openMyAssets();

        // Opening the card and closing it without return data adds no form to the list. The count
        // taken afterwards is the baseline for the Update case.
        view.showBill(0);
        FormShowParameter bill = view.getLastShownForm();
        assertEquals("fa_mobile", bill.getFormId());
        assertEquals("showBill", bill.getCloseCallBack().getActionId());
        SessionManager.getCurrent().getView(bill.getPageId()).close();
        int shown = view.getShownForms().size();

        view.showBill(0);
        FormView card = SessionManager.getCurrent().getView(view.getLastShownForm().getPageId());
        card.returnDataToParent(new ReturnDataBean(ReturnDataBean.ActionCode.Update));
        card.close();

        // The two new forms are the card opened by the second showBill and the template reopened
        // because the card returned an Update result before closing.
        assertEquals(shown + 2, view.getShownForms().size());
        MobileListShowParameter reopened = (MobileListShowParameter) view.getLastShownForm();
        assertEquals("fa_my_asset_template", reopened.getFormId());
        assertEquals("fa_mobile", reopened.getBillFormId());
        assertEquals("fa", reopened.getAppId());
        assertEquals(ShowType.Floating, reopened.getOpenStyle().getShowType());
        assertTrue(SessionManager.getCurrent().getView(reopened.getPageId()) instanceof MobileListView);
    }
}
