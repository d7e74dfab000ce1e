package kd.fi.bcm.formplugin.adjust.model;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;

/**
 * A page of the adjustment workbench with the organisation tree and the template tree: it keeps
 * the chosen organisation and template and which tree tab is active, and is told when a node of
 * either tree is clicked.
 */
public interface ITreePage extends MainPage {

    String TAB_SELECTED = "tabSelected";

    String getSelectOrgId();

    void setSelectOrgId(String selectOrgId);

    String getSelectTmpId();

    void setSelectTmpId(String selectTmpId);

    /**
     * An organisation node was clicked.
     */
    default void orgTreeNodeClick(TreeNodeEvent e) {
    }

    /**
     * A template node was clicked.
     */
    default void templateTreeNodeClick(TreeNodeEvent e) {
    }

    /**
     * The template tree is to show this template as chosen.
     */
    default void templateTreeNodeCheck(Long templateId) {
    }

    default void activeTreeTab(String tabKey) {
        getView().getPageCache().put(TAB_SELECTED, tabKey);
    }

    default String getActiveTreeTabKey() {
        return getView().getPageCache().get(TAB_SELECTED);
    }

    /** The tree model the page keeps in its page cache under the key, null when none is kept. */
    @SuppressWarnings("rawtypes")
    default TreeModel getTreeModel(IFormView view, String key) {
        return TreeModel.toTreeModel(view.getPageCache(), key);
    }
}
