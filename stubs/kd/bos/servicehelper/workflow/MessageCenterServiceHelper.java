// Stand-in for the host platform's message center (kd.bos): a sent message is recorded for the start to print.
package kd.bos.servicehelper.workflow;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    private static final AtomicLong SEQ = new AtomicLong();

    public static Long sendMessage(MessageInfo message) {
        standin.Shown.add(null, "message to " + message.getUserIds(), message.getTitle() + ": " + message.getContent()
                + (message.getContentUrl() == null ? "" : " (" + message.getContentUrl() + ")"));
        return SEQ.incrementAndGet();
    }
}
