// Stand-in for the host platform's after-F7 event (kd.bos), written from its callers.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final ListSelectedRowCollection listSelectedRowCollection;
    private final Object inputValue;

    public AfterF7SelectEvent(Object source, ListSelectedRowCollection rows, Object inputValue) {
        super(source);
        this.listSelectedRowCollection = rows;
        this.inputValue = inputValue;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    public Object getInputValue() {
        return inputValue;
    }
}
