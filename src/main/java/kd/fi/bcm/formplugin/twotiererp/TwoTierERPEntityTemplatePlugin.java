/*
 * Drives a form with an organisation tree on the left and source and target entry grids on the
 * right. On creation it builds the entry columns, draws the tree and caches its model in the page
 * cache, loads source rows for the root organisation, then loads the target rows. Clicking a tree
 * node stores its id in the page cache and reloads the source rows. The search box stores the ids
 * of matching nodes in the page cache, and the previous and next buttons step a cached index
 * through that list. Before closing, the target entry is cached into the parent view's page cache
 * under the module index passed as a form parameter.
 */
package kd.fi.bcm.formplugin.twotiererp;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.erp.TwoTierERPHelper;
import kd.fi.bcm.business.erp.model.ERPModuleData;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.twotier.ERPModuleEnum;

import org.apache.commons.collections.CollectionUtils;

public class TwoTierERPEntityTemplatePlugin extends TwoTierERPNormalPlugin {
    protected final static String treeview_entity = "treeview_entity";
    /**
     * Page-cache key for the JSON list of node ids that the last search matched.
     */
    private final static String SEARCH_LIST_ORG = "orglist";

    /**
     * Page-cache key whose value is the key of the tree control that buildLeftTree draws into.
     */
    protected static final String treeview_id_cache = "treeview_id_cache";
    /**
     * Page-cache key for the selected organisation node id; initLeftTree and initSrcEntryData use
     * the same literal text directly.
     */
    protected final static String NODE_SELECT_ORGID = "entityselectedNodeId";
    /**
     * Page-cache key for the position, stored as a string, of the focused match within the search
     * list.
     */
    protected static final String TREEFOCUS_ORG = "orgfocus";


    @Override
    public void afterCreateNewData(EventObject e) {
        // The order matters: initSrcEntryData reads the selected organisation id, which
        // initLeftTree puts into the page cache, so the tree must be built first.
        buildEntryEntity();
        initLeftTree();
        initSrcEntryData();
        initTarEntryData();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("searchbefore".equals(key) || "searchnext".equals(key)) {
            TreeView treeView = this.getControl(treeview_entity);
            TreeModel treeModel = TreeModel.toTreeModel(this.getPageCache(), treeview_entity);
            String rowcache = this.getPageCache().get(SEARCH_LIST_ORG);
            // With no cached position the stepping starts from the first match.
            int rowCount = 0;
            String count = this.getPageCache().get(TREEFOCUS_ORG);
            if (count != null) {
                rowCount = Integer.parseInt(count);
            }


            // The list is absent when no search has run yet, or after doSearch cleared it on empty
            // input.
            if (rowcache == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。", "AbstractChkListPlugin_3", "fi-bcm-formplugin"));
                return;
            } else {
                List<Long> rowList = SerializationUtils.fromJsonString(rowcache, List.class);
                if ("searchbefore".equals(key)) {
                    // Example: with three matches and position 0, previous shows the first-item
                    // tip; next moves 0 to 1 to 2, and at 2 (size minus one) next shows the
                    // last-item tip instead.
                    if (0 == rowCount) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "AbstractChkListPlugin_4", "fi-bcm-formplugin"));
                        return;
                    }
                    --rowCount;
                } else if ("searchnext".equals(key)) {
                    if (rowList.size() - 1 == rowCount) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "AbstractChkListPlugin_5", "fi-bcm-formplugin"));
                        return;
                    }
                    ++rowCount;
                }
                // String.valueOf turns the list element into the node id used by the tree model,
                // whatever type the JSON yields.
                String focusnode = String.valueOf(rowList.get(rowCount));
                this.getPageCache().put(TREEFOCUS_ORG, String.valueOf(rowCount));
                // A root match has no parent, so the parent id passed to the tree is null.
                String parentid = treeModel.searchByNodeId(focusnode).getParent() == null ? null : treeModel.searchByNodeId(focusnode).getParent().getId();

                treeView.focusNode(new TreeNode(parentid, focusnode, ""));
                treeView.treeNodeClick(parentid, focusnode);
                //父级展开
                String temp = parentid;
                while (temp != null) {
                    treeView.expand(temp);
                    if (treeModel.searchByNodeId(temp).getParent() == null) {
                        return;
                    }
                    temp = treeModel.searchByNodeId(temp).getParent().getId();
                }
            }

        }
    }

    /**
     * 关闭前将目标分录缓存到父页面
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        IPageCache parentCache = getView().getParentView().getPageCache();
        // The module index from the form parameters selects the ERP module and also names the
        // cached entry in the parent page cache.
        String index = this.getFormCustomParam("module_index").toString();
        ERPModuleEnum byIndex = ERPModuleEnum.getByIndex(index);
        cacheTarEntry(byIndex, parentCache, index);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView orgTreeView = this.getControl(treeview_entity);
        orgTreeView.addTreeNodeClickListener(this);
        // Children are loaded only when a node is expanded, because buildLeftTree draws at most
        // three levels.
        orgTreeView.addTreeNodeQueryListener(this::expandTreeNodeChildren);
        this.addClickListeners("searchbefore", "searchnext");
        Search entitysearchap = (Search) this.getControl("entitysearchap");
        entitysearchap.addEnterListener(this::doSearch);

    }

    public void doSearch(SearchEnterEvent event) {
        // The text is lower-cased and trimmed before matching. Empty or null input sets the cached
        // match list to null, so previous and next then ask for a search first.
        if (event.getText() != null && !"".equals(event.getText())) {
            this.searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim());
        } else {
            this.getPageCache().put(SEARCH_LIST_ORG, null);
            this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
        }
    }

    private void searchMember(String text) {
        TreeView treeView = this.getControl(treeview_entity);
        TreeModel<? extends AbstractTreeNode<Object>> treeModel = TreeModel.toTreeModel(this.getPageCache(), treeview_entity);
        if (treeModel == null) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "AbstractChkListPlugin_2", "fi-bcm-formplugin"));
            return;
        } else {
            ITreeNode<?> root = treeModel.getRoot();
            // Case-insensitive substring match on node names over the root's descendants. For
            // example, "sh" matches a node named "Shanghai".
            List<? extends AbstractTreeNode<Object>> lists = treeModel.seekAllChildrenIf(root.getId(), (p) -> {
                return p.getName().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH));
            });
            List<String> list = new ArrayList(lists.size());
            for (AbstractTreeNode<Object> node : lists) {
                list.add(node.getId());
            }

            if (!list.isEmpty()) {
                this.getPageCache().put(SEARCH_LIST_ORG, SerializationUtils.toJsonString(list));
                // Each new search resets the focus to the first match, so previous and next step
                // from there.
                this.getPageCache().put(TREEFOCUS_ORG, "0");
                String focusNode = list.get(0);
                // Expands the ancestors of the first match so it is visible before it is focused.
                treeModel.expandNodeByTreeModel(treeView, focusNode);
                ITreeNode<Object> parent = ((AbstractTreeNode) treeModel.searchByNodeId(focusNode)).getParent();
                // A match with no parent is expanded but neither focused nor clicked.
                if (parent != null) {
                    String parentId = parent.getId();
                    treeView.focusNode(new TreeNode(parentId, focusNode, ""));
                    treeView.treeNodeClick(parentId, focusNode);
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "AbstractChkListPlugin_2", "fi-bcm-formplugin"));
            }

        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String selectedNodeId = (String) evt.getNodeId();
        TreeModel<AbstractTreeNode<Object>> orgTreeModel = TreeModel.toTreeModel(this.getPageCache(), treeview_entity);
        // An id missing from the cached model gives null, and the click is then ignored.
        OrgTreeNode orgNode = (OrgTreeNode) orgTreeModel.searchByNodeId(selectedNodeId);
        if (orgNode == null) {
            return;
        }
        // Stored before reloading, because initSrcEntryData reads the selected organisation from
        // the page cache.
        this.getPageCache().put(NODE_SELECT_ORGID, selectedNodeId);
        initSrcEntryData();
    }

    @Override
    public void initLeftTree() {

        //初始化左侧成员树
        AbstractTreeNode<Object> root = (AbstractTreeNode) this.initOrgTree(getModelId(), "4", false, false);
        this.getPageCache().put(TwoTierERPEntityTemplatePlugin.treeview_id_cache, TwoTierERPEntityTemplatePlugin.treeview_entity);
        this.buildLeftTree(root, "");
        // The root starts as the selected organisation, so the first source load covers it.
        this.getPageCache().put("entityselectedNodeId", root.getId());
    }

    @Override
    protected void initSrcEntryData() {
        // Clears the existing rows so that a reload replaces them instead of appending.
        this.getModel().deleteEntryData("srcentryentity");
        ERPModuleEnum byIndex = ERPModuleEnum.getByIndex(this.getFormCustomParam("module_index").toString());

        ERPModuleData erpModuleData = TwoTierERPHelper.getModuleDataByEPMModuleEnum(byIndex);


        QFilter qFilter = new QFilter("model", "=", Long.valueOf(getModelId()));
        Long selectOrg = Long.valueOf(this.getPageCache().get("entityselectedNodeId"));

        //增加规则设置的判断，只展示符合组织上规则的公式
        String orgNum = MemberReader.findEntityMemberById(Long.valueOf(getModelId()), selectOrg).getNumber();
        // The calculation context carries the model and organisation numbers; the helper then adds
        // the check settings, and those settings decide which formulas the next call returns.
        ICalContext ctx = new CalContext(MemberReader.findModelNumberById(Long.valueOf(getModelId())), orgNum, null, null, null, null);
        ChkCheckServiceHelper.fillProperty2CTX4ChkCheckSetting(ctx);
        // Formula ids are the union of the formulas matched through the context and those saved in
        // bcm_chkformulasetting for this model and organisation. The set collapses any id found by
        // both.
        Set<Long> formulaids = new HashSet(16);

        List<DynamicObject> list = ChkCheckServiceHelper.getFormulaListByCTX(ctx, null);
        if (CollectionUtils.isNotEmpty(list)) {
            formulaids = (Set) list.stream().map((oo) -> {
                return oo.getLong("id");
            }).collect(Collectors.toSet());
        }
        QFilter fm = new QFilter("model", "=", Long.valueOf(getModelId()));
        fm.and(new QFilter("org", "=", selectOrg));
        DynamicObjectCollection formulas = QueryServiceHelper.query("bcm_chkformulasetting", "id", new QFilter[]{fm});
        if (CollectionUtils.isNotEmpty(formulas)) {
            formulas.stream().map((doc) -> {
                return doc.getLong("id");
            }).forEach(formulaids::add);
        }

        //过滤保存后的规则
        if (!formulaids.isEmpty()) {
            qFilter.and("id", "in", formulaids);
        }


        DynamicObjectCollection datas = erpModuleData.getLastData(qFilter);
        addEntryRow(datas, byIndex);
    }

    private void buildLeftTree(AbstractTreeNode<Object> root, String currentTab) {
        TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel(root);
        String treeId = this.getPageCache().get(TwoTierERPEntityTemplatePlugin.treeview_id_cache);
        TreeView tree = (TreeView) this.getControl(treeId);
        // Draws at most three levels; deeper levels are filled on expand by
        // expandTreeNodeChildren.
        TreeNode nodeRoot = treemodel.buildEntryTreeLimitLevel(tree, 3);
        // Caches the model under the tree key, which is where the other handlers read it back with
        // toTreeModel.
        treemodel.ache2page(this.getPageCache(), TwoTierERPEntityTemplatePlugin.treeview_entity);
        tree.focusNode(nodeRoot);
        tree.expand(nodeRoot.getId());
    }

    private void expandTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
        TreeModel<AbstractTreeNode<Object>> treeModel = TreeModel.toTreeModel(this.getPageCache(), treeview_entity);
        TreeView treeView = (TreeView) treeNodeEvent.getSource();
        String curNodeId = (String) treeNodeEvent.getNodeId();
        // Adds the expanded node's children from the cached model to the tree control.
        treeModel.fillAndExpandChildren(treeView, curNodeId);
    }

}
