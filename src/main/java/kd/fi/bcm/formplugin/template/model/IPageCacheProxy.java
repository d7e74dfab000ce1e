/*
 * Wraps a page cache in a dynamic proxy so that get, put and remove use an in-memory map, getAll
 * flushes pending writes before forwarding, and other calls go straight to the wrapped cache.
 * PageCacheProxy holds the buffer, the keys changed since the last flush and a tally of calls by
 * operation name. pushCache turns the changed keys into removes and one batched put. Until it
 * runs, the wrapped cache keeps its older values.
 */
package kd.fi.bcm.formplugin.template.model;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;

/**
 * A page cache buffer shared by the plugins of one view (kept as a view service): reads are
 * served from the buffer once loaded, writes stay in the buffer until pushCache writes them to
 * the original page cache in one go.
 */
public interface IPageCacheProxy {

    IPageCache getProxy();

    IPageCache getOriginalPageCache();

    void pushCache();

    String toJsonMonitor();

    class PageCacheProxy implements IPageCacheProxy {

        private final IPageCache originalPageCache;

        private final IPageCache proxy;

        /** values read or written through the proxy; a null value marks a removed key */
        private final Map<String, String> buffer = new HashMap<>(16);

        /** keys written or removed since the last push */
        private final Set<String> dirtyKeys = new HashSet<>(16);

        /**
         * Counts calls by operation name, in the order each name first appears: "get", "hit",
         * "put", "remove", "push", or any other IPageCache method called through the proxy.
         */
        private final Map<String, Integer> monitor = new LinkedHashMap<>(8);

        public PageCacheProxy(IPageCache originalPageCache) {
            this.originalPageCache = originalPageCache;
            // get, put and remove return without reaching the wrapped cache and are counted inside
            // their helpers. A put with one argument is the map form, and each of its entries is
            // buffered on its own.
            InvocationHandler handler = (p, method, args) -> {
                switch (method.getName()) {
                    case "get":
                        return get((String) args[0]);
                    case "put":
                        if (args.length == 2) {
                            put((String) args[0], (String) args[1]);
                        } else {
                            ((Map<String, String>) args[0]).forEach(this::put);
                        }
                        return null;
                    case "remove":
                        remove((String) args[0]);
                        return null;
                    case "getAll":
                        // Flushing first makes the wrapped cache's getAll include the buffered
                        // writes; the call then falls through to be counted and forwarded.
                        pushCache();
                        break;
                    default:
                        break;
                }
                count(method.getName());
                try {
                    return method.invoke(originalPageCache, args);
                } catch (InvocationTargetException e) {
                    // Rethrows the wrapped cache's own exception instead of the reflection
                    // wrapper, so callers see the same exceptions as without the proxy.
                    throw e.getCause();
                }
            };
            this.proxy = (IPageCache) Proxy.newProxyInstance(IPageCache.class.getClassLoader(),
                    new Class<?>[] {IPageCache.class}, handler);
        }

        private String get(String key) {
            count("get");
            if (buffer.containsKey(key)) {
                count("hit");
                return buffer.get(key);
            }
            // A miss is buffered even when the value is null, so the next get of that key is a
            // hit. It is not marked dirty, so a push never removes it.
            String value = originalPageCache.get(key);
            buffer.put(key, value);
            return value;
        }

        private void put(String key, String value) {
            count("put");
            buffer.put(key, value);
            dirtyKeys.add(key);
        }

        private void remove(String key) {
            count("remove");
            // Null marks the removal until pushCache runs; a get before then returns null from the
            // buffer.
            buffer.put(key, null);
            dirtyKeys.add(key);
        }

        private void count(String name) {
            monitor.merge(name, 1, Integer::sum);
        }

        @Override
        public IPageCache getProxy() {
            return proxy;
        }

        @Override
        public IPageCache getOriginalPageCache() {
            return originalPageCache;
        }

        @Override
        public void pushCache() {
            // With nothing changed there is no write and no "push" count.
            if (dirtyKeys.isEmpty()) {
                return;
            }
            count("push");
            // E.g. after put("a","1") and remove("b"), the push calls remove("b") and then a
            // single put of {a=1}.
            Map<String, String> puts = new HashMap<>(dirtyKeys.size());
            for (String key : dirtyKeys) {
                String value = buffer.get(key);
                if (value == null) {
                    originalPageCache.remove(key);
                } else {
                    puts.put(key, value);
                }
            }
            if (!puts.isEmpty()) {
                originalPageCache.put(puts);
            }
            // The buffer is kept, so later gets still hit it; only the pending keys are cleared.
            dirtyKeys.clear();
        }

        @Override
        public String toJsonMonitor() {
            // Adds the buffer size and the number of unpushed keys to the call tallies.
            Map<String, Object> info = new LinkedHashMap<>(monitor);
            info.put("buffered", buffer.size());
            info.put("unpushed", dirtyKeys.size());
            return SerializationUtils.toJsonString(info);
        }
    }
}
