package kd.fi.bcm.formplugin.excel.dto;

import java.io.Serializable;

/**
 * Answer of the Excel add-in services: whether the call succeeded, a message (the error on
 * failure) and the data returned.
 */
public class ExcelApiOutput implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;

    private String message;

    private Object data;

    public ExcelApiOutput() {
    }

    public ExcelApiOutput(boolean success) {
        this.success = success;
    }

    public ExcelApiOutput(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    /**
     * A successful answer carrying the data.
     */
    public ExcelApiOutput(Object data) {
        this.success = true;
        this.data = data;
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

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
