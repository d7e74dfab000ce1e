// Stand-in for the host platform's list filter panel (kd.bos), written from its callers.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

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

    /**
     * The title is dropped in this stub; the host shows it on the filter panel.
     */
    public void setTitle(LocaleString title) {
    }

    public void addSearchClickListener(SearchClickListener listener) {
        listeners.add(listener);
    }

    public Object getContext() {
        return this;
    }

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        listeners.add(listener);
    }

    public void addAfterSearchClickListener(AfterSearchClickListener listener) {
        listeners.add(listener);
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        listeners.add(listener);
    }
}
