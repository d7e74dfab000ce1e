/*
 * Form plugin that imports base-data records as members under the ICOEntity node of the
 * intercompany member tree. A combo picks the source entity, and the page cache key presource
 * holds its entity number, with customers as the default. The left tree shows the source's group
 * hierarchy; a click on it narrows the bill list of records. The right tree starts at the
 * ICOEntity member, and the go and back buttons move nodes between the list and that tree. Saving
 * writes bcm_intercompanymember and bcm_icmembertree rows and creates OLAP members, except in the
 * BGBD application. The page cache also carries the state shared between events: modelID,
 * dimensionID, membermodel, rightCurrentNode and leftClickNodeId.
 */
package kd.fi.bcm.formplugin.dimension.imp;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.StringUtil;

public class ICOEntityImportPlugin extends DimensionImportBasePlugin implements TreeNodeClickListener, PagerClickListener {

    private static final String TREEVIEW_TREELEFT = "treeleft";

    private static final String TREEVIEW_TREERIGHT = "treeright";

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getBillList();
        if (getPageCache().get("presource") == null) {
            getPageCache().put("presource", DimensionImportHelper.BD_CUSTOMER);
        }
        if (StringUtils.isEmpty(billList.getBillFormId())) {
            setBillListFormId();
        }
        getView().setVisible(false, "searchflex");
    }

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        BillList billList = this.getBillList();
        TreeView treeleft = (TreeView) this.getView().getControl(TREEVIEW_TREELEFT);
        treeleft.addTreeNodeClickListener(this);
        billList.addSetFilterListener(this::setFilter);
        billList.addPagerClickListener(this::pagerClick);
        billList.addListRowClickListener(this);
        billList.addListRowDoubleClickListener(this);
    }

    @Override
    protected QFilter[] getRightFilter(String modelId) {
        QFilter fmodel = new QFilter("model", "=", LongUtil.toLong(modelId));
        QFilter dimensionId = new QFilter("dimension", QCP.equals, LongUtil.toLong(getPageCache().get("dimensionID")));
        QFilter fnumber = new QFilter("number", "=", "ICOEntity");
        return new QFilter[]{fmodel, dimensionId,fnumber};
    }

    @Override
    public void pagerClick(PagerClickEvent pagerClickEvent) {
        BillList billList = this.getBillList();
        if (StringUtils.isEmpty(billList.getBillFormId()) || !billList.getBillFormId().equals(this.getCacheSource())) {
            billList.setBillFormId(getCacheSource());
            // 此处相当于清空billList，防止显示之前的数据
            billList.getContext().getEntryEntityDtos().clear();
            billList.setEntityId(this.getCacheSource());
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        List<QFilter> filters = this.getFilters();
        if (filters.size() > 0) {
            qFilters.addAll(filters);
        }
    }



    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        String clickNodeId = (String) evt.getNodeId();
        if (StringUtil.equals(key, TREEVIEW_TREELEFT)) {
            BillList billList = this.getBillList();
            // 左树点击的节点用于过滤数据源
            getPageCache().put("leftClickNodeId", clickNodeId);
            setBillListFormId();
            billList.refresh();
        } else {
            super.treeNodeClick(evt);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        getPageCache().remove("leftClickNodeId");
        getPageCache().put("presource", this.getSourceByIndex().getEntityNum());
        initLeftTree();
        setBillListFormId();
        BillList billList = getBillList();
        billList.clearSelection();
        billList.refresh();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        setComboList();
        super.afterCreateNewData(e);
    }

    @Override
    protected void initLeftTree() {
        TreeView treeleft = (TreeView) this.getView().getControl(TREEVIEW_TREELEFT);
        treeleft.deleteAllNodes();
        TreeNode rootleft = getLeftRoot();
        if (rootleft == null) {
            return;
        }
        expandleftNextLevel(rootleft, true);
        cacheLeftRoot(rootleft);
        treeleft.addNode(rootleft);
        treeleft.expand(rootleft.getId());
        getView().updateView(TREEVIEW_TREELEFT);
    }
    @Override
    protected TreeNode getLeftRoot() {
        TreeNode rootleft = new TreeNode();
        rootleft.setId("0");
        rootleft.setText(ResManager.loadKDString("全部", "ICOEntityImportPlugin_1", "fi-bcm-formplugin"));
        Map<String, String> data = new HashMap<>();
        data.put("isNew", "1");
        data.put("name", ResManager.loadKDString("全部", "ICOEntityImportPlugin_1", "fi-bcm-formplugin"));
        data.put("simplename", ResManager.loadKDString("全部", "ICOEntityImportPlugin_1", "fi-bcm-formplugin"));
        data.put("number", "all");
        data.put("id", "0");
        rootleft.setData(data);
        return rootleft;
    }

    @Override
    protected void expandleftNextLevel(TreeNode parentNode, boolean isAll) {
        // 分组实体不为空，展开下一级分组
        if (StringUtils.isNotEmpty(this.getSourceByIndex().getGroupEntityNum())) {
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("parent.id", "=", LongUtil.toLong(parentNode.getId()));
            DynamicObject[] dys = BusinessDataServiceHelper.load(this.getSourceByIndex().getGroupEntityNum(),
                    getLeftSelectProperties(), qfBuilder.toArray());
            for (DynamicObject dy : dys) {
                TreeNode orgLeft = new TreeNode();
                orgLeft.setId(dy.getString("id"));
                orgLeft.setText(dy.getString("number") + " " + dy.getString("name"));
                // The parent id is "0" when the record has no parent id, and the parent node's id
                // otherwise.
                orgLeft.setParentid(dy.getString("parent.id") == null ? "0" : parentNode.getId());
                Map<String, String> data = new HashMap<>();
                data.put("isNew", "1");
                data.put("name", dy.getString("name"));
                data.put("number", dy.getString("number"));
                data.put("id", dy.getString("id"));
                orgLeft.setData(data);

                if (!dy.getBoolean("isleaf")) {
                    if (isAll) {
                        this.expandleftNextLevel(orgLeft, true);
                    } else {
                        List<TreeNode> tt = new ArrayList<>();
                        orgLeft.setChildren(tt);
                    }
                }
                parentNode.addChild(orgLeft);
            }
        }
    }

    private String getLeftSelectProperties() {
        return "id,name,number,parent,isleaf";
    }

    private String getRightSelectProperties() {
        return "id,name,number,member,parent,dseq,level,longnumber,storageType,share,isleaf";
    }

    @Override
    protected TreeNode getRightRoot() {
        TreeNode rootRight = new TreeNode();
        String membermodel = getPageCache().get("membermodel");
        String modelId = getPageCache().get("modelID");
        String dimensionId = getPageCache().get("dimensionID");
        QFilter fid = new QFilter("dimension.id", QCP.equals, LongUtil.toLong(dimensionId));
        QFilter fmodel = new QFilter("model", "=", LongUtil.toLong(modelId));
        QFilter fnumber = new QFilter("number", "=", "ICOEntity");
        QFilter[] filters = new QFilter[]{fid, fmodel,fnumber};
        DynamicObject rightRootDy = BusinessDataServiceHelper.loadSingle(membermodel,
                getRightSelectProperties(), filters);
        String rightRootId = rightRootDy.getString("id");
        String name = rightRootDy.getString("name");
        rootRight.setId(rightRootId);
        rootRight.setText(rightRootDy.getString("number") + " " + name);
        rootRight.setData(rightRootDy);
        return rootRight;
    }

    @Override
    public void click(final EventObject evt) {
        String opkey = ((Control) evt.getSource()).getKey();
        checkPerm(opkey);
        if (evt.getSource() instanceof Button) {
            Button btn = ((Button) evt.getSource());
            String key = btn.getKey();
            if ("btngo".equals(key) || "btnallgo".equals(key)) {
                String rightFocusId = getPageCache().get("rightCurrentNode");
                // Passes only when the focused right node is the ICOEntity member itself, so a
                // descendant such as a member imported earlier cannot receive new nodes.
                if(!checkExistsICOEntityMemb(LongUtil.toLong(rightFocusId))){
                    getView().showTipNotification(ResManager.loadKDString("仅外部组织允许引入。", "ICOEntityImportPlugin_0", "fi-bcm-formplugin"));
                    return;
                }
                goRight(key);
            } else if ("btnback".equals(((Button) evt.getSource()).getKey())) {
                TreeView treeright = (TreeView) this.getView().getControl(TREEVIEW_TREERIGHT);
                String rightFocusId = getPageCache().get("rightCurrentNode");
                if (StringUtils.isEmpty(rightFocusId)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择右树节点。", "ICOEntityImportPlugin_2", "fi-bcm-formplugin"));
                    return;
                }
                TreeNode rightRoot = getCacheRightRoot();
                if (rightFocusId.equals(rightRoot.getId())) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("不可移除根节点。", "ICOEntityImportPlugin_6", "fi-bcm-formplugin"));
                    return;
                }
                TreeNode rightFocusNode = rightRoot.getTreeNode(rightFocusId, 10);

                // 共享节点不可单独移动
                if(isShareNode(rightFocusNode)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("不可直接移除共享节点。", "ICOEntityImportPlugin_7", "fi-bcm-formplugin"));
                    return;
                }

                // Set only on the saved-node branch, so that the slip message is shown after the
                // caches are written.
                boolean hasSkip = false;
                Map<String, String> cache = this.getCacheRightIds();
                if (isNewNode(rightFocusNode)) {
                    // 新增节点可直接移除

                    TreeNode parentNode = rightRoot.deleteChildNode(rightFocusId);
                    removeRightCache(cache, rightFocusNode);
                    treeright.deleteNode(rightFocusId);

                    if (parentNode.getChildren() == null || parentNode.getChildren().isEmpty()) {
                        parentNode.setChildren(null);// 树已经展开了，如果不这样设置，树的点展开按钮是显示不对的
                    }
                    // Share nodes linked to the removed node are dropped only after the node and
                    // its cached ids are gone.
                    removeShareNodes(rightRoot, rightFocusNode, cache);
                    treeright.focusNode(parentNode);
                    treeright.treeNodeClick(null, parentNode.getId());
                    treeright.updateNode(parentNode);
                    treeright.expand(parentNode.getId());
                } else {
                    // 已保存节点需要滑动一道
                    nodeBack(rightRoot, rightFocusNode, cache, false);
                    rightFocusNode.setExpend(true);
                    treeright.updateNode(rightFocusNode);
                    treeright.expand(rightFocusId);
                    treeright.focusNode(rightFocusNode);
                    hasSkip = true;
                }

                // Both branches change rightRoot and cache, so the caches are written before the
                // early return for the message.
                cacheRightRoot(rightRoot);
                cacheRightIds(cache);

                if (hasSkip) {
                    this.getView().showTipNotification(this.getBackSlipMsg());
                    return;
                }
            } else if ("btnallback".equals(((Button) evt.getSource()).getKey())) {
                allback();
            }
        }
        if (evt.getSource() instanceof Label) {
            if ("allchoose".equals(((Label) evt.getSource()).getKey())) {
                TreeNode leftRoot = getCacheLeftRoot();
                if (leftRoot == null) {
                    return;
                }
                TreeView treeleft = (TreeView) this.getView().getControl(TREEVIEW_TREELEFT);
                treeleft.checkNode(leftRoot);
            } else if ("allclear".equals(((Label) evt.getSource()).getKey())) {
                TreeNode leftRoot = getCacheLeftRoot();
                if (leftRoot == null) {
                    return;
                }
                TreeView treeleft = (TreeView) this.getView().getControl(TREEVIEW_TREELEFT);
                allClear(leftRoot, treeleft);
            } else if ("allexpand".equals(((Label) evt.getSource()).getKey())) {
                spreadAll();
            } else {
                collapseAll();
            }
        }
        if ("baritemconfirm".equals(((Control) evt.getSource()).getKey())) {
            batchSaveDim();
        } else if ("baritemcancel".equals(((Control) evt.getSource()).getKey())) {
            this.getView().close();
        }
    }

    /**
     * Matches only a bcm_icmembertree row that has this exact id and the number ICOEntity.
     */
    private boolean checkExistsICOEntityMemb(long rightFocusId) {
        return QueryServiceHelper.exists(
                "bcm_icmembertree",
                new QFilter[]{
                        new QFilter("id","=",rightFocusId).and(new QFilter("number","=","ICOEntity"))
                }
        );
    }

    @Override
    public boolean isDimensionNone(TreeNode rightFocusNode) {
        Map data = (HashMap) rightFocusNode.getData();
        if(data.get("level") == null) {
            return false;
        }
        int level = (Integer) data.get("level");
        String parentNumber = (String) data.get("parent.number");
        String number = (String) data.get("number");

        if(level == 2 && number.equalsIgnoreCase(parentNumber + "None"))
            return true;
        return false;
    }

    @Override
    protected String getTreeModelType() {
        return "bcm_icmembertree";
    }

    @Override
    protected String getModelType() {
        return "bcm_intercompanymember";
    }

    @Override
    protected void afterSave(final DynamicObject basemem, final DynamicObject treeMem, final int newIndex, final String parentNumber)
            throws KDBizException {
        // 报管不允许同步到OLAP
        if (ModelUtil.queryApp(getView()) == ApplicationTypeEnum.BGBD) {
            return;
        }
        try {
            String longnumber = treeMem.getString("longnumber");
            String dimensionNum = longnumber.split("!")[0];
            OlapServiceHelper.createMember(this.getPageCache().get("modelNum"), dimensionNum,
                    treeMem.getString("number"), treeMem.getInt("aggoprt"), parentNumber);
        } catch (Exception e) {
            throw new KDBizException(String.format(ResManager.loadKDString("OLAP侧处理失败：%s。", "ICOEntityImportPlugin_8", "fi-bcm-formplugin"), e.getMessage()));
        }
    }

    @Override
    protected void afterSaveBatch(List<DimInfo> dimInfo, String entityName) {
        if(!dimInfo.isEmpty()) {
            String modelNum = MemberReader.findModelNumberById(this.getModelId());
            List<Tuple<String, Integer, String>> members = new ArrayList<>(dimInfo.size());
            for (DimInfo info : dimInfo) {
                DynamicObject td = info.getTreeDyn();
                members.add(Tuple.create(td.getString("number"), td.getInt("aggoprt"), "ICOEntity"));
            }
            OlapServiceHelper.batchCreateDimensionMembers(modelNum, "InternalCompany", members);
        }
    }

    @Override
    protected void assembleOtherInfo(DynamicObject treeMem, Map<String, String> data) {
        treeMem.set("aggoprt", "1");
    }

    @Override
    protected void afterOperator() throws KDBizException {
        super.afterOperator();
        long modelId =  LongUtil.toLong(this.getPageCache().get("modelID"));
        long dimensionId = LongUtil.toLong(getView().getFormShowParameter().getCustomParam("dimensionId"));
        ShareNodeStructSyncHelper.syncICNodeStorageType(modelId, dimensionId);
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        ((ListGridView) ((BillList) evt.getSource()).getItems().get(0)).getItems().remove(2);
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        ((ListGridView) ((BillList) evt.getSource()).getItems().get(0)).getItems().remove(2);
    }
}
