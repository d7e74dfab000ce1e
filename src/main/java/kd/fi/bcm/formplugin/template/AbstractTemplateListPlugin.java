package kd.fi.bcm.formplugin.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper.PermClassEnum;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.spread.common.TemplateConstant;

/**
 * A list of templates (billlistap) beside the tree of their catalogs (templatecatalog) of one model. The
 * tree is built from the catalog entity a subclass names (getTemplateCataLogEntryEntity), its root being the
 * catalog without a parent; clicking a catalog lists the templates filed under it (and under the catalogs
 * below it while "treecheckbox" is ticked). The catalog buttons add, modify, delete and move the focused
 * catalog. The nodes are kept in the page cache (TemplateConstant.TREELIST: id, parentid, number, name),
 * with the root (HEADNODEID) and the focused catalog (FOCUS_NODE_ID).
 */
public abstract class AbstractTemplateListPlugin extends AbstractBaseListPlugin implements TreeNodeClickListener {

    protected static final String FOCUS_NODE_ID = "focusnodeid";
    protected static final String CTL_TREE = "templatecatalog";
    protected static final String CTL_BILLSTAP = "billlistap";
    private static final String CATALOG_CALLBACK = "bcm_templatecatalog";
    private static final String DELETE_CATALOG_CONFIRM = "deletecatalog_confirm";
    private static final String PERM_CLASS = "permClass";
    private static final String CATEGORY_READ_ONLY = "categoryReadOnly";

    /** The catalog buttons that a catalog the user may only read disables. */
    protected String[] btnAuth = {"btn_addnew", "btn_modify", "btn_delete", "btn_up", "btn_down"};

    /** "true" once the list filter found the focused catalog read-only for the user. */
    protected String isCategoryReadOnly;

    /** The entity of the listed templates. */
    protected String getEntryEntity() {
        return "bcm_templateentity";
    }

    /** The entity of the catalogs of the tree. */
    protected String getTemplateCataLogEntryEntity() {
        return "bcm_templatecatalog";
    }

    /** The catalogtype of the catalogs of this list. */
    protected String getCatalogType() {
        return String.valueOf(TemplateCatalogTypeEnum.TEMPLATECATALOG.getType());
    }

    /** The catalogs of the tree, besides the model's. */
    protected QFilter getCatalogtypeQFilter() {
        return new QFilter("catalogtype", "=", getCatalogType());
    }

    /** The fields of a catalog row read for the tree. */
    protected String getSelectFields() {
        return "id,name,number,parent";
    }

    /** The text of the tree's root. */
    protected String getRootName() {
        return ResManager.loadKDString("模板分类", "AbstractTemplateTreePlugin_0", "fi-bcm-formplugin", new Object[0]);
    }

    /** Whether the list shows only the templates the user's permission classes let him see. */
    protected boolean isUsePermissionCross() {
        return false;
    }

    /** The condition on the listed templates made from the catalog condition. */
    protected QFilter getTemplateIdsQFilter(QFilter qFilter) {
        return qFilter;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tree = getControl(CTL_TREE);
        if (tree != null) {
            tree.addTreeNodeClickListener(this);
        }
        addClickListeners(btnAuth);
    }

    // ------------------------------------------------------------------ tree

    /** Builds the tree again. */
    protected void refrushTree() {
        TreeView tree = getControl(CTL_TREE);
        if (tree != null) {
            tree.deleteAllNodes();
        }
        initTree();
    }

    /**
     * Builds the tree from the model's catalogs in sequence order. The focused catalog stays focused
     * while it exists, else the root is.
     */
    protected void initTree() {
        String modelId = getPageCache().get("KEY_MODEL_ID");
        getPageCache().remove(TemplateConstant.TREELIST);
        getPageCache().remove(TemplateConstant.HEADNODEID);
        if (modelId == null || modelId.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("model", "=", Long.valueOf(modelId));
        QFilter typeFilter = getCatalogtypeQFilter();
        if (typeFilter != null) {
            filter.and(typeFilter);
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(getTemplateCataLogEntryEntity(), getSelectFields(),
                new QFilter[]{filter}, "sequence,number");
        Set<String> visible = null;
        if (isUsePermissionCross()) {
            visible = new HashSet<>(16);
            for (DynamicObject row : kd.fi.bcm.business.template.TemplatePermCrossUtil
                    .hasPermCatalogsByDB(Long.parseLong(modelId), getTemplateCataLogEntryEntity(), filter)) {
                visible.add(row.getString("id"));
            }
        }
        Map<String, TreeNode> nodes = new LinkedHashMap<>(rows.size() * 2);
        List<Map<String, String>> treeList = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            String id = row.getString("id");
            String parentId = row.getString("parent");
            if (visible != null && !visible.contains(id) && !"0".equals(parentId)) {
                continue;
            }
            nodes.put(id, new TreeNode(parentId, id, row.getString("name")));
            Map<String, String> node = new HashMap<>(8);
            node.put("id", id);
            node.put("parentid", parentId);
            node.put("number", row.getString("number"));
            node.put("name", row.getString("name"));
            treeList.add(node);
        }
        TreeNode root = null;
        for (TreeNode node : nodes.values()) {
            TreeNode parent = nodes.get(node.getParentid());
            if (parent != null) {
                parent.addChild(node);
            } else if (root == null) {
                root = node;
            }
        }
        if (root == null) {
            return;
        }
        root.setText(getRootName());
        root.setIsOpened(true);
        getPageCache().put(TemplateConstant.TREELIST, SerializationUtils.toJsonString(treeList));
        getPageCache().put(TemplateConstant.HEADNODEID, root.getId());
        String focus = getPageCache().get(FOCUS_NODE_ID);
        TreeNode focusNode = focus != null && nodes.containsKey(focus) ? nodes.get(focus) : root;
        getPageCache().put(FOCUS_NODE_ID, focusNode.getId());
        getPageCache().put(TemplateConstant.PARENT, String.valueOf(focusNode.getParentid()));
        TreeView tree = getControl(CTL_TREE);
        if (tree != null) {
            tree.addNode(root);
            tree.focusNode(focusNode);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        String nodeId = String.valueOf(e.getNodeId());
        getPageCache().put(FOCUS_NODE_ID, nodeId);
        Map<String, String> node = getCurTreeNode(getTreeList(), nodeId);
        getPageCache().put(TemplateConstant.PARENT, node == null ? "0" : String.valueOf(node.get("parentid")));
        refrushBillList();
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, String>> getTreeList() {
        String cached = getPageCache().get(TemplateConstant.TREELIST);
        return cached == null ? new ArrayList<>(0) : SerializationUtils.fromJsonString(cached, List.class);
    }

    /** The node of the tree list with the id; null when there is none. */
    protected Map<String, String> getCurTreeNode(List<Map<String, String>> treeList, String nodeId) {
        if (treeList == null || nodeId == null) {
            return null;
        }
        for (Map<String, String> node : treeList) {
            if (nodeId.equals(String.valueOf(node.get("id")))) {
                return node;
            }
        }
        return null;
    }

    /** The parent of the focused catalog ("0" for the root). */
    protected String getCatalogTreeParentId() {
        Map<String, String> node = getCurTreeNode(getTreeList(), getPageCache().get(FOCUS_NODE_ID));
        return node == null || node.get("parentid") == null ? "0" : String.valueOf(node.get("parentid"));
    }

    /** The ids of the catalog and of every catalog below it in the tree list. */
    private Set<String> withChildren(List<Map<String, String>> treeList, String nodeId) {
        Set<String> ids = new HashSet<>(16);
        ids.add(nodeId);
        boolean added = true;
        while (added) {
            added = false;
            for (Map<String, String> node : treeList) {
                if (ids.contains(String.valueOf(node.get("parentid"))) && ids.add(String.valueOf(node.get("id")))) {
                    added = true;
                }
            }
        }
        return ids;
    }

    // ------------------------------------------------------------------ permissions

    /** Keeps the user's read-only catalogs of the entity in the page cache. */
    protected void cachePermClass(String entityName) {
        if (getPageCache().get(PERM_CLASS) != null) {
            return;
        }
        List<Long> readOnly = PermClassEntityHelper.getPermissionMap(entityName, String.valueOf(getModelId()),
                String.valueOf(getUserId())).get(PermClassEnum.READONLY.getValue());
        getPageCache().put(PERM_CLASS, SerializationUtils.toJsonString(new ArrayList<>(readOnly)));
    }

    /** Whether the catalog or one above it is one the user may only read (after cachePermClass). */
    protected boolean findReadParentNode(List<Map<String, String>> treeList, Map<String, String> treeNode) {
        String cached = getPageCache().get(PERM_CLASS);
        if (cached == null) {
            return false;
        }
        Set<String> readOnly = new HashSet<>(16);
        SerializationUtils.fromJsonString(cached, List.class).forEach(id -> readOnly.add(String.valueOf(id)));
        Set<String> passed = new HashSet<>(16);
        Map<String, String> node = treeNode;
        while (node != null && passed.add(String.valueOf(node.get("id")))) {
            if (readOnly.contains(String.valueOf(node.get("id")))) {
                return true;
            }
            node = getCurTreeNode(treeList, String.valueOf(node.get("parentid")));
        }
        return false;
    }

    /**
     * Keeps the user's permission on the template ("rank", PermClassEnum value) for the page that opens it;
     * a template of a catalog the user may only read is read-only.
     */
    protected void dealTemplatePermission(long templateId) {
        String rank = PermClassEntityHelper.getPermission(getEntryEntity(), getModelId(), templateId, getUserId());
        if (getPageCache().get(CATEGORY_READ_ONLY) != null && PermClassEnum.READWRITE.getValue().equals(rank)) {
            rank = PermClassEnum.READONLY.getValue();
        }
        getPageCache().put("rank", rank);
    }

    // ------------------------------------------------------------------ list

    /** The list's rows again, from the focused catalog. */
    public void refreshList() {
        refrushBillList();
    }

    /** Reloads the list; the catalog's read-only state found meanwhile is kept for checkPerm. */
    protected void refrushBillList() {
        BillList billList = getControl(CTL_BILLSTAP);
        if (billList == null) {
            return;
        }
        isCategoryReadOnly = null;
        billList.clearSelection();
        billList.refresh();
        if ("true".equals(isCategoryReadOnly)) {
            getPageCache().put(CATEGORY_READ_ONLY, "true");
        } else {
            getPageCache().remove(CATEGORY_READ_ONLY);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String root = getPageCache().get(TemplateConstant.HEADNODEID);
        if (root == null) {
            return;
        }
        String focus = getPageCache().get(FOCUS_NODE_ID);
        QFilter filter = getTemplateIdsQFilter(getCatalogqFilter(focus == null || root.equals(focus)));
        if (isUsePermissionCross()) {
            TemplatePermCrossUtil.dealTemplatePermClassFilter(getModelId(), filter, false);
        }
        e.getQFilters().add(filter);
    }

    /**
     * The templates of the model filed under the focused catalog, or under it and the catalogs below it
     * while "treecheckbox" is ticked; with isContainNull also those filed under no catalog.
     */
    protected QFilter getCatalogqFilter(boolean isContainNull) {
        QFilter filter = new QFilter("model", "=", getModelId());
        String focus = getPageCache().get(FOCUS_NODE_ID);
        if (focus == null) {
            return filter;
        }
        Set<String> ids = isTreeChecked() ? withChildren(getTreeList(), focus) : new HashSet<>(Arrays.asList(focus));
        List<Long> catalogIds = new ArrayList<>(ids.size());
        ids.forEach(id -> catalogIds.add(Long.valueOf(id)));
        QFilter catalog = new QFilter("templatecatalog", "in", catalogIds);
        if (isContainNull) {
            catalog.or(new QFilter("templatecatalog", "=", 0L));
        }
        return filter.and(catalog);
    }

    private boolean isTreeChecked() {
        DynamicObject head = getModel().getDataEntity();
        return head != null && head.containsProperty("treecheckbox") && head.getBoolean("treecheckbox");
    }

    /** The selected templates, in the order selected; null (after the tip, when given) when none is. */
    protected DynamicObject[] getSelectedTempDynaObjs(String tip) {
        BillList billList = getControl(CTL_BILLSTAP);
        ListSelectedRowCollection rows = billList == null ? null : billList.getSelectedRows();
        if (rows == null || rows.isEmpty()) {
            if (tip != null) {
                getView().showTipNotification(tip);
            }
            return null;
        }
        Object[] pks = rows.getPrimaryKeyValues();
        DynamicObject[] loaded = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(getEntryEntity()));
        Map<Object, DynamicObject> byId = new HashMap<>(loaded.length * 2);
        for (DynamicObject row : loaded) {
            byId.put(row.getPkValue(), row);
        }
        List<DynamicObject> result = new ArrayList<>(loaded.length);
        for (Object pk : pks) {
            DynamicObject row = byId.get(pk);
            if (row != null) {
                result.add(row);
            }
        }
        return result.isEmpty() ? null : result.toArray(new DynamicObject[0]);
    }

    protected DynamicObject[] getSelectedTempDynaObjs() {
        return getSelectedTempDynaObjs(null);
    }

    // ------------------------------------------------------------------ catalog buttons

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        catalogButton(evt.getItemKey());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        catalogButton(((Control) evt.getSource()).getKey());
    }

    private void catalogButton(String key) {
        if (!Arrays.asList(btnAuth).contains(key)) {
            return;
        }
        String focus = getPageCache().get(FOCUS_NODE_ID);
        if (focus == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择分类。", "AbstractTemplateListPlugin_2", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        switch (key) {
            case "btn_addnew":
                newTemplateCatalog(focus, true);
                break;
            case "btn_modify":
                newTemplateCatalog(focus, false);
                break;
            case "btn_delete":
                checkAndConfirmDelete(focus);
                break;
            case "btn_up":
                moveCatalog(focus, true);
                break;
            default:
                moveCatalog(focus, false);
                break;
        }
    }

    /** Opens the catalog form: a new catalog under the node, or the node itself. */
    protected void newTemplateCatalog(String nodeId, boolean isAddNew) {
        Map<String, Object> params = new HashMap<>(8);
        params.put("model", getPageCache().get("KEY_MODEL_ID"));
        params.put("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
        params.put("catcalogType", getCatalogType());
        if (isAddNew) {
            params.put("parent", nodeId);
            params.put("type", "add");
            showForm(getTemplateCataLogEntryEntity(), params, new CloseCallBack(this, CATALOG_CALLBACK), ShowType.Modal, 0L);
        } else {
            Map<String, String> node = getCurTreeNode(getTreeList(), nodeId);
            params.put("parent", node == null || node.get("parentid") == null ? "0" : String.valueOf(node.get("parentid")));
            showForm(getTemplateCataLogEntryEntity(), params, new CloseCallBack(this, CATALOG_CALLBACK), ShowType.Modal,
                    Long.parseLong(nodeId));
        }
    }

    /** Opens the form: on the record pkId when it is not 0, else on a new one. */
    protected void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType, long pkId) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(formId);
        if (pkId != 0L) {
            parameter.setPkId(pkId);
            parameter.setStatus(OperationStatus.EDIT);
        } else {
            parameter.setStatus(OperationStatus.ADDNEW);
        }
        params.forEach(parameter::setCustomParam);
        parameter.getOpenStyle().setShowType(showType);
        parameter.setCloseCallBack(closeCallBack);
        getView().showForm(parameter);
    }

    /** The root is never deleted, nor a catalog that holds templates or catalogs that do. */
    private void checkAndConfirmDelete(String focus) {
        if (focus.equals(getPageCache().get(TemplateConstant.HEADNODEID))) {
            getView().showTipNotification(ResManager.loadKDString("根节点不能删除。", "AbstractTemplateTreePlugin_1", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        List<Long> ids = new ArrayList<>(16);
        withChildren(getTreeList(), focus).forEach(id -> ids.add(Long.valueOf(id)));
        if (QueryServiceHelper.exists(getEntryEntity(), new QFilter[]{new QFilter("templatecatalog", "in", ids)})) {
            getView().showTipNotification(ResManager.loadKDString("分类下存在数据，不能删除。", "AbstractTemplateTreePlugin_2", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        getView().showConfirm(ResManager.loadKDString("确认删除选中的分类及其下级分类吗？", "AbstractTemplateTreePlugin_3", "fi-bcm-formplugin", new Object[0]),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener(DELETE_CATALOG_CONFIRM, this));
    }

    /** Swaps the catalog's sequence with the sibling before (up) or after it. */
    private void moveCatalog(String focus, boolean up) {
        Map<String, String> node = getCurTreeNode(getTreeList(), focus);
        if (node == null || focus.equals(getPageCache().get(TemplateConstant.HEADNODEID))) {
            return;
        }
        QFilter filter = new QFilter("model", "=", getModelId()).and(new QFilter("parent", "=", Long.valueOf(node.get("parentid"))));
        QFilter typeFilter = getCatalogtypeQFilter();
        if (typeFilter != null) {
            filter.and(typeFilter);
        }
        List<Object> ids = new ArrayList<>(16);
        QueryServiceHelper.query(getTemplateCataLogEntryEntity(), "id", new QFilter[]{filter}, "sequence,number")
                .forEach(row -> ids.add(row.get("id")));
        DynamicObject[] loaded = BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType(getTemplateCataLogEntryEntity()));
        Map<Object, DynamicObject> byId = new HashMap<>(loaded.length * 2);
        for (DynamicObject row : loaded) {
            byId.put(row.getPkValue(), row);
        }
        DynamicObject[] siblings = ids.stream().map(byId::get).filter(Objects::nonNull).toArray(DynamicObject[]::new);
        int at = -1;
        for (int i = 0; i < siblings.length; i++) {
            if (focus.equals(siblings[i].getString("id"))) {
                at = i;
            }
        }
        int other = up ? at - 1 : at + 1;
        if (at < 0 || other < 0 || other >= siblings.length) {
            getView().showTipNotification(up
                    ? ResManager.loadKDString("已经是第一个分类。", "AbstractTemplateListPlugin_0", "fi-bcm-formplugin", new Object[0])
                    : ResManager.loadKDString("已经是最后一个分类。", "AbstractTemplateListPlugin_1", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        int seq = siblings[at].getInt("sequence");
        int otherSeq = siblings[other].getInt("sequence");
        if (seq == otherSeq) {
            otherSeq = up ? seq - 1 : seq + 1;
        }
        siblings[at].set("sequence", otherSeq);
        siblings[other].set("sequence", seq);
        SaveServiceHelper.save(new DynamicObject[]{siblings[at], siblings[other]});
        refrushTree();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        if (DELETE_CATALOG_CONFIRM.equals(mbce.getCallBackId()) && mbce.getResult() == MessageBoxResult.Yes) {
            String focus = getPageCache().get(FOCUS_NODE_ID);
            List<Long> ids = new ArrayList<>(16);
            withChildren(getTreeList(), focus).forEach(id -> ids.add(Long.valueOf(id)));
            DeleteServiceHelper.delete(getTemplateCataLogEntryEntity(), new QFilter[]{new QFilter("id", "in", ids)});
            getPageCache().remove(FOCUS_NODE_ID);
            refrushTree();
            refrushBillList();
            getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AbstractTemplateTreePlugin_4", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /** The catalog form returns the ids it saved; the first one is focused. */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if (CATALOG_CALLBACK.equals(evt.getActionId()) && evt.getReturnData() != null) {
            Object data = evt.getReturnData();
            if (data instanceof List && !((List<?>) data).isEmpty()) {
                getPageCache().put(FOCUS_NODE_ID, String.valueOf(((List<?>) data).get(0)));
            } else if (!(data instanceof List)) {
                getPageCache().put(FOCUS_NODE_ID, Objects.toString(data));
            }
            refrushTree();
            refrushBillList();
        }
    }
}
