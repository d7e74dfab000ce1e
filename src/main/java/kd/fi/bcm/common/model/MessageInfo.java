/*
 * Wraps one unchangeable message line; ResultBox creates one for each non-blank line of its
 * message text.
 */
package kd.fi.bcm.common.model;

import java.io.Serializable;

/**
 * One message of an operation's outcome.
 */
public class MessageInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String message;

    public MessageInfo(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
