// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.common;

import kd.bos.form.IFormView;

public class UpgradeServiceHelper {
    /** Upgrade steps registered for the application; the stand-in has none, so nothing runs. */
    public static void batchExcuteUpgradeByAppHome(String appId, IFormView view) {
        standin.Shown.add(view.getFormShowParameter().getFormId(), "upgrade check", appId);
    }
}
