// Stand-in for the maker's EPM base string helper (kd.epm), written from its callers.
package kd.epm.epbs.common.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
