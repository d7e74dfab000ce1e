// Stand-in for the host platform's delete-row operation (kd.bos): removes the entry grid's selected rows.
package kd.bos.form.operate.formop;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.operate.FormOperate;

public class DeleteEntry extends FormOperate {
    @Override
    public OperationResult execute() {
        IDataModel model = getView().getModel();
        String entry = standin.FormLayout.entryParam(getType(), model);
        EntryGrid grid = getView().getControl(entry);
        int[] rows = grid == null || grid.getSelectRows().length == 0
                ? new int[] {model.getEntryCurrentRowIndex(entry)} : grid.getSelectRows();
        model.deleteEntryRows(entry, rows);
        return super.execute();
    }
}
