package kd.fi.bcm.business.sql;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows of a cube query, read with a cursor.
 */
public class MDResultSet implements Serializable, AutoCloseable {

    private static final long serialVersionUID = 1L;

    private final String[] dimensions;

    private final String[] measures;

    private final List<Row> rows;

    private int cursor = -1;

    public MDResultSet(String[] dimensions, String[] measures, List<Row> rows) {
        this.dimensions = dimensions;
        this.measures = measures;
        this.rows = rows;
    }

    public List<Row> getRows() {
        return rows;
    }

    public boolean next() {
        if (cursor + 1 >= rows.size()) {
            return false;
        }
        cursor++;
        return true;
    }

    /** Ends the reading: the cursor goes back before the first row. */
    @Override
    public void close() {
        cursor = -1;
    }

    public void beforeFirst() {
        cursor = -1;
    }

    public Row getRow() {
        return rows.get(cursor);
    }

    public String getString(String column) {
        return getRow().getString(column);
    }

    public Object getOriginalValue(String column) {
        int index = getRow().getColIndex(column);
        return index < 0 ? null : getRow().getValue(index);
    }

    public int getCount() {
        return rows.size();
    }

    public int getFetchSize() {
        return rows.size();
    }

    /**
     * The first measure of each row by its members joined with "|" in select order.
     */
    public Map<String, Object> asMap() {
        Map<String, Object> map = new LinkedHashMap<>(rows.size());
        for (Row row : rows) {
            map.put(key(row), measures.length == 0 ? null : row.getValue(dimensions.length));
        }
        return map;
    }

    /**
     * The first measure of each row by the members of the given fields joined with the separator,
     * in the order of the fields.
     */
    public Map<String, Object> asMap(String separator, List<String> fields) {
        Map<String, Object> map = new LinkedHashMap<>(rows.size());
        for (Row row : rows) {
            List<String> members = new ArrayList<>(fields.size());
            for (String field : fields) {
                int index = row.getColIndex(field);
                Object member = index < 0 ? null : row.getValue(index);
                members.add(member == null ? "" : member.toString());
            }
            map.put(String.join(separator, members), measures.length == 0 ? null : row.getValue(dimensions.length));
        }
        return map;
    }

    /**
     * All measures of each row (in measure order) by its members joined with "|".
     */
    public Map<String, List<Object>> asMultiMeasureMap() {
        Map<String, List<Object>> map = new LinkedHashMap<>(rows.size());
        for (Row row : rows) {
            List<Object> values = new ArrayList<>(measures.length);
            for (int i = 0; i < measures.length; i++) {
                values.add(row.getValue(dimensions.length + i));
            }
            map.put(key(row), values);
        }
        return map;
    }

    private String key(Row row) {
        List<String> members = new ArrayList<>(dimensions.length);
        for (int i = 0; i < dimensions.length; i++) {
            Object member = row.getValue(i);
            members.add(member == null ? "" : member.toString());
        }
        return String.join("|", members);
    }
}
