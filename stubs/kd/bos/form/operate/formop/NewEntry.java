// Stand-in for the host platform's new-row operation (kd.bos): appends a row to the entry.
package kd.bos.form.operate.formop;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;

public class NewEntry extends FormOperate {
    @Override
    public OperationResult execute() {
        IDataModel model = getView().getModel();
        model.createNewEntryRow(standin.FormLayout.entryParam(getType(), model));
        return super.execute();
    }
}
