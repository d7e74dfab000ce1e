package kd.fi.bcm.business.allinone.service.thread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.threads.ThreadPool;

/**
 * The application's thread pools, one per kind of background work.
 */
public class ThreadPoolService {

    private static final ThreadPool INTEGRATE_POOL = new ThreadPool("bcm-integrate", 8);

    private static final ThreadPool REPORT_EXPORT_POOL = new ThreadPool("bcm-reportexport", 4);

    private static final ThreadPool WAITING_POOL = new ThreadPool("bcm-waiting", 8);

    private static final ThreadPool REPORT_EXPORT_POOL2 = new ThreadPool("bcm-reportexport2", 4);

    private static final ThreadPool MERGE_POOL = new ThreadPool("bcm-merge", 8);

    private static final ThreadPool RULE_POOL = new ThreadPool("bcm-rules", 4);

    private static final ThreadPool CAL_AFTER_INTEGRATE_POOL = new ThreadPool("bcm-calafterintegrate", 4);

    private static final ThreadPool TEMPLATE_SYNC_POOL = new ThreadPool("bcm-templatesync", 4);

    private ThreadPoolService() {
    }

    /**
     * The request context the pool threads started from this request run under: the current one.
     */
    public static RequestContext createRequestContext() {
        return RequestContext.getOrCreate();
    }

    /**
     * A pool of its own for export work, of at most maxSize threads.
     */
    public static ThreadPool createExportThreadPool(String name, int coreSize, int maxSize) {
        return new ThreadPool(name, Math.max(coreSize, maxSize));
    }

    public static Future<?> runInIntegrateThread(Runnable task) {
        return INTEGRATE_POOL.execute(task);
    }

    public static Future<?> runInReportExportThread(Runnable task) {
        return REPORT_EXPORT_POOL.execute(task);
    }

    public static Future<?> runInReportExportThread2(Runnable task) {
        return REPORT_EXPORT_POOL2.execute(task);
    }

    public static Future<?> runExtMergeThread(Runnable task) {
        return MERGE_POOL.execute(task);
    }

    public static Future<?> runFormularCollectThread(Runnable task) {
        return INTEGRATE_POOL.execute(task);
    }

    /** Work that follows an integration (the org's calculation, the scheme's after-collection rules). */
    public static Future<?> runInCalAfterIntegrateThread(Runnable task) {
        return CAL_AFTER_INTEGRATE_POOL.execute(task);
    }

    public static Future<?> runRulesAsyncThread(Runnable task) {
        return RULE_POOL.execute(task);
    }

    /**
     * The template formula sync runs one template a task.
     */
    public static Future<?> runTemplateFormularsSyncThread(Runnable task) {
        return TEMPLATE_SYNC_POOL.execute(task);
    }

    /**
     * Runs the tasks at the same time and waits for all of them; their results in task order.
     * The first failure is thrown after all have ended.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> runInWaiting4Thread(Callable<T>[] tasks) {
        List<Future<T>> futures = new ArrayList<>(tasks.length);
        for (Callable<T> task : tasks) {
            futures.add(WAITING_POOL.submit(task));
        }
        List<T> results = new ArrayList<>(tasks.length);
        RuntimeException failure = null;
        for (Future<T> future : futures) {
            try {
                results.add(future.get());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                failure = failure == null ? new IllegalStateException(e) : failure;
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                failure = failure == null ? (cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause)) : failure;
            }
        }
        if (failure != null) {
            throw failure;
        }
        return results;
    }

    /**
     * Runs the merge control monitor's tasks at the same time and waits for all of them; the
     * first failure is thrown after all have ended.
     */
    @SuppressWarnings("unchecked")
    public static void runInWaitingMergeControlMonitorThread(IRunner[] tasks) {
        Callable<Object>[] callables = new Callable[tasks.length];
        for (int i = 0; i < tasks.length; i++) {
            IRunner task = tasks[i];
            callables[i] = () -> {
                task.run();
                return null;
            };
        }
        runInWaiting4Thread(callables);
    }
}
