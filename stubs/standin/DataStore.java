// Stand-in for the host platform's business database: one in-memory store of entity rows loaded from a JSON file.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.entity.MainEntityType;

/*
 * Data file (JSON), all sections but the entities optional:
 * {
 *   "<entity>": [ {"id": 1, "number": "M1", "name": "...",
 *                  "model": 1                       reference: an id ...
 *                  "parent": {"id": 3, "number": "X"}  ... or a nested {id, number, name}
 *                  "entryentity": [ {"id": 11, "seq": 1, "currency": 7}, ... ]   entry rows (child rows)
 *                  "users": [5, 6]                  multi-value reference (ids) }, ... ],
 *   "_types": { "<entity>": { "<field>": "text|int|long|decimal|boolean|date|combo|ref:<entity>|mulref:<entity>",
 *                             "<field>": {"type": "decimal", "min": 0, "max": 10},
 *                             "<entry>": { <fields of the entry rows> } } },
 *   "_tables": { "<entity>" | "<entity>.<entry>": "<sql table name>" }      see kd.bos.db.DB
 *              { "<entity>[.<entry>]:<field>": "<sql column name>" }   a field kept under another column
 *   "_context": {
 *       "userId": 1, "userName": "admin", "orgId": 100, "accountId": "acc", "tenantId": "t", "lang": "zh_CN",
 *       "config": { "<key>": "<value>" },                       ConfigurationUtil
 *       "apps":   { "<app number>": {"id": "...", "cloudId": "..."} },   AppMetadataCache (default id = number)
 *       "permissions": {
 *           "superUsers": [1],                                  PermissionServiceHelper.isSuperUser; pass every check
 *           "grants": [ {"userId": 2, "dimType": "bcm_model", "dimId": 10, "app": "cm",
 *                        "entity": "bcm_model", "perm": "<perm item id>"} ]   a left-out key matches anything
 *       },
 *       "appParams": {"<appId>": {k: v}}, "versions": {"<product>": "<version>"}, "domainContextUrl": "...",
 *       "now": "2024-01-31 10:00:00" (TimeServiceHelper's clock; the machine clock when absent),
 *       "sessionId", "loginIP", "traceId", "client"   (other session facts)
 *   },
 *   "_same": { "<entity>": "<entity it shares its rows with>" }   two entities over one table (e.g. two forms of one bill)
 * }
 * "_types.<entity>" may also hold "_operations": {"save": "<key>"} and "_billNo": "<field>".
 * Host services keep their rows in entities too: bos_user (users), bos_coderule (numbering rules), bos_attachment,
 * bos_usersetting (user settings), bos_log_operation (operation log), bos_org_structure (organisation views).
 * A field's referenced entity: "_types" ref/mulref; else "parent" -> the same entity; else the entity "bcm_<field>",
 * "bd_<field>" or "bos_<field>" when the store has it. An untyped whole number is an int, or a long (an id) in a field
 * "...id" or named after a dimension of bcm_dimension (the member's id).  Dates are kept as "yyyy-MM-dd HH:mm:ss" strings.
 * DataStore.get() is the current store (empty until load); saves, deletes and log rows go into it and are listed
 * by changes() for the start to print; save(path) writes it back.
 */
public class DataStore {

    private static volatile DataStore current = new DataStore(new JSONObject());

    private final JSONObject root;
    private final Map<String, MainEntityType> types = new LinkedHashMap<>();
    private final AtomicLong ids = new AtomicLong(100000L);
    private final List<String> changes = new ArrayList<>();
    private final Map<String, Object[]> index = new ConcurrentHashMap<>();
    private long version;

    private DataStore(JSONObject root) {
        this.root = root;
        shareRows();
        for (String key : root.keySet()) {
            if (!key.startsWith("_") && root.get(key) instanceof JSONArray) {
                for (Object o : root.getJSONArray(key)) {
                    maxId(o);
                }
            }
        }
    }

    /** Entities of "_same" get the very row list of the entity they share a table with. */
    private void shareRows() {
        JSONObject same = root.getJSONObject("_same");
        if (same != null) {
            same.forEach((alias, target) -> root.put(alias, rows(target.toString())));
        }
    }

    private void maxId(Object o) {
        if (o instanceof Map) {
            for (Object v : ((Map<?, ?>) o).values()) {
                if (v instanceof List) {
                    ((List<?>) v).forEach(this::maxId);
                }
            }
            Object id = ((Map<?, ?>) o).get("id");
            if (id instanceof Number && ((Number) id).longValue() >= ids.get()) {
                ids.set(((Number) id).longValue() + 1);
            }
        }
    }

    public static DataStore load(String path) {
        try {
            String text = new String(Files.readAllBytes(Path.of(path)), StandardCharsets.UTF_8);
            current = new DataStore(JSON.parseObject(text, Feature.OrderedField));
            return current;
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read data file " + path, e);
        }
    }

    public static DataStore get() {
        return current;
    }

    public synchronized void save(String path) {
        try {
            Files.write(Path.of(path), JSON.toJSONString(root, true).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot write data file " + path, e);
        }
    }

    /** Session facts (user, org, permissions, config); never null. */
    public JSONObject context() {
        JSONObject ctx = root.getJSONObject("_context");
        if (ctx == null) {
            ctx = new JSONObject(true);
            root.put("_context", ctx);
        }
        return ctx;
    }

    public boolean hasEntity(String entity) {
        return root.get(entity) instanceof JSONArray;
    }

    /** Entities named in "_types". */
    public List<String> declaredEntities() {
        JSONObject t = root.getJSONObject("_types");
        return t == null ? new ArrayList<>() : new ArrayList<>(t.keySet());
    }

    public List<String> entities() {
        List<String> list = new ArrayList<>();
        root.forEach((k, v) -> {
            if (!k.startsWith("_") && v instanceof JSONArray) {
                list.add(k);
            }
        });
        return list;
    }

    /** The live rows of an entity (created empty on first use). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public synchronized List<Map<String, Object>> rows(String entity) {
        JSONArray rows = root.getJSONArray(entity);
        if (rows == null) {
            rows = new JSONArray();
            root.put(entity, rows);
        }
        return (List) rows;
    }

    public Map<String, Object> row(String entity, Object id) {
        if (id instanceof Map) {
            id = ((Map<?, ?>) id).get("id");
        }
        if (id == null || !hasEntity(entity)) {
            return null;
        }
        List<Map<String, Object>> rows = rows(entity);
        Object[] idx = index.get(entity);
        if (idx == null || (Long) idx[0] != version || (Integer) idx[1] != rows.size()) {
            Map<Object, Map<String, Object>> byId = new HashMap<>();
            for (Map<String, Object> r : rows) {
                byId.putIfAbsent(idKey(r.get("id")), r);
            }
            idx = new Object[] {version, rows.size(), byId};
            index.put(entity, idx);
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> r = ((Map<Object, Map<String, Object>>) idx[2]).get(idKey(id));
        return r != null && Values.equal(r.get("id"), id) ? r : null;
    }

    private static Object idKey(Object id) {
        BigDecimal n = Values.toNumber(id);
        return n != null ? (Object) n.stripTrailingZeros().toPlainString() : String.valueOf(id);
    }

    /** Inserts the row, or replaces the row with the same id (a row without id replaces only itself). */
    public synchronized void put(String entity, Map<String, Object> row) {
        List<Map<String, Object>> rows = rows(entity);
        Object id = row.get("id");
        for (int i = 0; i < rows.size(); i++) {
            if (id == null ? rows.get(i) == row : Values.equal(rows.get(i).get("id"), id)) {
                rows.set(i, row);
                change("update " + entity + " " + JSON.toJSONString(row));
                return;
            }
        }
        rows.add(row);
        MainEntityType type = types.get(entity);
        if (type != null && !row.keySet().stream().allMatch(k -> type.getProperties().containsKey(k)
                && !RefIdProperty.is(type.getProperties().get(k)))) {
            types.remove(entity);
        }
        change("insert " + entity + " " + JSON.toJSONString(row));
    }

    public synchronized boolean remove(String entity, Object id) {
        Map<String, Object> row = row(entity, id);
        if (row == null) {
            return false;
        }
        rows(entity).remove(row);
        change("delete " + entity + " " + id);
        return true;
    }

    public synchronized void change(String what) {
        changes.add(what);
        version++;
    }

    /** What was written since loading, one line per insert/update/delete. */
    public List<String> changes() {
        return changes;
    }

    public long version() {
        return version;
    }

    /** A deep copy of all data, for {@link #restore} (transactions roll back with it). */
    public synchronized Object snapshot() {
        return JSON.parseObject(root.toJSONString(), Feature.OrderedField);
    }

    public synchronized void restore(Object snapshot) {
        root.clear();
        root.putAll((JSONObject) snapshot);
        shareRows();
        types.clear();
        change("rollback");
    }

    public long newId() {
        return ids.getAndIncrement();
    }

    public Object tableSpec(String key) {
        JSONObject t = root.getJSONObject("_tables");
        return t == null ? null : t.get(key);
    }

    /** Field spec of "_types" for an entity ("bcm_x") or its entry ("bcm_x.entryentity"). */
    public Object fieldSpec(String entity, String field) {
        JSONObject t = root.getJSONObject("_types");
        if (t == null) {
            return null;
        }
        String[] parts = entity.split("\\.");
        Object spec = t.get(parts[0]);
        for (int i = 1; i < parts.length && spec instanceof Map; i++) {
            spec = ((Map<?, ?>) spec).get(parts[i]);
        }
        return spec instanceof Map ? ((Map<?, ?>) spec).get(field) : null;
    }

    /** The entity a reference field points to, or null when the field is no reference. */
    public String refEntity(String entity, String field) {
        Object spec = fieldSpec(entity, field);
        String type = spec instanceof Map ? String.valueOf(((Map<?, ?>) spec).get("type")) : spec instanceof String ? (String) spec : null;
        if (type != null) {
            return type.startsWith("ref:") ? type.substring(4) : type.startsWith("mulref:") ? type.substring(7) : null;
        }
        if ("parent".equals(field)) {
            return entity.contains(".") ? null : entity;
        }
        for (String p : new String[] {"bcm_", "bd_", "bos_", ""}) {
            if (hasEntity(p + field)) {
                return p + field;
            }
        }
        return null;
    }

    /** The entity's type: fields from "_types" and from the keys and values of its rows. */
    public synchronized MainEntityType entityType(String entity) {
        return types.computeIfAbsent(entity, e -> {
            Map<String, Object> fields = new LinkedHashMap<>();
            JSONObject t = root.getJSONObject("_types");
            if (t != null && t.get(e) instanceof Map) {
                fields.putAll(t.getJSONObject(e));
            }
            if (hasEntity(e)) {
                for (Map<String, Object> r : rows(e)) {
                    inferFields(e, r, fields);
                }
            }
            return Types.build(e, fields);
        });
    }

    private void inferFields(String entity, Map<String, Object> row, Map<String, Object> fields) {
        row.forEach((k, v) -> {
            Object known = fields.get(k);
            if (v instanceof List && !((List<?>) v).isEmpty() && ((List<?>) v).get(0) instanceof Map) {
                Map<String, Object> sub = known instanceof Map && !((Map<?, ?>) known).containsKey("type")
                        ? castMap(known) : new LinkedHashMap<>();
                for (Object item : (List<?>) v) {
                    inferFields(entity + "." + k, castMap(item), sub);
                }
                fields.put(k, sub);
            } else if (known == null && v != null) {
                fields.put(k, inferType(entity, k, v));
            }
        });
    }

    private String inferType(String entity, String field, Object v) {
        String ref = refEntity(entity, field);
        if (v instanceof List) {
            return ref != null ? "mulref:" + ref : "text";
        }
        if (v instanceof Map && !((Map<?, ?>) v).containsKey("id")
                && ((Map<?, ?>) v).keySet().stream().allMatch(k -> String.valueOf(k).matches("[a-z]{2}_[A-Z]{2}"))) {
            return "multilang";
        }
        if (ref != null || v instanceof Map) {
            return "ref:" + (ref == null ? "" : ref);
        }
        if (v instanceof Boolean) {
            return "boolean";
        }
        if (v instanceof Integer) {
            // an id is long: an "...id" field's, and a dimension-named field's (the id of the member it refers to)
            boolean member = hasEntity("bcm_dimension")
                    && rows("bcm_dimension").stream().anyMatch(d -> field.equalsIgnoreCase(String.valueOf(d.get("number"))));
            return field.endsWith("id") || member ? "long" : "int";
        }
        if (v instanceof Long) {
            return "long";
        }
        if (v instanceof Number) {
            return "decimal";
        }
        return "text";
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> castMap(Object o) {
        return (Map<String, Object>) o;
    }

    /** Helpers for loose value comparison and conversion shared by the data services. */
    public static final class Values {
        private Values() {
        }

        public static boolean equal(Object a, Object b) {
            if (a == null || b == null) {
                return a == b;
            }
            return compare(a, b) == 0;
        }

        public static Object plain(Object v) {
            if (v instanceof DynamicObject) {
                return ((DynamicObject) v).getPkValue();
            }
            if (v instanceof Map && ((Map<?, ?>) v).containsKey("id")) {
                return ((Map<?, ?>) v).get("id");
            }
            if (v instanceof Enum) {
                return ((Enum<?>) v).name();
            }
            if (v instanceof Character) {
                return v.toString();
            }
            if (v instanceof ILocaleString) {
                return v.toString();
            }
            return v;
        }

        public static int compare(Object a, Object b) {
            a = plain(a);
            b = plain(b);
            if (a instanceof Boolean || b instanceof Boolean) {
                return Boolean.compare(toBool(a), toBool(b));
            }
            if (a instanceof Date || b instanceof Date || a instanceof Temporal) {
                Date da = toDate(a);
                Date db = toDate(b);
                if (da != null && db != null) {
                    return da.compareTo(db);
                }
            }
            BigDecimal na = toNumber(a);
            BigDecimal nb = toNumber(b);
            if (na != null && nb != null && (a instanceof Number || b instanceof Number)) {
                return na.compareTo(nb);
            }
            return String.valueOf(a).compareTo(String.valueOf(b));
        }

        public static boolean toBool(Object v) {
            v = plain(v);
            if (v instanceof Boolean) {
                return (Boolean) v;
            }
            if (v instanceof Number) {
                return ((Number) v).intValue() != 0;
            }
            return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
        }

        public static BigDecimal toNumber(Object v) {
            v = plain(v);
            if (v instanceof BigDecimal) {
                return (BigDecimal) v;
            }
            if (v instanceof Number) {
                return new BigDecimal(v.toString());
            }
            if (v instanceof Boolean) {
                return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
            }
            if (v instanceof Date) {
                return BigDecimal.valueOf(((Date) v).getTime());
            }
            if (v instanceof String) {
                try {
                    return new BigDecimal(((String) v).trim());
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            return null;
        }

        public static Date toDate(Object v) {
            v = plain(v);
            if (v instanceof Date) {
                return (Date) v;
            }
            if (v instanceof Number) {
                return new Date(((Number) v).longValue());
            }
            if (v instanceof LocalDate) {
                return java.sql.Date.valueOf((LocalDate) v);
            }
            if (v instanceof LocalDateTime) {
                return Timestamp.valueOf((LocalDateTime) v);
            }
            if (v instanceof String && !((String) v).isBlank()) {
                String s = ((String) v).trim().replace('T', ' ');
                for (String f : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"}) {
                    if (s.length() >= f.length() - 2 && s.length() <= f.length() + 4) {
                        try {
                            return new SimpleDateFormat(f).parse(s);
                        } catch (ParseException ignored) {
                            // try the next pattern
                        }
                    }
                }
            }
            return null;
        }

        public static String formatDate(Date d) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
        }
    }
}
