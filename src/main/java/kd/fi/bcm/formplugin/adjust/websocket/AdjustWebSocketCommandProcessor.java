package kd.fi.bcm.formplugin.adjust.websocket;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.fi.bcm.business.websocket.BcmWebSocketCommand;
import kd.fi.bcm.business.websocket.BcmWebSocketManger;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;

/**
 * Carries page messages (CommandParam) of the adjustment editors between the two windows of the split
 * screen over the web socket: a message goes to the channel its type and page id name for the current
 * user, and the receiving page hands it to the adjustment command service.
 */
public class AdjustWebSocketCommandProcessor {

    /** The service that consumes an adjustment page message on the receiving page. */
    public static final String CONSUMER_CLOUD = "fi";
    public static final String CONSUMER_APP = "bcm";
    public static final String CONSUMER_SERVICE = "AdjustWebSocketCommandService";
    public static final String CONSUMER_METHOD = "dealCommand";

    private AdjustWebSocketCommandProcessor() {
    }

    /**
     * A web-socket command of the message type carrying the page message for the receiver on the page
     * (the channel's user space key) and page id.
     */
    public static BcmWebSocketCommand createBcmWebSocketCommand(String wsMsgType, String receiver, String userSpaceKey, String pageId,
            CommandParam com) {
        BcmWebSocketCommand command = new BcmWebSocketCommand();
        command.setWsMsgType(wsMsgType);
        Map<String, Object> data = new LinkedHashMap<>(8);
        data.put("receiver", receiver);
        data.put("userSpaceKey", userSpaceKey);
        data.put("pageId", pageId);
        data.put("command", ObjectSerialUtil.toByteSerialized(com));
        command.setData(data);
        BcmWebSocketCommand.Consumer consumer = new BcmWebSocketCommand.Consumer();
        consumer.setCloudId(CONSUMER_CLOUD);
        consumer.setAppid(CONSUMER_APP);
        consumer.setServiceName(CONSUMER_SERVICE);
        consumer.setMethod(CONSUMER_METHOD);
        command.setConsumer(consumer);
        return command;
    }

    /**
     * Sends the command to the channel of its message type and user space key for the current user;
     * false when that channel is not open.
     */
    @SuppressWarnings("unchecked")
    public static boolean dealProducerWSOrder(BcmWebSocketCommand command) {
        RequestContext rc = RequestContext.getOrCreate();
        Object userSpaceKey = ((Map<String, Object>) command.getData()).get("userSpaceKey");
        String identity = BcmWebSocketManger.buildWSIdentifytype(command.getWsMsgType(), rc.getAccountId(), rc.getTenantId(), rc.getUserId(),
                userSpaceKey == null ? "" : userSpaceKey.toString());
        return BcmWebSocketManger.sendWSMessage(identity, command);
    }

    /** Sends the page message to the receiver over the channel (see createBcmWebSocketCommand). */
    public static boolean sendCommandParam(String wsMsgType, String receiver, String userSpaceKey, String pageId, CommandParam com) {
        return dealProducerWSOrder(createBcmWebSocketCommand(wsMsgType, receiver, userSpaceKey, pageId, com));
    }
}
