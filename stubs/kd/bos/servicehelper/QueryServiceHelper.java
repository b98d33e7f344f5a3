// Stand-in for the platform's class: queries on the in-memory store, giving flat rows.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return query(entity, select, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        return query(entity, select, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        return StoreQuery.toCollection(StoreQuery.rows(entity, select, filters, orderBy, top));
    }

    public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, select, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !StoreQuery.records(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return DataStore.get().exists(entity, pk);
    }

    /**
     * The algoKey is ignored and the rows are built in memory, whereas the platform hands back a
     * data set read from the database.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        List<Map<String, Object>> rows = StoreQuery.rows(entity, select, filters, orderBy, -1);
        List<String> names = new ArrayList<>();
        StoreQuery.parseSelect(select).forEach(i -> names.add(i.alias));
        return new DataSet(names, rows);
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (Map<String, Object> row : StoreQuery.rows(entity, "id", filters, orderBy, top)) {
            pks.add(row.get("id"));
        }
        return pks;
    }
}
