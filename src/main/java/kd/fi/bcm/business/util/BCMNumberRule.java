package kd.fi.bcm.business.util;

import java.util.regex.Pattern;

/**
 * The rule for numbers (codes) users type: only half-width digits, letters, dots, hyphens and
 * underscores; not starting with a dot, hyphen or underscore; no two dots in a row.
 */
public class BCMNumberRule {

    private static final Pattern NUMBER = Pattern.compile("^[0-9A-Za-z](?:[0-9A-Za-z_\\-]|\\.(?!\\.))*$");

    private BCMNumberRule() {
    }

    public static boolean checkNumber(String number) {
        return number != null && NUMBER.matcher(number).matches();
    }
}
