// Stand-in for the host platform's cached data set (kd.bos): rows kept by id for later paged reads.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.dataset.PersistedArrayRow;

public class CachedDataSet {
    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    private final String cacheId = UUID.randomUUID().toString();
    private final RowMeta rowMeta;
    private final List<Object[]> rows;

    public CachedDataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
        CACHE.put(cacheId, this);
    }

    static CachedDataSet get(String cacheId) {
        return CACHE.get(cacheId);
    }

    public String getCacheId() {
        return cacheId;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public int getRowCount() {
        return rows.size();
    }

    public List<Row> getList(int start, int limit) {
        List<Row> list = new ArrayList<>();
        for (int i = Math.max(0, start); i < rows.size() && i < (long) start + limit; i++) {
            list.add(new PersistedArrayRow(rowMeta, rows.get(i)));
        }
        return list;
    }

    public Iterator<Row> iterator(int start, int limit) {
        return getList(start, limit).iterator();
    }

    /** Drops the cached rows; the id names nothing afterwards. */
    public void close() {
        CACHE.remove(cacheId);
    }

    public DataSet toDataSet() {
        return new DataSet(rowMeta, new ArrayList<>(rows));
    }
}
