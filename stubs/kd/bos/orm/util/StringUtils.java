// Stand-in for the host platform's ORM string utilities (kd.bos), written from its callers.
package kd.bos.orm.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
