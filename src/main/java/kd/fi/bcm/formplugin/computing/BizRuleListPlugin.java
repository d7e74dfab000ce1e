/*
 * Drives a business-rule list page: a process-member tree on the left and a list of
 * rule-to-process rows (bcm_bizrulealloprocess) on the right, both scoped to the selected model. A
 * tree click stores the focused node id in the page cache under FOCUS_NODE_ID. setFilter reads
 * that id on every list refresh to decide which rows and toolbar buttons to show, so nearly every
 * action ends in refreshList. Toolbar actions turn the selected list rows into rule ids through
 * getRuleIdByRuleProcessId, then add, copy, delete, commit, enable, export or open those rules in
 * other forms. Deletes and commits run only after a confirmation dialog returns to
 * confirmCallBack, and child forms report back through closedCallBack.
 */
package kd.fi.bcm.formplugin.computing;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.business.upgrade.BizRuleDistributionUpgradeService;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.bizrule.BizRuleConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BizRuleCatalogEnum;
import kd.fi.bcm.common.enums.BizRuleRunStatusEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleLogicStatusEnum;
import kd.fi.bcm.common.enums.rule.BizRuleTypeEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.CreateCopyNameUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.util.BillListHyperLinkClickUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * 业务规则列表插件
 */
public class BizRuleListPlugin extends AbstractBaseListPlugin implements IRefreshList {

    /**
     * Callback ids and page-cache keys shared between methods. modelCacheKey holds the current
     * model id that initTree, itemClick and the child-form launchers read back.
     * billlist_selected_idlist holds the serialized selection captured before each toolbar click.
     */
    private static final String DELETEBIZRULE_COMFIRM = "deletebizrule_comfirm",
            KEY_BIZRULECATALOG = "bizrulecatalog", KEY_BILLLISTAP = "billlistap",
            modelCacheKey = "KEY_MODEL_ID", allocate_formid = "bcm_ruledistributelist",
            commitbizrule_comfirm = "commitbizrule_comfirm",
            billlist_selected_idlist = "BILLLIST_SELECTED_IDLIST";

    /**
     * Page-cache key for the id of the tree node last clicked or focused. "-1" marks the common
     * library, "-2" the mounted root, and an execute-type code a mounted child. Any other value is
     * a process member id.
     */
    public static final String FOCUS_NODE_ID = "FOCUS_NODE_ID";

    /**
     * Catalog numbers whose process node ids initTree records into the cached map stored under
     * can_add_biz_rule_catalog_map.
     */
    public static final Set<String> CAN_ADD_BIZRULE_CATALOG_SET = Sets.newHashSet(
            BizRuleCatalogEnum.Normal.getNumber(), BizRuleCatalogEnum.BFLY.getNumber(),
            BizRuleCatalogEnum.PC.getNumber(), BizRuleCatalogEnum.IRpt.getNumber(),
            BizRuleCatalogEnum.Tra.getNumber(), BizRuleCatalogEnum.CS.getNumber(),
            BizRuleCatalogEnum.EICA.getNumber(), BizRuleCatalogEnum.EIT.getNumber(),
            BizRuleCatalogEnum.EOE.getNumber(), BizRuleCatalogEnum.ECF.getNumber(),
            BizRuleCatalogEnum.EOther.getNumber(), BizRuleCatalogEnum.ADJ.getNumber(),
            BizRuleCatalogEnum.DADJ.getNumber(), BizRuleCatalogEnum.DEJE.getNumber());

    private static final String can_add_biz_rule_catalog_map = "canAddBizRuleCatalogMap";

    private static final String bar_import = "bar_import",
            bar_export = "bar_export",
            BAR_EXPORT_PART = "bar_export_part",
            EDIT_BIZRULE = "editbizrule",
            bar_copy = "bar_copy";

    /**
     * Toolbar buttons that setFilter shows or hides as a group, depending on which kind of tree
     * node is focused.
     */
    private static final String[] HIDDEN_BUTTONS = {
            "bar_add", "bar_delete", "bar_commit", "bar_enable", "bar_sort"
    };

    /**
     * Binds the filter panel to the rule-process entity and registers packageData on the list, so
     * cell text can be rewritten per column before display.
     */
    @Override
    public void initialize() {
        super.initialize();
        FilterContainer fc = getControl("filtercontainerap");
        fc.setBillFormId("bcm_bizrulealloprocess");
        fc.setTitle(new LocaleString(ResManager.loadKDString("业务规则", "BizRuleListPlugin_8", "fi-bcm-formplugin")));
        BillList billList = (BillList) this.getView().getControl(KEY_BILLLISTAP);
        billList.addPackageDataListener(this::packageData);
    }

    /**
     * Rewrites the display text of four computed columns row by row. isMountedNode is true when
     * the focused node is the mounted root "-2" or one of its execute-type children. For those
     * nodes the template and process-name columns keep their raw value. The sort column is blanked
     * except under INVEST_ONLY, matching setFilter, which shows the sort button only there.
     */
    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        super.packageData(packageDataEvent);
        ColumnDesc columnDesc = (ColumnDesc) packageDataEvent.getSource();
        String key = columnDesc.getKey();
        String focusId = this.getPageCache().get(FOCUS_NODE_ID);
        boolean isMountedNode = focusId != null && ("-2".equals(focusId)
                || BizRuleConstant.EXECUTE_TYPE_CODES.contains(focusId));
        switch(key) {
            case "bizrule.type":
                // A rule with no stored type is displayed as a script rule.
                String type = packageDataEvent.getRowData().getString("bizrule.type");
                if (StringUtils.isEmpty(type)) {
                    packageDataEvent.setFormatValue(BizRuleTypeEnum.SCRIPT.getDesc());
                }
                break;
            case "bizrule.listscatalog": {
                // Scenario names are read from the cached rule entity and joined with ';',
                // skipping empty scenario references. For scenarios A and B the cell shows "A;B;".
                // An empty scenario collection leaves the cell value untouched.
                long id = packageDataEvent.getRowData().getLong("bizrule.id");
                DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache(id, "bcm_bizruleentity", "id, name, number, scatalog");
                DynamicObjectCollection scenarios = rule.getDynamicObjectCollection("scatalog");
                if (!scenarios.isEmpty()) {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (DynamicObject scenario : scenarios) {
                        if (ObjectUtils.isEmpty(scenario.getDynamicObject("fbasedataid"))) {
                            continue;
                        }
                        stringBuilder.append(scenario.getDynamicObject("fbasedataid").getString("name")).append(';');
                    }
                    packageDataEvent.setFormatValue(stringBuilder.toString());
                }
                break;
            }
            case "bizrule.listtemplate":
                if (isMountedNode) {
                    return;
                }
                // Reads every allocation row of the rule and keeps the non-zero template group ids
                // and the non-zero paper-template group ids. A zero group means the row has no
                // template of that kind.
                long id1 = packageDataEvent.getRowData().getLong("bizrule.id");
                QFilter filter = new QFilter("bizrule", "=", id1);
                DynamicObjectCollection ruleCollection = QueryServiceHelper.query("bcm_brallocateentity",
                        "template.id,template.group,papertemplate.id,papertemplate.group", filter.toArray());
                //获取模版组
                List<Long> templateGroups = ruleCollection.stream().map((tem) -> tem.getLong("template.group"))
                        .filter(groupId -> groupId != 0L).collect(Collectors.toList());
                //获取报告模版组
                List<Long> papertemplateGroups = ruleCollection.stream().map((tem) -> tem.getLong("papertemplate.group"))
                        .filter(groupId -> groupId != 0L).collect(Collectors.toList());
                DynamicObjectCollection queryResult = null;
                //当模版组不为空时先用来获取分类进行命名
                if (CollectionUtils.isNotEmpty(templateGroups)) {
                    QFBuilder qf = new QFBuilder("model", "=", this.getModelId());
                    qf.and("group", "in", templateGroups);
                    queryResult = QueryServiceHelper.query("bcm_templateentity",
                            "id,name,group", qf.toArray(), "sequence,number,versionnumber");
                    //当报告模版组不为空时获取报告模版组分类进行命名
                } else if (CollectionUtils.isNotEmpty(papertemplateGroups)) {
                    QFBuilder qf = new QFBuilder("model", "=", this.getModelId());
                    qf.and("group", "in", papertemplateGroups);
                    queryResult = QueryServiceHelper.query("bcm_papertemplate",
                            "id,name,group", qf.toArray(), "sequence,number,versionnumber");
                }
                if (queryResult != null && !queryResult.isEmpty()) {
                    //封装进行命名的Map
                    Map<Long, String> newNameMap = new HashMap<>(16);
                    for (DynamicObject query : queryResult) {
                        newNameMap.put(query.getLong("group"), query.getString("name"));
                    }
                    if (!ruleCollection.isEmpty() && !queryResult.isEmpty()) {
                        StringBuilder stringBuilder = new StringBuilder();
                        for (DynamicObject rule : ruleCollection) {
                            long group = rule.getLong("template.group");
                            String newName = newNameMap.get(group);
                            if (!StringUtils.isEmpty(newName)) {
                                stringBuilder.append(newName).append(';');
                            }
                            long group1 = rule.getLong("papertemplate.group");
                            String newName1 = newNameMap.get(group1);
                            if (!StringUtils.isEmpty(newName1)) {
                                stringBuilder.append(newName1).append(';');
                            }
                        }
                        packageDataEvent.setFormatValue(stringBuilder.toString());
                    }
                }
                break;
            case "bizrule.alloprocessname":
                if (isMountedNode) {
                    return;
                }
                // Finds the process members the rule is allocated to by filtering its process rows
                // on the model's process dimension. Each member id is resolved to its name through
                // MemberReader, and the names are joined with ','. For example, members named
                // Consolidation and Report give "Consolidation,Report".
                long ruleId = packageDataEvent.getRowData().getLong("bizrule.id");
                QFilter filter2 = new QFilter("bizrule", "=", ruleId);
                filter2.and(new QFilter("dimension", "=", MemberReader.getDimensionIdByNum(getModelId(), DimTypesEnum.PROCESS.getNumber())));
                DynamicObjectCollection collection = QueryServiceHelper.query("bcm_bizrulealloprocess", "member", filter2.toArray());
                if (!collection.isEmpty()) {
                    List<Long> processIds = collection.stream().map((dy) -> dy.getLong("member")).collect(Collectors.toList());
                    String modelNum = MemberReader.findModelNumberById(this.getModelId());
                    List<String> names = processIds.stream().map((process) -> MemberReader.findProcessMemberById(modelNum, process).getName())
                            .collect(Collectors.toList());
                    packageDataEvent.setFormatValue(String.join(",", names));
                }
                break;
            case "execsort":
                // Under mounted nodes the execution order is shown only for INVEST_ONLY rules.
                if (isMountedNode && !BizRuleExecuteTypeEnum.INVEST_ONLY.getCode().equals(focusId)) {
                    packageDataEvent.setFormatValue("");
                }
                break;
        }

    }

    /**
     * "modelbd" is both the model field on this page and the key UserSelectUtil uses to remember
     * the user's model choice.
     */
    @Override
    public String getModelSign() {
        return "modelbd";
    }

    /**
     * 注册需要处理的事件
     *
     * @param obj 事件对象
     */
    @Override
    public void registerListener(EventObject obj) {
        super.registerListener(obj);
        addListeners();
    }

    /**
     * Tree clicks, search clicks and pager clicks all end in refreshList, which runs setFilter
     * again with the current cache values.
     */
    private void addListeners() {
        addClickListeners("btnadd", "btndel", "btnedit");
        TreeView treeView = this.getControl(KEY_BIZRULECATALOG);
        BillList billList = this.getControl(KEY_BILLLISTAP);
        FilterContainer fc = this.getControl("filtercontainerap");
        fc.addSearchClickListener(evt -> this.refreshList());
        billList.addPagerClickListener((PagerClickEvent pagerClickEvent) -> refreshList());
        treeView.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                // The node id must be cached before refreshList, because setFilter reads it from
                // the page cache. Clearing the selection keeps rows picked under the previous node
                // out of later toolbar actions.
                getPageCache().put(FOCUS_NODE_ID, evt.getNodeId().toString());
                billList.clearSelection();//清空选中
                refreshList();
            }
        });

    }

    /**
     * Resolves which model to open. An explicit KEY_MODEL_ID parameter that is not empty and not
     * "0" is saved as the user's selection; otherwise the last saved selection is used. With no
     * model at all, the list gets the always-false filter 1 != 1 and a tip is shown. Otherwise
     * modelChange rebuilds the tree and the list.
     */
    @Override
    public void afterCreateNewData(EventObject ev) {
        super.afterCreateNewData(ev);
        String appId = getView().getFormShowParameter().getAppId();
        // Without an app id the page is left uninitialised.
        if (StringUtils.isEmpty(appId)) {
            return;
        }
        String modelId = (String) getView().getFormShowParameter().getCustomParam(modelCacheKey);

        if (!StringUtils.isEmpty(modelId) && !"0".equals(modelId)) {
            UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
        } else {
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), getModelSign());
        }

        // Both an empty id and "0" count as no model.
        if (StringUtils.isEmpty(modelId) || "0".equals(modelId)) {
            BillList billList = this.getControl(KEY_BILLLISTAP);
            billList.setFilter(new QFilter("1", QCP.not_equals, 1));
            this.getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
            return;
        }
        this.getModel().setValue(getModelSign(), modelId);
        this.modelChange(modelId); // 刷新树和列表
        // Hides the historical allocation button when the model's isAllowOpenOldRecords parameter
        // is false.
        boolean value = ConfigServiceHelper.getBoolParam(this.getModelId(), "isAllowOpenOldRecords");
        if (!value) {
            this.getView().setVisible(false, "bar_allocate_old");
        }
        this.getView().getPageCache().put("modelId", modelId);
    }

    /**
     * Switches every model-dependent piece in order. It caches the id first, because initTree
     * parses the model from the cache. It then filters the list by model, clears the selection,
     * rebuilds the tree (which can reset the focused node) and refreshes the list. Last, it
     * toggles the historical allocation button from the model parameter.
     */
    private void modelChange(String modelId) {
        getPageCache().put(modelCacheKey, modelId);
        FilterParameter fp = new FilterParameter();
        //按当前体系过滤业务规则
        QFilter filter = new QFilter("model", "=", Long.parseLong(modelId));
        fp.setFilter(filter);
        BillList billList = this.getControl(KEY_BILLLISTAP);
        billList.setFilterParameter(fp);
        billList.clearSelection();
        this.refreshTree();
        this.refreshList();

        //设置‘历史数据’按钮显示或隐藏
        boolean value = ConfigServiceHelper.getBoolParam(LongUtil.toLong(modelId), "isAllowOpenOldRecords");
        if (value) {
            this.getView().setVisible(true, "bar_allocate_old");
        } else {
            this.getView().setVisible(false, "bar_allocate_old");
        }
    }

    /**
     * Refreshing the list runs setFilter again, so the list picks up the current focused node and
     * the hide-invalid flag.
     */
    @Override
    public void refreshList() {
        BillList billList = this.getControl(KEY_BILLLISTAP);
        billList.refresh();
    }

    /**
     * Depth-first walk over the flat node maps that appends every descendant of nodeId, at any
     * depth, to allChildNodeList. For a tree with A→B→D and A→C, calling it with A adds B, D and C
     * in that order. A node with no children adds nothing, which setFilter uses to tell leaf nodes
     * from catalog nodes. Every map must carry a "parentid".
     */
    private void queryAllChildNodeList(String nodeId, List<Map<String, String>> treeList, List<String> allChildNodeList) {
        for (Map<String, String> map : treeList) {
            if (map.get("parentid").equals(nodeId)) {
                //不需要判断是否是叶子节点
                allChildNodeList.add(map.get("id"));
                queryAllChildNodeList(map.get("id"), treeList, allChildNodeList);
            }
        }
    }

    /**
     * Scans the direct children of nodeId in list order. The first child whose "isleaf" parses as
     * true is added and the search stops. Each non-leaf child met before it has all its
     * descendants added instead. The list stays empty only when nodeId has no direct children, or
     * its non-leaf children have no descendants; initTree then drops nodeId from the tree.
     */
    private void queryAllChildNodeListByIsleaf(String nodeId, List<Map<String, String>> treeList, List<String> allChildNodeList) {
        for (Map<String, String> map : treeList) {
            if (map.get("parentid").equals(nodeId)) {
                if (Boolean.parseBoolean(map.get("isleaf"))) {
                    //子节点是叶子节点时记录该节点后结束查找
                    allChildNodeList.add(map.get("id"));
                    return;
                } else {
                    //需要进入到子节点中判断
                    queryAllChildNodeList(map.get("id"), treeList, allChildNodeList);
                }
            }
        }
    }

    /**
     * Clears the tree control and rebuilds it from the database; the rebuild can also reset
     * FOCUS_NODE_ID to the root.
     */
    private void refreshTree() {
        TreeView tree = this.getControl(KEY_BIZRULECATALOG);
        tree.deleteAllNodes();
        this.initTree();
    }

    /**
     * Remembers the focused node before the rebuild, because initTree may overwrite FOCUS_NODE_ID
     * with "0". Only in CM or RPT mode is the old node re-cached, clicked and focused again;
     * otherwise the focus stays on the root.
     */
    private void refreshTree4Click() {
        String nodeId = getPageCache().get(FOCUS_NODE_ID);
        this.refreshTree();
        // 刷新树之后默认展示点击节点
        if ((isCM() || isRPT()) && StringUtils.isNotEmpty(nodeId)) {
            getPageCache().put(FOCUS_NODE_ID, nodeId);
            TreeView tree = this.getControl(KEY_BIZRULECATALOG);
            tree.treeNodeClick("", nodeId);
            TreeNode bizrulecatalog = new TreeNode("", nodeId, "");
            tree.focusNode(bizrulecatalog);
        }

    }

    /**
     * Builds the catalog tree for the cached model from the process member tree, ordered by dseq.
     * Leaf processes not marked as business-rule processes are removed first. Nodes numbered TCF,
     * BPNone, TARPT or DIF are then excluded with all their descendants, as are non-leaf nodes
     * left without leaf content. The rest become flat id/number/name/parentid maps, joined by the
     * common library and mounted nodes. The maps are cached as "treelist" and turned into TreeNode
     * children of a synthetic root "0".
     */
    private void initTree() {
        TreeNode bizrulecatalog = new TreeNode();
        long modelid = Long.parseLong(getPageCache().get(modelCacheKey));
        String selectFields = "id,name,number,parent,isleaf,isbizrule";
        QFilter modelFilter = new QFilter("model", QCP.equals, modelid);
        DynamicObjectCollection processObjs = QueryServiceHelper.query("bcm_processmembertree",
                selectFields, modelFilter.toArray(), "dseq");
        // Keeps all non-leaf processes and only those leaf processes flagged isbizrule.
        processObjs.removeIf((processObj) -> !processObj.getBoolean("isbizrule") && processObj.getBoolean("isleaf"));
        Map<String, String> canAddBizRuleCatalogMap = new HashMap<>(16);
        // tmpList mirrors processObjs as maps, including "isleaf", so the child searches below can
        // walk the hierarchy. It is not the list shown in the tree.
        List<Map<String, String>> tmpList = processObjs.stream().map((dynamicObject1) -> {
            StringBuilder sb1 = new StringBuilder();
            Map<String, String> memberMap1 = new HashMap<>(16);
            memberMap1.put("id", dynamicObject1.getString("id"));
            memberMap1.put("number", dynamicObject1.getString("number"));
            memberMap1.put("name", sb1.append(dynamicObject1.getString("name")).append("(").append(dynamicObject1.getString("number")).append(")").toString());
            memberMap1.put("parentid", dynamicObject1.getString("parent"));
            memberMap1.put("isleaf", dynamicObject1.getString("isleaf"));
            return memberMap1;
        }).collect(Collectors.toList());
        // notContains collects the ids to leave out of the displayed tree. It is only queried with
        // contains, so repeated ids do no harm.
        List<String> notContains = new ArrayList<>();
        for (DynamicObject dynamicObject : processObjs) {
            String number = dynamicObject.getString("number");
            String id = dynamicObject.getString("id");
            boolean isleaf = dynamicObject.getBoolean("isleaf");
            if (Arrays.asList("TCF", "BPNone", "TARPT", "DIF").contains(number)) {
                //需要删除该节点以及所有的子节点 不需要判断是否是叶子节点 这种情况自定义设置的就是要删除的
                queryAllChildNodeList(id, tmpList, notContains);
                notContains.add(id);
            } else {
                if (!isleaf) {
                    //记录叶子节点list 不是叶子节点的话 首先不删除 但需要进一步判断子孙叶子节点组成里面是否包含非业务规则节点 若没有则删除
                    List<String> tmpNoChildNodeList = new ArrayList<>(16);
                    queryAllChildNodeListByIsleaf(id, tmpList, tmpNoChildNodeList);
                    if (tmpNoChildNodeList.isEmpty()) {
                        notContains.add(id);
                    }
                }
            }
        }

        List<Map<String, String>> treeList = new ArrayList<>(10);
        // 公共库，一级枚举
        Map<String, String> memberByCommonLibMap = new HashMap<>(4);
        memberByCommonLibMap.put("id", "-1");
        memberByCommonLibMap.put("number", "commonlib");
        memberByCommonLibMap.put("name", ResManager.loadKDString("公共库(None)", "BizRuleListPlugin_12", "fi-bcm-formplugin"));
        memberByCommonLibMap.put("parentid", "0");
        treeList.add(memberByCommonLibMap);

        for (DynamicObject dynamicObject : processObjs) {
            StringBuilder sb = new StringBuilder();
            Map<String, String> memberMap = new HashMap<>(16);
            String nodeId = dynamicObject.getString("id");
            if (notContains.contains(nodeId)) {
                continue;
            }

            memberMap.put("id", dynamicObject.getString("id"));
            memberMap.put("number", dynamicObject.getString("number"));
            memberMap.put("name", sb.append(dynamicObject.getString("name")).append("(").append(dynamicObject.getString("number")).append(")").toString());
            memberMap.put("parentid", dynamicObject.getString("parent"));
            // In RPT mode only process numbers listed in RPT_PROCESS are shown; in every other
            // mode all remaining processes are shown. Nodes skipped here still take part in the
            // root and catalog checks below.
            if (isRPT() && BizRuleConstant.RPT_PROCESS.contains(dynamicObject.getString("number"))
                    || !isRPT()) {
                treeList.add(memberMap);
            }
            // The process whose parent is "0" sets the tree root id to "0" and resets both the
            // focused node and the cached root id to "0". addBizRule compares against that root id
            // to refuse creating rules on the root.
            if ("0".equals(dynamicObject.get("parent").toString())) {
                bizrulecatalog.setId("0");
                getPageCache().put(FOCUS_NODE_ID, "0");
                getPageCache().put("rootnodeid", "0");
            } else if (CAN_ADD_BIZRULE_CATALOG_SET.contains(dynamicObject.getString("number"))) {
                canAddBizRuleCatalogMap.put(dynamicObject.getString("number"), dynamicObject.getString("id"));
            }
        }

        addRuleExecuteTypeCatalog(treeList);

        bizrulecatalog.setParentid("");
        bizrulecatalog.setText(ResManager.loadKDString("规则分类", "BizRuleListPlugin_13", "fi-bcm-formplugin"));
        getPageCache().put(can_add_biz_rule_catalog_map, JSON.toJSONString(canAddBizRuleCatalogMap));
        // setFilter reads "treelist" to find child nodes; when it is absent, the list shows
        // nothing.
        if (!treeList.isEmpty()) {
            getPageCache().put("treelist", SerializationUtils.toJsonString(treeList));
        }

        // Turns the flat maps into children of the root starting from parent id "0", then expands
        // every node and focuses the root.
        BCMTreeUtils.setEntryNode(bizrulecatalog, treeList, "0");
        BCMTreeUtils.spreadAllNode(bizrulecatalog);

        TreeView tree = this.getControl(KEY_BIZRULECATALOG);
        tree.addNode(bizrulecatalog);
        tree.focusNode(bizrulecatalog);
    }

    /**
     * Adds the mounted root "-2" under "0", plus leaf children whose ids are execute-type codes.
     * Normally these are all BizRuleConstant.EXECUTE_TYPES; in RPT mode only RPT_ONLY. setFilter
     * and packageData recognise these ids and switch to execute-type filtering.
     */
    private void addRuleExecuteTypeCatalog(List<Map<String, String>> treeList) {
        Map<String, String> mountedNode = new HashMap<>(4);
        mountedNode.put("id", "-2");
        mountedNode.put("number", "mounted");
        mountedNode.put("name", ResManager.loadKDString("挂载式", "BizRuleListPlugin_56", "fi-bcm-formplugin"));
        mountedNode.put("parentid", "0");
        mountedNode.put("isleaf", "0");
        treeList.add(mountedNode);
        if (!isRPT()) {
            for (BizRuleExecuteTypeEnum executeType : BizRuleConstant.EXECUTE_TYPES) {
                Map<String, String> node = new HashMap<>(4);
                node.put("id", executeType.getCode());
                node.put("number", executeType.getShowNumber());
                node.put("name", executeType.getDescription());
                node.put("parentid", "-2");
                node.put("isleaf", "1");
                treeList.add(node);
            }
        } else {
            treeList.add(MapInitHelper.ofMap("id", BizRuleExecuteTypeEnum.RPT_ONLY.getCode(),
                    "number", BizRuleExecuteTypeEnum.RPT_ONLY.getShowNumber(),
                    "name", BizRuleExecuteTypeEnum.RPT_ONLY.getDescription(),
                    "parentid", "-2",
                    "isleaf", "1"));
        }
    }

    /**
     * Reacts to three fields once the base validator passes. The tree checkbox just refreshes the
     * list. A model change reverts to the cached model when the F7 returns no id, and does nothing
     * when the id is unchanged; otherwise it saves the choice and calls modelChange. The
     * hide-invalid switch stores "hideinvalidtag" for setFilter and disables moving rows up and
     * down while only valid rules are listed.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        if (!this.validator())
            return;
        String name = args.getProperty().getName();
        switch(name) {
            case "treecheckbox":
                refreshList();
                break;
            case "modelbd":
                String modelId = UserSelectUtil.getF7SelectId(this.getView(), this.getModelSign());
                if (modelId == null) {
                    this.getModel().setValue(getModelSign(), getPageCache().get(modelCacheKey));
                    return;
                }
                String beforeModelId = this.getPageCache().get(modelCacheKey);
                if (modelId.equals(beforeModelId)) {
                    return;
                }
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
                this.modelChange(modelId); // 刷新树和列表
                break;
            case "hideinvalidrule":
                boolean flag = (Boolean) this.getModel().getValue("hideinvalidrule");
                if (flag) {
                    this.getView().setEnable(false, "moveup", "movedown");
                    getPageCache().put("hideinvalidtag", "1");
                } else {
                    this.getView().setEnable(true, "moveup", "movedown");
                    getPageCache().remove("hideinvalidtag");
                }
                refreshList();
            default:
                break;
        }
    }

    /**
     * Runs before any toolbar click and caches the primary keys of the selected list rows,
     * serialized, under BILLLIST_SELECTED_IDLIST.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        BillList billList = this.getControl(KEY_BILLLISTAP);
        List<Object> idList = new ArrayList<>(10);
        billList.getSelectedRows().forEach(e -> idList.add(e.getPrimaryKeyValue()));
        getPageCache().put(billlist_selected_idlist, ObjectSerialUtil.toByteSerialized(idList));
    }

    /**
     * Dispatches toolbar buttons. A model must be selected, or a business exception stops the
     * click. Selected list rows are rule-process ids, so actions that change rules map them to
     * rule ids first.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (!this.validator()) {
            return;
        }
        final DynamicObject model = (DynamicObject) this.getModel().getValue("modelbd");
        if (model == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系", "BizRuleListPlugin_19", "fi-bcm-formplugin"));
        }
        String key = evt.getItemKey();
        BillList billList = this.getControl(KEY_BILLLISTAP);
        String modelId = getPageCache().get(modelCacheKey);
        // 工具栏按钮处理
        switch(key) {
            case "bar_add":
                FormShowParameter formShowParameter = new FormShowParameter();
                // By Java precedence the condition reads: focus on the common library, OR focus on
                // an execute-type node other than RPT_ONLY. In those cases the script rule editor
                // opens directly. Every other node opens the bcm_ruleconfigtype chooser, whose
                // answer comes back through closedCallBack.
                List<String> mountedNode = BizRuleConstant.EXECUTE_TYPES.stream()
                        .map(BizRuleExecuteTypeEnum::getCode).collect(Collectors.toList());
                String nodeId = getPageCache().get(FOCUS_NODE_ID);
                if (getIsCommon() || mountedNode.contains(nodeId)
                        && !BizRuleExecuteTypeEnum.RPT_ONLY.getCode().equals(nodeId)) {
                    addBizRule("bcm_bizruleentity", BizRuleTypeEnum.SCRIPT.getType());
                } else {
                    formShowParameter.setFormId("bcm_ruleconfigtype");
                    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_ruleconfigtype"));
                    this.getView().showForm(formShowParameter);
                }
                break;
            case BizRuleListPlugin.bar_copy:
                copyBizrule(billList);
                break;
            case "bar_delete":
                if (billList.getSelectedRows() == null || billList.getSelectedRows().isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的业务规则。", "BizRuleListPlugin_20", "fi-bcm-formplugin"));
                    return;
                }
                this.getView().showConfirm(String.format(ResManager.loadKDString("已选择%s条，是否删除选择的数据？", "BizRuleListPlugin_21", "fi-bcm-formplugin"), billList.getSelectedRows().size()), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener(DELETEBIZRULE_COMFIRM, this));
                break;
            case "bar_commit":
                commitBizRule();
                refreshList();
                break;
            case "bar_enable":
            case "bar_disable":
                // Enable and disable share one path. When any selected rule with content would
                // actually change state, the model's calculation status is updated before the
                // status write. The rule of each selected row is then logged by number and name.
                // With nothing selected, only disable shows a tip; enable does nothing.
                boolean isEnable = "bar_enable".equals(key);
                if (billList.getSelectedRows() != null && !billList.getSelectedRows().isEmpty()) {
                    List<Object> idList = new ArrayList<>(10);
                    billList.getSelectedRows().forEach(e -> idList.add(e.getPrimaryKeyValue()));
                    if (isChange(idList, isEnable)) {
                        BizRuleHelper.updateCalculateStatus(modelId);
                    }
                    updateBizRuleStatus(getRuleIdByRuleProcessId(idList), isEnable);
                    QFilter qcf = new QFilter("id", QCP.in, idList);
                    DynamicObjectCollection data = QueryServiceHelper.query("bcm_bizrulealloprocess", "bizrule.name,bizrule.number", new QFilter[] {qcf});
                    if (isEnable) {
                        for (DynamicObject datum : data) {
                            writeOperationLog(BizRuleConstant.getOperationEnable(), datum.getString("bizrule.number"), datum.getString("bizrule.name"), BizRuleConstant.getOperationStatusSuccess());
                        }
                    } else {
                        for (DynamicObject datum : data) {
                            writeOperationLog(BizRuleConstant.getOperationDisable(), datum.getString("bizrule.number"), datum.getString("bizrule.name"), BizRuleConstant.getOperationStatusSuccess());
                        }
                    }
                    refreshList();
                    this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "BizRuleListPlugin_23", "fi-bcm-formplugin"));
                } else if (!isEnable) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BizRuleListPlugin_52", "fi-bcm-formplugin"));
                }
                break;
            case "bar_allocate":
                this.showAllocateForm(BizRuleListPlugin.allocate_formid);
                break;
            case "bar_allocate_old":
                this.showAllocateForm("bcm_brallocate");
                break;
            case "bar_update":
                // Runs the distribution upgrade service. bar_upgrade below hands its work to
                // ThreadPoolService instead.
                BizRuleDistributionUpgradeService service = new BizRuleDistributionUpgradeService();
                service.upgrade();
                break;
            case "bar_executeinfo":
                showExecInfoForm(key);
                break;
            case "bar_refresh":
                // Rebuilds the tree, keeping the focused node where refreshTree4Click supports it,
                // then drops the selection and reloads the list.
                this.refreshTree4Click();
                billList.clearSelection();
                this.refreshList();
                break;
            case bar_import:
                showImportView(model, key);
                break;
            case "bar_export":
            case BAR_EXPORT_PART:
                exportRule(model, key);
                break;
            case "bar_sort":
                bizRuleSort();
                break;
            case "bar_retrieval":
                // Opens rule retrieval in a tab keyed by getPageId, passing the model id, and logs
                // the view.
                FormShowParameter showParameter1 = new FormShowParameter();
                showParameter1.setFormId("bcm_bizruleentitretrieva");
                showParameter1.setCustomParam("KEY_MODEL_ID", modelId);
                showParameter1.setPageId(getPageId(key));
                XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), showParameter1);
                getView().showForm(showParameter1);
                writeOperationLog(ResManager.loadKDString("查看规则检索", "BizRuleListPlugin_55", "fi-bcm-formplugin"),
                        BizRuleConstant.getOperationStatusSuccess());
                break;
            case "bar_help":
                FormShowParameter showParameter2 = new FormShowParameter();
                showParameter2.setFormId("bcm_rulehelperguide");
                showParameter2.setPageId(getPageId(key));
                XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), showParameter2);
                getView().showForm(showParameter2);
                writeOperationLog(ResManager.loadKDString("查看帮助手册", "BizRuleListPlugin_68", "fi-bcm-formplugin"),
                        BizRuleConstant.getOperationStatusSuccess());
                break;
            case "bar_upgrade":
                // The internal-id update is passed to ThreadPoolService as a task with a null
                // argument.
                ThreadPoolService.runRulesAsyncThread(() -> BizRuleUtil.updateBizRuleInternalId(null));
                break;
        }

    }

    /**
     * A full export passes an empty id list. A partial export passes the selected rule-process
     * ids, and stops with a tip when none are selected. A null message from the helper counts as
     * success; any other message is shown as an error and logged as a failed export.
     */
    private void exportRule(DynamicObject model, String key) {
        String errMsg;
        if ("bar_export".equals(key)) {
            errMsg = BizRuleExportHelper.exportBizRule(this.getClientViewProxy(), model.getLong("id"),
                    model.getString("shownumber"), this.getUserId(), Collections.emptyList());
        } else {
            BillList billList = this.getControl(KEY_BILLLISTAP);
            List<Object> idList = new ArrayList<>(10);
            billList.getSelectedRows().forEach(e -> idList.add(e.getPrimaryKeyValue()));
            if (idList.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要导出的业务规则。", "BizRuleListPlugin_71", "fi-bcm-formplugin"));
                return;
            }
            errMsg = BizRuleExportHelper.exportBizRule(this.getClientViewProxy(), model.getLong("id"),
                    model.getString("shownumber"), this.getUserId(), idList);
        }
        if (errMsg != null) {
            writeMultiLangLog(BizRuleConstant.getOperationExport(), BizRuleConstant.getOperationExportFail());
            this.getView().showErrorNotification(errMsg);
        } else {
            writeMultiLangLog(BizRuleConstant.getOperationExport(), BizRuleConstant.getOperationExportSuccess());
        }
    }

    /**
     * Copies every rule behind the selected rows, together with its process rows and template
     * allocation rows. The selected rule-process ids are collected into a set of rule ids, so a
     * rule selected under two processes is copied once. Copies get new ids, a copy suffix on
     * number and name, empty run content, status ADDED, and the current user and time. All three
     * entity groups are saved in one transaction; any failure logs each source rule as failed,
     * rolls back and raises an error.
     */
    private void copyBizrule(BillList billList) {
        if (billList.getSelectedRows() == null || billList.getSelectedRows().isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要复制的业务规则。", "BizRuleListPlugin_62", "fi-bcm-formplugin"));
            return;
        }
        Object[] selectIds = billList.getSelectedRows().getPrimaryKeyValues();
        Set<Long> bizruleIds = QueryServiceHelper.query("bcm_bizrulealloprocess", "bizrule.id", new QFilter[] {
                        new QFilter("id", QCP.in, selectIds)}).stream()
                .map((dyn) -> dyn.getLong("bizrule.id"))
                .collect(Collectors.toSet());

        DynamicObject[] bizRules = BusinessDataServiceHelper.load(bizruleIds.toArray(),
                BusinessDataServiceHelper.newDynamicObject("bcm_bizruleentityconfig").getDynamicObjectType());
        if (bizRules == null || bizRules.length <= 0) {
            return;
        }
        DynamicObject[] bizruleProcess = BusinessDataServiceHelper.load("bcm_bizrulealloprocess",
                "bizrule.id,dimension.id,member,execsort,model.id",
                new QFilter[] {new QFilter("bizrule.id", QCP.in, bizruleIds)},
                "bizrule.id, member");
        // Groups process rows by rule id with a linear filter per rule, so each copy gets only its
        // own rows. A rule without process rows maps to an empty list.
        HashMap<Long, ArrayList<DynamicObject>> biz2ProcessMap = new HashMap<>(bizruleIds.size());
        for (Long id : bizruleIds) {
            ArrayList<DynamicObject> collect = (ArrayList<DynamicObject>) Arrays.stream(bizruleProcess)
                    .filter(p -> p.getLong("bizrule.id") == id).collect(Collectors.toList());
            biz2ProcessMap.put(id, collect);
        }

        DynamicObject[] bizAllocates = BusinessDataServiceHelper.load("bcm_brallocateentity",
                "template.id,papertemplate.id,bizrule.id,dimension.id,model.id,execseq,execwhenopen,execwhensave,creator,createdate,modifier,modifydate",
                new QFilter[] {new QFilter("bizrule.id", QCP.in, bizruleIds)});
        HashMap<Long, ArrayList<DynamicObject>> biz2AllocateMap = new HashMap<>(bizruleIds.size());
        for (Long id : bizruleIds) {
            ArrayList<DynamicObject> collect = (ArrayList<DynamicObject>) Arrays.stream(bizAllocates)
                    .filter(p -> p.getLong("bizrule.id") == id)
                    .collect(Collectors.toList());
            biz2AllocateMap.put(id, collect);
        }

        ArrayList<DynamicObject> copyBizrules = new ArrayList<>(bizRules.length);
        // One unique id per loaded rule is fetched up front and consumed in order by remove(0), so
        // the list must hold at least bizRules.length ids.
        List<Long> nextUniqueIds = BizRuleUtil.getNextUniqueIds(getModelId(), bizRules.length);
        ArrayList<DynamicObject> copyBizBps = new ArrayList<>(10);
        ArrayList<DynamicObject> copyBizAllocates = new ArrayList<>(10);
        String modelNumber = MemberReader.findModelNumberById(getModelId());
        for (DynamicObject bizrule : bizRules) {
            DynamicObject copyBizrule = (DynamicObject) OrmUtils.clone(bizrule, false, true);
            long copyBizruleId = DBServiceHelper.genGlobalLongId();
            copyBizrule.set("id", copyBizruleId);
            // The suffix is computed against rule numbers already in bcm_bizruleentity for this
            // model. The same suffix is appended to the name, so number and name stay paired.
            String suffix = CreateCopyNameUtil.getCopyNumberOrNameSuffix("number",
                    bizrule.getString("number"), "copy", "bcm_bizruleentity",
                    new QFBuilder("model", QCP.equals, getModelId()));
            copyBizrule.set("number", bizrule.getString("number") + suffix);
            copyBizrule.set("name", bizrule.getString("name") + suffix);
            // Clearing content leaves the copy without a committed run version. executeseq is set
            // one past the source's value.
            copyBizrule.set("content", null);
            copyBizrule.set("executeseq", bizrule.getInt("executeseq") + 1);
            copyBizrule.set("runstatus", BizRuleRunStatusEnum.ADDED.getIndex());
            copyBizrule.set("createtime", TimeServiceHelper.now());
            copyBizrule.set("modifytime", TimeServiceHelper.now());
            copyBizrule.set("creator", RequestContext.get().getCurrUserId());
            copyBizrule.set("modifier", RequestContext.get().getCurrUserId());
            copyBizrule.set("uniqueid", nextUniqueIds.remove(0));
            copyBizrules.add(copyBizrule);
            ArrayList<DynamicObject> process = biz2ProcessMap.get(bizrule.getLong("id"));
            StringJoiner stringJoiner = new StringJoiner(",");
            if (CollectionUtils.isNotEmpty(process)) {
                for (DynamicObject bizBp : process) {
                    DynamicObject copyBizBp = BusinessDataServiceHelper.newDynamicObject("bcm_bizrulealloprocess");
                    DynamicObjectUtils.copy(bizBp, copyBizBp);
                    // Each copied process row points at the new rule and is placed one after the
                    // source in execsort. Its member name is collected for config rules.
                    copyBizBp.set("bizrule", copyBizrule);
                    copyBizBp.set("execsort", copyBizBp.getInt("execsort") + 1);
                    copyBizBps.add(copyBizBp);
                    stringJoiner.add(MemberReader.findProcessMemberById(modelNumber, bizBp.getLong("member")).getName());
                }
            }
            // Config rules also get the joined process names, such as "A,B" for members A and B,
            // and a debug script rebuilt from the copy.
            if (BizRuleTypeEnum.CONFIG.getType().equals(bizrule.getString("type"))) {
                copyBizrule.set("alloprocessname", stringJoiner.toString());
                copyBizrule.set("debug", BizRuleConfigFormulaHelper.buildScript(copyBizrule));
            }
            stringJoiner.setEmptyValue("");

            ArrayList<DynamicObject> allocates = biz2AllocateMap.get(bizrule.getLong("id"));
            if (CollectionUtils.isNotEmpty(allocates)) {
                for (DynamicObject allocate : allocates) {
                    DynamicObject copyAllocate = BusinessDataServiceHelper.newDynamicObject("bcm_brallocateentity");
                    DynamicObjectUtils.copy(allocate, copyAllocate);
                    copyAllocate.set("bizrule", copyBizrule);
                    copyBizAllocates.add(copyAllocate);
                }
            }
        }
        // The three saves share one transaction, and markRollback in the catch discards all of
        // them together.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(copyBizrules.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(copyBizBps.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(copyBizAllocates.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                for (DynamicObject biz : bizRules) {
                    writeOperationLog(BizRuleConstant.getOperationCopy().getDescription(),
                            biz.getString("number"), biz.getString("name"),
                            BizRuleConstant.getOperationStatusFail());
                }
                log.error("Bizrule copy fail: ", e);
                tx.markRollback();
                throw new KDBizException(ResManager.loadKDString("复制规则失败。", "BizRuleListPlugin_63", "fi-bcm-formplugin"));
            }
            // Success is logged per source rule only after all three saves have returned.
            for (DynamicObject biz : bizRules) {
                writeOperationLog(BizRuleConstant.getOperationCopy().getDescription(),
                        biz.getString("number"), biz.getString("name"),
                        BizRuleConstant.getOperationStatusSuccess());
            }
        }
        billList.refresh();
        this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "BizRuleListPlugin_64", "fi-bcm-formplugin"));
    }

    /**
     * Page id = this page id + button key + model id. Each model therefore gets its own tab per
     * action, and a second click can find that tab.
     */
    private String getPageId(String key) {
        return getView().getPageId() + key + getModelId();
    }

    /**
     * Opens the import dialog modally with the model id, model number and user. The close callback
     * carries the button key, so closedCallBack can show success and refresh when the dialog
     * returns "OK".
     */
    private void showImportView(DynamicObject model, String key) {
        FormShowParameter formparam = new FormShowParameter();
        // 设置弹出新页面的标识
        formparam.setFormId("bcm_bizruleimport");
        // 设置页面已何种方式显示，Modal-模态
        formparam.getOpenStyle().setShowType(ShowType.Modal);
        // 设置页面状态为新增（ADDNEW）
        formparam.setStatus(OperationStatus.ADDNEW);
        // 设置自定义参数
        formparam.setCustomParam("modelId", model.getLong("id"));
        formparam.setCustomParam("modelNum", model.getString("shownumber"));
        formparam.setCustomParam("userId", this.getUserId());
        // 设置页面关闭回调处理，在页面关闭后的回调方法中判断是否要刷新列表
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        formparam.setCloseCallBack(closeCallBack);
        this.getView().showForm(formparam);
    }

    /**
     * Returns true as soon as one rule with run content would really change state. That means
     * status 1 (enabled, as updateBizRuleStatus writes it) being disabled, or status 2 being
     * enabled. Rules with empty content never count, and an empty load returns false.
     */
    public boolean isChange(List<Object> idList, boolean isEnable) {
        DynamicObject[] objs = getBizRuleEntitys(idList);
        if (ArrayUtils.isEmpty(objs)) {
            return false;
        }
        for (DynamicObject obj : objs) {
            int status = obj.getInt("status");
            boolean think = StringUtils.isNotEmpty(obj.getString("content"));
            if (((status == 1 && !isEnable) || (status == 2 && isEnable))
                    && think) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when any of the rules is enabled (status 1), whatever its content.
     */
    public boolean isChange(List<Object> idList) {
        DynamicObject[] objs = getBizRuleEntitys(idList);
        if (ArrayUtils.isEmpty(objs)) {
            return false;
        }
        for (DynamicObject obj : objs) {
            int status = obj.getInt("status");
            if (status == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads rule entities for rule-process ids by first translating them to rule ids.
     */
    public DynamicObject[] getBizRuleEntitys(List<Object> idList) {
        QFilter filter = new QFilter("id", QCP.in, getRuleIdByRuleProcessId(idList).toArray());
        return BusinessDataServiceHelper.load("bcm_bizruleentity", "id,status,runstatus,content", new QFilter[] { filter });
    }

    /**
     * Requires at least one row in the current list, not in the selection. It then opens the sort
     * form with the focused node id as process id; the list refreshes only when the form returns
     * "OK".
     */
    private void bizRuleSort() {
        String nodeId = getPageCache().get(FOCUS_NODE_ID);
        BillList billList = this.getControl(KEY_BILLLISTAP);
        ListSelectedRowCollection ls = billList.getCurrentListAllRowCollection();
        if (ls == null || ls.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有规则需要排序。", "BizRuleListPlugin_54", "fi-bcm-formplugin"));
        } else {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "bizrulesort"));
            formShowParameter.setCustomParam("processid", nodeId);
            formShowParameter.setCustomParam("model", this.getModelId());
            formShowParameter.setFormId("bcm_bizrulesort");
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Checks the selection and asks for confirmation. The commit itself happens in
     * doCommitBizRule, called from confirmCallBack.
     */
    private void commitBizRule() {
        if (checkSelection(ResManager.loadKDString("请选择需要提交的业务规则。", "BizRuleListPlugin_33", "fi-bcm-formplugin"))) return;
        this.getView().showConfirm(ResManager.loadKDString("提交后调试版内容将会覆盖到运行版，确定提交？", "BizRuleListPlugin_34", "fi-bcm-formplugin"), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(commitbizrule_comfirm, this));
    }

    /**
     * Copies each selected rule's debug version into content, making it the run version, and
     * stamps modifier and time. Config rules not yet in COMMITED state also drop logic rows
     * flagged deleted, and mark the rest valid with a commit-expression snapshot. Every rule is
     * then set to COMMITED and saved in one call. An empty load still shows the success tip.
     */
    private void doCommitBizRule() {
        BillList billList = this.getControl(KEY_BILLLISTAP);
        List<Object> ids = new ArrayList<>(10);
        billList.getSelectedRows().forEach(e -> ids.add(e.getPrimaryKeyValue()));
        DynamicObject[] array = BusinessDataServiceHelper.load(getRuleIdByRuleProcessId(ids).toArray(),
                BusinessDataServiceHelper.newDynamicObject("bcm_bizruleentityconfig").getDynamicObjectType());
        if (array != null && array.length > 0) {
            for (DynamicObject rule : array) {
                rule.set("content", rule.get("debug"));
                rule.set("modifier", RequestContext.get().getCurrUserId());
                rule.set("modifytime", TimeServiceHelper.getTimeStamp());

                if (BizRuleTypeEnum.CONFIG.getType().equals(rule.getString("type")) &&
                        BizRuleRunStatusEnum.COMMITED.getIndex() != rule.getInt("runstatus")) {
                    DynamicObjectCollection ruleLogics = rule.getDynamicObjectCollection("entryentity");
                    ruleLogics.removeIf(BizRuleHelper::isDelete);
                    ruleLogics.forEach((ruleLogic) -> {
                        ruleLogic.set("isdelete", BizRuleLogicStatusEnum.VALID.getStatus());
                        ruleLogic.set("logic_commitexpr", BizRuleExportHelper.getRuleInfoBean(ruleLogic));
                    });
                }

                rule.set("runstatus", BizRuleRunStatusEnum.COMMITED.getIndex());
            }
            SaveServiceHelper.save(array);
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "BizRuleListPlugin_67", "fi-bcm-formplugin"));
        billList.clearSelection();
    }

    /**
     * Returns true after showing the tip when nothing is selected, so callers stop on true.
     */
    private boolean checkSelection(String tips) {
        BillList billList = this.getControl(KEY_BILLLISTAP);
        if (!(billList.getSelectedRows() == null || billList.getSelectedRows().isEmpty())) {
            return false;
        }
        this.getView().showTipNotification(tips);
        return true;
    }

    /**
     * Adds filters for the focused node on every list refresh. With the hide-invalid flag set,
     * only enabled rules with content remain. The common library shows member -1, and the mounted
     * root shows one row per mounted rule number. An execute-type node shows rules of its own
     * type. A process node shows nothing when it has children, and otherwise shows its rows with
     * execute type ALL, EXTCONV_ONLY or ADJEJE_ONLY.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String nodeId = getPageCache().get(FOCUS_NODE_ID);
        String tag = getPageCache().get("hideinvalidtag");
        QFilter modelFilter = new QFilter("model", "=", this.getModelId());
        // 挂载式
        List<String> mountedNode = BizRuleConstant.EXECUTE_TYPES.stream()
                .map(BizRuleExecuteTypeEnum::getCode).collect(Collectors.toList());
        // The "1" tag is written by propertyChanged when hideinvalidrule is switched on and
        // removed when it is switched off.
        if ("1".equals(tag)) {
            QFilter tagFilter = new QFilter("bizrule.status", QCP.equals, "1");
            tagFilter.and("bizrule.content", "is not null", null);
            e.getQFilters().add(tagFilter);
        }
        // 公共库展示过滤条件
        if ("-1".equals(nodeId)) {
            QFilter filter0 = new QFilter("member", "=", -1);
            e.getQFilters().add(filter0);
            this.getView().setVisible(Boolean.TRUE, BizRuleListPlugin.HIDDEN_BUTTONS);
        } else if ("-2".equals(nodeId)) {
            // 挂载式节点下展示所有挂载式规则
            e.getQFilters().add(new QFilter("id", QCP.in, getIds(mountedNode)));
            this.getView().setVisible(Boolean.FALSE, BizRuleListPlugin.HIDDEN_BUTTONS);
        } else if (mountedNode.contains(nodeId)) {
            // 选择挂载类型后，展示相关数据
            e.getQFilters().add(new QFilter("id", QCP.in, getIds(Collections.singletonList(nodeId))));
            this.getView().setVisible(Boolean.TRUE, BizRuleListPlugin.HIDDEN_BUTTONS);
            // Under execute-type nodes, sorting stays available only for INVEST_ONLY, matching the
            // blanked execsort column in packageData.
            if (!nodeId.equals(BizRuleExecuteTypeEnum.INVEST_ONLY.getCode())) {
                this.getView().setVisible(Boolean.FALSE, "bar_sort");
            }
        } else {
            String str = getPageCache().get("treelist");
            if (str == null) {
                // Without a cached tree there is nothing to match, so 1 != 1 empties the list.
                e.getQFilters().add(new QFilter("1", QCP.not_equals, 1));
                return;
            }
            // With no focused node, the method returns before the delete-status, model and sort
            // settings at its end are added.
            if (nodeId == null)
                return;
            List<String> nodeids = Lists.newArrayList();
            nodeids.add(nodeId);
            List<Long> collect = nodeids.stream().map(Long::parseLong).collect(Collectors.toList());
            QFilter qFilter1 = new QFilter("member", QCP.in, collect);

            // 非叶子节点下不展示数据
            List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils.fromJsonString(str, List.class);
            List<String> list = new ArrayList<>(10);
            // Any descendant in the cached tree marks this as a catalog node, so the buttons are
            // hidden and the list is emptied.
            queryAllChildNodeList(nodeId, treeList, list);
            if (!list.isEmpty()) {
                this.getView().setVisible(Boolean.FALSE, BizRuleListPlugin.HIDDEN_BUTTONS);
                e.getQFilters().add(new QFilter("1", QCP.not_equals, 1));
                return;
            } else {
                boolean isEdit = true;
                // In RPT mode, rules can be maintained only under EIRpt, ERAdj, IRpt and RAdj.
                // Outside RPT mode, every leaf process allows it.
                if (isRPT()) {
                    IDNumberTreeNode process = MemberReader.findMemberById(getModelId(), "bcm_processmembertree", Long.parseLong(nodeId));
                    if ( "EIRpt".equals(process.getNumber())
                            || "ERAdj".equals(process.getNumber())
                            || "IRpt".equals(process.getNumber())
                            || "RAdj".equals(process.getNumber())) {
                        isEdit = true;
                    } else {
                        isEdit = false;
                    }
                }
                this.getView().setVisible(isEdit, "bar_add", "bar_delete", "bar_commit", "bar_enable", "bar_sort");
            }
            e.getQFilters().add(qFilter1);
            e.getQFilters().add(new QFilter("bizrule.executetype", "in", Arrays.asList(BizRuleExecuteTypeEnum.ALL.getCode(),
                    BizRuleExecuteTypeEnum.EXTCONV_ONLY.getCode(), BizRuleExecuteTypeEnum.ADJEJE_ONLY.getCode())));
        }
        // Every branch that reaches this point drops rows of deleted rules, enforces the current
        // model and orders rows by execsort.
        QFilter filter = new QFilter("bizrule.deletestatus", "=", false);
        filter.and(modelFilter);
        e.getQFilters().add(filter);
        e.setOrderBy("execsort");
    }

    /**
     * Finds the model's process rows whose rule has one of the given execute types, keeping the
     * first row met per rule number. For example, rows (11,R1), (12,R1), (13,R2) yield {11, 13}.
     * Which of two rows for the same number wins depends on query order.
     */
    private Set<Long> getIds(List<String> mountedNode) {
        QFilter modelFilter = new QFilter("model", "=", this.getModelId());
        modelFilter.and(new QFilter("bizrule.executetype", "in", mountedNode));
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_bizrulealloprocess", "id,bizrule.number",
                modelFilter.toArray());
        Set<String> nums = new HashSet<>(16);
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject object : query) {
            if (!nums.contains(object.getString("bizrule.number"))) {
                ids.add(object.getLong("id"));
                nums.add(object.getString("bizrule.number"));
            }
        }
        return ids;
    }

    /**
     * Reuses the execution-info tab when the main view still holds a page with the same page id,
     * sending the action that activates it. Otherwise it opens a new list tab with the model id,
     * parented to this view's parent when there is one, and logs the view.
     */
    private void showExecInfoForm(String key) {
        IFormView mainPageView = this.getView().getMainView();
        String pageId = getPageId(key);
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView pageView = mainPageView.getView(pageId);
            pageView.activate();
            this.getView().sendFormAction(pageView);
        } else {
            ListShowParameter param = new ListShowParameter();
            param.setFormId("bcm_brexecuteinfo");
            param.setBillFormId("bcm_brexecuteinfoentity");
            param.setCustomParam("modelid", getPageCache().get(modelCacheKey));
            param.setPageId(pageId);
            IFormView pageView = this.getView().getParentView();
            if (pageView != null) {
                param.setParentPageId(this.getView().getParentView().getPageId());
            }
            XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), param);
            String exeInfo = ResManager.loadKDString("执行情况", "BizRuleListPlugin_46", "fi-bcm-formplugin");
            param.setCaption(exeInfo);
            this.getView().showForm(param);
            writeOperationLog(BizRuleConstant.getOperationView() + exeInfo, BizRuleConstant.getOperationStatusSuccess());
        }
    }

    /**
     * Allocation forms share one page id per model and list page: "ruleAllocate" + model id + page
     * id. A second click therefore activates the open tab. A new form opens through the parent
     * view when this page has one, and from this view otherwise.
     */
    private void showAllocateForm(String form) {
        FormShowParameter param = new FormShowParameter();
        IFormView mainPageView = this.getView().getMainView();
        IFormView parentView = this.getView().getParentView();
        String modelId = getPageCache().get(modelCacheKey);
        String pageId = "ruleAllocate" + modelId + this.getView().getPageId();
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        } else {
            param.setFormId(form);
            param.setCustomParam("modelid", modelId);
            param.setCustomParam("parentFormId", this.getView().getEntityId());
            param.setPageId(pageId);
            param.setCaption(ResManager.loadKDString("业务规则分配", "BizRuleListPlugin_47", "fi-bcm-formplugin"));
            if (parentView == null) {
                XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), param);
                this.getView().showForm(param);
            } else {
                XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), parentView, param);
                parentView.showForm(param);
                this.getView().sendFormAction(parentView);
            }
        }
    }

    /**
     * Loads the rules by id and deletes them. It returns the loaded objects so the caller can
     * still log their numbers and names. Before deleting, if at least one rule is enabled (status
     * "1") with content, the model's calculation status is updated once.
     */
    private DynamicObject[] updateBizRule(List<Object> idList) {
        DynamicObject[] entitys = BusinessDataServiceHelper.load("bcm_bizruleentity",
                "number,name,content,status,deletestatus,modifier,modifytime",
                new QFilter[] {new QFilter("id", "in", idList.toArray())});
        Arrays.stream(entitys)
                .filter(e -> "1".equals(e.getString("status")) && StringUtils.isNotEmpty(e.getString("content")))
                .findFirst().ifPresent(ru -> BizRuleHelper.updateCalculateStatus(String.valueOf(getModelId())));
        if (entitys.length > 0) {
            DeleteServiceHelper.delete(entitys[0].getDynamicObjectType(), entitys);
        }
        return entitys;
    }

    /**
     * Sets status 1 for enable or 2 for disable, plus modifier and modify time, on each rule. The
     * select list is built from the map's keys without brackets. For example, "[status, modifier,
     * modifytime]" becomes "status, modifier, modifytime", so the loaded objects carry the fields
     * being written.
     */
    private void updateBizRuleStatus(List<Object> idList, boolean isEnable) {
        Map<String, Object> saveInfo = new HashMap<>(16);
        saveInfo.put("status",  isEnable ? 1 : 2);
        saveInfo.put("modifier", RequestContext.get().getCurrUserId());
        saveInfo.put("modifytime", TimeServiceHelper.getTimeStamp());
        QFilter filter = new QFilter("id", QCP.in, idList.toArray());
        String properties = saveInfo.keySet().toString().substring(1, saveInfo.keySet().toString().length() - 1);
        DynamicObject[] entitys = BusinessDataServiceHelper.load("bcm_bizruleentity", properties, new QFilter[] {filter});
        if (entitys.length > 0) {
            for (DynamicObject e : entitys) {
                for (Map.Entry<String, Object> entry : saveInfo.entrySet()) {
                    e.set(entry.getKey(), entry.getValue());
                }
            }
            SaveServiceHelper.save(entitys);
        }
    }

    /**
     * The entity whose rows the list shows; selected primary keys in this class are ids of this
     * entity.
     */
    @Override
    public String getBizEntityNumber() {
        return "bcm_bizrulealloprocess";
    }

    /*
    添加业务规则功能
     */
    private void addBizRule(String formId, String type) {
        // Opens a new rule form of the given form id for the focused node. A missing focus shows a
        // tip, and outside RPT mode the root node is refused. The catalog JSON carries a catalog
        // id (Normal in RPT mode, IRpt otherwise) and the focused node as scenario catalog. Focus
        // "-1" also marks the rule as common. The form reports back under formId, and
        // closedCallBack refreshes the list for both editor ids.
        String focusNodeId = getPageCache().get(FOCUS_NODE_ID);
        String rootNodeId = getPageCache().get("rootnodeid");
        if (focusNodeId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务规则所属的分类。", "BizRuleListPlugin_48", "fi-bcm-formplugin"));
            return;
        } else if (!isRPT() && rootNodeId.equals(focusNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("不可在此分类上创建业务规则，请选择其他分类后重试。", "BizRuleListPlugin_49", "fi-bcm-formplugin"));
            return;
        }

        JSONObject catalog = new JSONObject();
        long normalId = getNormalProcessCatalogId();
        long iRptId = getIrptProcessCatalogId();
        if (isRPT()) {
            catalog.put("id", normalId);
            catalog.put("processcatalog", normalId);
        } else {
            catalog.put("id", iRptId);
            catalog.put("processcatalog", iRptId);
        }
        catalog.put("scatalog", focusNodeId);

        BillShowParameter formShowParameter = new BillShowParameter();
        if ("-1".equals(focusNodeId)) {
            formShowParameter.setCustomParam("iscommon", true);
        } else {
            formShowParameter.setCustomParam("iscommon", false);
        }
        formShowParameter.setCustomParam("nodeId", focusNodeId);
        formShowParameter.setBillStatus(BillOperationStatus.ADDNEW);
        formShowParameter.setFormId(formId);
        formShowParameter.setCaption(String.format(ResManager.loadKDString("业务规则-%s", "BizRuleListPlugin_51", "fi-bcm-formplugin"),
                BizRuleTypeEnum.getEnumByType(type).getDesc()));
        // The model id is forwarded under the same KEY_MODEL_ID key that afterCreateNewData reads
        // from its own show parameter.
        formShowParameter.setCustomParam(modelCacheKey, this.getPageCache().get("KEY_MODEL_ID"));
        formShowParameter.setCustomParam("catalog", catalog.toJSONString());
        formShowParameter.setCustomParam("listPageID", this.getView().getPageId());
        formShowParameter.setCustomParam("addFlag", "1");
        formShowParameter.setParentPageId(getView().getPageId());
        XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), formShowParameter);
        CloseCallBack closeCallBack = new CloseCallBack(this, formId);
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Returns the id of the model's catalog numbered BizRuleCatalogEnum.IRpt; the lookup expects
     * exactly such a catalog to exist.
     */
    private long getIrptProcessCatalogId() {
        QFilter filter = new QFilter("model", QCP.equals, getModelId());
        filter.and("number", QCP.equals, BizRuleCatalogEnum.IRpt.getNumber());
        return QueryServiceHelper.queryOne("bcm_bizrulecatalog",
                "id", new QFilter[] {filter}).getLong("id");
    }

    /**
     * Same lookup as above, for the model's catalog numbered BizRuleCatalogEnum.Normal.
     */
    private long getNormalProcessCatalogId() {
        QFilter filter = new QFilter("model", QCP.equals, getModelId());
        filter.and("number", QCP.equals, BizRuleCatalogEnum.Normal.getNumber());
        return QueryServiceHelper.queryOne("bcm_bizrulecatalog",
                "id", new QFilter[] {filter}).getLong("id");
    }

    /**
     * Handles answers from the confirmation dialogs, matched by callback id. Delete removes the
     * rules, logs each one, then removes allocation, execution-info and process rows plus
     * distribution entries inside one transaction. Commit logs each selected row, marks the
     * model's calculation status when any rule is enabled, then commits and refreshes. A callback
     * id of the form "editbizrule|id|name|type" reopens a locked rule read-only.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        if (DELETEBIZRULE_COMFIRM.equals(callBackId)) {
            if (mbce.getResult().equals(MessageBoxResult.Yes)) {
                BillList billList = this.getControl(KEY_BILLLISTAP);
                List<Object> ids = new ArrayList<>(10);
                billList.getSelectedRows().forEach(e2 -> ids.add(e2.getPrimaryKeyValue()));
                // A rule id appears once per selected process row of that rule; the "in" filters
                // below are not affected by the repeats.
                List<Object> ruleIds = getRuleIdByRuleProcessId(ids);
                DynamicObject[] deleteRules = this.updateBizRule(ruleIds);
                for (DynamicObject rule : deleteRules) {
                    writeOperationLog(BizRuleConstant.getOperationDel().getDescription(), rule.getString("number"),
                            rule.getString("name"), BizRuleConstant.getOperationStatusSuccess());
                }
                // The rule entities were already deleted by updateBizRule, so this transaction
                // covers only the dependent rows.
                try (TXHandle tx = TX.required()) {
                    QFilter filter1 = new QFilter("bizrule", QCP.in, ruleIds);
                    BusinessDataWriter.delete("bcm_brallocateentity", new QFilter[] { filter1 });
                    BusinessDataWriter.delete("bcm_brexecuteinfoentity", new QFilter[] { filter1 });
                    BusinessDataWriter.delete("bcm_bizrulealloprocess", new QFilter[] { filter1 });
                    delNewAllocatedRecord(ruleIds);
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "BizRuleListPlugin_50", "fi-bcm-formplugin"));
                this.refreshList();
                billList.clearSelection();
            }
        } else if (commitbizrule_comfirm.equals(callBackId)) {
            if (mbce.getResult().equals(MessageBoxResult.Yes)) {
                BillList billList = this.getControl(KEY_BILLLISTAP);
                List<Object> ids = new ArrayList<>(10);
                billList.getSelectedRows().forEach(e2 -> ids.add(e2.getPrimaryKeyValue()));
                QFilter qcf = new QFilter("id", QCP.in, ids);
                DynamicObjectCollection data = QueryServiceHelper.query("bcm_bizrulealloprocess", "bizrule.name,bizrule.number", new QFilter[] {qcf});
                for (DynamicObject datum : data) {
                    writeOperationLog(BizRuleConstant.getOperationSubmit(), datum.getString("bizrule.number"), datum.getString("bizrule.name"), BizRuleConstant.getOperationStatusSuccess());
                }
                String modelId = getPageCache().get(modelCacheKey);
                // Any enabled rule among the selection marks the model's calculation status as
                // changed before the commit runs.
                boolean changeFlag = isChange(ids);
                if (changeFlag) {
                    BizRuleHelper.updateCalculateStatus(modelId);
                }
                this.doCommitBizRule();
                this.refreshList();
            }
        }
        if (callBackId.startsWith(EDIT_BIZRULE + '|')
            && MessageBoxResult.Yes.equals(mbce.getResult())) {
            // The limit of 4 keeps everything after the third '|' inside the type part. A callback
            // id with fewer parts is shown as a tip and logged as a failed view.
            String[] split = callBackId.split("\\|", 4);
            if (split.length != 4) {
                getView().showTipNotification(ResManager.loadKDString(
                        "传递的参数不正确，请查看操作日志。", "BizRuleListPlugin_70", "fi-bcm-formplugin"));
                writeOperationLog(BizRuleConstant.getOperationView(), callBackId, "",
                        BizRuleConstant.getOperationStatusFail());
            } else {
                editBizRule(split[1], split[2], split[3], true);
            }
        }
    }

    /**
     * Removes deleted rules from the model's distribution records. A record whose single entry
     * points to a deleted or missing rule is deleted outright. Otherwise, entries with a missing
     * or deleted rule are removed, and only records that lost an entry are saved. For example,
     * entries [R1] with R1 deleted delete the record, while entries [R1, R5] keep R5 and are
     * saved.
     */
    private void delNewAllocatedRecord(List<Object> ruleIds) {
        QFBuilder qfBuilder = new QFBuilder("model", "=", this.getModelId());
        qfBuilder.and("entryentity.bizrule", QCP.in, ruleIds);
        DynamicObject[] alls = BusinessDataServiceHelper.load("bcm_bizruledistribution",
                "id,entryentity,entryentity.bizrule", qfBuilder.toArray());
        List<DynamicObject> updates = new ArrayList<>(10);
        List<Long> deletes = new ArrayList<>(10);
        for (DynamicObject all : alls) {
            DynamicObjectCollection entryentity = all.getDynamicObjectCollection("entryentity");
            if (entryentity.size() == 1 && (entryentity.get(0).getDynamicObject("bizrule") == null
                    || ruleIds.contains(entryentity.get(0).getDynamicObject("bizrule").getPkValue()))) {
                deletes.add(all.getLong("id"));
            } else {
                boolean isContain = entryentity.removeIf((e) -> e.getDynamicObject("bizrule") == null
                        || ruleIds.contains(e.getDynamicObject("bizrule").getPkValue()));
                if (isContain) {
                    updates.add(all);
                }
            }
        }
        if (!deletes.isEmpty()) {
            BusinessDataWriter.delete("bcm_bizruledistribution", new QFilter[]{new QFilter("id", QCP.in, deletes)});
        }
        if (!updates.isEmpty()) {
            SaveServiceHelper.save(updates.toArray(new DynamicObject[0]));
        }
    }

    /**
     * On double-click, opens the rule behind the focused row for editing, and always cancels the
     * default row-open behaviour.
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        BillList list = (BillList) evt.getSource();
        if (!list.getSelectedRows().isEmpty()) {
            DynamicObject dynamicObject = list.getModel().loadReferenceData(list.getEntityType(), list.getFocusRowPkId());
            String id = dynamicObject.get("bizrule.id").toString();
            String name = dynamicObject.get("bizrule.name").toString();
            String type = dynamicObject.get("bizrule.type").toString();
            this.editBizRule(id, name, type);
        }
        evt.setCancel(true);
    }

    /**
     * Opens the rule behind a clicked link. An edit lock on the rule is requested first. When the
     * lock is refused and held by another user, a Yes/No confirm offers a read-only view through
     * confirmCallBack and the click stops. A lock held by the current user, missing lock info, or
     * an exception while locking all fall through to normal editing and a view log.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        DynamicObject row = BillListHyperLinkClickUtil.getDynamicObjectFromEvt(args,
                "bizrule.id,bizrule.name,bizrule.number,bizrule.type");
        // A link whose row can no longer be loaded raises a data-not-exist error.
        if (row == null) {
            throw new KDBizException(FiBcmErrorCode.create("fi.bcm.dataNotExist"), ResManager.loadKDString("业务规则", "BizRuleListPlugin_8", "fi-bcm-formplugin"));
        }
        String bizRuleId = row.getString("bizrule.id");
        String bizRuleName = row.getString("bizrule.name");
        String bizRuleNumber = row.getString("bizrule.number");
        String type = row.getString("bizrule.type");
        try {
            boolean lock = MutexServiceHelper.request(bizRuleId, "bcm_bizruleentity", BizRuleConstant.getOperationEdit());
            if (!lock) {
                Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(bizRuleId, "bcm_bizruleentity", BizRuleConstant.getOperationEdit());
                if (lockInfo != null && lockInfo.get("userid") != null &&
                        !lockInfo.get("userid").equals(String.valueOf(RequestContext.get().getCurrUserId()))) {
                    this.getView().showConfirm(String.format(
                            ResManager.loadKDString("%1$s已被%2$s锁定，如需修改请到系统管理-网络互斥中解锁。是否继续查看？",
                            "BizRuleListPlugin_66", "fi-bcm-formplugin"),
                                     bizRuleNumber,
                                     UserServiceHelper.getUsernameByUserid(lockInfo.get("userid"))),
                                     MessageBoxOptions.YesNo,
                                     new ConfirmCallBackListener(String.format("%s|%s|%s|%s",
                                             EDIT_BIZRULE, bizRuleId, bizRuleName, type), this));
                    args.setCancel(true);
                    return;
                }
            }
        } catch (Exception e) {
            log.error("request lock error!", e);
        }
        editBizRule(bizRuleId, bizRuleName, type);
        args.setCancel(true);
        writeOperationLog(BizRuleConstant.getOperationView(), bizRuleNumber, bizRuleName, BizRuleConstant.getOperationStatusSuccess());
    }

    /**
     * The common library is the tree node with id "-1".
     */
    private boolean getIsCommon() {
        String focusNodeId = getPageCache().get(BizRuleListPlugin.FOCUS_NODE_ID);
        return "-1".equals(focusNodeId);
    }

    private void editBizRule(String bizRuleId, String bizRuleName, String type) {
        editBizRule(bizRuleId, bizRuleName, type, false);
    }

    /**
     * Opens a rule form: the config form for type "2" and the script form otherwise. If the page
     * cache maps the rule id to a page that is still open, that page's show parameter is reused
     * with edit status, the read-only flag and the close callback, and shown again. Otherwise the
     * page id is the list page id + rule id: an open page is activated, or a new form is created.
     * A new form opens through the parent view when one exists.
     */
    private void editBizRule(String bizRuleId, String bizRuleName, String type, boolean isOnlyRead) {
        String focusNodeId = getPageCache().get(BizRuleListPlugin.FOCUS_NODE_ID);
        if (focusNodeId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务规则所属的分类。", "BizRuleListPlugin_48", "fi-bcm-formplugin"));
            return;
        }
        //直接点击编辑
        Map<String, Object> openParameter = new HashMap<>(16);
        if ("2".equals(type)) {
            openParameter.put("formId", "bcm_bizruleentityconfig");
        } else {
            openParameter.put("formId", "bcm_bizruleentity");
        }
        openParameter.put("pkId", bizRuleId);
        openParameter.put("listPageID", this.getView().getPageId());
        openParameter.put("iscommon", this.getIsCommon());
        openParameter.put("nodeId", focusNodeId);
        IFormView mainPageView = getView().getMainView();
        IFormView parentView = this.getView().getParentView();
        // Cached page ids keyed by rule id take precedence over the default page id built below.
        if (getPageCache().get(bizRuleId) != null) {
            String pageId = getPageCache().get(bizRuleId);
            if (mainPageView != null && mainPageView.getView(pageId) != null) {
                IFormView childFormView = mainPageView.getView(pageId);
                childFormView.activate();
                FormShowParameter showParameter = childFormView.getFormShowParameter();
                showParameter.setPageId(pageId);
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.setCaption(String.format(ResManager.loadKDString("业务规则-%s", "BizRuleListPlugin_51", "fi-bcm-formplugin"), bizRuleName));
                showParameter.setCustomParam("isOnlyRead", isOnlyRead);
                CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_bizruleentity");
                showParameter.setCloseCallBack(closeCallBack);
                if (ObjectUtils.isEmpty(parentView)) {
                    XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), showParameter);
                    getView().showForm(showParameter);
                } else {
                    XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), parentView, showParameter);
                    parentView.showForm(showParameter);
                    this.getView().sendFormAction(parentView);
                }
                return;
            }
        }
        // The default page id ties the editor tab to this list page and rule, so opening the same
        // rule twice activates one tab.
        String pageId = getView().getPageId() + bizRuleId;
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        } else {
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
            showParameter.setPageId(pageId);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCaption(String.format(ResManager.loadKDString("业务规则-%s", "BizRuleListPlugin_51", "fi-bcm-formplugin"), bizRuleName));
            showParameter.setCustomParam("isOnlyRead", isOnlyRead);
            CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_bizruleentity");
            showParameter.setCloseCallBack(closeCallBack);
            if (ObjectUtils.isEmpty(parentView)) {
                XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), showParameter);
                this.getView().showForm(showParameter);
            } else {
                XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), parentView, showParameter);
                parentView.showForm(showParameter);
                this.getView().sendFormAction(parentView);
            }
        }
    }

    /**
     * Routes child-form closings by action id. Rule forms refresh the list. Sort and import
     * refresh only when "OK" is returned, and import also shows success. The type chooser opens
     * the matching editor, and any other action refreshes the list.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        String actionId = evt.getActionId();
        switch(actionId) {
            case "bcm_bizruleentity":
                this.refreshList();
                break;
            case "bizrulesort":
                if ("OK".equals(returnData))
                    this.refreshList();
                break;
            case bar_import:
                if ("OK".equals(returnData)) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "BizRuleListPlugin_53", "fi-bcm-formplugin"));
                    this.refreshList();
                }
                break;
            case "bcm_ruleconfigtype":
                if (BizRuleTypeEnum.CONFIG.getType().equals(returnData)) {
                    addBizRule("bcm_bizruleentityconfig", returnData.toString());
                } else if (BizRuleTypeEnum.SCRIPT.getType().equals(returnData)) {
                    addBizRule("bcm_bizruleentity", returnData.toString());
                }
                break;
            default:
                this.refreshList();
                break;
        }

    }

    /**
     * Maps rule-process ids to rule primary keys in load order. A rule linked to several selected
     * rows appears several times, and ids matching no row add nothing.
     */
    private List<Object> getRuleIdByRuleProcessId(List<Object> idList) {
        QFilter filter = new QFilter("id", QCP.in, idList);
        DynamicObject[] ruleIds = BusinessDataServiceHelper.load("bcm_bizrulealloprocess", "bizrule", new QFilter[] { filter });
        return Stream.of(ruleIds).map(v -> v.getDynamicObject("bizrule").getPkValue()).collect(Collectors.toList());
    }
}
