// Stand-in for the platform's class: runs the code's SQL as written on one in-memory H2 database,
// created from the product's schema script (/fa_schema.sql) on first use. After SQL that changes
// a table, the store's records kept in that table are read back from it.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.servicehelper.DataStore;

public class DB {
    private static final AtomicLong SEQUENCE = new AtomicLong(100000L);
    /** A statement that changes a table, and the table: the store's records kept in it are read back. */
    private static final Pattern CHANGE = Pattern.compile("(?is)^\\s*(?:insert\\s+into|update|delete\\s+from|merge\\s+into)\\s+(\\w+)");
    private static Connection connection;

    public static synchronized Connection connection() {
        try {
            if (connection == null) {
                connection = DriverManager.getConnection("jdbc:h2:mem:fa;DB_CLOSE_DELAY=-1", "sa", "");
                try (InputStream in = DB.class.getResourceAsStream("/fa_schema.sql"); Statement st = connection.createStatement()) {
                    if (in != null) {
                        for (String ddl : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                            if (!ddl.isBlank()) {
                                st.execute(ddl);
                            }
                        }
                    }
                }
            }
            return connection;
        } catch (SQLException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The table argument is ignored here: every table draws from one counter that starts at 100001
     * and starts over in each new process, whereas the platform's id generator gives ids that stay
     * unique across restarts.
     */
    public static long genLongId(String table) {
        return SEQUENCE.incrementAndGet();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId(table);
        }
        return ids;
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        update(route, sql, params);
        return true;
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            ps.execute();
            int count = ps.getUpdateCount();
            Matcher changed = CHANGE.matcher(sql);
            if (changed.find()) {
                DataStore.get().readBack(changed.group(1));
            }
            return count;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
    }

    /** Rows named by the result's column labels, in lower case. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            List<String> names = new ArrayList<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                names.add(md.getColumnLabel(i).toLowerCase());
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= names.size(); i++) {
                    row.put(names.get(i - 1), rs.getObject(i));
                }
                rows.add(row);
            }
            return new DataSet(names, rows);
        });
    }

    public static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = params[i];
            if (p instanceof java.util.Date && !(p instanceof java.sql.Date) && !(p instanceof Timestamp)) {
                p = new Timestamp(((java.util.Date) p).getTime());
            }
            ps.setObject(i + 1, p);
        }
        return ps;
    }
}
