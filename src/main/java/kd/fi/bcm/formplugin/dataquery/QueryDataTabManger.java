package kd.fi.bcm.formplugin.dataquery;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * The result tab of a query page: each multidimensional query shows its result page
 * (bcm_query_result) in the page's tab container, replacing the one before.
 */
public class QueryDataTabManger implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String RESULT_FORM = "bcm_query_result";
    private static final String TAB_CONTAINER = "tabap";

    private QueryDataTab queryDataTabs;

    /**
     * Closes the result tab of the previous query.
     */
    public void resetOlapExcute(IFormView view) {
        if (queryDataTabs != null) {
            IFormView resultView = view.getView(queryDataTabs.getTabKey());
            if (resultView != null) {
                resultView.close();
            }
            queryDataTabs = null;
        }
    }

    public QueryDataTab addOlapQueryDataTabInfo(String tabKey, String name, Map<String, Object> params) {
        queryDataTabs = new QueryDataTab(tabKey, name, params);
        return queryDataTabs;
    }

    public QueryDataTab getQueryDataTabs() {
        return queryDataTabs;
    }

    public static class QueryDataTab implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String tabKey;
        private final String name;
        private final HashMap<String, Object> params;

        QueryDataTab(String tabKey, String name, Map<String, Object> params) {
            this.tabKey = tabKey;
            this.name = name;
            this.params = params == null ? new HashMap<>(16) : new HashMap<>(params);
        }

        public String getTabKey() {
            return tabKey;
        }

        /**
         * Opens the query's result page as a tab of the given page.
         */
        public void showTabView(IFormView view) {
            FormShowParameter param = new FormShowParameter();
            param.setFormId(RESULT_FORM);
            param.setPageId(tabKey);
            param.setCaption(name);
            param.setCustomParams(params);
            param.getOpenStyle().setShowType(ShowType.InContainer);
            param.getOpenStyle().setTargetKey(TAB_CONTAINER);
            view.showForm(param);
        }
    }
}
