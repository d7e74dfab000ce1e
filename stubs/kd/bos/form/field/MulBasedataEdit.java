// Stand-in for the host platform's multi-select base data edit control (kd.bos), written from its callers.
package kd.bos.form.field;

import java.util.ArrayList;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;

public class MulBasedataEdit extends BasedataEdit {

    /** The pick list returns its selection: the multi-select field takes every picked row. */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (!(e.getReturnData() instanceof ListSelectedRowCollection)) {
            super.closedCallBack(e);
            return;
        }
        ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
        Object[] ids = new Object[rows.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = rows.get(i).getPrimaryKeyValue();
        }
        model.setValue(getFieldKey(), ids);
        AfterF7SelectEvent after = new AfterF7SelectEvent(this, rows, null);
        for (AfterF7SelectListener l : new ArrayList<>(afterF7SelectListeners)) {
            l.afterF7Select(after);
        }
    }
}
