/*
 * Jumps from a check-list view to the report tab that hosts it and asks that tab's report-tab
 * plugins to open the postman's report, passing the link map through the thread cache.
 */
package kd.fi.bcm.formplugin.report.util;

import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.fi.bcm.formplugin.report.IIncreaseReportTab;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;

/**
 * @Description 预制报表电子表单使用这种特殊的跳转方法
 */
public class UnRefreshReportUtil {

    public final static String NUMTOMEMS = "numtomems";

    public static void jumpFromCheckList(IFormView chkView, AbstractReportPostman postman, Map<String, String> linkMap) {
        IFormView reportView = chkView.getParentView();
        IFormView tabView = reportView.getParentView();
        // Under this entity the tab view sits one level further up.
        if ("bcm_workbench_chkreport".equals(reportView.getEntityId())) {
            tabView = tabView.getParentView();
        }

        tabView.activate();
        FormViewPluginProxy pluginProxy = tabView.getService(FormViewPluginProxy.class);
        pluginProxy.getPlugIns().forEach(e -> {
            if (IIncreaseReportTab.class.isAssignableFrom(e.getClass())) {
                // Stored just before each plugin call so the plugin can read the link map on the
                // same thread.
                ThreadCache.put(NUMTOMEMS, linkMap);
                ((IIncreaseReportTab) e).increaseReportTab(postman);
            }
        });

        // Sends the tab view's pending actions to the client through the check-list view.
        chkView.sendFormAction(tabView);

    }


}
