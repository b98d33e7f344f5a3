// Stand-in for the platform's class: rows read once, in order, with the operations the code calls.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<String> names;
    private final List<Map<String, Object>> rows;
    private int pos;

    public DataSet(List<String> names, List<Map<String, Object>> rows) {
        this.names = names;
        this.rows = rows;
    }

    /** The rows not yet read. */
    public List<Map<String, Object>> rows() {
        return rows.subList(pos, rows.size());
    }

    public RowMeta getRowMeta() {
        return new RowMeta(names);
    }

    public boolean hasNext() {
        return pos < rows.size();
    }

    public Row next() {
        return new Row(rows.get(pos++));
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    public Iterator<Row> iterator() {
        return this;
    }

    public DataSet copy() {
        return new DataSet(names, new ArrayList<>(rows()));
    }

    public void close() {
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    /** Grouping: one row per distinct key, with the aggregates asked for. */
    public static class GroupbyDataSet {
        private final DataSet source;
        private final String[] keys;
        private final List<String[]> aggregates = new ArrayList<>();

        GroupbyDataSet(DataSet source, String[] keys) {
            this.source = source;
            this.keys = keys;
        }

        public GroupbyDataSet count() {
            return count("count");
        }

        public GroupbyDataSet count(String alias) {
            aggregates.add(new String[]{"count", null, alias});
            return this;
        }

        public GroupbyDataSet sum(String field) {
            return sum(field, field);
        }

        public GroupbyDataSet sum(String field, String alias) {
            aggregates.add(new String[]{"sum", field, alias});
            return this;
        }

        public DataSet finish() {
            Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
            for (Map<String, Object> row : source.rows()) {
                List<Object> key = new ArrayList<>();
                for (String k : keys) {
                    key.add(new Row(row).get(k));
                }
                Map<String, Object> out = groups.computeIfAbsent(key, x -> {
                    Map<String, Object> m = new LinkedHashMap<>();
                    for (int i = 0; i < keys.length; i++) {
                        m.put(keys[i], key.get(i));
                    }
                    for (String[] a : aggregates) {
                        m.put(a[2], "count".equals(a[0]) ? (Object) 0 : java.math.BigDecimal.ZERO);
                    }
                    return m;
                });
                for (String[] a : aggregates) {
                    if ("count".equals(a[0])) {
                        out.put(a[2], (Integer) out.get(a[2]) + 1);
                    } else {
                        java.math.BigDecimal v = new Row(row).getBigDecimal(a[1]);
                        out.put(a[2], ((java.math.BigDecimal) out.get(a[2])).add(v == null ? java.math.BigDecimal.ZERO : v));
                    }
                }
            }
            List<String> names = new ArrayList<>(List.of(keys));
            aggregates.forEach(a -> names.add(a[2]));
            return new DataSet(names, new ArrayList<>(groups.values()));
        }
    }
}
