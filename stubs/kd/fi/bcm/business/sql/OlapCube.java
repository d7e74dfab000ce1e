// Stand-in for the application's multidimensional cube server (OLAP), written from the callers of the cube queries.
package kd.fi.bcm.business.sql;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import standin.DataStore;

/*
 * Cube cells live in the data store as rows of the entity "olap_cell":
 *   {"cube": "<model number>", "<dimension number>": "<member number>", ..., "<measure>": value}
 * e.g. {"cube": "M1", "Entity": "E01", "Year": "FY2024", "Period": "M01", "Account": "A1", "FMONEY": 100}.
 * A query keeps the cells that pass its filters, groups them by the selected dimensions and sums the numeric
 * measures of each group (dimensions that are neither selected nor filtered are summed over).
 * A member with children where no cell is stored at the member itself holds the sum of its children, in the dimensions
 * the cube adds up (all but Entity, Scenario, Year, Period and Currency: an org parent's cells come from the
 * merge); a filter on such a member takes the cells below it, grouped under it. A plain process that has an
 * entity-layer one in the cube (IRpt, Rpt, RAdj: EIRpt, ERpt, ERAdj) is kept on it, one cell for both: the engines and the report
 * page write the entity layer, the float query reads it as the plain process (FloatDataProvider.bps).
 */
public final class OlapCube {

    public static final String ENTITY = "olap_cell";

    private OlapCube() {
    }

    public static MDResultSet query(SQLBuilder sql) {
        String[] dims = sql.getSelectField();
        String[] measures = sql.getMeasures();
        String[] columns = new String[dims.length + measures.length];
        System.arraycopy(dims, 0, columns, 0, dims.length);
        System.arraycopy(measures, 0, columns, dims.length, measures.length);
        Map<List<String>, Object[]> groups = new LinkedHashMap<>();
        List<Map<String, Object>> cells = cells(sql.getCubeNumber());
        Set<Map<String, String>> stored = stored(cells);
        for (Map<String, Object> cell : cells) {
            Map<String, String> members = new HashMap<>();
            cell.forEach((k, v) -> members.put(k, v == null ? null : v.toString()));
            // each combination of the filter members the cell counts for, in the dimensions added up
            List<Map<String, String>> targets = new ArrayList<>();
            targets.add(members);
            for (Pair<String, String[]> filter : sql.getFilters()) {
                List<String> into = countsFor(sql.getCubeNumber(), filter.p1, Arrays.asList(filter.p2), members, stored);
                List<Map<String, String>> next = new ArrayList<>();
                for (Map<String, String> target : targets) {
                    for (String member : into) {
                        Map<String, String> t = new HashMap<>(target);
                        t.put(filter.p1, member);
                        next.add(t);
                    }
                }
                targets = next;
            }
            for (Map<String, String> target : targets) {
                if (!sql.accept(target)) {
                    continue;
                }
                List<String> key = new ArrayList<>(dims.length);
                for (String dim : dims) {
                    key.add(target.get(dim));
                }
                Object[] values = groups.computeIfAbsent(key, k -> {
                    Object[] v = new Object[columns.length];
                    System.arraycopy(k.toArray(), 0, v, 0, dims.length);
                    return v;
                });
                for (int i = 0; i < measures.length; i++) {
                    values[dims.length + i] = add(values[dims.length + i], cell.get(measures[i]));
                }
            }
        }
        List<Row> rows = new ArrayList<>(groups.size());
        for (Object[] values : groups.values()) {
            if (!sql.isIncludeNull() && measures.length > 0 && allNull(values, dims.length)) {
                continue;
            }
            if (sql.getTop() > 0 && rows.size() >= sql.getTop()) {
                break;
            }
            rows.add(new Row(columns, values));
        }
        return new MDResultSet(dims, measures, rows);
    }

    /**
     * The sum of the measure over the cells at these members (dimension number -> member number; a cell without a
     * dimension counts at any member of it), members with children adding up as a query does; null when none.
     */
    public static BigDecimal read(String cube, Map<String, String> members, String measure) {
        List<Map<String, Object>> cells = cells(cube);
        Set<Map<String, String>> stored = stored(cells);
        BigDecimal sum = null;
        for (Map<String, Object> cell : cells) {
            if (cell.get(measure) == null) {
                continue;
            }
            Map<String, String> cellMembers = members(cell, new HashMap<>());
            boolean match = true;
            for (Map.Entry<String, String> e : members.entrySet()) {
                if (cellMembers.get(e.getKey()) != null
                        && countsFor(cube, e.getKey(), Collections.singletonList(e.getValue()), cellMembers, stored).isEmpty()) {
                    match = false;
                    break;
                }
            }
            if (match) {
                BigDecimal value = new BigDecimal(cell.get(measure).toString());
                sum = sum == null ? value : sum.add(value);
            }
        }
        return sum;
    }

    private static final Map<String, String> KEPT_ON = new HashMap<>(4);

    static {
        KEPT_ON.put("IRpt", "EIRpt");
        KEPT_ON.put("Rpt", "ERpt");
        KEPT_ON.put("RAdj", "ERAdj");
    }

    /** The process a cell of the process is kept on: its entity layer where the cube has that member, else itself. */
    private static String keptOn(String cube, String process) {
        String layer = KEPT_ON.get(process);
        String entity = layer == null ? null : MemberReader.getEntityNumberByDim(cube, "Process");
        return entity != null && DataStore.get().hasEntity(entity)
                && MemberReader.findMemberByNumber(cube, "Process", layer) != IDNumberTreeNode.NotFoundTreeNode ? layer : process;
    }

    private static final Set<String> NOT_ADDED_UP = new HashSet<>(Arrays.asList("Entity", "Scenario", "Year", "Period",
            "Currency"));

    private static List<Map<String, Object>> cells(String cube) {
        List<Map<String, Object>> cells = new ArrayList<>();
        for (Map<String, Object> cell : DataStore.get().rows(ENTITY)) {
            if (String.valueOf(cell.get("cube")).equalsIgnoreCase(cube)) {
                cells.add(cell);
            }
        }
        return cells;
    }

    /** The members of the cells that hold a measure. */
    private static Set<Map<String, String>> stored(List<Map<String, Object>> cells) {
        Set<Map<String, String>> stored = new HashSet<>();
        for (Map<String, Object> cell : cells) {
            if (cell.keySet().stream().anyMatch(MEASURES::contains)) {
                stored.add(members(cell, new HashMap<>()));
            }
        }
        return stored;
    }

    /**
     * The wanted members that a cell counts for in the dimension: its own member, and in a dimension the cube adds
     * up each ancestor reached without passing a member at which a cell (the cell's other members kept) is stored.
     */
    private static List<String> countsFor(String cube, String dim, List<String> wanted, Map<String, String> cell,
            Set<Map<String, String>> stored) {
        List<String> into = new ArrayList<>(1);
        String member = cell.get(dim);
        if (member == null) {
            return into;
        }
        for (String w : new HashSet<>(wanted)) {
            if (w.equals(member) || "Process".equals(dim) && member.equals(keptOn(cube, w))) {
                into.add(w);
            }
        }
        if (NOT_ADDED_UP.contains(dim)) {
            return into;
        }
        String entity = MemberReader.getEntityNumberByDim(cube, dim);
        if (entity == null || !DataStore.get().hasEntity(entity)) {
            return into;
        }
        Map<String, String> at = members(new HashMap<>(cell), new HashMap<>());
        for (IDNumberTreeNode node = MemberReader.findMemberByNumber(cube, dim, member).getParent(); node != null;
                node = node.getParent()) {
            at.put(dim, node.getNumber());
            if (stored.contains(at)) {
                break;
            }
            if (wanted.contains(node.getNumber())) {
                into.add(node.getNumber());
            }
        }
        return into;
    }

    public static MDResultSetReader reader(SQLBuilder sql) {
        return new MDResultSetReader(query(sql).getRows());
    }

    /**
     * Sets one measure of the cell at exactly these members (dimension number -> member number; a plain process as
     * the entity layer it is kept on); a null value clears the measure, and a cell left without measures is removed.
     */
    public static synchronized void write(String cube, Map<String, String> members, String measure, Object value) {
        String process = members.get("Process");
        String keptOn = keptOn(cube, process);
        if (keptOn != null && !keptOn.equals(process)) {
            members = new LinkedHashMap<>(members);
            members.put("Process", keptOn);
        }
        Map<String, Object> cell = null;
        for (Map<String, Object> row : DataStore.get().rows(ENTITY)) {
            if (String.valueOf(row.get("cube")).equalsIgnoreCase(cube) && sameMembers(row, members, measure)) {
                cell = row;
                break;
            }
        }
        if (cell == null) {
            if (value == null) {
                return;
            }
            cell = new LinkedHashMap<>();
            cell.put("id", DataStore.get().newId());
            cell.put("cube", cube);
            cell.putAll(members);
        }
        if (value == null) {
            cell.remove(measure);
            if (cell.keySet().stream().noneMatch(k -> MEASURES.contains(k))) {
                DataStore.get().remove(ENTITY, cell.get("id"));
                return;
            }
        } else {
            cell.put(measure, value);
        }
        DataStore.get().put(ENTITY, cell);
    }

    private static final Set<String> MEASURES = new HashSet<>(Arrays.asList("FMONEY", "FSOURCE", "FLOCK"));

    /** Puts the cell's members (dimension number -> member number: every field but id, cube and the measures) into the map given. */
    public static <M extends Map<String, String>> M members(Map<String, Object> cell, M into) {
        cell.forEach((k, v) -> {
            if (!"id".equals(k) && !"cube".equals(k) && !MEASURES.contains(k)) {
                into.put(k, String.valueOf(v));
            }
        });
        return into;
    }

    private static boolean sameMembers(Map<String, Object> row, Map<String, String> members, String measure) {
        for (String key : row.keySet()) {
            if (!"id".equals(key) && !"cube".equals(key) && !MEASURES.contains(key) && !key.equals(measure) && !members.containsKey(key)) {
                return false;
            }
        }
        for (Map.Entry<String, String> e : members.entrySet()) {
            Object v = row.get(e.getKey());
            if (v == null || !v.toString().equals(e.getValue())) {
                return false;
            }
        }
        return true;
    }

    private static boolean allNull(Object[] values, int from) {
        for (int i = from; i < values.length; i++) {
            if (values[i] != null) {
                return false;
            }
        }
        return true;
    }

    private static Object add(Object sum, Object value) {
        if (value == null) {
            return sum;
        }
        if (sum == null) {
            return value instanceof Number ? DataStore.Values.toNumber(value) : value;
        }
        if (sum instanceof BigDecimal && value instanceof Number) {
            return ((BigDecimal) sum).add(DataStore.Values.toNumber(value));
        }
        return value;
    }
}
