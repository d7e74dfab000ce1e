package kd.fi.bcm.business.sql;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * One row of a cube query: the member of each selected dimension, then each measure's value.
 */
public class Row implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<String> columns;

    public Row(String[] columns, Object[] values) {
        this(Arrays.asList(columns), values);
    }

    private final Object[] values;

    public Row(List<String> columns, Object[] values) {
        this.columns = columns;
        this.values = values;
    }

    public int getColIndex(String column) {
        return columns.indexOf(column);
    }

    public Object getValue(int index) {
        return values[index];
    }

    /** The value of the column, null when the row has no such column. */
    public Object getOriginalValue(String column) {
        int index = getColIndex(column);
        return index < 0 ? null : values[index];
    }

    public String getString(String column) {
        int index = getColIndex(column);
        return index < 0 || values[index] == null ? null : values[index].toString();
    }

    public void replaceColumnValue(int index, String value) {
        values[index] = value;
    }
}
