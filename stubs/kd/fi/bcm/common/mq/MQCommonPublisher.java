// Stand-in for the application's message-queue publisher (kd.fi.bcm.common.mq), the door into the host's message
// queue that isn't here: a published message is kept in an in-memory queue, in order, and shown for the start to print.
package kd.fi.bcm.common.mq;

import java.util.ArrayList;
import java.util.List;

public class MQCommonPublisher {

    /** One published message: its kind and body. */
    public static class Message {
        private final MQMessageTypeEnum type;
        private final String body;

        Message(MQMessageTypeEnum type, String body) {
            this.type = type;
            this.body = body;
        }

        public MQMessageTypeEnum getType() {
            return type;
        }

        public String getBody() {
            return body;
        }
    }

    private static final List<Message> QUEUE = new ArrayList<>();

    private MQCommonPublisher() {
    }

    /** Publishes a serialized ETL collect task batch. */
    public static void publishEtlTaskCollect(String body) {
        publish(MQMessageTypeEnum.ETL_TASK_COLLECT, body);
    }

    /** Broadcasts to every node that its local caches of one type are to be cleared. */
    public static void publishClearLocalCache(String cacheType) {
        publish(MQMessageTypeEnum.CLEAR_LOCAL_CACHE, cacheType);
    }

    private static synchronized void publish(MQMessageTypeEnum type, String body) {
        QUEUE.add(new Message(type, body));
        standin.Shown.add(null, "mq " + type.name(), (body == null ? 0 : body.length()) + " characters");
    }

    /** The messages published so far, oldest first. */
    public static synchronized List<Message> published() {
        return new ArrayList<>(QUEUE);
    }
}
