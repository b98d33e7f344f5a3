/*
 * The merge bill: a new bill's in rows per asset book, the card merged into (typed, picked or
 * refused), the cards merged out with their amounts, deleting out rows, residual rates and saving,
 * and clearing the org.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.field.DateEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.TestHost;

/**
 * setUp rebuilds one org with two books and two cards before every test. Each test then drives the
 * merge bill form and checks its in rows, one per book in inentryentity, and the out rows nested
 * in them in outentryentity.
 */
class FaMergeBillEditPluginTest {

    private DynamicObject org;
    private DynamicObject period;
    private DynamicObject book1;
    private DynamicObject book2;
    private DynamicObject use1;
    private DynamicObject use2;
    private DynamicObject unit;
    private DynamicObject currency;
    private DynamicObject inCard;
    private DynamicObject outCard;

    private static BigDecimal dec(String s) {
        return new BigDecimal(s);
    }

    /**
     * Org O1 with a main book (use U1) and a second book (use U2), both in period March 2024 and
     * upgraded; card IN and card OUT, each with a financial card in both books.
     */
    @BeforeEach
    void setUp() {
        TestHost.reset("zhang");
        org = TestHost.save("bos_org", "number", "O1");
        RequestContext.get().setOrgId((Long) org.getPkValue());
        currency = TestHost.save("bd_currency", "number", "CNY", "amtprecision", 2);
        // Saved without dates; the financial cards point at it through period and, for most of
        // them, bizperiod.
        TestHost.save("bd_period", "id", 202401L, "number", "2024-01");
        period = TestHost.save("bd_period", "id", 202403L, "number", "2024-03",
                "begindate", TestHost.date("2024-03-01"), "enddate", TestHost.date("2024-03-31"));
        use1 = TestHost.save("fa_depreuse", "number", "U1");
        use2 = TestHost.save("fa_depreuse", "number", "U2");
        // book2 is saved before the main book1, so the U1-then-U2 order of in rows asserted later
        // does not follow save order.
        book2 = TestHost.save("fa_assetbook", "number", "B2", "org", org, "depreuse", use2, "ismainbook", false,
                "curperiod", period, "basecurrency", currency, "enable", "1");
        book1 = TestHost.save("fa_assetbook", "number", "B1", "org", org, "depreuse", use1, "ismainbook", true,
                "curperiod", period, "basecurrency", currency, "enable", "1");
        // Both books are marked upgraded; the save test deletes one mark to reach the upgrade
        // guide.
        TestHost.save("fa_upgraded_assetbook", "assetbook", book1);
        TestHost.save("fa_upgraded_assetbook", "assetbook", book2);
        unit = TestHost.save("bd_measureunits", "number", "PCS");
        inCard = card("IN", null, "READY");
        outCard = card("OUT", null, "READY");
        // IN has original 5000 and depreciation 1000 in both books, with rate 0.05 in book1 and
        // 0.04 in book2. OUT has 1000/300 at rate 0.1 in book1, booked in the current period
        // 202403. In book2 it has 800/200, booked in 202401.
        fin(inCard, book1, use1, "5000", "1000", 202401L, "0.05");
        fin(inCard, book2, use2, "5000", "1000", 202401L, "0.04");
        fin(outCard, book1, use1, "1000", "300", 202403L, "0.1");
        fin(outCard, book2, use2, "800", "200", 202401L, "0.1");
    }

    /**
     * Saves a real card, then writes its own pk into masterid and saves again, since the pk exists
     * only after the first save. A base row with the same id mirrors it. A null sourceFlag gives
     * an ordinary card, and status CHG gives a busy one.
     */
    private DynamicObject card(String number, String sourceFlag, String status) {
        DynamicObject card = TestHost.save("fa_card_real", "number", number, "assetname", number, "unit", unit,
                "assetamount", dec("1"), "org", org, "billstatus", "C", "bizstatus", status,
                "realaccountdate", TestHost.date("2024-01-10"), "sourceflag", sourceFlag);
        card.set("masterid", card.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{card});
        TestHost.save("fa_card_real_base", "id", card.getPkValue(), "number", number, "masterid", card.getPkValue(), "org", org,
                "billstatus", "C", "bizstatus", status);
        return card;
    }

    /**
     * Saves a financial card and its base row under the same id. preresidualval is orig × rate,
     * for OUT in book1 1000 × 0.1 = 100, and monthdepre is 100 on every card.
     */
    private void fin(DynamicObject card, DynamicObject book, DynamicObject use, String orig, String depre, long bizPeriod,
                     String rate) {
        DynamicObject fin = TestHost.save("fa_card_fin", "realcard", card, "assetbook", book, "depreuse", use,
                "originalval", dec(orig), "accumdepre", dec(depre), "decval", dec("0"), "monthdepre", dec("100"),
                "preresidualval", dec(orig).multiply(dec(rate)), "period", 202401L, "bizperiod", bizPeriod,
                "endperiod", 99999999999L, "netresidualvalrate", dec(rate));
        TestHost.save("fa_card_fin_base", "id", fin.getPkValue(), "realcard", card.getPkValue(), "assetbook", book,
                "depreuse", use, "basecurrency", currency, "netresidualvalrate", dec(rate));
    }

    private static DynamicObjectCollection in(FormView view) {
        return view.getModel().getEntryEntity("inentryentity");
    }

    /** A new bill with the out card added through the out toolbar's list. */
    private FormView billWithOutCard() {
        // The out card is picked from the list that the out toolbar's add button opens.
        FormView view = TestHost.openNew("fa_mergebill");
        view.itemClick("out_toolbarap", "out_add_row");
        view.pickRows(view.getLastShownForm(), outCard.getPkValue());
        return view;
    }

    /**
     * A new bill gets type 1, locked, and one in row per book. The merge period is the books'
     * shared current period. The merge date is that period's end date, and its begin date is the
     * date's minimum. No message is shown.
     */
    @Test
    void newBillHasOneInRowPerBookAndTheMergePeriod() {
        FormView view = TestHost.openNew("fa_mergebill");
        IDataModel model = view.getModel();

        assertEquals("1", model.getValue("type"));
        assertFalse(view.isEnabled("type"));
        assertEquals(2, in(view).size());
        assertEquals("U1", in(view).get(0).getDynamicObject("indepreuse").getString("number"));
        assertEquals("U2", in(view).get(1).getDynamicObject("indepreuse").getString("number"));
        assertEquals(period.getPkValue(), ((DynamicObject) model.getValue("mergeperiod")).getPkValue());
        assertEquals(TestHost.date("2024-03-31"), model.getValue("mergedate"));
        assertEquals(TestHost.date("2024-03-01"), ((DateEdit) view.getControl("mergedate")).getMinDate());
        assertTrue(view.getMessages().isEmpty(), view.getMessages().toString());
    }

    /**
     * With book2 moved to April the form reports the period mismatch, yet it still builds both in
     * rows.
     */
    @Test
    void booksOnDifferentPeriodsAreReported() {
        DynamicObject april = TestHost.save("bd_period", "id", 202404L, "number", "2024-04");
        book2.set("curperiod", april);
        SaveServiceHelper.save(new DynamicObject[]{book2});

        FormView view = TestHost.openNew("fa_mergebill");

        assertEquals("error: 组织下各资产账簿的当前期间不一致，请先结账到同一期间。", view.getMessages().get(0));
        assertEquals(2, in(view).size());
    }

    /**
     * Typing IN's pk into realcard fills every in row from IN and from that row's book: row 1
     * takes use U2, the book2 rate 0.04 and CNY. Its inoriginalval is 800, OUT's book2 original,
     * not IN's own 5000.
     */
    @Test
    void typedInCardFillsEveryInRow() {
        FormView view = billWithOutCard();
        view.getModel().setValue("realcard", inCard.getPkValue());

        DynamicObject row = in(view).get(1);
        assertEquals("IN", row.getDynamicObject("inrealcard").getString("number"));
        assertEquals("IN", row.getDynamicObject("inrealcardbak").getString("number"));
        assertEquals(unit.getPkValue(), row.getDynamicObject("inrealunit").getPkValue());
        assertEquals(use2.getPkValue(), row.getDynamicObject("infincard").getDynamicObject("depreuse").getPkValue());
        assertEquals("CNY", row.getDynamicObject("inbasecurrency").getString("number"));
        assertEquals(0, dec("0.04").compareTo(row.getBigDecimal("innetresidualvalrate")));
        assertEquals(inCard.getPkValue(), row.get("inrealcardmasterid"));
        assertEquals(0, dec("800").compareTo(row.getBigDecimal("inoriginalval")));
    }

    /**
     * With IN chosen, the realcard picker offers only OUT. IN itself, the two lease-sourced cards
     * and the data card are left out. Picking OUT there replaces IN in the in rows and leaves no
     * inCardF7FlagCache entry in the page cache.
     */
    @Test
    void pickedInCardSkipsTheChecks() {
        card("L1", "LEASECONTRACT", "READY");
        card("L2", "INITLEASECONTRACT", "READY");
        card("D1", "DATAASSET", "READY");
        FormView view = TestHost.openNew("fa_mergebill");
        view.getModel().setValue("realcard", inCard.getPkValue());
        ListShowParameter f7 = view.f7("realcard", -1);
        assertEquals(List.of(outCard.getPkValue()), FormView.candidates(f7));

        view.pickRows(f7, outCard.getPkValue());

        assertEquals("OUT", in(view).get(0).getDynamicObject("inrealcard").getString("number"));
        assertNull(view.getPageCache().get("inCardF7FlagCache"));
    }

    /**
     * Each card is typed into realcard in turn. The lease card, the card of another org and the
     * data card are refused, and realcard is cleared. The busy card with bizstatus CHG is refused
     * too, but realcard keeps it while the in rows stay empty.
     */
    @Test
    void inCardsOfALeaseBusyUnavailableOrDataKindAreRefused() {
        DynamicObject lease = card("L1", "LEASECONTRACT", "READY");
        DynamicObject busy = card("B1", null, "CHG");
        DynamicObject data = card("D1", "DATAASSET", "READY");
        DynamicObject other = TestHost.save("fa_card_real", "number", "X1", "org", TestHost.save("bos_org", "number", "O2"),
                "billstatus", "C", "bizstatus", "READY");
        FormView view = TestHost.openNew("fa_mergebill");
        IDataModel model = view.getModel();

        model.setValue("realcard", lease.getPkValue());
        assertEquals("error: 资产卡片L1来源于租赁合同，不支持该业务。", last(view));
        assertNull(model.getValue("realcard"));

        model.setValue("realcard", busy.getPkValue());
        assertTrue(last(view).startsWith("error: 资产卡片B1正在进行其他业务"));
        assertEquals("B1", ((DynamicObject) model.getValue("realcard")).getString("number"));
        assertNull(in(view).get(0).get("inrealcard"));

        model.setValue("realcard", other.getPkValue());
        assertEquals("error: 资产卡片X1在当前业务日期不可用，请重新选择。", last(view));
        assertNull(model.getValue("realcard"));

        model.setValue("realcard", data.getPkValue());
        assertEquals("error: 资产卡片D1建卡方式为“数据卡片”，不支持做合并业务。", last(view));
        assertNull(model.getValue("realcard"));
    }

    /**
     * The newest message; earlier ones stay in the list.
     */
    private static String last(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    /**
     * The out toolbar opens a modal, multi-select card list with rights checked. One picked card
     * adds one out row under every in row, and each in row sums its out rows.
     */
    @Test
    void outCardsAddRowsUnderEveryInRowAndSum() {
        FormView view = TestHost.openNew("fa_mergebill");
        view.itemClick("out_toolbarap", "out_add_row");
        FormShowParameter list = view.getLastShownForm();
        assertEquals("fa_realcard_listf7", list.getFormId());
        assertEquals(ShowType.Modal, list.getOpenStyle().getShowType());
        assertTrue(list.isHasRight());
        assertTrue(((ListShowParameter) list).isMultiSelect());
        assertTrue(FormView.candidates((ListShowParameter) list).contains(outCard.getPkValue()));

        view.pickRows(list, outCard.getPkValue());

        DynamicObject out1 = in(view).get(0).getDynamicObjectCollection("outentryentity").get(0);
        assertEquals("OUT", out1.getDynamicObject("outrealcard").getString("number"));
        assertEquals(0, dec("1000").compareTo(out1.getBigDecimal("outoriginalval")));
        // booked in the current period: this month's depreciation is taken out
        assertEquals(0, dec("200").compareTo(out1.getBigDecimal("outaccumdepre")));
        assertEquals(0, dec("0.1").compareTo(out1.getBigDecimal("outnetresidualvalrate")));
        DynamicObject out2 = in(view).get(1).getDynamicObjectCollection("outentryentity").get(0);
        // Book2's out card was booked in 202401, so its 200 stays as stored.
        assertEquals(0, dec("200").compareTo(out2.getBigDecimal("outaccumdepre")));
        assertEquals(0, dec("1000").compareTo(in(view).get(0).getBigDecimal("inoriginalval")));
        assertEquals(0, dec("800").compareTo(in(view).get(1).getBigDecimal("inoriginalval")));
        // In row 0's preresidualval is 100, which is OUT's 1000 × 0.1.
        assertEquals(0, dec("100").compareTo(in(view).get(0).getBigDecimal("inpreresidualval")));
    }

    /**
     * H1 has a financial card in book1 only, so book2's use U2 finds no match and the whole pick
     * is refused with the use mismatch error.
     */
    @Test
    void anOutCardWithoutAFinancialCardOfTheUseIsRefused() {
        DynamicObject half = card("H1", null, "READY");
        fin(half, book1, use1, "500", "0", 202401L, "0");
        FormView view = TestHost.openNew("fa_mergebill");
        view.itemClick("out_toolbarap", "out_add_row");

        view.pickRows(view.getLastShownForm(), half.getPkValue());
        assertEquals(List.of("error: 转入卡片折旧用途与转出卡片折旧用途不一致，暂不支持合并。"), view.getMessages());
        // no in row keeps a row of the refused pick, and the model is out of init mode again
        assertTrue(in(view).stream().allMatch(r -> r.getDynamicObjectCollection("outentryentity").isEmpty()));
        view.getModel().setValue("realcard", inCard.getPkValue());
        assertEquals("IN", in(view).get(0).getDynamicObject("inrealcard").getString("number"));
    }

    /**
     * OUT2 adds 300 in both books, so in row 0 sums 1000 + 300 = 1300. Deleting out row 0 under in
     * row 0 removes OUT from both in rows, which leaves OUT2 and sums of 300.
     */
    @Test
    void deletingAnOutRowRemovesTheCardUnderEveryInRow() {
        DynamicObject second = card("OUT2", null, "READY");
        fin(second, book1, use1, "300", "0", 202401L, "0");
        fin(second, book2, use2, "300", "0", 202401L, "0");
        // the out card is a later version: its master id is its first version's id
        outCard.set("masterid", 1L);
        SaveServiceHelper.save(new DynamicObject[]{outCard});
        FormView view = billWithOutCard();
        view.itemClick("out_toolbarap", "out_add_row");
        view.pickRows(view.getLastShownForm(), second.getPkValue());
        assertEquals(0, dec("1300").compareTo(in(view).get(0).getBigDecimal("inoriginalval")));

        // The current in row tells deleteRows which in row's out entry is meant.
        view.getModel().setEntryCurrentRowIndex("inentryentity", 0);
        view.deleteRows("outentryentity", 0);

        for (DynamicObject inRow : in(view)) {
            DynamicObjectCollection outs = inRow.getDynamicObjectCollection("outentryentity");
            assertEquals(1, outs.size());
            assertEquals("OUT2", outs.get(0).getDynamicObject("outrealcard").getString("number"));
            assertEquals(0, dec("300").compareTo(inRow.getBigDecimal("inoriginalval")));
        }
    }

    /**
     * IN fills the in rows, and in row 0 then gets rate 0.06, giving 1000 × 0.06 = 60.00 at the
     * currency's two decimals. Clearing the out financial card under in row 1 zeroes its rate. In
     * row 0's rate and its out row's rate are then set to zero, and the card under in row 1 is
     * reassigned before save.
     */
    @Test
    void ratesFollowCardsAndSaveFillsEmptyOnes() {
        FormView view = billWithOutCard();
        IDataModel model = view.getModel();
        model.setValue("realcard", inCard.getPkValue());

        model.setValue("innetresidualvalrate", dec("0.06"), 0);
        assertEquals(dec("60.00"), in(view).get(0).getBigDecimal("inpreresidualval"));

        model.setEntryCurrentRowIndex("inentryentity", 1);
        model.setValue("outfincard", null, 0, 1);
        assertEquals(0, BigDecimal.ZERO.compareTo(in(view).get(1).getDynamicObjectCollection("outentryentity").get(0)
                .getBigDecimal("outnetresidualvalrate")));
        model.setValue("innetresidualvalrate", BigDecimal.ZERO, 0);
        // Index 3 is taken as OUT's book2 base row, rate 0.1, counting base rows in the order
        // setUp saves them.
        DynamicObject finBase = DataStore.get().loadAll("fa_card_fin_base").get(3);
        model.setValue("outfincard", finBase, 0, 1);

        model.setValue("outnetresidualvalrate", BigDecimal.ZERO, 0, 0);
        view.invokeOperation("save");

        // Save fills the zero rates from the financial cards. In row 0 gets IN's book1 rate 0.05
        // and a preresidualval of 1000 × 0.05 = 50.00, and both out rows get 0.1.
        assertEquals(0, dec("0.05").compareTo(in(view).get(0).getBigDecimal("innetresidualvalrate")));
        assertEquals(dec("50.00"), in(view).get(0).getBigDecimal("inpreresidualval"));
        assertEquals(0, dec("0.1").compareTo(in(view).get(0).getDynamicObjectCollection("outentryentity").get(0)
                .getBigDecimal("outnetresidualvalrate")));
        assertEquals(0, dec("0.1").compareTo(in(view).get(1).getDynamicObjectCollection("outentryentity").get(0)
                .getBigDecimal("outnetresidualvalrate")));
        assertEquals(1, DataStore.get().loadAll("fa_mergebill").size());
    }

    /**
     * With one book's upgraded mark deleted, save fails and asks whether to open the upgrade
     * guide. Answering Yes opens the guide as a modal, and no bill is stored.
     */
    @Test
    void savingBeforeTheUpgradeOffersTheGuide() {
        DataStore.get().delete("fa_upgraded_assetbook", DataStore.get().loadAll("fa_upgraded_assetbook").get(0).getPkValue());
        FormView view = billWithOutCard();

        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals("confirm: 当前组织尚未完成财务卡片原始数据升级，是否打开升级向导？", view.getMessages().get(view.getMessages().size() - 1));
        view.answerConfirm(MessageBoxResult.Yes);

        assertEquals("fa_finori_upg_guide", view.getLastShownForm().getFormId());
        assertEquals(ShowType.Modal, view.getLastShownForm().getOpenStyle().getShowType());
        assertTrue(DataStore.get().loadAll("fa_mergebill").isEmpty());
    }

    /**
     * Clearing the org removes every in row, and the out rows nested in them go with them.
     */
    @Test
    void clearingTheOrgEmptiesBothEntries() {
        FormView view = billWithOutCard();

        view.getModel().setValue("org", null);

        assertEquals(0, in(view).size());
    }
}
