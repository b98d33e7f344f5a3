// Stand-in for the platform's class: loads whole data entities from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return DataStore.get().load(entity, pk);
    }

    /**
     * The select list is ignored and the whole record is loaded, unlike the platform, which fills
     * only the named fields.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String select) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entity, String select, QFilter[] filters) {
        List<DynamicObject> list = StoreQuery.records(entity, filters);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * No cache is read here, only a plain store load, whereas the platform first looks in its
     * cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String select) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String select, QFilter[] filters) {
        return loadSingle(entity, select, filters);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return load(entity, select, filters, null);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy) {
        List<DynamicObject> list = StoreQuery.records(entity, filters);
        StoreQuery.sortRecords(list, orderBy);
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> list = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = DataStore.get().load(type.getName(), pk);
            if (obj != null) {
                list.add(obj);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : StoreQuery.records(entity, filters)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }
}
