package kd.fi.bcm.common.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.util.ConfigurationUtil;

/**
 * Opening forms as tabs of the main page; in the main-tab layout (config bcm.xk.maintab) the
 * main page holds its tabs in the control "tabap".
 */
public class XkMergeUtils {

    private static final String MAIN_TAB_KEY = "tabap";

    private XkMergeUtils() {
    }

    public static boolean isXkMainTab() {
        return "true".equalsIgnoreCase(ConfigurationUtil.getString("bcm.xk.maintab"));
    }

    /**
     * Makes the form open as a new tab, in the given app; in the main-tab layout the tab goes
     * to the main page.
     */
    public static void setNewTabPage(String appId, IFormView view, FormShowParameter parameter) {
        if (isXkMainTab()) {
            setMainNewTabPage(appId, view, parameter);
            return;
        }
        parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
        if (appId != null && !appId.isEmpty()) {
            parameter.setAppId(appId);
        }
    }

    /**
     * Makes the form open as a new tab of the main page, in the given app.
     */
    public static void setMainNewTabPage(String appId, IFormView view, FormShowParameter parameter) {
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (isXkMainTab()) {
            parameter.getOpenStyle().setTargetKey(MAIN_TAB_KEY);
        }
        if (appId != null && !appId.isEmpty()) {
            parameter.setAppId(appId);
        }
    }
}
