package kd.fi.bcm.business.check;

import java.io.Serializable;

/**
 * The outcome of a reconciliation step: success, an error code ("fail" on failure), a message
 * and the data the step hands back.
 */
public class CheckResult implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String FAIL = "fail";

    private boolean success = true;

    private String errorCode;

    private String message;

    private Object data;

    public static CheckResult success(Object data) {
        CheckResult result = new CheckResult();
        result.data = data;
        return result;
    }

    public static CheckResult fail(String message) {
        CheckResult result = new CheckResult();
        result.success = false;
        result.errorCode = FAIL;
        result.message = message;
        return result;
    }

    public boolean getSuccess() {
        return success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
