// Stand-in for the platform's class: whether a data entity came from the store and has changed.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class DataEntityState implements Serializable {
    private boolean fromDatabase;
    private boolean bizChanged;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public boolean isBizChanged() {
        return bizChanged;
    }

    public void setBizChanged(boolean bizChanged) {
        this.bizChanged = bizChanged;
    }

    private final Set<Integer> bizChangedProps = new HashSet<>();

    /** Marks one property (by its ordinal) as changed by the business or not. */
    public void setBizChanged(int ordinal, boolean changed) {
        if (changed) {
            bizChangedProps.add(ordinal);
        } else {
            bizChangedProps.remove(ordinal);
        }
    }

    public boolean isBizChanged(int ordinal) {
        return bizChangedProps.contains(ordinal);
    }
}
