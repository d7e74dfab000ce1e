// Stand-in for the host platform's shared cache region (kd.bos): an in-memory map of text values and text sets.
package kd.bos.cache;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) values.get(key);
    }

    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /**
     * This stub ignores the timeout, so the value stays until it is removed or cleared; the
     * platform's cache expires it after the given seconds.
     */
    public void put(String key, Object value, int timeoutSeconds) {
        put(key, value);
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public void remove(String key) {
        values.remove(key);
    }

    /** Removes every value of the region. */
    public void clear() {
        values.clear();
    }

    @SuppressWarnings("unchecked")
    public void addToSet(String key, String[] items, int timeoutSeconds) {
        Set<String> set = (Set<String>) values.computeIfAbsent(key, k -> Collections.synchronizedSet(new LinkedHashSet<>()));
        Collections.addAll(set, items);
    }

    @SuppressWarnings("unchecked")
    public Set<String> getSetValues(String key) {
        Object v = values.get(key);
        return v instanceof Set ? (Set<String>) v : Collections.emptySet();
    }
}
