// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.common;

import java.util.List;

public class UpgradeServiceHelper {
    /** Runs the named upgrade steps of the application once; the stand-in installation has none pending. */
    public static void batchExcuteUpgradeByAppHome(String appId, List<String> upgradeNumbers) {
        standin.Shown.add(appId, "upgrade check", upgradeNumbers);
    }
}
