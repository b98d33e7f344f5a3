// Stand-in for the platform's class: one row of a DataSet, read by field name.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Map<String, Object> values() {
        return values;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public Long getLong(String name) {
        Object v = get(name);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().isEmpty() ? null : Long.valueOf(v.toString());
    }

    public Integer getInteger(String name) {
        Object v = get(name);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        return v == null || v.toString().isEmpty() ? null : Integer.valueOf(v.toString());
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? null : (v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString()));
    }

    public Boolean getBoolean(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
