/*
 * Builds this page's catalog tree from the model's bcm_templatecatalog rows and keeps two ids in
 * the page cache: the focused catalog and the root. The focused catalog is set on each click and
 * each rebuild. The add and modify buttons act on the focused catalog. Delete takes the tree's
 * selected nodes, or else the focused one, and adds every descendant; it then asks the subclass
 * whether any of them hold rows, and deletes only after the user confirms. A confirmed delete and
 * a closed edit form both end in refrushTree, which is the one place the tree's nodes are set.
 */
package kd.fi.bcm.formplugin.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * A page that maintains a tree of template catalogs (bcm_templatecatalog) of one model: the tree
 * "templatecatalog" and the buttons that add, modify and delete a catalog. A subclass names the
 * catalog type, the catalog edit form and what a catalog holds.
 */
public abstract class AbstractTemplateTreePlugin extends AbstractBaseFormPlugin implements TreeNodeClickListener {

    protected static final String CTL_TREE = "templatecatalog";
    protected static final String CATALOG_ENTITY = "bcm_templatecatalog";
    /**
     * Holds the clicked catalog's id as text; the buttons read it, so an override of
     * treeNodeClick1 that skips this method leaves them with a stale or missing focus.
     */
    private static final String FOCUS_NODE = "focusnodeid";
    /**
     * Id of the catalog shown as root; delete refuses any selection that contains it.
     */
    private static final String ROOT_NODE = "rootnodeid";
    /**
     * Callback id that confirmCallBack matches before it deletes anything.
     */
    private static final String DELETE_CONFIRM = "deletecatalog_comfirm";

    /** The entity whose rows the catalogs hold. */
    protected abstract String getEntryEntity();

    /** The catalogtype of the catalogs this page adds. */
    protected abstract String getCatalogType();

    /** The form that edits one catalog. */
    protected abstract String getTemplateCataLogEntryEntity();

    /** The catalogs shown, besides the model's. */
    protected abstract QFilter getCatalogtypeQFilter();

    /** The rows filed under the given catalogs; a catalog that holds rows is not deleted. */
    protected abstract Object[] queryTemplateByCatalogIds(List<Long> pks);

    /** The text of the tree's root. */
    protected abstract String getRootName();

    /** Runs when a catalog of the tree is clicked. */
    protected void treeNodeClick1(Long nodeId) {
        getPageCache().put(FOCUS_NODE, String.valueOf(nodeId));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tree = getControl(CTL_TREE);
        tree.addTreeNodeClickListener(this);
        addClickListeners("btn_addnew", "btn_delete", "btn_modify");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        refrushTree();
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // Node ids are catalog ids in text form, so they parse to Long; a non-numeric id would
        // throw NumberFormatException.
        treeNodeClick1(Long.valueOf(e.getNodeId().toString()));
    }

    /**
     * Rebuilds the tree from the model's catalogs in sequence order; the catalog without a parent
     * is the root. The focused catalog stays focused while it exists, else the root is.
     */
    protected void refrushTree() {
        QFilter filter = new QFilter("model", "=", getModelId());
        // A null type filter shows every catalog of the model.
        QFilter typeFilter = getCatalogtypeQFilter();
        if (typeFilter != null) {
            filter.and(typeFilter);
        }
        // Ordering by sequence sets the order in which children are attached, and decides which
        // parentless row becomes the root when there are several.
        DynamicObjectCollection rows = QueryServiceHelper.query(CATALOG_ENTITY, "id,number,name,parent.id",
                new QFilter[]{filter}, "sequence");
        // A first pass creates every node, so a child can find its parent even when the parent
        // comes later in sequence.
        Map<String, TreeNode> nodes = new HashMap<>(rows.size() * 2);
        for (DynamicObject row : rows) {
            String id = row.getString("id");
            nodes.put(id, new TreeNode(row.getString("parent.id"), id, row.getString("name")));
        }
        TreeNode root = null;
        for (DynamicObject row : rows) {
            TreeNode node = nodes.get(row.getString("id"));
            // A parent id that is not among the queried rows counts as no parent; only the first
            // such row becomes the root, and any others are not added to the tree.
            TreeNode parent = nodes.get(row.getString("parent.id"));
            if (parent != null) {
                parent.addChild(node);
            } else if (root == null) {
                root = node;
            }
        }
        TreeView tree = getControl(CTL_TREE);
        tree.deleteAllNodes();
        // With no catalogs the tree stays empty and the root id is dropped, while any focus id is
        // left in the cache.
        if (root == null) {
            getPageCache().remove(ROOT_NODE);
            return;
        }
        root.setText(getRootName());
        root.setIsOpened(true);
        tree.addNode(root);
        getPageCache().put(ROOT_NODE, root.getId());
        String focus = getPageCache().get(FOCUS_NODE);
        // The cached focus is kept only if its id is among the rebuilt nodes; after a delete it
        // has been removed, so the root is focused.
        TreeNode focusNode = focus != null && nodes.containsKey(focus) ? nodes.get(focus) : root;
        tree.focusNode(focusNode);
        // Runs the click handling as if the node had been clicked, which also stores the focus
        // again.
        treeNodeClick1(Long.valueOf(focusNode.getId()));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Read before the switch; it is null until a node has been clicked or the tree has been
        // built.
        String focus = getPageCache().get(FOCUS_NODE);
        switch (((Control) evt.getSource()).getKey()) {
            case "btn_addnew":
                showCatalogForm(focus, true);
                break;
            case "btn_modify":
                showCatalogForm(focus, false);
                break;
            case "btn_delete":
                checkAndConfirmDelete();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the catalog edit form: a new catalog under the focused one, or the focused one itself.
     */
    private void showCatalogForm(String focus, boolean isAddNew) {
        if (focus == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择分类。", "AbstractTemplateTreePlugin_0", "fi-bcm-formplugin"));
            return;
        }
        FormShowParameter parameter;
        if (isAddNew) {
            // A new catalog gets the focused catalog as its parent.
            parameter = new FormShowParameter();
            parameter.setCustomParam("parent", focus);
            parameter.setCustomParam("type", "add");
        } else {
            // When modifying, the focused catalog's own parent is looked up; if the catalog no
            // longer exists, "0" is passed as the parent.
            DynamicObject catalog = QueryServiceHelper.queryOne(CATALOG_ENTITY, "parent.id",
                    new QFilter[]{new QFilter("id", "=", Long.valueOf(focus))});
            BillShowParameter bill = new BillShowParameter();
            bill.setPkId(Long.valueOf(focus));
            parameter = bill;
            parameter.setCustomParam("parent", catalog == null ? "0" : catalog.getString("parent.id"));
        }
        parameter.setFormId(getTemplateCataLogEntryEntity());
        parameter.setCustomParam("model", String.valueOf(getModelId()));
        parameter.setCustomParam("KEY_MODEL_ID", String.valueOf(getModelId()));
        parameter.setCustomParam("catcalogType", getCatalogType());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id CATALOG_ENTITY is what closedCallBack matches to refocus and rebuild.
        parameter.setCloseCallBack(new CloseCallBack(this, CATALOG_ENTITY));
        getView().showForm(parameter);
    }

    /**
     * The root is never deleted, nor a catalog that holds rows or catalogs that do.
     */
    private void checkAndConfirmDelete() {
        List<String> selected = getSelectedCatalogIds();
        if (selected.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择分类。", "AbstractTemplateTreePlugin_0", "fi-bcm-formplugin"));
            return;
        }
        if (selected.contains(getPageCache().get(ROOT_NODE))) {
            getView().showTipNotification(ResManager.loadKDString("根节点不能删除。", "AbstractTemplateTreePlugin_1", "fi-bcm-formplugin"));
            return;
        }
        // The check covers descendants too: selecting catalog A, whose child B holds a row, is
        // refused.
        Object[] held = queryTemplateByCatalogIds(new ArrayList<>(withChildren(selected)));
        // A null or empty result from the subclass means that nothing is held.
        if (held != null && held.length > 0) {
            getView().showTipNotification(ResManager.loadKDString("分类下存在数据，不能删除。", "AbstractTemplateTreePlugin_2", "fi-bcm-formplugin"));
            return;
        }
        getView().showConfirm(ResManager.loadKDString("确认删除选中的分类及其下级分类吗？", "AbstractTemplateTreePlugin_3", "fi-bcm-formplugin"),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener(DELETE_CONFIRM, this));
    }

    private List<String> getSelectedCatalogIds() {
        TreeView tree = getControl(CTL_TREE);
        // Nodes selected in the tree come first; only when none are selected is the focused
        // catalog used alone.
        List<String> selected = new ArrayList<>(tree.getTreeState().getSelectedNodeId());
        String focus = getPageCache().get(FOCUS_NODE);
        if (selected.isEmpty() && focus != null) {
            selected.add(focus);
        }
        return selected;
    }

    /** The ids of the given catalogs and all their descendants. */
    private Set<Long> withChildren(List<String> ids) {
        // Reads every catalog of the model, not only those passing the type filter, so descendants
        // of any type are collected.
        DynamicObjectCollection rows = QueryServiceHelper.query(CATALOG_ENTITY, "id,parent.id",
                new QFilter[]{new QFilter("model", "=", getModelId())});
        Set<Long> result = new HashSet<>(16);
        ids.forEach(id -> result.add(Long.valueOf(id)));
        boolean added = true;
        // Repeats passes until one adds nothing. Example: selected 1, rows (3, parent 2) then (2,
        // parent 1). Pass one adds only 2, because 2 is not yet in the set when row 3 is checked.
        // Pass two adds 3, and pass three adds nothing, so the loop stops.
        while (added) {
            added = false;
            for (DynamicObject row : rows) {
                // Set.add returns false for an id already present, so repeated ids or a parent
                // cycle cannot keep the loop running.
                if (result.contains(row.getLong("parent.id")) && result.add(row.getLong("id"))) {
                    added = true;
                }
            }
        }
        return result;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        if (DELETE_CONFIRM.equals(mbce.getCallBackId()) && "yes".equalsIgnoreCase(mbce.getResultValue())) {
            // The selection and its descendants are computed again at confirm time, not carried
            // over from the check.
            Set<Long> ids = withChildren(getSelectedCatalogIds());
            DeleteServiceHelper.delete(CATALOG_ENTITY, new QFilter[]{new QFilter("id", "in", ids)});
            // Dropping the focus makes the rebuild fall back to the root.
            getPageCache().remove(FOCUS_NODE);
            refrushTree();
            getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AbstractTemplateTreePlugin_4", "fi-bcm-formplugin"));
        }
    }

    /**
     * The catalog edit form returns the ids it saved; the first one is focused.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (CATALOG_ENTITY.equals(closedCallBackEvent.getActionId())) {
            Object data = closedCallBackEvent.getReturnData();
            // A return value that is not a list, or an empty list, only rebuilds the tree and
            // keeps the previous focus.
            if (data instanceof List && !((List<?>) data).isEmpty()) {
                getPageCache().put(FOCUS_NODE, String.valueOf(((List<?>) data).get(0)));
            }
            refrushTree();
        }
    }
}
