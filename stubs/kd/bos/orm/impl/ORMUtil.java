// Stand-in for the platform's class: turns the rows of a DataSet into plain data entities of an
// entity type, one per row, with the row's columns as their values.
package kd.bos.orm.impl;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;

public class ORMUtil {

    public static DynamicObjectCollection toDynamicObjectCollection(DataSet ds, String entityName) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        while (ds.hasNext()) {
            Map<String, Object> values = ds.next().values();
            DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
            values.forEach(obj::set);
            result.add(obj);
        }
        return result;
    }
}
