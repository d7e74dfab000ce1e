package kd.fi.bcm.computing.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Runs work in the background (inherited handleAsync) and hands long lists over in chunks.
 */
public class BatchProcessHelper extends kd.fi.bcm.common.util.BatchProcessHelper {

    private BatchProcessHelper() {
    }

    /**
     * Gives the list to the consumer in consecutive chunks of at most batchSize items, in order.
     */
    public static <T> void batchConsume(List<T> items, int batchSize, Consumer<List<T>> consumer) {
        if (items == null || items.isEmpty()) {
            return;
        }
        int size = Math.max(1, batchSize);
        for (int from = 0; from < items.size(); from += size) {
            consumer.accept(items.subList(from, Math.min(items.size(), from + size)));
        }
    }

    /**
     * Runs the work on each item, side by side, waiting at most maxWaitSeconds for all of it; returns the results in
     * the order of the items. A failure of one item is thrown once all are done.
     */
    public static <T, R> List<R> handle(List<T> items, Function<T, R> work, int maxWaitSeconds) {
        List<R> results = new ArrayList<>(items.size());
        if (items.isEmpty()) {
            return results;
        }
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(items.size(), 4));
        try {
            List<Callable<R>> tasks = new ArrayList<>(items.size());
            for (T item : items) {
                tasks.add(() -> work.apply(item));
            }
            for (Future<R> future : pool.invokeAll(tasks, maxWaitSeconds, TimeUnit.SECONDS)) {
                results.add(future.get());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException | CancellationException e) {
            throw new IllegalStateException(e.getCause() == null ? e : e.getCause());
        } finally {
            pool.shutdown();
        }
        return results;
    }

    /** The kind of work a batch run does (the callers name it; the chunks run the same either way). */
    public enum Scene {
        IO, CPU
    }

    /**
     * Cuts the items into chunks of batchSize and runs the work on each chunk, at most parallelism chunks side by
     * side; each chunk's results go to afterBatch when it is given, and all results come back in item order.
     */
    public static <T, R> List<R> batchHandle(List<T> items, int batchSize, int parallelism,
            Function<List<T>, List<R>> work, Consumer<List<R>> afterBatch, Scene scene) {
        List<List<T>> chunks = new ArrayList<>();
        batchConsume(items, batchSize, chunk -> chunks.add(new ArrayList<>(chunk)));
        List<R> results = new ArrayList<>();
        int width = Math.max(1, parallelism);
        for (int from = 0; from < chunks.size(); from += width) {
            List<List<T>> round = chunks.subList(from, Math.min(chunks.size(), from + width));
            for (List<R> chunkResult : handle(round, work, 600)) {
                if (afterBatch != null) {
                    afterBatch.accept(chunkResult);
                }
                results.addAll(chunkResult);
            }
        }
        return results;
    }
}
