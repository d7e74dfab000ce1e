// Stand-in for the host platform's licence service helper (kd.bos): the licensed product version. No setting changes it,
// so the licence checks that depend on the version always run (and the stand-in licence service refuses them).
package kd.bos.servicehelper.license;

public class LicenseServiceHelper {
    private static final String PRODUCT_VERSION = "4.0";

    public static String getProductVersion() {
        return PRODUCT_VERSION;
    }
}
