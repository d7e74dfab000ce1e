package kd.fi.bcm.business.model.excel;

import java.io.Serializable;

/**
 * The answer of a service called from a sheet or an API: whether it succeeded and what it hands
 * back (the result, or the error when it failed).
 */
public class ApiResponseModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /** A new answer is a success until a check sets it off (as DataCollectCheckUtils and ExcelPlugin read it). */
    private boolean success = true;

    private Object backData;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Object getBackData() {
        return backData;
    }

    /** The result, or the exception that ended the call. */
    public void setBackData(Object backData) {
        this.backData = backData;
    }
}
