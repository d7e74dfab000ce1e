// Stand-in for the host platform's list view (kd.bos): a list screen whose bill list holds the selection.
package kd.bos.mvc.list;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {
    public ListView(FormShowParameter showParameter) {
        super(showParameter);
    }

    public BillList getBillList() {
        BillList list = getControl("billlistap");
        if (list.getBillFormId() == null && showParameter instanceof ListShowParameter) {
            list.setBillFormId(((ListShowParameter) showParameter).getBillFormId());
        }
        return list;
    }

    /** A list's entity is the listed entity. */
    @Override
    public String getEntityId() {
        String bill = getBillFormId();
        return bill != null ? bill : super.getEntityId();
    }

    @Override
    public String getBillFormId() {
        return getBillList().getBillFormId();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

    @Override
    public void clearSelection() {
        getBillList().clearSelection();
    }

    @Override
    public void refresh() {
        getBillList().refresh();
    }

    @Override
    public ITreeListView getTreeListView() {
        // Always null in this stub, whereas the platform's list view gives its tree view on lists
        // that have one, so any caller that works with the tree part gets nothing here.
        return null;
    }

    /** After an operation that changed records the list shows its rows again. */
    @Override
    public OperationResult invokeOperation(String operationKey, OperateOption option) {
        OperationResult r = super.invokeOperation(operationKey, option);
        if (r.isSuccess() && !r.getSuccessPkIds().isEmpty()) {
            getBillList().clearSelection();
            refresh();
        }
        return r;
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        return getSelectedRows();
    }
}
