/*
 * The list helpers: the business-status filter column, audit and unaudit through the command
 * factory with the unaudit check, the workbench card's org and depreciation use, and the values of
 * a linked query's bills.
 */
package kd.fi.fa.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.TestHost;

/**
 * Exercises the FaFormUtils statics against saved bills, opened forms and list page caches.
 */
class FaFormUtilsTest {

    @Test
    void bizStatusColumnOffersVisibleStatusesWithInProgressDefaults() {
        List<FilterColumn> columns = new ArrayList<>();
        // The event wraps this local list, so any column the helper adds lands in columns.
        FilterContainerInitArgs args = new FilterContainerInitArgs(this, new FilterContainerInitEvent(this, columns));

        // The repeat call and the call with realcard.number add nothing, which leaves exactly one
        // column.
        FaFormUtils.addBizStatusCommonFilter(args, "fa_card_real", "realcard.bizstatus");
        FaFormUtils.addBizStatusCommonFilter(args, "fa_card_real", "realcard.bizstatus");
        FaFormUtils.addBizStatusCommonFilter(args, "fa_card_real", "realcard.number");

        assertEquals(1, columns.size());
        CommonFilterColumn column = (CommonFilterColumn) columns.get(0);
        assertEquals("realcard.bizstatus", column.getFieldName());
        assertEquals("业务状态", column.getCaption().toString());
        assertTrue(column.isMulti());
        List<String> offered = column.getComboItems().stream().map(i -> i.getValue()).toList();
        // Fourteen statuses are offered, in this order.
        assertEquals(List.of("ADD", "READY", "CHG", "CLEAR_ALL", "CLEAR_PART", "DISPATCH", "SPLIT", "TRANSFERING",
                "DRAWBACKING", "DEVALUE", "DEPREADJUST", "COLLECTING", "MERGING", "RESTARTING"), offered);
        // Every offered status is also selected by default.
        assertEquals(offered, column.getDefaultValues());
    }

    @Test
    void auditAndUnauditRunThroughTheCommandsAndTheCheck() {
        TestHost.reset("zhang");
        // The bill starts in status B, so doOp can audit it.
        DynamicObject bill = TestHost.save("fa_lease_part_ter", "billno", "BF1", "billstatus", "B");

        // doOp audits the bill to C. On the audited bill the check passes without throwing, and
        // undoOp returns it to A.
        FaFormUtils.doOp(bill);
        DynamicObject audited = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "fa_lease_part_ter");
        assertEquals("C", audited.getString("billstatus"));
        FaFormUtils.checkUndoOperable(audited);
        FaFormUtils.undoOp("fa_lease_part_ter", bill.getPkValue());
        assertEquals("A", BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "fa_lease_part_ter").getString("billstatus"));

        // Checking a bill that is not audited throws, and the message names billno BF1.
        KDBizException notAudited = assertThrows(KDBizException.class,
                () -> FaFormUtils.checkUndoOperable("fa_lease_part_ter", bill.getPkValue()));
        assertEquals("单据BF1未审核，不能反审核。", notAudited.getMessage());
        // The entity-and-pk overload audits the bill again so the link case can be tried.
        FaFormUtils.doOp("fa_lease_part_ter", bill.getPkValue());
        // A botp link with this bill as its source makes undoOp throw, and the status stays C.
        TestHost.save("botp_bflink", "sbillentity", "fa_lease_part_ter", "sbillid", bill.getPkValue(),
                "tbillentity", "fa_clearbill", "tbillid", 1L);
        assertThrows(KDBizException.class, () -> FaFormUtils.undoOp(bill));
        assertEquals("C", BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "fa_lease_part_ter").getString("billstatus"));
    }

    @Test
    void workbenchCardGivesOrgAndUseElsewhereRefuses() {
        TestHost.reset("zhang");
        DynamicObject org = TestHost.save("bos_org", "number", "O1", "name", "一厂");
        // A new card with no org gives 0L from both getters rather than throwing.
        FormView card = TestHost.openNew("fa_workbench_card");
        assertEquals(0L, FaFormUtils.getCardOrg(card.getModel()));
        assertEquals(0L, FaFormUtils.getCardDepreUse(card.getModel()));

        card.getModel().setValue("orgid", org.getPkValue());
        assertEquals(org.getPkValue(), FaFormUtils.getCardOrg(card.getModel()));

        // Any form other than the workbench card throws from both getters with the same message.
        FormView other = TestHost.openNew("fa_lease_part_ter");
        assertEquals("该卡片只能在资产的工作台使用。",
                assertThrows(KDBizException.class, () -> FaFormUtils.getCardOrg(other.getModel())).getMessage());
        assertThrows(KDBizException.class, () -> FaFormUtils.getCardDepreUse(other.getModel()));
    }

    @Test
    void linkQueryIdGivesTheLinkedBillsDistinctValues() {
        TestHost.reset("zhang");
        DynamicObject o1 = TestHost.save("bos_org", "number", "O1", "name", "一厂");
        DynamicObject o2 = TestHost.save("bos_org", "number", "O2", "name", "二厂");
        // BG1 and BG2 share org o1. BG3 uses o2 and is not linked.
        DynamicObject b1 = TestHost.save("fa_lease_change_bill", "billno", "BG1", "org", o1);
        DynamicObject b2 = TestHost.save("fa_lease_change_bill", "billno", "BG2", "org", o1);
        TestHost.save("fa_lease_change_bill", "billno", "BG3", "org", o2);
        ListShowParameter p = new ListShowParameter();
        p.setFormId("fa_lease_change_bill_list");
        p.addLinkQueryPkId(b1.getPkValue());
        p.addLinkQueryPkId(b2.getPkValue());
        ListView linked = (ListView) SessionManager.getCurrent().open(p);

        // The two linked bills give one distinct value, o1.
        assertEquals(List.of(o1.getPkValue()), FaFormUtils.getLinkQueryId(linked.getPageCache(), "org", "fa_lease_change_bill"));

        // A list opened without linked pks gives an empty list and caches nothing under org.
        ListView plain = (ListView) SessionManager.getCurrent().open(listOf("fa_lease_change_bill_list"));
        assertEquals(List.of(), FaFormUtils.getLinkQueryId(plain.getPageCache(), "org", "fa_lease_change_bill"));
        assertNull(plain.getPageCache().get("org"));
    }

    @Test
    void linkOrgWithoutLinkedKeysTakesTheFilterParameter() throws IOException {
        TestHost.reset("zhang");
        DynamicObject o1 = TestHost.save("bos_org", "number", "O1", "name", "一厂");
        TestHost.save("fa_clearbill", "billno", "QL1", "org", o1);
        ListShowParameter p = listOf("fa_clearbill_list");
        // The filter parameter carries a serialized QFilter on billno QL1.
        p.setCustomParam("filter", new QFilter("billno", "=", "QL1").toSerializedString());
        ListView list = (ListView) SessionManager.getCurrent().open(p);

        // With no linked keys, the org comes from bills matching the filter. It is returned as a
        // JSON array of the org pk as a string.
        assertEquals("[\"" + o1.getPkValue() + "\"]", FaFormUtils.linkOrgContainerInit(list.getPageCache(), list, "org"));
    }

    private static ListShowParameter listOf(String formId) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(formId);
        return p;
    }
}
