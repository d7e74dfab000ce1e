// Stand-in for the host platform's report list control (kd.bos), written from its callers.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.form.control.EntryGrid;

public class ReportList extends EntryGrid {
    private final AbstractReportListModel reportModel = new AbstractReportListModel();
    private final List<AbstractReportColumn> columns = new ArrayList<>();

    public AbstractReportListModel getReportModel() {
        return reportModel;
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public void exportExcel() {
        show("export", "excel");
    }

    public void initEmptyGrid() {
        reportModel.getRows().clear();
    }

    public void setSelectedAll(boolean selected) {
    }
}
