/*
 * Permission helpers of the fixed-asset forms: narrows an asset-unit picker to the units the user
 * may use for a bill, finds the orgs below given ones in an org view, gives a new bill the org
 * chosen on its parent page, and fills a list's org filter column with the permitted asset units,
 * remembering the orgs last searched for.
 */
package kd.fi.fa.utils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IPageCache;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.business.utils.FaUtils;

/**
 * Static helpers that apply the user's asset-unit permissions to fixed-asset forms. The asset-unit
 * picker and the list filter's org column both take the permitted unit ids from FaPermissionUtils
 * for a page and an entity. The filter column then picks its defaults from the page cache entry
 * "org", a JSON array that filterContainerSearchClick writes on each search holding org values.
 * Because the two filter methods share that entry, a search must come before a later init for its
 * orgs to be reused. selectDefaultOrg reads the parent page's "org" entry instead, and
 * getChildOrgId walks the org structure of one view in memory.
 */
public class FaFormPermissionUtil {

    /** 主页面缓存所选组织的键 */
    private static final String PARENT_ORG_CACHE_KEY = "org";

    /** 页面缓存中所选（或联查带入）组织的键，值为组织id的JSON数组 */
    private static final String ORG_CACHE_KEY = "org";

    /**
     * 资产组织F7：只能选择有权限的资产组织
     *
     * @param pageId       页面id
     * @param evt          F7事件
     * @param entityNumber 权限实体
     */
    public static void beforeAssetUnitSelectV2(String pageId, BeforeF7SelectEvent evt, String entityNumber) {
        // The ids are fetched for this page and entity, and the "in" filter is added next to
        // whatever filters the picker's list already carries.
        List<Long> unitIds = FaPermissionUtils.getAllPermissionAsseUnitsV2(pageId, entityNumber);
        ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
        showParam.getListFilterParameter().getQFilters().add(new QFilter("id", "in", unitIds));
    }

    /**
     * 新单据取父页面（主页面）已选的组织：该组织有权限且建有账簿时写入单据的 org
     *
     * @param model        单据模型
     * @param parentCache  父页面缓存，可为空
     * @param entityNumber 权限实体
     */
    public static void selectDefaultOrg(IDataModel model, IPageCache parentCache, String entityNumber) {
        // A null parent cache, or a missing or empty entry, leaves the org field untouched.
        String orgId = parentCache == null ? null : parentCache.get(PARENT_ORG_CACHE_KEY);
        if (orgId == null || orgId.isEmpty()) {
            return;
        }
        // The cached text must be a number, or Long.valueOf throws NumberFormatException.
        Long org = Long.valueOf(orgId);
        // An org that has no book or no permission is ignored without a message, so the model
        // keeps whatever org it already had.
        if (FaPermissionUtils.getAllBookAndPermissionOrgsV2(null, entityNumber).contains(org)) {
            model.setValue("org", org);
        }
    }

    /**
     * 获取组织视图下给定组织的所有下级组织
     *
     * @param viewType    组织视图类型，如资产"09"
     * @param orgIds      组织id
     * @param includeSelf 是否包含组织本身
     * @return 下级组织id
     */
    public static Set<Long> getChildOrgId(String viewType, Set<Long> orgIds, boolean includeSelf) {
        Set<Long> result = new HashSet<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        // The whole view is loaded once and then scanned in memory, so each popped org costs one
        // pass over every structure row.
        DynamicObjectCollection structure = QueryServiceHelper.query("bos_org_structure", "org.id,parent.id",
                new QFilter[]{new QFilter("view.treetype", "=", viewType)});
        // The stack starts with the given orgs. Example: given {A} and rows B under A and C under
        // B, popping A adds B, popping B adds C, and popping C finds nothing, so the result is {B,
        // C}.
        Deque<Long> open = new ArrayDeque<>(orgIds);
        while (!open.isEmpty()) {
            Long parentId = open.pop();
            for (DynamicObject s : structure) {
                long orgId = s.getLong("org.id");
                // result.add is false for an org already found, so each org is pushed at most once
                // and a cycle in the structure cannot loop forever.
                if (s.getLong("parent.id") == parentId && result.add(orgId)) {
                    open.push(orgId);
                }
            }
        }
        // A given org can also be reached as the child of another given org, and removeAll drops
        // it in that case too, so without includeSelf no given org is returned.
        if (includeSelf) {
            result.addAll(orgIds);
        } else {
            result.removeAll(orgIds);
        }
        return result;
    }

    /**
     * 列表过滤面板的主组织列（org.id / org.name）：下拉项为有权限的资产组织；缓存中有组织（联查或上次查询所选）
     * 时默认取这些组织，否则默认取当前组织或第一个
     *
     * @param args      过滤面板初始化参数
     * @param pageCache 页面缓存
     * @param pageId    页面id
     */
    public static void filterContainerInitV2(FilterContainerInitArgs args, IPageCache pageCache, String pageId) {
        // Only common filter columns on org.id or org.name are reworked; every other column is
        // left as it is.
        for (FilterColumn column : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            if (!(column instanceof CommonFilterColumn)) {
                continue;
            }
            CommonFilterColumn orgColumn = (CommonFilterColumn) column;
            if (!"org.id".equals(orgColumn.getFieldName()) && !"org.name".equals(orgColumn.getFieldName())) {
                continue;
            }
            // Permission is checked against the filter container's entity, not an entity number
            // passed in.
            String entityId = ((FilterContainer) args.getFilterContainerInitEvent().getSource()).getEntityId();
            List<Long> unitIds = FaPermissionUtils.getAllPermissionAsseUnitsV2(pageId, entityId);
            List<ComboItem> items = FaPermissionUtils.orgCombos(unitIds);
            orgColumn.setComboItems(items);
            List<Object> defaults = new ArrayList<>();
            // Cached orgs are kept only when they match an item value as text, so orgs that lost
            // permission drop out.
            String cached = pageCache.get(ORG_CACHE_KEY);
            if (cached != null && !cached.isEmpty()) {
                for (Object org : JSON.parseArray(cached)) {
                    if (items.stream().anyMatch(item -> item.getValue().equals(String.valueOf(org)))) {
                        defaults.add(String.valueOf(org));
                    }
                }
            }
            // With nothing cached, or nothing still permitted, one fallback comes from
            // getDefaultId, and none when there are no items.
            if (defaults.isEmpty()) {
                String defaultId = getDefaultId(items);
                if (defaultId != null) {
                    defaults.add(defaultId);
                }
            }
            orgColumn.setDefaultValues(defaults);
            // defaults holds only strings, so the cast of the first value always holds.
            orgColumn.setDefaultValue(defaults.isEmpty() ? null : (String) defaults.get(0));
            // The column is not required, so the user may clear it.
            orgColumn.setMustInput(false);
        }
    }

    /**
     * 查询时记下所选的主组织，重新初始化过滤面板时沿用
     */
    public static void filterContainerSearchClick(FilterContainerSearchClickArgs args, IPageCache pageCache) {
        // Values of both org columns go into one list, which may hold duplicates.
        List<Object> orgs = new ArrayList<>(args.getFilterValue("org.id"));
        orgs.addAll(args.getFilterValue("org.name"));
        // An empty search keeps the earlier cache entry, so the last non-empty choice sticks.
        if (!orgs.isEmpty()) {
            pageCache.put(ORG_CACHE_KEY, JSON.toJSONString(orgs));
        }
    }

    /**
     * 下拉项的默认值：当前组织在其中时取当前组织，否则取第一个；没有下拉项时为 null
     */
    public static String getDefaultId(List<ComboItem> comboItems) {
        return FaUtils.getDefaultOrgId(comboItems);
    }
}
