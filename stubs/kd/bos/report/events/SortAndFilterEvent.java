// Stand-in for the host platform's report column sort/filter switch (kd.bos), written from its callers.
package kd.bos.report.events;

public class SortAndFilterEvent {
    private final String columnName;
    private boolean filter;
    private boolean sort;

    public SortAndFilterEvent(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setFilter(boolean filter) {
        this.filter = filter;
    }

    public void setSort(boolean sort) {
        this.sort = sort;
    }
}
