/*
 * Builds cache keys for result pages and keeps a form's paging controls in step with a
 * ResultPageManager: page count, current page, page size, current base point and record total.
 */
package kd.fi.bcm.formplugin.report.floatreport;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.epm.epbs.common.util.StringUtils;

/**分页的业务
 *
 */
public class PageService {
    /**
     * 更新基点和按钮等
     */
    public static final String UPDATEAREABYMAINVIEW = "updateAreaByMainView";
    /**
     * 刷新结果区
     */
    public static final String REFRESHPAGERESULT = "refreshPageResult";
    /**
     * 忽略选中的cell - 刷新结果区有时候需要保持选中cell，有时候不需要
     */
    public static final String IGNORESELECTEDCELL = "ignoreselectedCell";


    /**
     * An empty tabKey becomes "defaulttab"; for example, ("p1", "rs", null) gives
     * "p1|defaulttab|rs".
     */
    public static String getUniqueKey(String pageId, String suffix, String tabKey) {
        if (StringUtils.isEmpty(tabKey)) {
            tabKey = "defaulttab";
        }
        return String.join("|", pageId, tabKey, suffix);
    }



    /**
     * 更换基点时候更新页面
     */
    public static void updatePageControl(ResultPageManager pageManager, IFormView view) {
        updateLabelByKey(view, "pagecountlabel", "/ " + pageManager.getCurrentBPosResultPageSize(), true);
        // Both values are set between beginInit and endInit, and updateView then pushes each field
        // to the view.
        view.getModel().beginInit();
        int currentPage = pageManager.getCurrentBPosResultPage();
        // A current page of 0 is shown as page 1.
        view.getModel().setValue("currentpage", currentPage == 0 ? 1 : currentPage);
        view.getModel().setValue("pagesize", pageManager.getPageSize());
        view.getModel().endInit();
        view.updateView("currentpage");
        view.updateView("pagesize");
        updateLabelByKey(view, "arealabel", pageManager.getCurrentBPos(), true);
        updateLabelByKey(view, "totalrecords", ResManager.loadKDString("共%s条", "PagingService_1", "fi-bcm-formplugin", pageManager.getCurrentBPosResultSize()), true);
    }

    /**
     * 根据key更新标签文本，flag为true时刷新该控件
     */
    public static void updateLabelByKey(final IFormView view, String key, Object val, boolean flag) {
        Label label = view.getControl(key);
        label.setText(val.toString());
        if (flag)
            view.updateView(key);
    }
}
