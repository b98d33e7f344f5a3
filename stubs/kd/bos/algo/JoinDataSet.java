// Stand-in for the platform's class: a join of two DataSets being built (on, select, finish).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.servicehelper.StoreQuery;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    /** Rows match when the left field equals the right field (both not null). */
    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[]{leftField, rightField});
        return this;
    }

    /** The columns kept: left fields by name, right fields by name or "field alias". */
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        List<String> lf = leftFields == null ? Arrays.asList(left.getRowMeta().getFieldNames()) : Arrays.asList(leftFields);
        List<StoreQuery.Item> rf = new ArrayList<>();
        for (String f : rightFields == null ? right.getRowMeta().getFieldNames() : rightFields) {
            rf.addAll(StoreQuery.parseSelect(f));
        }
        List<String> names = new ArrayList<>(lf);
        rf.forEach(i -> names.add(i.alias));
        List<Map<String, Object>> lrows = new ArrayList<>(left.rows());
        List<Map<String, Object>> rrows = new ArrayList<>(right.rows());
        boolean[] rightUsed = new boolean[rrows.size()];
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> l : lrows) {
            boolean matched = false;
            for (int i = 0; i < rrows.size(); i++) {
                if (matches(l, rrows.get(i))) {
                    matched = true;
                    rightUsed[i] = true;
                    out.add(row(lf, rf, l, rrows.get(i)));
                }
            }
            if (!matched && (type == JoinType.LEFT || type == JoinType.FULL)) {
                out.add(row(lf, rf, l, null));
            }
        }
        if (type == JoinType.RIGHT || type == JoinType.FULL) {
            for (int i = 0; i < rrows.size(); i++) {
                if (!rightUsed[i]) {
                    out.add(row(lf, rf, null, rrows.get(i)));
                }
            }
        }
        return new DataSet(names, out);
    }

    private boolean matches(Map<String, Object> l, Map<String, Object> r) {
        for (String[] k : keys) {
            Object a = new Row(l).get(k[0]);
            Object b = new Row(r).get(k[1]);
            if (a == null || b == null) {
                return false;
            }
            if (a instanceof Number && b instanceof Number ? ((Number) a).longValue() != ((Number) b).longValue() : !Objects.equals(a.toString(), b.toString())) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, Object> row(List<String> lf, List<StoreQuery.Item> rf, Map<String, Object> l, Map<String, Object> r) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (String f : lf) {
            row.put(f, l == null ? null : new Row(l).get(f));
        }
        for (StoreQuery.Item i : rf) {
            row.put(i.alias, r == null ? null : new Row(r).get(i.path));
        }
        return row;
    }
}
