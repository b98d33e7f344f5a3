/*
 * The physical card summary opened from a financial card: its labels, the facility button and
 * the two clicks.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.TestHost;

/**
 * There is no setUp, so each test resets the host itself and then opens the summary from a
 * financial card view.
 */
class FaFinCardRealMsgTest {

    /**
     * Saves financial card F1 pointing at the given physical card, opens it and shows the summary
     * form from that view. The summary's view is then fetched from the session by the page id that
     * the show assigned. The realcard assertion below shows that the summary reaches its card
     * through this financial card.
     */
    private FormView openSummary(DynamicObject real) {
        DynamicObject fin = TestHost.save("fa_card_fin", "number", "F1", "realcard", real);
        FormView finView = TestHost.open("fa_card_fin", fin.getPkValue());
        FormShowParameter p = new FormShowParameter();
        p.setFormId("fa_fincard_realmsg");
        finView.showForm(p);
        return SessionManager.getCurrent().getView(p.getPageId());
    }

    @Test
    void summaryShowsTheCardAndOpensItsFacilities() {
        DynamicObject user = TestHost.reset("zhang");
        // The date label follows this saved user date format, so the card's account date is shown
        // with slashes.
        user.set("dateformat", "yyyy/MM/dd");
        SaveServiceHelper.save(new DynamicObject[]{user});
        DynamicObject real = BusinessDataServiceHelper.newDynamicObject("fa_card_real");
        real.set("number", "R1");
        real.set("assetname", "服务器");
        real.set("model", "X1");
        real.set("org", TestHost.save("bos_org", "name", "总部"));
        real.set("assetcat", TestHost.save("fa_assetcategory", "name", "电子设备"));
        real.set("headusedept", TestHost.save("bos_adminorg", "name", "财务部"));
        real.set("realaccountdate", TestHost.date("2024-03-05"));
        // The unit's precision of 2 is why the amount 5 is shown as 5.00.
        real.set("unit", TestHost.save("bd_measureunits", "name", "台", "precision", 2));
        real.set("assetamount", new BigDecimal("5"));
        // The card is marked a facility with one device row, and the facility button is enabled.
        // The next test shows a card without facility data leaves the button disabled.
        real.set("isfacility", true);
        DynamicObjectCollection devices = real.getDynamicObjectCollection("facility_entry");
        devices.addNew().set("devicename", "电源");
        SaveServiceHelper.save(new DynamicObject[]{real});

        FormView view = openSummary(real);

        assertEquals(real.getPkValue(), ((DynamicObject) view.getModel().getValue("realcard")).getPkValue());
        assertEquals("总部", view.getTexts().get("l_org"));
        assertEquals("服务器", view.getTexts().get("l_assetname1"));
        assertEquals("R1", view.getTexts().get("l_number"));
        assertEquals("电子设备", view.getTexts().get("l_assetcat"));
        assertEquals("2024/03/05", view.getTexts().get("l_realaccountdate"));
        assertEquals("财务部", view.getTexts().get("l_headusedept"));
        assertEquals("5.00", view.getTexts().get("l_assetamount"));
        assertTrue(view.isEnabled("buttonap"));

        // The facility button opens a modal dialog that carries the card's facility entry as the
        // custom parameter entry.
        view.click("buttonap");
        FormShowParameter dialog = view.getLastShownForm();
        assertEquals("fa_additiondevice", dialog.getFormId());
        assertEquals(ShowType.Modal, dialog.getOpenStyle().getShowType());
        DynamicObjectCollection entry = dialog.getCustomParam("entry");
        assertEquals("电源", entry.get(0).getString("devicename"));

        // Clicking the number label opens the physical card itself in a new main tab.
        view.click("l_number");
        FormShowParameter tab = view.getLastShownForm();
        assertEquals("fa_card_real", tab.getFormId());
        assertEquals(real.getPkValue(), tab.getPkId());
        assertEquals("实物卡片", tab.getCaption());
        assertEquals(ShowType.MainNewTabPage, tab.getOpenStyle().getShowType());
    }

    @Test
    void cardWithoutUnitOrFacilityShowsThePlainAmount() {
        TestHost.reset("zhang");
        // With no unit, the amount 5.000 is shown as 5 with its trailing zeros stripped, and the
        // missing department shows an empty label.
        DynamicObject real = TestHost.save("fa_card_real", "number", "R2", "assetamount", new BigDecimal("5.000"));

        FormView view = openSummary(real);

        assertEquals("5", view.getTexts().get("l_assetamount"));
        assertEquals("", view.getTexts().get("l_headusedept"));
        assertFalse(view.isEnabled("buttonap"));
    }
}
