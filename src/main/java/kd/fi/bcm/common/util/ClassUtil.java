package kd.fi.bcm.common.util;

/**
 * What the host platform offers, found by reflection.
 */
public class ClassUtil {

    private ClassUtil() {
    }

    /**
     * Whether the host's cube audit log pages have the new version (LogPageParam.setNewVersion).
     */
    public static boolean isUseNewAuditLog() {
        try {
            Class.forName("kd.epm.epbs.business.log.audit.OlapAuditServiceHelper$LogPageParam")
                    .getMethod("setNewVersion", boolean.class);
            return true;
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            return false;
        }
    }
}
