// Stand-in host part: the one in-memory store of data entities behind the service helpers. An
// entity whose metadata names its SQL table has each record's row written there as well.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;

public class DataStore {
    private static final DataStore INSTANCE = new DataStore();
    private static final int MAX_DEPTH = 4;

    private final Map<String, Map<Object, DynamicObject>> tables = new LinkedHashMap<>();

    /** A reference kept in a stored record: the entity and id it points at. */
    private static final class Ref {
        final String entity;
        final Object pk;

        Ref(String entity, Object pk) {
            this.entity = entity;
            this.pk = pk;
        }
    }

    public static DataStore get() {
        return INSTANCE;
    }

    /** Empties the store (a test's fresh start). */
    public synchronized void clear() {
        tables.clear();
    }

    public synchronized void save(DynamicObject obj) {
        String entity = obj.getDynamicObjectType().getName();
        assignIds(obj);
        tables.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(normalize(obj.getPkValue()), storeCopy(obj, true));
        obj.getDataEntityState().setFromDatabase(true);
        EntityTable table = EntityTable.of(entity);
        if (table != null) {
            table.write(obj);
        }
    }

    /** The entities that have stored records. */
    public synchronized List<String> entities() {
        return new ArrayList<>(tables.keySet());
    }

    public synchronized boolean delete(String entity, Object pk) {
        Map<Object, DynamicObject> table = tables.get(entity);
        if (table == null || table.remove(normalize(pk)) == null) {
            return false;
        }
        EntityTable sqlTable = EntityTable.of(entity);
        if (sqlTable != null) {
            sqlTable.remove(pk);
        }
        return true;
    }

    /**
     * After SQL changed a table: the stored records of the entities kept in it take its rows'
     * values, a record whose row is gone is gone and a new row is a new record. The entities
     * looked at are those whose metadata was read, as the code reads it before its SQL.
     */
    public synchronized void readBack(String sqlTable) {
        for (String entity : EntityMetadataCache.readIds()) {
            EntityTable table = EntityTable.of(entity);
            if (table == null || !table.table.equalsIgnoreCase(sqlTable)) {
                continue;
            }
            Map<Object, Map<String, Object>> rows = table.rows();
            Map<Object, DynamicObject> records = tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
            records.keySet().retainAll(rows.keySet());
            rows.keySet().forEach(pk -> records.computeIfAbsent(pk, k -> new DynamicObject(EntityMetadataCache.getDataEntityType(entity))));
            records.forEach((pk, stored) -> rows.get(pk).forEach((field, value) -> {
                if (!same(stored.values().get(field), value)) {
                    String ref = table.references.get(field);
                    stored.values().put(field, ref == null || value == null ? value : storeValue(reference(ref, value)));
                }
            }));
        }
    }

    /** Does a stored value hold what a row gives (a reference its id, a number its amount)? */
    private static boolean same(Object stored, Object read) {
        Object v = stored instanceof Ref ? ((Ref) stored).pk : stored instanceof DynamicObject ? normalize(stored) : stored;
        if (v instanceof Number && read instanceof Number) {
            return new BigDecimal(v.toString()).compareTo(new BigDecimal(read.toString())) == 0;
        }
        return v instanceof Date && read instanceof Date ? ((Date) v).getTime() == ((Date) read).getTime() : Objects.equals(v, read);
    }

    public synchronized boolean exists(String entity, Object pk) {
        Map<Object, DynamicObject> table = tables.get(entity);
        return table != null && table.containsKey(normalize(pk));
    }

    public synchronized DynamicObject load(String entity, Object pk) {
        Map<Object, DynamicObject> table = tables.get(entity);
        DynamicObject stored = table == null ? null : table.get(normalize(pk));
        return stored == null ? null : loadCopy(stored, 0);
    }

    public synchronized List<DynamicObject> loadAll(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        Map<Object, DynamicObject> table = tables.get(entity);
        if (table != null) {
            for (DynamicObject stored : table.values()) {
                list.add(loadCopy(stored, 0));
            }
        }
        return list;
    }

    /** The record an id of a basedata field points at, or a bare one holding only the id. */
    public synchronized DynamicObject reference(String entity, Object pk) {
        DynamicObject obj = load(entity, pk);
        if (obj == null) {
            obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            obj.values().put("id", normalize(pk));
        }
        return obj;
    }

    private void assignIds(DynamicObject obj) {
        Object pk = obj.values().get("id");
        if (pk == null || Long.valueOf(0L).equals(normalize(pk))) {
            obj.values().put("id", DB.genLongId(obj.getDynamicObjectType().getName()));
        }
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
    }

    private DynamicObject storeCopy(DynamicObject obj, boolean top) {
        DynamicObject copy = new DynamicObject(obj.getDynamicObjectType());
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            copy.values().put(e.getKey(), storeValue(e.getValue()));
        }
        return copy;
    }

    private Object storeValue(Object v) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) v;
            DynamicObjectCollection col = new DynamicObjectCollection(src.getDynamicObjectType(), null);
            for (DynamicObject row : src) {
                col.add(storeCopy(row, false));
            }
            return col;
        }
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            String entity = ref.getDynamicObjectType().getName();
            if (tables.containsKey(entity) && tables.get(entity).containsKey(normalize(ref.getPkValue()))) {
                return new Ref(entity, normalize(ref.getPkValue()));
            }
            return storeCopy(ref, false);
        }
        return v;
    }

    private DynamicObject loadCopy(DynamicObject stored, int depth) {
        DynamicObject copy = new DynamicObject(stored.getDynamicObjectType());
        for (Map.Entry<String, Object> e : stored.values().entrySet()) {
            Object v = loadValue(e.getValue(), depth);
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).setParent(copy);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    row.setParent(copy);
                }
            }
            copy.values().put(e.getKey(), v);
        }
        copy.getDataEntityState().setFromDatabase(true);
        return copy;
    }

    private Object loadValue(Object v, int depth) {
        if (v instanceof Ref) {
            Ref ref = (Ref) v;
            DynamicObject target = tables.get(ref.entity).get(ref.pk);
            if (target == null || depth >= MAX_DEPTH) {
                DynamicObject bare = new DynamicObject(EntityMetadataCache.getDataEntityType(ref.entity));
                bare.values().put("id", ref.pk);
                return bare;
            }
            return loadCopy(target, depth + 1);
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) v;
            DynamicObjectCollection col = new DynamicObjectCollection(src.getDynamicObjectType(), null);
            for (DynamicObject row : src) {
                col.add(loadCopy(row, depth));
            }
            return col;
        }
        if (v instanceof DynamicObject) {
            return loadCopy((DynamicObject) v, depth);
        }
        return v;
    }

    /** Ids are kept as Long whatever number or text form they come in. */
    public static Object normalize(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d+")) {
            return Long.parseLong((String) pk);
        }
        return pk;
    }
}
