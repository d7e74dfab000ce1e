package kd.fi.bcm.business.integration.util;

import kd.bos.util.ConfigurationUtil;

/**
 * Helpers of the data integration schemes.
 */
public class IntergrationUtil {

    /** Configuration key: "true" when the application runs as the XK edition (its own ledger product XKACC). */
    public static final String XK_EPM = "bcm.xk.epm";

    private IntergrationUtil() {
    }

    public static boolean isXkEpm() {
        return "true".equalsIgnoreCase(ConfigurationUtil.getString(XK_EPM));
    }
}
