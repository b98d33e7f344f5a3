/*
 * Editing a change bill's rows: before/change/after of original value and accumulated
 * depreciation stay in step, the after residual value follows the after original value, and the
 * expected usage in days follows the after use months of a day-based method.
 */
package kd.fi.fa.formplugin.changebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.TestHost;
import kd.fi.fa.formplugin.change.ChangeBillFixture;

/**
 * Each test opens a saved bill through openBill, edits one cell with setValue and reads the cells
 * that the change handlers fill.
 */
class OriginalvalChangeHandleTest {

    /**
     * openBill sets this field, so tests read it only after opening the bill.
     */
    private ChangeBillFixture f;

    /** A bill with one main row on the fixture's cards and one other row on a card without a rate. */
    private FormView openBill(String... items) {
        f = new ChangeBillFixture();
        DynamicObject type = f.changeType("CT1", items);
        // A zero rate on the other row's card makes the after residual come from category 1's
        // policy rate.
        DynamicObject otherFin = f.finCard("F002", f.realCard, BigDecimal.ZERO);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("fa_change_dept");
        bill.set("changetype", type);
        DynamicObject m = bill.getDynamicObjectCollection("main_changebillentry").addNew();
        m.set("m_realcard", f.realCard);
        m.set("m_fincard", f.finCard);
        m.set("m_bef_originalval", new BigDecimal("1000"));
        m.set("m_bef_usemonth", 0);
        DynamicObject o = bill.getDynamicObjectCollection("o_changebillentry").addNew();
        o.set("o_realcard", f.realCard);
        o.set("o_fincard", otherFin);
        o.set("o_bef_originalval", new BigDecimal("1000"));
        o.set("o_bef_accumdepre", new BigDecimal("100"));
        // The bill is saved with both rows and then opened by its primary key.
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return TestHost.open("fa_change_dept", bill.getPkValue());
    }

    @Test
    void afterAndChangeFollowEachOtherAndResidualFollowsOriginal() {
        FormView view = openBill("fa_card_fin.preresidualval", "fa_card_fin.originalval");
        // The card's rate is raised to 0.05 and saved after the bill is opened. The edit picks it
        // up, giving 1200 x 0.05 = 60.00.
        f.finCard.set("netresidualvalrate", new BigDecimal("0.05"));
        SaveServiceHelper.save(new DynamicObject[]{f.finCard});
        IDataModel model = view.getModel();

        model.setValue("m_aft_originalval", new BigDecimal("1200"), 0);
        assertEquals(0, new BigDecimal("200").compareTo((BigDecimal) model.getValue("m_originalval_chg", 0)));
        assertEquals(new BigDecimal("60.00"), model.getValue("m_aft_preresidualval", 0));

        // Editing the change instead of the after value sets after to 1000 + 300 = 1300, and the
        // residual becomes 65.00.
        model.setValue("m_originalval_chg", new BigDecimal("300"), 0);
        assertEquals(0, new BigDecimal("1300").compareTo((BigDecimal) model.getValue("m_aft_originalval", 0)));
        assertEquals(new BigDecimal("65.00"), model.getValue("m_aft_preresidualval", 0));

        // other entry: no card rate, so the policy's 3 % of category 1
        model.setValue("o_aft_originalval", new BigDecimal("1200"), 0);
        assertEquals(new BigDecimal("36.00"), model.getValue("o_aft_preresidualval", 0));
        // After 150 minus before 100 gives a change of 50. Clearing the change then sets after
        // back to the before value of 100.
        model.setValue("o_aft_accumdepre", new BigDecimal("150"), 0);
        assertEquals(0, new BigDecimal("50").compareTo((BigDecimal) model.getValue("o_accumdepre_chg", 0)));
        model.setValue("o_accumdepre_chg", null, 0);
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) model.getValue("o_aft_accumdepre", 0)));
        // None of these edits shows a message.
        assertTrue(view.getMessages().isEmpty(), view.getMessages().toString());
    }

    @Test
    void residualNotRecomputedWithoutTheItem() {
        // The type lacks the preresidualval item, so the after residual stays zero.
        FormView view = openBill("fa_card_fin.originalval");

        view.getModel().setValue("m_aft_originalval", new BigDecimal("1200"), 0);

        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) view.getModel().getValue("m_aft_preresidualval", 0)));
    }

    @Test
    void useMonthsOfDayMethodGiveDays() {
        FormView view = openBill("fa_card_fin.preresidualval");

        // With the card's day-based method, the after use months are turned into the days counted
        // from capitdate, and that count includes the leap day of 2024.
        view.getModel().setValue("m_aft_usemonth", 12, 0);

        // 2024-01-01 plus 12 months
        assertEquals(0, new BigDecimal("366").compareTo((BigDecimal) view.getModel().getValue("m_aft_preusingamount", 0)));
    }

    @Test
    void rowWithoutFinancialCardShowsError() {
        FormView view = openBill("fa_card_fin.preresidualval");
        // The financial card is cleared before the edit, so the handler reports an error that
        // names real card A001.
        view.getModel().setValue("m_fincard", null, 0);

        view.getModel().setValue("m_aft_originalval", new BigDecimal("1200"), 0);

        assertEquals(List.of("error: 资产编码为“A001”的财务卡片已经发生变动，请重新选择卡片。"), view.getMessages());
    }
}
