package kd.fi.bcm.formplugin.report.helper.dto;

import java.io.Serializable;

/**
 * Outcome of a report calculation run outside the report page: success and the message to show.
 */
public class ResultDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;

    private String message;

    public ResultDto() {
    }

    public ResultDto(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    /** A failed run with the reason. */
    public static ResultDto fail(String message) {
        return new ResultDto(false, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
