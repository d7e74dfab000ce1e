// Stand-in for the host platform's F7 fuzzy search event (kd.bos), written from its callers.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class BasedataFuzzySearchEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private List<Object> queryData = new ArrayList<>();

    public BasedataFuzzySearchEvent(Object source) {
        super(source);
    }

    public List<Object> getQueryData() {
        return queryData;
    }

    public void setQueryData(List<Object> queryData) {
        this.queryData = queryData;
    }
}
