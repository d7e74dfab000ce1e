/*
 * Reads and writes the app's debug switches as one DebugSwitcher object, stored under a fixed key
 * in the distributed sessionless cache region bcm_debug. Each is... method reads the cache afresh.
 */
package kd.fi.bcm.common.log;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * The app's debug switches, kept in the shared cache; all off until saved.
 */
public class DebugServiceHelper {

    private static final String KEY = "bcm_debugswitcher";

    private DebugServiceHelper() {
    }

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("bcm_debug");
    }

    public static DebugSwitcher getDebugSwitcher() {
        // A missing entry yields a new DebugSwitcher with every switch false, so callers never get
        // null.
        DebugSwitcher switcher = cache().get(KEY);
        return switcher == null ? new DebugSwitcher() : switcher;
    }

    public static void saveDebugSwitcher(DebugSwitcher switcher) {
        // Writes the whole object. To change one switch, get the switcher, set the flag, then save
        // it, or the other switches take whatever the passed object holds.
        cache().put(KEY, switcher);
    }

    public static boolean isDebugMonitorLog() {
        return getDebugSwitcher().isDebug_MonitorLog();
    }

    /**
     * Reads the debug_Log switch.
     */
    public static boolean isDebugModel() {
        return getDebugSwitcher().isDebug_Log();
    }

    public static boolean isDebugInvElim() {
        return getDebugSwitcher().isDebug_InvElim();
    }
}
