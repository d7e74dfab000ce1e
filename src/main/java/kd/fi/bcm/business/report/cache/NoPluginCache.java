/*
 * Implements the page cache interface over two in-memory maps, one for ordinary values and one for
 * big objects, with nothing kept beyond this instance.
 */
package kd.fi.bcm.business.report.cache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.form.IPageCache;

/**
 * A page cache for work done outside any page: the values live in this object only.
 */
public class NoPluginCache implements IPageCache {

    /**
     * A random id per instance, so each cache reports its own page id.
     */
    private final String pageId = UUID.randomUUID().toString();

    private final Map<String, String> values = new HashMap<>(16);

    /**
     * Big objects are kept apart from the values, so getAll and the value removals never touch
     * them.
     */
    private final Map<String, String> bigObjects = new HashMap<>(4);

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void put(Map<String, String> map) {
        values.putAll(map);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public void batchRemove(List<String> keys) {
        keys.forEach(values::remove);
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getBigObject(String key) {
        return bigObjects.get(key);
    }

    @Override
    public void putBigObject(String key, String value) {
        bigObjects.put(key, value);
    }

    @Override
    public void removeBigObject(String key) {
        bigObjects.remove(key);
    }

    @Override
    public Map<String, String> getAll() {
        // Returns a copy, so changes to the returned map do not reach the cache.
        return new HashMap<>(values);
    }

    /**
     * The values live in this object, so there is nothing to hand on.
     */
    @Override
    public void saveChanges() {
    }
}
