// Stand-in for the host platform's save operation (kd.bos): writes the screen's record into the store.
package kd.bos.entity.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.AbstractOperate;

public class Save extends AbstractOperate {
    @Override
    public OperationResult execute() {
        DynamicObject data = getView().getModel().getDataEntity(true);
        standin.Entities.save(data);
        getView().getModel().setDataChanged(false);
        OperationResult result = super.execute();
        result.addSuccessPkId(data.getPkValue());
        return result;
    }
}
