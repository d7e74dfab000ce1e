// Stand-in for the host platform's list pager event (kd.bos), written from its callers.
package kd.bos.form.events;

import java.util.EventObject;

public class PagerClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final int pageIndex;

    public PagerClickEvent(Object source, int pageIndex) {
        super(source);
        this.pageIndex = pageIndex;
    }

    public int getPageIndex() {
        return pageIndex;
    }
}
