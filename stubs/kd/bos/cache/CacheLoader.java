// Stand-in for the host platform's cache loader (kd.bos): computes a value to cache.
package kd.bos.cache;

import java.util.function.Supplier;

@FunctionalInterface
public interface CacheLoader<T> extends Supplier<T> {
}
