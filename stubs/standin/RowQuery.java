// Stand-in for the host platform's query engine: filters, joins entry rows, orders and projects store rows.
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.LongProp;
import kd.bos.orm.query.QFilter;
import standin.DataStore.Values;

/**
 * Paths are property names joined by dots: "number", "model.number" (through a reference), "entryentity.seq"
 * (an entry row: the entity's rows are joined with their entry rows, one result row per entry row), and
 * "users.fbasedataid.number" (a multi-value reference). A reference alone ("model") gives its id.
 */
public final class RowQuery {
    private RowQuery() {
    }

    /** One base row joined with at most one row of each entry in use. */
    public static final class Ctx {
        final Map<String, Object> row;
        final DynamicObjectType type;
        final Map<String, Map<String, Object>> bound = new HashMap<>();

        Ctx(Map<String, Object> row, DynamicObjectType type) {
            this.row = row;
            this.type = type;
        }
    }

    /** Flattened rows keyed by the selected names (alias after "as" or a space). */
    public static List<Map<String, Object>> query(String entity, String selectFields, QFilter[] filters, String orderBy,
            int start, int limit) {
        List<String[]> select = parseSelect(entity, selectFields);
        List<String> paths = new ArrayList<>();
        select.forEach(s -> paths.add(s[0]));
        List<Ctx> ctxs = contexts(entity, filters, orderBy, paths);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Ctx c : page(ctxs, start, limit)) {
            Map<String, Object> r = new LinkedHashMap<>();
            for (String[] s : select) {
                r.put(s[1], value(c, s[0]));
            }
            out.add(r);
        }
        return out;
    }

    /** The stored rows of the entity that match (each once), ordered and paged. */
    public static List<Map<String, Object>> match(String entity, QFilter[] filters, String orderBy, int start, int limit) {
        Set<Map<String, Object>> rows = new LinkedHashSet<>();
        for (Ctx c : contexts(entity, filters, orderBy, new ArrayList<>())) {
            rows.add(c.row);
        }
        return page(new ArrayList<>(rows), start, limit);
    }

    public static int count(String entity, QFilter[] filters) {
        return match(entity, filters, null, 0, -1).size();
    }

    private static <T> List<T> page(List<T> list, int start, int limit) {
        int from = Math.min(Math.max(start, 0), list.size());
        int to = limit <= 0 ? list.size() : (int) Math.min((long) from + limit, list.size());
        return list.subList(from, to);
    }

    public static List<String[]> parseSelect(String entity, String selectFields) {
        List<String[]> list = new ArrayList<>();
        if (selectFields == null || selectFields.trim().isEmpty() || "*".equals(selectFields.trim())) {
            for (IDataEntityProperty p : DataStore.get().entityType(entity).getProperties()) {
                if (!(p instanceof DynamicCollectionProperty) && !RefIdProperty.is(p)) {
                    list.add(new String[] {p.getName(), p.getName()});
                }
            }
            return list;
        }
        for (String part : selectFields.split(",")) {
            String f = part.trim();
            if (f.isEmpty()) {
                continue;
            }
            String[] w = f.split("\\s+");
            if (w.length >= 3 && "as".equalsIgnoreCase(w[w.length - 2])) {
                list.add(new String[] {w[0], w[w.length - 1]});
            } else if (w.length == 2) {
                list.add(new String[] {w[0], w[1]});
            } else {
                list.add(new String[] {f, f});
            }
        }
        return list;
    }

    private static List<Ctx> contexts(String entity, QFilter[] filters, String orderBy, List<String> paths) {
        DataStore store = DataStore.get();
        DynamicObjectType type = store.entityType(entity);
        List<String[]> order = parseOrder(orderBy);
        if (filters != null) {
            for (QFilter f : filters) {
                collect(f, paths);
            }
        }
        order.forEach(o -> paths.add(o[0]));
        // entry paths in use ("entryentity", "entryentity.subentry"), parents before their sub-entries
        Set<String> entries = new LinkedHashSet<>();
        for (String p : paths) {
            String[] seg = p == null ? new String[0] : p.split("\\.");
            DynamicObjectType t = type;
            for (int i = 0; i < seg.length - 1; i++) {
                IDataEntityProperty prop = t.getProperties().get(seg[i]);
                if (!(prop instanceof DynamicCollectionProperty)) {
                    break;
                }
                entries.add(String.join(".", Arrays.copyOf(seg, i + 1)));
                t = ((DynamicCollectionProperty) prop).getItemType();
            }
        }
        List<Ctx> out = new ArrayList<>();
        List<Map<String, Object>> rows = store.hasEntity(entity) ? new ArrayList<>(store.rows(entity)) : new ArrayList<>();
        for (Map<String, Object> row : rows) {
            List<Ctx> expanded = new ArrayList<>();
            expanded.add(new Ctx(row, type));
            for (String e : entries) {
                List<Ctx> next = new ArrayList<>();
                int dot = e.lastIndexOf('.');
                for (Ctx c : expanded) {
                    Map<String, Object> owner = dot < 0 ? row : c.bound.get(e.substring(0, dot));
                    Object items = owner == null ? null : owner.get(e.substring(dot + 1));
                    if (items instanceof List && !((List<?>) items).isEmpty()) {
                        for (Object item : (List<?>) items) {
                            Ctx n = new Ctx(row, type);
                            n.bound.putAll(c.bound);
                            n.bound.put(e, item instanceof Map ? DataStore.castMap(item) : mulRefItem(item));
                            next.add(n);
                        }
                    } else {
                        next.add(c);
                    }
                }
                expanded = next;
            }
            for (Ctx c : expanded) {
                if (test(filters, c)) {
                    out.add(c);
                }
            }
        }
        if (!order.isEmpty()) {
            // The sort is stable, so rows that tie on every order key keep the store's order,
            // while SQL leaves the order of such rows unspecified.
            out.sort(comparator(order));
        }
        return out;
    }

    private static Map<String, Object> mulRefItem(Object id) {
        Map<String, Object> m = new HashMap<>();
        m.put("fbasedataid", id);
        return m;
    }

    private static void collect(QFilter f, List<String> paths) {
        if (f == null) {
            return;
        }
        paths.add(f.getProperty());
        if ("ftlike".equals(f.getCP()) && String.valueOf(f.getValue()).contains("#")) {
            for (String field : String.valueOf(f.getValue()).split("#", 2)[0].split(",")) {
                paths.add(field.trim());
            }
        }
        for (QFilter.QFilterNest n : f.getNests(false)) {
            collect(n.getFilter(), paths);
        }
    }

    public static List<String[]> parseOrder(String orderBy) {
        List<String[]> list = new ArrayList<>();
        if (orderBy == null) {
            return list;
        }
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            if (!w[0].isEmpty()) {
                // Only "desc" reverses the order here. Any other word after the path, such as
                // "dsc", sorts ascending, where SQL rejects an unknown direction as a syntax
                // error. The word is lowercased, so "DESC" also works.
                list.add(new String[] {w[0], w.length > 1 ? w[1].toLowerCase() : "asc"});
            }
        }
        return list;
    }

    private static Comparator<Ctx> comparator(List<String[]> order) {
        return (a, b) -> {
            for (String[] o : order) {
                int c = compareNullsFirst(value(a, o[0]), value(b, o[0]));
                if (c != 0) {
                    return "desc".equals(o[1]) ? -c : c;
                }
            }
            return 0;
        };
    }

    public static int compareNullsFirst(Object a, Object b) {
        if (a == null || b == null) {
            // Nulls sort before any value in ascending order and after every value under "desc",
            // as on SQL Server. PostgreSQL and Oracle put nulls last in ascending order by
            // default.
            return a == b ? 0 : a == null ? -1 : 1;
        }
        return Values.compare(a, b);
    }

    private static boolean test(QFilter[] filters, Ctx c) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !test(f, c)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean test(QFilter f, Ctx c) {
        return test(f, path -> value(c, path));
    }

    /** Whether a filter holds for the values that the function gives for its properties. */
    public static boolean test(QFilter f, Function<String, Object> values) {
        String p = f.getProperty();
        boolean result;
        if ("ftlike".equals(f.getCP())) {
            // full-text match: value "field1,field2#text" holds when a field contains the text
            String[] spec = String.valueOf(f.getValue()).split("#", 2);
            String text = spec.length > 1 ? spec[1] : spec[0];
            result = false;
            for (String field : (spec.length > 1 ? spec[0] : p).split(",")) {
                Object fv = values.apply(field.trim());
                result |= fv != null && String.valueOf(Values.plain(fv)).contains(text);
            }
        } else {
            Object v = p != null && !p.isEmpty() && (Character.isDigit(p.charAt(0)) || p.charAt(0) == '-')
                    ? Values.toNumber(p) : values.apply(p);
            result = compare(v, f.getCP(), f.getValue());
        }
        for (QFilter.QFilterNest n : f.getNests(false)) {
            result = n.isAnd() ? result && test(n.getFilter(), values) : result || test(n.getFilter(), values);
        }
        return result;
    }

    /** SQL-like comparison; a missing value counts as the column default (0, '', false) for =, <> and in. */
    public static boolean compare(Object v, String cp, Object operand) {
        switch (cp) {
            case "is null":
                return v == null;
            case "is not null":
                return v != null;
            case "=":
            case "==":
                return eq(v, operand);
            case "!=":
            case "<>":
                return !eq(v, operand);
            case "in":
                return QFilter.values(operand).stream().anyMatch(o -> eq(v, o));
            case "not in":
                return QFilter.values(operand).stream().noneMatch(o -> eq(v, o));
            case "like":
                return v != null && like(String.valueOf(Values.plain(v)), String.valueOf(operand));
            case "not like":
                return v == null || !like(String.valueOf(Values.plain(v)), String.valueOf(operand));
            default:
                break;
        }
        if (v == null || operand == null) {
            return false;
        }
        int c = Values.compare(v, operand);
        switch (cp) {
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            default:
                throw new IllegalArgumentException("unknown filter operator " + cp);
        }
    }

    private static boolean eq(Object v, Object operand) {
        operand = Values.plain(operand);
        if (v == null || operand == null) {
            return v == null && operand == null || isDefault(v == null ? operand : v);
        }
        return Values.compare(v, operand) == 0;
    }

    private static boolean isDefault(Object o) {
        if (o instanceof Boolean) {
            return !(Boolean) o;
        }
        BigDecimal n = o instanceof Number ? Values.toNumber(o) : null;
        return n != null ? n.signum() == 0 : o instanceof String && ((String) o).trim().isEmpty();
    }

    private static boolean like(String text, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        // The match is case-sensitive and treats only % and _ as wildcards. That differs from LIKE
        // under a case-insensitive collation, which SQL Server commonly uses by default, and from
        // SQL Server's bracket ranges such as [a-c].
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    /** The value at a path in a joined row (see the class comment). */
    public static Object value(Ctx c, String path) {
        if (path == null) {
            return null;
        }
        if (!path.isEmpty() && (Character.isDigit(path.charAt(0)) || path.charAt(0) == '-')) {
            return Values.toNumber(path);
        }
        return value(DataStore.get(), c.row, c.type, c.bound, path);
    }

    public static Object value(DataStore store, Map<String, Object> row, DynamicObjectType type,
            Map<String, Map<String, Object>> bound, String path) {
        String[] seg = path.split("\\.");
        Map<String, Object> cur = row;
        DynamicObjectType t = type;
        for (int i = 0; i < seg.length; i++) {
            String s = seg[i];
            String prefix = i == 0 ? s : String.join(".", Arrays.copyOf(seg, i + 1));
            if (bound != null && bound.containsKey(prefix) && i < seg.length - 1) {
                cur = bound.get(prefix);
                IDataEntityProperty p = t.getProperties().get(s);
                t = p instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) p).getItemType() : new DynamicObjectType(s);
                continue;
            }
            Object v = get(cur, s);
            if (i == seg.length - 1) {
                return v instanceof List ? null : Types.convert(t.getProperties().get(s), Values.plain(v));
            }
            if (v == null || v instanceof List) {
                return null;
            }
            if (i == seg.length - 2 && "id".equalsIgnoreCase(seg[i + 1]) && !(v instanceof Map)) {
                return Types.convert(new LongProp(), v);
            }
            String ref = t.getRefEntity(s);
            Map<String, Object> next = ref != null ? store.row(ref, Values.plain(v)) : null;
            if (next == null && v instanceof Map) {
                next = DataStore.castMap(v);
            }
            if (next == null) {
                return null;
            }
            cur = next;
            t = ref != null ? store.entityType(ref) : new DynamicObjectType("");
        }
        return null;
    }

    private static Object get(Map<String, Object> row, String key) {
        Object v = row.get(key);
        if (v == null && !row.containsKey(key)) {
            for (Map.Entry<String, Object> e : row.entrySet()) {
                if (e.getKey().equalsIgnoreCase(key)) {
                    return e.getValue();
                }
            }
            if (key.endsWith("_id") && row.containsKey(key.substring(0, key.length() - 3))) {
                // "<reference>_id" reads the id of the reference
                return Values.plain(row.get(key.substring(0, key.length() - 3)));
            }
        }
        return v;
    }
}
