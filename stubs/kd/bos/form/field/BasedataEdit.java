// Stand-in for the host platform's base data (F7) edit control (kd.bos): a click opens the list to pick from.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    protected List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    protected List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();
    protected List<BasedataFuzzySearchListener> fuzzySearchListeners = new ArrayList<>();
    private List<QFilter> qFilters = new ArrayList<>();
    private String displayProp;
    private boolean f7MultipleSelect;
    private boolean f7BatchFill;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    public void addBasedataFuzzySearchListener(BasedataFuzzySearchListener listener) {
        fuzzySearchListeners.add(listener);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
    }

    public QFilter getQFilter() {
        return qFilters.isEmpty() ? null : qFilters.get(0);
    }

    public void setQFilter(QFilter qFilter) {
        qFilters = new ArrayList<>();
        if (qFilter != null) {
            qFilters.add(qFilter);
        }
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public void setF7MultipleSelect(boolean f7MultipleSelect) {
        this.f7MultipleSelect = f7MultipleSelect;
    }

    public void setF7BatchFill(boolean f7BatchFill) {
        this.f7BatchFill = f7BatchFill;
    }

    public void setEnable(String fieldKey, boolean enable, int row) {
        show((enable ? "enable" : "disable") + " row " + row, fieldKey == null ? getFieldKey() : fieldKey);
    }

    protected boolean isEntryProperty(IDataEntityProperty property) {
        return property != null && property.getParent() != null && model != null
                && model.getDataEntityType().getProperties().get(property.getParent().getName()) instanceof EntryProp;
    }

    protected void addFilter(ListShowParameter listShowParameter) {
        listShowParameter.getListFilterParameter().getQFilters().addAll(qFilters);
    }

    /** The user opens the pick list: beforeF7Select on the listeners, then the list of the referenced entity. */
    @Override
    public void click() {
        ListShowParameter parameter = new ListShowParameter();
        IDataEntityProperty p = getProperty();
        parameter.setBillFormId(p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : null);
        parameter.setFormId("bos_listf7");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setMultiSelect(f7MultipleSelect);
        parameter.setListFilterParameter(new ListFilterParameter());
        int row = model == null || !isEntryProperty(p) ? -1 : model.getEntryCurrentRowIndex(p.getParent().getName());
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, row, model == null ? null : model.getValue(getFieldKey()));
        evt.setFormShowParameter(parameter);
        for (BeforeF7SelectListener l : new ArrayList<>(beforeF7SelectListeners)) {
            l.beforeF7Select(evt);
        }
        if (evt.isCancel()) {
            return;
        }
        addFilter(parameter);
        parameter.getListFilterParameter().getQFilters().addAll(evt.getCustomQFilters());
        CloseCallBack callBack = new CloseCallBack();
        callBack.setControlKey(getKey());
        parameter.setCloseCallBack(callBack);
        view.showForm(evt.getFormShowParameter());
    }

    /** The pick list returns its selection: the field takes the first picked row. */
    public void closedCallBack(ClosedCallBackEvent e) {
        Object data = e.getReturnData();
        Object value = data;
        if (data instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) data;
            value = rows.isEmpty() ? null : rows.get(0).getPrimaryKeyValue();
        } else if (data instanceof DynamicObject) {
            value = ((DynamicObject) data).getPkValue();
        }
        if (data != null) {
            model.setValue(getFieldKey(), value);
        }
        if (data instanceof ListSelectedRowCollection) {
            // then the after-F7 listeners get the picked rows
            AfterF7SelectEvent after = new AfterF7SelectEvent(this,
                    (ListSelectedRowCollection) data, null);
            for (AfterF7SelectListener l : new ArrayList<>(afterF7SelectListeners)) {
                l.afterF7Select(after);
            }
        }
    }
}
