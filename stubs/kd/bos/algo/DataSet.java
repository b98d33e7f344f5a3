// Stand-in for the platform's class: rows read once, in order, with the operations the code calls.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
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

    public void close() {
    }

    /** The rows of both, in order; the other's columns are taken by position. */
    public DataSet union(DataSet other) {
        List<Map<String, Object>> out = new ArrayList<>(rows());
        for (Map<String, Object> r : other.rows()) {
            List<Object> values = new ArrayList<>(r.values());
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < names.size(); i++) {
                row.put(names.get(i), i < values.size() ? values.get(i) : null);
            }
            out.add(row);
        }
        return new DataSet(names, out);
    }

    /** The rows without repeats. */
    public DataSet distinct() {
        return new DataSet(names, new ArrayList<>(new LinkedHashSet<>(rows())));
    }

    /** The rows for which the expression holds, e.g. "state = 'B' or task.id = 5". */
    public DataSet filter(String expr) {
        return filter(expr, null);
    }

    /** As filter(expr), with named parameters in the expression ("name like searchtext"). */
    public DataSet filter(String expr, Map<String, Object> params) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : rows()) {
            if (DataSetFilter.test(expr, new Row(r), params)) {
                out.add(r);
            }
        }
        return new DataSet(names, out);
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other, type);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    /** Grouping: one row per distinct key, with its number of rows when asked for. */
    public static class GroupbyDataSet {
        private final DataSet source;
        private final String[] keys;
        private boolean count;

        GroupbyDataSet(DataSet source, String[] keys) {
            this.source = source;
            this.keys = keys;
        }

        /** Each group's number of rows, in a column named "count". */
        public GroupbyDataSet count() {
            count = true;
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
                    return m;
                });
                if (count) {
                    out.merge("count", 1, (a, b) -> (Integer) a + 1);
                }
            }
            List<String> names = new ArrayList<>(List.of(keys));
            if (count) {
                names.add("count");
            }
            return new DataSet(names, new ArrayList<>(groups.values()));
        }
    }
}
