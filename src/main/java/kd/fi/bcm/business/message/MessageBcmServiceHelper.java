package kd.fi.bcm.business.message;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * Sends the application's notifications through the platform message center.
 */
public class MessageBcmServiceHelper {

    private static final String TAG = "bcm";

    private static final String NOTIFY_YZJ = "yunzhijia";

    private MessageBcmServiceHelper() {
    }

    /**
     * A system message to the users, sent by the current user, with an optional link to open.
     */
    public static Long sendSystemMessage(String title, String content, List<Long> receivers, String url) {
        return sendMessage(title, content, receivers, url, MessageInfo.TYPE_MESSAGE);
    }

    /**
     * A short message to the phone numbers; users without a number are left out.
     */
    public static void sendShortMessage(List<String> phones, String content) {
        List<String> numbers = phones.stream().filter(p -> p != null && !p.trim().isEmpty()).collect(Collectors.toList());
        if (!numbers.isEmpty()) {
            MessageCenterServiceHelper.sendShortMessage(numbers, content);
        }
    }

    /**
     * An e-mail to the addresses; users without an address are left out.
     */
    public static void sendEmailMessage(List<String> emails, String subject, String content) {
        List<String> addresses = emails.stream().filter(e -> e != null && !e.trim().isEmpty()).collect(Collectors.toList());
        if (!addresses.isEmpty()) {
            MessageCenterServiceHelper.sendEmail(addresses, subject, content);
        }
    }

    /**
     * A message to the users by the instant-messaging channel, sent by the current user.
     */
    public static Long sendYZJMessage(List<Long> receivers, String content) {
        MessageInfo message = new MessageInfo();
        message.setTitle(content);
        message.setContent(content);
        message.setUserIds(receivers);
        message.setType(MessageInfo.TYPE_MESSAGE);
        message.setNotifyType(NOTIFY_YZJ);
        message.setTag(TAG);
        message.setSenderId(RequestContext.get().getCurrUserId());
        return MessageCenterServiceHelper.sendMessage(message);
    }

    /**
     * A notice to the users, popped up to them as well as kept in their messages, sent by the current user,
     * with an optional link to open.
     */
    public static Long sendNoticeMessage(String title, String content, List<Long> receivers, String url) {
        return sendMessage(title, content, receivers, url, MessageInfo.TYPE_NOTICE);
    }

    /** A message of the type (MessageInfo.TYPE_*) to the users, sent by the current user, with an optional link. */
    private static Long sendMessage(String title, String content, List<Long> receivers, String url, String type) {
        MessageInfo message = new MessageInfo();
        message.setTitle(title);
        message.setContent(content);
        message.setUserIds(receivers);
        message.setContentUrl(url);
        message.setType(type);
        message.setTag(TAG);
        message.setSenderId(RequestContext.get().getCurrUserId());
        return MessageCenterServiceHelper.sendMessage(message);
    }
}
