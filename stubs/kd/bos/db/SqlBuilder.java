// Stand-in for the platform's class: SQL text with its parameters, built in parts.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        params.addAll(Arrays.asList(values));
        return this;
    }

    /** Appends "field IN (?,?,...)" with one parameter per value. */
    public SqlBuilder appendIn(String field, Collection<?> values) {
        return appendIn(field, values.toArray());
    }

    public SqlBuilder appendIn(String field, Object[] values) {
        sql.append(' ').append(field).append(" IN (");
        if (values.length == 0) {
            sql.append("NULL");
        }
        for (int i = 0; i < values.length; i++) {
            sql.append(i == 0 ? "?" : ",?");
            params.add(values[i]);
        }
        sql.append(") ");
        return this;
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
