// Stand-in for the platform's class: a reference to an assistant-data record.
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {

    public AssistantProp(String name, String fieldType, String baseEntityId) {
        super(name, fieldType, baseEntityId);
    }

    private Object asstParentId;
    private Object asstTypeId;

    public Object getAsstParentId() {
        return asstParentId;
    }

    public void setAsstParentId(Object asstParentId) {
        this.asstParentId = asstParentId;
    }

    public Object getAsstTypeId() {
        return asstTypeId;
    }

    public void setAsstTypeId(Object asstTypeId) {
        this.asstTypeId = asstTypeId;
    }
}
