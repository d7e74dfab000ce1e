package kd.fi.bcm.formplugin.dataquery;

import kd.bos.form.IPageCache;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * The page cache of a query page: values a query keeps (texts as they are, other values serialized)
 * and its result-tab manager.
 */
public class QueryDataTabMangerCache {

    private static final String KEY_TAB_MANGER = "queryDataTabManger";

    private final IPageCache pageCache;

    public QueryDataTabMangerCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public String get(String key) {
        return pageCache.get(key);
    }

    public void put(String key, Object value) {
        if (value == null) {
            pageCache.remove(key);
        } else {
            pageCache.put(key, value instanceof String ? (String) value : ObjectSerialUtil.toByteSerialized(value));
        }
    }

    public void cacheQueryDataTabManger(QueryDataTabManger manger) {
        put(KEY_TAB_MANGER, manger);
    }

    public QueryDataTabManger getQueryDataTabManger() {
        String cached = pageCache.get(KEY_TAB_MANGER);
        return cached == null ? null : ObjectSerialUtil.deSerializedBytes(cached);
    }
}
