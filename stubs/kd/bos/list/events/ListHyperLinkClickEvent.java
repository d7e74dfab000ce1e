// Stand-in for the host platform's list hyperlink event (kd.bos), written from its callers.
package kd.bos.list.events;

import kd.bos.form.events.HyperLinkClickEvent;

public class ListHyperLinkClickEvent extends HyperLinkClickEvent {
    private static final long serialVersionUID = 1L;

    private final String key;
    private final String colId;

    public ListHyperLinkClickEvent(Object source, String fieldName, int rowIndex, String key, String colId) {
        super(source, fieldName, rowIndex);
        this.key = key;
        this.colId = colId;
    }

    public String getKey() {
        return key;
    }

    public String getColId() {
        return colId;
    }

    public int getIndex() {
        return getRowIndex();
    }
}
