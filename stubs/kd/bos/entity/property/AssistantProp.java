// Stand-in for the platform's class: a reference to an assistant-data record.
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {

    public AssistantProp(String name, String fieldType, String baseEntityId) {
        super(name, fieldType, baseEntityId);
    }
}
