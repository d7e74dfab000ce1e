// Stand-in for the host platform's grid cell click event (kd.bos), written from its callers.
package kd.bos.form.control.events;

public class CellClickEvent extends RowClickEvent {
    private static final long serialVersionUID = 1L;
    private final String fieldKey;

    public CellClickEvent(Object source, int row, String fieldKey) {
        super(source, row);
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
