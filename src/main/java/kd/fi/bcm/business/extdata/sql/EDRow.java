/*
 * Stores one extended-data row as an ordered map keyed by dimension or field number.
 */
package kd.fi.bcm.business.extdata.sql;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of extended data: dimension numbers and extended field numbers to their values.
 */
public class EDRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> values;

    public EDRow(Map<String, Object> values) {
        // Copies the given map, keeping its order; later changes to the caller's map do not reach
        // the row.
        this.values = new LinkedHashMap<>(values);
    }

    public Object getOriginalValue(String field) {
        return values.get(field);
    }

    public String getString(String field) {
        Object value = values.get(field);
        // Null both for an absent field and for a stored null.
        return value == null ? null : value.toString();
    }

    public Map<String, Object> getValues() {
        return values;
    }
}
