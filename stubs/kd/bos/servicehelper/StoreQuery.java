// Stand-in host part: runs a query on the in-memory store and gives flat rows named by the select items.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public class StoreQuery {

    /** One select item: the path it reads and the name it is given. */
    public static final class Item {
        public final String path;
        public final String alias;

        Item(String path, String alias) {
            this.path = path;
            this.alias = alias;
        }
    }

    public static List<Item> parseSelect(String select) {
        List<Item> items = new ArrayList<>();
        if (select == null) {
            return items;
        }
        for (String raw : select.split(",")) {
            String s = raw.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] parts = s.split("\\s+");
            if (parts.length >= 3 && "as".equalsIgnoreCase(parts[1])) {
                items.add(new Item(parts[0], parts[2]));
            } else if (parts.length == 2) {
                items.add(new Item(parts[0], parts[1]));
            } else {
                items.add(new Item(parts[0], parts[0]));
            }
        }
        return items;
    }

    /** The records of an entity that pass the filters, whole. */
    public static List<DynamicObject> records(String entity, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject obj : DataStore.get().loadAll(entity)) {
            if (passes(filters, path -> QFilter.values(obj, path))) {
                out.add(obj);
            }
        }
        return out;
    }

    /** Flat rows: one per record, or one per row of the entry that a select item reads. */
    public static List<Map<String, Object>> rows(String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<Item> items = parseSelect(select);
        List<Map.Entry<Map<String, Object>, Function<String, List<Object>>>> out = new ArrayList<>();
        for (DynamicObject obj : DataStore.get().loadAll(entity)) {
            String entry = entryOf(obj, items);
            List<DynamicObject> lines = new ArrayList<>();
            if (entry != null) {
                lines.addAll(obj.getDynamicObjectCollection(entry));
            }
            if (lines.isEmpty()) {
                lines.add(null);
            }
            for (DynamicObject line : lines) {
                Function<String, List<Object>> reader = path -> {
                    if (line != null && path.startsWith(entry + ".")) {
                        return QFilter.values(line, path.substring(entry.length() + 1));
                    }
                    if (line == null && entry != null && path.startsWith(entry + ".")) {
                        return new ArrayList<>();
                    }
                    return QFilter.values(obj, path);
                };
                if (!passes(filters, reader)) {
                    continue;
                }
                Map<String, Object> row = new LinkedHashMap<>();
                for (Item item : items) {
                    row.put(item.alias, first(reader.apply(item.path)));
                }
                out.add(Map.entry(row, reader));
            }
        }
        // an order item is a select item's name or any path of the record
        sortBy(out, orderBy, (row, path) -> row.getKey().containsKey(path) ? row.getKey().get(path) : first(row.getValue().apply(path)));
        List<Map<String, Object>> rows = new ArrayList<>();
        out.forEach(row -> rows.add(row.getKey()));
        return top > 0 && rows.size() > top ? new ArrayList<>(rows.subList(0, top)) : rows;
    }

    public static DynamicObjectCollection toCollection(List<Map<String, Object>> rows) {
        DynamicObjectCollection col = new DynamicObjectCollection(new DynamicObjectType("queryrow"), null);
        if (!rows.isEmpty()) {
            for (String name : rows.get(0).keySet()) {
                col.getDynamicObjectType().registerProperty(new DynamicProperty(name, null));
            }
        }
        for (Map<String, Object> row : rows) {
            DynamicObject obj = new DynamicObject(col.getDynamicObjectType());
            obj.values().putAll(row);
            col.add(obj);
        }
        return col;
    }

    private static String entryOf(DynamicObject obj, List<Item> items) {
        for (Item item : items) {
            int dot = item.path.indexOf('.');
            if (dot > 0 && obj.get(item.path.substring(0, dot)) instanceof DynamicObjectCollection) {
                return item.path.substring(0, dot);
            }
        }
        return null;
    }

    private static boolean passes(QFilter[] filters, Function<String, List<Object>> reader) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(reader)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Does the text match a like pattern as a whole ("%" any run of characters, "_" one)? */
    public static boolean like(String text, String pattern) {
        String regex = ("\\Q" + pattern + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        return text.matches("(?s)" + regex);
    }

    /** The first value read at a path, a reference given by its id, as a query row holds it. */
    private static Object first(List<Object> values) {
        Object v = values.isEmpty() ? null : values.get(0);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /** Orders whole records by "path [asc|desc], ..." as the flat rows of a query are ordered. */
    public static void sortRecords(List<DynamicObject> records, String orderBy) {
        sortBy(records, orderBy, (obj, path) -> first(QFilter.values(obj, path)));
    }

    /** Orders items by "path [asc|desc], ..." on the value that each gives for a path. */
    @SuppressWarnings("unchecked")
    private static <T> void sortBy(List<T> items, String orderBy, BiFunction<T, String, Object> value) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        List<Map<String, Object>> keyed = new ArrayList<>();
        for (T item : items) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String part : orderBy.split(",")) {
                String path = part.trim().split("\\s+")[0];
                row.put(path, value.apply(item, path));
            }
            row.put("$item", item);
            keyed.add(row);
        }
        sort(keyed, orderBy);
        items.clear();
        keyed.forEach(r -> items.add((T) r.get("$item")));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void sort(List<Map<String, Object>> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Map<String, Object>> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] p = part.trim().split("\\s+");
            String key = p[0];
            boolean desc = p.length > 1 && "desc".equalsIgnoreCase(p[1]);
            Comparator<Map<String, Object>> c = (a, b) -> {
                Object x = a.get(key);
                Object y = b.get(key);
                if (x == null || y == null) {
                    return x == y ? 0 : (x == null ? -1 : 1);
                }
                if (x instanceof Number && y instanceof Number) {
                    return new BigDecimal(x.toString()).compareTo(new BigDecimal(y.toString()));
                }
                return x instanceof Comparable && x.getClass() == y.getClass() ? ((Comparable) x).compareTo(y) : x.toString().compareTo(y.toString());
            };
            if (desc) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        rows.sort(cmp);
    }
}
