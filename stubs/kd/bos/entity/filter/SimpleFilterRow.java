// Stand-in for the platform's class: one row of a filter condition. The stand-in writes the
// compare as the QFilter operator ("=", "!=", "in", "like", ...).
package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SimpleFilterRow implements Serializable {
    private String fieldName;
    private String compareType;
    private List<FilterValue> value = new ArrayList<>();

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<FilterValue> getValue() {
        return value;
    }

    public void setValue(List<FilterValue> value) {
        this.value = value;
    }
}
