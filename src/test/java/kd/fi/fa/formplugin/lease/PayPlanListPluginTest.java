/*
 * The lease payment plan list: only plans of current contracts in permitted asset units, the
 * asset-unit filter and picker limited to permitted units, and the target bills opened after a
 * push-and-save.
 */
package kd.fi.fa.formplugin.lease;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.fi.fa.TestHost;

/**
 * data builds asset units U0 over U1 and a plain org X, then five plans; P1 and P5 are the valid
 * ones, and each of the others differs from them in one way.
 */
class PayPlanListPluginTest {
    private DynamicObject u0;
    private DynamicObject u1;
    private DynamicObject p1;
    private DynamicObject p5;

    /**
     * Each plan gets its own contract, set as both lease and curlease, and the contract carries
     * the unit, status and isbak flag under test.
     */
    private DynamicObject plan(String billNo, DynamicObject unit, String status, boolean isBak) {
        DynamicObject contract = TestHost.save("fa_lease_contract", "number", "HT-" + billNo, "assetunit", unit,
                "status", status, "isbak", isBak);
        return TestHost.save("fa_lease_pay_plan", "billno", billNo, "lease", contract, "curlease", contract);
    }

    @BeforeEach
    void data() {
        TestHost.reset("zhang");
        DynamicObject assetView = TestHost.save("bos_org_viewschema", "number", "09", "treetype", "09");
        u0 = TestHost.save("bos_org", "number", "U0", "name", "集团");
        u1 = TestHost.save("bos_org", "number", "U1", "name", "一厂");
        DynamicObject other = TestHost.save("bos_org", "number", "X", "name", "行政");
        TestHost.save("bos_org_structure", "org", u0, "view", assetView, "isbizunit", true);
        // U1's structure row names U0 as its parent, which makes U1 the only leaf of the two asset
        // units.
        TestHost.save("bos_org_structure", "org", u1, "parent", u0, "view", assetView, "isbizunit", true);
        p1 = plan("P1", u1, "C", false);
        // P2 differs by status A, P3 by isbak true and P4 by belonging to X, which has no
        // asset-unit structure row; none of them is expected in the list.
        plan("P2", u1, "A", false);
        plan("P3", u1, "C", true);
        plan("P4", other, "C", false);
        p5 = plan("P5", u1, "C", false);
        // The current org is X, which is not an asset unit, yet the unit filter is expected to
        // default to U1.
        RequestContext.get().setOrgId((Long) other.getPkValue());
    }

    private static ListView openList() {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("fa_lease_pay_plan_list");
        p.setAppId("fa");
        return (ListView) SessionManager.getCurrent().open(p);
    }

    @Test
    void listShowsCurrentContractsPlansOfPermittedLeafUnits() {
        ListView list = openList();

        assertEquals(List.of("P1", "P5"), list.getRows().stream().map(r -> r.getString("billno")).sorted().toList());
        CommonFilterColumn unit = (CommonFilterColumn) list.getFilterColumns().get(0);
        // The unit combo lists only the leaf U1, whereas the picker on the same filter offers both
        // U0 and U1.
        assertEquals(List.of("一厂"), unit.getComboItems().stream().map(i -> i.getCaption().toString()).toList());
        assertEquals(String.valueOf(u1.getPkValue()), unit.getDefaultValue());
        assertEquals(List.of(u0.getPkValue(), u1.getPkValue()), FormView.candidates(list.filterF7("lease.assetunit.name")));
    }

    @Test
    void pushAndSaveOpensTheTargetBillOrTheirList() {
        DynamicObject t1 = TestHost.save("cas_paybill", "billno", "FK001");
        DynamicObject t5 = TestHost.save("cas_paybill", "billno", "FK005");
        // These botp_bflink rows record P1 pushed to FK001 and P5 to FK005; they are the links the
        // opened targets are checked against.
        TestHost.save("botp_bflink", "sbillentity", "fa_lease_pay_plan", "sbillid", p1.getPkValue(),
                "tbillentity", "cas_paybill", "tbillid", t1.getPkValue());
        TestHost.save("botp_bflink", "sbillentity", "fa_lease_pay_plan", "sbillid", p5.getPkValue(),
                "tbillentity", "cas_paybill", "tbillid", t5.getPkValue());
        ListView list = openList();

        list.select(p1.getPkValue());
        list.invokeOperation("do_pushandsave");
        // With one source selected and one linked target, the target bill itself is opened by its
        // primary key.
        BillShowParameter bill = (BillShowParameter) list.getLastShownForm();
        assertEquals("cas_paybill", bill.getFormId());
        assertEquals(t1.getPkValue(), bill.getPkId());
        // The conversion result is left in the page cache under ConvertOperationResult_Simple.
        assertNotNull(list.getPageCache().get("ConvertOperationResult_Simple"));

        list.select(p1.getPkValue(), p5.getPkValue());
        list.invokeOperation("do_pushandsave");
        // With two sources selected, the target bills are shown as a list whose candidates are
        // both linked pay bills.
        ListShowParameter targets = (ListShowParameter) list.getLastShownForm();
        assertEquals("cas_paybill", targets.getBillFormId());
        // Sorting the keys keeps the check independent of the order of the list's candidates.
        assertEquals(List.of(t1.getPkValue(), t5.getPkValue()), FormView.candidates(targets).stream().sorted().toList());
    }
}
