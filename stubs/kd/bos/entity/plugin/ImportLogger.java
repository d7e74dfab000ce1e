// Stand-in for the host platform's import log (kd.bos): failures per row, recorded as shown.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ImportLogger {
    private final Map<Integer, List<String>> logCache = new TreeMap<>();
    private int failed;

    public ImportLogger log(Integer row, String message) {
        logCache.computeIfAbsent(row, k -> new ArrayList<>()).add(message);
        // Besides caching the message under its row, this stub also passes every logged message to
        // standin.Shown, which the platform's ImportLogger does not do.
        standin.Shown.add("import", "row " + row, message);
        return this;
    }

    public ImportLogger log(Integer row, Throwable error) {
        return log(row, String.valueOf(error.getMessage() == null ? error : error.getMessage()));
    }

    public ImportLogger logAll(int row, String... messages) {
        for (String m : messages) {
            log(row, m);
        }
        return this;
    }

    public ImportLogger logAll(int row, List<ImportLog> logs) {
        for (ImportLog l : logs) {
            log(row, l.getMessage());
        }
        return this;
    }

    /** Counts one more failed row. */
    public ImportLogger fail() {
        failed++;
        return this;
    }

    public int getFailed() {
        return failed;
    }

    public ImportLogger setFailed(int failed) {
        this.failed = failed;
        return this;
    }

    public Map<Integer, List<String>> getLogCache() {
        return logCache;
    }

    /** One log line of an import. */
    public static class ImportLog {
        private final int row;
        private final String message;

        public ImportLog(String message) {
            this(0, message);
        }

        public ImportLog(int row, String message) {
            this.row = row;
            this.message = message;
        }

        public int getRow() {
            return row;
        }

        public String getMessage() {
            return message;
        }
    }
}
