package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.template.model.RightVersionTemplateParams;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage {

    private boolean withoutOrgTree = false;

    /***
     * 按名称在树中搜索成员，并定位到第一个匹配节点
     */
    private void searchMember(String text, boolean isentity) {
        List<String> list = new ArrayList<>(10);
        TreeView treeView;
        TreeModel<AbstractTreeNode<Object>> treeModel;
        if (isentity) {
            treeView = (TreeView) getControl("treeview_entity");
            treeModel = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
        } else if (isCycleTablesView()) {
            treeView = (TreeView) getControl("treeview_cycletables");
            treeModel = TreeModel.toTreeModel(getPageCache(), "cache_treecycletables");
        } else {
            treeView = (TreeView) getControl("treeview_template");
            treeModel = TreeModel.toTreeModel(getPageCache(), "cache_treetemplate");
        }
        if (treeModel == null) {
            this.getView().showTipNotification(MessageConstant.getNO_DATA());
            return;
        }
        ITreeNode root = treeModel.getRoot();
        // Both sides are lowercased with Locale.ENGLISH, so the match does not depend on the
        // server locale. It is a case-insensitive substring match.
        List<? extends AbstractTreeNode<Object>> lists = treeModel.seekAllChildrenIf(root.getId(), p -> p.getName().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH)));
        for (AbstractTreeNode<Object> node : lists) {
            // A node with no parent is the entity tree root, and it never counts as a match.
            if (isentity && node.getParent() == null) {
                continue;//实体树搜索时排除根节点
            }
            list.add(node.getId());
        }
        if (!list.isEmpty()) {
            if (isentity) {
                getPageCache().put("llist", SerializationUtils.toJsonString(list));
                // The focus index starts at 0, matching list.get(0) being focused below.
                getPageCache().put("lfocus", "0");
            } else if (isCycleTablesView()) {
                getPageCache().put("clist", SerializationUtils.toJsonString(list));
                getPageCache().put("cfocus", "0");
            } else {
                getPageCache().put("rlist", SerializationUtils.toJsonString(list));
                getPageCache().put("rfocus", "0");
            }
            String focusNode = list.get(0);
            treeModel.expandNodeByTreeModel(treeView, focusNode);
            ITreeNode<Object> parent = treeModel.searchByNodeId(focusNode).getParent();
            // A match with no parent is the root. It is expanded but not focused or clicked,
            // because focusNode needs a parent id.
            if (parent != null) {
                String parentId = parent.getId();
                treeView.focusNode(new TreeNode(parentId, focusNode, ""));
                treeView.treeNodeClick(parentId, focusNode);
            }
        } else {
            // Only the entity match list is cleared here. The template and cycle-table lists keep
            // their last results.
            getPageCache().remove("llist");
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "ReportListPlugin_82", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Breadth-first order, level by level. Example: A with children B, C, where B has child D,
     * gives A, B, C, D. getChildren must not return null.
     */
    public static Queue<ITreeNode<Object>> getQueue(ITreeNode<Object> root) {
        Queue<ITreeNode<Object>> queue = new LinkedList<ITreeNode<Object>>();
        Queue<ITreeNode<Object>> result = new LinkedList<ITreeNode<Object>>();
        //根节点入队
        queue.add(root);
        while (!queue.isEmpty()) {
            //节点出队，并放入最终结果中。
            ITreeNode<Object> node = queue.poll();
            result.add(node);
            List<ITreeNode<Object>> children = node.getChildren();
            if (!children.isEmpty()) {
                //子节点依次入队
                for (ITreeNode<Object> child : children) {
                    queue.add(child);
                }
            }
        }
        //返回最终遍历结果
        return result;
    }

    private Map<Long, Set<Long>> delNoOrgMember(Map<Long, Set<Long>> distributeMap, Set<Long> orgRangeBaseMember) {
        Map<Long, Set<Long>> distributeMapTemp = new HashMap<>();
        distributeMap.forEach((p, v) -> {
            if (v != null && !v.isEmpty()) {
                // retainAll changes the caller's sets in place. Null or empty entries are dropped,
                // while entries that become empty are kept. Example: {1:{10,20}, 2:{}} with range
                // {20} gives {1:{20}}.
                v.retainAll(orgRangeBaseMember);
                distributeMapTemp.put(p, v);
            }
        });
        return distributeMapTemp;
    }

    private Set<Long> getOrgRangeBaseMember(Set<Long> allOrgIds) {
        Set<Long> realOrgIdSet = getOrgRangeBaseMemberIn(allOrgIds);
        if (realOrgIdSet == null) {
            return new HashSet<>(16);
        }
        return realOrgIdSet;
    }

    private Set<Long> getOrgRangeBaseMemberIn(Set<Long> allOrgIds) {
        // The cache key is fixed and does not include allOrgIds, so within one thread the first
        // set computed here is returned to later calls, whatever set they pass.
        return (Set<Long>) ThreadCache.get("getOrgRangeBaseMember", () -> {
            Set<Long> selectOrgIdSet = QueryMemberDetailsHelper.change2BaseMember(getOrgRange());
            Set<Long> realOrgIdSet = new HashSet<>(16);
            for (Long orgId : selectOrgIdSet) {
                if (allOrgIds.contains(orgId)) {
                    realOrgIdSet.add(orgId);
                }
            }
            if (realOrgIdSet.isEmpty()) {
                // A null result means none of the selected base members lie in allOrgIds.
                // getOrgRangeBaseMember turns it into an empty set.
                return null;
            }
            return realOrgIdSet;
        });
    }

    private Set<Long> getOrgRange() {
        // Without an org tree, the range is just the selected entity, or empty if nothing is
        // selected.
        if (withoutOrgTree) {
            DynamicObject selectedEntity = getSelectedEntity();
            if (selectedEntity == null) {
                return new HashSet<>(16);
            }
            return Sets.newHashSet(selectedEntity.getLong("id"));
        }
        Set<Long> orgRange = new HashSet<>();
        String scope_cache = (String) getValue("combofield");
        TabInfo orgTabInfo = getTabInfo("orgTabInfo");
        long selectOrgId = orgTabInfo.id;
        // "me" keeps only the selected org. "alllevel" takes all descendants and "allleaf" takes
        // leaves only. Any other value takes direct children only.
        if (StringUtil.equals("me", scope_cache)) {
            orgRange.add(selectOrgId);
            return orgRange;
        }
        TreeModel<?> tm = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
        OrgTreeNode root = (OrgTreeNode) tm.getRoot();
        // Looks the node up at most 99 levels deep. If it is not found, every scope except "me"
        // yields an empty range.
        ITreeNode<Object> treeNode = root.getTreeNode(selectOrgId + "", 99);
        if ("alllevel".equals(scope_cache)) {
            if (treeNode != null) {
                getAllChildren(treeNode, orgRange);
            }
        } else if ("allleaf".equals(scope_cache)) {
            if (treeNode != null) {
                getAllLeafChildren(treeNode, orgRange);
            }
        } else {
            if (treeNode == null) {
                return orgRange;
            }
            List<ITreeNode<Object>> children = treeNode.getChildren();
            children.forEach(e -> {
                orgRange.add(ConvertUtil.convertStrToLong(e.getId()));
            });
        }

        return orgRange;
    }

    public void getAllChildren(ITreeNode<Object> root, Set<Long> set) {
        // A node can be added both as a visited node and as its parent's child. The set keeps only
        // one copy.
        root.iterate(999, v -> {
            set.add(ConvertUtil.convertStrToLong(v.getId()));
            //遍历子节点
            if (!v.isLeaf()) {
                List<ITreeNode<Object>> children = v.getChildren();
                Iterator<ITreeNode<Object>> iterator = children.iterator();
                while (iterator.hasNext()) {
                    ITreeNode<Object> child = iterator.next();
                    //子节点加入集合
                    set.add(ConvertUtil.convertStrToLong(child.getId()));
                }
            }
        });
    }

    /**
     * A leaf can likewise be added twice, once when visited and once via its parent, and the set
     * keeps one copy.
     */
    public void getAllLeafChildren(ITreeNode<Object> root, Set<Long> set) {
        root.iterate(999, v -> {
            //遍历子节点
            if (v.isLeaf()) {
                set.add(ConvertUtil.convertStrToLong(v.getId()));
            }
            if (!v.isLeaf()) {
                List<ITreeNode<Object>> children = v.getChildren();
                Iterator<ITreeNode<Object>> iterator = children.iterator();
                while (iterator.hasNext()) {
                    ITreeNode<Object> child = iterator.next();
                    //叶子子节点加入集合
                    if (child.isLeaf()) {
                        set.add(ConvertUtil.convertStrToLong(child.getId()));
                    }
                }
            }
        });
    }

    public TabInfo getTabInfo(String tabKey) {
        String tabCache = getPageCache().get(tabKey);
        if (StringUtils.isNotEmpty(tabCache)) {
            return (TabInfo) SerializationUtils.fromJsonString(tabCache, TabInfo.class);
        }
        return new TabInfo(tabKey);
    }

    /**
     * 模板/周期表树形结构  单击事件缓存记录
     */
    private void treeNodeClickCache(String selectedNodeId, String treeviewId) {
        if ("treeview_template".equals(treeviewId) || "treeview_cycletables".equals(treeviewId) || "treeview_stage".equals(treeviewId)) {
            Map<String, String> tabMap = getTabMap(getTabPageAp());
            TreeModel<AbstractTreeNode<Object>> tempTreeModel = TreeModel.toTreeModel(getPageCache(), tabMap.get("cache_key"));
            AbstractTreeNode<Object> tempNode = tempTreeModel.searchByNodeId(selectedNodeId);
            if (tempNode == null) {
                return;
            }
            boolean isSelectRoot = ((TemplateTreeNode) tempNode).isIstemplate();
            // Selecting a template node switches the cycle-table filter to template status, but
            // only when cycle-table status is shown.
            if (isSelectRoot && isShowCTStatus()) {
                /**
                 * 选中模板时，周期表按照模板状态过滤
                 */
                this.getModel().setValue("combofield_ct", "templatestatus");
            }
            // A selectedNodeId of "root" maps to 0. Every other id must parse as a long, or this
            // throws. A template node is stored with the flag inverted.
            getPageCache().put(getTabLabelInfo(), SerializationUtils.toJsonString(new TabInfo("root".equals(selectedNodeId) ? 0 : Long.parseLong(selectedNodeId), tempNode.getName(), !isSelectRoot)));
        } else {
            //组织树
            TreeModel<AbstractTreeNode<Object>> orgTreeModel = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
            AbstractTreeNode<Object> treeNode = orgTreeModel.searchByNodeId(selectedNodeId);
            if (treeNode == null) {
                return;
            }
            OrgTreeNode orgNode = (OrgTreeNode) treeNode;
            if (orgNode != null) {
                boolean isSelectRoot = orgNode.getParent() == null;
                // The org tree stores the root flag as is, unlike the template branch above.
                getPageCache().put("orgTabInfo", SerializationUtils.toJsonString(new TabInfo("root".equals(selectedNodeId) ? 0 : Long.parseLong(selectedNodeId), orgNode.getName(), isSelectRoot)));
            }
        }
    }

    /**
     * 刷新未选中tab树形结构的缓存
     *
     * @param currentTab
     */
    private void refreshNoSelectedTabTreeCache(String currentTab) {
        // On the entity tab, this rebuilds the current tab's cache. On any other tab, it rebuilds
        // the entity tab's cache.
        AbstractTreeNode root = StringUtils.equals(currentTab, "tabpageap_entity") ? buildTreeCache(getTabPageAp()) : buildTreeCache("tabpageap_entity");
        if (root != null) {
            cacheTabInfo(root, StringUtils.equals(currentTab, "tabpageap_entity") ? getTabPageAp() : "tabpageap_entity");
        }
    }


    private boolean hasSelectOrg() {
        // Needs both a non-zero org id in the tab info and a cached entity tree.
        return getTabInfo("orgTabInfo") != null && getTabInfo("orgTabInfo").id != 0L && getPageCache().getBigObject("cache_treeentity") != null;
    }

    /**
     * 填充组织树节点的报送状态
     * @param root
     */
    private void fillReportStatus(OrgTreeNode root) {
        if (isShowReportStatus()) {
            HashMap<String, Long> f7IdMap = getF7id(null);
            if (f7IdMap != null) {
                RightVersionTemplateParams params = new RightVersionTemplateParams(f7IdMap.get("modelf7id"),
                        f7IdMap.get("scenariof7id"), f7IdMap.get("yearf7id"), f7IdMap.get("periodf7id"), f7IdMap.get("currencyf7id"), true);
                // Passes an empty org id set for a whole-tree fill, unlike the overload below,
                // which passes the changed orgs.
                params.setOrgIds(new HashSet<>());
                kd.fi.bcm.business.util.TemplateUtil.fillReportStatus(params, root);
            }
        }
    }

    /** 填充已处置组织标记
     * @param root 组织树根节点
     */
    public void fillDisposedMark(OrgTreeNode root) {
        // The key is fixed, so root is only used the first time this runs in a thread. Later calls
        // reuse that set of disposed org ids.
        Set<Long> disposedOrgIds = (Set<Long>) ThreadCache.get("RLDISPOSEDORGS", () -> getDisposedOrgNumbers(root));
        if (disposedOrgIds.isEmpty()) {
            return;
        }

        String disposedLabel = ResManager.loadKDString("（已处置）",
                "ReportListPlugin_disposed_0", "fi-bcm-formplugin");
        fillDisposedMarkRecursive(root, disposedOrgIds, disposedLabel);
    }
    /** 递归填充组织树节点的已处置标记
     * @param node 当前节点
     * @param disposedOrgIds 已处置组织ID集合
     * @param disposedLabel 已处置标签文本
     */
    public void fillDisposedMarkRecursive(OrgTreeNode node, Set<Long> disposedOrgIds, String disposedLabel) {
        if (node == null) {
            return;
        }
        // The try also wraps the child loop. If this node's id is not numeric (for example
        // "root"), the error is logged and none of its children are marked.
        try {
            Long nodeId = Long.parseLong((String) node.getId());
            if (disposedOrgIds.contains(nodeId)) {
                // 节点已经包含到处置组织范围内，填充已处置标记
                if (!node.getName().endsWith(disposedLabel)) { // 已处置标记显示在组织名称后面
                    node.setName(node.getName() + disposedLabel);
                }

            }

            if (node.getChildren() != null) {
                for (ITreeNode<?> child : node.getChildren()) {
                    // 递归处理子节点
                    if (child instanceof OrgTreeNode) {
                        fillDisposedMarkRecursive((OrgTreeNode) child, disposedOrgIds, disposedLabel);
                    }
                }
            }
        }
        catch (Exception e) {
            log.error(e);
        }

    }

    /**
     * 填充指定组织的报送状态并刷新组织树
     *
     * @param orgId
     */
    private void fillReportStatus(Set<Long> orgId) {
        // An empty or null id set skips both the status update and the refresh.
        if (isShowReportStatus() && org.apache.commons.collections.CollectionUtils.isNotEmpty(orgId)) {
            HashMap<String, Long> f7IdMap = getF7id(null);
            if (f7IdMap != null) {
                String currentTab = getPageCache().get("tabSelected");
                RightVersionTemplateParams params = new RightVersionTemplateParams(f7IdMap.get("modelf7id"),
                        f7IdMap.get("scenariof7id"), f7IdMap.get("yearf7id"), f7IdMap.get("periodf7id"), f7IdMap.get("currencyf7id"), true);
                TreeModel<?> tm = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
                // A missing cached tree or root ends the refresh without changes.
                if (tm == null || tm.getRoot() == null) {
                    return;
                }
                OrgTreeNode root = (OrgTreeNode) tm.getRoot();
                // 更新状态
                params.setOrgIds(orgId);
                Set<String> ids = kd.fi.bcm.business.util.TemplateUtil.fillReportStatus(params, root);
                // The updated root is written back to the cache before any view refresh. Later
                // reads of "cache_treeentity" then see the new statuses.
                cacheRoot("tabpageap_entity", root);

                if ("tabpageap_entity".equals(currentTab)) {
                    Map<String, String> tabMap = getTabMap(currentTab);
                    if (tabMap == null || tabMap.isEmpty()) {
                        return;
                    }

                    if (org.apache.commons.collections.CollectionUtils.isNotEmpty(ids)) {
                        TreeView treeView = (TreeView) getControl(tabMap.get("tree_key"));
                        TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);
                        // The tree is rebuilt to three levels and expanded to two. It is only
                        // redrawn when some node's status actually changed.
                        TreeNode rootTreeNode = treemodel.buildEntryTreeLimitLevel(treeView, 3);
                        expandAllSelected(treemodel, treeView, rootTreeNode, 2);
                        if(ConfigServiceHelper.getBoolParam(this.getModelId(), "isBuildOrgTreeNodeIcon")){
                            this.buildOrgTreeNodeIcon(root,treemodel,rootTreeNode);
                        }
                    }
                } else {
                    // Tabs other than the entity tab are refreshed from their own cached tab info.
                    refreshTabInfo(currentTab);
                }
            }
        }
    }

    /**
     * Depth-first collection of view nodes whose id is in ids. Recursion depth equals tree depth.
     */
    private void findTreeNodeByIds(List<TreeNode> nodes, Set<String> ids, TreeNode treeNode) {
        if (ids.contains(treeNode.getId())) {
            nodes.add(treeNode);
        }
        if (treeNode.getChildren() == null || treeNode.getChildren().isEmpty()) {
            return;
        }
        treeNode.getChildren().forEach(e -> {
            findTreeNodeByIds(nodes, ids, e);
        });
    }

    private boolean isShowReportStatus() {
        // Report status is never shown when the page is opened from report query, even if CM050 is
        // on.
        return !isFromReportQuery() && ConfigServiceHelper.getBoolParam(this.getModelId(), "CM050");
    }

}
