// Stand-in for the host platform's licence service helper (kd.bos): the product version of _context.productVersion.
package kd.bos.servicehelper.license;

public class LicenseServiceHelper {
    public static String getProductVersion() {
        Object v = standin.DataStore.get().context().get("productVersion");
        return v == null ? "" : v.toString();
    }
}
