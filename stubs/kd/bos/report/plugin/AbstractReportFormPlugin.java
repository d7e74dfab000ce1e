// Stand-in for the host platform's report form plugin base (kd.bos): report event hooks as no-ops.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.events.SortAndFilterEvent;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
    /** The report page's query: the host keeps it with the page (its report view), not in a plugin. */
    public ReportQueryParam getQueryParam() {
        if (getView().getService(ReportQueryParam.class) == null) {
            getView().addService(ReportQueryParam.class, new ReportQueryParam());
        }
        return getView().getService(ReportQueryParam.class);
    }

    public void initDefaultQueryParam(ReportQueryParam queryParam) {
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void afterQuery(ReportQueryParam queryParam) {
    }

    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
    }

    /** Whether the report keeps its query result for paging and sorting (the host's default: it does). */
    public boolean needCache() {
        return true;
    }
}
