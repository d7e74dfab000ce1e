package kd.fi.bcm.business.util;

import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.SystemSeparatorChar;

/**
 * Splits a member combination kept as text ("dimension:member" pairs separated by "#", as a
 * template keeps the members of a cross cell) into its (dimension number, member number) pairs.
 */
public class SerialSpliter {

    private final PairList<String, String> pairs = new PairList<>();

    public SerialSpliter(String serial) {
        if (serial == null || serial.isEmpty()) {
            return;
        }
        for (String part : serial.split(SystemSeparatorChar.S_SPLIT)) {
            int at = part.indexOf(SystemSeparatorChar.COLON_SPLIT);
            if (at > 0) {
                pairs.addPair(part.substring(0, at), part.substring(at + SystemSeparatorChar.COLON_SPLIT.length()));
            }
        }
    }

    public PairList<String, String> getPairs() {
        return pairs;
    }
}
