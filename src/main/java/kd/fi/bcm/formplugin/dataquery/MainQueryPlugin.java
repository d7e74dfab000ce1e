package kd.fi.bcm.formplugin.dataquery;

import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;

/**
 * Base of the data query pages, whose condition fields are built at run time: values a query keeps in
 * the page cache, the tab its result shows in, and the message area each page fills its own way.
 */
public abstract class MainQueryPlugin extends AbstractBaseFormPlugin implements DynamicPage {

    protected QueryDataTabMangerCache queryDataTabMangerCache;

    private QueryDataTabManger queryDataTabManger;

    @Override
    public void initialize() {
        super.initialize();
        queryDataTabMangerCache = new QueryDataTabMangerCache(getPageCache());
    }

    /**
     * Shows a message of the query.
     */
    protected abstract void setMsg(String msg);

    /**
     * Whether the page was opened with its SQL entry hidden (custom parameter hidesql).
     */
    protected boolean isHideSql() {
        Object hideSql = getView().getFormShowParameter().getCustomParam("hidesql");
        return hideSql != null && Boolean.parseBoolean(hideSql.toString());
    }

    /**
     * Keeps a value of the query in the page cache: texts as they are, other values serialized.
     */
    protected void autoInCache(String key, Object value) {
        getQueryDataTabMangerCache().put(key, value);
    }

    protected QueryDataTabManger getQueryDataTabManger() {
        if (queryDataTabManger == null) {
            queryDataTabManger = getQueryDataTabMangerCache().getQueryDataTabManger();
            if (queryDataTabManger == null) {
                queryDataTabManger = new QueryDataTabManger();
            }
        }
        return queryDataTabManger;
    }

    protected void cacheQueryDataTabManger() {
        getQueryDataTabMangerCache().cacheQueryDataTabManger(getQueryDataTabManger());
    }

    /**
     * Clears the multidimensional query: its result tab is closed.
     */
    public void resetOlapPage() {
        getQueryDataTabManger().resetOlapExcute(getView());
        cacheQueryDataTabManger();
    }

    public Object getValue(String key) {
        return getModel().getValue(key);
    }

    public void setValue(String key, Object value) {
        getModel().setValue(key, value);
    }

    private QueryDataTabMangerCache getQueryDataTabMangerCache() {
        if (queryDataTabMangerCache == null) {
            queryDataTabMangerCache = new QueryDataTabMangerCache(getPageCache());
        }
        return queryDataTabMangerCache;
    }
}
