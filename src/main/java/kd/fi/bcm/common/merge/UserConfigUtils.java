package kd.fi.bcm.common.merge;

/**
 * Keys of the user settings a form keeps for one of its grids (column layout and the like).
 */
public class UserConfigUtils {

    private UserConfigUtils() {
    }

    /** The key of the user setting of the grid (entry) of the form. */
    public static String buildUserConfigKey(String formId, String entryKey) {
        return formId + "_" + entryKey;
    }
}
