/*
 * FapUtils' calls that no page here makes yet (apply counts by status, the user's asset org, the
 * storekeeper check, the pending inventory count), and the rules of the per-task inventory counts
 * that the phone pages show.
 */
package kd.fi.fa.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.TestHost;

/**
 * Each test starts from TestHost.reset, which gives back the user object the test counts for. Data
 * is seeded as saved entities or as raw SQL rows, and the assertions fix the numbers FapUtils
 * gives for that data.
 */
class FapUtilsTest {

    @Test
    void applyCountSplitsSubmittedFromTheOtherStatuses() {
        DynamicObject user = TestHost.reset("zhang");
        // Five bills of this user: B twice, A once and C twice. The expected submitted 2 are the
        // two B bills, and the other 3 are the A bill and the two C bills.
        for (String status : new String[]{"B", "A", "B", "C", "C"}) {
            TestHost.save("fa_asset_apply", "billstatus", status, "applyusername", user);
        }
        // This bill belongs to another user, in status A. The filter on applyusername below is
        // what keeps it out of the expected counts.
        TestHost.save("fa_asset_apply", "billstatus", "A", "applyusername", TestHost.save("bos_user", "name", "li"));

        Map<String, Integer> counts = FapUtils.getAssetApplyCount(new String[]{"submitted", "other", "unused"}, "k",
                "fa_asset_apply", new QFilter("applyusername", "=", user.getPkValue()).toArray());

        // The third name matches no status, yet it is still expected in the map, with 0.
        assertEquals(Map.of("submitted", 2, "other", 3, "unused", 0), counts);
    }

    /**
     * Saves a bos_user with one job row in the given department, or with no job rows when dept is
     * null. Each org below can then be tried through a user of its own.
     */
    private static DynamicObject userIn(DynamicObject dept) {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("name", "u");
        if (dept != null) {
            DynamicObject job = user.getDynamicObjectCollection("entryentity").addNew();
            job.set("dpt", dept);
            job.set("ispartjob", false);
        }
        SaveServiceHelper.save(new DynamicObject[]{user});
        return user;
    }

    @Test
    void assetOrgComesFromTheEntrustedOrgThenTheDepartmentThenUpTheTree() {
        TestHost.reset("zhang");
        // The company's duty list holds 01 and 09. The asset center and dept 2 hold 09 alone, and
        // dept 1 and dept 3 hold none.
        DynamicObject company = TestHost.save("bos_org", "name", "company", "orgduty", "01,09");
        DynamicObject assetCenter = TestHost.save("bos_org", "name", "asset center", "orgduty", "09");
        // Dept 1 sits under the company, which holds 09 too, yet the expected result is the asset
        // center it entrusts to. So the entrusted org is taken before the parent tree.
        DynamicObject entrusting = TestHost.save("bos_org", "name", "dept 1", "entrustorg", assetCenter, "parent", company);
        DynamicObject assetDept = TestHost.save("bos_org", "name", "dept 2", "orgduty", "09", "parent", company);
        DynamicObject plain = TestHost.save("bos_org", "name", "dept 3", "parent", company);
        // Dept 4 has no duty, no entrusted org and no parent.
        DynamicObject orphan = TestHost.save("bos_org", "name", "dept 4");

        assertEquals(assetCenter.getPkValue(), FapUtils.getAssetOrg(userIn(entrusting)));
        assertEquals(assetDept.getPkValue(), FapUtils.getAssetOrg(userIn(assetDept)));
        // Dept 3 has no 09 duty and no entrusted org. The expected company is its parent, whose
        // list "01,09" holds 09.
        assertEquals(company.getPkValue(), FapUtils.getAssetOrg(userIn(plain)));
        // When nothing up the tree qualifies, the result is a Long 0. A user with no department at
        // all gets null instead, on the next line.
        assertEquals(0L, FapUtils.getAssetOrg(userIn(orphan)));
        assertNull(FapUtils.getAssetOrg(userIn(null)));
    }

    @Test
    void storeKeeperIsReturnedOrItsAbsenceShownAsAnError() {
        DynamicObject user = TestHost.reset("zhang");
        DynamicObject withKeeper = TestHost.save("bos_org", "name", "a", "storekeeper", user);
        DynamicObject without = TestHost.save("bos_org", "name", "b");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("fap_mobile_home");
        // checkStoreKeeper reports on a view, so a page is opened only to collect its messages.
        FormView view = SessionManager.getCurrent().open(p);
        // Cleared so that the one-entry list below holds only what the two calls add.
        view.getMessages().clear();

        assertEquals(user.getPkValue(), FapUtils.checkStoreKeeper(view, (Long) withKeeper.getPkValue()).getPkValue());
        assertNull(FapUtils.checkStoreKeeper(view, (Long) without.getPkValue()));
        // Exactly one message: the org with a storekeeper adds none, and the org without one adds
        // this error.
        assertEquals(List.of("error: 库管员为空，请联系管理员设置。"), view.getMessages());
    }

    @Test
    void inventoryCountJoinsHeldCheckedAndEntrustedRecordsOnce() {
        DynamicObject user = TestHost.reset("zhang");
        long uid = (Long) user.getPkValue();
        // Scheme 1 has state A and scheme 2 state C. Each rule row gives a task its scheme and, as
        // its third value, A or C.
        TestHost.sql("insert into t_fa_inventscheme values (1, 'A'), (2, 'C')");
        TestHost.sql("insert into t_fa_invent_taskrule values (11, 1, 'C'), (12, 1, 'C'), (13, 2, 'C'), (14, 1, 'A')");
        // The three placeholders bind uid, so cards 501, 503 and 504 are the user's, and 502
        // belongs to id 9.
        TestHost.sql("insert into t_fa_card_real values (501, ?), (502, 9), (503, ?), (504, ?)", uid, uid, uid);
        // Six records: 1001 is on the user's card in task 11, 1002 and 1003 are on the other card
        // in task 12, 1004 is in task 13 of scheme 2, 1005 is in task 14 whose rule row ends in A,
        // and 1006 is on the other card in task 11.
        TestHost.sql("insert into t_fa_inventory_record (fid, frealcardid, finventorytaskid) values"
                + " (1001, 501, 11), (1002, 502, 12), (1003, 502, 12), (1004, 503, 13), (1005, 504, 14), (1006, 502, 11)");
        // The user is the checker of task 12, and this is the only tie between the user and 1002
        // and 1003.
        TestHost.sql("insert into t_fa_invent_taskrule_chk values (12, ?)", uid);
        // Each pair is a record id and a scheme entry. Record 1001 is entrusted as well as held,
        // and 1004 is entrusted within scheme 2.
        for (long[] entrust : new long[][]{{1006, 1}, {1001, 1}, {1004, 2}}) {
            TestHost.save("fa_inventory_entrust", "recordid", entrust[0], "consignee", user, "inventschemeentry", entrust[1]);
        }

        // Six distinct records are reached in all, and four are expected.
        assertEquals(4, FapUtils.getInventoryCount(uid));
    }

    @Test
    void taskCountsAddHeldAndEntrustedRecordsAndCheckerCountsWin() {
        DynamicObject user = TestHost.reset("zhang");
        long uid = (Long) user.getPkValue();
        // Saved as an entity rather than by SQL, so its billstate can be changed and saved again
        // at the end.
        DynamicObject scheme = TestHost.save("fa_inventscheme_new", "name", "s", "billstate", "A");
        Object sid = scheme.getPkValue();
        // Both task rows point to the scheme. No rule row is written for task 13.
        TestHost.sql("insert into t_fa_invent_taskrule values (11, ?, 'C'), (12, ?, 'C')", sid, sid);
        TestHost.sql("insert into t_fa_invent_taskrule_chk values (12, ?)", uid);
        // task 11: two held (A, B) plus one entrusted (C); task 12: checked, four records (two held)
        // of which three counted; task 13: held and finished
        TestHost.sql("insert into t_fa_inventory_record (fid, finventorytaskid, finventorystate, fheadusepersonid, finventschemeentryid) values"
                + " (1, 11, 'A', ?, ?), (2, 11, 'B', ?, ?), (3, 11, 'C', 9, ?),"
                + " (4, 12, 'A', ?, ?), (5, 12, 'B', ?, ?), (6, 12, 'C', 9, ?), (7, 12, 'A', 9, ?),"
                + " (8, 13, 'A', ?, ?)", uid, sid, uid, sid, sid, uid, sid, uid, sid, sid, sid, uid, sid);
        // Record 3 is held by id 9 and is in state C. Entrusting it to the user adds it to task
        // 11's cnt but not to its inventcnt.
        TestHost.save("fa_inventory_entrust", "recordid", 3L, "consignee", user, "inventschemeentry", scheme);

        // Keys are task ids. cnt is every record counted for the task, and in these numbers
        // inventcnt is the records in state A or B.
        Map<Long, Map<String, Integer>> running = FapUtils.getInventoryCntMap(uid);
        Map<Long, Map<String, Integer>> all = FapUtils.getInventoryCntMap(uid, true);

        assertEquals(Map.of(11L, Map.of("cnt", 3, "inventcnt", 2), 12L, Map.of("cnt", 4, "inventcnt", 3)), running);
        // Task 13 has no rule row and shows up only in the map built with true, with its one
        // record in state A.
        assertEquals(Map.of("cnt", 1, "inventcnt", 1), all.get(13L));
        assertEquals(3, all.size());

        // With the scheme in state C, no task qualifies, and both forms give null rather than an
        // empty map.
        scheme.set("billstate", "C");
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        assertNull(FapUtils.getInventoryCntMap(uid));
        assertTrue(FapUtils.getInventoryCntMap(uid, true) == null);
    }
}
