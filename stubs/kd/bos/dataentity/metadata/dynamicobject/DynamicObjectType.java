// Stand-in for the platform's class: an entity type, read from the metadata files.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;

public class DynamicObjectType implements IMetadata {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getExtendName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        DynamicProperty prop = (DynamicProperty) properties.get(name);
        if (prop == null && name != null && name.endsWith("_id")
                && properties.get(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            prop = refIdProperties.computeIfAbsent(name, n -> {
                RefIdProperty ref = new RefIdProperty(n);
                ref.setParent(this);
                return ref;
            });
        }
        return prop;
    }

    private final Map<String, RefIdProperty> refIdProperties = new HashMap<>();

    /** The id property ("x_id") that the platform keeps beside each basedata field x. */
    public static class RefIdProperty extends DynamicProperty {
        public RefIdProperty(String name) {
            super(name, "long");
        }
    }

    public void registerProperty(IDataEntityProperty property) {
        properties.add(property);
        if (property instanceof DynamicProperty) {
            ((DynamicProperty) property).setParent(this);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
