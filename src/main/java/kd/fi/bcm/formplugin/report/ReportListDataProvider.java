package kd.fi.bcm.formplugin.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Rows of the report list for one model, year (by number) and period: the list's own filters plus
 * model, fyear.number and period.
 */
public class ReportListDataProvider extends ListDataProvider {

    private final String modelId;
    private final String yearNumber;
    private final String periodId;

    /** the filter list last extended, so the same list is not extended twice */
    private List<QFilter> extended;

    public ReportListDataProvider(String modelId, String yearNumber, String periodId) {
        this.modelId = modelId;
        this.yearNumber = yearNumber;
        this.periodId = periodId;
    }

    @Override
    public int getRealCount() {
        addReportFilters();
        return super.getRealCount();
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        addReportFilters();
        return super.getData(start, limit);
    }

    private void addReportFilters() {
        if (extended != null && extended == getQFilters()) {
            return;
        }
        List<QFilter> filters = new ArrayList<>(getQFilters());
        filters.add(new QFilter("model", "=", LongUtil.toLong(modelId)));
        filters.add(new QFilter("fyear.number", "=", yearNumber));
        filters.add(new QFilter("period", "=", LongUtil.toLong(periodId)));
        setQFilters(filters);
        extended = getQFilters();
    }
}
