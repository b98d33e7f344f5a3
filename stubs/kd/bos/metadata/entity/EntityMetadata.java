// Stand-in for the platform's class: the design metadata of an entity, its items and fields.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata {
    private final List<EntityItem<?>> items = new ArrayList<>();

    public List<EntityItem<?>> getItems() {
        return items;
    }

    /** A field by key, at the top or in an entry. */
    public Field<?> getFieldByKey(String key) {
        for (EntityItem<?> item : items) {
            if (item instanceof Field && key.equals(item.getKey())) {
                return (Field<?>) item;
            }
            if (item instanceof EntryEntity) {
                for (EntityItem<?> sub : ((EntryEntity) item).getItems()) {
                    if (sub instanceof Field && key.equals(sub.getKey())) {
                        return (Field<?>) sub;
                    }
                }
            }
        }
        return null;
    }
}
