// Stand-in for the platform's class: an event the host fires to the plug-ins.
package kd.bos.form.events;

import java.util.EventObject;

public class FilterContainerSearchClickArgs extends EventObject {

    private final java.util.Map<String, java.util.List<Object>> filterValues = new java.util.LinkedHashMap<>();

    public FilterContainerSearchClickArgs(Object source) {
        super(source);
    }

    /** The values the user chose in the filter panel, by the column's field name. */
    public java.util.Map<String, java.util.List<Object>> getFilterValues() {
        return filterValues;
    }

    /** The chosen values of one column (empty when none). */
    public java.util.List<Object> getFilterValue(String fieldName) {
        return filterValues.getOrDefault(fieldName, new java.util.ArrayList<>());
    }
}
