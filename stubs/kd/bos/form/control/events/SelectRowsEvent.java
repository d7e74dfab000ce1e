// Stand-in for the host platform's grid selection event (kd.bos), written from its callers.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

public class SelectRowsEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<Integer> rows;

    public SelectRowsEvent(Object source, List<Integer> rows) {
        super(source);
        this.rows = rows;
    }

    public List<Integer> getRows() {
        return rows;
    }
}
