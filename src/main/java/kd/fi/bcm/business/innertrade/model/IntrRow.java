package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;
import java.util.Map;

/**
 * A row of an inner trade table: field number to value, with the sheet row it was read from (-1 when none).
 */
public class IntrRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> data;
    private final int rowIndex;

    public IntrRow(Map<String, Object> data) {
        this(data, -1);
    }

    public IntrRow(Map<String, Object> data, int rowIndex) {
        this.data = data;
        this.rowIndex = rowIndex;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public Object get(String fieldNumber) {
        return data.get(fieldNumber);
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
