// Stand-in for the host platform's file service string utilities (kd.bos), written from its callers.
package kd.bos.fs.util;

public class StringUtils {
    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
