// Stand-in for the platform's class: the ORM of the log database; in the stand-in its entities
// live in the same in-memory store as all others.
package kd.bos.logorm;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.StoreQuery;

public class LogORM {

    public static LogORM create() {
        return new LogORM();
    }

    /** The rows that pass the filters, at most limit of them (0: all) from row start on. */
    public DynamicObjectCollection query(String entity, String select, QFilter[] filters, int limit, int start) {
        List<Map<String, Object>> rows = StoreQuery.rows(entity, select, filters, null, -1);
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = limit > 0 ? Math.min(rows.size(), from + limit) : rows.size();
        return StoreQuery.toCollection(rows.subList(from, to));
    }
}
