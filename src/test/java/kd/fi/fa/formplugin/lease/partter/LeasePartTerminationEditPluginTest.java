/*
 * The lease partial termination bill: the checks on a picked contract (first failure shown and the
 * contract cleared), the clearing quantity and lease debt recomputed from proportion, contract and
 * effective date, the change-item picker without assetamount, the push flag redisplayed after the
 * clearing-bill operations and the clearing amounts blanked on unsubmit.
 */
package kd.fi.fa.formplugin.lease.partter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.fi.fa.TestHost;

/**
 * Each test works as user zhang with O1, which has a lease initialisation with status C whose
 * current period ends on 2024-03-31, and with O2, which has none.
 */
class LeasePartTerminationEditPluginTest {
    private DynamicObject org;
    private DynamicObject noInitOrg;
    private DynamicObject pcs;

    @BeforeEach
    void data() {
        TestHost.reset("zhang");
        org = TestHost.save("bos_org", "number", "O1", "name", "一厂");
        noInitOrg = TestHost.save("bos_org", "number", "O2", "name", "二厂");
        DynamicObject period = TestHost.save("bd_period", "number", "202403", "enddate", Date.valueOf("2024-03-31"));
        TestHost.save("fa_lease_init", "org", org, "curperiod", period, "status", "C");
        // The measure unit has precision 0, and its primary key is expected back on the bill as
        // measureunit.
        pcs = TestHost.save("bd_measureunits", "number", "pcs", "name", "台", "precision", 0);
    }

    /** A contract that passes every check, its card and audited fin card; the change spoils one part. */
    private DynamicObject contract(String number, Consumer<Map<String, Object>> change) {
        // The defaults are the passing values: an account date of 2024-03-15 inside the current
        // period, not exempt, rentsettlestatus C, bizstatus A and a 5 percent rate.
        Map<String, Object> c = new LinkedHashMap<>(Map.of("number", number, "org", org, "accountdate", Date.valueOf("2024-03-15"),
                "isexempt", false, "rentsettlestatus", "C", "bizstatus", "A", "discountrate", new BigDecimal("5")));
        // card is the asset amount of the real card and fincard the billstatus of its fin card;
        // neither is a contract field.
        c.put("card", 5);
        c.put("fincard", "C");
        change.accept(c);
        // card and fincard are removed only after change runs, so a change can drop them to test a
        // missing card, and only real contract fields become the key-value pairs passed to save.
        Object card = c.remove("card");
        Object fin = c.remove("fincard");
        List<Object> fields = new ArrayList<>();
        c.forEach((k, v) -> {
            fields.add(k);
            fields.add(v);
        });
        DynamicObject contract = TestHost.save("fa_lease_contract", fields.toArray());
        // Without a card neither card is saved; with a card but no fincard, only the real card
        // exists.
        if (card != null) {
            // The real card points back to the contract through srcbillid and carries the amount
            // and unit that the later tests expect in clearqty and measureunit.
            DynamicObject realCard = TestHost.save("fa_card_real", "number", "K-" + number, "org", org, "srcbillid",
                    contract.getPkValue(), "isbak", false, "assetamount", new BigDecimal(card.toString()), "unit", pcs);
            if (fin != null) {
                TestHost.save("fa_card_fin", "realcard", realCard, "org", org, "billstatus", fin);
            }
        }
        return contract;
    }

    private static String pick(FormView view, DynamicObject contract) {
        // Counting the messages before the pick lets the helper return only a message raised by
        // this pick, or null when the pick passed.
        int before = view.getMessages().size();
        view.selectF7("leasecontract", -1, contract.getPkValue());
        return view.getMessages().size() > before ? view.getMessages().get(view.getMessages().size() - 1) : null;
    }

    @Test
    void pickedContractIsCheckedInOrder() {
        FormView view = TestHost.openNew("fa_lease_part_ter");
        // HT06, HT07 and HT08 pass every check on the contract itself and fail only because of the
        // bills saved against them.
        DynamicObject pendingChange = contract("HT06", c -> { });
        TestHost.save("fa_lease_change_bill", "billno", "BG1", "leasecontract", pendingChange, "pushstatus", "A");
        TestHost.save("fa_lease_change_bill", "billno", "BG2", "leasecontract", pendingChange, "pushstatus", "A");
        // BG3 has pushstatus B, so only BG1 and BG2 are expected in the message.
        TestHost.save("fa_lease_change_bill", "billno", "BG3", "leasecontract", pendingChange, "pushstatus", "B");
        DynamicObject clearPending = contract("HT07", c -> { });
        TestHost.save("fa_lease_part_ter", "billno", "BF1", "leasecontract", clearPending, "clrpushstatus", "A", "pushstatus", "A");
        DynamicObject changePending = contract("HT08", c -> { });
        // BF2's clearing bill is already pushed (B) but its change bill is not, which gives the
        // third pending-bill message.
        TestHost.save("fa_lease_part_ter", "billno", "BF2", "leasecontract", changePending, "clrpushstatus", "B", "pushstatus", "A");

        // Each contract is spoiled in one part only, so each message names that part, and a
        // refused pick leaves leasecontract empty.
        assertEquals("tip: 选择的资产组织不存在租赁初始化，请检查。", pick(view, contract("HT01", c -> c.put("org", noInitOrg))));
        assertNull(view.getModel().getValue("leasecontract"));
        assertEquals("tip: 租赁合同的记账日期大于租赁初始化当前期间，不能做租赁部分终止。",
                pick(view, contract("HT02", c -> c.put("accountdate", Date.valueOf("2024-04-01")))));
        assertEquals("tip: 合同豁免为是，不允许做租赁部分终止。", pick(view, contract("HT03", c -> c.put("isexempt", true))));
        assertEquals("tip: 合同计息状态为待计息，不允许做租赁部分终止。", pick(view, contract("HT04", c -> c.put("rentsettlestatus", "A"))));
        assertEquals("tip: 合同业务状态为变更中，不允许做租赁部分终止。", pick(view, contract("HT05", c -> c.put("bizstatus", "C"))));
        assertEquals("tip: 租赁变更单“BG1,BG2”下推标识为待下推，请先下推。", pick(view, pendingChange));
        assertEquals("tip: 租赁部分终止单“BF1”清理单下推标识为待下推，请先下推。", pick(view, clearPending));
        assertEquals("tip: 租赁部分终止单“BF2”变更单下推标识为待下推，请先下推。", pick(view, changePending));
        // Removing card also skips the fin card, so HT09 is the no-card case; HT10 keeps the card
        // but has no fin card, and HT11 has a fin card in status B.
        assertEquals("tip: 合同未下推生成卡片，不允许部分终止。", pick(view, contract("HT09", c -> c.remove("card"))));
        assertEquals("tip: 合同下推的实物卡片未生成财务卡片，不允许部分终止。", pick(view, contract("HT10", c -> c.remove("fincard"))));
        assertEquals("tip: 合同下推的财务卡片未审核，不允许部分终止。", pick(view, contract("HT11", c -> c.put("fincard", "B"))));
        assertNull(view.getModel().getValue("leasecontract"));

        DynamicObject good = contract("HT12", c -> { });
        // A passing pick raises no message and keeps the contract on the bill.
        assertNull(pick(view, good));
        assertEquals(good.getPkValue(), ((DynamicObject) view.getModel().getValue("leasecontract")).getPkValue());
    }

    @Test
    void proportionContractAndDateRecomputeClearingAndLeaseDebt() {
        DynamicObject contract = contract("HT20", c -> { });
        // Of the four plans, only the two unpaid ones dated after 2024-01-01 count: the 2023-12-31
        // plan falls before the effective date, and the 2024-06-30 plan is fully paid.
        TestHost.save("fa_lease_pay_plan", "lease", contract, "plandate", Date.valueOf("2023-12-31"), "rent", new BigDecimal("1000"));
        TestHost.save("fa_lease_pay_plan", "lease", contract, "plandate", Date.valueOf("2024-06-30"), "rent", new BigDecimal("1000"),
                "paidamount", new BigDecimal("1000"));
        TestHost.save("fa_lease_pay_plan", "lease", contract, "plandate", Date.valueOf("2024-12-31"), "rent", new BigDecimal("1000"));
        TestHost.save("fa_lease_pay_plan", "lease", contract, "plandate", Date.valueOf("2025-12-31"), "rent", new BigDecimal("1000"));
        FormView view = TestHost.openNew("fa_lease_part_ter");

        view.selectF7("leasecontract", -1, contract.getPkValue());
        view.getModel().setValue("proportion", new BigDecimal("40"));
        // 40 percent of the card amount of 5 gives a clearing quantity of 2.
        assertEquals(0, new BigDecimal("2").compareTo((BigDecimal) view.getModel().getValue("clearqty")));
        assertEquals(pcs.getPkValue(), ((DynamicObject) view.getModel().getValue("measureunit")).getPkValue());
        assertTrue(view.isEnabled("clearqty"));
        // Until an effective date is set, the lease debt stays zero.
        assertEquals(BigDecimal.ZERO, view.getModel().getValue("leasedebtorigin"));

        view.getModel().setValue("effectivedate", Date.valueOf("2024-01-01"));
        // 40 percent of the 2000 of remaining rent is 800; discounting each 1000 at 5 percent for
        // one and two years gives 952.38 and 907.03, 1859.41 together, of which 40 percent is
        // 743.76, leaving 56.24 of unconfirmed finance cost.
        assertEquals(new BigDecimal("800.00"), view.getModel().getValue("leasedebtorigin"));
        assertEquals(new BigDecimal("743.76"), view.getModel().getValue("leasedebtpresent"));
        assertEquals(new BigDecimal("56.24"), view.getModel().getValue("noconfirmfincost"));
        // The balances are the other 60 percent: 1200.00, 1115.65 and 84.35.
        assertEquals(new BigDecimal("1200.00"), view.getModel().getValue("leasedebtoriginbal"));
        assertEquals(new BigDecimal("1115.65"), view.getModel().getValue("leasedebtpresentbal"));
        assertEquals(new BigDecimal("84.35"), view.getModel().getValue("noconfirmfincostbal"));

        // Clearing the contract resets the quantity, the unit and the debt to zero or null.
        view.getModel().setValue("leasecontract", null);
        assertEquals(BigDecimal.ZERO, view.getModel().getValue("clearqty"));
        assertNull(view.getModel().getValue("measureunit"));
        assertEquals(BigDecimal.ZERO, view.getModel().getValue("leasedebtpresent"));
    }

    @Test
    void singleCardQuantityIsLockedAndChangeItemPickerHidesAssetAmount() {
        // The card amount is 1 here.
        DynamicObject contract = contract("HT30", c -> c.put("card", 1));
        DynamicObject amount = TestHost.save("fa_change_item", "number", "assetamount", "name", "数量");
        DynamicObject name = TestHost.save("fa_change_item", "number", "assetname", "name", "名称");
        FormView view = TestHost.openNew("fa_lease_part_ter");

        // Setting the proportion before picking checks that the contract pick itself fills
        // clearqty.
        view.getModel().setValue("proportion", new BigDecimal("50"));
        view.selectF7("leasecontract", -1, contract.getPkValue());

        // With a single unit, the clearing quantity is expected to be the whole 1 and locked, even
        // though 50 percent was set.
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) view.getModel().getValue("clearqty")));
        assertFalse(view.isEnabled("clearqty"));
        // Only the change item assetname is offered, because assetamount is left out of the
        // picker.
        List<Object> offered = FormView.candidates(view.f7("changeitems", -1));
        assertEquals(List.of(name.getPkValue()), offered);
        assertFalse(offered.contains(amount.getPkValue()));
    }

    @Test
    void clearBillOperationsRedisplayPushFlagAndUnsubmitBlanksAmounts() {
        FormView view = TestHost.openNew("fa_lease_part_ter");
        view.getModel().setValue("billno", "BF9");
        view.getModel().setValue("clrassetvalue", new BigDecimal("100"));
        view.getModel().setValue("clrnetamount", new BigDecimal("60"));
        // Submitting first gives the later unsubmit a submitted bill to take back.
        view.invokeOperation("submit");

        view.invokeOperation("generateclearbill");
        // After generateclearbill only clrpushstatus is sent to the client, so the view redisplays
        // just the push flag.
        assertEquals(List.of("clrpushstatus"), view.getUpdatedKeys());
        view.invokeOperation("unsubmit");

        // Unsubmit returns the bill to status A and zeroes both clearing amounts that were set
        // before the submit.
        assertEquals("A", view.getModel().getValue("billstatus"));
        assertEquals(BigDecimal.ZERO, view.getModel().getValue("clrassetvalue"));
        assertEquals(BigDecimal.ZERO, view.getModel().getValue("clrnetamount"));
    }
}
