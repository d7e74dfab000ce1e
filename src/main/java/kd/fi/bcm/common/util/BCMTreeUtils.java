package kd.fi.bcm.common.util;

import kd.bos.util.ConfigurationUtil;

/**
 * Settings of member tree lists.
 */
public class BCMTreeUtils {

    private BCMTreeUtils() {
    }

    /**
     * The most children a member tree list shows under one parent (config bcm.tree.maxcount);
     * 0 for no limit.
     */
    public static long getMaxCount(long modelId) {
        return ConfigurationUtil.getInteger("bcm.tree.maxcount", 0);
    }
}
