package kd.fi.bcm.business.websocket;

import java.nio.charset.StandardCharsets;

import kd.bos.websocket.WebSocketServer;

/**
 * Addresses of the application's web-socket channels.
 */
public class BcmWebSocketManger {

    private BcmWebSocketManger() {
    }

    /**
     * The identity a page's channel registers under: message type, account, tenant, user and, when
     * given, the user's space key, joined by "_"; messages for that user and type reach the page.
     */
    public static String buildWSIdentifytype(String msgType, String accountId, String tenantId, String userId, String userSpaceKey) {
        StringBuilder identity = new StringBuilder(msgType).append('_').append(accountId).append('_').append(tenantId)
                .append('_').append(userId);
        if (userSpaceKey != null && !userSpaceKey.isEmpty()) {
            identity.append('_').append(userSpaceKey);
        }
        return identity.toString();
    }

    /** Whether a page's channel is open under the identity. */
    public static boolean isWSAlive(String identity) {
        return WebSocketServer.isOpen(identity);
    }

    /** Pushes the command to the channel of the identity; false when none is open. */
    public static boolean sendWSMessage(String identity, BcmWebSocketCommand command) {
        return WebSocketServer.push(identity, new String(command.toByteSerialized(), StandardCharsets.UTF_8));
    }
}
