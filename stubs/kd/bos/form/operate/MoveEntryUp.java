// Stand-in for the host platform's move-row-up operation (kd.bos): swaps the entry's current row with the one above.
package kd.bos.form.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public class MoveEntryUp extends FormOperate {
    protected int step() {
        return -1;
    }

    @Override
    public OperationResult execute() {
        IDataModel model = getView().getModel();
        String entry = standin.FormLayout.entryParam(getType(), model);
        int row = model.getEntryCurrentRowIndex(entry);
        int to = row + step();
        DynamicObjectCollection rows = model.getEntryEntity(entry);
        if (row >= 0 && to >= 0 && to < rows.size()) {
            DynamicObject r = rows.remove(row);
            rows.add(to, r);
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).getDataEntityType().getProperties().containsKey("seq")) {
                    rows.get(i).set("seq", i + 1);
                }
            }
            model.setEntryCurrentRowIndex(entry, to);
        }
        return super.execute();
    }
}
