/*
 * Defines a platform exception that carries the underlying cause together with an error code and
 * the arguments for that code.
 */
package kd.fi.bcm.business.extdata.sql.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Saving or deleting extended data failed.
 */
public class EDSaveException extends KDException {

    private static final long serialVersionUID = 1L;

    public EDSaveException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
