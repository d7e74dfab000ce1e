// Stand-in for the host platform's entity metadata: builds entity types from plain field specs (see DataStore).
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

/**
 * Field spec: "text" | "int" | "long" | "decimal" | "boolean" | "date" | "combo" | "multilang" | "ref:<entity>" |
 * "mulref:<entity>" | "itemclass:<field>" (a reference to the entity that that field of the same row names), or a map {"type": ..., "min": .., "max": .., "items": {"<value>": "<name>"}, "name": "<caption>",
 * "mustInput": true, "default": <value of a new record>}; a map without "type" (or with "_entry") is an entry whose value is the entry's own field specs.
 */
public final class Types {
    private Types() {
    }

    public static MainEntityType build(String name, Map<String, Object> fields) {
        MainEntityType t = new MainEntityType(name);
        fill(t, fields);
        return t;
    }

    private static void fill(EntityType t, Map<String, Object> fields) {
        t.addProperty(id(t instanceof EntryType));
        if (t instanceof EntryType) {
            t.addProperty(prop("seq", "int"));
        }
        fields.forEach((k, spec) -> {
            if (!"id".equals(k) && !k.startsWith("_")) {
                t.addProperty(prop(k, spec));
            }
        });
        // each reference has its id column "<reference>_id" as a simple property of the type, as on the host
        for (IDataEntityProperty p : new ArrayList<>(t.getProperties())) {
            if (p instanceof BasedataProp && !t.getProperties().containsKey(p.getName() + "_id")) {
                t.addProperty(new RefIdProperty((BasedataProp) p));
            }
        }
    }

    private static IDataEntityProperty id(boolean entry) {
        LongProp id = new LongProp();
        id.setName("id");
        return id;
    }

    @SuppressWarnings("unchecked")
    public static DynamicProperty prop(String name, Object spec) {
        Map<String, Object> m = spec instanceof Map ? (Map<String, Object>) spec : null;
        if (m != null && (!m.containsKey("type") || m.containsKey("_entry"))) {
            EntryType et = new EntryType(name);
            fill(et, m);
            EntryProp ep = new EntryProp();
            ep.setName(name);
            ep.setItemType(et);
            return ep;
        }
        String type = String.valueOf(m != null ? m.get("type") : spec);
        DynamicProperty p;
        if (type.startsWith("ref:")) {
            BasedataProp bp = new BasedataProp();
            bp.setBaseEntityId(type.substring(4));
            p = bp;
        } else if (type.startsWith("itemclass:")) {
            ItemClassProp ip = new ItemClassProp();
            ip.setTypePropName(type.substring(10));
            p = ip;
        } else if (type.startsWith("mulref:")) {
            MulBasedataProp mp = new MulBasedataProp();
            mp.setBaseEntityId(type.substring(7));
            DynamicObjectType item = new DynamicObjectType(name);
            item.addProperty(id(true));
            BasedataProp bp = new BasedataProp();
            bp.setName("fbasedataid");
            bp.setBaseEntityId(type.substring(7));
            item.addProperty(bp);
            item.addProperty(prop("fbasedataid_id", "long"));
            mp.setItemType(item);
            p = mp;
        } else {
            switch (type) {
                case "int":
                case "integer":
                    p = new IntegerProp();
                    break;
                case "long":
                    p = new LongProp();
                    break;
                case "decimal":
                case "amount":
                    DecimalProp dp = new DecimalProp();
                    if (m != null && m.get("min") != null) {
                        dp.setMin(new BigDecimal(m.get("min").toString()));
                    }
                    if (m != null && m.get("max") != null) {
                        dp.setMax(new BigDecimal(m.get("max").toString()));
                    }
                    p = dp;
                    break;
                case "boolean":
                case "checkbox":
                    p = new BooleanProp();
                    break;
                case "date":
                case "datetime":
                    p = new DateTimeProp();
                    break;
                case "combo":
                    ComboProp cp = new ComboProp();
                    if (m != null && m.get("items") instanceof Map) {
                        ((Map<String, Object>) m.get("items")).forEach((v, n) ->
                                cp.getComboItems().add(new ValueMapItem(null, v, new LocaleString(String.valueOf(n)))));
                    }
                    p = cp;
                    break;
                case "multilang":
                    p = new MuliLangTextProp();
                    break;
                default:
                    p = new TextProp();
            }
        }
        p.setName(name);
        if (m != null && m.get("default") != null && p instanceof DynamicSimpleProperty) {
            ((DynamicSimpleProperty) p).setDefaultValue(m.get("default"));
        }
        if (m != null && m.get("name") != null) {
            p.setDisplayName(new LocaleString(String.valueOf(m.get("name"))));
        }
        if (m != null && m.get("mustInput") != null) {
            boolean must = DataStore.Values.toBool(m.get("mustInput"));
            if (p instanceof FieldProp) {
                ((FieldProp) p).setMustInput(must);
            } else if (p instanceof BasedataProp) {
                ((BasedataProp) p).setMustInput(must);
            }
        }
        return p;
    }

    /** A stored value in the Java type of the property (ids as Long, decimals as BigDecimal, dates as Date). */
    public static Object convert(IDataEntityProperty p, Object v) {
        if (v == null || p == null || RefIdProperty.is(p)) {
            return v;
        }
        if (p instanceof MuliLangTextProp && v instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, String> texts = (Map<String, String>) v;
            return LocaleString.fromMap(texts);
        }
        if (p instanceof DynamicComplexProperty) {
            return v instanceof Number ? (Object) ((Number) v).longValue() : v;
        }
        Class<?> c = p.getPropertyType();
        if (c == Long.class) {
            BigDecimal n = DataStore.Values.toNumber(v);
            return n == null ? v : (Object) n.longValue();
        }
        if (c == Integer.class) {
            BigDecimal n = DataStore.Values.toNumber(v);
            return n == null ? v : (Object) n.intValue();
        }
        if (c == BigDecimal.class) {
            BigDecimal n = DataStore.Values.toNumber(v);
            return n == null ? v : n;
        }
        if (c == Boolean.class) {
            return DataStore.Values.toBool(v);
        }
        if (c == Date.class) {
            Date d = DataStore.Values.toDate(v);
            return d == null ? v : d;
        }
        if (c == String.class && !(v instanceof String) && !(v instanceof Map)) {
            return String.valueOf(v);
        }
        return v;
    }
}
