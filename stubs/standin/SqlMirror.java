// Stand-in for the host platform's relational database: an embedded H2 that mirrors the data store (see kd.bos.db.DB).
package standin;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

/**
 * Tables: entity "bcm_x" -> "t_bcm_x", its entry "entryentity" -> "t_bcm_x_entryentity", its multi-value field
 * "users" -> "t_bcm_x_users" (or the name "_tables" gives for "bcm_x" / "bcm_x.entryentity"). Columns: "fid" = id;
 * field "number" -> "fnumber"; reference "model" -> "fmodelid" (the id); or the column "_tables" gives for
 * "bcm_x:number" / "bcm_x.entryentity:number"; booleans as '1'/'0'; dates as timestamps.
 * Entry tables: "fentryid" = row id, "fid" = owner id, "fseq" = seq; multi-value tables: "fpkid", "fid",
 * "fbasedataid". Tables are rebuilt from the store when it changed; after insert/update/delete on a mirrored
 * table the store takes the table's rows back.
 */
public final class SqlMirror {
    private static final Pattern WRITE = Pattern.compile("(?i)\\b(?:update|insert\\s+into|delete\\s+from|delete|merge\\s+into|truncate\\s+table)\\s+([a-z0-9_.]+)");

    private static Connection conn;
    private static DataStore syncedStore;
    private static long syncedVersion = -1;
    /** table -> {entity, entry or null, kind}; kind: "main", "entry", "mulref". */
    private static final Map<String, String[]> TABLES = new LinkedHashMap<>();
    /** table -> column -> field ("id", "#parent", or field name with "@ref", "@bool", "@date" suffix). */
    private static final Map<String, Map<String, String>> COLUMNS = new HashMap<>();

    private SqlMirror() {
    }

    public static synchronized Connection connection() {
        try {
            if (conn == null) {
                // The database is held in memory only, and DB_CLOSE_DELAY=-1 keeps it open until
                // the JVM exits, so unlike the host's database nothing written here outlasts the
                // process.
                conn = DriverManager.getConnection("jdbc:h2:mem:kdstandin;DB_CLOSE_DELAY=-1");
            }
            DataStore store = DataStore.get();
            if (syncedStore != null && store != syncedStore) {
                // a store loaded anew is a new database: the tables the code made on the one before go too
                try (Statement st = conn.createStatement()) {
                    // Unlike the host's database, whose schema does not depend on which data was
                    // loaded, switching to another store instance drops every table, index and
                    // constraint here, including any the running code created with its own DDL.
                    st.execute("DROP ALL OBJECTS");
                }
            }
            if (store != syncedStore || store.version() != syncedVersion) {
                rebuild(store);
            }
            return conn;
        } catch (SQLException e) {
            throw new IllegalStateException("embedded database: " + e.getMessage(), e);
        }
    }

    /** Runs a statement; after a write on mirrored tables the store takes their rows back. Returns the row count. */
    public static synchronized int execute(String sql, Object[] params) {
        sql = ksqlGuard(sql);
        if (sql == null) {
            return 0;
        }
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            int n = ps.execute() ? 0 : ps.getUpdateCount();
            readBack(sql);
            return n;
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + e.getMessage() + " [" + sql + "]", e);
        }
    }

    private static final Pattern KSQL_GUARD = Pattern.compile(
            "(?is)^\\s*IF\\s+NOT\\s+EXISTS\\s*\\(\\s*SELECT\\s+1\\s+FROM\\s+(KSQL_USERTABLES|KSQL_INDEXES)\\s+WHERE\\s+"
                    + "(KSQL_TABNAME|KSQL_INDNAME)\\s*=\\s*'([^']*)'\\s*\\)\\s*(.*?);?\\s*$");

    /**
     * The host's SQL dialect guards a statement with "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME =
     * 't') ..." (or KSQL_INDEXES / KSQL_INDNAME for an index or key): the statement runs only when the table (index)
     * is not there yet; null when it is skipped. Other statements are returned as they are.
     */
    private static String ksqlGuard(String sql) {
        Matcher m = KSQL_GUARD.matcher(sql);
        if (!m.matches()) {
            return sql;
        }
        String name = m.group(3).toUpperCase(Locale.ROOT);
        String probe = "KSQL_USERTABLES".equalsIgnoreCase(m.group(1))
                ? "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = ?"
                : "SELECT COUNT(*) FROM INFORMATION_SCHEMA.INDEXES WHERE UPPER(INDEX_NAME) = ?";
        try (PreparedStatement ps = connection().prepareStatement(probe)) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                if (rs.getInt(1) > 0) {
                    return null;
                }
            }
            if (!"KSQL_USERTABLES".equalsIgnoreCase(m.group(1))) {
                try (PreparedStatement ps2 = connection().prepareStatement(
                        "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE UPPER(CONSTRAINT_NAME) = ?")) {
                    ps2.setString(1, name);
                    try (ResultSet rs = ps2.executeQuery()) {
                        rs.next();
                        if (rs.getInt(1) > 0) {
                            return null;
                        }
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + e.getMessage() + " [" + probe + "]", e);
        }
        return m.group(4);
    }

    private static final Pattern KSQL_TOP = Pattern.compile(
            "(?is)^\\s*select\\s+top\\s+(\\d+)\\s*,\\s*(\\d+)\\s+(.*?);?\\s*$");

    /**
     * The host's SQL dialect pages a query with "SELECT TOP <count>,<start> ...": the same query with LIMIT and OFFSET.
     * Other statements are returned as they are.
     */
    public static String ksqlTop(String sql) {
        Matcher m = KSQL_TOP.matcher(sql);
        return m.matches() ? "select " + m.group(3) + " limit " + m.group(1) + " offset " + m.group(2) : sql;
    }

    public static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            if (p instanceof Boolean) {
                p = (Boolean) p ? "1" : "0";
            } else if (p instanceof Date && !(p instanceof Timestamp)) {
                p = new Timestamp(((Date) p).getTime());
            } else if (p instanceof SqlParameter) {
                p = ((SqlParameter) p).getValue();
            } else {
                p = DataStore.Values.plain(p);
            }
            ps.setObject(i + 1, p);
        }
    }

    private static void rebuild(DataStore store) throws SQLException {
        try (Statement st = conn.createStatement()) {
            for (String t : TABLES.keySet()) {
                st.execute("DROP TABLE IF EXISTS " + t);
            }
        }
        TABLES.clear();
        COLUMNS.clear();
        for (String entity : store.entities()) {
            List<Map<String, Object>> main = new ArrayList<>();
            Map<String, List<Map<String, Object>>> subs = new LinkedHashMap<>();
            for (Map<String, Object> row : store.rows(entity)) {
                Map<String, Object> r = new LinkedHashMap<>();
                row.forEach((k, v) -> {
                    if (v instanceof List) {
                        int seq = 1;
                        for (Object item : (List<?>) v) {
                            Map<String, Object> s = new LinkedHashMap<>();
                            s.put("#parent", row.get("id"));
                            if (item instanceof Map) {
                                s.put("seq", seq);
                                s.putAll(DataStore.castMap(item));
                            } else {
                                s.put("#pk", store.newId());
                                s.put("fbasedataid", item);
                            }
                            seq++;
                            subs.computeIfAbsent(k, x -> new ArrayList<>()).add(s);
                        }
                    } else {
                        r.put(k, v);
                    }
                });
                main.add(r);
            }
            createTable(store, tableName(store, entity, null), entity, null, main, null);
            for (Map.Entry<String, List<Map<String, Object>>> e : subs.entrySet()) {
                createTable(store, tableName(store, entity, e.getKey()), entity, e.getKey(), e.getValue(), null);
            }
        }
        // entities declared in "_types" without rows get empty tables with the declared columns
        for (String entity : store.declaredEntities()) {
            if (!store.hasEntity(entity)) {
                MainEntityType type = store.entityType(entity);
                createTable(store, tableName(store, entity, null), entity, null, new ArrayList<>(), sample(type));
                for (IDataEntityProperty p : type.getProperties()) {
                    if (p instanceof EntryProp) {
                        Map<String, Object> seed = sample(((EntryProp) p).getItemType());
                        seed.put("#parent", 0L);
                        createTable(store, tableName(store, entity, p.getName()), entity, p.getName(), new ArrayList<>(), seed);
                    }
                }
            }
        }
        syncedStore = store;
        syncedVersion = store.version();
    }

    public static String tableName(DataStore store, String entity, String entry) {
        Object t = store.tableSpec(entry == null ? entity : entity + "." + entry);
        return (t != null ? t.toString() : "t_" + entity + (entry == null ? "" : "_" + entry)).toLowerCase(Locale.ROOT);
    }

    /** A row of typed placeholder values, one per declared field, that gives an empty table its columns. */
    private static Map<String, Object> sample(DynamicObjectType type) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (IDataEntityProperty p : type.getProperties()) {
            Class<?> c = p.getPropertyType();
            if (p instanceof DynamicCollectionProperty || RefIdProperty.is(p)) {
                continue;
            }
            row.put(p.getName(), p instanceof DynamicComplexProperty ? Map.of("id", 0L)
                    : c == Long.class || c == Integer.class ? (Object) 0L : c == BigDecimal.class ? new BigDecimal("0.5")
                    : c == Boolean.class ? Boolean.FALSE : c == Date.class ? "2000-01-01" : "");
        }
        return row;
    }

    private static void createTable(DataStore store, String table, String entity, String entry, List<Map<String, Object>> rows,
            Map<String, Object> seed) throws SQLException {
        boolean mul = !rows.isEmpty() && rows.get(0).containsKey("#pk");
        String owner = entry == null ? entity : entity + "." + entry;
        Map<String, String> cols = new LinkedHashMap<>();
        Map<String, String> types = new LinkedHashMap<>();
        List<Map<String, Object>> typing = new ArrayList<>(rows);
        if (seed != null) {
            typing.add(seed);
        }
        for (Map<String, Object> r : typing) {
            for (Map.Entry<String, Object> e : r.entrySet()) {
                String k = e.getKey();
                if (e.getValue() instanceof List) {
                    continue;
                }
                String col;
                String field;
                if ("#parent".equals(k)) {
                    col = "fid";
                    field = k;
                } else if ("#pk".equals(k)) {
                    col = "fpkid";
                    field = k;
                } else if ("id".equals(k)) {
                    col = entry == null ? "fid" : "fentryid";
                    field = "id";
                } else if ("fbasedataid".equals(k) && mul) {
                    col = "fbasedataid";
                    field = k;
                } else if (store.refEntity(owner, k) != null || e.getValue() instanceof Map) {
                    Object column = store.tableSpec(owner + ":" + k);
                    col = column != null ? column.toString().toLowerCase(Locale.ROOT) : "f" + k.toLowerCase(Locale.ROOT) + "id";
                    field = k + "@ref";
                } else {
                    Object column = store.tableSpec(owner + ":" + k);
                    col = column != null ? column.toString().toLowerCase(Locale.ROOT) : "f" + k.toLowerCase(Locale.ROOT);
                    field = k;
                }
                cols.putIfAbsent(col, field);
                types.put(col, widen(types.get(col), e.getValue()));
            }
        }
        if (cols.isEmpty()) {
            cols.put(entry == null ? "fid" : "fentryid", "id");
            types.put(entry == null ? "fid" : "fentryid", "BIGINT");
        }
        cols.replaceAll((c, f) -> "BOOL".equals(types.get(c)) ? f + "@bool" : "TIMESTAMP".equals(types.get(c)) ? f + "@date" : f);
        StringBuilder ddl = new StringBuilder("CREATE TABLE " + table + " (");
        cols.keySet().forEach(c -> ddl.append(c).append(' ').append(sqlType(types.get(c))).append(','));
        ddl.setLength(ddl.length() - 1);
        try (Statement st = conn.createStatement()) {
            st.execute("DROP TABLE IF EXISTS " + table);
            st.execute(ddl.append(')').toString());
        }
        StringBuilder ins = new StringBuilder("INSERT INTO " + table + " VALUES (");
        cols.keySet().forEach(c -> ins.append("?,"));
        ins.setLength(ins.length() - 1);
        try (PreparedStatement ps = conn.prepareStatement(ins.append(')').toString())) {
            for (Map<String, Object> r : rows) {
                int i = 1;
                for (Map.Entry<String, String> c : cols.entrySet()) {
                    String f = c.getValue().split("@")[0];
                    ps.setObject(i++, toSql(r.get(f), types.get(c.getKey())));
                }
                ps.addBatch();
            }
            ps.executeBatch();
        }
        TABLES.put(table, new String[] {entity, entry, entry == null ? "main" : mul ? "mulref" : "entry"});
        COLUMNS.put(table, cols);
    }

    private static String widen(String type, Object v) {
        v = DataStore.Values.plain(v);
        String t;
        if (v == null) {
            return type;
        } else if (v instanceof Boolean) {
            t = "BOOL";
        } else if (v instanceof Integer || v instanceof Long) {
            t = "BIGINT";
        } else if (v instanceof Number) {
            t = "DECIMAL";
        } else if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}(:\\d{2})?)?")) {
            t = "TIMESTAMP";
        } else {
            t = "VARCHAR";
        }
        if (type == null || type.equals(t)) {
            return t;
        }
        // Column types here are inferred from the stored values rather than declared as in the
        // host's tables: integers mixed with decimals widen to DECIMAL, and any other mix falls
        // back to VARCHAR; e.g. values 3 and 2.5 give DECIMAL(38,10), while 3 and "x" give
        // VARCHAR.
        return "BIGINT".equals(type) && "DECIMAL".equals(t) || "DECIMAL".equals(type) && "BIGINT".equals(t) ? "DECIMAL" : "VARCHAR";
    }

    private static String sqlType(String t) {
        return t == null || "VARCHAR".equals(t) ? "VARCHAR" : "BOOL".equals(t) ? "CHAR(1)" : "DECIMAL".equals(t) ? "DECIMAL(38,10)" : t;
    }

    @SuppressWarnings("unchecked")
    private static Object toSql(Object v, String type) {
        v = DataStore.Values.plain(v);
        if (v == null) {
            return null;
        }
        if (v instanceof Map) {
            v = LocaleString.fromMap((Map<String, String>) v).toString();
        }
        if ("BOOL".equals(type)) {
            return DataStore.Values.toBool(v) ? "1" : "0";
        }
        if ("TIMESTAMP".equals(type)) {
            Date d = DataStore.Values.toDate(v);
            return d == null ? null : new Timestamp(d.getTime());
        }
        return "VARCHAR".equals(type) && !(v instanceof String) ? String.valueOf(v) : v;
    }

    private static void readBack(String sql) throws SQLException {
        Matcher m = WRITE.matcher(sql);
        List<String> tables = new ArrayList<>();
        while (m.find()) {
            String t = m.group(1).toLowerCase(Locale.ROOT);
            if (TABLES.containsKey(t) && !tables.contains(t)) {
                tables.add(t);
            }
        }
        DataStore store = DataStore.get();
        for (String t : tables) {
            String[] info = TABLES.get(t);
            List<Map<String, Object>> rows = readTable(t);
            List<Map<String, Object>> stored = store.rows(info[0]);
            if ("main".equals(info[2])) {
                Map<Object, Map<String, Object>> old = new HashMap<>();
                stored.forEach(r -> old.put(key(r.get("id")), r));
                List<Map<String, Object>> merged = new ArrayList<>();
                for (Map<String, Object> r : rows) {
                    Map<String, Object> o = old.get(key(r.get("id")));
                    if (o != null) {
                        o.putAll(r);
                        merged.add(o);
                    } else {
                        merged.add(new com.alibaba.fastjson.JSONObject(r));
                    }
                }
                stored.clear();
                stored.addAll(merged);
            } else {
                Map<Object, List<Object>> byOwner = new HashMap<>();
                for (Map<String, Object> r : rows) {
                    Object owner = key(r.remove("#parent"));
                    r.remove("#pk");
                    byOwner.computeIfAbsent(owner, x -> new ArrayList<>())
                            .add("mulref".equals(info[2]) ? r.get("fbasedataid") : new com.alibaba.fastjson.JSONObject(r));
                }
                for (Map<String, Object> owner : stored) {
                    List<Object> items = byOwner.get(key(owner.get("id")));
                    if (items != null && owner.get(info[1]) instanceof List) {
                        // fields the table does not hold (sub-entries) stay with the entry row of the same id
                        Map<Object, Map<String, Object>> old = new HashMap<>();
                        for (Object o : (List<?>) owner.get(info[1])) {
                            if (o instanceof Map) {
                                old.put(key(((Map<?, ?>) o).get("id")), DataStore.castMap(o));
                            }
                        }
                        for (int i = 0; i < items.size(); i++) {
                            Object item = items.get(i);
                            Map<String, Object> prev = item instanceof Map ? old.get(key(((Map<?, ?>) item).get("id"))) : null;
                            if (prev != null) {
                                prev.putAll(DataStore.castMap(item));
                                items.set(i, prev);
                            }
                        }
                    }
                    owner.put(info[1], new com.alibaba.fastjson.JSONArray(items == null ? new ArrayList<>() : items));
                }
            }
            store.change("sql " + t + ": " + rows.size() + " rows");
        }
        if (!tables.isEmpty()) {
            syncedVersion = store.version();
        }
    }

    /** SQL (and its parameters) that selects the fields of the entity's table with the filters, in this naming. */
    public static Object[] querySql(String entity, String selectFields, QFilter[] filters, String orderBy) {
        DataStore store = DataStore.get();
        DynamicObjectType type = store.entityType(entity);
        StringBuilder sql = new StringBuilder("SELECT ");
        List<Object> params = new ArrayList<>();
        int n = 0;
        for (String[] f : RowQuery.parseSelect(entity, selectFields)) {
            Matcher fn = Pattern.compile("(\\w+)\\((.*)\\)").matcher(f[0]);
            String col = fn.matches() ? fn.group(1) + "(" + column(type, fn.group(2)) + ")" : column(type, f[0]) + " \"" + f[1] + "\"";
            sql.append(n++ > 0 ? ", " : "").append(col);
        }
        sql.append(" FROM ").append(tableName(store, entity, null));
        if (filters != null && filters.length > 0) {
            StringBuilder where = new StringBuilder();
            for (QFilter f : filters) {
                if (f != null) {
                    where.append(where.length() > 0 ? " AND " : "").append(condition(type, f, params));
                }
            }
            if (where.length() > 0) {
                sql.append(" WHERE ").append(where);
            }
        }
        List<String[]> order = RowQuery.parseOrder(orderBy);
        for (int i = 0; i < order.size(); i++) {
            sql.append(i == 0 ? " ORDER BY " : ", ").append(column(type, order.get(i)[0])).append(' ').append(order.get(i)[1]);
        }
        return new Object[] {sql.toString(), params.toArray()};
    }

    private static String column(DynamicObjectType type, String path) {
        String p = path.trim();
        if (p.matches("\\d+|\\*")) {
            return p;
        }
        if (p.endsWith(".id")) {
            p = p.substring(0, p.length() - 3);
        }
        if ("id".equals(p)) {
            return "fid";
        }
        return "f" + p.toLowerCase(Locale.ROOT) + (type.getRefEntity(p) != null ? "id" : "");
    }

    private static String condition(DynamicObjectType type, QFilter f,
            List<Object> params) {
        String col = column(type, f.getProperty());
        String cp = f.getCP();
        String c;
        if (cp.endsWith("null")) {
            c = col + " " + cp.toUpperCase(Locale.ROOT);
        } else if (cp.endsWith("in")) {
            List<Object> vals = QFilter.values(f.getValue());
            StringBuilder sb = new StringBuilder(col + " " + cp.toUpperCase(Locale.ROOT) + " (");
            for (int i = 0; i < vals.size(); i++) {
                sb.append(i > 0 ? "," : "").append('?');
                params.add(DataStore.Values.plain(vals.get(i)));
            }
            c = sb.append(vals.isEmpty() ? "NULL)" : ")").toString();
        } else {
            c = col + " " + ("!=".equals(cp) ? "<>" : cp.toUpperCase(Locale.ROOT)) + " ?";
            Object v = DataStore.Values.plain(f.getValue());
            params.add(v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v);
        }
        for (QFilter.QFilterNest nest : f.getNests(false)) {
            c = "(" + c + (nest.isAnd() ? " AND " : " OR ") + condition(type, nest.getFilter(), params) + ")";
        }
        return c;
    }

    private static Object key(Object id) {
        BigDecimal n = DataStore.Values.toNumber(id);
        return n != null ? (Object) n.longValue() : id;
    }

    private static List<Map<String, Object>> readTable(String table) throws SQLException {
        Map<String, String> cols = COLUMNS.get(table);
        List<Map<String, Object>> out = new ArrayList<>();
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + table)) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> r = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    String col = md.getColumnLabel(i).toLowerCase(Locale.ROOT);
                    String field = cols.getOrDefault(col, col.startsWith("f") ? col.substring(1) : col);
                    String[] fk = field.split("@");
                    Object v = rs.getObject(i);
                    if (fk.length > 1 && "bool".equals(fk[1])) {
                        v = v == null ? null : DataStore.Values.toBool(v);
                    } else if (v instanceof Timestamp || v instanceof java.sql.Date) {
                        v = DataStore.Values.formatDate((Date) v);
                    } else if (v instanceof BigDecimal && ((BigDecimal) v).scale() > 0) {
                        v = ((BigDecimal) v).stripTrailingZeros();
                    }
                    r.put(fk[0], v);
                }
                out.add(r);
            }
        }
        return out;
    }
}
