// Stand-in for the host platform's F7-click event of a filter grid (kd.bos), written from its callers: a listener
// may cancel the F7 picker.
package kd.bos.form.control.events;

import java.util.EventObject;

public class FilterGridF7ClickEvent extends EventObject {
    private boolean cancel;

    public FilterGridF7ClickEvent(Object source) {
        super(source);
    }

    public void setCancel(Boolean cancel) {
        this.cancel = Boolean.TRUE.equals(cancel);
    }

    public boolean isCancel() {
        return cancel;
    }
}
