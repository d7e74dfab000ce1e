package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Sets;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.reportlist.OpenReportListHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.highversion.HighVersionUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.licence.BcmLicenceControl;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.context.ReportListContext;
import kd.fi.bcm.formplugin.report.context.ReportListContextProvider;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage {

    private void initTree(AbstractTreeNode<Object> root, String ces) {
        TreeView treeView = null;
        String treeId = getPageCache().get("treeEntity");
        try {
            treeView = (TreeView) getControl(treeId);
        }
        catch (NullPointerException e) {
            // A tree control that cannot be looked up leaves the page without a tree instead of
            // failing the form.
            return;
        }
        if ("tabpageap_entity".equals(ces)) {
            treeView.setRootVisible(false);
        }
        else {
            getView().setEnable(false, "btn_rpadataimport");
        }
        if (root != null) {

            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<AbstractTreeNode<Object>>(root);

            TreeNode rootTreeNode;
            if ("tabpageap_entity".equals(ces)) {
                rootTreeNode = treemodel.buildEntryTreeLimitLevel(treeView, 3);
            }
            else {
                rootTreeNode = treemodel.buildEntryTree(treeView);
            }
            // With no children the tree is shown but no selection, tab info or tree cache is
            // written.
            if (root.getChildren() == null || root.getChildren().isEmpty()) {
                return;
            }
            TreeNode selectnode = findCacheNode(root, ces, treemodel);
            if ("tabpageap_entity".equals(ces)) {

                // The org chosen here may replace the cached node found above.
                selectnode = TaskReportHelper.getOrgFocusNode(getView(), getModelId(), rootTreeNode, selectnode, "selectorgs");
            }
            // Expands down to the selected node so it is visible before it is focused.
            treemodel.expandSelectNode(treeView, selectnode.getId(), rootTreeNode, 2);
            treeView.focusNode(selectnode);
            // Only on the report list itself, one-key merge is turned off for a leaf org.
            if ("bcm_report_list".equals(getView().getEntityId()) && selectnode.isLeaf()) {
                getView().setEnable(false, "onekeymerge");
            }
            if ("tabpageap_entity".equals(ces)) {
                if (selectnode.isLeaf()) {
                    getView().setEnable(true, "btn_rpadataimport");
                }
                // The third TabInfo value is true when the selected node is the root, which
                // findCacheNode marks with parent id "0"; node ids must parse as longs.
                getPageCache().put("orgTabInfo", SerializationUtils.toJsonString(new TabInfo(Long.parseLong(selectnode.getId()), selectnode.getText(), "0".equals(selectnode.getParentid()) ? true : false)));
                getPageCache().put("entityselectedNodeId", selectnode.getId());
                // The stage tab skips this step and only caches its tree and selection.
                expandAllSelected(treemodel, treeView, rootTreeNode, 2);
                treemodel.ache2page(getPageCache(), "cache_treeentity");
            }
            else if ("tabpageap_template".equals(ces)) {
                expandAllSelected(treemodel, treeView, rootTreeNode, 2);
                treemodel.ache2page(getPageCache(), "cache_treetemplate");
                getPageCache().put("tempTabInfo", SerializationUtils.toJsonString(new TabInfo(Long.parseLong(selectnode.getId()), selectnode.getText(), "0".equals(selectnode.getParentid()) ? true : false)));
            }
            else if ("tabpageap_cycletables".equals(ces)) {
                expandAllSelected(treemodel, treeView, rootTreeNode, 2);
                treemodel.ache2page(getPageCache(), "cache_treecycletables");
                getPageCache().put("ctTabInfo", SerializationUtils.toJsonString(new TabInfo(Long.parseLong(selectnode.getId()), selectnode.getText(), "0".equals(selectnode.getParentid()) ? true : false)));
            }
            else if ("tabpageap_stage".equals(ces)) {
                treemodel.ache2page(getPageCache(), "cache_treestage");
                getPageCache().put("stageselectedNodeId", selectnode.getId());
                getPageCache().put("stageTabInfo", SerializationUtils.toJsonString(new TabInfo(Long.parseLong(selectnode.getId()), selectnode.getText(), "0".equals(selectnode.getParentid()) ? true : false)));
            }
            // Status icons are drawn only when the model parameter turns them on.
            if (ConfigServiceHelper.getBoolParam(getModelId(), "isBuildOrgTreeNodeIcon")) {
                buildOrgTreeNodeIcon(root, treemodel, rootTreeNode);
            }
        }
    }

    private void buildOrgTreeNodeIcon(AbstractTreeNode<Object> root, TreeModel<AbstractTreeNode<Object>> treemodel, TreeNode rootTreeNode) {
        // Icons are built only for org trees; other roots return unchanged.
        if (!(root instanceof OrgTreeNode)) {
            return;
        }
        Map<String, TreeNode> treeNodeMap = new HashMap<>();
        convertToMap(rootTreeNode, treeNodeMap);

        // Leaves and inner nodes are taken only if they were actually rendered; on the entity tab
        // the view is cut at three levels, so deeper members get no icon and are not queried.
        List<AbstractTreeNode<Object>> detailNodes = treemodel.seekAllChildren(root.getId(),
                n -> CollectionUtils.isEmpty(n.getChildren()) && Objects.nonNull(treeNodeMap.get(n.getId())));
        List<AbstractTreeNode<Object>> notDetailNodes = treemodel.seekAllChildren(root.getId(),
                n -> !CollectionUtils.isEmpty(n.getChildren()) && Objects.nonNull(treeNodeMap.get(n.getId())));

        Set<Long> detailIds = detailNodes.stream().map(d -> Long.valueOf(d.getId())).collect(Collectors.toSet());
        Set<Long> notDetailIds = notDetailNodes.stream().map(d -> Long.valueOf(d.getId())).collect(Collectors.toSet());

        ReportListContextProvider provider = new ReportListContextProvider(this, false);
        ReportListContext context = provider.getReportListContext(this, false);
        // Without a scenario, year and period context there is nothing to query, so no icons are
        // set.
        if (context == null) {
            return;
        }

        // Statuses come in one batch per node group, all for the same scenario, year and period.
        Map<Long, McStatus> notDetailIdsStatus = McStatus.batchGetMcStatus(getModelId(), notDetailIds, context.getScenarioDy().getLong("id"), context.getYearDy().getLong("id"), context.getPeriodDy().getLong("id"));
        Map<Long, McStatus> detailIdsStatus = McStatus.batchGetMcStatus(getModelId(), detailIds, context.getScenarioDy().getLong("id"), context.getYearDy().getLong("id"), context.getPeriodDy().getLong("id"));

        DynamicObject currencyF7model = (DynamicObject) getModel().getValue("currency");
        String currencyNum = currencyF7model.getString("number");

        HashSet<Long> orgrange = Sets.newHashSet(notDetailIds);
        orgrange.addAll(detailIds);
        Map<Long, DynamicObject> org_curr = OrgCurrencyServiceHelper.getOrgDefaultCurrencys(context.modelId, orgrange);
        Map<Long, DynamicObject> org_ParentCurr = OrgCurrencyServiceHelper.getOrgParentCurrencys(context.modelId, orgrange);
        for (AbstractTreeNode<Object> notDetailNode : notDetailNodes) {
            McStatus status = notDetailIdsStatus.get(Long.valueOf(notDetailNode.getId()));
            if (status == null) {
                continue;
            }
            if (org_curr.get(Long.valueOf(notDetailNode.getId())) == null) {
                continue;
            }
            String orgCurrencyNum = org_curr.get(Long.valueOf(notDetailNode.getId())).getString("number");
            // For "DC", "EC" or the org's own default currency the main flow status decides the
            // icon; any other currency is judged by the parent-currency flow instead.
            if ("DC".equals(currencyNum) || "EC".equals(currencyNum) || currencyNum.equals(orgCurrencyNum)) {
                if (status.getFlow().isSubmit()) {
                    TreeNode treeNode = treeNodeMap.get(notDetailNode.getId());
                    setTreeIcon(treeNode, "kdfont kdfont-tongguo3", "/icons/pc/state/hbbb_ywc_14_14.png");
                }
            } else {
                DynamicObject pcDy = org_ParentCurr.get(Long.valueOf(notDetailNode.getId()));
                if (pcDy == null) {
                    continue;
                }
                TreeNode treeNode = treeNodeMap.get(notDetailNode.getId());
                // A currency that matches neither the org's currency nor its parent currency
                // clears any existing icon rather than leaving a stale one.
                if (!currencyNum.equals(pcDy.getString("number"))) {
                    treeNode.setIcon(null);
                    continue;
                }
                if (status.getPcFlow().isSubmit()) {
                    setTreeIcon(treeNode, "kdfont kdfont-tongguo3", "/icons/pc/state/hbbb_ywc_14_14.png");
                    continue;
                }
            }
        }
        for (AbstractTreeNode<Object> notDetailNode : notDetailNodes) {
            McStatus status = detailIdsStatus.get(Long.valueOf(notDetailNode.getId()));
            if (status == null) {
                continue;
            }
            if (notDetailNode.getParent() == null) {
                continue;
            }
            TreeNode treeNode = treeNodeMap.get(notDetailNode.getParent().getId());
            if (StringUtils.isNotEmpty(treeNode.getIcon())) {
                setTreeIcon(treeNode, "kdfont kdfont-liebiaozhuangtailan", "/icons/pc/state/hbbb_s_6_6.png");
            }
        }
        // Runs after the non-detail pass on purpose: a leaf whose parent already shows an icon
        // gets the smaller status mark, otherwise the full check icon, so parent icons must be set
        // first.
        for (AbstractTreeNode<Object> detailNode : detailNodes) {
            McStatus status = detailIdsStatus.get(Long.valueOf(detailNode.getId()));
            if (status == null) {
                continue;
            }
            DynamicObject cyDy = org_curr.get(Long.valueOf(detailNode.getId()));
            if (cyDy == null) {
                continue;
            }
            String orgCurrencyNum = cyDy.getString("number");
            TreeNode parentNode = treeNodeMap.get(detailNode.getParent().getId());
            TreeNode detailTreeNode = treeNodeMap.get(detailNode.getId());
            if ("DC".equals(currencyNum) || "EC".equals(currencyNum) || currencyNum.equals(orgCurrencyNum)) {
                if (status.getFlow().isSubmit()) {
                    if (Objects.nonNull(detailNode.getParent()) && StringUtils.isNotEmpty(parentNode.getIcon())) {
                        setTreeIcon(detailTreeNode, "kdfont kdfont-liebiaozhuangtailan", "/icons/pc/state/hbbb_s_6_6.png");
                    } else {
                        setTreeIcon(detailTreeNode, "kdfont kdfont-tongguo3", "/icons/pc/state/hbbb_ywc_14_14.png");
                    }
                }
            } else {
                DynamicObject pcDy = org_ParentCurr.get(Long.valueOf(detailNode.getId()));
                if (pcDy == null) {
                    continue;
                }
                if (!currencyNum.equals(pcDy.getString("number"))) {
                    detailTreeNode.setIcon(null);
                    continue;
                }
                if (status.getPcFlow().isSubmit()) {
                    if (Objects.nonNull(detailNode.getParent()) && StringUtils.isNotEmpty(parentNode.getIcon())) {
                        setTreeIcon(detailTreeNode, "kdfont kdfont-liebiaozhuangtailan", "/icons/pc/state/hbbb_s_6_6.png");
                    } else {
                        setTreeIcon(detailTreeNode, "kdfont kdfont-tongguo3", "/icons/pc/state/hbbb_ywc_14_14.png");
                    }
                    continue;
                }
            }
        }
    }

    /**
     * Walks the rendered tree depth-first and indexes every node by id; a repeated id keeps the
     * node visited last.
     */
    private void convertToMap(TreeNode rootTreeNode, Map<String, TreeNode> nodeMap) {
        nodeMap.put(rootTreeNode.getId(), rootTreeNode);
        if (!CollectionUtils.isEmpty(rootTreeNode.getChildren())) {
            for (TreeNode child : rootTreeNode.getChildren()) {
                convertToMap(child, nodeMap);
            }
        }
    }

    private static void setTreeIcon(TreeNode treeNode, String path, String highVerPath) {
        // Older licence levels take a font class, newer ones an image path.
        if (BcmLicenceControl.lessThan602()) {
            treeNode.setIcon(path);
        } else {
            // setImg is looked up reflectively so the class still loads on platforms without it
            HighVersionUtil.doHighVersion(() -> {
                try {
                    Class<?> clazz = Class.forName("kd.bos.entity.tree.TreeNode");
                    Method method = clazz.getDeclaredMethod("setImg", String.class);
                    method.invoke(treeNode, highVerPath);
                } catch (Exception e) {
                    // A failed reflective call is only logged; the node keeps whatever icon it
                    // had.
                    log.error(e);
                }
            });
        }
    }

    /**
     * Resolves the node to select for the given tab from form parameters, page cache or saved user
     * choice, falling back to the root or its first child.
     */
    private TreeNode findCacheNode(AbstractTreeNode<Object> root, String ces, TreeModel<AbstractTreeNode<Object>> treemodel) {
        String selectnode = null;
        TreeNode returnNode;
        if ("tabpageap_entity".equals(ces)) {
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            if (!(customParams.get("lefttreetype") != null && customParams.get("entity") != null)) {
                selectnode = GuidePageUtils.getUserSelectOrg(getView(), getUserId(), getModelId(), isCsl(), false);
            } else {
                long orgId = OpenReportListHelper.getIdFromParams("entity", customParams);
                long modelId = getModelId();
                // An org passed in the form parameters is used only if it exists in this model and
                // the user has some permission on it; otherwise the selection stays null and falls
                // back below.
                if (MemberReader.findEntityMemberById(Long.valueOf(modelId), Long.valueOf(orgId)) != IDNumberTreeNode.NotFoundTreeNode && getOrgMemberPerm(orgId + "").intValue() != PermEnum.NOPERM.getValue()) {
                    selectnode = orgId + "";
                }
            }
            if (getPageCache().get("selectorgs") != null) {
                List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
                // The last entry is the most recent click, because treeNodeClick moves each
                // clicked id to the end of this list; a cached list overrides the saved or
                // passed-in org.
                selectnode = selects.get(selects.size() - 1);
            } else {
                List<String> selectnodes = new ArrayList<>();
                selectnodes.add(selectnode);
                // Seeds the history with the first selection, which may be null when no org was
                // resolved above.
                getPageCache().put("selectorgs", ObjectSerialUtil.toByteSerialized(selectnodes));
            }
        } else if ("tabpageap_template".equals(ces)) {
            selectnode = OpenReportListHelper.getTemplateselectedNodeId(getView());
        } else if ("tabpageap_cycletables".equals(ces)) {
            selectnode = getPageCache().get("ctselectedNodeId");
        } else if ("tabpageap_stage".equals(ces)) {
            selectnode = getPageCache().get("stageselectedNodeId");
        }
        // With nothing selected, or the root selected, the entity tab and the stage view open on
        // the root's first child; other tabs select the root itself, marked by parent id "0".
        if (selectnode == null || selectnode.equals(root.getId())) {
            if (root.getChildren() != null && !root.getChildren().isEmpty() && "tabpageap_entity".equals(ces)) {
                AbstractTreeNode<Object> firstTreeNode = (AbstractTreeNode<Object>) root.getChildren().get(0);
                returnNode = new TreeNode(firstTreeNode.getParent().getId(), firstTreeNode.getId(), firstTreeNode.getName());
            }else if(isStageView() && root.getChildren() != null && !root.getChildren().isEmpty()){
                AbstractTreeNode<Object> firstTreeNode = (AbstractTreeNode<Object>) root.getChildren().get(0);
                returnNode = new TreeNode(firstTreeNode.getParent().getId(),firstTreeNode.getId(),firstTreeNode.getName());
            }else{
                returnNode = new TreeNode("0", root.getId(), root.getName());
            }
        } else {
            Queue<ITreeNode<Object>> queue = new LinkedList<>();
            queue.add(root);
            while (!queue.isEmpty()) {
                ITreeNode<Object> node = queue.poll();
                List<ITreeNode<Object>> children = node.getChildren();

                if (node.getId().equals(selectnode)) {
                    boolean isleaf = (children == null || children.isEmpty());
                    // The root id was handled in the branch above, so a match here lies below the
                    // root and has a parent.
                    TreeNode result = new TreeNode(node.getParent().getId(), node.getId(), node.getName());
                    result.setLeaf(isleaf);
                    return result;
                } else if (children != null && !children.isEmpty()) {
                    for (ITreeNode<Object> child : children) {
                        queue.add(child);
                    }
                }
            }
            // On non-entity tabs a selection that is no longer in the tree is reset to the root
            // id, so the next load does not search for it again.
            if (!"tabpageap_entity".equals(ces))
                getPageCache().put(getSelectedNodeIDKey(), root.getId());
            returnNode = new TreeNode("0", root.getId(), root.getName());
        }
        return returnNode;
    }

    private void expandAllSelected(TreeModel<AbstractTreeNode<Object>> treemodel, TreeView treeView, TreeNode rootTreeNode, int level) {
        // Re-expands every org selected in this page session, oldest first, so earlier choices
        // stay open.
        if ("treeview_entity".equals(treeView.getKey()) && getPageCache().get("selectorgs") != null) {
            List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));

            if (treemodel.getRoot() instanceof OrgTreeNode) {
                for (String nodeid : selects) {
                    treemodel.expandSelectNode(treeView, nodeid, rootTreeNode, level);
                }
            }

        } else if (("treeview_template".equals(treeView.getKey()) && getPageCache().get("templateselectedNodeId") != null) || ("treeview_cycletables".equals(treeView.getKey()) && getPageCache().get("ctselectedNodeId") != null)) {

            // The node is looked up by the key from getSelectedNodeIDKey, which may differ from
            // the key that the condition above checked.
            AbstractTreeNode<Object> treeNode = (AbstractTreeNode<Object>) treemodel.searchByNodeId(getPageCache().get(getSelectedNodeIDKey()));
            if (treeNode instanceof TemplateTreeNode) {
                TemplateTreeNode tmplnode = (TemplateTreeNode) treeNode;

                AbstractTreeNode<Object> rootObj = (AbstractTreeNode<Object>) treemodel.getRoot();
                if (rootObj instanceof TemplateTreeNode) {
                    TemplateTreeNode root = (TemplateTreeNode) rootObj;

                    if (tmplnode != null && tmplnode.getId() != null && !tmplnode.getId().equals(root.getId())) {

                        String parentid = tmplnode.getParent().getId();
                        // Expands each ancestor of the selected template up to, but not including,
                        // the root.
                        while (!parentid.equals(root.getId())) {
                            treeView.expand(parentid);
                            tmplnode = (TemplateTreeNode) tmplnode.getParent();

                            parentid = tmplnode.getParent().getId();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent arg0) {
        String selectedNodeId = (String) arg0.getNodeId();
        treeNodeClick(selectedNodeId);
    }

    private void treeNodeClick(String selectedNodeId) {
        if (org.apache.commons.lang3.StringUtils.isEmpty(selectedNodeId)) {
            // A filter that matches no rows, so an empty click clears the list.
            doRefreshBillList(new QFilter("1", "=", 0));
            return;
        }
        String treeviewId = getPageCache().get("treeEntity");
        // Without member permission the list is emptied and a tip shown; the rest of the click
        // handling still runs.
        if ("treeview_entity".equals(treeviewId) && getOrgMemberPerm(selectedNodeId).intValue() == PermEnum.NOPERM.getValue()) {
            doRefreshBillList(new QFilter("1", "=", 0));
            getView().showTipNotification(
                    ResManager.loadKDString("您没有当前操作对应的成员权限，请重新选择。", "ReportListPlugin_6", "fi-bcm-formplugin",
                            new Object[0]));
        }
        if ("treeview_entity".equals(treeviewId)) {
            TreeModel<AbstractTreeNode<Object>> orgTreeModel = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");

            List<String> selectnodes = new ArrayList<>();
            if (getPageCache().get("selectorgs") != null) {
                selectnodes = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
            }
            // Removing before adding keeps the list free of duplicates and ordered by recency,
            // newest last.
            selectnodes.remove(selectedNodeId);
            selectnodes.add(selectedNodeId);
            // The history is saved before the tree-model check, so the click is remembered even
            // when no cached org tree exists.
            getPageCache().put("selectorgs", ObjectSerialUtil.toByteSerialized(selectnodes));

            if (orgTreeModel == null) {
                return;
            }

            OrgTreeNode orgNode = (OrgTreeNode) orgTreeModel.searchByNodeId(selectedNodeId);

            // A node missing from the cached model or the root resets all labels; processing
            // continues with that node.
            if (orgNode == null || orgNode.getParent() == null) {
                setAllLabelZero();

            }

            // Stores the choice per user and model, which GuidePageUtils.getUserSelectOrg can
            // return on a later opening.
            UserSelectServiceHelper.setEntity(getUserId(), getModelId(), selectedNodeId);

            String identification = this.getView().getEntityId();

            setBtnVisableBySelectOrg(orgNode, identification);

            getPageCache().put("entityselectedNodeId", selectedNodeId);

            setOrgCommitArchiveEnable();
        } else if ("treeview_template".equals(treeviewId)) {
            getPageCache().put("templateselectedNodeId", selectedNodeId);
        } else if ("treeview_cycletables".equals(treeviewId)) {
            getPageCache().put("ctselectedNodeId", selectedNodeId);
        } else if ("treeview_stage".equals(treeviewId)) {
            getPageCache().put("stageselectedNodeId", selectedNodeId);
        }
        // Runs after the selected id is cached for the active tree, so the refresh below reads the
        // new selection.
        treeNodeClickCache(selectedNodeId, treeviewId);
        refreshTreeAndBillList(getF7id(null));
    }

}
