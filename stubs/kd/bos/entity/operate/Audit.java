// Stand-in for the host platform's audit operation (kd.bos): sets the bill status of the screen's record
// (or a list's selection) to audited "C" in the store.
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import standin.DataStore;

public class Audit extends AbstractOperate {
    @Override
    public OperationResult execute() {
        return setStatus(this, super.execute(), "C");
    }

    /** Sets billstatus (or status) of the operation's records to the status. */
    static OperationResult setStatus(AbstractOperate op, OperationResult result, String status) {
        String entity;
        List<Object> pks = new ArrayList<>();
        if (op.getView() instanceof IListView) {
            IListView list = (IListView) op.getView();
            entity = list.getBillFormId();
            for (ListSelectedRow row : list.getSelectedRows()) {
                pks.add(row.getPrimaryKeyValue());
            }
        } else {
            entity = op.getView().getModel().getDataEntityType().getName();
            pks.add(op.getView().getModel().getDataEntity().getPkValue());
        }
        for (Object pk : pks) {
            Map<String, Object> row = DataStore.get().row(entity, pk);
            if (row != null) {
                row.put(row.containsKey("status") && !row.containsKey("billstatus") ? "status" : "billstatus", status);
                DataStore.get().change("update " + entity + " " + pk + " status " + status);
                result.addSuccessPkId(pk);
            }
        }
        return result;
    }
}
