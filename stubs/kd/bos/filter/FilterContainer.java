// Stand-in for the host platform's list filter panel (kd.bos), written from its callers.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class FilterContainer extends Control {
    private String billFormId;
    private boolean needShareScheme;
    private final List<Object> listeners = new ArrayList<>();

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setNeedShareScheme(boolean needShareScheme) {
        this.needShareScheme = needShareScheme;
    }

    public void setTitle(kd.bos.dataentity.entity.LocaleString title) {
    }

    public void addSearchClickListener(kd.bos.form.control.events.SearchClickListener listener) {
        listeners.add(listener);
    }

    public Object getContext() {
        return this;
    }

    public void addFilterContainerInitListener(kd.bos.form.control.events.FilterContainerInitListener listener) {
        listeners.add(listener);
    }

    public void addAfterSearchClickListener(kd.bos.form.control.events.AfterSearchClickListener listener) {
        listeners.add(listener);
    }

    public void addBeforeF7SelectListener(kd.bos.form.field.events.BeforeFilterF7SelectListener listener) {
        listeners.add(listener);
    }
}
