// Stand-in for the platform's class: an entity or entry type with its fields.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }

    /** The fields of this type, entries left out. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (!(p instanceof EntryProp)) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }

    /** This type and every entry below it, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp) {
                all.putAll(((EntityType) ((EntryProp) p).getDynamicCollectionItemPropertyType()).getAllEntities());
            }
        }
        return all;
    }

    /** Finds a field anywhere in this type or its entries. */
    public IDataEntityProperty findProperty(String name) {
        for (EntityType t : getAllEntities().values()) {
            IDataEntityProperty p = t.getProperty(name);
            if (p != null) {
                return p;
            }
        }
        return null;
    }
}
