// Stand-in for the platform's class: an event the host fires to the plug-ins.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs extends EventObject {

    private final Map<String, List<Object>> filterValues = new LinkedHashMap<>();

    public FilterContainerSearchClickArgs(Object source) {
        super(source);
    }

    /** The values the user chose in the filter panel, by the column's field name. */
    public Map<String, List<Object>> getFilterValues() {
        return filterValues;
    }

    /** The chosen values of one column (empty when none). */
    public List<Object> getFilterValue(String fieldName) {
        return filterValues.getOrDefault(fieldName, new ArrayList<>());
    }
}
