// Stand-in for the host platform's tree list view (kd.bos), written from its callers.
package kd.bos.list;

import kd.bos.mvc.list.TreeListModel;

public interface ITreeListView {
    TreeListModel getTreeModel();
}
