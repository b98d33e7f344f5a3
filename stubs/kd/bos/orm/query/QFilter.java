// Stand-in for the platform's class: a filter over property paths, evaluated in Java by the store.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.StoreQuery;

public class QFilter implements Serializable {
    private String property;
    private String cp;
    private Object value;
    private final List<QFilter> ands = new ArrayList<>();
    private final List<QFilter> ors = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    /** With isField true, the value names another field of the same record to compare with. */
    public QFilter(String property, String cp, Object value, boolean isField) {
        this(property, cp, isField && value != null ? new QFilterField(value.toString()) : value);
    }

    /** A constant filter written as text: "1 = 1", "1 != 1", or "field op ?" with one parameter. */
    public static QFilter of(String expr, Object... params) {
        String e = expr.trim();
        if (e.matches("1\\s*(!=|<>)\\s*1")) {
            return new QFilter("1", "false", null);
        }
        if (e.matches("1\\s*=\\s*1")) {
            return new QFilter("1", "true", null);
        }
        String[] parts = e.split("\\s+", 3);
        Object v = parts.length > 2 && "?".equals(parts[2]) && params.length > 0 ? params[0] : (parts.length > 2 ? parts[2] : null);
        return new QFilter(parts[0], parts.length > 1 ? parts[1] : "=", v);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            ands.add(other);
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            ors.add(other);
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** The filter split into its and-ed conditions: this condition alone, then each one and-ed to it. */
    public QFilter[] recombine() {
        List<QFilter> parts = new ArrayList<>();
        QFilter head = new QFilter(property, cp, value);
        ors.forEach(head::or);
        parts.add(head);
        for (QFilter a : ands) {
            parts.addAll(Arrays.asList(a.recombine()));
        }
        return parts.toArray(new QFilter[0]);
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public String toSerializedString() {
        JSONObject json = new JSONObject();
        json.put("property", property);
        json.put("cp", cp);
        json.put("value", value instanceof Collection || value == null || value.getClass().isArray() ? value : String.valueOf(value));
        List<String> a = new ArrayList<>();
        ands.forEach(f -> a.add(f.toSerializedString()));
        List<String> o = new ArrayList<>();
        ors.forEach(f -> o.add(f.toSerializedString()));
        json.put("ands", a);
        json.put("ors", o);
        return json.toJSONString();
    }

    public static QFilter fromSerializedString(String text) {
        JSONObject json = JSON.parseObject(text);
        QFilter f = new QFilter(json.getString("property"), json.getString("cp"), json.get("value"));
        json.getJSONArray("ands").forEach(s -> f.and(fromSerializedString((String) s)));
        json.getJSONArray("ors").forEach(s -> f.or(fromSerializedString((String) s)));
        return f;
    }

    /** Does the record pass? Paths read through references; a path through an entry matches any row. */
    public boolean test(DynamicObject obj) {
        return test(path -> values(obj, path));
    }

    public boolean test(Function<String, List<Object>> reader) {
        boolean ok = testSelf(reader);
        for (QFilter a : ands) {
            ok = ok && a.test(reader);
        }
        for (QFilter o : ors) {
            ok = ok || o.test(reader);
        }
        return ok;
    }

    private boolean testSelf(Function<String, List<Object>> reader) {
        if ("true".equals(cp)) {
            return true;
        }
        if ("false".equals(cp)) {
            return false;
        }
        if (property.contains(",") && ("ftlike".equals(cp) || "like".equals(cp))) {
            for (String p : property.split(",")) {
                if (new QFilter(p.trim(), cp, value).testSelf(reader)) {
                    return true;
                }
            }
            return false;
        }
        List<Object> actual = reader.apply(property);
        if (actual.isEmpty()) {
            actual = Collections.singletonList(null);
        }
        Object expected = value instanceof QFilterField ? null : value;
        for (Object a : actual) {
            if (value instanceof QFilterField) {
                List<Object> other = reader.apply(((QFilterField) value).getName());
                expected = other.isEmpty() ? null : other.get(0);
            }
            if (compare(a, expected)) {
                return true;
            }
        }
        return false;
    }

    private boolean compare(Object a, Object b) {
        a = plain(a);
        switch (cp) {
            case "=":
                return equal(a, plain(b));
            case "!=":
            case "<>":
                return !equal(a, plain(b));
            case ">":
                return order(a, plain(b)) > 0;
            case ">=":
                return order(a, plain(b)) >= 0;
            case "<":
                return order(a, plain(b)) < 0;
            case "<=":
                return order(a, plain(b)) <= 0;
            case "in":
                return in(a, b);
            case "not in":
                return !in(a, b);
            case "is null":
                return unset(a);
            case "is not null":
                return !unset(a);
            case "like":
            case "ftlike":
                return like(a, b);
            case "not like":
                return !like(a, b);
            default:
                throw new IllegalArgumentException("QFilter stand-in: unknown compare " + cp);
        }
    }

    private static boolean like(Object a, Object b) {
        if (a == null || b == null) {
            return false;
        }
        String pattern = b.toString();
        // A pattern without % or _ passes any text that merely contains it (for example "ab"
        // passes "xaby"), whereas SQL LIKE, which a database query applies, needs such a pattern
        // to match the whole text.
        if (!pattern.contains("%") && !pattern.contains("_")) {
            return a.toString().contains(pattern);
        }
        return StoreQuery.like(a.toString(), pattern);
    }

    private static boolean in(Object a, Object b) {
        Collection<?> items;
        if (b instanceof Collection) {
            items = (Collection<?>) b;
        } else if (b instanceof Object[]) {
            items = Arrays.asList((Object[]) b);
        } else if (b instanceof long[]) {
            List<Object> l = new ArrayList<>();
            for (long x : (long[]) b) {
                l.add(x);
            }
            items = l;
        } else {
            items = Collections.singletonList(b);
        }
        for (Object item : items) {
            if (equal(a, plain(item))) {
                return true;
            }
        }
        return false;
    }

    /** References compare by id; numbers by value; a Long id and its text form are equal. */
    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v;
    }

    /** A stored value that holds nothing: null, an empty text, or the 0 of an unset reference. */
    private static boolean unset(Object a) {
        return a == null || "".equals(a) || Long.valueOf(0L).equals(a);
    }

    private static boolean equal(Object a, Object b) {
        if (a == null || b == null) {
            // an unset reference or number is stored as 0, so it equals 0
            return unset(a) && (b == null || "".equals(b) || (b instanceof Number && new BigDecimal(b.toString()).signum() == 0));
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.toString().equals(b.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int order(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Number || b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        // Texts are ordered by Java's String.compareTo, code unit by code unit, whereas a database
        // orders text by its collation, so > and < on text can give other results here than in a
        // database query.
        return ((Comparable) a.toString()).compareTo(b.toString());
    }

    /** The values at a path: through references, and through every row of an entry. */
    public static List<Object> values(Object obj, String path) {
        List<Object> out = new ArrayList<>();
        collect(obj, path, out);
        return out;
    }

    private static void collect(Object obj, String path, List<Object> out) {
        if (obj instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) obj) {
                collect(row, path, out);
            }
            return;
        }
        if (!(obj instanceof DynamicObject)) {
            return;
        }
        DynamicObject d = (DynamicObject) obj;
        if (d.values().containsKey(path)) {
            out.add(d.values().get(path));
            return;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object v = d.get(path);
            if (v instanceof DynamicObjectCollection && !path.equals("id")) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    out.add(row.containsProperty("fbasedataid") ? DataStore.normalize(row.get("fbasedataid")) : row.getPkValue());
                }
            } else {
                out.add(v);
            }
            return;
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        if (d.getDynamicObjectType().getProperty(head) != null) {
            // the platform's ORM reads property names in any case ("realCard.headuseperson")
            head = d.getDynamicObjectType().getProperty(head).getName();
        }
        Object v = d.get(head);
        if ("id".equals(rest) && v instanceof DynamicObject) {
            out.add(((DynamicObject) v).getPkValue());
            return;
        }
        if (v == null && d.get(head + "_id") != null && "id".equals(rest)) {
            out.add(d.get(head + "_id"));
            return;
        }
        collect(v, rest, out);
    }

    @Override
    public String toString() {
        return toSerializedString();
    }

    /** The right side of a field-to-field filter. */
    public static class QFilterField implements Serializable {
        private final String name;

        public QFilterField(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
