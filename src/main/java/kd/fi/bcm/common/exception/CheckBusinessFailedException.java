package kd.fi.bcm.common.exception;

/**
 * A business check refused the work for one item (e.g. an org without reports to operate on);
 * the caller reports the message for that item and goes on with the others.
 */
public class CheckBusinessFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    public CheckBusinessFailedException(String message) {
        super(message);
    }
}
