// Stand-in for the host platform's web-socket server (kd.bos): not the server itself, only the least in-memory
// version its callers need: the channels open in this process by identity, each with the messages pushed to it.
package kd.bos.websocket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebSocketServer {
    private static final Map<String, List<String>> CHANNELS = new ConcurrentHashMap<>();

    private WebSocketServer() {
    }

    /** A page's channel connects under the identity. */
    public static void open(String identity) {
        CHANNELS.putIfAbsent(identity, new ArrayList<>());
    }

    public static void close(String identity) {
        CHANNELS.remove(identity);
    }

    public static boolean isOpen(String identity) {
        return CHANNELS.containsKey(identity);
    }

    /** Pushes the message to the channel; false when no channel is open under the identity. */
    public static boolean push(String identity, String message) {
        List<String> messages = CHANNELS.get(identity);
        if (messages == null) {
            return false;
        }
        synchronized (messages) {
            messages.add(message);
        }
        return true;
    }

    /** The messages pushed to the channel so far. */
    public static List<String> messages(String identity) {
        List<String> messages = CHANNELS.get(identity);
        return messages == null ? new ArrayList<>() : new ArrayList<>(messages);
    }
}
