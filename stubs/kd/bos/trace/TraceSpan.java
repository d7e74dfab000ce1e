// Stand-in for the host platform's trace span (kd.bos): a named span with tags, timed until closed.
package kd.bos.trace;

import java.util.LinkedHashMap;
import java.util.Map;

public class TraceSpan implements AutoCloseable {
    private final String type;
    private final String name;
    private final long start = System.currentTimeMillis();
    private final Map<String, String> tags = new LinkedHashMap<>();

    public TraceSpan(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    public Map<String, String> getTags() {
        return tags;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public long getElapsedMillis() {
        return System.currentTimeMillis() - start;
    }

    @Override
    public void close() {
        tags.put("elapsed", Long.toString(getElapsedMillis()));
    }
}
