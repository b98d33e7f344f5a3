// Stand-in for the platform's class: the filter values a report is opened with.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class FilterInfo implements Serializable {
    private final Map<String, Object> items = new LinkedHashMap<>();

    public void addFilterItem(String key, Object value) {
        items.put(key, value);
    }

    public Object getValue(String key) {
        return items.get(key);
    }

    /** The stand-in's items, key to value. */
    public Map<String, Object> items() {
        return items;
    }
}
