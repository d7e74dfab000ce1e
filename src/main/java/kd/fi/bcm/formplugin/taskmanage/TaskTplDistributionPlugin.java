/*
 * Builds and drives a checkable tree of report templates grouped under their catalogs, or under
 * cycle tables when the cycle flag is on, for picking templates to distribute. On new data it
 * chooses one of three sources: the templates linked to a stage, the model's templates filtered by
 * scenario, or the cycle-table tree when a subclass turns that on. Each build serializes the root
 * into the page cache for keyword search, checks the nodes named in the "rows" parameter, and
 * caches their ids. Template ids are read from the checked nodes, or from those caches when
 * nothing is checked. Checks and searches call refreshBillList, which subclasses fill in.
 */
package kd.fi.bcm.formplugin.taskmanage;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.taskmanage.helper.TaskRecordServiceHelper;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.datatypeutil.DataTypeConvertUtil;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.SearchResult;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;
import kd.fi.bcm.spread.common.TemplateConstant;

/**
 * Subclasses can swap the tree control, turn on the cycle-table tree and fill in refreshBillList;
 * the rest keeps its state in the page cache between requests.
 */
public class TaskTplDistributionPlugin extends AbstractBaseFormPlugin {
    public static final String temCatalog_treeID = "temcatalogtree";
    private static final String ROOT_NODE = "rootNode";
    /**
     * Holds the serialized SearchResult, so the up and down buttons carry on from the last search.
     */
    private static final String CACHE_SEARCH = "cache_search";
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String MODEL = "model";
    private static final String TEMPLATE = "template";
    protected static final String ENTITY = "entity";
    protected static final String ORG_NUMBER = "orgnumber";
    protected static final String RANGE_VALUE = "rangevalue";
    protected static final String VIEW_COMBO = "viewcombo";
    private static final String ORG_IDS = "orgids";
    private static final String GROUP = "group";
    /**
     * Checked ids written at tree build time; the first fallback read in
     * getTemSelectedAndResultList removes this key, so it acts only once.
     */
    private static final String TEMPLATE_IDS = "templeteids";
    /**
     * Same ids as TEMPLATE_IDS, but this key lasts until the user checks or unchecks a tree node.
     */
    private static final String TEMPLATELIST_TEMPLATE_IDS = "templatelist_template_ids";
    protected static final String ISCYCLETABLE = "iscycletable";

    protected boolean isCycletable() {
        // The cast unboxes the field value, so the field must hold a Boolean before this is
        // called.
        return (boolean) this.getValue(ISCYCLETABLE);
    }

    protected void setCycletable(Object iscycletable) {
        this.setValue(ISCYCLETABLE, iscycletable);
    }

    /**
     * 获取模板树组件标识
     */
    protected String getTreeKey() {
        return temCatalog_treeID;
    }

    /**
     * Hook that subclasses override to make setTempalteDate2View build the cycle-table tree.
     */
    protected boolean showCycleTree() {
        return false;
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addListeners();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        long modelid = this.getModelId(); // 模型id
        // The model id is cached as a string even when it is zero; with a zero id no tree is built
        // at all.
        getPageCache().put("KEY_MODEL_ID", String.valueOf(modelid));
        if (modelid != 0) {
            setCycletable((this.getFormCustomParam("iscycletable")));
            // The instanceof test rejects both a missing stageId and one of another type; either
            // case falls back to the full template tree.
            if(this.getFormCustomParam("stageId") instanceof Long) {
                Long stageId = (Long) this.getFormCustomParam("stageId");
                this.getModel().setValue("stage", stageId);
                setTemplateTreeByStage(modelid, stageId, true);
                // In stage mode the flag comes only from the caller's parameter, so the user
                // cannot change it.
                this.getView().setEnable(Boolean.FALSE,"iscycletable");
            }else{
                setTempalteDate2View(modelid, true);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String eKey = ((Control) evt.getSource()).getKey();
        switch (eKey) {
            case "imageup":
                this.searchNext(-1);
                break;
            case "imagedown":
                this.searchNext(1);
                break;
            default:
                break;
        }
    }

    /**
     * 下一条上一条跳转
     * @param step 跳转方向，正数向后，负数向前
     */
    private void searchNext(int step) {
        // The SearchResult keeps its own position, so the cursor can only move after a search has
        // filled the cache.
        IPageCache pageCache = this.getPageCache();
        String searchResultCache = pageCache.get(CACHE_SEARCH);
        if (searchResultCache != null) {
            SearchResult result = (SearchResult) ObjectSerialUtil.deSerializedBytes(searchResultCache);
            TreeNode next = result.next(step);
            TreeView tree = this.getControl(this.getTreeKey());
            // A null from next is reported as already being on the last entry for a forward step,
            // or the first for a backward one.
            if (next == null) {
                if (step > 0)
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "DistributionPlugin_4", FI_BCM_FORMPLUGIN));
                else
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "DistributionPlugin_5", FI_BCM_FORMPLUGIN));
            } else {
                tree.checkNode(next);
                tree.treeNodeClick(next.getParentid(), next.getId());
                // Written back because next moved the position inside the deserialized copy;
                // without it, the next click would start from the old spot.
                pageCache.put(CACHE_SEARCH, ObjectSerialUtil.toByteSerialized(result));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "DistributionPlugin_6", FI_BCM_FORMPLUGIN));
        }

    }

    /**
     * 返回当前选中的模板节点id（不含目录节点）
     *
     * @param entityid 组件标识
     */
    protected List<Long> getTemSelectedAndResultList(String entityid) {
        // Node ids come back as strings; catalog ids are removed below unless the tree shows cycle
        // tables.
        TreeView tree = (TreeView) getControl(entityid);
        List<String> tids = tree.getTreeState().getSelectedNodeId();
        if (tids.isEmpty()) {
            String cache = this.getPageCache().get(TEMPLATE_IDS);
            tids = StringUtils.isNotEmpty(cache) ? SerializationUtils.fromJsonString(cache, List.class) : new ArrayList<>();
            // Removed right after the read, so the preselection from the tree build serves as the
            // fallback once; later calls use the longer-lived list key.
            this.getPageCache().remove(TEMPLATE_IDS);
            if (tids.isEmpty()) {
                cache = this.getPageCache().get(TEMPLATELIST_TEMPLATE_IDS);
                tids = StringUtils.isNotEmpty(cache) ? SerializationUtils.fromJsonString(cache, List.class) : new ArrayList<>();
            }
        }
        if (isCycletable()) {
            // In cycle mode no catalog filtering is done, so every checked id is returned.
            return DataTypeConvertUtil.convert(tids);
        }
        DynamicObjectCollection doc = TaskReportHelper.getTemplatecatalogList(getModelId());
        List<String> clist = new LinkedList<>();
        for (DynamicObject dd : doc) {
            clist.add(dd.getString("id"));
        }
        // For example, checked ids [11, 3] with catalog ids [3] give [11], which is converted to
        // Long.
        tids.removeAll(clist);
        return DataTypeConvertUtil.convert(tids);
    }

    /**
     * 模板树的勾选事件，清除缓存的模板id并刷新列表
     */
    private final TreeNodeCheckListener treeNodeCheckListener = new TreeNodeCheckListener() {
        @Override
        public void treeNodeCheck(TreeNodeCheckEvent evt) {
            // A manual check replaces the preselection, so the cached list ids are dropped before
            // the list is refreshed.
            getPageCache().remove(TEMPLATELIST_TEMPLATE_IDS);
            refreshBillList();
        }
    };

    /**
     * 绑定事件
     */
    private void addListeners() {
        this.addClickListeners("selectorg", "deleteorg", "adddistribution", "deletedistribution", "details", "imageup", "imagedown", "btnok");
        this.addItemClickListeners("toolbarap");
        TreeView tree = this.getControl(this.getTreeKey());
        tree.addTreeNodeCheckListener(treeNodeCheckListener);
        Search se = this.getControl("searchap");
        se.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                String text = event.getText();
                // A null or empty entry shows a hint and skips the search; text made only of
                // spaces gets past this check and is searched after trimming.
                if (text == null || "".equals(text)) {
                    getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                } else {
                    searchTemplate(text.trim());
                }
            }
        });
    }

    /**
     * 根据关键词模糊搜索并定位模板节点
     *
     * @param search 搜索关键词
     */
    private void searchTemplate(String search) {
        TreeView tree = (TreeView) this.getControl(this.getTreeKey());
        String rootNodeCache = this.getPageCache().get(ROOT_NODE);
        // With no cached root, which happens when no tree has been built, the search does nothing.
        if (rootNodeCache != null) {
            TreeNode root = (TreeNode) ObjectSerialUtil.deSerializedBytes(rootNodeCache);
            List<TreeNode> hitNode = new ArrayList<>();
            root.getTreeNodeListByText(hitNode, search, 999);
            SearchResult result = null;
            if (hitNode.size() > 0) {
                result = new SearchResult(hitNode);
                // The first hit is checked at once; later hits are reached through searchNext with
                // the same SearchResult.
                TreeNode next = result.next(1);
                tree.checkNode(next);
                refreshBillList();
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("未找到相关节点，请重新输入名称后搜索。", "DistributionPlugin_3", FI_BCM_FORMPLUGIN));
            }
            // On a miss, null is passed in place of the old result, so the up and down buttons no
            // longer use the earlier search.
            this.getPageCache().put(CACHE_SEARCH, result == null ? null : ObjectSerialUtil.toByteSerialized(result));
        }
    }

    protected void setTempalteDate2View(long modelid, boolean isSelected) {
        if (showCycleTree()) {
            setCycleDate2View(modelid);
            return;
        }
        TreeNode rootview = null;
        DynamicObjectCollection temlist = getTemplateColls(modelid);
        // Catalogs are the branches and templates the leaves under the "0" root parent; the cycle
        // flag is passed through so the helper can handle cycle tables.
        rootview = TaskReportHelper.getTemplateTree(mergeTemplatecatalogList(modelid), temlist, new ArrayList<>(), "0", new TreeNode(), isCycletable());
        // Cached before the tree is cleared and expanded, because searchTemplate reads its nodes
        // from this copy.
        this.getPageCache().put(ROOT_NODE, ObjectSerialUtil.toByteSerialized(rootview));
        TreeView tree = getControl(getTreeKey());
        tree.deleteAllNodes();
        BCMTreeUtils.spreadAllNode(rootview);

        List<String> rows = (List<String>) this.getView().getFormShowParameter().getCustomParam("rows");
        List<TreeNode> selNodes = new ArrayList<>();
        for (DynamicObject dd : temlist) {
            // The "rows" parameter lists template numbers, so the match is done by number and the
            // node is then found by id.
            if (isSelected && rows != null && rows.contains(dd.getString("number"))) {
                TreeNode node = rootview.getTreeNode(dd.getString("id"), 10);
                selNodes.add(node);
            }
        }
        tree.addNode(rootview);
        if (selNodes.size() > 0) {
            tree.checkNodes(selNodes);
            // Both keys get the same ids; see their field comments for how long each one lasts.
            this.getPageCache().put(TEMPLATELIST_TEMPLATE_IDS,
                    SerializationUtils.toJsonString(selNodes.stream().map(selNode -> selNode.getId()).collect(Collectors.toList())));
            this.getPageCache().put(TEMPLATE_IDS,
                    SerializationUtils.toJsonString(selNodes.stream().map(selNode -> selNode.getId()).collect(Collectors.toList())));
        }
        this.getView().updateView(getTreeKey());
    }


    /**
     * Same build as setTempalteDate2View, but the templates come from the stage link records of
     * the given model and stage.
     */
    protected void setTemplateTreeByStage(Long modelId, Long stageId, boolean isSelected) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("stage", "=", stageId);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_distributionstage", "id,template.id,templatenum", filter.toArray());
        Set<Long> tmpIdSet = doc.stream().map(r -> r.getLong("template.id")).collect(Collectors.toSet());
        if(!tmpIdSet.isEmpty()){
            // The stage's template ids are then narrowed by the scenarios passed in
            // "pagememberids".
            List<Long> mulSceneIds = (List<Long>) this.getFormCustomParam("pagememberids");
            tmpIdSet = TaskRecordServiceHelper.filterTemplateByScenario(modelId, mulSceneIds, tmpIdSet);
            QFilter tplFilter = new QFilter("id", "in", tmpIdSet);
            DynamicObjectCollection tplResult = queryTemplate(tplFilter);
            DynamicObjectCollection result = new DynamicObjectCollection();
            // 每个分组只保留一个模板
            Set<Long> groupIds = Sets.newHashSet();
            // The first template seen in each group wins: templates A and B in group 5 and C in
            // group 7 give A and C.
            tplResult.forEach(c -> {
                Long groupId = c.getLong(GROUP);
                if (groupIds.add(groupId))
                    result.add(c);
            });
            TreeNode rootView = TaskReportHelper.getTemplateTree(mergeTemplatecatalogList(modelId), result, new ArrayList<>(), "0", new TreeNode(), isCycletable());
            getPageCache().put(ROOT_NODE, ObjectSerialUtil.toByteSerialized(rootView));
            TreeView tree = getControl(getTreeKey());
            tree.deleteAllNodes();
            BCMTreeUtils.spreadAllNode(rootView);
            List<String> rows = (List<String>) this.getView().getFormShowParameter().getCustomParam("rows");
            List<TreeNode> selNodes = new ArrayList<>();
            if (isSelected) {
                for (DynamicObject dd : result) {
                    if (rows != null && rows.contains(dd.getString("number"))) {
                        TreeNode node = rootView.getTreeNode(dd.getString("id"), 10);
                        selNodes.add(node);
                    }
                }
            }
            tree.addNode(rootView);
            if (selNodes.size() > 0) {
                tree.checkNodes(selNodes);
                this.getPageCache().put(TEMPLATELIST_TEMPLATE_IDS,
                        SerializationUtils.toJsonString(selNodes.stream().map(selNode -> selNode.getId()).collect(Collectors.toList())));
                this.getPageCache().put(TEMPLATE_IDS,
                        SerializationUtils.toJsonString(selNodes.stream().map(selNode -> selNode.getId()).collect(Collectors.toList())));
            }
        }else{
            // With no templates linked to the stage, the tree is cleared and left empty, and no
            // root is cached, so searching then does nothing.
            TreeView tree = getControl(getTreeKey());
            tree.deleteAllNodes();
        }
        this.getView().updateView(getTreeKey());
    }

    /**
     * 获取模板数据
     *
     * @param modelId 模型id
     */
    private DynamicObjectCollection getTemplateColls(long modelId) {
        // The common model filter comes first, then the optional id list, then the scenario
        // filter, and finally one template per group.
        QFilter filter = TemplatePermCrossUtil.getCommonTemplateQfilter(false, modelId, false);

        Object pks = this.getView().getFormShowParameter().getCustomParam("tpks");
        // The "tpks" parameter, when present, limits the query to those template ids.
        if (pks != null) {
            QFilter filter1 = new QFilter("id", "in", pks);
            filter.and(filter1);
        }

        // 按模型等通用条件查询模板
        DynamicObjectCollection queryResult = queryTemplate(filter);

        // 根据场景进行过滤
        Set<Long> tplIdSet = queryResult.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
        List<Long> mulSceneIds = (List<Long>) this.getFormCustomParam("pagememberids");
        tplIdSet = TaskRecordServiceHelper.filterTemplateByScenario(modelId, mulSceneIds, tplIdSet);

        DynamicObjectCollection result = new DynamicObjectCollection();
        Set<Long> groupIds = Sets.newHashSet();
        // A final copy is needed because tplIdSet is reassigned above and the lambda can only use
        // an effectively final variable.
        Set<Long> finalTplIdSet = tplIdSet;
        queryResult.forEach(c -> {
            if (finalTplIdSet.contains(c.getLong("id"))) {
                Long groupId = c.getLong(GROUP);
                if (groupIds.add(groupId))
                    result.add(c);
            }
        });
        // In cycle mode the helper is handed the grouped rows to replace by cycle tables, before
        // they go to the tree.
        if (isCycletable()) {
            TaskReportHelper.replaceByCycletable(modelId, result);
        }
        return result;
    }

    protected DynamicObjectCollection queryTemplate(QFilter filter) {
        return TaskReportHelper.queryTemplate(filter);
    }

    private List<Map<String, String>> mergeTemplatecatalogList(long modelid) {

        DynamicObjectCollection doc;
        // Plain mode reads the catalogs; cycle mode reads the cycle-table list, filtered by the
        // same scenario ids.
        if(!isCycletable()){
            doc = TaskReportHelper.getTemplatecatalogList(modelid);
        } else {
            List<Long> pagememberSceneids = (List<Long>) this.getFormCustomParam("pagememberids");
            doc = TaskReportHelper.getCycleTableList(modelid, null, true, pagememberSceneids);
        }
        List<Map<String, String>> clist = new ArrayList<>();
        for (DynamicObject dd : doc) {
            // 跳转没有长编码的根节点
            if (!("0".equals(dd.getString("parent")) && (dd.getString("longnumber") == null || "".equals(dd.getString("longnumber"))))) {
                Map<String, String> map = new HashMap<>();
                map.put("id", dd.getString("id"));
                map.put("name", dd.getString("name"));
                map.put("parentid", dd.getString("parent"));
                clist.add(map);
            }
        }
        return clist;
    }

    /**
     * Empty here; subclasses reload their list from the checked templates.
     */
    protected void refreshBillList() {
    }

    private void setCycleDate2View(long modelid) {
        TreeNode rootview = getCycleTableTree();
        this.getPageCache().put(ROOT_NODE, ObjectSerialUtil.toByteSerialized(rootview));
        TreeView tree = getControl(getTreeKey());
        tree.deleteAllNodes();
        BCMTreeUtils.spreadAllNode(rootview);
        List<String> rows = (List<String>) this.getView().getFormShowParameter().getCustomParam("rows");
        List<TreeNode> selNodes = new ArrayList<>();
        // Here "rows" holds node ids, not template numbers, and ids with no node in the tree are
        // skipped.
        if (rows != null) {
            for (String e : rows) {
                TreeNode node = rootview.getTreeNode(e, 10);
                if (null != node) {
                    selNodes.add(node);
                }
            }
        }
        tree.addNode(rootview);
        if (selNodes.size() > 0) {
            tree.checkNodes(selNodes);
            // After the check, both id caches are filled, as in the template tree build.
            this.getPageCache().put(TEMPLATELIST_TEMPLATE_IDS,
                    SerializationUtils.toJsonString(selNodes.stream().map(selNode -> selNode.getId()).collect(Collectors.toList())));
            this.getPageCache().put(TEMPLATE_IDS,
                    SerializationUtils.toJsonString(selNodes.stream().map(selNode -> selNode.getId()).collect(Collectors.toList())));
        }
        this.getView().updateView(getTreeKey());
    }

    /**
     * The root's id is found from the row whose parent equals TemplateConstant.ROOT_ID, and
     * setEntryNode hangs the other rows under it.
     */
    private TreeNode getCycleTableTree() {
        final List<Long> pks = (List<Long>) this.getView().getFormShowParameter().getCustomParam("tpks");
        //如果有过滤条件,把根节点塞进去
        if (pks != null) {
            DynamicObjectCollection dyns = TaskReportHelper.getCycleTableList(getModelId(), null, true);
            //找到根节点
            DynamicObject rootDyn = dyns.stream().filter(e -> Objects.equals(0L, e.getLong("parent"))).findFirst().orElseGet(() -> null);
            if (null != rootDyn) {
                // The root id is added to the list taken from the "tpks" parameter itself, so that
                // the filtered query below still returns the root.
                pks.add(rootDyn.getLong("id"));
            }
        }
        // A null list, when no "tpks" is given, is passed straight to the helper.
        DynamicObjectCollection dyns = TaskReportHelper.getCycleTableList(getModelId(), pks, true);
        TreeNode cycleTableTree = new TreeNode();
        //构建树节点
        List<Map<String, String>> treeList = new ArrayList<>(dyns.size());
        for (DynamicObject e : dyns) {
            treeList.add(TemplatePermCrossUtil.getSingeleCataLogMap(e));
            if (TemplateConstant.ROOT_ID.equals(e.getString(TemplateConstant.PARENT))) {
                cycleTableTree.setId(e.getString(TemplateConstant.ID));
                cycleTableTree.setText(e.getString(TemplateConstant.NAME));
            }
        }
        BCMTreeUtils.setEntryNode(cycleTableTree, treeList, cycleTableTree.getId());
        return cycleTableTree;

    }
}
