// Stand-in for the host platform's consumer (kd.bos), written from its callers.
package kd.bos.dataentity;

@FunctionalInterface
public interface Consumer<T> {
    void accept(T t);
}
