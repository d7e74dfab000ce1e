/*
 * Runs a supplier on one pool of eight threads, shared by every instance, and wraps the
 * CompletableFuture that the task completes.
 */
package kd.fi.bcm.business.allinone.service.thread;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import kd.bos.threads.ThreadPool;

/**
 * A value computed on the application's worker pool; join waits for it and rethrows the
 * supplier's failure.
 */
public class BCMFuture<T> {

    private static final ThreadPool POOL = new ThreadPool("bcm-future", 8);

    private final CompletableFuture<T> future;

    private BCMFuture(CompletableFuture<T> future) {
        this.future = future;
    }

    public static <T> BCMFuture<T> supplyAsync(Supplier<T> supplier) {
        CompletableFuture<T> future = new CompletableFuture<>();
        POOL.execute(() -> {
            try {
                future.complete(supplier.get());
            } catch (Throwable e) {
                // Catching every Throwable still completes the future, so join never waits
                // forever; join then throws the failure wrapped in a CompletionException.
                future.completeExceptionally(e);
            }
        });
        return new BCMFuture<>(future);
    }

    public T join() {
        return future.join();
    }
}
