// Stand-in for the platform's class: a reference to several basedata records (rows with fbasedataid).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty implements IBasedataField {
    private final String baseEntityId;

    public MulBasedataProp(String name, String fieldType, String baseEntityId) {
        super(name, fieldType);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public String getDisplayProp() {
        return "name";
    }
}
