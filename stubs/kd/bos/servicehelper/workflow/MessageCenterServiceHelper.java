// Stand-in for the host platform's message center (kd.bos): a sent message is recorded for the start to print.
package kd.bos.servicehelper.workflow;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    private static final AtomicLong SEQ = new AtomicLong();

    public static Long sendMessage(MessageInfo message) {
        standin.Shown.add(null, (message.getNotifyType() == null ? "" : message.getNotifyType() + " ")
                + (MessageInfo.TYPE_NOTICE.equals(message.getType()) ? "notice" : "message") + " to " + message.getUserIds(),
                message.getTitle() + ": " + message.getContent()
                + (message.getContentUrl() == null ? "" : " (" + message.getContentUrl() + ")"));
        return SEQ.incrementAndGet();
    }

    /** A short message to the phone numbers (recorded for the start to print). */
    public static void sendShortMessage(List<String> phones, String content) {
        standin.Shown.add(null, "short message to " + phones, content);
    }

    /** An e-mail to the addresses (recorded for the start to print). */
    public static void sendEmail(List<String> addresses, String subject, String content) {
        standin.Shown.add(null, "e-mail to " + addresses, subject + ": " + content);
    }
}
