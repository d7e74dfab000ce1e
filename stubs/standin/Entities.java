// Stand-in for the host platform's object-relational mapping: store rows <-> DynamicObject (see DataStore).
package standin;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.MulBasedataProp;

public final class Entities {
    private Entities() {
    }

    /** The full object of a stored row, or null when there is no row with that id. */
    public static DynamicObject load(String entity, Object id) {
        Map<String, Object> row = DataStore.get().row(entity, DataStore.Values.plain(id));
        return row == null ? null : toObject(DataStore.get().entityType(entity), row, null);
    }

    /** A new object of the entity, as the host makes one: its fields hold the defaults that the entity's layout declares. */
    public static DynamicObject newObject(String entity) {
        DynamicObject o = new DynamicObject(DataStore.get().entityType(entity));
        FormLayout layout = FormLayout.load(entity);
        if (entity.equals(layout.entity())) {
            layout.defaults().forEach((f, v) -> o.getValues().put(f, Types.convert(o.getDataEntityType().getProperty(f), v)));
        }
        return o;
    }

    /** The object a reference value (an id or a nested {id, number, name}) points to. */
    public static DynamicObject reference(String entity, Object value) {
        if (entity != null && !entity.isEmpty() && DataStore.get().hasEntity(entity)) {
            DynamicObject o = load(entity, value);
            if (o != null || !(value instanceof Map)) {
                return o;
            }
        }
        if (value instanceof Map) {
            DynamicObjectType t = entity != null && !entity.isEmpty() ? DataStore.get().entityType(entity) : new DynamicObjectType(entity);
            return toObject(t, DataStore.castMap(value), null);
        }
        return null;
    }

    public static DynamicObject toObject(DynamicObjectType type, Map<String, Object> row, Object parent) {
        DynamicObject o = new DynamicObject(type);
        o.setParent(parent);
        o.getDataEntityState().setFromDatabase(true);
        row.forEach((k, v) -> {
            IDataEntityProperty p = type.getProperties().get(k);
            if (v instanceof List) {
                DynamicObjectType itemType = p instanceof DynamicCollectionProperty
                        ? ((DynamicCollectionProperty) p).getItemType() : new DynamicObjectType(k);
                DynamicObjectCollection rows = p instanceof MulBasedataProp
                        ? new MulBasedataDynamicObjectCollection(itemType, o)
                        : new DynamicObjectCollection(itemType, o);
                for (Object item : (List<?>) v) {
                    if (item instanceof Map) {
                        rows.add(toObject(itemType, DataStore.castMap(item), o));
                    } else {
                        DynamicObject ref = new DynamicObject(itemType);
                        ref.setParent(o);
                        ref.set("fbasedataid", item);
                        ref.set("fbasedataid_id", item);
                        rows.add(ref);
                    }
                }
                o.getValues().put(k, rows);
            } else {
                o.getValues().put(k, Types.convert(p, v));
            }
        });
        return o;
    }

    /** The stored form of an object: references as ids, entries as lists of rows, dates as text. */
    public static Map<String, Object> toRow(DynamicObject o) {
        Map<String, Object> row = new LinkedHashMap<>();
        o.getValues().forEach((k, v) -> row.put(k, v instanceof String ? reference(o, k, (String) v) : plain(v)));
        return row;
    }

    /** A reference field given the text of an id holds the id of the row it names (a text that names no row stays). */
    private static Object reference(DynamicObject o, String field, String v) {
        String entity = o.getDataEntityType().getRefEntity(field);
        Map<String, Object> row = entity == null ? null : DataStore.get().row(entity, v);
        return row == null ? v : row.get("id");
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObjectCollection) {
            List<Object> list = new ArrayList<>();
            for (DynamicObject item : (DynamicObjectCollection) v) {
                Map<String, Object> r = toRow(item);
                boolean mulRef = r.containsKey("fbasedataid") && (r.get("id") == null || Long.valueOf(0L).equals(r.get("id")));
                list.add(mulRef ? r.get("fbasedataid") : r);
            }
            return list;
        }
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            String entity = ref.getDataEntityType().getName();
            // a reference to an entity the store does not hold keeps its fields, as loaded
            return entity == null || entity.isEmpty() || !DataStore.get().hasEntity(entity) && ref.getValues().size() > 1
                    ? toRow(ref) : ref.getPkValue();
        }
        if (v instanceof Date) {
            return DataStore.Values.formatDate((Date) v);
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).size() > 1 ? new LinkedHashMap<>((ILocaleString) v) : v.toString();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        return v;
    }

    /** Gives the object (and its entry rows) ids where they have none and writes it into its entity's rows. */
    public static void save(DynamicObject o) {
        assignIds(o);
        write(o, DataStore.get().row(o.getDataEntityType().getName(), o.getPkValue()), (k, v) -> k.indexOf('.') < 0);
    }

    /**
     * Writes the properties the object carries over its stored row: all of a loaded object's; of an object built new, its
     * id, the properties set on it and the entries it fills. Other fields keep their stored values.
     */
    public static void update(DynamicObject o) {
        Map<String, Object> stored = DataStore.get().row(o.getDataEntityType().getName(), o.getPkValue());
        if (o.getDataEntityState().getFromDatabase() || stored == null) {
            save(o);
            return;
        }
        assignIds(o);
        write(o, stored, (k, v) -> {
            IDataEntityProperty p = o.getDataEntityType().getProperties().get(k);
            return k.equals("id") || p != null && o.getLastDirty().contains(p) || v instanceof List && !((List<?>) v).isEmpty();
        });
    }

    /** Writes the object's fields that keep accepts over its stored row (or none); the other fields keep their stored values. */
    private static void write(DynamicObject o, Map<String, Object> stored, BiPredicate<String, Object> keep) {
        Map<String, Object> row = new LinkedHashMap<>();
        if (stored != null) {
            row.putAll(stored);
        }
        toRow(o).forEach((k, v) -> {
            if (keep.test(k, v)) {
                row.put(k, v);
            }
        });
        DataStore.get().put(o.getDataEntityType().getName(), row);
    }

    public static void assignIds(DynamicObject o) {
        Object pk = o.getPkValue();
        if (pk == null || DataStore.Values.toNumber(pk) != null && DataStore.Values.toNumber(pk).signum() == 0) {
            o.getValues().put("id", DataStore.get().newId());
        }
        for (Object v : o.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject item : (DynamicObjectCollection) v) {
                    if (!item.getValues().containsKey("fbasedataid")) {
                        assignIds(item);
                        if (item.getDataEntityType().getProperties().containsKey("seq") && item.getInt("seq") == 0) {
                            item.set("seq", seq);
                        }
                    }
                    seq++;
                }
            }
        }
    }
}
