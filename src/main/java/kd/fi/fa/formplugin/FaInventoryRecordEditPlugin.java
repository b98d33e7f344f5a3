/*
 * Adjusts importing into an inventory-record form. While the framework looks up basedata, it fills
 * empty results for inventory-task lookups by number: first from the "fa" application cache,
 * otherwise from a primary-key query whose hit is then cached. Before rows are imported, it stamps
 * each row's inventoryway based on whether an importtype option was supplied. It then maps task
 * numbers to scheme ids and scheme ids to a closed flag using two batch queries. Finally it
 * cancels each row whose task or scheme cannot be found or whose scheme billstate is "C".
 */
package kd.fi.fa.formplugin;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

public class FaInventoryRecordEditPlugin extends AbstractFormPlugin{

    @Override
    public void queryImportBasedata(QueryImportBasedataEventArgs e) {
        super.queryImportBasedata(e);
        Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();
        for (Map.Entry<BasedataItem, List<Object>> entry : searchResult.entrySet()){
            BasedataItem basedataItem = entry.getKey();
            List<Object> list = entry.getValue();
            String entityNumber = basedataItem.getEntityNumber();
            String searchKey = basedataItem.getSearchKey();
            // Only lookups of fa_inventory_task by number are handled; every other basedata item
            // keeps whatever the framework found.
            if ("fa_inventory_task".equals(entityNumber) && "number".equals(searchKey)){
                // An empty list means the standard search matched nothing; a non-empty result is
                // left exactly as found.
                if (list.isEmpty()){
                    String taskNumber = basedataItem.getSearchValue();
                    String cacheKey = "inventTaskNumber2Id_" + taskNumber;
                    // The key is a fixed prefix plus the searched number, so number T001 becomes
                    // "inventTaskNumber2Id_T001", shared through the "fa" application cache.
                    Long taskId = AppCache.get("fa").get(cacheKey, Long.class);
                    if (taskId == null){
                        QFilter qFilter = new QFilter(searchKey, "=", taskNumber);
                        // The query is capped at one key, so several tasks sharing a number
                        // resolve to whichever id comes back first.
                        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entityNumber, qFilter.toArray(), "id", 1);
                        list.addAll(ids);
                        // Only hits are cached, so an unknown number is queried again on every
                        // later lookup.
                        if (!ids.isEmpty()){
                            AppCache.get("fa").put(cacheKey, ids.get(0));
                        }
                    }else {
                        list.add(taskId);
                    }
                }
            }
        }
    }

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        Map<String, Object> option = e.getOption();
        Object importtype = option.get("importtype");
        List<Map<String, Object>> dataList = e.getSourceDataList();
        // A missing importtype entry selects "C" for every row; any value present, whatever it is,
        // selects "B".
        boolean isWebApi = importtype == null;
        dataList.forEach(v ->{
            if (isWebApi){
                v.put("inventoryway", "C");
            }else {
                v.put("inventoryway", "B");
            }
        });

        // 检查选择的盘点任务（编码）是否存在 存在盘点任务时，根据盘点任务的盘点方案判断盘点方案是否关闭，若已关闭则阻止引入
        Set<String> numbers = new HashSet<>(8);
        for (Map<String, Object> data : dataList){
            // A row without an inventorytask map or number adds nothing here and is refused below
            // as a task whose number does not exist.
            Map inventoryTaskMap = (Map) data.get("inventorytask");
            Object number = inventoryTaskMap == null ? null : inventoryTaskMap.get("number");
            if (number != null) {
                numbers.add(number.toString());
            }
        }
        Map<String, Long> taskNumber2SchemeId = new HashMap<>(4);
        Map<Long, Boolean> schemeId2SchemeStatus = new HashMap<>(4);
        if (!numbers.isEmpty()){
            DynamicObjectCollection inventoryTasks = QueryServiceHelper.query("fa_inventory_task", Fa.comma("inventschemeid", "number"), new QFilter[]{
                    new QFilter("number", "in", numbers)
            });
            // Collectors.toMap throws IllegalStateException if two returned tasks share the same
            // number.
            taskNumber2SchemeId = inventoryTasks.stream()
                    .collect(Collectors.toMap(v -> v.getString("number"), v -> v.getLong("inventschemeid")));
            if (!taskNumber2SchemeId.isEmpty()){
                DynamicObjectCollection inventSchemes = QueryServiceHelper.query("fa_inventscheme_new"
                        ,Fa.comma("id", "billstate")
                        ,new QFilter[]{
                                new QFilter("id", "in", taskNumber2SchemeId.values())
                        });
                // The flag is true only when billstate equals "C", and the loop below reads true
                // as a closed scheme.
                schemeId2SchemeStatus = inventSchemes.stream().collect(Collectors.toMap(v -> v.getLong("id"), v -> "C".equals(v.getString("billstate"))));
            }
        }
        // The index i passed to setCancelMessages rejects just that row. Checks run in order (task
        // missing, scheme missing, scheme closed), so a row gets at most one message.
        for (int i = 0; i < dataList.size(); i++){
            Map inventoryTaskMap = (Map) dataList.get(i).get("inventorytask");
            Object number = inventoryTaskMap == null ? null : inventoryTaskMap.get("number");
            Long schemeId = number == null ? null : taskNumber2SchemeId.get(number.toString());
            if (schemeId == null){
                e.setCancelMessages(i, 0, 0, Collections.singletonList(ResManager.loadKDString("盘点任务对应的编码不存在，不能引入。", "FaInventoryRecordEditPlugin_0", "fi-fa-formplugin",new Object[0])));
            }else {
                Boolean hasClose = schemeId2SchemeStatus.get(schemeId);
                if (hasClose == null){
                    e.setCancelMessages(i, 0, 0, Collections.singletonList(ResManager.loadKDString("盘点任务对应的盘点方案不存在，不能引入。", "FaInventoryRecordEditPlugin_1", "fi-fa-formplugin",new Object[0])));
                }else {
                    if (hasClose){
                        e.setCancelMessages(i, 0, 0, Collections.singletonList(ResManager.loadKDString("盘点任务对应的盘点方案已关闭，不能引入。", "FaInventoryRecordEditPlugin_2", "fi-fa-formplugin",new Object[0])));
                    }
                }
            }
        }
    }
}
