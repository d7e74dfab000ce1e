// Stand-in for the host platform's report list model (kd.bos): the rows of the report's last query.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class AbstractReportListModel {
    private final List<DynamicObject> rows = new ArrayList<>();

    public List<DynamicObject> getRows() {
        return rows;
    }

    public DynamicObject getRowData(int row) {
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }
}
