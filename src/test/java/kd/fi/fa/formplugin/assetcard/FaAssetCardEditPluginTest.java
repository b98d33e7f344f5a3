/*
 * The merged asset card: its financial cards generated or loaded into the page cache, the main
 * book's card shown in the embedded form on the financial tab, header edits pushed into every
 * financial card, operations carrying the cards, and the policy lookups of
 * setDefaultPreusingamount.
 */
package kd.fi.fa.formplugin.assetcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.TestHost;

/**
 * Drives the asset card form through the test host and checks how it keeps one financial card per
 * depreciation use. books() builds the shared fixture: one org, twelve monthly periods, a main
 * book and a tax book. Each test calls it first because it resets the host. The form keeps its
 * cards in the page cache as a Base64-serialized map keyed by depreciation-use id, and caches the
 * embedded financial form's page id; cachedCards and finView read those two entries back. Each
 * test changes the header, selects the financial tab or runs an operation, then inspects the map,
 * the embedded view, the messages or the operation option.
 */
class FaAssetCardEditPluginTest {

    /**
     * Periods are built for the current calendar year, and test dates are written with this year
     * so that they fall inside those periods.
     */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);

    /**
     * These are filled by books(); a test reads them only after calling it.
     */
    private DynamicObject org;
    private DynamicObject mainUse;
    private DynamicObject taxUse;
    private DynamicObject mainBook;
    private DynamicObject taxBook;
    private DynamicObject cat;
    private DynamicObject method;

    /**
     * One org with a main book (straight-line policy) and a tax book (day-based policy), monthly
     * periods of this year, the books' current period March.
     */
    private void books() {
        // The reset wipes earlier saved data, so books() must run before anything else is saved.
        TestHost.reset("zhang");
        org = TestHost.save("bos_org", "name", "总部");
        // New cards take the org of the request context, as orgWithoutBooksShowsNoFinancialCard
        // shows by switching it, so the fixture org is made current here.
        RequestContext.get().setOrgId((Long) org.getPkValue());
        DynamicObject periodType = TestHost.save("bd_periodtype", "name", "自然月");
        DynamicObject march = null;
        for (int m = 1; m <= 12; m++) {
            Calendar c = Calendar.getInstance();
            // clear() drops the time of day and other fields of "now", so each begin date is an
            // exact midnight; Calendar months are zero-based, hence m - 1.
            c.clear();
            c.set(YEAR, m - 1, 1);
            Date begin = c.getTime();
            // The end date is the last day of that month, e.g. 31 for March and 28 or 29 for
            // February.
            c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
            DynamicObject p = TestHost.save("bd_period", "number", YEAR + "-" + m, "periodtype", periodType,
                    "periodyear", YEAR, "periodnumber", m, "begindate", begin, "enddate", c.getTime(), "isadjustperiod", false);
            // March is kept as both books' current period, which the date tests rely on to tell
            // "inside" from "after" the current period.
            if (m == 3) {
                march = p;
            }
        }
        DynamicObject currency = TestHost.save("bd_currency", "name", "人民币", "amtprecision", 2);
        cat = TestHost.save("fa_assetcategory", "name", "电子设备", "longnumber", "01.02");
        method = TestHost.save("fa_depremethod", "name", "平均年限法", "type", "1");
        DynamicObject dayMethod = TestHost.save("fa_depremethod", "name", "日平均年限法", "type", "7");
        // The category-change test compares the cards' workload units against these fixed ids: the
        // main card with its straight-line method gets the first, the tax card with its day method
        // the second.
        TestHost.save("bd_measureunits", "id", 2398056813074420736L, "name", "期间");
        TestHost.save("bd_measureunits", "id", 2398056729196729344L, "name", "天");
        // Rates are percents written as "5.00" and "4.00"; the cards store them divided by 100.
        DynamicObject mainSystem = depreSystem(method, "5.00", "1");
        DynamicObject taxSystem = depreSystem(dayMethod, "4.00", "0");
        mainUse = TestHost.save("fa_depreuse", "name", "财务", "taxdepre", false);
        taxUse = TestHost.save("fa_depreuse", "name", "税务", "taxdepre", true);
        // Both books share org, period type and current period, so one header date resolves to the
        // same period in each unless a test changes that.
        taxBook = TestHost.save("fa_assetbook", "number", "TAX", "org", org, "depreuse", taxUse, "ismainbook", false,
                "periodtype", periodType, "curperiod", march, "depresystem", taxSystem, "basecurrency", currency);
        mainBook = TestHost.save("fa_assetbook", "number", "MAIN", "org", org, "depreuse", mainUse, "ismainbook", true,
                "periodtype", periodType, "curperiod", march, "depresystem", mainSystem, "basecurrency", currency);
    }

    /** A depreciation system whose only policy row covers category 01 for 5 years. */
    private DynamicObject depreSystem(DynamicObject depreMethod, String rate, String decPolicy) {
        // The system is built in memory and saved explicitly, so its policy row is stored along
        // with it.
        DynamicObject system = BusinessDataServiceHelper.newDynamicObject("fa_depresystem");
        DynamicObject row = system.getDynamicObjectCollection("assetpolicy_entry").addNew();
        // Each call saves its own category with long number 01, an ancestor of the card category
        // 01.02, so this row applies to that card category.
        row.set("assetcat", TestHost.save("fa_assetcategory", "name", "设备", "longnumber", "01"));
        row.set("depremethod", depreMethod);
        row.set("netresidualvalrate", new BigDecimal(rate));
        // Five years of expected use becomes 60 periods on a monthly book.
        row.set("expectuse", new BigDecimal("5"));
        row.set("decpolicy", decPolicy);
        SaveServiceHelper.save(new DynamicObject[]{system});
        return system;
    }

    @SuppressWarnings("unchecked")
    private static Map<Long, DynamicObject> cachedCards(FormView view) {
        // The map is deserialized afresh on every call, so changing the returned cards does not
        // change the form's cache.
        return (Map<Long, DynamicObject>) SerializationUtils.deSerializeFromBase64(view.getPageCache().get("depreUseCard"));
    }

    private static FormView finView(FormView view) {
        // The embedded form is looked up through the session by the page id the card form cached
        // under finCardPageId.
        return SessionManager.getCurrent().getView(view.getPageCache().get("finCardPageId"));
    }

    private FormView openNewCardOnFinTab() {
        FormView view = TestHost.openNew("fa_asset_card");
        // Selecting the financial tab is what loads the main card into the embedded form, as the
        // first test shows with reloadFinCard going from "1" to "0".
        view.selectTab("assetinfotab", "fintab");
        return view;
    }

    @Test
    void newCardGetsOneFinancialCardPerBookAndShowsTheMainOne() {
        books();

        FormView view = TestHost.openNew("fa_asset_card");

        // A new, unsaved card already has an id, which its financial cards point back to through
        // realcard.
        long id = (Long) view.getModel().getValue("id");
        assertTrue(id != 0L);
        assertEquals(Boolean.TRUE, view.getModel().getValue("mergedcard"));
        assertEquals(Boolean.FALSE, view.getModel().getValue("initialcard"));
        Map<Long, DynamicObject> cards = cachedCards(view);
        // Two books give two cards, keyed by the books' depreciation-use ids.
        assertEquals(2, cards.size());
        DynamicObject taxCard = cards.get((Long) taxUse.getPkValue());
        assertEquals("TAX", taxCard.getDynamicObject("assetbook").getString("number"));
        assertEquals(id, taxCard.getDynamicObject("realcard").getLong("id"));
        // The embedded form is shown into the fininfo container on open, but a new card stays on
        // the real tab.
        FormShowParameter embedded = view.getLastShownForm();
        assertEquals("fa_asset_card_fin", embedded.getFormId());
        assertEquals(ShowType.InContainer, embedded.getOpenStyle().getShowType());
        assertEquals("fininfo", embedded.getOpenStyle().getTargetKey());
        assertTrue(view.getClientActions().contains("activeTab:assetinfotab:realtab"));
        // "1" means the embedded form is not filled yet; selecting the financial tab fills it and
        // sets "0".
        assertEquals("1", view.getPageCache().get("reloadFinCard"));

        view.selectTab("assetinfotab", "fintab");

        FormView fin = finView(view);
        assertEquals(mainUse.getPkValue(), ((DynamicObject) fin.getModel().getValue("depreuse")).getPkValue());
        assertEquals("MAIN", ((DynamicObject) fin.getModel().getValue("assetbook")).getString("number"));
        // The embedded page is refreshed through a client action that names its page id.
        assertTrue(view.getClientActions().contains("sendFormAction:" + fin.getPageId()));
        assertEquals("0", view.getPageCache().get("reloadFinCard"));
        assertTrue(view.getMessages().isEmpty());
    }

    @Test
    void newOpeningCardIsMarkedInitialAndEmbedsTheOpeningForm() {
        books();

        FormView view = TestHost.openNew("fa_asset_initcard");

        assertEquals(Boolean.TRUE, view.getModel().getValue("initialcard"));
        assertEquals("INITIAL", view.getModel().getValue("sourceflag"));
        assertEquals("fa_asset_cardinit_fin", view.getLastShownForm().getFormId());
        // The opening-card form gives its cards the fa_initcard_fin type instead of fa_card_fin.
        assertEquals("fa_initcard_fin", cachedCards(view).get((Long) mainUse.getPkValue()).getDynamicObjectType().getName());
    }

    @Test
    void orgWithoutBooksShowsNoFinancialCard() {
        books();
        DynamicObject bare = TestHost.save("bos_org", "name", "分部");
        // The request org is switched before opening, so the new card has no book to generate
        // cards from.
        RequestContext.get().setOrgId((Long) bare.getPkValue());

        FormView view = openNewCardOnFinTab();

        assertTrue(cachedCards(view).isEmpty());
        // Selecting the tab then only shows a tip and disables the container, and reloadFinCard
        // stays "1".
        assertEquals(List.of("tip: 未找到相关的财务信息。"), view.getMessages());
        assertFalse(view.isEnabled("fininfo"));
        assertEquals("1", view.getPageCache().get("reloadFinCard"));
    }

    @Test
    void newCardFromASplitBillTakesItsOrgAndPassesTheSplitOn() {
        books();
        DynamicObject splitOrg = TestHost.save("bos_org", "name", "拆分组织");
        FormView split = TestHost.openNew("fa_assetsplitbill");
        // These custom params make the card open as a child of a split bill page; biztype, bill
        // status and split page id must reach the embedded form unchanged.
        BillShowParameter p = new BillShowParameter();
        p.setFormId("fa_asset_card");
        p.setCustomParam("splitOrgId", splitOrg.getPkValue());
        p.setCustomParam("biztype", "1");
        p.setCustomParam("fa_assetsplitbill_billstatus", "A");
        p.setCustomParam("split_page_id", split.getPageId());
        split.showForm(p);
        // showForm assigns the child's page id to the parameter, which is used here to fetch the
        // opened view.
        FormView view = SessionManager.getCurrent().getView(p.getPageId());

        // The org comes from splitOrgId, not from the request org.
        assertEquals(splitOrg.getPkValue(), ((DynamicObject) view.getModel().getValue("org")).getPkValue());
        // In this case no card map is cached when the form opens.
        assertNull(view.getPageCache().get("depreUseCard"));
        FormShowParameter embedded = view.getLastShownForm();
        assertEquals("1", embedded.getCustomParam("biztype"));
        assertEquals("A", embedded.getCustomParam("fa_assetsplitbill_billstatus"));
        assertEquals(split.getPageId(), embedded.getCustomParam("split_page_id"));

        view.selectTab("assetinfotab", "fintab");
        // The split org has no books, so the tab shows the same tip as an org without books.
        assertEquals(List.of("tip: 未找到相关的财务信息。"), view.getMessages());
    }

    /** Financial cards stored for both books of a saved asset card, listed in its finentry. */
    private DynamicObject savedCard(long... entryCardIds) {
        DynamicObject card = BusinessDataServiceHelper.newDynamicObject("fa_asset_card");
        card.set("number", "A001");
        card.set("org", org);
        card.set("masterid", 1L);
        // Each id becomes one finentry row linking the header to a stored financial card; called
        // with no ids, the card has no entries.
        for (long finId : entryCardIds) {
            card.getDynamicObjectCollection("finentry").addNew().set("fincard", finId);
        }
        SaveServiceHelper.save(new DynamicObject[]{card});
        return card;
    }

    private DynamicObject finCard(String number, DynamicObject book, DynamicObject use, long endPeriod) {
        // The card with endperiod 99999999999 is the one the tests treat as current; the
        // entry-less test shows a card with another value is left out.
        DynamicObject fin = TestHost.save("fa_card_fin", "number", number, "assetbook", book, "depreuse", use,
                "org", org, "endperiod", endPeriod, "originalval", new BigDecimal("1000"));
        // A base record with the same id, number and use is saved beside each card.
        TestHost.save("fa_card_fin_base", "id", fin.getPkValue(), "number", number, "depreuse", use);
        return fin;
    }

    @Test
    void savedCardLoadsItsFinancialCardsAndOpensOnTheGivenOne() {
        books();
        DynamicObject main = finCard("F-MAIN", mainBook, mainUse, 99999999999L);
        DynamicObject tax = finCard("F-TAX", taxBook, taxUse, 99999999999L);
        DynamicObject card = savedCard((Long) main.getPkValue(), (Long) tax.getPkValue());

        BillShowParameter p = new BillShowParameter();
        p.setFormId("fa_asset_card");
        p.setPkId(card.getPkValue());
        p.setStatus(OperationStatus.EDIT);
        // finCardId names the card to show, here the tax card rather than the main one.
        p.setCustomParam("finCardId", tax.getPkValue());
        FormView view = SessionManager.getCurrent().open(p);

        Map<Long, DynamicObject> cards = cachedCards(view);
        assertEquals("F-MAIN", cards.get((Long) mainUse.getPkValue()).getString("number"));
        assertEquals("F-TAX", cards.get((Long) taxUse.getPkValue()).getString("number"));
        assertEquals(tax.getPkValue(), view.getLastShownForm().getPkId());
        assertEquals("F-TAX", finView(view).getModel().getValue("number"));
        // Given a card id, the form opens straight on the financial tab with the embedded form
        // filled, so reloadFinCard is already "0".
        assertTrue(view.getClientActions().contains("activeTab:assetinfotab:fintab"));
        assertEquals("0", view.getPageCache().get("reloadFinCard"));
    }

    @Test
    void savedCardWithoutEntriesFindsItsCurrentFinancialCards() {
        books();
        // No finentry rows, so the only link between header and cards is the realcard field set
        // below.
        DynamicObject card = savedCard();
        DynamicObject current = finCard("F-NOW", mainBook, mainUse, 99999999999L);
        // realcard is set after finCard has stored the cards, hence the second save.
        current.set("realcard", card.getPkValue());
        DynamicObject old = finCard("F-OLD", taxBook, taxUse, 202401L);
        old.set("realcard", card.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{current, old});

        FormView view = TestHost.open("fa_asset_card", card.getPkValue());
        view.selectTab("assetinfotab", "fintab");

        Map<Long, DynamicObject> cards = cachedCards(view);
        // Only the card with the large endperiod is loaded; the other one, for the tax use, is
        // left out, so the map holds one card.
        assertEquals(1, cards.size());
        assertEquals("F-NOW", finView(view).getModel().getValue("number"));
    }

    @Test
    void categoryChangeSetsPolicyDefaultsOnEveryFinancialCard() {
        books();
        FormView view = openNewCardOnFinTab();
        // Values typed into the embedded form reach the main card, so its residual value is
        // computed from 1000.
        finView(view).getModel().setValue("originalval", new BigDecimal("1000"));
        finView(view).getModel().setValue("capitdate", TestHost.date(YEAR + "-03-10"));

        view.getModel().setValue("assetcat", cat.getPkValue());

        Map<Long, DynamicObject> cards = cachedCards(view);
        DynamicObject main = cards.get((Long) mainUse.getPkValue());
        assertEquals(cat.getPkValue(), main.getDynamicObject("assetcat").getPkValue());
        // The 5.00 percent rate is stored as 0.05, and 1000 × 0.05 gives 50.00 at the currency's
        // two-decimal precision.
        assertEquals(0, new BigDecimal("0.05").compareTo(main.getBigDecimal("netresidualvalrate")));
        assertEquals(new BigDecimal("50.00"), main.getBigDecimal("preresidualval"));
        assertTrue(main.getBoolean("isdepre"));
        assertEquals(method.getPkValue(), main.getDynamicObject("depremethod").getPkValue());
        // Five years of expected use on a monthly book gives 5 × 12 = 60 periods.
        assertEquals(0, new BigDecimal("60").compareTo(main.getBigDecimal("preusingamount")));
        assertEquals(2398056813074420736L, main.getDynamicObject("workloadunit").getPkValue());
        assertEquals(0, BigDecimal.ZERO.compareTo(main.getBigDecimal("decval")));
        DynamicObject tax = cards.get((Long) taxUse.getPkValue());
        // The tax card, whose method is day-based, carries the 60 months in usemonth.
        assertEquals(60, tax.getInt("usemonth"));
        assertEquals(2398056729196729344L, tax.getDynamicObject("workloadunit").getPkValue());
        // Only the embedded main card received an original value, so the tax card's residual value
        // stays zero.
        assertEquals(0, BigDecimal.ZERO.compareTo(tax.getBigDecimal("preresidualval")));
        // the embedded form shows the main card again, with the new values
        assertEquals(cat.getPkValue(), ((DynamicObject) finView(view).getModel().getValue("assetcat")).getPkValue());
        assertEquals(new BigDecimal("50.00"), finView(view).getModel().getValue("preresidualval"));
    }

    @Test
    void categoryChangeKeepsAFractionalPolicyRate() {
        books();
        DynamicObject system = DataStore.get().load("fa_depresystem", mainBook.getDynamicObject("depresystem").getPkValue());
        // The main system's only policy row gets a rate with a fractional percent.
        system.getDynamicObjectCollection("assetpolicy_entry").get(0).set("netresidualvalrate", new BigDecimal("4.50"));
        SaveServiceHelper.save(new DynamicObject[]{system});
        FormView view = TestHost.openNew("fa_asset_card");

        view.getModel().setValue("assetcat", cat.getPkValue());

        DynamicObject main = cachedCards(view).get((Long) mainUse.getPkValue());
        // 4.50 percent becomes 0.045, so the conversion keeps three decimals instead of rounding
        // to two.
        assertEquals(0, new BigDecimal("0.045").compareTo(main.getBigDecimal("netresidualvalrate")));
    }

    @Test
    void dayMethodUsageIsCountedInDaysFromCapitalisation() {
        books();
        FormView view = TestHost.openNew("fa_asset_card");
        // The real account date is set first, giving the tax card a start date to count its usage
        // from.
        view.getModel().setValue("realaccountdate", TestHost.date(YEAR + "-03-10"));

        view.getModel().setValue("assetcat", cat.getPkValue());

        DynamicObject tax = cachedCards(view).get((Long) taxUse.getPkValue());
        // The expected count is the number of days from that date to the same day 60 months later,
        // taken with Calendar so month lengths and any leap day are counted as in the test year.
        Calendar from = Calendar.getInstance();
        from.setTime(TestHost.date(YEAR + "-03-10"));
        Calendar to = (Calendar) from.clone();
        to.add(Calendar.MONTH, 60);
        long days = ChronoUnit.DAYS.between(from.toInstant(), to.toInstant());
        assertEquals(days, tax.getBigDecimal("preusingamount").longValue());
    }

    @Test
    void realAccountDateSetsCapitalisationPeriodsAndBookingDate() {
        books();
        FormView view = openNewCardOnFinTab();

        // The date lies inside the current period, March, so it is kept as the capitalisation date
        // while the booking date becomes that period's last day.
        view.getModel().setValue("realaccountdate", TestHost.date(YEAR + "-03-10"));
        DynamicObject main = cachedCards(view).get((Long) mainUse.getPkValue());
        assertEquals(TestHost.date(YEAR + "-03-10"), main.getDate("capitdate"));
        assertEquals(TestHost.date(YEAR + "-03-31"), main.getDate("finaccountdate"));
        assertEquals(3, main.getDynamicObject("period").getInt("periodnumber"));
        assertEquals(TestHost.date(YEAR + "-03-10"), main.getDynamicObject("realcard").getDate("realaccountdate"));

        // A May date lies after the current period, so it is booked on the date itself and in
        // period 5.
        view.getModel().setValue("realaccountdate", TestHost.date(YEAR + "-05-20"));
        DynamicObject tax = cachedCards(view).get((Long) taxUse.getPkValue());
        assertEquals(TestHost.date(YEAR + "-05-20"), tax.getDate("finaccountdate"));
        assertEquals(5, tax.getDynamicObject("bizperiod").getInt("periodnumber"));
        assertEquals(TestHost.date(YEAR + "-05-20"), finView(view).getModel().getValue("capitdate"));
        assertTrue(view.getMessages().isEmpty());
    }

    @Test
    void dateMissingInOneBookLeavesEveryCardAsItWas() {
        books();
        // The tax book is moved to a period type holding only March, so a May date has no period
        // in that book.
        DynamicObject otherType = TestHost.save("bd_periodtype", "name", "只有三月");
        DynamicObject onlyMarch = TestHost.save("bd_period", "periodtype", otherType, "periodyear", YEAR, "periodnumber", 3,
                "begindate", TestHost.date(YEAR + "-03-01"), "enddate", TestHost.date(YEAR + "-03-31"),
                "isadjustperiod", false);
        taxBook.set("periodtype", otherType);
        taxBook.set("curperiod", onlyMarch);
        SaveServiceHelper.save(new DynamicObject[]{taxBook});
        FormView view = openNewCardOnFinTab();
        view.getModel().setValue("realaccountdate", TestHost.date(YEAR + "-03-10"));

        // The first date resolved in both books; this one fails for the tax book.
        view.getModel().setValue("realaccountdate", TestHost.date(YEAR + "-05-20"));

        assertEquals(List.of("error: 请维护记账日期[" + YEAR + "-05-20]对应的会计期间。"), view.getMessages());
        // The header value is put back to the previous date.
        assertEquals(TestHost.date(YEAR + "-03-10"), view.getModel().getValue("realaccountdate"));
        // Neither card took the May date, the main card included, although only the tax book
        // lacked a period.
        for (DynamicObject card : cachedCards(view).values()) {
            assertEquals(TestHost.date(YEAR + "-03-10"), card.getDate("capitdate"));
            assertEquals(TestHost.date(YEAR + "-03-31"), card.getDate("finaccountdate"));
            assertEquals(TestHost.date(YEAR + "-03-10"), card.getDynamicObject("realcard").getDate("realaccountdate"));
        }
    }

    @Test
    void costCentreSetsFinancialCostCentreAndProfitCentre() {
        books();
        // This bill parameter, set to "true" for the org, turns on filling the profit centre.
        TestHost.save("fa_billparam", "paramkey", "isopenprofitcenter", "paramvalue", "true", "org", org);
        DynamicObject profit = TestHost.save("bos_org", "name", "利润中心");
        DynamicObject centre = TestHost.save("bos_costcenter", "name", "成本中心", "profitcenter", profit);
        FormView view = openNewCardOnFinTab();

        // Each card gets the cost centre, and the profit centre that the cost centre refers to.
        view.getModel().setValue("costcentrer", centre.getPkValue());
        for (DynamicObject card : cachedCards(view).values()) {
            assertEquals(centre.getPkValue(), card.getDynamicObject("fincostcenter").getPkValue());
            assertEquals(profit.getPkValue(), card.getDynamicObject("profitcenter").getPkValue());
        }

        // Clearing the cost centre empties both fields on every card.
        view.getModel().setValue("costcentrer", null);
        for (DynamicObject card : cachedCards(view).values()) {
            assertNull(card.getDynamicObject("fincostcenter"));
            assertNull(card.getDynamicObject("profitcenter"));
        }
    }

    @Test
    void auditRefreshesTheEntriesFinancialCardsAndRedrawsTheEmbeddedForm() {
        books();
        DynamicObject main = finCard("F-MAIN", mainBook, mainUse, 99999999999L);
        DynamicObject tax = finCard("F-TAX", taxBook, taxUse, 99999999999L);
        DynamicObject card = savedCard((Long) main.getPkValue(), (Long) tax.getPkValue());
        TestHost.save("fa_upgraded_assetbook", "assetbook", mainBook);
        TestHost.save("fa_upgraded_assetbook", "assetbook", taxBook);
        // A successor card for the main book is linked by a second row with the main entry's id,
        // written straight into the entry table, so the open form still holds F-MAIN until the
        // audit runs.
        DynamicObject split = finCard("F-MAIN-2", mainBook, mainUse, 99999999999L);
        long mainEntryId = card.getDynamicObjectCollection("finentry").get(0).getLong("id");
        DB.execute(DBRoute.of("fa"), "insert into t_fa_asset_finentry (fentryid, ffincardid) values (?, ?)",
                new Object[]{mainEntryId, split.getPkValue()});
        FormView view = TestHost.open("fa_asset_card", card.getPkValue());
        view.selectTab("assetinfotab", "fintab");
        // Before the audit the embedded form shows the original main card.
        assertEquals("F-MAIN", finView(view).getModel().getValue("number"));
        OperateOption option = OperateOption.create();

        view.invokeOperation("audit", option);

        // The audit fills the option with the serialized cards.
        assertNotNull(option.getVariableValue("assetCardFinInfo"));
        DynamicObject entry = view.getModel().getEntryRowEntity("finentry", 0);
        // After the audit the entry row, the cached map and the embedded form all point to the
        // successor card.
        assertEquals(split.getPkValue(), entry.getLong("fincard_id"));
        assertEquals("F-MAIN-2", entry.getDynamicObject("fincard").getString("number"));
        assertEquals("F-MAIN-2", cachedCards(view).get((Long) mainUse.getPkValue()).getString("number"));
        assertEquals("F-MAIN-2", finView(view).getModel().getValue("number"));
    }

    @Test
    void everyOperationCarriesTheCardsWithTheEmbeddedEdits() {
        books();
        FormView view = openNewCardOnFinTab();
        view.getModel().setValue("realaccountdate", TestHost.date(YEAR + "-03-10"));
        // The edit is made only in the embedded form.
        finView(view).getModel().setValue("originalval", new BigDecimal("800"));
        OperateOption option = OperateOption.create();

        // Submit must copy the embedded edit back into the map it puts into the option under
        // assetCardFinInfo.
        view.invokeOperation("submit", option);

        @SuppressWarnings("unchecked")
        Map<Long, DynamicObject> sent = (Map<Long, DynamicObject>) SerializationUtils.deSerializeFromBase64(
                option.getVariableValue("assetCardFinInfo"));
        DynamicObject main = sent.get((Long) mainUse.getPkValue());
        assertEquals(0, new BigDecimal("800").compareTo(main.getBigDecimal("originalval")));
        // Each sent card's realcard carries the header's id and its current real account date.
        assertEquals(view.getModel().getValue("id"), main.getDynamicObject("realcard").getPkValue());
        assertEquals(TestHost.date(YEAR + "-03-10"), main.getDynamicObject("realcard").getDate("realaccountdate"));
        // The cards of both books are sent, not only the one shown.
        assertEquals(2, sent.size());
    }

    @Test
    void newOperationDropsTheGivenFinancialCard() {
        books();
        DynamicObject main = finCard("F-MAIN", mainBook, mainUse, 99999999999L);
        DynamicObject card = savedCard((Long) main.getPkValue());
        BillShowParameter p = new BillShowParameter();
        p.setFormId("fa_asset_card");
        p.setPkId(card.getPkValue());
        // The card first opens on the given financial card.
        p.setCustomParam("finCardId", main.getPkValue());
        FormView view = SessionManager.getCurrent().open(p);
        OperateOption option = OperateOption.create();

        view.invokeOperation("new", option);

        // After "new", the show parameter no longer carries finCardId and reloadFinCard is back to
        // "1", so the tab is filled again on its next visit.
        assertNull(view.getFormShowParameter().getCustomParam("finCardId"));
        assertNotNull(option.getVariableValue("assetCardFinInfo"));
        assertEquals("1", view.getPageCache().get("reloadFinCard"));
    }

    @Test
    void defaultUsageComesFromTheClosestPolicyRow() {
        books();
        // A second day-based method, of type 8, is used for the day card below.
        DynamicObject dayMethod = TestHost.save("fa_depremethod", "name", "日加速", "type", "8");
        DynamicObject system = DataStore.get().load("fa_depresystem", mainBook.getDynamicObject("depresystem").getPkValue());
        // An extra policy row for category 01.02 with 2 years of expected use and no method is
        // added to the main system.
        DynamicObject closer = system.getDynamicObjectCollection("assetpolicy_entry").addNew();
        closer.set("assetcat", cat);
        closer.set("expectuse", new BigDecimal("2"));
        SaveServiceHelper.save(new DynamicObject[]{system});
        FormView view = TestHost.openNew("fa_asset_card");
        // Category 01.02.03 falls under both the 01 row and the 01.02 row; the closer 01.02 row
        // wins, so expected use is 2 years, not 5.
        view.getModel().setValue("assetcat", TestHost.save("fa_assetcategory", "longnumber", "01.02.03").getPkValue());
        // The form has a single plug-in, the asset card plug-in, so index 0 is it.
        FaAssetCardEditPlugin plugin = (FaAssetCardEditPlugin) view.getPlugins().get(0);
        DynamicObject book = DataStore.get().load("fa_assetbook", mainBook.getPkValue());

        // The card objects carry no category, so the lookup uses the header category set above.
        DynamicObject periodCard = new DynamicObject();
        periodCard.set("depremethod", method);
        plugin.setDefaultPreusingamount(book, periodCard);
        // On a period-based method, 2 years on a monthly book give 2 × 12 = 24 periods, and
        // usemonth stays 0.
        assertEquals(24, periodCard.getInt("preusingamount"));
        assertEquals(0, periodCard.getInt("usemonth"));

        DynamicObject dayCard = new DynamicObject();
        dayCard.set("depremethod", dayMethod);
        DynamicObject real = new DynamicObject();
        // The day count starts from the realcard's real account date.
        real.set("realaccountdate", TestHost.date("2024-01-01"));
        dayCard.set("realcard", real);
        plugin.setDefaultPreusingamount(book, dayCard);
        // Twenty-four months from that January start in a leap year span 366 + 365 = 731 days, and
        // the 24 months go into usemonth.
        assertEquals(731, dayCard.getInt("preusingamount"));
        assertEquals(24, dayCard.getInt("usemonth"));
    }
}
