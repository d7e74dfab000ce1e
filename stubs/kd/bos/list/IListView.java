// Stand-in for the host platform's list view (kd.bos), written from its callers.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();

    ListSelectedRowCollection getSelectedRows();

    void clearSelection();

    void refresh();

    ITreeListView getTreeListView();
}
