// Stand-in for the platform's class: an entry of an entity's design metadata, with its fields.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class EntryEntity extends EntityItem<EntryEntity> {
    private final List<EntityItem<?>> items = new ArrayList<>();

    public List<EntityItem<?>> getItems() {
        return items;
    }
}
