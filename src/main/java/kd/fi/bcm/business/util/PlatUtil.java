package kd.fi.bcm.business.util;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Running work in the host's transactions, and what the client asked for.
 */
public class PlatUtil {

    private static final Log LOG = LogFactory.getLog(PlatUtil.class);

    /**
     * Work inside a transaction.
     */
    @FunctionalInterface
    public interface TXAction {
        void run(TXHandle tx) throws Exception;
    }

    private PlatUtil() {
    }

    /**
     * Runs the work in the current transaction (a new one if none); a failure rolls it back and is
     * thrown on.
     */
    public static void executeWithTX(TXAction action) {
        try (TXHandle tx = TX.required()) {
            run(tx, action);
        }
    }

    /**
     * Runs the work in a transaction of its own.
     */
    public static void executeWithTXNew(TXAction action) {
        try (TXHandle tx = TX.requiresNew()) {
            run(tx, action);
        }
    }

    /**
     * Runs the work in a transaction; a failure rolls it back and is ignored: only noted in the log, as a warning.
     */
    public static void executeIgoredExc(TXAction action) {
        try {
            executeWithTX(action);
        } catch (RuntimeException e) {
            LOG.warn("ignored: " + e);
        }
    }

    /**
     * The client operation being served: the method of the field control (F7 click, lookup list,
     * show more) on the current call stack, null outside one.
     */
    public static String getOpMethod() {
        for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
            if (frame.getClassName().startsWith("kd.bos.form.field.")) {
                return frame.getMethodName();
            }
        }
        return null;
    }

    private static void run(TXHandle tx, TXAction action) {
        try {
            action.run(tx);
        } catch (RuntimeException e) {
            tx.markRollback();
            throw e;
        } catch (Exception e) {
            tx.markRollback();
            throw new IllegalStateException(e);
        }
    }
}
