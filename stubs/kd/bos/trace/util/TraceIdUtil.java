// Stand-in for the host platform's trace id utilities (kd.bos), written from its callers.
package kd.bos.trace.util;

public class TraceIdUtil {
    public static String idToHex(long id) {
        return String.format("%016x", id);
    }

    public static long hexToId(String hex) {
        return Long.parseUnsignedLong(hex, 16);
    }
}
