// Stand-in for the host platform's delete operation (kd.bos): removes the screen's record (or a list's selection) from the store.
package kd.bos.entity.operate;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;

public class Delete extends AbstractOperate {
    @Override
    public OperationResult execute() {
        OperationResult result = super.execute();
        if (getView() instanceof IListView) {
            IListView list = (IListView) getView();
            for (ListSelectedRow row : list.getSelectedRows()) {
                if (standin.DataStore.get().remove(list.getBillFormId(), row.getPrimaryKeyValue())) {
                    result.addSuccessPkId(row.getPrimaryKeyValue());
                }
            }
        } else {
            Object pk = getView().getModel().getDataEntity().getPkValue();
            if (standin.DataStore.get().remove(getView().getModel().getDataEntityType().getName(), pk)) {
                result.addSuccessPkId(pk);
            }
        }
        return result;
    }
}
