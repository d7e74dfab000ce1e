package kd.fi.bcm.spread.common.util.exception;

/**
 * A failed multidimensional data query; the message tells which query element was at fault.
 */
public class MDQueryException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MDQueryException(String message, Throwable cause) {
        super(message, cause);
    }
}
