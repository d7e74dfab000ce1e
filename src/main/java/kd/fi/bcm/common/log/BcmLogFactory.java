package kd.fi.bcm.common.log;

import kd.bos.logging.LogFactory;

/**
 * Creates the loggers of the application.
 */
public class BcmLogFactory {

    private BcmLogFactory() {
    }

    public static WatchLogger getWatchLogInstance(Class<?> clazz) {
        return getWatchLogInstance(false, clazz);
    }

    /**
     * @param watch whether infoEnd reports the time since startWatch
     */
    public static WatchLogger getWatchLogInstance(boolean watch, Class<?> clazz) {
        return new WatchLogger(LogFactory.getLog(clazz), watch);
    }
}
