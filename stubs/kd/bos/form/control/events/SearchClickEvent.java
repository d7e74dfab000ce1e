// Stand-in for the host platform's filter search event (kd.bos), written from its callers.
package kd.bos.form.control.events;

import java.util.EventObject;

public class SearchClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public SearchClickEvent(Object source) {
        super(source);
    }
}
