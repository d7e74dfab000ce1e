// Stand-in for the host platform's thread pool (kd.bos): a fixed pool of daemon threads.
package kd.bos.threads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ThreadPool {
    private static final List<Future<?>> SUBMITTED = Collections.synchronizedList(new ArrayList<>());

    private final String name;
    private final ExecutorService executor;

    public ThreadPool(String name, int size) {
        this.name = name;
        this.executor = Executors.newFixedThreadPool(Math.max(1, size), r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
    }

    public String getName() {
        return name;
    }

    public Future<?> execute(Runnable task) {
        Future<?> f = executor.submit(task);
        SUBMITTED.add(f);
        return f;
    }

    public <T> Future<T> submit(Callable<T> task) {
        Future<T> f = executor.submit(task);
        SUBMITTED.add(f);
        return f;
    }

    /** Waits (at most 30 s) until every task handed to any pool so far has ended; the start calls it before each action of a screen and before its final printout. */
    public static void awaitSubmitted() {
        long end = System.currentTimeMillis() + 30000L;
        while (true) {
            Future<?> f;
            synchronized (SUBMITTED) {
                if (SUBMITTED.isEmpty()) {
                    return;
                }
                f = SUBMITTED.remove(0);
            }
            try {
                f.get(Math.max(1L, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (ExecutionException | CancellationException e) {
                // the task's own failure; it has ended
            } catch (TimeoutException e) {
                return;
            }
        }
    }

    public void close() {
        executor.shutdown();
    }
}
