// Stand-in for the host platform's data object (kd.bos): property name -> value, typed by its entity type.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.lang.Lang;
import standin.DataStore.Values;
import standin.Entities;

public class DynamicObject extends DataEntityBase implements Serializable {
    private static final long serialVersionUID = 1L;

    static {
        // JSON text of an object is its values: references as nested objects, entries as arrays.
        com.alibaba.fastjson.serializer.SerializeConfig.getGlobalInstance().put(DynamicObject.class,
                (serializer, object, fieldName, fieldType, features) -> serializer.write(((DynamicObject) object).toMap()));
    }

    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private transient Object parent;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject() {
        this(new DynamicObjectType(""));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        state.setType(type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof MulBasedataProp) {
                // a multi-select base data field holds its rows in the host's multi-base-data collection
                values.put(p.getName(), new MulBasedataDynamicObjectCollection(
                        ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), this));
            } else if (p instanceof DynamicCollectionProperty) {
                values.put(p.getName(), new DynamicObjectCollection(
                        ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), this));
            } else if (p instanceof DynamicProperty && !(p instanceof DynamicComplexProperty) && !standin.RefIdProperty.is(p)) {
                values.put(p.getName(), ((DynamicProperty) p).getDefaultValue());
            }
        }
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        if (pk != null) {
            values.put("id", pk);
        }
    }

    /**
     * In this stub, a name that is neither stored nor dotted, and is not found by a case-blind or
     * "_id" lookup, gives null; the platform's object throws for a property its type lacks.
     */
    public Object get(String name) {
        if (values.containsKey(name) || name.indexOf('.') < 0) {
            Object v = values.get(name);
            if (v == null && !values.containsKey(name)) {
                for (Map.Entry<String, Object> e : values.entrySet()) {
                    if (e.getKey().equalsIgnoreCase(name)) {
                        name = e.getKey();
                        v = e.getValue();
                        break;
                    }
                }
                String base = name.endsWith("_id") ? name.substring(0, name.length() - 3) : null;
                if (v == null && base != null && values.containsKey(base)) {
                    // "<reference>_id" reads the id of the reference
                    return Values.plain(values.get(base));
                }
            }
            if (v instanceof String && type != null && type.getProperty(name) instanceof MuliLangTextProp) {
                // a multi-language field's value is its texts by language; a stored plain text is the current language's
                OrmLocaleValue text = new OrmLocaleValue();
                text.put(Lang.get().name(), (String) v);
                return text;
            }
            // a multi-language value is a map of texts by language, not a reference's row
            if (v != null && !(v instanceof DynamicObject) && !(v instanceof DynamicObjectCollection) && !(v instanceof ILocaleString)) {
                // an item class field takes its entity from the field of its row that names it
                IDataEntityProperty p = type.getProperties().get(name);
                String ref = p instanceof ItemClassProp ? getString(((ItemClassProp) p).getTypePropName()) : type.getRefEntity(name);
                if (ref != null || v instanceof Map) {
                    DynamicObject o = Entities.reference(ref, v);
                    if (o != null) {
                        values.put(name, o);
                    }
                    // as on the host, a reference set to an id reads back that id when no row of it is stored (a new bill's lines
                    // given the new head's id); a loaded row's reference to a missing row, and an empty id (0, ""), read empty
                    boolean id = v instanceof Number ? ((Number) v).longValue() != 0 : !"".equals(v);
                    return o == null && id && !getDataEntityState().getFromDatabase() ? v : o;
                }
            }
            return v;
        }
        int dot = name.indexOf('.');
        Object head = get(name.substring(0, dot));
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(name.substring(dot + 1));
        }
        return null;
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    /**
     * This stub stores a value under any name, even one its type lacks; the platform's object
     * throws for such a name.
     */
    public void set(String name, Object value) {
        int dot = name.indexOf('.');
        if (dot > 0 && !values.containsKey(name) && get(name.substring(0, dot)) instanceof DynamicObject) {
            ((DynamicObject) get(name.substring(0, dot))).set(name.substring(dot + 1), value);
            return;
        }
        IDataEntityProperty p = type.getProperties().get(name);
        if (p instanceof standin.RefIdProperty) {
            // the id column of a reference sets the reference by its id
            p = ((standin.RefIdProperty) p).getReference();
            name = p.getName();
        } else if (p != null) {
            name = p.getName();
        }
        if ((p instanceof IntegerProp || p instanceof LongProp)
                && (value instanceof Double || value instanceof Float || value instanceof BigDecimal)) {
            // a whole-number field keeps a number given in a fraction type (a spreadsheet cell's value) as a whole number
            value = p instanceof IntegerProp ? (Object) ((Number) value).intValue() : (Object) ((Number) value).longValue();
        }
        Object old = values.put(name, value);
        if (p != null && !Objects.equals(Values.plain(old), Values.plain(value))) {
            state.markDirty(p);
        }
    }

    /** The properties changed since the object was created or loaded. */
    public List<IDataEntityProperty> getLastDirty() {
        return state.GetDirtyProperties();
    }

    public void set(int index, Object value) {
        set(type.getProperties().get(index).getName(), value);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public String getString(String name) {
        return str(get(name));
    }

    public String getString(int index) {
        return str(get(index));
    }

    public String getString(IDataEntityProperty property) {
        return str(get(property));
    }

    private static String str(Object v) {
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof Date) {
            return Values.formatDate((Date) v);
        }
        return String.valueOf(Values.plain(v));
    }

    public long getLong(String name) {
        return num(get(name)).longValue();
    }

    public long getLong(int index) {
        return num(get(index)).longValue();
    }

    public long getLong(IDataEntityProperty property) {
        return num(get(property)).longValue();
    }

    public int getInt(String name) {
        return num(get(name)).intValue();
    }

    public int getInt(int index) {
        return num(get(index)).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        return num(get(name));
    }

    public BigDecimal getBigDecimal(int index) {
        return num(get(index));
    }

    public BigDecimal getBigDecimal(IDataEntityProperty property) {
        return num(get(property));
    }

    private static BigDecimal num(Object v) {
        BigDecimal n = Values.toNumber(v);
        return n == null ? BigDecimal.ZERO : n;
    }

    public boolean getBoolean(String name) {
        return Values.toBool(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public Date getDate(int index) {
        return Values.toDate(get(index));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObject getDynamicObject(int index) {
        Object v = get(index);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return getDynamicObjectCollection(property.getName());
    }

    /**
     * This stub makes and keeps an empty collection for a missing name instead of throwing, as the
     * platform does for a property its type lacks.
     */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection c = new DynamicObjectCollection(new DynamicObjectType(type.getName() + "." + name), this);
        values.put(name, c);
        return c;
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : str(v));
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperties().containsKey(name);
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public void beginInit() {
        state.setInitializing(true);
    }

    public void endInit() {
        state.setInitializing(false);
    }

    public void refreshDataEntityState() {
        state.setInitializing(false);
    }

    /** The values as plain maps and lists (references that were read as nested maps). */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((k, v) -> {
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).toMap();
            } else if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(row.toMap());
                }
                v = rows;
            }
            map.put(k, v);
        });
        return map;
    }

    /** The raw values by property name (references may still be ids). */
    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
