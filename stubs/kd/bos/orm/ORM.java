// Stand-in for the platform's class: the object-relational query entry point, on the in-memory store.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.StoreQuery;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** The rows of an entity that pass the filters, named by the select items, sorted, at most top. */
    public DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        return StoreQuery.toCollection(StoreQuery.rows(entity, select, filters, orderBy, top));
    }
}
