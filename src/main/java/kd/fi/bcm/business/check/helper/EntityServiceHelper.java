package kd.fi.bcm.business.check.helper;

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
}
