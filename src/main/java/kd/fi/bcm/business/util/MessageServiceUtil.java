package kd.fi.bcm.business.util;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * Notices of the application (the end of a background run) through the platform message center.
 */
public class MessageServiceUtil {

    private MessageServiceUtil() {
    }

    /**
     * A notice to the users, sent by the current user.
     */
    public static Long sendMessageByNotice(String title, String content, List<Long> userIds) {
        MessageInfo message = new MessageInfo();
        message.setTitle(title);
        message.setContent(content);
        message.setUserIds(userIds);
        message.setType(MessageInfo.TYPE_NOTICE);
        message.setTag("bcm");
        message.setSenderId(RequestContext.get().getCurrUserId());
        return MessageCenterServiceHelper.sendMessage(message);
    }
}
