/*
 * Walks the rows of an MDResultSet with next and getRow; the row-list constructor builds a set
 * with no dimensions or measures, so only its rows are usable.
 */
package kd.fi.bcm.business.sql;

import java.util.List;

/**
 * Reads the rows of a cube query one at a time.
 */
public class MDResultSetReader implements AutoCloseable {

    private final MDResultSet resultSet;

    public MDResultSetReader(MDResultSet resultSet) {
        this.resultSet = resultSet;
    }

    public MDResultSetReader(List<Row> rows) {
        this(new MDResultSet(new String[0], new String[0], rows));
    }

    public boolean next() {
        return resultSet.next();
    }

    public Row getRow() {
        return resultSet.getRow();
    }

    @Override
    public void close() {
        // Only rewinds the cursor, so the same rows can be read again.
        resultSet.beforeFirst();
    }
}
