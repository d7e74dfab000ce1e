package kd.fi.bcm.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * Runs work in the background.
 */
public class BatchProcessHelper {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(BatchProcessHelper.class);

    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "bcm-batch");
        t.setDaemon(true);
        return t;
    });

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
