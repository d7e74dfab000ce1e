package kd.fi.bcm.common.db;

import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * Data sets kept by the host's data-set cache under an id, so that a screen can read them again later.
 */
public final class DataSetUtil {

    private DataSetUtil() {
    }

    /** Caches the rows of the data set (reading it to its end) and gives their cache id. */
    public static String cacheDataSet(DataSet dataSet) {
        return dataSet.cache(CacheHint.getDefault()).getCacheId();
    }

    /** Every row cached under the id. */
    public static List<Row> getAllData(String cacheId) {
        CachedDataSet cached = Algo.getCacheDataSet(cacheId);
        return cached.getList(0, cached.getRowCount());
    }

    /** Drops the rows cached under the id. */
    public static void close(String cacheId) {
        Algo.getCacheDataSet(cacheId).close();
    }
}
