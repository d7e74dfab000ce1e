package kd.fi.bcm.business.check.helper;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers on organisations of check records.
 */
public final class EntityServiceHelper {

    private EntityServiceHelper() {
    }

    /**
     * The long number of the direct child of the merge organisation on the path to the
     * organisation (the organisation itself when it is not below the merge organisation). E.g.
     * merge A!B and org A!B!C!D give A!B!C.
     */
    public static String getMergeDirectLongNumber(String mergeLongNumber, String orgLongNumber) {
        if (orgLongNumber == null) {
            return "";
        }
        if (mergeLongNumber == null || !orgLongNumber.startsWith(mergeLongNumber + "!")) {
            return orgLongNumber;
        }
        int next = orgLongNumber.indexOf('!', mergeLongNumber.length() + 1);
        return next < 0 ? orgLongNumber : orgLongNumber.substring(0, next);
    }

    /** The long numbers of the ancestors of the long number, e.g. A!B!C gives A and A!B. */
    public static List<String> getParentLongNumber(String longNumber) {
        List<String> parents = new ArrayList<>(4);
        if (longNumber == null) {
            return parents;
        }
        int i = longNumber.indexOf('!');
        while (i > 0) {
            parents.add(longNumber.substring(0, i));
            i = longNumber.indexOf('!', i + 1);
        }
        return parents;
    }

    /** The long number of the second level on the path (the member just below the root), e.g. Entity!A!B gives Entity!A. */
    public static String getSecondLongNumber(String longNumber) {
        if (longNumber == null) {
            return null;
        }
        int first = longNumber.indexOf('!');
        if (first < 0) {
            return longNumber;
        }
        int second = longNumber.indexOf('!', first + 1);
        return second < 0 ? longNumber : longNumber.substring(0, second);
    }
}
