package kd.fi.bcm.common.exception;

import kd.bos.exception.KDBizException;

/**
 * A calculation outcome that is only to be told to the user (logged as a tip), not an error.
 */
public class NotificationException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public NotificationException(String message) {
        super(message);
    }
}
