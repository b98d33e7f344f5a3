// Stand-in for the platform's class: one value of a filter row.
package kd.bos.entity.filter;

import java.io.Serializable;

public class FilterValue implements Serializable {
    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
