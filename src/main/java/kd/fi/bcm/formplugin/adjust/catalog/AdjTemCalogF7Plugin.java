/*
 * Customizes the template-catalog picker list so that the model's root catalog shows the localized
 * adjustment-entry category label instead of its stored name. Bill-list rows are renamed as page
 * data is packaged, through the listener registered in initialize. After binding, the matching
 * node of the tree list is relabelled and pushed to the tree control.
 */
package kd.fi.bcm.formplugin.adjust.catalog;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.list.events.BeforePackageDataListener;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.list.StandardF7FormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

public class AdjTemCalogF7Plugin extends StandardF7FormPlugin implements BeforePackageDataListener {

    /**
     * Control keys of the tree and the bill list on this form.
     */
    private static String treeview = "treeview";
    private static String billlistap = "billlistap";

    @Override
    public void initialize(){
        super.initialize();
        BillList billList = (BillList)this.getView().getControl(billlistap);
        // Registering here makes beforePackageData run when the bill list packages its page data.
        billList.addBeforePackageDataListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        TreeView treeView = this.getView().getControl(treeview);
        FormShowParameter parameters = this.getView().getFormShowParameter();
        // The root is found by model, parent id 0 and number "root". If no such catalog exists, or
        // the view is not a list view with a tree, nothing is relabelled.
        QFilter qFilter = new QFilter("model", "=", LongUtil.toLong(parameters.getCustomParam("KEY_MODEL_ID")));
        qFilter.and(new QFilter("parent.id","=",0));
        qFilter.and(new QFilter("number","=","root"));
        DynamicObject dyn = QueryServiceHelper.queryOne("bcm_templatecatalog", "id,name,number,parent,catalogtype", new QFilter[]{qFilter});
        if (dyn != null) {
            IListView listView = null;
            if (this.getView() instanceof IListView){
                listView = (IListView)this.getView();
            }
            if (listView != null && listView.getTreeListView() != null){
                ITreeListView treeListView = listView.getTreeListView();
                TreeListModel treeListModel = treeListView.getTreeModel();
                TreeNode root = treeListModel.getRoot();
                // Tree nodes are keyed by the catalog id as a string, so the id is looked up as
                // text.
                TreeNode adjRoot = root.getTreeNode(dyn.getString("id"));
                if (adjRoot != null){
                    adjRoot.setText(ResManager.loadKDString("分录分类", "AdjTemCalogPlugin_0", "fi-bcm-formplugin", new Object[0]));
                    treeView.updateNode(adjRoot);
                }
            }
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        for(DynamicObject object : e.getPageData()){
            // Matching on number ignores case, so every packaged row numbered "root" is renamed,
            // not only the current model's root.
            if ("root".equalsIgnoreCase(object.getString("number"))){
                object.set("name", ResManager.loadKDString("分录分类", "AdjTemCalogPlugin_0", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }
}
