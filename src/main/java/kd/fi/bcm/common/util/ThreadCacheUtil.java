package kd.fi.bcm.common.util;

import kd.bos.cache.ThreadCache;
import kd.bos.form.IFormView;

/**
 * Facts of the current request kept in the thread cache.
 */
public class ThreadCacheUtil {

    public static final String CURRENT_APP_ID = "bcm_current_appid";

    private ThreadCacheUtil() {
    }

    /**
     * Keeps the app id of the form being served, so code without the view can still tell the app.
     */
    public static void putCurrentAppId(IFormView view) {
        if (view == null || view.getFormShowParameter() == null) {
            return;
        }
        String appId = view.getFormShowParameter().getAppId();
        if (appId != null && !appId.isEmpty()) {
            ThreadCache.put(CURRENT_APP_ID, appId);
        }
    }
}
