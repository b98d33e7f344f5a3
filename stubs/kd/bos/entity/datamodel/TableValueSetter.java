// Stand-in for the platform's class: values for several new entry rows, by field and row.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    public void addField(String field, Object... values) {
        fields.add(field);
        for (int i = 0; i < values.length; i++) {
            set(field, values[i], i);
        }
    }

    public void addRow(Object... values) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < values.length && i < fields.size(); i++) {
            row.put(fields.get(i), values[i]);
        }
        rows.add(row);
    }

    public void set(String field, Object value, int row) {
        while (rows.size() <= row) {
            rows.add(new LinkedHashMap<>());
        }
        if (!fields.contains(field)) {
            fields.add(field);
        }
        rows.get(row).put(field, value);
    }

    public int getCount() {
        return rows.size();
    }

    /** The stand-in's rows, field to value. */
    public List<Map<String, Object>> rows() {
        return rows;
    }
}
