// Stand-in for the host platform's cache loader (kd.bos), written from its callers.
package kd.bos.cache;

@FunctionalInterface
public interface CacheLoader<T> {
    T load();
}
