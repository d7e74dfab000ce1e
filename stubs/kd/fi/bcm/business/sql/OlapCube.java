// Stand-in for the application's multidimensional cube server (OLAP), written from the callers of the cube queries.
package kd.fi.bcm.business.sql;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.DataStore;

/*
 * Cube cells live in the data store as rows of the entity "olap_cell":
 *   {"cube": "<model number>", "<dimension number>": "<member number>", ..., "<measure>": value}
 * e.g. {"cube": "M1", "Entity": "E01", "Year": "FY2024", "Period": "M01", "Account": "A1", "FMONEY": 100}.
 * A query keeps the cells that pass its filters, groups them by the selected dimensions and sums the numeric
 * measures of each group (dimensions that are neither selected nor filtered are summed over).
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
        for (Map<String, Object> cell : DataStore.get().rows(ENTITY)) {
            if (!String.valueOf(cell.get("cube")).equalsIgnoreCase(sql.getCubeNumber())) {
                continue;
            }
            Map<String, String> members = new HashMap<>();
            cell.forEach((k, v) -> members.put(k, v == null ? null : v.toString()));
            if (!sql.accept(members)) {
                continue;
            }
            List<String> key = new ArrayList<>(dims.length);
            for (String dim : dims) {
                key.add(members.get(dim));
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

    public static MDResultSetReader reader(SQLBuilder sql) {
        return new MDResultSetReader(query(sql).getRows());
    }

    /**
     * Sets one measure of the cell at exactly these members (dimension number -> member number); a null value clears
     * the measure, and a cell left without measures is removed. (added by COMMON-2 for the cube writes of the spread
     * save stand-in)
     */
    public static synchronized void write(String cube, Map<String, String> members, String measure, Object value) {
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
