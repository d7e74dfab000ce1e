// Stand-in for the host platform's list row click event (kd.bos), written from its callers.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class ListRowClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final ListSelectedRowCollection rows;
    private final ListSelectedRow currentRow;
    private boolean cancel;

    public ListRowClickEvent(Object source, ListSelectedRowCollection rows, ListSelectedRow currentRow) {
        super(source);
        this.rows = rows;
        this.currentRow = currentRow;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return rows;
    }

    public ListSelectedRow getCurrentListSelectedRow() {
        return currentRow;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
