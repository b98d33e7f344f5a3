// Stand-in for the platform's class: a coding rule of a business entity (bill numbers).
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private final Object id;
    private final String bizObjectId;
    private final boolean modifiable;

    public CodeRuleInfo(Object id, String bizObjectId, boolean modifiable) {
        this.id = id;
        this.bizObjectId = bizObjectId;
        this.modifiable = modifiable;
    }

    public Object getId() {
        return id;
    }

    public String getBizObjectId() {
        return bizObjectId;
    }

    /** Whether a number given by hand (or by an import) may replace the rule's number. */
    public boolean isModifiable() {
        return modifiable;
    }
}
