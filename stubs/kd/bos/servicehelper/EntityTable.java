// Stand-in host part: the SQL table of an entity whose metadata names one ("table"), kept in step
// with the store. A field's column is f + field (f + field + id for a reference, fid for the id)
// unless the metadata's "columns" names another; only the columns that the table has are kept.
package kd.bos.servicehelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;

final class EntityTable {
    private static final Map<String, Optional<EntityTable>> TABLES = new ConcurrentHashMap<>();

    final String table;
    /** Field to column, the id first. */
    final Map<String, String> columns = new LinkedHashMap<>();
    /** The entity that each reference field points at. */
    final Map<String, String> references = new HashMap<>();

    /** The table of an entity, or null when its metadata names none. */
    static EntityTable of(String entity) {
        return TABLES.computeIfAbsent(entity, k -> {
            JSONObject cfg = EntityMetadataCache.getFormConfig(k);
            return Optional.ofNullable(cfg.getString("table") == null ? null : new EntityTable(k, cfg));
        }).orElse(null);
    }

    private EntityTable(String entity, JSONObject cfg) {
        table = cfg.getString("table");
        Map<String, String> wanted = new LinkedHashMap<>();
        wanted.put("id", "fid");
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entity).getFields().values()) {
            if (p instanceof BasedataProp) {
                references.put(p.getName(), ((BasedataProp) p).getBaseEntityId());
                wanted.put(p.getName(), "f" + p.getName() + "id");
            } else if (!(p instanceof MulBasedataProp)) {
                wanted.put(p.getName(), "f" + p.getName());
            }
        }
        if (cfg.getJSONObject("columns") != null) {
            cfg.getJSONObject("columns").forEach((field, column) -> wanted.put(field, (String) column));
        }
        Set<String> own = new HashSet<>();
        try (ResultSet rs = DB.connection().getMetaData().getColumns(null, "PUBLIC", table.toUpperCase(), null)) {
            while (rs.next()) {
                own.add(rs.getString("COLUMN_NAME").toLowerCase());
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        wanted.forEach((field, column) -> {
            if (own.contains(column)) {
                columns.put(field, column);
            }
        });
    }

    /** Writes a record's row anew. */
    void write(DynamicObject obj) {
        remove(obj.getPkValue());
        List<Object> values = new ArrayList<>();
        for (String field : columns.keySet()) {
            Object v = obj.get(field);
            // A boolean is kept as the platform keeps it, "1" or "0".
            values.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v);
        }
        run("insert into " + table + " (" + String.join(",", columns.values()) + ") values ("
                + "?,".repeat(columns.size() - 1) + "?)", values.toArray());
    }

    void remove(Object pk) {
        run("delete from " + table + " where " + columns.get("id") + " = ?", pk);
    }

    /** The table's rows by id: field to value, a date as a date. */
    Map<Object, Map<String, Object>> rows() {
        Map<Object, Map<String, Object>> rows = new HashMap<>();
        try (PreparedStatement ps = DB.prepare("select " + String.join(",", columns.values()) + " from " + table, null);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                int i = 0;
                for (String field : columns.keySet()) {
                    Object v = rs.getObject(++i);
                    row.put(field, v instanceof Timestamp ? new Date(((Timestamp) v).getTime()) : v);
                }
                rows.put(DataStore.normalize(row.get("id")), row);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    private static void run(String sql, Object... params) {
        try (PreparedStatement ps = DB.prepare(sql, params)) {
            ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }
}
