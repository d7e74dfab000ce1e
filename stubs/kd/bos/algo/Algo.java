// Stand-in for the host platform's data set engine (kd.bos): builds in-memory data sets.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Algo {
    private final String algoKey;

    private Algo(String algoKey) {
        this.algoKey = algoKey;
    }

    public static Algo create(String algoKey) {
        return new Algo(algoKey);
    }

    public String getAlgoKey() {
        return algoKey;
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    /** The rows of all inputs, under the first input's columns. */
    public DataSet createDataSet(Input[] inputs) {
        List<Object[]> rows = new ArrayList<>();
        for (Input in : inputs) {
            rows.addAll(in.getRows());
        }
        return new DataSet(inputs.length == 0 ? new RowMeta(new Field[0]) : inputs[0].getRowMeta(), rows);
    }

    public DataSet createDataSet(Input input) {
        return createDataSet(new Input[] {input});
    }

    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
        List<Object[]> list = new ArrayList<>();
        rows.forEachRemaining(list::add);
        return new DataSet(rowMeta, list);
    }

    /** The data set cached earlier under that id (see DataSet.cache). */
    public static CachedDataSet getCacheDataSet(String cacheId) {
        CachedDataSet c = cacheId == null ? null : CachedDataSet.get(cacheId);
        if (c == null) {
            throw new IllegalArgumentException("no cached data set " + cacheId);
        }
        return c;
    }
}
