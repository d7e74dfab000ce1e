package kd.fi.bcm.common.util;

import kd.bos.threads.ThreadPool;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * Runs work in the background.
 */
public class BatchProcessHelper {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(BatchProcessHelper.class);

    /** the host's thread pool, so that the host knows the work that is still running */
    private static final ThreadPool POOL = new ThreadPool("bcm-batch", 8);

    protected BatchProcessHelper() {
    }

    /**
     * Starts the work on a background thread; a failure is logged.
     */
    public static void handleAsync(Runnable work) {
        POOL.execute(() -> {
            try {
                work.run();
            } catch (RuntimeException e) {
                log.error(e);
            }
        });
    }
}
