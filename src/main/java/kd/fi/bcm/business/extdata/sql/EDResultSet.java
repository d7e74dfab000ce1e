/*
 * Holds a query's rows in a list, with a forward-only cursor that next advances and that
 * beforeFirst and close reset.
 */
package kd.fi.bcm.business.extdata.sql;

import java.io.Serializable;
import java.util.List;
import java.util.function.Consumer;

/**
 * The rows of an extended data query.
 */
public class EDResultSet implements AutoCloseable, Serializable {

    private static final long serialVersionUID = 1L;

    private final List<EDRow> rows;
    private int cursor = -1;

    public EDResultSet(List<EDRow> rows) {
        this.rows = rows;
    }

    public List<EDRow> getRows() {
        return rows;
    }

    public int getFetchSize() {
        return rows.size();
    }

    public void beforeFirst() {
        cursor = -1;
    }

    public boolean next() {
        // With two rows, next returns true twice and then false until beforeFirst resets it.
        if (cursor + 1 >= rows.size()) {
            return false;
        }
        cursor++;
        return true;
    }

    /**
     * Visits every row whatever the cursor position.
     */
    public void iteratorRows(Consumer<EDRow> consumer) {
        rows.forEach(consumer);
    }

    @Override
    public void close() {
        // Only resets the cursor; the rows are kept.
        cursor = -1;
    }
}
