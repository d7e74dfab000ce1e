// Stand-in for the host platform's array-backed data set row (kd.bos), written from its callers.
package kd.bos.algo.dataset;

import java.util.Arrays;

import kd.bos.algo.RowMeta;

public class PersistedArrayRow extends AbstractRow {
    private final Object[] values;

    public PersistedArrayRow(RowMeta rowMeta, Object[] values) {
        super(rowMeta);
        this.values = values;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object[] values() {
        return values;
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
