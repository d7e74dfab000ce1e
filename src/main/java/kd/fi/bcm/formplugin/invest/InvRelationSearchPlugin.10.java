package kd.fi.bcm.formplugin.invest;

import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.InvSheetTemplateService;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.spread.common.util.StringUtil;

public class InvRelationSearchPlugin extends AbstractInvShareBasePlugin implements BeforeF7SelectListener, TabSelectListener, TreeNodeClickListener, IRefreshList, RowClickEventListener, EntryGridBindDataListener {

    /**
     * 按分组和编码查询当前体系、财年、期间所用的模板
     */
    private DynamicObject findTempByNumberAndGroupId(Long groupId, String tempNumber) {
        DynamicObject model = (DynamicObject) getModel().getValue("model");
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        if (model != null && year != null && period != null) {
            long modelId = model.getLong("id");
            long yearId = year.getLong("id");
            long periodId = period.getLong("id");
            return InvSheetTemplateService.queryPeriodUseTempDyByGroupIdAndNumber(groupId, tempNumber, modelId, yearId,
                    periodId);
        }
        return null;
    }

    /**
     * 树结构-构建ORM树
     */
    private void buildLeftTree(Long modelid) {

        // With no orgs the tree is emptied and the cached "delOrgMenberPerm" ids are dropped, so
        // no ids from an earlier build are left behind.
        DynamicObjectCollection rootNodecollection = getTreeListORM(modelid);
        if (rootNodecollection == null || rootNodecollection.size() == 0) {
            TreeView tree = getControl("tree_org");
            tree.deleteAllNodes();
            getPageCache().remove("delOrgMenberPerm");
            return;
        }
        String showType = getPageCache().get("showorgtype");
        AbstractTreeNode<Object> root = null;
        root = (AbstractTreeNode<Object>) TreeBuilder.getOrgCslTree(rootNodecollection, showType);
        // setOpen runs first; the root is then marked opened explicitly so the top level always
        // shows expanded.
        root = (AbstractTreeNode<Object>) TreeBuilder.setOpen(root);
        root.SetIsOpened(true);
        initTree(root);

    }

    /**
     * 树初始化
     */
    private void initTree(AbstractTreeNode<Object> root) {
        TreeView tree = getControl("tree_org");
        if (root != null) {
            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);
            treemodel.buildEntryTree(tree);
            // With no children the tree is still drawn, but no node is focused and the tree model
            // is not cached to the page.
            if (root.getChildren() == null) {
                return;
            }
            TreeNode selectnode = this.findCacheNode(root);
            tree.focusNode(selectnode);
            // "nodeSelected" must be cached before expandAllSelected, which reads it to expand the
            // focused node along with the cached selections.
            getPageCache().put("nodeSelected", selectnode.getId());
            expandAllSelected(treemodel, tree);
            treemodel.ache2page(getPageCache(), "cache_treeentity");
        }
    }

    /**
     * 组织选择-获取缓存的组织节点
     */
    private TreeNode findCacheNode(AbstractTreeNode<Object> root) {

        DynamicObject org = getParentPageOrg();
        if (org != null) {
            // A node passed in from the parent page is returned as built from its queried parent,
            // id and name, without searching the current tree for it.
            TreeNode node = new TreeNode(org.getString("parent"), org.getString("id"), org.getString("name"));
            return node;
        }

        String selectnode = GuidePageUtils.getUserSelectOrg(getView(), getUserId(), getModelId(), true,false);
        // The last entry of "selectorgs" in the page cache overrides the user's guide-page
        // selection, so the most recent selection wins.
        if (getPageCache().get("selectorgs") != null) {
            List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
            selectnode = selects.get(selects.size() - 1);
        }
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(getModelId(), LongUtil.toLong(selectnode));
        //判断selectnode节点是否存在，如果不存在选第一个子节点，子节点为空选根节点
        if (orgNode == IDNumberTreeNode.NotFoundTreeNode || "Entity".equals(orgNode.getNumber()) ||root.getTreeNode(selectnode, 999) == null) {
            selectnode = CollectionUtil.isEmpty(root.getChildren()) ? root.getId() : root.getChildren().get(0).getId();
        }

        Queue<ITreeNode<Object>> queue = new LinkedList<>();
        queue.add(root);
        //层序遍历，在树中找到当前缓存节点
        while (!queue.isEmpty()) {

            ITreeNode<Object> node = queue.poll();
            if (selectnode.equals(node.getId()) && !selectnode.equals(root.getId())) {
                // The root is never accepted as a match, so a selection that resolves to the root
                // id ends at the fallback below and gets parent "0" with the root's name.
                TreeNode treenode = new TreeNode(node.getParent().getId(), node.getId(), "");
                return treenode;
            }
            List<ITreeNode<Object>> children = node.getChildren();
            if (children.size() == 0) {
                continue;
            }
            queue.addAll(children);
        }
        TreeNode treenode = new TreeNode("0", root.getId(), root.getName());
        return treenode;
    }

    /**
     * 组织树-读取并清除页面缓存中传入的组织
     */
    private DynamicObject getParentPageOrg() {

        String orgid = getPageCache().get("parentOrg");
        if (orgid == null) {
            return null;
        }
        getPageCache().remove("parentOrg");
        QFilter qf = new QFilter("id", "=", LongUtil.toLong(orgid));
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,name,number,parent", qf.toArray());
        return org;
    }

    /**
     * 组织树-获取ORM树结构
     */
    private DynamicObjectCollection getTreeListORM(Long modelid) {

        if (checkValue()) {
            DynamicObjectCollection doc = null;
            if ((getModel().getValue("year") != null) && (getModel().getValue("period") != null)) {
                QFBuilder builder = new QFBuilder();
                //非原始组织
                builder.add("isleaf", "!=", true);
                doc = getCustomOrgDynamicObjectCollection(modelid, builder);
                if (doc != null) {
                    delOrgMenberPerm(doc, modelid);
                    if (doc.size() > 0) {
                        // The ids are serialized after delOrgMenberPerm has run on the collection,
                        // so the cache holds the ids left in it at that point.
                        getPageCache().put("delOrgMenberPerm", ObjectSerialUtil.toByteSerialized(toList(doc, "id")));
                    }
                } else {
                    getPageCache().remove("delOrgMenberPerm");
                }
            } else {
                getPageCache().remove("delOrgMenberPerm");
            }
            return doc;
        } else {
            return null;
        }

    }

    /**
     * Returns the raw cached string, or null when it has not been put.
     */
    public String getModelIdCache() {
        return getPageCache().get("KEY_MODEL_ID");
    }

    /**
     * 取集合中每个对象指定字段的值
     */
    private List<String> toList(DynamicObjectCollection docs,String param){
        List<String> temp = new ArrayList<>(10);
        for (DynamicObject doc : docs) {
            temp.add(doc.getString(param));
        }
        return temp;
    }


    /**
     * 展开选中的组织
     */
    private void expandAllSelected(TreeModel<AbstractTreeNode<Object>> treemodel, TreeView treeView) {

        List<String> selects = new ArrayList<>(10);
        if (getPageCache().get("selectorgs") != null) {
            selects = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
        }
        if (!StringUtil.isEmptyString(getPageCache().get("nodeSelected"))) {
            selects.add(getPageCache().get("nodeSelected"));
        }
        OrgTreeNode root = (OrgTreeNode) treemodel.getRoot();
        OrgTreeNode node;
        for (String nodeid: selects) {
            node = (OrgTreeNode) treemodel.searchByNodeId(nodeid);
            if (node != null && node.getId() != null) {
                if (!node.getId().equals(root.getId())) {
                    String parentid = node.getId();
                    treeView.expand(parentid);
                }
            }
        }
    }

    /**
     * False when there is no tree control or no focused node; otherwise checks write permission on
     * the focused entity member alone.
     */
    private boolean focusNodeWritePerm() {
        long modelId = getModelId();
        long dimensionId = queryDimensionId(modelId, DimTypesEnum.ENTITY.getNumber());
        return Optional.ofNullable(getControl("tree_org")).map(TreeView.class::cast)
                .map(TreeView::getTreeState).map(TreeView.TreeState::getFocusNodeId).map(LongUtil::toLong)
                .map(focusNodeId -> PermissionServiceImpl.getInstance(modelId).isAllWritePerm(dimensionId, "bcm_entitymembertree", Sets.newHashSet(focusNodeId)))
                .orElseGet(() -> false);
    }

    /**
     * Reads the org from the "nodeSelected" cache, not the tree focus. checkDim runs before
     * scenario, year and period are read from the model. Shows a tip and returns false when the
     * org's data period is closed or not open.
     */
    private boolean checksNodePeriodOpen() {
        long modelId = getModelId();
        String selectedNodeId = getPageCache().get("nodeSelected");
        Long selectedOrgId = LongUtil.toLong(selectedNodeId);
        IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, selectedOrgId);
        checkDim();
        DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        if (!PeriodSettingHelper.checkPeriodStatus(modelId, node.getNumber(), scenario.getLong("id"), year.getLong("id"), period.getLong("id"), "datastatus")) {
            getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "InvelimSheetListPlugin_9",
                    "fi-bcm-formplugin", new Object[0]));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * When the tree control or its focus is absent the lookup uses id 0. Returns true only when
     * the member's number is "Entity".
     */
    private boolean selectedIsRoot() {
        long modelId = getModelId();
        long orgId = Optional.ofNullable(getView().getControl("tree_org")).map(TreeView.class::cast)
                .map(TreeView::getTreeState).map(TreeView.TreeState::getFocusNodeId).map(LongUtil::toLong).orElseGet(() -> 0L);
        IDNumberTreeNode entityMemberById = MemberReader.findEntityMemberById(modelId, orgId);
        return "Entity".equals(entityMemberById.getNumber());
    }

    /**
     * 按传入的体系、情景、财年和期间刷新页面
     */
    @SDKMark
    @Override
    public void refresh(Long cslSchemeId, Long scenarioId, Long yearId, Long periodId) {

        // Refuses to reload while there is unsaved data, so pending edits are not replaced.
        if (getDataChanged()) {
            getView().showTipNotification(ResManager.loadKDString("有未保存的数据，不允许操作。", "InvelimSheetListPlugin_53",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }

        // The four values are set as one batch inside beginInit/endInit, and the dependent reload
        // is then started once through doDimChange("period").
        getModel().beginInit();
        getModel().setValue("cslscheme", cslSchemeId);
        getModel().setValue("scenario", scenarioId);
        getModel().setValue("year", yearId);
        getModel().setValue("period", periodId);
        getModel().endInit();

        getView().updateView("flexpanelap1");
        doDimChange("period");
    }

    /**
     * 设置联动模板新值
     */
    private static void setLinkTempNewValues(DynamicObject entryentity, String entryKey, String showTxt,
                                             String config, String configNumber) {
        entryentity.set("linktempnewtxt" + entryKey, showTxt);
        entryentity.set("linktempnewid" + entryKey, config);
    }


    /**
     * 设置联动模板老值
     */
    private static void setLinkTempValues(DynamicObject entryentity, String entryKey, String showTxt, String config,
                                          String configNumber) {
        entryentity.set("linktemptxt" + entryKey, showTxt);
        entryentity.set("linktempid" + entryKey, config);
    }



    /**
     * 设置动态权益变动联动模板新值
     */
    private void setDynamicStockNewLinkTemp(int currentRow, String showTxt, String config, String configNumber) {
        getModel().setValue("linktempnewtxt100", showTxt, currentRow);
        getModel().setValue("linktempnewid100", config, currentRow);
    }
    /**
     * 设置动态权益变动联动模板老值
     */
    private void setDynamicStockLinkTemp(int currentRow, String showTxt, String config, String configNumber) {
        getModel().setValue("linktemptxt100", showTxt, currentRow);
        getModel().setValue("linktempid100", config, currentRow);
    }

    /**
     * 为缓存中选中的行设置联动模板新值
     */
    private void setNewLinkTempForSelectedRows(String showTxt, String config, String configNumber) {
        String rows = getPageCache().get("linkTempSelectRows");
        int[] selectRows = (int[]) deSerializedBytes(rows);
        String suffix = getPageCache().get("linkTempSelectKey");
        String linkTempId = "linktempnewid" + suffix;
        String linkTempTxt = "linktempnewtxt" + suffix;
        for (int row : selectRows) {
            getModel().setValue(linkTempTxt, showTxt, row);
            getModel().setValue(linkTempId, config, row);
        }
    }

    /**
     * 为缓存中选中的行设置联动模板老值
     */
    private void setLinkTempForSelectedRows(String showTxt, String config, String configNumber) {
        String rows = getPageCache().get("linkTempSelectRows");
        int[] selectRows = (int[]) deSerializedBytes(rows);
        String suffix = getPageCache().get("linkTempSelectKey");
        String linkTempId = "linktempid" + suffix;
        String linkTempTxt = "linktemptxt" + suffix;
        for (int row : selectRows) {
            getModel().setValue(linkTempTxt, showTxt, row);
            getModel().setValue(linkTempId, config, row);
        }
    }
    /**
     * An existing entry for the same number is replaced by the new localized name.
     */
    private static void putNumberToName(Map number2NameMap, String number, ILocaleString name, Boolean isUse) {
        String s = (String) number2NameMap.put(number, name.getLocaleValue());
    }

    /**
     * The values fill %1$s to %5$s in order: model shownumber, scenario, year and period numbers,
     * then the org's long number looked up from selectedNodeId.
     */
    private void logExportFailure(DynamicObject model, DynamicObject scenario, DynamicObject year, DynamicObject period, String selectedNodeId) {
        writeMultiLangLog(OpItemEnum.EXPORT.getOpMultiLangEnumBridge(), new OPDescMultiLangEnumBridge("%1$s体系%2$s情景%3$s财年%4$s期间%5$s导出失败。 ", "InvRelationSearchPlugin_124", "fi-bcm-formplugin", new String[]{model.getString("shownumber"), scenario.getString("number"), year.getString("number"), period.getString("number"), MemberReader.findEntityMemberById(model.getLong("id"), LongUtil.toLong(selectedNodeId)).getLongNumber()}));
    }

    private void logExportSuccess(DynamicObject model, DynamicObject scenario, DynamicObject year, DynamicObject period, String selectedNodeId) {
        writeMultiLangLog(OpItemEnum.EXPORT.getOpMultiLangEnumBridge(), new OPDescMultiLangEnumBridge("%1$s体系%2$s情景%3$s财年%4$s期间%5$s导出成功。 ", "InvRelationSearchPlugin_123", "fi-bcm-formplugin", new String[]{model.getString("shownumber"), scenario.getString("number"), year.getString("number"), period.getString("number"), MemberReader.findEntityMemberById(model.getLong("id"), LongUtil.toLong(selectedNodeId)).getLongNumber()}));
    }

    private  static void putNumberToNameForStatic(Map number2NameMap, String number, ILocaleString name, Boolean isUse) {
        String s = (String) number2NameMap.put(number, name.getLocaleValue() );
    }

    /**
     * The control key is "advconap" plus number; its text is updated first, then its visibility
     * follows isUse.
     */
    private void updateAdvConfigControl(String number, ILocaleString name, Boolean isUse) {
        Map<String, Object> map = new HashMap<>(2);
        map.put("text", name);
        getView().updateControlMetadata("advconap" + number, map);
        getView().setVisible(isUse, new String[]{"advconap" + number});
    }

    /**
     * Immutable holder that passes four callbacks together.
     */
    static class HookFunction {
        private final Runnable checkErrorTipFun;
        private final Runnable nullOrgTipFun;
        private final BiConsumer<QFBuilder, DynamicObject> allChildFun;
        private final BiFunction<String, List<String>, QFilter> includeChildStructInfoFun;

        public HookFunction(Runnable checkErrorTipFun, Runnable nullOrgTipFun, BiConsumer<QFBuilder, DynamicObject> allChildFun, BiFunction<String, List<String>, QFilter> includeChildStructInfoFun) {
            this.checkErrorTipFun = checkErrorTipFun;
            this.nullOrgTipFun = nullOrgTipFun;
            this.allChildFun = allChildFun;
            this.includeChildStructInfoFun = includeChildStructInfoFun;
        }

        public Runnable getCheckErrorTipFun() {
            return checkErrorTipFun;
        }

        public Runnable getNullOrgTipFun() {
            return nullOrgTipFun;
        }

        public BiConsumer<QFBuilder, DynamicObject> getAllChildFun() {
            return allChildFun;
        }

        public BiFunction<String, List<String>, QFilter> getIncludeChildStructInfoFun() {
            return includeChildStructInfoFun;
        }
    }

    /**
     * Setters return this so a context can be filled in one chained expression.
     */
    static class BuildResultCtx {
        private DynamicObject model;
        private DynamicObject year;
        private DynamicObject scenario;
        private DynamicObject period;
        private Date firstDate;
        private Date lastDate;
        private DynamicObject parent;
        private List<DynamicObject> allOrgs;
        private Map<String, String> orgNameByFYAndPeriod;
        private Map<String, DynamicObject> mcMap;

        public Date getFirstDate() {
            return firstDate;
        }

        public BuildResultCtx setFirstDate(Date firstDate) {
            this.firstDate = firstDate;
            return this;
        }

        public Date getLastDate() {
            return lastDate;
        }

        public BuildResultCtx setLastDate(Date lastDate) {
            this.lastDate = lastDate;
            return this;
        }

        public BuildResultCtx setModel(DynamicObject model) {
            this.model = model;
            return this;
        }

        public BuildResultCtx setYear(DynamicObject year) {
            this.year = year;
            return this;
        }

        public BuildResultCtx setScenario(DynamicObject scenario) {
            this.scenario = scenario;
            return this;
        }

        public BuildResultCtx setPeriod(DynamicObject period) {
            this.period = period;
            return this;
        }

        public BuildResultCtx setParent(DynamicObject parent) {
            this.parent = parent;
            return this;
        }

        public BuildResultCtx setAllOrgs(List<DynamicObject> allOrgs) {
            this.allOrgs = allOrgs;
            return this;
        }

        public BuildResultCtx setOrgNameByFYAndPeriod(Map<String, String> orgNameByFYAndPeriod) {
            this.orgNameByFYAndPeriod = orgNameByFYAndPeriod;
            return this;
        }

        public BuildResultCtx setMcMap(Map<String, DynamicObject> mcMap) {
            this.mcMap = mcMap;
            return this;
        }

        public DynamicObject getModel() {
            return model;
        }

        public DynamicObject getYear() {
            return year;
        }

        public DynamicObject getScenario() {
            return scenario;
        }

        public DynamicObject getPeriod() {
            return period;
        }

        public DynamicObject getParent() {
            return parent;
        }

        public List<DynamicObject> getAllOrgs() {
            return allOrgs;
        }

        public Map<String, String> getOrgNameByFYAndPeriod() {
            return orgNameByFYAndPeriod;
        }

        public Map<String, DynamicObject> getMcMap() {
            return mcMap;
        }
    }

    /**
     * Plain holder for the values of one org row.
     */
    static class OrgToStruct {

        private String mergeOrgNumber;
        private DynamicObject mergeOrg;
        private String mergeOrgName;
        private String orgCurrency;
        private String orgBizChangeType;
        private String orgBizImpact;

        public String getMergeOrgNumber() {
            return mergeOrgNumber;
        }

        public void setMergeOrgNumber(String mergeOrgNumber) {
            this.mergeOrgNumber = mergeOrgNumber;
        }

        public DynamicObject getMergeOrg() {
            return mergeOrg;
        }

        public void setMergeOrg(DynamicObject mergeOrg) {
            this.mergeOrg = mergeOrg;
        }

        public String getMergeOrgName() {
            return mergeOrgName;
        }

        public void setMergeOrgName(String mergeOrgName) {
            this.mergeOrgName = mergeOrgName;
        }

        public String getOrgCurrency() {
            return orgCurrency;
        }

        public void setOrgCurrency(String orgCurrency) {
            this.orgCurrency = orgCurrency;
        }

        public String getOrgBizChangeType() {
            return orgBizChangeType;
        }

        public void setOrgBizChangeType(String orgBizChangeType) {
            this.orgBizChangeType = orgBizChangeType;
        }

        public String getOrgBizImpact() {
            return orgBizImpact;
        }

        public void setOrgBizImpact(String orgBizImpact) {
            this.orgBizImpact = orgBizImpact;
        }
    }

}
