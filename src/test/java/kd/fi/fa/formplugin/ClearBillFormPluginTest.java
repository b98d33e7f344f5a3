/*
 * The asset clearing bill: a new bill's defaults, opening a saved bill, picking, typing, partly
 * clearing and deleting cards, the operations, the hidden depreciation fetch, the import and the
 * org picker.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.TestHost;

/**
 * JUnit tests drive the asset clearing bill (fa_clearbill) through opened form views in the way a
 * user does: opening it from the main page grid, picking cards through the realcard F7, typing
 * values, deleting rows, running operations and importing rows. Before each test, setUp rebuilds
 * an empty store with one org, a current period of March 2024, two upgraded books, a default
 * change mode for the bill, and two ready cards with known financial amounts. Helpers open the
 * bill or save one directly. Each test then checks the model, which row fields are enabled, the
 * messages and the forms shown.
 */
class ClearBillFormPluginTest {

    /**
     * Records built by setUp and shared by the tests; fin1 is card1's only financial card.
     */
    private DynamicObject org;
    private DynamicObject period;
    private DynamicObject book;
    private DynamicObject rule;
    private DynamicObject mode;
    private DynamicObject card1;
    private DynamicObject card2;
    private DynamicObject fin1;

    /**
     * Amounts are built from text so they are exact decimals, with no double rounding.
     */
    private static BigDecimal dec(String s) {
        return new BigDecimal(s);
    }

    /**
     * Org O1 with a main book (current period March 2024, upgraded) and a tax book; card C1 (one
     * unit, one financial card) and card C2 (four units, a financial card in each book).
     */
    @BeforeEach
    void setUp() {
        // Everything is cleared before each test, so no test sees the records of another.
        TestHost.reset("zhang");
        org = TestHost.save("bos_org", "number", "O1", "name", "Org 1");
        // O1 becomes the current org of the request.
        RequestContext.get().setOrgId((Long) org.getPkValue());
        // The scaled amounts checked below carry two decimals, matching this precision, for
        // example 100.00.
        DynamicObject currency = TestHost.save("bd_currency", "number", "CNY", "amtprecision", 2);
        period = TestHost.save("bd_period", "number", "2024-03", "begindate", TestHost.date("2024-03-01"),
                "enddate", TestHost.date("2024-03-31"));
        DynamicObject cat = TestHost.save("fa_assetcategory", "number", "01", "longnumber", "01");
        rule = TestHost.save("fa_depreruleset", "number", "R1", "isdepre", true);
        DynamicObject system = TestHost.save("fa_depresystem", "number", "DS");
        // The policy maps the category to rule as its clear rule, and the tests expect that rule
        // on each row.
        DynamicObject policy = system.getDynamicObjectCollection("assetpolicy_entry").addNew();
        policy.set("assetcat", cat);
        policy.set("cleardeprerule", rule);
        SaveServiceHelper.save(new DynamicObject[]{system});
        DynamicObject use1 = TestHost.save("fa_depreuse", "number", "U1");
        DynamicObject use2 = TestHost.save("fa_depreuse", "number", "U2");
        // Only B1 is the main book; both books share the period, currency and depreciation system.
        book = TestHost.save("fa_assetbook", "number", "B1", "org", org, "depreuse", use1, "ismainbook", true,
                "curperiod", period, "basecurrency", currency, "depresystem", system, "enable", "1");
        DynamicObject book2 = TestHost.save("fa_assetbook", "number", "B2", "org", org, "depreuse", use2, "ismainbook", false,
                "curperiod", period, "basecurrency", currency, "depresystem", system, "enable", "1");
        // Both books are marked upgraded; the audit test deletes these marks so that the upgrade
        // guard stops a save.
        TestHost.save("fa_upgraded_assetbook", "assetbook", book);
        TestHost.save("fa_upgraded_assetbook", "assetbook", book2);
        mode = TestHost.save("fa_changemode", "number", "M1");
        // O1's default change mode for the clearing bill, which a new bill is expected to take.
        TestHost.save("fa_changemodeconf", "org", org, "bizobject", "fa_clearbill", "changemode", mode, "isdefault", true);
        DynamicObject unit = TestHost.save("bd_measureunits", "number", "PCS");
        card1 = card("C1", "Car", unit, "1", "READY", "2024-01-10");
        card2 = card("C2", "Desks", unit, "4", "READY", "2024-01-10");
        // C1: original 1200 and depreciation 400, so net 800 and pre-residual 60 (5%). C2 has two
        // financial cards, one per book, which is why picking it yields two rows.
        fin1 = fin(card1, book, use1, cat, "1200", "400");
        fin(card2, book, use1, cat, "1200", "400");
        fin(card2, book2, use2, cat, "2000", "800");
    }

    /**
     * Every card belongs to O1 and is audited (billstatus C); the status and account date vary so
     * that a test can make a card busy or booked too late.
     */
    private DynamicObject card(String number, String name, DynamicObject unit, String qty, String status,
                               String accountDate) {
        return TestHost.save("fa_card_real", "number", number, "assetname", name, "unit", unit, "assetamount", dec(qty),
                "org", org, "billstatus", "C", "bizstatus", status, "realaccountdate", TestHost.date(accountDate));
    }

    /**
     * Net is original minus depreciation, and pre-residual is 5% of original. Monthly depreciation
     * is 100, which the fetch test expects added once, taking 400 to 500.00.
     */
    private DynamicObject fin(DynamicObject card, DynamicObject book, DynamicObject use, DynamicObject cat, String orig,
                              String depre) {
        BigDecimal o = dec(orig);
        BigDecimal d = dec(depre);
        return TestHost.save("fa_card_fin", "realcard", card, "assetbook", book, "depreuse", use, "assetcat", cat,
                "originalval", o, "accumdepre", d, "decval", dec("0"), "netamount", o.subtract(d),
                "preresidualval", o.multiply(dec("0.05")), "monthdepre", dec("100"), "endperiod", 99999999999L,
                "profitcenter", org, "originaldata", false);
    }

    /** A new bill opened from the main page grid, as the user does. */
    private FormView openFromMainPage() {
        // Showing the bill from the main page makes it a child page of that page; the bill's org
        // and period defaults depend on that parent.
        FormView main = TestHost.openNew("fa_mainpage_grid");
        BillShowParameter p = new BillShowParameter();
        p.setFormId("fa_clearbill");
        p.setStatus(OperationStatus.ADDNEW);
        main.showForm(p);
        // The shown bill is looked up in the session by the page id its show parameter received.
        return SessionManager.getCurrent().getView(p.getPageId());
    }

    private static DynamicObjectCollection rows(FormView view) {
        return view.getModel().getEntryEntity("detail_entry");
    }

    /** A new bill with the cards picked through the F7 of a blank first row. */
    private FormView billWith(DynamicObject... cards) {
        // A blank first row is created so that the realcard F7 of row 0 can be opened.
        FormView view = openFromMainPage();
        view.getModel().createNewEntryRow("detail_entry");
        ListShowParameter f7 = view.f7("realcard", 0);
        Object[] pks = new Object[cards.length];
        for (int i = 0; i < cards.length; i++) {
            pks[i] = cards[i].getPkValue();
        }
        view.pickRows(f7, pks);
        return view;
    }

    private DynamicObject savedBill(String source, DynamicObject... cards) {
        // The bill is built and saved directly rather than through the form, so no defaults or row
        // amounts are filled; opening it must fill them.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("fa_clearbill");
        bill.set("org", org);
        bill.set("billstatus", "A");
        // The clear source drives row locking on open: APPLY locks more fields than ADDNEW.
        bill.set("clearsource", source);
        bill.set("cleardate", TestHost.date("2024-03-15"));
        for (DynamicObject card : cards) {
            DynamicObject row = bill.getDynamicObjectCollection("detail_entry").addNew();
            row.set("realcard", card);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    @Test
    void newBillFromMainPageGetsDefaults() {
        FormView view = openFromMainPage();
        IDataModel model = view.getModel();

        assertEquals(org.getPkValue(), ((DynamicObject) model.getValue("org")).getPkValue());
        assertEquals(period.getPkValue(), ((DynamicObject) model.getValue("clearperiod")).getPkValue());
        assertEquals("A", model.getValue("billstatus"));
        assertEquals(mode.getPkValue(), ((DynamicObject) model.getValue("changemode")).getPkValue());
        // A bill created on the form takes the source ADDNEW.
        assertEquals("ADDNEW", model.getValue("clearsource"));
        // today lies after the current period, so the default is its last day; earlier days are refused
        assertEquals(TestHost.date("2024-03-31"), model.getValue("cleardate"));
        assertEquals(TestHost.date("2024-03-01"), ((DateEdit) view.getControl("cleardate")).getMinDate());
        // The lease fields and the depreciation fetch button start hidden.
        assertFalse(view.isVisible("leasedebtorigin"));
        assertFalse(view.isVisible("noconfirmfincost"));
        assertFalse(view.isVisible("fetchdepreinfo"));
        // Either key order of the shortcut JSON is accepted.
        assertTrue(view.getClientActions().contains("setShortCuts:[[{\"shortCuts\":\"shift+m\",\"type\":\"keyUp\"}]]")
                || view.getClientActions().contains("setShortCuts:[[{\"type\":\"keyUp\",\"shortCuts\":\"shift+m\"}]]"),
                view.getClientActions().toString());
        // Filling the defaults must not mark the bill as changed.
        assertFalse(model.getDataChanged());
    }

    @Test
    void theOrgChosenOnTheMainPageWinsWhenItHasABook() {
        DynamicObject org2 = TestHost.save("bos_org", "number", "O2");
        // O2 gets a main book so that it counts among the orgs with a book.
        TestHost.save("fa_assetbook", "number", "B3", "org", org2, "ismainbook", true, "curperiod", period);
        FormView main = TestHost.openNew("fa_mainpage_grid");
        // The main page's cache holds the chosen org id as text under "org", the key that
        // selectDefaultOrg reads.
        main.getPageCache().put("org", String.valueOf(org2.getPkValue()));
        BillShowParameter p = new BillShowParameter();
        p.setFormId("fa_clearbill");
        main.showForm(p);

        FormView view = SessionManager.getCurrent().getView(p.getPageId());

        // O2 wins over the current org O1.
        assertEquals("O2", ((DynamicObject) view.getModel().getValue("org")).getString("number"));
        // the change mode was taken for the default org before the main page's choice
        assertEquals(mode.getPkValue(), ((DynamicObject) view.getModel().getValue("changemode")).getPkValue());
    }

    @Test
    void newBillOutsideMainPageHasNoOrgNorPeriod() {
        // With no main page as parent, neither org nor period is set, even though the request has
        // a current org.
        FormView view = TestHost.openNew("fa_clearbill");

        assertNull(view.getModel().getValue("org"));
        assertNull(view.getModel().getValue("clearperiod"));
        assertEquals("ADDNEW", view.getModel().getValue("clearsource"));
        assertFalse(view.isVisible("leasedebtpresent"));
    }

    @Test
    void openSavedBillFillsCardsAndLocksBySourceAndQuantity() {
        // The same cards under two sources, so that their locking can be compared.
        DynamicObject apply = savedBill("APPLY", card1, card2);
        DynamicObject manual = savedBill("ADDNEW", card1, card2);

        FormView view = TestHost.open("fa_clearbill", apply.getPkValue());
        assertEquals("Car", rows(view).get(0).get("assetname"));
        assertEquals("C2", rows(view).get(1).get("number"));
        // C1 has one unit, so its quantity is locked under both sources. Under APPLY the C2 row is
        // locked completely, while under ADDNEW its quantity stays open.
        assertFalse(view.isEnabled("clearqty", 0));
        assertTrue(view.isEnabled("assetvalue", 0));
        assertFalse(view.isEnabled("clearqty", 1));
        assertFalse(view.isEnabled("assetvalue", 1));
        assertFalse(view.isEnabled("isclearall", 1));
        // Filling card fields on open must not count as a change.
        assertFalse(view.getModel().getDataChanged());

        FormView manualView = TestHost.open("fa_clearbill", manual.getPkValue());
        assertFalse(manualView.isEnabled("clearqty", 0));
        assertTrue(manualView.isEnabled("assetvalue", 0));
        assertTrue(manualView.isEnabled("clearqty", 1));
        assertFalse(manualView.isEnabled("assetvalue", 1));
    }

    @Test
    void pickingCardsAddsOneRowPerFinancialCard() {
        // Booked in May, after the March period, so the F7 must not offer it.
        DynamicObject late = card("C4", "Late", card1.getDynamicObject("unit"), "1", "READY", "2024-05-01");
        FormView view = openFromMainPage();
        view.getModel().createNewEntryRow("detail_entry");
        ListShowParameter f7 = view.f7("realcard", 0);
        assertTrue(FormView.candidates(f7).contains(card2.getPkValue()));
        assertFalse(FormView.candidates(f7).contains(late.getPkValue()));

        // An empty pick leaves the single blank row as it was.
        view.pickRows(f7);
        assertEquals(1, rows(view).size());

        view.pickRows(f7, card1.getPkValue(), card2.getPkValue());
        DynamicObjectCollection rows = rows(view);
        // One row for C1 and two for C2 make three rows, with the blank row reused.
        assertEquals(3, rows.size());
        DynamicObject c1 = rows.stream().filter(r -> "C1".equals(r.getString("number"))).findFirst().get();
        assertEquals(fin1.getPkValue(), c1.getDynamicObject("fincard").getPkValue());
        // A whole card is cleared: full value and depreciation, with rate and quantity 1.
        assertEquals(0, dec("1200").compareTo(c1.getBigDecimal("assetvalue")));
        assertEquals(0, dec("400").compareTo(c1.getBigDecimal("addupdepre")));
        assertEquals(0, BigDecimal.ONE.compareTo(c1.getBigDecimal("clearrate")));
        assertEquals(0, BigDecimal.ONE.compareTo(c1.getBigDecimal("clearqty")));
        // The row's business date is the period's last day, the same as the bill's clear date.
        assertEquals(TestHost.date("2024-03-31"), c1.get("bizdate"));
        assertEquals(rule.getPkValue(), c1.getDynamicObject("deprerule").getPkValue());
        assertEquals(org.getPkValue(), c1.getDynamicObject("profitcenter").getPkValue());
        assertEquals("CNY", c1.getDynamicObject("basecurrency").getString("number"));
        assertEquals(2, rows.stream().filter(r -> "C2".equals(r.getString("number"))).count());
        // C2 has four units, so its quantity can be edited.
        assertTrue(view.isEnabled("clearqty", rows.indexOf(rows.stream().filter(r -> "C2".equals(r.getString("number"))).findFirst().get())));
        // The pick leaves no flag behind in the page cache.
        assertNull(view.getPageCache().get("fincardF7FlagCache"));
    }

    @Test
    void pickingTheRowsOwnCardAgainKeepsIt() {
        FormView view = billWith(card1);

        // Picking C1 again on the row that already holds it must not add a second C1 row.
        view.pickRows(view.f7("realcard", 0), card1.getPkValue(), card2.getPkValue());

        assertEquals(3, rows(view).size());
        assertEquals(1, rows(view).stream().filter(r -> "C1".equals(r.getString("number"))).count());
    }

    @Test
    void aPickWhoseRowsCannotBeBuiltKeepsTheOldRowsAndSaysSo() {
        // C5 differs from the other cards only in having no unit, and its pick is expected to
        // fail.
        DynamicObject bare = card("C5", "Bare", null, "1", "READY", "2024-01-10");
        fin(bare, book, fin1.getDynamicObject("depreuse"), fin1.getDynamicObject("assetcat"), "100", "0");
        FormView view = billWith(card1);

        view.pickRows(view.f7("realcard", 0), bare.getPkValue());

        // The earlier C1 row survives unchanged, and the last message is an error.
        assertEquals(List.of("C1"), rows(view).stream().map(r -> r.getString("number")).toList());
        assertTrue(view.getMessages().get(view.getMessages().size() - 1).startsWith("error: "));
    }

    @Test
    void typingReplacingAndClearingACard() {
        FormView view = openFromMainPage();
        IDataModel model = view.getModel();
        model.createNewEntryRow("detail_entry");

        // Typing C2 into row 0 adds a row for its second financial card, and row 1 carries the
        // 2000 value from B2.
        model.setValue("realcard", card2.getPkValue(), 0);
        assertEquals(2, rows(view).size());
        assertEquals(0, dec("2000").compareTo(rows(view).get(1).getBigDecimal("assetvalue")));
        assertEquals(TestHost.date("2024-03-31"), rows(view).get(0).get("bizdate"));

        // Replacing the card with C1 drops the extra C2 row.
        model.setValue("realcard", card1.getPkValue(), 0);
        assertEquals(1, rows(view).size());
        assertEquals("C1", rows(view).get(0).getString("number"));

        // Clearing the card empties the row's card fields and zeroes its value, but the row itself
        // stays.
        model.setValue("realcard", null, 0);
        assertEquals(1, rows(view).size());
        assertNull(rows(view).get(0).get("fincard"));
        assertNull(rows(view).get(0).get("number"));
        assertEquals(0, BigDecimal.ZERO.compareTo(rows(view).get(0).getBigDecimal("assetvalue")));

        // an emptied quantity of a card of several units counts as nothing cleared
        model.setValue("realcard", card2.getPkValue(), 0);
        model.setValue("realcard", null, 0);
        assertEquals(1, rows(view).size());
        assertEquals(BigDecimal.ZERO, rows(view).get(0).get("clearqty"));
    }

    @Test
    void typedCardsThatAreBusyOrNotYetBookedAreRefused() {
        DynamicObject unit = card1.getDynamicObject("unit");
        // Status CHG, so the card is not ready.
        DynamicObject busy = card("C3", "Busy", unit, "1", "CHG", "2024-01-10");
        DynamicObject late = card("C4", "Late", unit, "1", "READY", "2024-05-01");
        FormView view = openFromMainPage();
        view.getModel().createNewEntryRow("detail_entry");

        view.getModel().setValue("realcard", busy.getPkValue(), 0);
        assertTrue(view.getMessages().get(view.getMessages().size() - 1).startsWith("error: 资产卡片C3正在进行其他业务"));
        // A refused card leaves no row behind, not even the blank row it was typed into.
        assertEquals(0, rows(view).size());

        // A new blank row is needed because the refused card took the old one away.
        view.getModel().createNewEntryRow("detail_entry");
        view.getModel().setValue("realcard", late.getPkValue(), 0);
        assertEquals("error: 资产卡片C4在当前业务日期不可用，请重新选择。", view.getMessages().get(view.getMessages().size() - 1));
        assertEquals(0, rows(view).size());
    }

    @Test
    void partialClearingScalesTheAmounts() {
        FormView view = billWith(card1, card2);
        IDataModel model = view.getModel();
        // Row indexes are found by card number; desk is the first C2 row, the one from main book
        // B1.
        int desk = -1;
        int car = -1;
        for (int i = 0; i < rows(view).size(); i++) {
            DynamicObject r = rows(view).get(i);
            if ("C2".equals(r.getString("number")) && desk < 0) {
                desk = i;
            } else if ("C1".equals(r.getString("number"))) {
                car = i;
            }
        }

        // Clearing 1 of 4 units gives rate 0.25, so depreciation 400×0.25=100.00, value
        // 1200×0.25=300.00, net 800×0.25=200.00 and pre-residual 60×0.25=15.00, with isclearall
        // set to "2".
        model.setValue("clearqty", 1, desk);
        DynamicObject d = rows(view).get(desk);
        assertEquals(0, dec("0.25").compareTo(d.getBigDecimal("clearrate")));
        assertEquals("2", d.get("isclearall"));
        assertEquals(dec("100.00"), d.getBigDecimal("addupdepre"));
        assertEquals(dec("300.00"), d.getBigDecimal("assetvalue"));
        assertEquals(dec("200.00"), d.getBigDecimal("netamount"));
        assertEquals(dec("15.00"), d.getBigDecimal("preresidualval"));
        // Amounts recomputed by the plugin do not mark the bill as changed.
        assertFalse(model.getDataChanged());

        // A value of 600 out of 1200 gives rate 0.5 and depreciation 400×0.5=200.00, with
        // isclearall set to "0".
        model.setValue("assetvalue", 600, car);
        DynamicObject c = rows(view).get(car);
        assertEquals(0, dec("0.5").compareTo(c.getBigDecimal("clearrate")));
        assertEquals("0", c.get("isclearall"));
        assertEquals(dec("200.00"), c.getBigDecimal("addupdepre"));

        // a single unit is cleared by value only: a quantity typed in is not spread
        model.setValue("clearqty", 0, car);
        assertEquals(0, dec("0.5").compareTo(rows(view).get(car).getBigDecimal("clearrate")));
    }

    @Test
    void deletingARowRemovesTheCardsOtherRows() {
        FormView view = billWith(card1, card2);
        int desk = 0;
        // Finds the first C2 row.
        while (!"C2".equals(rows(view).get(desk).getString("number"))) {
            desk++;
        }

        // Deleting one C2 row also removes its other row, so only C1 is left.
        view.deleteRows("detail_entry", desk);

        assertEquals(1, rows(view).size());
        assertEquals("C1", rows(view).get(0).getString("number"));
        // No list of deleted keys is left in the page cache.
        assertNull(view.getPageCache().get("deletePKCacheName"));
    }

    @Test
    void saveRelocksEveryRowWithACard() {
        FormView view = billWith(card1);
        IDataModel model = view.getModel();
        // Rows 1 and 2 are blank; typing C2 into row 2 appends its second row as row 3.
        model.createNewEntryRow("detail_entry");
        model.createNewEntryRow("detail_entry");
        model.setValue("realcard", card2.getPkValue(), 2);
        // the car row goes: the blank row and the desks move up, the desks into places locked for other rows
        view.deleteRows("detail_entry", 0);
        // What remains is the blank row followed by the two C2 rows.
        assertEquals(3, rows(view).size());
        assertNull(rows(view).get(0).get("realcard"));

        // Save must relock each row by its own card: both C2 rows get an open quantity and a
        // locked value, whatever was locked at their new places before.
        view.invokeOperation("save");

        assertFalse(model.getDataChanged());
        for (int i = 1; i < 3; i++) {
            assertEquals("C2", rows(view).get(i).getString("number"));
            assertTrue(view.isEnabled("clearqty", i), "row " + i);
            assertFalse(view.isEnabled("assetvalue", i), "row " + i);
        }
    }

    @Test
    void saveFillsAnEmptyClearRuleFromThePolicy() {
        FormView view = billWith(card1);
        // beginInit and endInit wrap the change so that the plugin does not react to it, which
        // leaves the rule empty.
        view.getModel().beginInit();
        view.getModel().setValue("deprerule", null, 0);
        view.getModel().endInit();

        view.invokeOperation("save");

        // Both the form and the stored bill now hold the policy's rule.
        assertEquals(rule.getPkValue(), rows(view).get(0).getDynamicObject("deprerule").getPkValue());
        DynamicObject saved = DataStore.get().load("fa_clearbill", view.getModel().getDataEntity().getPkValue());
        assertEquals(rule.getPkValue(), saved.getDynamicObjectCollection("detail_entry").get(0).getDynamicObject("deprerule").getPkValue());
    }

    @Test
    void auditRefreshesAndAnOrgNotUpgradedAsksForTheGuide() {
        FormView view = billWith(card1);
        // Audit sets status C and reloads the rows with their card fields.
        view.invokeOperation("audit");
        assertEquals("C", view.getModel().getValue("billstatus"));
        assertEquals("Car", rows(view).get(0).get("assetname"));

        // Deleting every upgrade mark leaves O1 not upgraded for the next bill.
        DataStore.get().loadAll("fa_upgraded_assetbook").forEach(r -> DataStore.get().delete("fa_upgraded_assetbook", r.getPkValue()));
        FormView other = billWith(card2);
        // The guard cancels the save, so only the audited bill is stored.
        assertFalse(other.invokeOperation("save").isSuccess());
        assertEquals("confirm: 当前组织尚未完成财务卡片原始数据升级，是否打开升级向导？",
                other.getMessages().get(other.getMessages().size() - 1));
        assertEquals(1, DataStore.get().loadAll("fa_clearbill").size());

        // Answering Yes opens the guide modally with rights, and the bill stays open.
        other.answerConfirm(MessageBoxResult.Yes);
        FormShowParameter guide = other.getLastShownForm();
        assertEquals("fa_finori_upg_guide", guide.getFormId());
        assertEquals(ShowType.Modal, guide.getOpenStyle().getShowType());
        assertTrue(guide.isHasRight());
        assertFalse(other.isClosed());
    }

    @Test
    void shortcutShowsFetchAndFetchOpensTheDepreciationLog() {
        FormView view = billWith(card1);
        // The number of stored bills, used to show that fetching saves nothing.
        int stored = DataStore.get().loadAll("fa_clearbill").size();

        // Only the second code pair shows the fetch button.
        view.customEvent("", "shortCuts", "[16,78]");
        assertFalse(view.isVisible("fetchdepreinfo"));
        view.customEvent("", "shortCuts", "[16,77]");
        assertTrue(view.isVisible("fetchdepreinfo"));

        // Fetch opens fa_deprehelp in a new window with one log entry, and adds one month (100) to
        // the row's depreciation, from 400 to 500.00, without saving.
        view.itemClick("tbmain", "fetchdepreinfo");
        FormShowParameter shown = view.getLastShownForm();
        assertEquals("fa_deprehelp", shown.getFormId());
        assertEquals(ShowType.NewWindow, shown.getOpenStyle().getShowType());
        Map<String, String> log = shown.getCustomParam("deprelog");
        assertEquals(1, log.size());
        assertTrue(log.get("1-C1").contains("累计折旧：400 → 500.00"), log.toString());
        assertEquals(dec("500.00"), rows(view).get(0).getBigDecimal("addupdepre"));
        assertEquals(stored, DataStore.get().loadAll("fa_clearbill").size());
    }

    @Test
    void importChecksNumbersAndCardsThenFillsRows() {
        // An enabled code rule that cannot be modified, so a bill number given in the import is
        // refused.
        TestHost.save("bos_coderule", "bizobjectid", "fa_clearbill", "enable", true, "ismodifiable", false);
        // C9 is busy (status CHG) and has no account date.
        TestHost.save("fa_card_real", "number", "C9", "assetname", "Busy", "assetamount", dec("1"), "org", org,
                "billstatus", "C", "bizstatus", "CHG");
        FormView view = TestHost.openNew("fa_clearbill");
        List<Map<String, Object>> source = new ArrayList<>();
        source.add(bill("QL-1", "C1"));
        source.add(bill(null, "C2"));
        source.add(bill(null, "C9"));
        // FA-999 matches no card.
        source.add(bill(null, "FA-999"));

        // The refusal messages come back keyed by source row index; the rows without a key were
        // imported.
        Map<Integer, List<String>> refused = view.importData(source, new HashMap<>());

        assertEquals("单据编号“QL-1”：编码规则不允许手工录入编号。", refused.get(0).get(0));
        assertTrue(refused.get(2).get(0).startsWith("资产卡片C9正在进行其他业务"));
        assertEquals("资产卡片FA-999不存在。", refused.get(3).get(0));
        // Three of the four rows are refused, so only C2's bill is stored.
        assertEquals(3, refused.size());
        List<DynamicObject> bills = DataStore.get().loadAll("fa_clearbill");
        assertEquals(1, bills.size());
        DynamicObjectCollection rows = bills.get(0).getDynamicObjectCollection("detail_entry");
        // C2 clears 1 of 4 units in each book: the main-book row's value is 1200×0.25=300.00, and
        // the B2 row's depreciation is 800×0.25=200.00.
        assertEquals(2, rows.size());
        assertEquals(dec("300.00"), rows.get(0).getBigDecimal("assetvalue"));
        assertEquals(dec("200.00"), rows.get(1).getBigDecimal("addupdepre"));
        assertEquals("2", rows.get(0).get("isclearall"));
        // The import fills in the clear period as well.
        assertEquals(period.getPkValue(), bills.get(0).getDynamicObject("clearperiod").getPkValue());
    }

    /**
     * One import row: org O1, clear date 2024-03-20 and a single line clearing one unit of the
     * card; the bill number is set only when one is given.
     */
    private static Map<String, Object> bill(String billNo, String cardNumber) {
        Map<String, Object> row = new HashMap<>();
        if (billNo != null) {
            row.put("billno", billNo);
        }
        row.put("org", Map.of("number", "O1"));
        row.put("cleardate", "2024-03-20");
        List<Map<String, Object>> entry = new ArrayList<>();
        Map<String, Object> line = new HashMap<>();
        line.put("realcard", Map.of("number", cardNumber));
        line.put("clearqty", 1);
        entry.add(line);
        row.put("detail_entry", entry);
        return row;
    }

    @Test
    void orgPickerOffersLeafOrgsWithAnEnabledBook() {
        DynamicObject bare = TestHost.save("bos_org", "number", "O2");
        FormView view = openFromMainPage();

        ListShowParameter f7 = view.f7("org", -1);

        // The picker shows only leaf orgs, offering O1, which has enabled books, but not O2, which
        // has no book.
        assertTrue(((OrgEdit) view.getControl("org")).isOnlyDisplayOrgLeaves());
        List<Object> offered = FormView.candidates(f7);
        assertTrue(offered.contains(org.getPkValue()));
        assertFalse(offered.contains(bare.getPkValue()));
    }
}
