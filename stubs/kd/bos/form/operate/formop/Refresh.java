// Stand-in for the host platform's refresh operation (kd.bos): reloads the record from the store.
package kd.bos.form.operate.formop;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;

public class Refresh extends FormOperate {
    @Override
    public OperationResult execute() {
        IDataModel model = getView().getModel();
        Object pk = model.getDataEntity().getPkValue();
        DynamicObject stored = pk == null ? null : standin.Entities.load(model.getDataEntityType().getName(), pk);
        if (stored != null) {
            model.createNewData(stored);
        }
        getView().updateView();
        return super.execute();
    }
}
