/*
 * Wraps a list of rows in a serializable holder, copied once at construction.
 */
package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows of an inner trade table.
 */
public class IntrTable implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<IntrRow> rows;

    public IntrTable(List<IntrRow> rows) {
        // The copy keeps later changes to the caller's list out of this table; null rows throws
        // NullPointerException.
        this.rows = new ArrayList<>(rows);
    }

    public List<IntrRow> getRows() {
        return rows;
    }
}
