/*
 * The depreciation summary list: the sort order from its columns and the user's sort, the org
 * filter (orgs with an enabled book, a default, a passed filter or org), the voucher and period
 * links, and the log lists its operations open.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.TestHost;

/**
 * A fresh data set is built before each test; the current org is Alpha, and Gamma's only book is
 * disabled.
 */
class FaDepreciationFilterListTest {
    private DynamicObject beta;
    private DynamicObject alpha;
    private DynamicObject use;
    private DynamicObject p1;
    private DynamicObject s1;

    @BeforeEach
    void data() {
        TestHost.reset("zhang");
        beta = TestHost.save("bos_org", "number", "B", "name", "Beta");
        alpha = TestHost.save("bos_org", "number", "A", "name", "Alpha");
        DynamicObject noBook = TestHost.save("bos_org", "number", "C", "name", "Gamma");
        TestHost.save("fa_assetbook", "org", beta, "enable", "1");
        TestHost.save("fa_assetbook", "org", alpha, "enable", "1");
        TestHost.save("fa_assetbook", "org", noBook, "enable", "0");
        use = TestHost.save("fa_depreuse", "number", "01", "name", "会计");
        p1 = TestHost.save("bd_period", "number", "202401", "name", "2024年1期");
        DynamicObject p2 = TestHost.save("bd_period", "number", "202402", "name", "2024年2期");
        // Three summaries: Beta in periods 1 and 2 (记-1, 记-2) and Alpha in period 1 (记-3); s1 is
        // reused for the voucher link.
        s1 = TestHost.save("fa_depre_sum", "org", beta, "depreuse", use, "period", p1, "vounchernumber", "记-1");
        TestHost.save("fa_depre_sum", "org", beta, "depreuse", use, "period", p2, "vounchernumber", "记-2");
        TestHost.save("fa_depre_sum", "org", alpha, "depreuse", use, "period", p1, "vounchernumber", "记-3");
        RequestContext.get().setOrgId((Long) alpha.getPkValue());
    }

    /**
     * Opens the summary list as a fresh form, passing each map entry as a custom parameter and
     * choosing lookup mode or not.
     */
    private static ListView open(Map<String, Object> params, boolean lookUp) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("fa_depre_sum_list");
        p.setLookUp(lookUp);
        params.forEach(p::setCustomParam);
        return (ListView) SessionManager.getCurrent().open(p);
    }

    /**
     * Voucher numbers of the shown rows, in display order; used to check both filtering and
     * sorting.
     */
    private static List<String> vouchers(ListView list) {
        return list.getRows().stream().map(r -> r.getString("vounchernumber")).toList();
    }

    @Test
    void orgFilterOffersOrgsWithEnabledBooksAndDefaultsToCurrentOrg() {
        ListView list = open(Map.of(), false);

        CommonFilterColumn org = (CommonFilterColumn) list.getFilterColumns().get(0);
        // Gamma's book is disabled, so only Alpha and Beta are offered, listed by name.
        assertEquals(List.of("Alpha", "Beta"), org.getComboItems().stream().map(i -> i.getCaption().toString()).toList());
        assertEquals(String.valueOf(alpha.getPkValue()), org.getDefaultValue());
        assertEquals(String.valueOf(alpha.getPkValue()), list.getPageCache().get("org"));
        // The default org, Alpha, also goes into the page cache and limits the first load to
        // Alpha's row.
        assertEquals(List.of("记-3"), vouchers(list));
        // The org picker behind the filter column offers the same two orgs, in the order given
        // here.
        assertEquals(List.of(beta.getPkValue(), alpha.getPkValue()), FormView.candidates(list.filterF7("org.name")));
    }

    @Test
    void passedFilterOrOrgChoosesTheDefault() {
        // A passed filter naming Beta's org sets the default org when no org parameter is given.
        QFilter passed = new QFilter("org", "=", beta.getPkValue()).and(new QFilter("period", "=", p1.getPkValue()));

        ListView byFilter = open(Map.of("filter", passed.toSerializedString()), false);
        assertEquals(String.valueOf(beta.getPkValue()), ((CommonFilterColumn) byFilter.getFilterColumns().get(0)).getDefaultValue());

        // When an org parameter is also passed, it wins over the org in the filter.
        ListView byOrg = open(Map.of("filter", passed.toSerializedString(), "org", String.valueOf(alpha.getPkValue())), false);
        assertEquals(String.valueOf(alpha.getPkValue()), ((CommonFilterColumn) byOrg.getFilterColumns().get(0)).getDefaultValue());
    }

    @Test
    void rowsFollowTheColumnsSortAndThenTheUsersSort() {
        ListView list = open(Map.of(), false);
        list.search(Map.of("org.name", List.of(String.valueOf(beta.getPkValue()), String.valueOf(alpha.getPkValue()))));
        // With both orgs selected, the columns' own sort puts Beta's rows first, period 2 before
        // period 1, then Alpha's row.
        assertEquals(List.of("记-2", "记-1", "记-3"), vouchers(list));

        // The user's sort on org name puts Alpha first and then lists Beta's rows by period; it is
        // stored as a sort on org.id.
        list.sort("org.name asc");
        assertEquals(List.of("记-3", "记-1", "记-2"), vouchers(list));
        assertEquals("org.id asc", list.getBillList().getEntryState().getSortInfo());
    }

    @Test
    void voucherAndPeriodLinksOpenVoucherAndAllocationReport() {
        DynamicObject v = TestHost.save("gl_voucher", "org", beta);
        s1.set("voucherid", v.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{s1});
        ListView list = open(Map.of(), false);
        list.search(Map.of("org.name", List.of(String.valueOf(beta.getPkValue()))));
        // The row of 记-1 is looked up by voucher number because the display order comes from the
        // list's sort.
        int row = vouchers(list).indexOf("记-1");

        // The voucher link opens the saved voucher by id, with the caption shown here and the
        // summary's org passed as a custom parameter.
        list.hyperLinkClick("vounchernumber", row);
        BillShowParameter voucher = (BillShowParameter) list.getLastShownForm();
        assertEquals("gl_voucher", voucher.getFormId());
        assertEquals(v.getPkValue(), voucher.getPkId());
        assertEquals("凭证", voucher.getCaption());
        assertEquals(beta.getPkValue(), voucher.getCustomParams().get("org"));

        // The period link opens the allocation report filtered to the row's org, use and period,
        // with the same period as start and end.
        list.hyperLinkClick("period_name", row);
        ReportShowParameter report = (ReportShowParameter) list.getLastShownForm();
        assertEquals("fa_rpt_depre_assgin", report.getFormId());
        FilterInfo filter = report.getQueryParam().getFilter();
        assertEquals(beta.getPkValue(), filter.getValue("q_org"));
        assertEquals(use.getPkValue(), filter.getValue("depreuse"));
        assertEquals(p1.getPkValue(), filter.getValue("period_start"));
        assertEquals(p1.getPkValue(), filter.getValue("period_end"));
        assertEquals("0", filter.getValue("asstshowtype"));
    }

    /**
     * In lookup mode, the voucher link keeps its default action and opens the summary bill rather
     * than a voucher.
     */
    @Test
    void lookupListKeepsTheDefaultLink() {
        ListView list = open(Map.of(), true);

        list.hyperLinkClick("vounchernumber", 0);

        assertEquals("fa_depre_sum", list.getLastShownForm().getFormId());
    }

    @Test
    void logOperationsOpenTheirLists() {
        ListView list = open(Map.of(), false);

        // Each operation opens a list of its own log entity, in call order, all shown through the
        // bos_list form.
        list.invokeOperation("viewsplitlog");
        list.invokeOperation("viewtosplitdetail");
        list.invokeOperation("viewtocardsplitdetail");

        List<String> opened = list.getShownForms().stream().map(p -> ((ListShowParameter) p).getBillFormId()).toList();
        assertEquals(List.of("fa_mq_asyn_rds", "fa_busy_chg_record", "fa_card_chg_rds"), opened);
        assertTrue(list.getShownForms().stream().allMatch(p -> "bos_list".equals(p.getFormId())));
    }
}
