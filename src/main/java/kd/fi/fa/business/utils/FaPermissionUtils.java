/*
 * Org permissions of the fixed-asset module: the asset units (business units of org view 09, or
 * only the leaf ones) and the orgs with an (enabled) asset book that the current user may use for
 * a bill, as ids, as filter combo items or as a filter on a field; and the default org among them.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.fa.common.util.ContextUtil;

public class FaPermissionUtils {

    /**
     * 当前用户有权限且启用了资产账簿的组织
     *
     * @param pageId       页面id
     * @param entityNumber 权限实体
     * @return 组织id
     */
    public static List<Long> getAllEnableBookAndPermissionOrgsV2(String pageId, String entityNumber) {
        return permittedAmong("fa_assetbook", new QFilter[]{new QFilter("enable", "=", "1")});
    }

    /**
     * 当前用户对某权限项有权限且启用了资产账簿的组织
     *
     * @param permItemId 权限项（用户对所有组织都有权限时不再区分）
     */
    public static List<Long> getAllEnableBookAndPermissionOrgsV2(String pageId, String entityNumber, String permItemId) {
        return getAllEnableBookAndPermissionOrgsV2(pageId, entityNumber);
    }

    /**
     * 当前用户有权限且建有资产账簿的组织（不论账簿是否启用）
     */
    public static List<Long> getAllBookAndPermissionOrgsV2(String pageId, String entityNumber) {
        return permittedAmong("fa_assetbook", null);
    }

    /** The permitted orgs, in their order, that are the org.id of some record of the entity passing the filters. */
    private static List<Long> permittedAmong(String entity, QFilter[] filters) {
        Set<Long> orgs = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "org.id", filters)) {
            orgs.add(row.getLong("org.id"));
        }
        List<Long> result = new ArrayList<>();
        for (Long orgId : getPermOrgs()) {
            if (orgs.contains(orgId)) {
                result.add(orgId);
            }
        }
        return result;
    }

    /**
     * 默认核算组织：当前组织在其中时取当前组织，否则取第一个；没有时为 null
     */
    public static Long getDefaultAcctOrg(List<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return null;
        }
        long current = RequestContext.get().getOrgId();
        return orgIds.contains(current) ? Long.valueOf(current) : orgIds.get(0);
    }

    /**
     * 当前用户有权限的资产组织（组织视图09下的业务单元）
     *
     * @param pageId      页面id
     * @param billFormId  权限实体
     * @return 资产组织id
     */
    public static List<Long> getAllPermissionAsseUnitsV2(String pageId, String billFormId) {
        return permittedAmong("bos_org_structure",
                new QFilter[]{new QFilter("view.treetype", "=", "09"), new QFilter("isbizunit", "=", true)});
    }

    /**
     * 有权限且启用了资产账簿的组织，作为过滤下拉项（名称 / id）
     *
     * @param pageId 页面id
     * @param formId 权限实体
     */
    public static List<ComboItem> getAllEnableBookAndPermissionOrgsCombosV2(String pageId, String formId) {
        return orgCombos(getAllEnableBookAndPermissionOrgsV2(pageId, formId));
    }

    /**
     * 按资产单位权限过滤：用户有全部权限时不加条件，否则把“字段 in 有权限的资产单位”交给 consumer
     *
     * @param appId        应用id
     * @param field        资产单位字段，如 lease.assetunit.id
     * @param entityNumber 权限实体
     * @param consumer     接收过滤条件
     */
    public static void addAssetUnitFilterByPerm(String appId, String field, String entityNumber,
                                                Consumer<QFilter> consumer) {
        HasPermOrgResult perm = PermissionServiceHelper.getUserHasPermOrgs(ContextUtil.getUserId());
        if (perm.hasAllOrgPerm()) {
            return;
        }
        consumer.accept(new QFilter(field, "in", getAllPermissionAsseUnitsV2(null, entityNumber)));
    }

    /**
     * 有查看权限的末级资产单位：item1 为是否拥有全部组织权限，item2 为末级资产单位（id、number、name）
     */
    public static Tuple<Boolean, List<DynamicObject>> getViewPermissionLeafAssetUnit(String appId, String entityNumber) {
        HasPermOrgResult perm = PermissionServiceHelper.getUserHasPermOrgs(ContextUtil.getUserId());
        List<Long> units = getAllPermissionAsseUnitsV2(null, entityNumber);
        Set<Long> parents = new HashSet<>();
        for (DynamicObject s : QueryServiceHelper.query("bos_org_structure", "parent.id",
                new QFilter[]{new QFilter("view.treetype", "=", "09")})) {
            parents.add(s.getLong("parent.id"));
        }
        List<Long> leaves = new ArrayList<>();
        for (Long unit : units) {
            if (!parents.contains(unit)) {
                leaves.add(unit);
            }
        }
        return new Tuple<>(perm.hasAllOrgPerm(), orgsByNumber(leaves));
    }

    /**
     * 资产单位下拉项：名称 / id
     */
    public static List<ComboItem> getLeafAssetUnitCombosV2(List<DynamicObject> assetUnits) {
        List<ComboItem> items = new ArrayList<>();
        if (assetUnits != null) {
            for (DynamicObject unit : assetUnits) {
                items.add(new ComboItem(new LocaleString(unit.getString("name")),
                        String.valueOf(unit.getLong("id"))));
            }
        }
        return items;
    }

    /**
     * 组织下拉项（名称 / id），按编码排序
     */
    public static List<ComboItem> orgCombos(List<Long> orgIds) {
        return getLeafAssetUnitCombosV2(orgsByNumber(orgIds));
    }

    /** The orgs (id, number, name) of the given ids, ordered by number. */
    private static List<DynamicObject> orgsByNumber(List<Long> orgIds) {
        return new ArrayList<>(QueryServiceHelper.query("bos_org", "id,number,name",
                new QFilter[]{new QFilter("id", "in", orgIds)}, "number"));
    }

    /** The orgs the current user holds permission on; with all-org permission, every org. */
    private static List<Long> getPermOrgs() {
        HasPermOrgResult perm = PermissionServiceHelper.getUserHasPermOrgs(ContextUtil.getUserId());
        if (!perm.hasAllOrgPerm()) {
            return perm.getHasPermOrgs();
        }
        List<Long> all = new ArrayList<>();
        for (Object pk : QueryServiceHelper.queryPrimaryKeys("bos_org", null, null, -1)) {
            all.add((Long) pk);
        }
        return all;
    }
}
