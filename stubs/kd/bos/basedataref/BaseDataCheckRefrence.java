// Stand-in for the platform's class: whether any stored record refers to a basedata record.
package kd.bos.basedataref;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.servicehelper.DataStore;

public class BaseDataCheckRefrence {

    public boolean isRefrenced(BasedataEntityType type, Object pk) {
        Object id = DataStore.normalize(pk);
        for (String entity : DataStore.get().entities()) {
            for (DynamicObject obj : DataStore.get().loadAll(entity)) {
                boolean self = entity.equals(type.getName()) && Objects.equals(DataStore.normalize(obj.getPkValue()), id);
                if (!self && refers(obj, type.getName(), id)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean refers(DynamicObject obj, String entity, Object id) {
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObject && entity.equals(((DynamicObject) v).getDynamicObjectType().getName())
                    && Objects.equals(DataStore.normalize(((DynamicObject) v).getPkValue()), id)) {
                return true;
            }
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (refers(row, entity, id)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
