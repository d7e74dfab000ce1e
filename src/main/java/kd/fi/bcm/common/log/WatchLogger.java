package kd.fi.bcm.common.log;

import kd.bos.logging.Log;

/**
 * A logger that can also time a stretch of work: startWatch() marks the start and infoEnd(msg)
 * logs the message with the milliseconds spent since.
 */
public class WatchLogger {

    private final Log log;

    private final boolean watch;

    private final ThreadLocal<Long> start = new ThreadLocal<>();

    WatchLogger(Log log, boolean watch) {
        this.log = log;
        this.watch = watch;
    }

    public void startWatch() {
        start.set(System.currentTimeMillis());
    }

    public void infoEnd(String msg) {
        Long begin = start.get();
        start.remove();
        if (watch && begin != null) {
            log.info(msg + " cost " + (System.currentTimeMillis() - begin) + "ms");
        } else {
            log.info(msg);
        }
    }

    public void info(String msg) {
        log.info(msg);
    }

    public void debug(String msg) {
        log.debug(msg);
    }

    public void warn(String msg) {
        log.warn(msg);
    }

    public void error(String msg) {
        log.error(msg);
    }

    public void error(Throwable e) {
        log.error(e);
    }

    public void error(String msg, Throwable e) {
        log.error(msg, e);
    }

    /**
     * A logger of the class, watching its time when isWatch is set.
     */
    public static WatchLogger getInstanceLog(boolean isWatch, Class<?> clazz) {
        return BcmLogFactory.getWatchLogInstance(isWatch, clazz);
    }
}
