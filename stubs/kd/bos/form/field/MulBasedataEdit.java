// Stand-in for the host platform's multi-select base data edit control (kd.bos), written from its callers.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {

    /** The pick list returns its selection: the multi-select field takes every picked row. */
    @Override
    public void closedCallBack(kd.bos.form.events.ClosedCallBackEvent e) {
        if (!(e.getReturnData() instanceof kd.bos.entity.datamodel.ListSelectedRowCollection)) {
            super.closedCallBack(e);
            return;
        }
        kd.bos.entity.datamodel.ListSelectedRowCollection rows = (kd.bos.entity.datamodel.ListSelectedRowCollection) e.getReturnData();
        Object[] ids = new Object[rows.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = rows.get(i).getPrimaryKeyValue();
        }
        model.setValue(getFieldKey(), ids);
        kd.bos.form.field.events.AfterF7SelectEvent after = new kd.bos.form.field.events.AfterF7SelectEvent(this, rows, null);
        for (kd.bos.form.field.events.AfterF7SelectListener l : new java.util.ArrayList<>(afterF7SelectListeners)) {
            l.afterF7Select(after);
        }
    }
}
