// Stand-in for the host platform's data set cache hint (kd.bos), written from its callers.
package kd.bos.algo;

import java.util.concurrent.TimeUnit;

public class CacheHint {
    private long timeoutMillis = TimeUnit.MINUTES.toMillis(30);

    public static CacheHint getDefault() {
        return new CacheHint();
    }

    public void setTimeout(long timeout, TimeUnit unit) {
        this.timeoutMillis = unit.toMillis(timeout);
    }

    public long getTimeout() {
        return timeoutMillis;
    }
}
