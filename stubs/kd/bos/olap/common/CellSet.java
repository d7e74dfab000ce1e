// Stand-in for the host platform's cube cell set (kd.bos): measure values keyed by one member per dimension.
package kd.bos.olap.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CellSet {
    private final String[] dimensions;
    private final String[] measures;
    private final Map<List<String>, Map<String, Object>> cells = new LinkedHashMap<>();
    private boolean fromQuery = true;

    public CellSet(String[] dimensions, String[] measures) {
        this.dimensions = dimensions;
        this.measures = measures;
    }

    public String[] getDimensions() {
        return dimensions;
    }

    public String[] getMeasures() {
        return measures;
    }

    /** Sets one measure of the cell at the members (one per dimension, in dimension order). */
    public void set(String[] members, String measure, Object value) {
        if (members.length != dimensions.length) {
            throw new IllegalArgumentException("cell needs " + dimensions.length + " members, got " + members.length);
        }
        cells.computeIfAbsent(new ArrayList<>(Arrays.asList(members)), k -> new LinkedHashMap<>()).put(measure, value);
    }

    public Object get(String[] members, String measure) {
        Map<String, Object> cell = cells.get(Arrays.asList(members));
        return cell == null ? null : cell.get(measure);
    }

    public void remove(String[] members) {
        cells.remove(Arrays.asList(members));
    }

    public int getCount() {
        return cells.size();
    }

    /** The cells: members (in dimension order) -> measure -> value. */
    public Map<List<String>, Map<String, Object>> getCells() {
        return cells;
    }

    public boolean isFromQuery() {
        return fromQuery;
    }

    public void setFromQuery(boolean fromQuery) {
        this.fromQuery = fromQuery;
    }

    @Override
    public String toString() {
        return Arrays.toString(dimensions) + Arrays.toString(measures) + cells;
    }
}
