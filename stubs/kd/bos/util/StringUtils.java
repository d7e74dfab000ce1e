// Stand-in for the host platform's string utilities (kd.bos), written from its callers.
package kd.bos.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isNotEmpty(Object o) {
        return o != null && !o.toString().isEmpty();
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean isNull(String s) {
        return s == null || s.trim().isEmpty() || "null".equalsIgnoreCase(s.trim());
    }

    public static String getStringValue(Object o) {
        return o == null ? "" : o.toString();
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    public static boolean isNumeric(String s) {
        return s != null && !s.isEmpty() && s.chars().allMatch(Character::isDigit);
    }

    public static boolean getBooleanValue(String s) {
        return s != null && ("true".equalsIgnoreCase(s.trim()) || "1".equals(s.trim()));
    }

    /** The parts of the text between the separators; empty parts kept only when asked. */
    public static String[] split(String s, boolean keepEmpty, char separator) {
        if (s == null) {
            return new String[0];
        }
        List<String> parts = new ArrayList<>();
        for (String p : s.split(Pattern.quote(String.valueOf(separator)), -1)) {
            if (keepEmpty || !p.isEmpty()) {
                parts.add(p);
            }
        }
        return parts.toArray(new String[0]);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
