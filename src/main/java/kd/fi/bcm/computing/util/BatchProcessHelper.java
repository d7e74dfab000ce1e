package kd.fi.bcm.computing.util;

import java.util.List;
import java.util.function.Consumer;

/**
 * Runs work in the background (inherited handleAsync) and hands long lists over in chunks.
 */
public class BatchProcessHelper extends kd.fi.bcm.common.util.BatchProcessHelper {

    private BatchProcessHelper() {
    }

    /**
     * Gives the list to the consumer in consecutive chunks of at most batchSize items, in order.
     */
    public static <T> void batchConsume(List<T> items, int batchSize, Consumer<List<T>> consumer) {
        if (items == null || items.isEmpty()) {
            return;
        }
        int size = Math.max(1, batchSize);
        for (int from = 0; from < items.size(); from += size) {
            consumer.accept(items.subList(from, Math.min(items.size(), from + size)));
        }
    }
}
