/*
 * Records the most recent value written to one tracked spreadsheet cell.
 */
package kd.fi.bcm.formplugin.report.model;

import java.io.Serializable;

public class CellChange implements Serializable {
    private static final long serialVersionUID = 1L;

    private Object currentValue;

    public CellChange(Object currentValue) {
        this.currentValue = currentValue;
    }

    /**
     * Overwrites the value in place and returns this same instance, so a map compute keeps the
     * existing entry.
     */
    public CellChange updateChange(Object newValue) {
        this.currentValue = newValue;
        return this;
    }

    public Object getCurrentValue() {
        return currentValue;
    }
}
