// Stand-in for the platform's class: a data entity holding its values by property name.
package kd.bos.dataentity.entity;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.servicehelper.DataStore;

public class DynamicObject implements Serializable {
    private transient DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();
    private transient Object parent;

    public DynamicObject() {
        this(new DynamicObjectType(""));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("") : type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** The stand-in's raw values, for the store and the host. */
    public Map<String, Object> values() {
        return values;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(name);
    }

    public Object getPkValue() {
        Object pk = values.get("id");
        return pk == null ? 0L : pk;
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0 && !values.containsKey(name)) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head instanceof DynamicObjectCollection) {
                DynamicObjectCollection col = (DynamicObjectCollection) head;
                return col.isEmpty() ? null : col.get(0).get(rest);
            }
            return null;
        }
        if (values.containsKey(name)) {
            return values.get(name);
        }
        IDataEntityProperty prop = type.getProperty(name);
        if (name.endsWith("_id") && (prop == null || prop instanceof DynamicObjectType.RefIdProperty)) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).getPkValue();
            }
            return type.getProperty(name.substring(0, name.length() - 3)) != null ? 0L : null;
        }
        if (prop instanceof EntryProp || prop instanceof MulBasedataProp) {
            DynamicObjectCollection col = new DynamicObjectCollection(prop instanceof EntryProp
                    ? ((EntryProp) prop).getDynamicCollectionItemPropertyType() : new DynamicObjectType(name), this);
            values.put(name, col);
            return col;
        }
        // A name that is neither stored nor a property of the type gives null here, where the
        // platform's DynamicObject throws for a property its type does not define.
        return prop == null ? null : prop.getDefaultValue();
    }

    public Object get(IDataEntityProperty prop) {
        return get(prop.getName());
    }

    public void set(String name, Object value) {
        if (name.endsWith("_id") && (type.getProperty(name) == null || type.getProperty(name) instanceof DynamicObjectType.RefIdProperty)
                && type.getProperty(name.substring(0, name.length() - 3)) != null) {
            name = name.substring(0, name.length() - 3);
        }
        IDataEntityProperty prop = type.getProperty(name);
        if (prop instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            value = DataStore.get().reference(((BasedataProp) prop).getBaseEntityId(), value);
        } else if (prop instanceof EntryProp || prop instanceof MulBasedataProp) {
            DynamicObjectCollection col = (DynamicObjectCollection) get(name);
            if (value != col) {
                col.clear();
                if (value instanceof Collection) {
                    for (Object o : (Collection<?>) value) {
                        col.add((DynamicObject) o);
                    }
                }
            }
            return;
        } else if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        // A name the type does not define is still stored here, while the platform's DynamicObject
        // rejects setting such a property with an exception.
        values.put(name, convert(prop == null ? null : prop.getFieldType(), value));
    }

    /**
     * As the platform converts a value set into a typed field: an enum gives its name, a text or a
     * number a decimal or a date (text "yyyy-MM-dd", a number milliseconds), a number a text.
     */
    private static Object convert(String fieldType, Object value) {
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if ("decimal".equals(fieldType) && (value instanceof String && !((String) value).isEmpty()
                || value instanceof Number && !(value instanceof BigDecimal))) {
            return new BigDecimal(value.toString());
        }
        if ("decimal".equals(fieldType) && (value == null || "".equals(value))) {
            // a decimal field is never empty: cleared, it holds zero, as the platform's default
            return BigDecimal.ZERO;
        }
        if ("date".equals(fieldType) && value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if ("date".equals(fieldType) && value instanceof String && !((String) value).isEmpty()) {
            try {
                return new SimpleDateFormat(((String) value).length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd")
                        .parse((String) value);
            } catch (ParseException e) {
                throw new IllegalArgumentException("not a date: " + value, e);
            }
        }
        if ("text".equals(fieldType) && value instanceof Number) {
            // a text field holds text: a number set into it is kept as its digits
            return value.toString();
        }
        return value;
    }

    public void set(IDataEntityProperty prop, Object value) {
        set(prop.getName(), value);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && !((String) v).isEmpty()) {
            return Long.parseLong((String) v);
        }
        return 0L;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public Integer getInteger(String name) {
        return getInt(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number || (v instanceof String && !((String) v).isEmpty())) {
            return new BigDecimal(v.toString());
        }
        return BigDecimal.ZERO;
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection col = new DynamicObjectCollection(new DynamicObjectType(name), this);
        if (v instanceof List) {
            for (Object o : new ArrayList<>((List<?>) v)) {
                col.add((DynamicObject) o);
            }
        }
        values.put(name, col);
        return col;
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    /** Java serialization (the page cache's Base64) keeps the type by its name. */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(type.getName());
    }

    /** The type comes back from the metadata by name; entry rows get their entry's item type. */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String name = (String) in.readObject();
        type = name == null || name.isEmpty() || EntityMetadataCache.getFormConfig(name).isEmpty()
                ? new DynamicObjectType(name == null ? "" : name) : EntityMetadataCache.getDataEntityType(name);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            IDataEntityProperty prop = type.getProperty(e.getKey());
            if (e.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection col = (DynamicObjectCollection) e.getValue();
                col.setParent(this);
                if (prop instanceof EntryProp) {
                    DynamicObjectType itemType = ((EntryProp) prop).getDynamicCollectionItemPropertyType();
                    col.setItemType(itemType);
                    for (DynamicObject row : col) {
                        row.type = itemType;
                        row.parent = this;
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
