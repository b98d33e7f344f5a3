// Stand-in for the platform's class: a property of a dynamic type, typed by the metadata file.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String fieldType;
    private LocaleString displayName;
    private DynamicObjectType parent;

    public DynamicProperty(String name, String fieldType) {
        this.name = name;
        this.fieldType = fieldType == null ? "" : fieldType;
    }

    public String getName() {
        return name;
    }

    public String getFieldType() {
        return fieldType;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** The place of this property in its type's property list. */
    public int getOrdinal() {
        return parent == null ? -1 : parent.getProperties().indexOf(this);
    }

    public Object getDefaultValue() {
        switch (fieldType) {
            case "decimal":
                return BigDecimal.ZERO;
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
