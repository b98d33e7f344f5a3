/*
 * Static helpers for asset inventory screens: they toggle which entrytext columns are visible,
 * parse stored category values (a JSON map from field name to comma-separated ids) into id sets,
 * turn those ids into display text through the basedata fields of the taskruleentity entry of
 * fa_inventory_taskrule, and compute per-task entry and audit progress percentages from
 * fa_inventory_record counts. A typical category flow is transferSplitFieldValue, then
 * getBaseEntityIdMap, then setResultMapValue, which fills a result map the caller owns. No mutable
 * state is shared between calls.
 */
package kd.fi.fa.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

public class FaInventoryUtils {

    /**
     * Passed as the algo key to all three dataset queries in updateProgressByIds.
     */
    private static final String algoKey = "kd.fi.fa.utils.FaInventoryUtils.updateProgress";

    /**
     * 盘点录入时，设置分类字段是否显示
     *
     * @param view
     * @param excludeColumnNames 排除的列名
     */
    public static void setColumnVisible(IFormView view, Set<String> excludeColumnNames) {
        // Only entrytext0 through entrytext10 are candidates for hiding.
        int maxSplit = 11;
        List<String> columnNames = new ArrayList<>(16);
        for (int i = 0; i < maxSplit; i++) {
            columnNames.add("entrytext" + i);
        }

        // The candidates that are not excluded are hidden, and then every excluded name is shown,
        // so an excluded name ends visible even if it is not an entrytext column;
        // excludeColumnNames must not be null.
        columnNames.removeAll(excludeColumnNames);
        view.setVisible(Boolean.FALSE, columnNames.toArray(new String[0]));

        view.setVisible(Boolean.TRUE, excludeColumnNames.toArray(new String[0]));
    }

    /**
     * 获取基础资料类型字段以及其对应基础资料实体标识
     * 过滤掉的内容: 工作量、金额等数字型字段
     *
     * @return
     */
    public static Map<String, Map<String, Object>> getBaseEntityIdMap() {
        Map<String, Map<String, Object>> baseEntityIdMap = new HashMap<>(16);

        // Only basedata and multi-basedata fields of this entry pass the type check below, which
        // is how numeric fields such as amounts are dropped.
        EntityType entryType = EntityMetadataCache.getDataEntityType("fa_inventory_taskrule").getAllEntities().get("taskruleentity");
        Map<String, IDataEntityProperty> allFields = entryType.getFields();
        for (IDataEntityProperty value : allFields.values()) {
            if (!(value instanceof BasedataProp) && !(value instanceof MulBasedataProp)) {
                continue;
            }

            // Each value holds exactly two keys: entityId, the basedata entity the field refers
            // to, and displayName; the outer key is the field name.
            Map<String, Object> map = new HashMap<>(2, 1.0F);
            map.put("entityId", ((IBasedataField) value).getBaseEntityId());
            map.put("displayName", value.getDisplayName());
            baseEntityIdMap.put(value.getName(), map);
        }
        // 不需要责任人
        baseEntityIdMap.remove("inventperson");

        return baseEntityIdMap;
    }

    /**
     * 获取所有名称字符串
     *
     * @param names 名称列表
     * @return
     */
    public static String getAllNamesString(List<String> names) {
        StringBuilder sb = new StringBuilder();
        char split = ';';
        for (String name : names) {
            sb.append(name).append(split);
        }

        // Every name is followed by ';', so the last separator is cut off: ["A","B"] gives "A;B;"
        // and then "A;B"; an empty list gives "".
        if (sb.length() > 0) {
            return sb.toString().substring(0, sb.length() - 1);
        } else {
            return "";
        }
    }

    // region 动态分类

    /**
     * 转换静态分类值
     *
     * @param splitFieldStr
     * @return
     */
    public static Map<String, Set<Long>> transferSplitFieldValue(String splitFieldStr) {
        // Expects a JSON object whose values are comma-separated id strings, e.g.
        // {"f1":"1,2","f2":""} gives {"f1":[1,2]}, because fields whose id set comes out empty are
        // left out.
        Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(splitFieldStr, Map.class);
        Map<String, Set<Long>> resMap = new HashMap<>(map.size(), 1.0F);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            Set<Long> ids = getSplitFieldIds(entry.getValue());
            if (!ids.isEmpty()) {
                resMap.put(entry.getKey(), ids);
            }
        }
        return resMap;
    }

    /**
     * 获取静态分类ids
     *
     * @param str
     * @return
     */
    public static Set<Long> getSplitFieldIds(String str) {
        if (StringUtils.isEmpty(str)) {
            return new HashSet<>();
        }
        // Empty pieces are skipped, so "5,,7" gives {5,7}; a piece that is not a long throws
        // NumberFormatException.
        String[] strs = splitString(str);
        Set<Long> ids = new HashSet<>(strs.length);
        for (String s : strs) {
            if(StringUtils.isNotEmpty(s)){
                ids.add(Long.parseLong(s));
            }
        }
        return ids;
    }

    public static String[] splitString(String str) {
        String spliter = ",";
        // String.split takes a regex, but a comma has no special meaning in one, so this splits on
        // literal commas and drops trailing empty pieces.
        return str.split(spliter);
    }

    /**
     * 设置分类字段值
     *
     * @param queryMap    需要查询的每个字段对应的id
     * @param resultMap   最终展示的结果
     * @param baseEntityIdMap schema 字段和基础资料标识
     */
    public static void setResultMapValue(Map<String, Set<Long>> queryMap, Map<String, Map<String, Object>> baseEntityIdMap
            , Map<String, Map<Long, String>> resultMap) {
        // Every key in queryMap must exist in baseEntityIdMap, otherwise map.get below throws a
        // NullPointerException.
        for (Map.Entry<String, Set<Long>> entry : queryMap.entrySet()) {

            Map<String, Object> map = baseEntityIdMap.get(entry.getKey());
            if (null != map.get("entityId")) {
                String entityName = map.get("entityId").toString();
                BasedataEntityType basedataType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(entityName);

                // The display property of the task rule field sets the text format, such as a
                // single token or two tokens joined by a separator.
                EntityType entityType = EntityMetadataCache.getDataEntityType("fa_inventory_taskrule").getAllEntities().get("taskruleentity");
                IBasedataField basedataField = (IBasedataField) entityType.getFields().get(entry.getKey());
                String splitDisplayProp = basedataField.getDisplayProp();
                String nameDisplayProp = basedataType.getNameProperty();
                String numberDisplayProp = basedataType.getNumberProperty();
                // The select list always has id, plus the name and number properties when the
                // entity defines them; longnumber and fullname are added only when the display
                // property mentions them, matched without regard to case.
                String selectFields = "id";
                if (StringUtils.isNotEmpty(nameDisplayProp)) {
                    selectFields = Fa.join(",", new String[]{selectFields, nameDisplayProp});
                }
                if (StringUtils.isNotEmpty(numberDisplayProp)) {
                    selectFields = Fa.join(",", new String[]{selectFields, numberDisplayProp});
                }
                if (splitDisplayProp.toLowerCase(Locale.ROOT).contains("longnumber")) {
                    selectFields = Fa.comma(new String[]{selectFields, "longnumber"});
                }
                if (splitDisplayProp.toLowerCase(Locale.ROOT).contains("fullname")) {
                    selectFields = Fa.comma(new String[]{selectFields, "fullname"});
                }
                DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(entityName, selectFields,
                        new QFilter[]{new QFilter("id", "in", entry.getValue())});
                if (dynamicObjectCollection != null) {
                    // One map from id to formatted text per field; ids the query does not return
                    // get no entry.
                    Map<Long, String> idAndNameMap = new HashMap<>(dynamicObjectCollection.size(), 1.0F);
                    for (DynamicObject dynamicObject : dynamicObjectCollection) {

                        String name = StringUtils.isNotEmpty(nameDisplayProp) ? dynamicObject.getString(nameDisplayProp) : "";
                        String number = StringUtils.isNotEmpty(numberDisplayProp) ? dynamicObject.getString(numberDisplayProp) : "";
                        String longNumber = selectFields.contains("longnumber") ? dynamicObject.getString("longnumber") : "";
                        String fullName = selectFields.contains("fullname") ? dynamicObject.getString("fullname") : "";

                        StringBuilder sb = new StringBuilder();
                        // Separators are tried in this order: comma, space, slash, underscore,
                        // parenthesis, and only the first two tokens are used. Example: display
                        // property "number name" with number "A01" and name "Desk" gives "A01
                        // Desk"; "name(number)" gives "Desk(A01)".
                        if (splitDisplayProp.contains(",")) {
                            String[] str = splitDisplayProp.split(",");
                            sb.append(replaceFieldValue(str[0], name, number, longNumber, fullName))
                                    .append(",")
                                    .append(replaceFieldValue(str[1], name, number, longNumber, fullName));
                        } else if (splitDisplayProp.contains(" ")) {
                            String[] str = splitDisplayProp.split(" ");
                            sb.append(replaceFieldValue(str[0], name, number, longNumber, fullName))
                                    .append(" ")
                                    .append(replaceFieldValue(str[1], name, number, longNumber, fullName));
                        } else if (splitDisplayProp.contains("/")) {
                            String[] str = splitDisplayProp.split("/");
                            sb.append(replaceFieldValue(str[0], name, number, longNumber, fullName))
                                    .append("/")
                                    .append(replaceFieldValue(str[1], name, number, longNumber, fullName));
                        } else if (splitDisplayProp.contains("_")) {
                            String[] str = splitDisplayProp.split("_");
                            sb.append(replaceFieldValue(str[0], name, number, longNumber, fullName))
                                    .append("_")
                                    .append(replaceFieldValue(str[1], name, number, longNumber, fullName));
                        } else if (splitDisplayProp.contains("(")) {
                            String[] str = splitDisplayProp.split("\\(");
                            sb.append(replaceFieldValue(str[0], name, number, longNumber, fullName))
                                    .append("(")
                                    .append(replaceFieldValue(str[1].split("\\)")[0], name, number, longNumber, fullName))
                                    .append(")");
                        } else {
                            // No separator, so the whole property is treated as one token.
                            sb.append(replaceFieldValue(splitDisplayProp, name, number, longNumber, fullName));
                        }

                        // Rows with the same id overwrite the earlier entry.
                        idAndNameMap.put(dynamicObject.getLong("id"), sb.toString());
                    }
                    resultMap.put(entry.getKey(), idAndNameMap);
                }
            }
        }
    }

    /**
     * 替换字段值
     *
     * @param field 分类字段名称
     * @param name 名称值
     * @param number 编号值
     * @param longNumber 长编码
     * @param fullName 全名
     * @return
     */
    private static String replaceFieldValue(String field, String name, String number, String longNumber, String fullName) {
        String value;
        // Matching is exact and case-sensitive but for longnumber, which is matched without regard
        // to case as the select list is; any other token falls through to fullName, which is ""
        // unless fullname was selected.
        if ("name".equals(field)) {
            value = name;
        } else if ("number".equals(field)) {
            value = number;
        } else if ("longnumber".equalsIgnoreCase(field)) {
            value = longNumber;
        } else {
            value = fullName;
        }
        return value;
    }

    // endregion

    // region 任务进度

    /**
     * 更新进度
     *
     * @param inventoryTasks
     * @return taskId, inventRate, auditRate
     */
    public static Map<Long, Map<String, Integer>>  updateProgress(DynamicObjectCollection inventoryTasks) {

        // Task ids are deduplicated and boxed as Object so they can feed the QFilter "in"
        // condition.
        Set<Object> ids = inventoryTasks.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
        return updateProgressByIds(ids);

    }

    public static Map<Long, Map<String, Integer>>  updateProgressByIds(Set<Object> ids) {

        QFilter taskFilter = new QFilter("inventorytask", "in", ids);
        // 盘点状态为已录入或已盘平的数量
        QFilter inventFilter = new QFilter("inventorystate", "!=", "B");
        // 单据状态为已审核
        QFilter auditFilter = new QFilter("billstate", "=", "C");

        // Three counts per task over fa_inventory_record: all records, records whose
        // inventorystate is not B, and those that are also audited (billstate C). The
        // try-with-resources closes all six datasets, including on exceptions.
        try (DataSet taskSetRaw = QueryServiceHelper.queryDataSet(algoKey, "fa_inventory_record", "inventorytask",
                taskFilter.toArray(), null);
             DataSet taskSet = taskSetRaw.groupBy(new String[]{"inventorytask"}).count().finish();
             DataSet inventSetRaw = QueryServiceHelper.queryDataSet(algoKey, "fa_inventory_record", "inventorytask",
                     new QFilter[]{taskFilter, inventFilter}, null);
             DataSet inventSet = inventSetRaw.groupBy(new String[]{"inventorytask"}).count().finish();
             DataSet auditSetRaw = QueryServiceHelper.queryDataSet(algoKey, "fa_inventory_record", "inventorytask",
                     new QFilter[]{taskFilter, inventFilter, auditFilter}, null);
             DataSet auditSet = auditSetRaw.groupBy(new String[]{"inventorytask"}).count().finish();) {
            // 资产盘点任务总数量
            Map<Long, Integer> taskMap = new HashMap<>(ids.size());
            // 已录入数量
            Map<Long, Integer> inventMap = new HashMap<>(ids.size());
            // 已审核数量
            Map<Long, Integer> auditMap = new HashMap<>(ids.size());
            // 结果值
            Map<Long, Map<String, Integer>> result = new HashMap<>(ids.size());

            // groupBy(...).count() puts the per-task total in a column named count.
            while (taskSet.hasNext()) {
                Row row = taskSet.next();
                taskMap.put(row.getLong("inventorytask"), row.getInteger("count"));
            }

            while (inventSet.hasNext()) {
                Row row = inventSet.next();
                inventMap.put(row.getLong("inventorytask"), row.getInteger("count"));
            }

            while (auditSet.hasNext()) {
                Row row = auditSet.next();
                auditMap.put(row.getLong("inventorytask"), row.getInteger("count"));
            }

            // Only tasks with at least one record appear in the result, since taskMap is built
            // from record counts; a task with no entered or audited records gets 0 for that rate.
            for (Map.Entry<Long, Integer> entry : taskMap.entrySet()) {
                Map<String,Integer> rate =new HashMap<>(2);
                Integer inventCount = inventMap.get(entry.getKey());
                Integer auditCount = auditMap.get(entry.getKey());
                // Each task maps to inventRate and auditRate, both whole percentages from
                // getProgressRate.
                rate.put("inventRate",getProgressRate(inventCount == null ? 0 : inventCount, entry.getValue()));
                rate.put("auditRate",getProgressRate(auditCount == null ? 0 : auditCount, entry.getValue()));
                result.put(entry.getKey(), rate);
            }

            return result;
        }
    }

    /**
     * 进度值计算
     *
     * @param count 录入数
     * @param total 总数
     * @return
     */
    public static int getProgressRate(int count, int total) {
        // Example: 1 of 300 gives 0.33, which ceil rounds to 1 so a started task never shows 0%; 0
        // gives 0; 299 of 300 gives 99.67, which floor rounds to 99, so 100 appears only when
        // every record counts. Callers in this class always pass a total of at least 1.
        double realRate = count * 1.0 / total * 100;

        if (realRate < 1) {
            // 避免progress输出0%
            return (int) Math.ceil(realRate);
        } else {
            return (int) Math.floor(realRate);
        }
    }

    // endregion

    /**
     * 获取动态分类字段
     * @param inventoryTasks 盘点任务数据集
     * @return
     */
    public static Set<String> getSplitFields(DynamicObjectCollection inventoryTasks){
        Set<String> splitfields = new HashSet<>(8);
        // The task's splitfieldvalue is parsed with transferSplitFieldValue, and field names are
        // collected only for tasks whose value is not empty.
        List<String> splitfieldvalues = inventoryTasks.stream()
                .map(v -> v.getString("splitfieldvalue")).collect(Collectors.toList());
        Map<String, Set<Long>> map;
        for (String splitfieldvalue : splitfieldvalues) {
            if(StringUtils.isNotEmpty(splitfieldvalue)){
                map = transferSplitFieldValue(splitfieldvalue);
                splitfields.addAll(map.keySet());
            }
        }
        // Removes a null field name if one came out of the parsed JSON, so the result holds only
        // real field names.
        splitfields.remove(null);
        return splitfields;
    }
}
