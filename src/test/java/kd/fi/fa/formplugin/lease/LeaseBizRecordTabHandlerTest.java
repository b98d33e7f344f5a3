/*
 * Opening a saved lease contract fills its business-record tabs (source contract, rent
 * settlements, termination, audited changes, audited partial terminations) and collapses them
 * when there is nothing to show.
 */
package kd.fi.fa.formplugin.lease;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Container;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.TestHost;

/**
 * Each test saves contract versions and their records, opens the saved contract, and checks the
 * record entries, the settlement list and whether the record tab is collapsed.
 */
class LeaseBizRecordTabHandlerTest {

    /**
     * Builds a change bill on contract, with bef as its before version and user as auditor. Each
     * item becomes a row of the changeitems collection.
     */
    private static DynamicObject changeBill(String billNo, String status, String auditDate, DynamicObject contract,
                                            DynamicObject bef, DynamicObject user, DynamicObject... items) {
        DynamicObject bill = TestHost.save("fa_lease_change_bill", "billno", billNo, "billstatus", status,
                "auditdate", Date.valueOf(auditDate), "leasecontract", contract, "befcontract", bef, "aftcontract", contract,
                "auditor", user, "effectivedate", Date.valueOf("2024-06-01"), "amortizationdate", Date.valueOf("2024-06-30"));
        for (DynamicObject item : items) {
            bill.getDynamicObjectCollection("changeitems").addNew().set("fbasedataid", item);
        }
        // The bill is saved again so its added item rows are stored.
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    @Test
    void savedContractShowsItsRecords() {
        DynamicObject user = TestHost.reset("zhang");
        DynamicObject src = TestHost.save("fa_lease_contract", "number", "HT000", "masterid", 1L);
        // Version 1 shares masterid 9001 with the opened contract. Its rate and end date become
        // the before values of the changes.
        DynamicObject v1 = TestHost.save("fa_lease_contract", "number", "HT001", "version", "1", "masterid", 9001L,
                "isbak", true, "discountrate", new BigDecimal("4.35"), "leaseenddate", Date.valueOf("2025-12-31"));
        DynamicObject contract = TestHost.save("fa_lease_contract", "number", "HT001", "version", "2", "masterid", 9001L,
                "status", "C", "bizstatus", "B", "srccontract", src, "renewalcontractid", 0L,
                "discountrate", new BigDecimal("5.00"), "leaseenddate", Date.valueOf("2026-12-31"),
                "leaseterminationdate", Date.valueOf("2024-09-30"), "leaseliaboribalance", new BigDecimal("1200"),
                "leaseliabbalance", new BigDecimal("1100"));
        DynamicObject clear = TestHost.save("fa_clearbill", "billno", "QL001");
        // The termination row shows this clear bill.
        contract.set("clearbill", clear);
        SaveServiceHelper.save(new DynamicObject[]{contract});
        // Two settlements are saved out of order, and a third one is on v1. The list shows only
        // the opened version's settlements, sorted by bill number.
        TestHost.save("fa_lease_rent_settle", "billno", "ZJ002", "leasecontract", contract);
        TestHost.save("fa_lease_rent_settle", "billno", "ZJ001", "leasecontract", contract);
        TestHost.save("fa_lease_rent_settle", "billno", "ZJ900", "leasecontract", v1);
        // The undone termination record is left out. The other record gives the row its date and
        // agent, and the row also shows the contract's clear bill and its liability balance of
        // 1100.
        TestHost.save("fa_lease_term_records", "leasecontract", contract, "undotermination", true,
                "amortizationdate", Date.valueOf("2024-08-31"));
        TestHost.save("fa_lease_term_records", "leasecontract", contract, "undotermination", false,
                "amortizationdate", Date.valueOf("2024-09-30"), "termoperuser", user);
        DynamicObject rate = TestHost.save("fa_change_item", "number", "discountrate", "name", "折现率");
        DynamicObject end = TestHost.save("fa_change_item", "number", "leaseenddate", "name", "租赁结束日");
        // BG001 and BG002 are in status C and BG003 is not. The change entry therefore gets three
        // rows: BG002's two items first, since its audit date is later, then BG001's one item.
        changeBill("BG001", "C", "2024-05-01", contract, v1, user, rate);
        changeBill("BG002", "C", "2024-07-01", contract, v1, user, rate, end);
        changeBill("BG003", "A", "2024-08-01", contract, v1, user, end);
        DynamicObject partTer = TestHost.save("fa_lease_part_ter", "billno", "BF001", "billstatus", "C",
                "leasecontract", contract, "befcontract", v1, "proportion", new BigDecimal("40"),
                "effectivedate", Date.valueOf("2024-03-01"), "leasedebtorigin", new BigDecimal("400"),
                "leasedebtpresent", new BigDecimal("380"), "noconfirmfincost", new BigDecimal("20"));
        // The clear bill and the change bill point back to the partial termination's primary key
        // through srcbill and sourceid.
        DynamicObject partClear = TestHost.save("fa_clearbill", "billno", "QL002", "srcbill", partTer.getPkValue());
        DynamicObject partChange = TestHost.save("fa_change_dept", "billno", "BD001", "sourceid", partTer.getPkValue());

        FormView view = TestHost.open("fa_lease_contract", contract.getPkValue());

        assertEquals(src.getPkValue(), view.getModel().getEntryRowEntity("srccontractentity", 0).getDynamicObject("srccontractshow").getPkValue());
        BillList settles = view.getControl("rentsettlelistap");
        assertEquals(List.of("ZJ001", "ZJ002"), settles.getShownRecords().stream().map(o -> o.getString("billno")).toList());

        DynamicObject term = view.getModel().getEntryRowEntity("terminationentry", 0);
        assertEquals(1, view.getModel().getEntryRowCount("terminationentry"));
        assertEquals(Date.valueOf("2024-09-30"), term.getDate("termamortizationdate"));
        assertEquals(user.getPkValue(), term.getDynamicObject("terminationagent").getPkValue());
        assertEquals(clear.getPkValue(), term.getDynamicObject("clearbillshow").getPkValue());
        assertEquals(0, new BigDecimal("1100").compareTo(term.getBigDecimal("leaseliabbalanceshow")));

        assertEquals(3, view.getModel().getEntryRowCount("leasechangeentry"));
        DynamicObject first = view.getModel().getEntryRowEntity("leasechangeentry", 0);
        assertEquals("BG002", first.getString("leasechangebillno"));
        // The before rate 4.35 comes from v1, and the after rate 5.00 is shown as 5. The before
        // version is v1's version.
        assertEquals("4.35", first.getString("befvalue"));
        assertEquals("5", first.getString("aftvalue"));
        assertEquals("1", first.getString("befchangeversion"));
        DynamicObject second = view.getModel().getEntryRowEntity("leasechangeentry", 1);
        // Date values are shown as yyyy-MM-dd strings.
        assertEquals("2025-12-31", second.getString("befvalue"));
        assertEquals("2026-12-31", second.getString("aftvalue"));
        assertEquals("BG001", view.getModel().getEntryRowEntity("leasechangeentry", 2).getString("leasechangebillno"));

        DynamicObject part = view.getModel().getEntryRowEntity("leasepartterentry", 0);
        assertEquals("BF001", part.getString("leasepartterbillno"));
        assertEquals(partClear.getPkValue(), part.getLong("clrbillid"));
        assertEquals("BD001", part.getString("changebillno"));
        assertEquals(partChange.getPkValue(), part.getLong("changebillid"));
        assertEquals("1", part.getString("beforepartterversion"));

        // The tab stays open because there are records, and filling the entries leaves the model
        // unchanged.
        assertFalse(((Container) view.getControl("bissinessrecordap")).isCollapse());
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    void changeFromAContractOutsideTheVersionsShowsNoBeforeVersion() {
        DynamicObject user = TestHost.reset("zhang");
        // This contract has a different masterid, so it is not one of the opened contract's
        // versions.
        DynamicObject other = TestHost.save("fa_lease_contract", "number", "HT020", "version", "1", "masterid", 9020L);
        DynamicObject contract = TestHost.save("fa_lease_contract", "number", "HT021", "masterid", 9021L,
                "status", "C", "discountrate", new BigDecimal("5.00"));
        changeBill("BG010", "C", "2024-05-01", contract, other, user,
                TestHost.save("fa_change_item", "number", "discountrate", "name", "折现率"));

        FormView view = TestHost.open("fa_lease_contract", contract.getPkValue());

        DynamicObject row = view.getModel().getEntryRowEntity("leasechangeentry", 0);
        // The before version stays empty, but the after value still shows.
        assertEquals("", row.getString("befchangeversion"));
        assertEquals("5", row.getString("aftvalue"));
    }

    @Test
    void contractWithoutRecordsCollapsesTheTab() {
        TestHost.reset("zhang");
        // With no source, settlements, termination, changes or partial terminations, the tab
        // collapses and the entries stay empty.
        DynamicObject contract = TestHost.save("fa_lease_contract", "number", "HT010", "masterid", 9010L,
                "status", "A", "bizstatus", "A");

        FormView view = TestHost.open("fa_lease_contract", contract.getPkValue());

        assertTrue(((Container) view.getControl("bissinessrecordap")).isCollapse());
        assertEquals(0, view.getModel().getEntryRowCount("leasechangeentry"));
        assertEquals(0, view.getModel().getEntryRowCount("terminationentry"));
    }
}
