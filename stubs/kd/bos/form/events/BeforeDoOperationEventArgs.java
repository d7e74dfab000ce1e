// Stand-in for the host platform's form event (kd.bos), written from its callers.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BeforeDoOperationEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;
    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();
    private final Map<String, String> varMap = new HashMap<>();

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    public BeforeDoOperationEventArgs(Object source, ListSelectedRowCollection listSelectedData) {
        super(source);
        if (listSelectedData != null) {
            this.listSelectedData = listSelectedData;
        }
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public Map<String, String> getVarMap() {
        return varMap;
    }
}
