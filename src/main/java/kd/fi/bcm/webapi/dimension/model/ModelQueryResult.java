/*
 * Holds one answer of the model list API and can only be built through success or fail. A success
 * carries status true and the models, with a null code and message. A failure carries status
 * false, a code and a message, with null data.
 */
package kd.fi.bcm.webapi.dimension.model;

import java.util.List;

/**
 * The answer of the model list web API: the models, or a refusal with its error code and message.
 */
public class ModelQueryResult {

    private final boolean status;

    private final String errorCode;

    private final String message;

    private final List<ModelInfo> data;

    private ModelQueryResult(boolean status, String errorCode, String message, List<ModelInfo> data) {
        this.status = status;
        this.errorCode = errorCode;
        this.message = message;
        this.data = data;
    }

    public static ModelQueryResult success(List<ModelInfo> data) {
        return new ModelQueryResult(true, null, null, data);
    }

    /**
     * ModelController calls this with "400" and a localized message when the application code
     * matches no application type.
     */
    public static ModelQueryResult fail(String errorCode, String message) {
        return new ModelQueryResult(false, errorCode, message, null);
    }

    public boolean isStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public List<ModelInfo> getData() {
        return data;
    }
}
