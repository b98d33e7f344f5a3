// Stand-in host part: evaluates the expression of DataSet.filter on a row. It knows what the code
// writes: comparisons (=, ==, !=, <>, <, >, <=, >=, like, not like) of a field with a quoted text,
// a number or a named parameter, joined by "and" / "or" ("and" binds tighter).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.servicehelper.StoreQuery;

final class DataSetFilter {
    /**
     * Only a field compared with one operand, joined by and/or, fits this pattern, so an
     * expression with parentheses makes compare throw here, while the platform's filter
     * expressions accept parenthesised groups.
     */
    private static final Pattern COMPARISON = Pattern.compile(
            "^\\s*([\\w.]+)\\s*(==|=|!=|<>|>=|<=|>|<|(?i:not\\s+like)|(?i:like))\\s*(.+?)\\s*$");

    private DataSetFilter() {
    }

    static boolean test(String expr, Row row, Map<String, Object> params) {
        for (String or : expr.split("(?i)\\s+or\\s+")) {
            boolean all = true;
            for (String and : or.split("(?i)\\s+and\\s+")) {
                if (!compare(and, row, params)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static boolean compare(String text, Row row, Map<String, Object> params) {
        Matcher m = COMPARISON.matcher(text);
        if (!m.matches()) {
            throw new IllegalArgumentException("filter expression not understood: " + text);
        }
        Object field = row.get(m.group(1));
        String op = m.group(2).toLowerCase().replaceAll("\\s+", " ");
        Object value = operand(m.group(3), row, params);
        if (field == null || value == null) {
            return false;
        }
        if (op.endsWith("like")) {
            return op.startsWith("not") != StoreQuery.like(field.toString(), value.toString());
        }
        int c;
        BigDecimal a = number(field);
        BigDecimal b = number(value);
        c = a != null && b != null ? a.compareTo(b) : field.toString().compareTo(value.toString());
        switch (op) {
            case "=":
            case "==":
                return c == 0;
            case "!=":
            case "<>":
                return c != 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            default:
                return c <= 0;
        }
    }

    private static Object operand(String text, Row row, Map<String, Object> params) {
        if (text.length() >= 2 && text.startsWith("'") && text.endsWith("'")) {
            return text.substring(1, text.length() - 1).replace("''", "'");
        }
        if (params != null && params.containsKey(text)) {
            return params.get(text);
        }
        if (number(text) != null) {
            return text;
        }
        return row.get(text);
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) v);
        }
        return null;
    }
}
