package kd.fi.bcm.business.message;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * Sends the application's notifications through the platform message center.
 */
public class MessageBcmServiceHelper {

    private static final String TAG = "bcm";

    private MessageBcmServiceHelper() {
    }

    /**
     * A system message to the users, sent by the current user, with an optional link to open.
     */
    public static Long sendSystemMessage(String title, String content, List<Long> receivers, String url) {
        MessageInfo message = new MessageInfo();
        message.setTitle(title);
        message.setContent(content);
        message.setUserIds(receivers);
        message.setContentUrl(url);
        message.setType(MessageInfo.TYPE_MESSAGE);
        message.setTag(TAG);
        message.setSenderId(RequestContext.get().getCurrUserId());
        return MessageCenterServiceHelper.sendMessage(message);
    }
}
