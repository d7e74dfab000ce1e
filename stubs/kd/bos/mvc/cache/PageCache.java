// Stand-in for the host platform's page cache (kd.bos): one in-memory map per page id.
package kd.bos.mvc.cache;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private static final Map<String, Map<String, String>> PAGES = new HashMap<>();
    private final String pageId;

    public PageCache(String pageId) {
        this.pageId = pageId;
    }

    private Map<String, String> map() {
        return PAGES.computeIfAbsent(pageId, k -> new LinkedHashMap<>());
    }

    @Override
    public String get(String key) {
        return map().get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            map().remove(key);
        } else {
            map().put(key, value);
        }
    }

    @Override
    public void put(Map<String, String> values) {
        values.forEach(this::put);
    }

    @Override
    public void remove(String key) {
        map().remove(key);
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getBigObject(String key) {
        return get(key);
    }

    @Override
    public void putBigObject(String key, String value) {
        put(key, value);
    }

    @Override
    public void removeBigObject(String key) {
        remove(key);
    }

    @Override
    public void batchRemove(List<String> keys) {
        keys.forEach(this::remove);
    }

    @Override
    public void saveChanges() {
    }

    @Override
    public Map<String, String> getAll() {
        return new LinkedHashMap<>(map());
    }
}
