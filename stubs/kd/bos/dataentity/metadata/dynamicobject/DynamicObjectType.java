// Stand-in for the platform's class: an entity type, read from the metadata files.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IMetadata {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private String extendName;

    public DynamicObjectType(String name) {
        this.name = name;
        this.extendName = name;
    }

    public String getName() {
        return name;
    }

    public String getExtendName() {
        return extendName;
    }

    public void setExtendName(String extendName) {
        this.extendName = extendName;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public void registerProperty(IDataEntityProperty property) {
        properties.add(property);
        if (property instanceof DynamicProperty) {
            ((DynamicProperty) property).setParent(this);
        }
    }

    public String getPrimaryKeyName() {
        return "id";
    }

    @Override
    public String toString() {
        return name;
    }
}
