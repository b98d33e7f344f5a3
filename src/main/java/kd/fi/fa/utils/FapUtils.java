/*
 * Static helpers for a fixed-asset platform that count a user's open bills and inventory work, and
 * that resolve which asset organization a user belongs to. Bill counts run parameterized SQL on
 * the "fa" route and read one summed column, or group an entity query by bill status. Inventory
 * counts gather per-task totals from three sources (checker group, asset user, consignee) through
 * caculateFromDb, then merge them, and checker-group figures win on a shared task. No mutable
 * state is shared; the static fields hold only a logger and string constants.
 */
package kd.fi.fa.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.fa.business.constants.FaAssetDrawback;
import kd.fi.fa.business.constants.FaAssetTranfer;
import kd.fi.fa.business.utils.FaAssertOrgUtil;
import kd.fi.fa.business.utils.FaUserUtils;

import org.apache.log4j.Logger;

/**
 * @Description:固定资产平台 公用工具类
 */
public class FapUtils {
    /**
     * Used by getAssetOrg to trace which fallback step produced the organization.
     */
    private static Logger log = Logger.getLogger(FapUtils.class);

    /**
     * 构造Map
     * 
     * @param allCnt 结果键：[0]对应单据状态B，[1]对应其他状态
     * @param algoKey 查询算法标识
     * @param entityKey 实体标识
     * @param qfilters 查询条件
     * @description 按单据状态统计资产申请的数量
     * @return Map
     */
    public static Map<String, Integer> getAssetApplyCount(String[] allCnt, String algoKey, String entityKey,
        QFilter[] qfilters) {
        // Every key in allCnt starts at 0, so a status bucket with no bills still appears in the
        // result. The loop below writes only allCnt[0] and allCnt[1], so allCnt needs at least two
        // entries whenever the query returns any row.
        Map<String, Integer> result = new HashMap<>(allCnt.length);
        for (String cnt : allCnt) {
            result.put(cnt, 0);
        }
        String selectField = "id,billstatus";
        // Grouping by billstatus yields one row per distinct status, with the row total in a
        // "count" column. The id field is selected only so there is something to count. The try
        // block closes the DataSet.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entityKey, selectField, qfilters, null)
            .groupBy(new String[] {"billstatus"}).count().finish()) {
            for (Row row : dataSet) {
                String status = row.getString("billstatus");
                Integer count = row.getInteger("count");
                // A row with status B sets allCnt[0] to that row's count; rows with any other
                // status add their counts to allCnt[1].
                if ("B".equals(status)) {
                    result.put(allCnt[0], count);
                } else {
                    result.put(allCnt[1], result.get(allCnt[1]) + count);
                }
            }
        }
        return result;
    }

    /** 获取资产申请单，根据单据状态统计申请的资产数量 */
    public static int findFaAssetApplyByApplyerIdAndBillStatus(Object applyerPkid, BillStatus billStatus,
        BillStatus temporary) {
        int cnt = 0;
        SqlBuilder sql = new SqlBuilder();
        // Sums the detail quantity of applies whose applicant matches and whose bill status is
        // either of the two given statuses. The applicant id and both statuses are bound as
        // strings.
        sql.append(
            "select sum(A.fnumber) fnumber from t_fa_apply_asseet_detail A left join t_fa_asset_apply B on A.fid = B.fid where B.fapplyusername = ? and B.fbillstatus in (?,?)",
            new Object[] {String.valueOf(applyerPkid), billStatus.toString(), temporary.toString()});
        try (DataSet ds = DB.queryDataSet("kd.fi.fa.utils.FapUtils.findFaAssetTransferByApplyerIdAndBizStatus",
            DBRoute.of("fa"), sql)) {
            // The aggregate returns a single row whose sum is null when nothing matches, so that
            // case yields 0. intValue truncates any fraction, so a sum of 2.5 gives 2.
            while (ds.hasNext()) {
                Row row = ds.next();
                cnt = row.getBigDecimal("fnumber") == null ? 0 : row.getBigDecimal("fnumber").intValue();
            }
        }
        return cnt;
    }

    /** 获取资产调拨单，根据业务状态统计资产数量（不含单据状态D） */
    public static int findFaAssetTransferByApplyerIdAndBizStatus(Object applyerPkid,
        FaAssetTranfer.BizStatusEnum bizStatus, FaAssetTranfer.BizStatusEnum temporary) {
        int cnt = 0;
        SqlBuilder sql = new SqlBuilder();
        // Sums entry amounts of transfers whose sender matches and whose business status is either
        // given value, skipping bills in status D. Both enum values are bound as the string form
        // of getValue().
        sql.append(
            "select sum(A.famount) famount from t_fa_assettransfer_entry A left join t_fa_assettransfer B on A.fid = B.fid where B.fsenderid = ? and B.fbizstatus in (?,?) and B.fbillstatus != 'D'",
            new Object[] {String.valueOf(applyerPkid), String.valueOf(bizStatus.getValue()),
                String.valueOf(temporary.getValue())});
        try (DataSet ds = DB.queryDataSet("kd.fi.fa.utils.FapUtils.findFaAssetTransferByApplyerIdAndBizStatus",
            DBRoute.of("fa"), sql)) {
            // A null sum (no matching transfer) maps to 0, and the BigDecimal total is truncated to
            // an int.
            while (ds.hasNext()) {
                Row row = ds.next();
                cnt = row.getBigDecimal("famount") == null ? 0 : row.getBigDecimal("famount").intValue();
            }
        }
        return cnt;
    }

    /** 获取资产退还单，根据业务状态统计资产数量（不含单据状态D） */
    public static int findFaAssetDrawbackByApplyerIdAndBizStatus(Object applyerPkid,
        FaAssetDrawback.BizStatusEnum bizStatus, FaAssetDrawback.BizStatusEnum temporary) {
        int cnt = 0;
        SqlBuilder sql = new SqlBuilder();
        // Same pattern as the transfer count, but it matches the drawback's applier column instead
        // of a sender.
        sql.append(
            "select sum(A.famount) famount from t_fa_assetdrawback_entry A left join t_fa_assetdrawback B on A.fid = B.fid where B.fapplierid = ? and B.fbizstatus in (?,?) and B.fbillstatus != 'D'",
            new Object[] {String.valueOf(applyerPkid), String.valueOf(bizStatus.getValue()),
                String.valueOf(temporary.getValue())});
        try (DataSet ds = DB.queryDataSet("kd.fi.fa.utils.FapUtils.findFaAssetDrawbackByApplyerIdAndBizStatus",
            DBRoute.of("fa"), sql)) {
            // A null sum means no matching drawback and gives 0.
            while (ds.hasNext()) {
                Row row = ds.next();
                cnt = row.getBigDecimal("famount") == null ? 0 : row.getBigDecimal("famount").intValue();
            }
        }
        return cnt;
    }

    /** 资产报修单（单据状态A、B）中当前使用人的资产维修数量 */
    public static int countFaAssetRepairingByApplyerIdAndBizStatus(Object applyerId) {
        int cnt = 0;
        SqlBuilder sql = new SqlBuilder();
        // Sums fassetqty over repair entries of bills in status A or B, joining each entry to its
        // real card. The WHERE test on the card's head user keeps only entries whose card belongs
        // to applyerId.
        sql.append(
            "select sum(b.fassetqty) cnt from t_fa_apply_repair a left join t_fa_apply_repair_entry b on a.fid = b.fid left join t_fa_card_real c on b.frealcardid = c.fid where a.fbillstatus in('A','B') and c.FHEADUSEPERSONID = ?",
            new Object[] {applyerId});
        // As in the three counts above, this DataSet is opened in try-with-resources, so it is
        // closed after the single sum row is read.
        try (DataSet ds = DB.queryDataSet(FapUtils.class.getName(), DBRoute.of("fa"), sql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                cnt = row.getBigDecimal("cnt") == null ? 0 : row.getBigDecimal("cnt").intValue();
            }
        }
        return cnt;
    }

    /**
     * Resolves the user's asset organization through three fallbacks. First it tries organizations
     * related to the user's department, then the department itself, then the user's asset
     * organization. It returns null when the user has no department, and 0L when all three lookups
     * find nothing.
     */
    public static Long getAssetOrg(DynamicObject user) {
        // 先获取当前用户的部门
        DynamicObject dep = FaUserUtils.getAdminOrgByUser(user);
        if (dep == null) {
            log.info("当前用户没有部门");
            return null;
        }
        List<Long> Orgs = new LinkedList<>();
        Orgs.add(dep.getLong("id"));
        log.info("获取到的部门：" + dep.getLong("id"));
        // 获取当前用户部门所有的委托组织
        List<Long> allOrgs = OrgUnitServiceHelper.getAdminOrgRelation(Orgs, false);
        // Only the first related organization is logged, even when several come back.
        if (allOrgs != null && allOrgs.size() > 0) {
            log.info("委托的组织：" + allOrgs.get(0));
        }
        // 如果委托组织中有资产组织则取该组织；无则取当前部门；当前部门无资产职能则取用户的资产组织
        List<Long> assetOrgs = OrgUnitServiceHelper.filterOrgDuty(allOrgs, "09");
        // 0L rather than null marks the case where a department exists but no organization was
        // found, so callers can tell it apart from the no-department null.
        Long assetOrgId = 0L;
        if (assetOrgs.size() > 0) {// 委托组织中有资产组织
            assetOrgId = assetOrgs.get(0);
            log.info(assetOrgId + "有资产组织职能");
        } else {
            log.info("没有委托业务单元");
            // Second fallback: the same duty filter applied to the department alone.
            assetOrgs = OrgUnitServiceHelper.filterOrgDuty(Orgs, "09");
            if (assetOrgs.size() > 0) {// 当前部门有资产职能
                assetOrgId = assetOrgs.get(0);
                log.info("当前部门" + assetOrgId + "有资产职能");
            } else {
                log.info("当前部门没有资产职能");
                // 按用户获取资产组织
                dep = FaUserUtils.getAssetOrgByUser(user);
                if (dep != null) {
                    assetOrgId = ((Long)dep.getPkValue());
                    log.info("当前资产组织：" + assetOrgId);
                }

            }
        }
        return assetOrgId;
    }

    /**
     * 获取库管人
     * 
     * @param view 当前视图，库管员为空时提示
     * @param orgId 资产组织ID
     */
    public static DynamicObject checkStoreKeeper(IFormView view, Long orgId) {
        // Returns the keeper for orgId. When none is set it shows a localized error on view and
        // returns null, so callers must stop on null, and view must be non-null in that case.
        DynamicObject assertStoreKeeper = FaAssertOrgUtil.getStoreKeeper(orgId);
        if (assertStoreKeeper == null) {
            view.showErrorNotification(
                ResManager.loadKDString("库管员为空，请联系管理员设置。", "FapUtils_0", "fi-fa-formplugin", new Object[0]));
            return null;
        }
        return assertStoreKeeper;
    }

    /**
     * 获取用户相关盘点记录的过滤条件
     * 
     * @param userId 当前登录人
     * @return QFilter
     */
    public static QFilter FindInventoryRecordByUserId(Long userId) {// 某个用户下的所有盘点记录
        // 排除盘点方案状态为C的盘点记录
        QFilter qFilterEable = new QFilter("inventschemeentry.billstate", "!=", "C");
        // 用户作为资产使用人
        QFilter userPersonFilter = new QFilter("headuseperson", "=", userId);

        // 用户作为盘点人员
        SqlBuilder selectCheckerSqlSb = new SqlBuilder();
        // Collects the task detail ids for which the user is listed as a checker.
        selectCheckerSqlSb.append("select fdetailid from t_fa_invent_taskrule_chk where fbasedataid= ?", new Object[] {
            userId});
        Set<Long> InventorycheckerSet = new HashSet<>(1);

        // 用户对应的盘点任务明细ID集合
        DataSet InventorycheckerDs =
            DB.queryDataSet("kd.fi.fa.utils.FapUtils.FindInventoryRecordByUserId", DBRoute.of("fa"), selectCheckerSqlSb);
        // The try block closes the DataSet after the ids are read.
        try (InventorycheckerDs) {
            for (Row row : InventorycheckerDs) {
                Long fdetailid = row.getLong("fdetailid");
                InventorycheckerSet.add(fdetailid);
            }
        }

        // 按盘点任务明细ID过滤
        QFilter qInventoryTaskId = new QFilter("id", "in", InventorycheckerSet);
        // 任务状态为C且盘点方案状态不为C
        QFilter qStatus = new QFilter("status", "=", "C");
        // A qualifying task must be in status C, must belong to a scheme whose state is not C, and
        // must be one of the user's checker detail ids.
        qStatus.and(new QFilter("inventschemeid.billstate", "!=", "C")).and(qInventoryTaskId);
        List<Object> taskSet =
            QueryServiceHelper.queryPrimaryKeys("fa_inventory_task", new QFilter[] {qStatus}, "", -1);
        QFilter qTask = new QFilter("inventorytask.id", "in", taskSet);

        // 委托盘点
        QFilter qConsignee = new QFilter("consignee", "=", userId);
        QFilter qInventschemeentry = new QFilter("inventschemeentry.billstate", "!=", "C");
        // Entrust records where the user is consignee and the scheme entry is not in state C;
        // their primary keys feed the final filter.
        List<Object> invenTrustIds = QueryServiceHelper.queryPrimaryKeys("fa_inventory_entrust",
            new QFilter[] {qConsignee, qInventschemeentry}, "", -1);
        QFilter trustFilter = new QFilter("inventoryentrust", "in", invenTrustIds);

        // The result is: scheme entry state not C AND (user is the asset head user OR the record's
        // task is one of the checker tasks OR the record comes from one of the user's entrusts).
        return qFilterEable.and(userPersonFilter.or(qTask).or(trustFilter));
    }

    /** 获取待盘点的资产数量 */
    public static int getInventoryCount(Long userId) {
        // 1. 资产使用人的盘点记录ID集合
        String sql =
            "select record.fid id from t_fa_inventory_record record "
                + " left join t_fa_card_real realcard on record.frealcardid = realcard.fid "
                + " left join t_fa_invent_taskrule task on task.fdetailid = record.finventorytaskid "
                + " left join t_fa_inventscheme scheme on scheme.fid = task.finventschemeid "
                + " where scheme.fbillstate !='C' and task.fentrystatus = 'C'  and realcard.fheadusepersonid = "
                + userId;
        // Record ids from open schemes (state not C) with the task entry in status C where the
        // card's head user is userId. userId is concatenated into the SQL text rather than bound.
        DataSet usePerson = DB.queryDataSet("fi-fa-formplugin", DBRoute.of("fa"), sql);
        // 2. 盘点人员的盘点记录ID集合
        sql =
            "select record.fid id from t_fa_invent_taskrule_chk chk "
                + "left join t_fa_invent_taskrule task on chk.fdetailid = task.fdetailid "
                + "left join t_fa_inventory_record record on task.fdetailid = record.finventorytaskid "
                + "left join t_fa_inventscheme scheme on scheme.fid = task.finventschemeid "
                + "where scheme.fbillstate !='C' and task.fentrystatus = 'C'  and chk.fbasedataid = " + userId;
        // Record ids reachable through the user's checker rows, joined task to record on the
        // detail id.
        DataSet checker = DB.queryDataSet("fi-fa-formplugin", DBRoute.of("fa"), sql);
        // 3. 被委托人的盘点记录ID集合
        sql =
            "select entrust.finventoryrecordid id from t_fa_inventory_entrust entrust"
                + " left join t_fa_inventscheme scheme on entrust.finventschemeentryid = scheme.fid"
                + " where entrust.fconsigneeid = " + userId + " and scheme.fbillstate !='C'";
        // Record ids the user was entrusted with, limited to schemes whose state is not C.
        DataSet consignee = DB.queryDataSet("fi-fa-formplugin", DBRoute.of("fa"), sql);
        // The set removes duplicate record ids across the three sources. For example, sources
        // {1,2}, {2,3} and {} give the ids {1,2,3} and a count of 3.
        Set<Long> ids = new HashSet<>(100);
        // The try block closes the three DataSets.
        try (usePerson; checker; consignee) {
            while (usePerson.hasNext()) {
                ids.add(usePerson.next().getLong("id"));
            }
            while (checker.hasNext()) {
                ids.add(checker.next().getLong("id"));
            }
            // A checker task with no record yet gives a null id through the left join.
            ids.remove(null);
            while (consignee.hasNext()) {
                ids.add(consignee.next().getLong("id"));
            }
        }
        return ids.size();
    }

    /**
     * 按盘点任务统计资产总数和已盘点数，不包含已全部盘点的任务
     * 
     * @param userId 用户id
     */
    public static Map<Long, Map<String, Integer>> getInventoryCntMap(Long userId) {

        // Passes false, so tasks whose records are all inventoried are dropped from the result.
        return getInventoryCntMap(userId, false);
    }

    /**
     * 按盘点任务统计资产总数和已盘点数
     * 
     * @param userId 用户id
     * @param isContainFinished 是否包含已盘点的盘点任务
     * @return 没有状态为A的盘点方案时返回null
     */
    public static Map<Long, Map<String, Integer>> getInventoryCntMap(Long userId, boolean isContainFinished) {
        // 先获取状态为A的盘点方案
        QFilter schemeFilter = new QFilter("billstate", "=", "A");
        // Only schemes in state A are considered. With none, the method returns null rather than
        // an empty map, so callers must check for null.
        DynamicObjectCollection schemes = QueryServiceHelper.query("fa_inventscheme_new", "id", schemeFilter.toArray());
        if (Objects.isNull(schemes) || schemes.isEmpty()) {
            return null;
        }
        List<Object> schemeIds = new ArrayList<>(schemes.size());
        for (DynamicObject scheme : schemes) {
            schemeIds.add(scheme.getLong("id"));
        }
        // 1.用户是否为指定盘点组成员 是则获取该指定盘点组负责的盘点明细id
        SqlBuilder assignSql = new SqlBuilder();
        // Finds the detail ids of tasks where the user is a checker, limited by appendIn to the
        // state-A schemes.
        assignSql.append(
            "select a.fdetailid taskid from t_fa_invent_taskrule_chk b left join t_fa_invent_taskrule a on a.fdetailid = b.fdetailid where b.fbasedataid = ? ",
            new Object[] {userId});
        assignSql.appendIn("and a.finventschemeid", schemeIds);
        List<Object> taskIds = new ArrayList<>(1);
        try (DataSet assignDs = DB.queryDataSet(FapUtils.ALG_KEY, DBRoute.of("fa"), assignSql)) {
            while (assignDs.hasNext()) {
                Row row = assignDs.next();
                taskIds.add(row.get("taskid"));
            }
        }
        // 2. 根据盘点明细id获取该盘点组下所有资产 再计算盘点数量
        Map<Long, Map<String, Integer>> assignMap = new HashMap<>(0);
        if (!taskIds.isEmpty()) {
            SqlBuilder assignCntSql = new SqlBuilder();
            assignCntSql.append(
                "select finventorytaskid taskid,finventorystate from t_fa_inventory_record where ", new Object[0]);
            assignCntSql.appendIn("finventorytaskid", taskIds);
            // Counts the records under each of those task detail ids. The second argument only
            // sizes the map.
            assignMap = FapUtils.caculateFromDb(assignCntSql, taskIds.size());
            if (!isContainFinished) {
                // Drops a task whose total equals its inventoried count. For example, cnt 5 with
                // inventcnt 5 is removed, while cnt 5 with inventcnt 3 is kept.
                assignMap.values().removeIf(value -> Objects.equals(value.get("cnt"), value.get("inventcnt")));
            }
        }
        // 3.用户是否为 资产使用人
        SqlBuilder useSql = new SqlBuilder();
        // Records where the user is the asset head user, keyed by task and limited to the state-A
        // schemes through the scheme entry id.
        useSql.append(
            "select finventorytaskid taskid,finventorystate from t_fa_inventory_record where fheadusepersonid = ? ",
            new Object[] {userId});
        useSql.appendIn("and finventschemeentryid", schemeIds);
        Map<Long, Map<String, Integer>> useMap = FapUtils.caculateFromDb(useSql, schemeIds.size());
        // 4. 用户是否为被委托人，与使用人的数据按盘点任务合并
        SqlBuilder consignSql = new SqlBuilder();
        // Records the user was entrusted with, reached from the entrust row to its record, grouped
        // by the record's task.
        consignSql.append(
            "select b.finventorytaskid taskid,b.finventorystate from t_fa_inventory_entrust a left join t_fa_inventory_record b on a.finventoryrecordid = b.fid where a.fconsigneeid = ? ",
            new Object[] {userId});
        consignSql.appendIn("and a.finventschemeentryid", schemeIds);
        Map<Long, Map<String, Integer>> consignMap = FapUtils.caculateFromDb(consignSql, schemeIds.size());
        // For a task present in both maps the counts are added. For example, use {cnt 3, inventcnt
        // 1} plus consign {cnt 2, inventcnt 2} gives {5, 3}. Tasks found only in consignMap are
        // moved over with their own inner map.
        for (Map.Entry<Long, Map<String, Integer>> entry : consignMap.entrySet()) {
            if (useMap.containsKey(entry.getKey())) {
                Map<String, Integer> consignValue = entry.getValue();
                Map<String, Integer> useValue = useMap.get(entry.getKey());
                int cnt = useValue.get("cnt") + consignValue.get("cnt");
                int inventcnt = useValue.get("inventcnt") + consignValue.get("inventcnt");
                useValue.put("cnt", cnt);
                useValue.put("inventcnt", inventcnt);
            } else {
                useMap.put(entry.getKey(), entry.getValue());
            }
        }
        // 5. 不包含已盘点时移除已全部盘点的任务
        if (!isContainFinished) {
            // Removal happens after the merge, so a task counts as finished only if the combined
            // totals are equal.
            useMap.entrySet().removeIf(
                entry -> entry.getValue().get("cnt") != null && entry.getValue().get("cnt").equals(entry.getValue().get(
                    "inventcnt")));
        }

        if (assignMap.isEmpty()) {
            return useMap;
        } else {
            // 指定盘点组中没有的任务才合并进来
            for (Map.Entry<Long, Map<String, Integer>> entry : useMap.entrySet()) {
                // For a task that is in both maps, the checker-group counts are kept and the
                // user/consignee counts for it are discarded, not summed.
                if (!assignMap.containsKey(entry.getKey())) {
                    assignMap.put(entry.getKey(), entry.getValue());
                }
            }
            return assignMap;
        }
    }

    /**
     * 按盘点任务统计资产记录总数（cnt）和已盘点数（inventcnt）
     * 
     * @param sb 查询sql
     * @param size 结果Map初始容量
     */
    private static Map<Long, Map<String, Integer>> caculateFromDb(SqlBuilder sb, int size) {
        // The query must return the columns taskid and finventorystate. Each record row adds 1 to
        // its task's cnt, and to inventcnt when the state is A or C. `size` is only the initial
        // capacity.
        Map<Long, Map<String, Integer>> resultMap = new HashMap<>(size);
        try (DataSet assignDs = DB.queryDataSet(ALG_KEY, DBRoute.of("fa"), sb)) {
            while (assignDs.hasNext()) {
                Row row = assignDs.next();
                // For example, three rows for task 7 with states A, B and C give cnt 3 and
                // inventcnt 2. The first row creates the inner map, and later rows increment it in
                // place through compute.
                if (resultMap.containsKey(row.getLong("taskid"))) {
                    Map<String, Integer> cntMap = resultMap.get(row.getLong("taskid"));
                    cntMap.compute("cnt", (k, cnt) -> cnt + 1);
                    // 盘点状态为A或C时计为已盘
                    if ("A".equals(row.getString("finventorystate")) || "C".equals(row.getString("finventorystate"))) {
                        cntMap.compute("inventcnt", (k, inventCnt) -> inventCnt + 1);
                    }
                } else {
                    Map<String, Integer> cntMap = new HashMap<>(2);
                    // 资产记录总数
                    cntMap.put("cnt", 1);
                    if ("A".equals(row.getString("finventorystate")) || "C".equals(row.getString("finventorystate"))) {
                        cntMap.put("inventcnt", 1);
                    } else {
                        cntMap.put("inventcnt", 0);
                    }
                    resultMap.put(row.getLong("taskid"), cntMap);
                }
            }
        }
        return resultMap;
    }

    private static final String SUB_CNT = "subcnt";
    private static final String GET_CNT = "getcnt";
    /**
     * The query key used by the inventory-count queries and caculateFromDb when opening DataSets
     * on the "fa" route.
     */
    private static final String ALG_KEY = FapUtils.class.getName();

}
