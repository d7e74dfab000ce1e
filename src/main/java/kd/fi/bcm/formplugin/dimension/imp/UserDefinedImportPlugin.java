/*
 * Imports members into a user-defined dimension from a chosen base-data source. The left tree
 * holds the source's group hierarchy, the bill list shows that source's records, and the right
 * tree holds the dimension's member tree that records and groups are moved into. State between
 * events lives in the page cache, including "presource", "leftClickNodeId", "rightCurrentNode",
 * "dimensionID", "modelID", "membermodel" and "modelNum". Changing the source property rebuilds
 * the left tree and re-points the list at the new entity. Toolbar clicks move nodes between the
 * trees or trigger the batch save, after which afterSaveBatch creates the new members on the OLAP
 * side.
 */
package kd.fi.bcm.formplugin.dimension.imp;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListGridView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.vo.BaseDataSource;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Form plugin that listens to both trees, the bill list's filter and pager events, and list row
 * clicks on top of the shared dimension import behaviour of its base class.
 */
@SdkDeprecated
public class UserDefinedImportPlugin extends DimensionImportBasePlugin implements TreeNodeClickListener, PagerClickListener {

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = getBillList();
        // Only sets the default source when none is cached, so a source already stored by
        // propertyChanged is kept.
        if(getPageCache().get("presource") == null){
            getPageCache().put("presource", "bd_customer");
        }
        // The list is bound to the cached source entity only when it has no form id yet.
        if(StringUtils.isEmpty (billList.getBillFormId()) ){
            setBillListFormId();
        }
        getView().setVisible(false, "searchflex");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = getBillList();
        TreeView treeleft  = this.getView().getControl( "treeleft");
        treeleft.addTreeNodeClickListener( this);

        // The filter and pager handlers are registered as method references, while row clicks go
        // to this plugin's own listRowClick and listRowDoubleClick overrides.
        billList.addSetFilterListener(this::setFilter);
        billList.addPagerClickListener(this::pagerClick);
        billList.addListRowClickListener(this);
        billList.addListRowDoubleClickListener(this);
    }

    protected QFilter[] getRightFilter(String modelId) {
        // Both model and dimension ids come from the cache as strings and are converted with
        // LongUtil.toLong before filtering.
        QFilter fmodel = new QFilter("model", "=", LongUtil.toLong(modelId));
        QFilter userdefinemodel = new QFilter("dimension", "=", LongUtil.toLong(getPageCache().get("dimensionID")));
        return new QFilter[]{fmodel, userdefinemodel};
    }

    @Override
    public void pagerClick(PagerClickEvent pagerClickEvent) {
        BillList billList = getBillList();
        // The list is re-pointed only when its form id is empty or differs from the cached source.
        // The entry entity descriptors from the previous entity are cleared before the entity id
        // is switched.
        if(StringUtils.isEmpty(billList.getBillFormId()) || !billList.getBillFormId().equals(getCacheSource())){
            billList.setBillFormId(getCacheSource());
            billList.getContext().getEntryEntityDtos().clear();
            billList.setEntityId(getCacheSource());
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        // Appends the base class's filters to the list query; when getFilters returns an empty
        // list the query is left unchanged.
        List<QFilter> filters = getFilters();
        if(filters.size()>0){
            qFilters.addAll(filters);
        }
    }

    public void treeNodeClick(TreeNodeEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        String clickNodeId = (String) evt.getNodeId();

        // A left-tree click stores the group id so the list refresh can filter by it. Any other
        // tree key is handled as a click on the right tree.
        if(StringUtil.equals(key, "treeleft")){
            BillList billList = getBillList();
            getPageCache().put("leftClickNodeId", clickNodeId);
            setBillListFormId();
            billList.refresh();
        }else {
            //如果右边树的点击节点是自定义维度序号，则不允许选择。
            Long parent = Long.valueOf(clickNodeId);
            String nodeId = getPageCache().get("rightCurrentNode");
            // 为空时，先装载树
            if (nodeId == null) {
                super.treeNodeClick(evt);
                return;
            }
            // Matches when the clicked member is itself a sequence member or is a direct child of
            // one.
            boolean exists = QueryServiceHelper.exists("bcm_userdefinedmembertree", new QFilter[]{new QFilter("id", "=", parent).and(new QFilter("isseq", "=", true).or(new QFilter("parent.isseq", "=", true)))});
            if (exists) {
                getView().showTipNotification(ResManager.loadKDString("自定义维度序号不允许导入。",
                        "UserDefinedImportPlugin_0", "fi-bcm-formplugin", new Object[0]));
                TreeView treeright = this.getView().getControl("treeright");
                // Puts focus back on the node that was current before the rejected click; a parent
                // id of 0 marks a root, which is rebuilt with a null parent id.
                DynamicObject query = QueryServiceHelper.queryOne("bcm_userdefinedmembertree", "id, name, parent", new QFilter[]{new QFilter("id", "=", Long.valueOf(nodeId))});
                if (query.getLong("parent") != 0) {
                    treeright.focusNode(new TreeNode(query.getString("parent"), query.getString("id"), query.getString("name")));
                } else {
                    treeright.focusNode(new TreeNode(null, query.getString("id"), query.getString("name")));
                }
            } else {
                super.treeNodeClick(evt);
            }
        }

    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The old group selection is dropped so that the previous source's group id does not
        // filter the new source's records.
        getPageCache().remove("leftClickNodeId");
        // Uses the entity number of the matching source definition when there is one, otherwise
        // the raw value of the "source" field.
        BaseDataSource source = getSourceByIndex();
        if(source != null){
            getPageCache().put("presource", source.getEntityNum());
        }else {
            getPageCache().put("presource", (String)getModel().getValue("source"));
        }
        initLeftTree();
        setBillListFormId();
        BillList billList = getBillList();
        billList.clearSelection();
        // The refresh is guarded because a source entity without the fields the list needs fails
        // here. The error is logged and reported instead of breaking the form.
        try {
            billList.refresh();
        }catch (Exception ex){
            log.error(ThrowableHelper.toString(ex));
            getView()
                    .showErrorNotification(ResManager.loadKDString("来源基础资料缺失必要字段，请确认。",
                            "UserDefinedImportPlugin_10", "fi-bcm-formplugin", new Object[0]));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The source combo options are filled before the base class runs its own new-data setup.
        setComboList();
        super.afterCreateNewData(e);
    }

    // 初始化左树
    protected void initLeftTree() {
        TreeView treeleft = this.getView().getControl("treeleft");
        // Existing nodes are removed first so that switching sources does not mix two hierarchies.
        treeleft.deleteAllNodes();

        TreeNode rootleft = getLeftRoot();
        if (rootleft == null) {
            return;
        }
        // With isAll set to true the whole group hierarchy is loaded recursively before the root
        // is cached. The cached root is what the "allchoose" and "allclear" labels later act on.
        expandleftNextLevel(rootleft, true);
        cacheLeftRoot(rootleft);

        treeleft.addNode(rootleft);

        treeleft.expand(rootleft.getId());

        getView().updateView("treeleft");
    }

    /**
     * Builds a synthetic "all" root with id "0". Because the first expandleftNextLevel query
     * filters on parent.id = 0, it returns the top-level groups.
     */
    protected TreeNode getLeftRoot(){
        TreeNode rootleft = new TreeNode();
        rootleft.setId("0");
        rootleft.setText(ResManager.loadKDString("全部",
                "UserDefinedImportPlugin_1", "fi-bcm-formplugin", new Object[0]));

        Map<String, String> data = new HashMap<>();
        data.put("isNew", "1");
        data.put("name", ResManager.loadKDString("全部",
                "UserDefinedImportPlugin_1", "fi-bcm-formplugin", new Object[0]));
        data.put("simplename", ResManager.loadKDString("全部",
                "UserDefinedImportPlugin_1", "fi-bcm-formplugin", new Object[0]));
        data.put("number", "all");
        data.put("id", "0");

        rootleft.setData(data);

        return rootleft;
    }


    protected void expandleftNextLevel(TreeNode parentNode, boolean isAll){
        // Without a source, or with a source that has no group entity, the tree keeps only its
        // root.
        if (getSourceByIndex() == null || StringUtils.isEmpty(getSourceByIndex().getGroupEntityNum())) {
            return;
        }
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("parent.id", "=", LongUtil.toLong(parentNode.getId()));

        // One query per expanded node: a hierarchy with five non-leaf groups under the root costs
        // six loads when isAll is true.
        DynamicObject[] dys = BusinessDataServiceHelper.load(getSourceByIndex().getGroupEntityNum(),
                getLeftSelectProperties(), qfBuilder.toArray());

        for (DynamicObject dy : dys) {
            TreeNode orgLeft = new TreeNode();
            orgLeft.setId(dy.getString("id"));
            orgLeft.setText(dy.getString("number") + " " + dy.getString("name"));
            // The child keeps a parent id of "0" when the loaded record has no parent; otherwise
            // it takes the id of the node it is being added under.
            orgLeft.setParentid(dy.getString("parent.id") == null ? "0" : parentNode.getId());
            Map<String, String> data = new HashMap<>();
            data.put("isNew", "1");
            data.put("name", dy.getString("name"));
            data.put("number", dy.getString("number"));
            data.put("id", dy.getString("id"));
            orgLeft.setData(data);

            // Groups of assistant data sources are never descended. For other sources, a non-leaf
            // group that is not loaded recursively gets an empty children list, which marks it as
            // expandable without loading its children.
            if (!DimensionImportHelper.isAssistantData(getSourceByIndex().getEntityNum()) && !dy.getBoolean("isleaf")) {
                if (isAll) {
                    expandleftNextLevel(orgLeft, true);
                } else {
                    List<TreeNode> tt = new ArrayList<>();
                    orgLeft.setChildren(tt);
                }
            }

            parentNode.addChild(orgLeft);
        }
    }

    /**
     * Must include parent and isleaf, because expandleftNextLevel reads both from each loaded
     * group.
     */
    private String getLeftSelectProperties() {
        return "id,name,number,parent,isleaf";
    }

    /**
     * Field list for loading right-tree members, covering tree position, storage type and share
     * flag.
     */
    private String getRightSelectProperties() {
        return "id,name,number,member,parent,dseq,level,longnumber,storageType,share,isleaf";
    }

    protected TreeNode getRightRoot() {
        TreeNode rootRight = new TreeNode();
        String membermodel = getPageCache().get("membermodel");
        String modelId = getPageCache().get("modelID");
        String dimensionId = getPageCache().get("dimensionID");

        // The right root is the level-1 member of the cached dimension and model. It is read from
        // the entity named in the "membermodel" cache entry.
        QFilter fnumber = new QFilter("dimension.id", "=", LongUtil.toLong(dimensionId));
        QFilter fmodel = new QFilter("model", "=", LongUtil.toLong(modelId));
        QFilter flevel = new QFilter("level", "=", 1);

        QFilter[] filters = new QFilter[]{fnumber, fmodel, flevel};
        DynamicObject rightRootDy = BusinessDataServiceHelper.loadSingle(membermodel, getRightSelectProperties(), filters);

        String rightRootId = rightRootDy.getString("id");
        String name = rightRootDy.getString("name");

        rootRight.setId(rightRootId);
        rootRight.setText(rightRootDy.getString("number") + " " + name);
        // The whole loaded member object is attached as the node's data, not a string map as on
        // the left tree.
        rootRight.setData(rightRootDy);

        return rootRight;
    }

    public void click(EventObject evt) {
        Control btn = (Control)evt.getSource();
        String opkey = btn.getKey();
        // Permission is checked against the key of every clicked control before any action runs.
        checkPerm(opkey);

        if(evt.getSource() instanceof Button){
            String key = ((Button) btn).getKey();
            TreeView treeView = this.getView().getControl("treeright");
            // Both the single and the "all" move buttons go through goRight, which receives the
            // key to tell them apart.
            if ("btngo".equals(key) || "btnallgo".equals(key)) {
                goRight(key);
            } else if ("btnback".equals(((Button) evt.getSource()).getKey())){
                // 检测是否有选择右树节点
                String rightFocusId = getPageCache().get("rightCurrentNode");
                if (StringUtils.isEmpty(rightFocusId)) {
                    getView().showTipNotification(ResManager.loadKDString("请选择右树节点。",
                            "UserDefinedImportPlugin_2", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // 根节点不可移除
                TreeNode rightRoot = getCacheRightRoot();
                if (rightFocusId.equals(rightRoot.getId())) {
                    getView().showTipNotification(ResManager.loadKDString("不可移除根节点。",
                            "UserDefinedImportPlugin_7", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // 获取右树当前节点
                TreeNode rightFocusNode = rightRoot.getTreeNode(rightFocusId, 10);
                // 共享节点不予移除
                if (isShareNode(rightFocusNode)) {
                    getView().showTipNotification(ResManager.loadKDString("不可直接移除共享节点。",
                            "UserDefinedImportPlugin_8", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // Set only on the revert path, so that the revert message is shown after the
                // caches are saved.
                boolean hasSkip = false;
                Map<String, String> cache = getCacheRightIds();
                // 新增节点，直接移除
                if (isNewNode(rightFocusNode)) {
                    // deleteChildNode returns the parent. An emptied children list is set to null
                    // so that the parent is shown as a leaf.
                    TreeNode parentNode = rightRoot.deleteChildNode(rightFocusId);
                    removeRightCache(cache, rightFocusNode);
                    treeView.deleteNode(rightFocusId);
                    if (parentNode.getChildren() == null || parentNode.getChildren().size() == 0) {
                        parentNode.setChildren(null);
                    }
                    // Copies of the removed node that exist elsewhere in the right tree as shared
                    // nodes are removed as well.
                    removeShareNodes(rightRoot, rightFocusNode, cache);
                    treeView.focusNode(parentNode);
                    // Moves the current right-tree selection to the parent, so the removed id is
                    // no longer the current node.
                    treeView.treeNodeClick(null, parentNode.getId());
                    treeView.updateNode(parentNode);
                    treeView.expand(parentNode.getId());
                }
                // 非新增节点，回退。本身节点和共享节点，给移除，清理缓存
                else {
                    nodeBack(rightRoot, rightFocusNode, cache, false);
                    rightFocusNode.setExpend(true);
                    treeView.updateNode(rightFocusNode);
                    treeView.expand(rightFocusId);
                    treeView.focusNode(rightFocusNode);
                    hasSkip = true;
                }
                // Both branches change the cached tree and id map, so both are written back before
                // any return.
                cacheRightRoot(rightRoot);
                cacheRightIds(cache);
                if (hasSkip) {
                    getView().showTipNotification(getBackSlipMsg());
                    return;
                }
            } else if("btnallback".equals(((Button) evt.getSource()).getKey())){
                allback();
            }
        }
        if(evt.getSource() instanceof Label){
            // Checking the cached root checks the whole loaded left hierarchy.
            if("allchoose".equals( ((Label)evt.getSource()).getKey())){
                TreeNode leftRoot = getCacheLeftRoot();
                if(leftRoot == null){
                    return;
                }
                TreeView treeleft  = this.getView().getControl( "treeleft");
                treeleft.checkNode(leftRoot);
            }else if("allclear".equals( ((Label)evt.getSource()).getKey())) {
                TreeNode leftRoot = getCacheLeftRoot();
                if(leftRoot == null){
                    return;
                }
                TreeView treeleft = this.getView().getControl("treeleft");
                allClear(leftRoot, treeleft);
            }else if("allexpand".equals( ((Label)evt.getSource()).getKey())){
                spreadAll();
            }else {
                collapseAll();
            }
        }

        // Confirm and cancel are tested for every clicked control, whatever its type, after the
        // button and label handling.
        if ("baritemconfirm".equals(((Control) evt.getSource()).getKey())) {
            batchSaveDim();
        } else if ("baritemcancel".equals(((Control) evt.getSource()).getKey())) {
            getView().close();
        }

    }

    @Override
    protected String getTreeModelType() {
        // Entity holding the dimension's member tree; it is also queried directly for the
        // sequence-member check.
        return "bcm_userdefinedmembertree";
    }

    @Override
    protected String getModelType() {
        // Entity holding the user-defined base members.
        return "bcm_userdefinedmember";
    }

    @Override
    protected void afterSave(DynamicObject basemem, DynamicObject treeMem,
                             int newIndex, String parentNumber) throws KDBizException {
        try {
            String longnumber = treeMem.getString("longnumber");
            // The dimension number is the first "!"-separated segment of the long number, so
            // "UD1!A!B" gives "UD1".
            String dimensionNum = longnumber.split("!")[0];
            OlapServiceHelper.createMember(getPageCache().get("modelNum"),
                    dimensionNum, treeMem.getString("number"),
                    treeMem.getInt("aggoprt"), parentNumber);
        } catch (Exception e) {
            // Any OLAP failure is rethrown as a business exception carrying the original message,
            // so the caller's save is treated as failed.
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "olap侧处理失败：“%s”。",
                    "UserDefinedImportPlugin_9", "fi-bcm-formplugin", new Object[0]), e.getMessage()));
        }
    }

    @Override
    protected void afterSaveBatch(List<DimInfo> infos, String entityName) {
        // Budget applications skip OLAP member creation.
        if (ModelUtil.queryApp(getView()) == ApplicationTypeEnum.BGBD) {
            return;
        }
        // An empty batch creates nothing. The dimension number is taken from the first entry only,
        // so every entry is treated as belonging to that dimension.
        if (infos.size() > 0) {
            DynamicObject treeDyn = infos.get(0).getTreeDyn();
            String dimensionNum = treeDyn.getString("longnumber").split("!")[0];
            String modelNum = getPageCache().get("modelNum");
            List<Tuple<String, Integer, String>> list = new ArrayList<>(16);
            Map<String, Set<String>> parentChild = new HashMap<>(16);
            for (DimInfo info : infos) {
                String parentNumber = info.getParentNumber();
                DynamicObject td = info.getTreeDyn();
                // Each new member becomes one (number, aggregation operator, parent number) tuple,
                // for example ("A01", 1, "A") for member A01 under parent A.
                list.add(Tuple.create(td.getString("number"), td.getInt("aggoprt"), parentNumber));
                parentChild.computeIfAbsent(parentNumber, o -> new HashSet<>(16)).add(td.getString("number"));
            }
            OlapServiceHelper.batchCreateDimensionMembers(modelNum, dimensionNum, list);
        }
    }

    protected void assembleOtherInfo(DynamicObject treeMem, Map<String, String> data){
        // Every imported member gets aggregation operator "1" and the default data type; the data
        // map is not read.
        treeMem.set("aggoprt", "1");
        treeMem.set("datatype", DataTypeEnum.DEFAULT.index);
    }

    protected void afterOperator() throws KDBizException{
        // Adds nothing to the base class's post-operation handling.
        super.afterOperator();
    }

    @Override
    protected void afterTxResyncShareNode() throws KDBizException {
        // The dimension and model ids here come from the form's show parameters, not from the page
        // cache.
        String dimensionId = (String)this.getView().getFormShowParameter().getCustomParam("dimensionId");
        Long modelId = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        // Rebuilds the shared-node structure of the member tree for this model and dimension after
        // the transaction.
        ShareNodeStructSyncHelper.resyncShareNodeStructure("bcm_userdefinedmembertree", modelId, LongUtil.toLong(dimensionId));
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        List<Control> items = ((ListGridView)((BillList)evt.getSource()).getItems().get(0)).getItems();
        // When the grid holds more than two controls, the third one is removed on each single
        // click.
        if(items.size()>2){
            items.remove(2);
        }
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        List<Control> items = ((ListGridView)((BillList)evt.getSource()).getItems().get(0)).getItems();
        // Same removal of the third grid control as on a single click.
        if(items.size()>2){
            items.remove(2);
        }
    }

    @Override
    protected String getNodePropertyOfSto(TreeNode rightNode) {
        // With the model's CM006 parameter on, a right node that has children gets dynamic
        // storage; a leaf node, or any node with the parameter off, falls back to the base class's
        // choice.
        return ConfigServiceHelper.getBoolParam(Long.valueOf(this.getModelId()), "CM006") && CollectionUtils.isNotEmpty(rightNode.getChildren()) ? StorageTypeEnum.DYNAMIC.getOIndex() : super.getNodePropertyOfSto(rightNode);
    }
}
