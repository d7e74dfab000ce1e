// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.common.util;

public class EpbsOperationResult {
    private boolean success = true;
    private Object data;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
