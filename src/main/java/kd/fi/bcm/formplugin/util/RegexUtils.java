package kd.fi.bcm.formplugin.util;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Reading members typed into a floating cell as "dimension!member|name" entries, several of them
 * separated by semicolons and optionally wrapped in square brackets.
 */
public class RegexUtils {

    private static final Pattern DIM_MEMBER_ENTRIES = Pattern.compile("^\\[?[^!;\\[\\]]+![^;\\[\\]]*(?:;[^!;\\[\\]]+![^;\\[\\]]*)*;?\\]?$");

    private RegexUtils() {
    }

    /**
     * True when the text is made of dimension-qualified entries.
     */
    public static boolean isMatches(String input) {
        return input != null && DIM_MEMBER_ENTRIES.matcher(input.trim()).matches();
    }

    /**
     * The entries of the text, without the brackets; empty entries are dropped.
     */
    public static String[] resolveInput(String input) {
        String text = input == null ? "" : input.trim();
        if (text.startsWith("[")) {
            text = text.substring(1);
        }
        if (text.endsWith("]")) {
            text = text.substring(0, text.length() - 1);
        }
        return Arrays.stream(text.split(";")).map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new);
    }
}
