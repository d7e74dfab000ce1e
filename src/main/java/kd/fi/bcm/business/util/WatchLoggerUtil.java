package kd.fi.bcm.business.util;

import kd.fi.bcm.common.log.WatchLogger;

/**
 * Debug logging through a WatchLogger, skipped when there is no logger.
 */
public class WatchLoggerUtil {

    private WatchLoggerUtil() {
    }

    public static void debug(WatchLogger log, String msg) {
        if (log != null) {
            log.debug(msg);
        }
    }
}
