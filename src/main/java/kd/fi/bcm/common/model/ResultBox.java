package kd.fi.bcm.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of an operation: whether it succeeded and the message to show.
 */
public class ResultBox implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean success;

    private final String messageText;

    private Object data;

    private boolean error;

    public ResultBox(boolean success, String messageText) {
        this.success = success;
        this.messageText = messageText;
    }

    /** An operation that broke off with an error: neither a success nor a refusal. */
    public static ResultBox error(String messageText) {
        ResultBox box = new ResultBox(false, messageText);
        box.error = true;
        return box;
    }

    /** Refused (not an error). */
    public boolean isNotSuccess() {
        return !success && !error;
    }

    public boolean isError() {
        return error;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessageText() {
        return messageText;
    }

    /** What the operation gave back (for a task's relevant operation: whether nothing is left unprocessed). */
    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /**
     * The messages of a failed outcome (none for a success).
     */
    public List<MessageInfo> getErrorList() {
        return success ? new ArrayList<>(0) : getMessageList();
    }

    /**
     * The messages of the outcome, one per line of the message text.
     */
    public List<MessageInfo> getMessageList() {
        List<MessageInfo> list = new ArrayList<>(4);
        if (messageText != null) {
            for (String line : messageText.split("\n")) {
                if (!line.trim().isEmpty()) {
                    list.add(new MessageInfo(line));
                }
            }
        }
        return list;
    }
}
