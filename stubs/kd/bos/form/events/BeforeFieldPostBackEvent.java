// Stand-in for the host platform's field post-back event (kd.bos), written from its callers.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeFieldPostBackEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final int rowIndex;
    private final Object value;

    public BeforeFieldPostBackEvent(Object source, int rowIndex, Object value) {
        super(source);
        this.rowIndex = rowIndex;
        this.value = value;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getValue() {
        return value;
    }
}
