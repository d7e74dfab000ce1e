// Stand-in for the host platform's grid base (kd.bos): a container whose client state it keeps.
package kd.bos.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.container.Container;

public class AbstractGrid extends Container {
    protected final GridState entryState = new GridState();

    public GridState getEntryState() {
        return entryState;
    }

    public void clearEntryState() {
        entryState.clear();
    }

    public void setPageIndex(int pageIndex) {
        entryState.setCurrentPageIndex(pageIndex);
    }

    /** The grid's client state: selection, focus, paging and sort. */
    public static class GridState extends LinkedHashMap<String, Object> {
        private static final long serialVersionUID = 1L;

        public int[] getSelectedRows() {
            Object rows = get("selectRows");
            return rows instanceof int[] ? ((int[]) rows).clone() : new int[0];
        }

        public void setSelectedRows(int[] rows) {
            put("selectRows", rows == null ? new int[0] : rows.clone());
        }

        public int getFocusRow() {
            Object row = get("focusRow");
            return row instanceof Integer ? (Integer) row : -1;
        }

        public void setFocusRow(int row) {
            put("focusRow", row);
        }

        public Integer getCurrentPageIndex() {
            Object page = get("pageIndex");
            return page instanceof Integer ? (Integer) page : Integer.valueOf(1);
        }

        public void setCurrentPageIndex(int page) {
            put("pageIndex", page);
        }

        public Integer getPageRows() {
            Object rows = get("pageRows");
            return rows instanceof Integer ? (Integer) rows : Integer.valueOf(20);
        }

        public void setPageRows(int rows) {
            put("pageRows", rows);
        }

        public String getSortInfo() {
            Object sort = get("sortInfo");
            return sort == null ? null : sort.toString();
        }

        public void setColumnQFilter(Object filter) {
            put("columnQFilter", filter);
        }

        public String getColumnQFilter() {
            Object filter = get("columnQFilter");
            return filter == null ? null : filter.toString();
        }

        public Map<String, Object> getState() {
            return this;
        }
    }
}
