/*
 * Bundles the client view proxy, spread control key, form view and page cache of an analysis
 * report form, so that code can pass them around as one object. Its one behaviour forwards spread
 * value updates to SpreadClientInvoker.
 */
package kd.fi.bcm.formplugin.report.analyreport;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;

/**
 * 复合分析报表的form的句柄
 *
 */
public class AnalyReportViewHandle {
    /**
     * Package-private and changeable through setters, so any holder of this handle may replace the
     * target view or spread.
     */
    IClientViewProxy viewProxy;
    String spreadKey;
    IFormView view;
    IPageCache pageCache;

    public AnalyReportViewHandle(IClientViewProxy viewProxy, String spreadKey, IFormView view, IPageCache pageCache) {
        this.viewProxy = viewProxy;
        this.spreadKey = spreadKey;
        this.view = view;
        this.pageCache = pageCache;
    }

    public IClientViewProxy getViewProxy() {
        return viewProxy;
    }

    public void setViewProxy(IClientViewProxy viewProxy) {
        this.viewProxy = viewProxy;
    }

    public String getSpreadKey() {
        return spreadKey;
    }

    public void setSpreadKey(String spreadKey) {
        this.spreadKey = spreadKey;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public void setPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    /**调用Spread的更新值方法
     */
    public void invokeUpdataValueMethod(Object parameters){
        // Uses the proxy and key held at call time, so a setter call made earlier sends the update
        // to the new target.
        SpreadClientInvoker.invokeUpdataValueMethod(viewProxy, spreadKey, parameters);
    }

}
