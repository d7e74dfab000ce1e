package kd.fi.bcm.common.model;

import java.io.Serializable;

/**
 * The outcome of an operation: whether it succeeded and the message to show.
 */
public class ResultBox implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean success;

    private final String messageText;

    public ResultBox(boolean success, String messageText) {
        this.success = success;
        this.messageText = messageText;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessageText() {
        return messageText;
    }
}
