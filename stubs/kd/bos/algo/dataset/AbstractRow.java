// Stand-in for the host platform's data set row base (kd.bos), written from its callers.
package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public abstract class AbstractRow implements Row {
    protected final RowMeta rowMeta;

    protected AbstractRow(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public abstract Object[] values();

    /** A copy that stays valid after the data set moves on. */
    public Row persist() {
        return new PersistedArrayRow(rowMeta, values().clone());
    }
}
