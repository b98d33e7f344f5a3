// Stand-in for the platform's class: the form's data model. It holds the data entity, knows which
// entry each field lives in, keeps a current row per entry, and fires propertyChanged on a real
// change made outside beginInit/endInit.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.DataStore;

public abstract class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private boolean dataChanged;
    private boolean fromImport;
    private Consumer<PropertyChangedArgs> changeListener = e -> { };
    private Consumer<DynamicObject> rowDefaults = r -> { };

    protected AbstractFormDataModel(MainEntityType type) {
        this.type = type;
        this.dataEntity = new DynamicObject(type);
    }

    /** The host hands the model the plug-ins' propertyChanged. */
    public void setChangeListener(Consumer<PropertyChangedArgs> changeListener) {
        this.changeListener = changeListener;
    }

    /** The host hands the model what gives a new entry row its fields' defaults. */
    public void setRowDefaults(Consumer<DynamicObject> rowDefaults) {
        this.rowDefaults = rowDefaults;
    }

    public void setFromImport(boolean fromImport) {
        this.fromImport = fromImport;
    }

    public boolean isFromImport() {
        return fromImport;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The includeEntry flag is ignored in this stub, which hands back the same object as
     * getDataEntity(); in the platform, passing true asks for the data entity with its entry rows
     * included.
     */
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public IDataEntityProperty getProperty(String key) {
        return type.findProperty(key);
    }

    /** Loads a stored record into the model. */
    public boolean load(Object pk) {
        DynamicObject obj = DataStore.get().load(type.getName(), pk);
        if (obj == null) {
            return false;
        }
        setDataEntity(obj);
        dataChanged = false;
        return true;
    }

    public Object createNewData(Object dataEntity) {
        setDataEntity((DynamicObject) dataEntity);
        dataChanged = false;
        return dataEntity;
    }

    public Object createNewData() {
        return createNewData(new DynamicObject(type));
    }

    // ---- where a field lives ----

    /** The entry that holds a field (null for the header). */
    private String entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (EntityType t : type.getAllEntities().values()) {
            if (t != type && t.getProperty(key) != null) {
                return t.getName();
            }
        }
        return null;
    }

    /** The entry directly above an entry (null when it hangs under the header). */
    private String parentOf(String entry) {
        for (EntityType t : type.getAllEntities().values()) {
            IDataEntityProperty p = t.getProperty(entry);
            if (p instanceof EntryProp) {
                return t == type ? null : t.getName();
            }
        }
        return null;
    }

    /** The rows of an entry under its parent's given row (or current row). */
    private DynamicObjectCollection rows(String entry, int parentRow) {
        String parent = parentOf(entry);
        if (parent == null) {
            return dataEntity.getDynamicObjectCollection(entry);
        }
        int p = parentRow >= 0 ? parentRow : getEntryCurrentRowIndex(parent);
        DynamicObjectCollection parentRows = rows(parent, -1);
        if (p < 0 || p >= parentRows.size()) {
            return new DynamicObjectCollection(entryType(entry), null);
        }
        return parentRows.get(p).getDynamicObjectCollection(entry);
    }

    private DynamicObjectType entryType(String entry) {
        return type.getAllEntities().get(entry);
    }

    private DynamicObject rowObject(String key, int row, int parentRow) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = rows(entry, parentRow);
        int r = row >= 0 ? row : getEntryCurrentRowIndex(entry);
        return r >= 0 && r < rows.size() ? rows.get(r) : null;
    }

    // ---- values ----

    public Object getValue(String key) {
        return getValue(key, -1, -1);
    }

    public Object getValue(String key, int row) {
        return getValue(key, row, -1);
    }

    public Object getValue(String key, int row, int parentRow) {
        DynamicObject obj = rowObject(key, row, parentRow);
        return obj == null ? null : obj.get(key);
    }

    public void setValue(String key, Object value) {
        setValue(key, value, -1, -1);
    }

    public void setValue(String key, Object value, int row) {
        setValue(key, value, row, -1);
    }

    public void setValue(String key, Object value, int row, int parentRow) {
        DynamicObject obj = rowObject(key, row, parentRow);
        if (obj == null) {
            return;
        }
        Object old = obj.get(key);
        obj.set(key, value);
        Object now = obj.get(key);
        if (same(old, now)) {
            return;
        }
        dataChanged = true;
        DynamicProperty own = obj.getDynamicObjectType().getProperty(key);
        if (own != null && own.getOrdinal() >= 0) {
            obj.getDataEntityState().setBizChanged(own.getOrdinal(), true);
        }
        if (initDepth == 0) {
            String entry = entryOf(key);
            int r = entry == null ? 0 : (row >= 0 ? row : getEntryCurrentRowIndex(entry));
            int pr = entry == null || parentOf(entry) == null ? -1 : (parentRow >= 0 ? parentRow : getEntryCurrentRowIndex(parentOf(entry)));
            IDataEntityProperty prop = getProperty(key);
            changeListener.accept(new PropertyChangedArgs(prop, new ChangeData[]{new ChangeData(r, pr, now, old, obj)}));
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    public void beginInit() {
        initDepth++;
    }

    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    public boolean getDataChanged() {
        return dataChanged;
    }

    // ---- entries ----

    public DynamicObjectCollection getEntryEntity(String entry) {
        return rows(entry, -1);
    }

    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = rows(entry, -1);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    public int getEntryRowCount(String entry) {
        return rows(entry, -1).size();
    }

    public int getEntryCurrentRowIndex(String entry) {
        Integer r = currentRows.get(entry);
        if (r == null) {
            return rows(entry, -1).isEmpty() && parentOf(entry) == null ? -1 : 0;
        }
        return r;
    }

    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    public int createNewEntryRow(String entry) {
        return insertEntryRow(entry, -1);
    }

    public int createNewEntryRow(String entry, DynamicObject row) {
        return addEntryRow(entry, -1, row);
    }

    public int insertEntryRow(String entry, int row) {
        return addEntryRow(entry, row, newRow(entry));
    }

    /** A new row of an entry, holding its fields' defaults. */
    private DynamicObject newRow(String entry) {
        DynamicObject obj = new DynamicObject(entryType(entry));
        rowDefaults.accept(obj);
        return obj;
    }

    /** Puts a row at an index of an entry (at its end for an index out of range); it becomes the current row. */
    private int addEntryRow(String entry, int row, DynamicObject obj) {
        DynamicObjectCollection rows = rows(entry, -1);
        int at = row < 0 || row > rows.size() ? rows.size() : row;
        rows.add(at, obj);
        renumber(rows);
        dataChanged = true;
        currentRows.put(entry, at);
        return at;
    }

    public int[] batchCreateNewEntryRow(String entry, int count) {
        int[] created = new int[count];
        for (int i = 0; i < count; i++) {
            created[i] = createNewEntryRow(entry);
        }
        return created;
    }

    public int[] batchCreateNewEntryRow(String entry, TableValueSetter setter) {
        int[] created = new int[setter.getCount()];
        for (int i = 0; i < setter.getCount(); i++) {
            created[i] = createNewEntryRow(entry);
            DynamicObject obj = getEntryRowEntity(entry, created[i]);
            setter.rows().get(i).forEach(obj::set);
        }
        return created;
    }

    /**
     * This stub only removes the row and renumbers seq, firing no row events; the platform's model
     * notifies the plug-ins around a row deletion (beforeDeleteRow and afterDeleteRow), so code
     * that relies on those handlers does not run here.
     */
    public void deleteEntryRow(String entry, int row) {
        DynamicObjectCollection rows = rows(entry, -1);
        if (row >= 0 && row < rows.size()) {
            rows.remove(row);
            renumber(rows);
            dataChanged = true;
        }
    }

    public void deleteEntryRows(String entry, int[] rowIndexes) {
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entry, sorted[i]);
        }
    }

    public void deleteEntryData(String entry) {
        rows(entry, -1).clear();
        dataChanged = true;
    }

    /** Drops entry rows that hold no value other than a new row's defaults. */
    public void clearNoDataRow() {
        for (EntityType t : type.getAllEntities().values()) {
            if (t != type && parentOf(t.getName()) == null) {
                DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(t.getName());
                DynamicObject blank = newRow(t.getName());
                rows.removeIf(r -> r.values().entrySet().stream().allMatch(e -> "seq".equals(e.getKey()) || "id".equals(e.getKey())
                        || e.getValue() == null || "".equals(e.getValue()) || same(e.getValue(), blank.values().get(e.getKey()))));
                renumber(rows);
            }
        }
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).values().put("seq", i + 1);
        }
    }

    /** The host sets no context variable. */
    public Object getContextVariable(String key) {
        return null;
    }
}
