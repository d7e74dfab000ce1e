package kd.fi.bcm.formplugin.report.multi;

import kd.bos.form.IPageCache;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * Keeps the report tabs of a page in its page cache: the tab list, and for each tab its model
 * (template and sheet), built from the stored report or template on first use.
 */
public class ReportCacheService {

    private static final String TAB_MANAGER_KEY = "reportTabManager";

    private static final String TAB_MODEL_SUFFIX = "_tabmodel";

    private final IPageCache pageCache;

    public ReportCacheService(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public void cacheReportTabInfoManager(ReportTabManager manager) {
        pageCache.put(TAB_MANAGER_KEY, ObjectSerialUtil.toByteSerialized(manager));
    }

    /**
     * The cached tab list, null when none is cached.
     */
    public ReportTabManager getReportTabInfoManager() {
        String serial = pageCache.get(TAB_MANAGER_KEY);
        return serial == null ? null : (ReportTabManager) ObjectSerialUtil.deSerializedBytes(serial);
    }

    /**
     * The cached model of the tab, or one built from its report or template (and cached) when
     * none is.
     */
    public ReportTabModel getReportTabModel(ReportTabInfo tab) {
        String serial = pageCache.get(tab.getTabKey() + TAB_MODEL_SUFFIX);
        if (serial != null) {
            ReportTabModel model = (ReportTabModel) ObjectSerialUtil.deSerializedBytes(serial);
            model.setPageCache(pageCache);
            return model;
        }
        return getReportModelByForce(tab);
    }

    /**
     * Builds the tab's model anew from its report or template, ignoring and replacing the cached
     * one.
     */
    public ReportTabModel getReportModelByForce(ReportTabInfo tab) {
        ReportTabModel model = new ModelDataProvider().query4Cache(tab, pageCache);
        cacheReportTabModel(model);
        return model;
    }

    public void cacheReportTabModel(ReportTabModel model) {
        model.cache();
        pageCache.put(model.getTabKey() + TAB_MODEL_SUFFIX, ObjectSerialUtil.toByteSerialized(model));
    }

    /**
     * Drops everything cached for the tab.
     */
    public void release(String tabKey) {
        pageCache.remove(tabKey + TAB_MODEL_SUFFIX);
        pageCache.remove(tabKey + ReportTabModel.SPREAD_SUFFIX);
        pageCache.remove(tabKey + ReportTabModel.SPREAD_JSON_SUFFIX);
    }
}
