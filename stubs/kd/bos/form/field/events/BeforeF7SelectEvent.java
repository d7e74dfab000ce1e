// Stand-in for the host platform's before-F7 event (kd.bos), written from its callers.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final int row;
    private final Object value;
    private boolean cancel;
    private FormShowParameter formShowParameter;
    private List<QFilter> customQFilters = new ArrayList<>();
    private String sourceMethod = "click";

    public BeforeF7SelectEvent(Object source, int row, Object value) {
        super(source);
        this.row = row;
        this.value = value;
    }

    public IDataEntityProperty getProperty() {
        return getSource() instanceof FieldEdit ? ((FieldEdit) getSource()).getProperty() : null;
    }

    public int getRow() {
        return row;
    }

    public Object getValue() {
        return value;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void setFormShowParameter(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void setCustomQFilters(List<QFilter> customQFilters) {
        this.customQFilters = customQFilters == null ? new ArrayList<>() : customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public String getSourceMethod() {
        return sourceMethod;
    }
}
