/*
 * Lets a user assign ordered packages of business rules to consolidation objects for chosen
 * business processes and execution timings. Depending on the chosen object type, the objects are
 * report templates, equity or intercompany paper templates, integration schemes or check
 * templates. The object and process trees are rebuilt from queries whenever the type changes, and
 * each root TreeNode is also serialized into the page cache so that check listeners, edit loading
 * and the search cursor can find nodes later. The rule grid is filled from a modal picker. The
 * allocate button turns every checked object × process × timing combination into a
 * bcm_bizruledistribution record carrying the grid's rules. When the form is opened with an id
 * custom parameter, it loads that record, locks the trees and type fields, and replaces the stored
 * record on save.
 */
package kd.fi.bcm.formplugin.computing;

import com.google.common.collect.Sets;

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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.bizrule.BizRuleServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateStatusEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecMethodEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.SearchResult;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.batch.BatchInsertService;
import kd.fi.bcm.formplugin.util.ReportListUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * desc: 业务规则分配
 */

public class BizRuleAllocationFormPlugin extends AbstractBaseFormPlugin {
    public static final String TEM_CATALOG_TREE = "temcatalogtree";
    public static final String PROCESS_CATALOG_TREE = "processcatalogtree";
    /**
     * Page cache key for a map from the id of the template row kept for a group to the name of a
     * later row in that group, written by getTemplateCollection only when such renames exist.
     */
    public static final String NEW_NAME_MAP = "new_name_map";
    /**
     * Page cache key holding the serialized root TreeNode of the object tree; the check listener,
     * edit loading and template search all deserialize it, so refreshTemplateTree must have run
     * before any of them.
     */
    private static final String ROOT_NODE = "rootNode";
    /**
     * Page cache key holding the serialized root TreeNode of the process tree, written by
     * refreshProcessTree and read by the process check listener, edit loading and process search.
     */
    private static final String PROCESS_NODE = "processNode";
    /**
     * Page cache key for the serialized list of catalog ids of the current object tree, used on
     * allocation to tell group nodes apart from real objects.
     */
    private static final String TEMPLATE_CATALOG_ID_LIST = "TEMPLATE_CATALOG_LIST";
    private static final String OBJECT_TYPE = "type";
    /**
     * The exec_type value can hold several values joined by commas, because the allocate handler
     * splits it on commas before building records.
     */
    private static final String EXEC_TYPE = "exec_type";
    private static final String BTN_ALLOCATE = "btn_allocate";
    private static final String BTN_REFRESH = "bcm_refresh";
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Page cache key for the serialized SearchResult cursor of the object tree, so the previous
     * and next buttons continue the last template search.
     */
    private static final String CACHE_SEARCH = "cache_search";
    /**
     * Same as the object search cursor key, but for the process tree.
     */
    private static final String PROCESS_CACHE_SEARCH = "process_cache_search";
    private static final String TEMP_AP = "tempap";
    private static final String TEMP_BEFORE = "tempbefore";
    private static final String TEMP_NEXT = "tempnext";
    private static final String PROCESS_AP = "procap";
    private static final String PROCESS_BEFORE = "procbefore";
    private static final String PROCESS_NEXT = "procnext";
    private static final String BTN_ADD = "btn_add";

    /**
     * Field order matters: addRulePackage emits each row's values in exactly this order, taking
     * sort from seqMap or a counter, and taking number, name and id from positions 1, 2 and 0 of
     * each ruleMap entry.
     */
    private static final String[] ENTRYENTITY_FIELDS = new String[]{"sort", "bizrulenumber", "bizrulename", "bizruleid"};

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        this.addClickListeners(TEMP_BEFORE, TEMP_NEXT, PROCESS_BEFORE, PROCESS_NEXT, BTN_ADD);
        Search searchTemp = getControl(TEMP_AP);
        // An empty or null search text shows a tip instead of searching; otherwise the trimmed
        // text is searched in the object tree.
        searchTemp.addEnterListener(event -> {
            if (event.getText() != null && !"".equals(event.getText())) {
                searchTemplate(event.getText().trim());
            } else {
                getView().showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键。", "BizRuleAllocationFormPlugin_4", "fi-bcm-formplugin", new Object[0]));
            }
        });
        Search searchProcess = getControl(PROCESS_AP);
        searchProcess.addEnterListener(event -> {
            if (event.getText() != null && !"".equals(event.getText())) {
                searchProcess(event.getText().trim());
            } else {
                getView().showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键。", "BizRuleAllocationFormPlugin_4", "fi-bcm-formplugin", new Object[0]));
            }
        });
        TreeView tempTree = getControl(TEM_CATALOG_TREE);
        // While the form edits an existing record (an id custom parameter is present), every check
        // change is reversed. A new check is simply unchecked by id. An uncheck must be redone
        // with a TreeNode object, so the node is looked up in the cached root tree. Without an id
        // the user's change stands untouched.
        tempTree.addTreeNodeCheckListener(evt -> {
            Boolean checked = evt.getChecked();
            // 在更新或查看状态下不允许改变模板树
            if (null != getFormCustomParam("id")) {
                if (checked) {
                    // 如果是勾选，则人工取消勾选
                    tempTree.uncheckNode(evt.getNodeId().toString());
                } else {
                    TreeNode object = (TreeNode) ObjectSerialUtil.deSerializedBytes(getPageCache().get(ROOT_NODE));
                    // 如果是取消勾选，则人工勾选
                    tempTree.checkNode(object.getTreeNode(evt.getNodeId().toString()));
                }
                getView().showTipNotification(ResManager.loadKDString("修改分配记录时只能修改分配的规则。", "BizRuleAllocationFormPlugin_14", "fi-bcm-formplugin", new Object[0]));
            }
        });
        TreeView processTree = getControl(PROCESS_CATALOG_TREE);
        // Mirrors the object tree listener for the process tree, reverting changes against the
        // PROCESS_NODE cache when an existing record is being edited.
        processTree.addTreeNodeCheckListener(evt -> {
            Boolean checked = evt.getChecked();
            if (null != getFormCustomParam("id")) {
                if (checked) {
                    // 如果是勾选，则人工取消勾选
                    processTree.uncheckNode(evt.getNodeId().toString());
                } else {
                    TreeNode object = (TreeNode) ObjectSerialUtil.deSerializedBytes(getPageCache().get(PROCESS_NODE));
                    // 如果是取消勾选，则人工勾选
                    processTree.checkNode(object.getTreeNode(evt.getNodeId().toString()));
                }
                getView().showTipNotification(ResManager.loadKDString("修改分配记录时只能修改分配的规则。", "BizRuleAllocationFormPlugin_14", "fi-bcm-formplugin", new Object[0]));
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (isRPT()) {
            getView().setEnable(false, OBJECT_TYPE);
        }
        // The isEdit custom parameter is unboxed here, so the opener must always pass it; a
        // missing value would throw a NullPointerException.
        Boolean isEdit = (Boolean) this.getView().getFormShowParameter().getCustomParam("isEdit");
        if (!isEdit) {
            // 设置默认值
            setExecComboItem(BizRuleExecuteTypeEnum.RPT_ONLY.getCode());
            refreshTemplateTree();
            setValue(EXEC_TYPE, "3");
            refreshProcessTree();
        } else {
            // 初始化数据显示
            DynamicObject dis = BusinessDataServiceHelper.loadSingle(getFormCustomParam("id"), "bcm_bizruledistribution");
            if (null != dis) {
                String type = getObjectTypeByValue(dis.getString("objecttype"));
                getModel().setValue(OBJECT_TYPE, type);
                setExecComboItem(type);
                setValue(EXEC_TYPE, dis.getString("exectype"));
                refreshTemplateTree();
                TreeView temTree = getControl(TEM_CATALOG_TREE);
                // 勾选当前对象
                TreeNode root = (TreeNode) ObjectSerialUtil.deSerializedBytes(getPageCache().get(ROOT_NODE));
                TreeNode treeNode = root.getTreeNode(dis.getString("object.id"));
                temTree.checkNode(treeNode);
                refreshProcessTree();
                // 勾选当前过程
                TreeNode processNode = (TreeNode) ObjectSerialUtil.deSerializedBytes(getPageCache().get(PROCESS_NODE));
                TreeView processTree = getControl(PROCESS_CATALOG_TREE);
                processTree.checkNode(processNode.getTreeNode(dis.getString("process.id")));
                // Stored rows keep their saved seq through seqMap, and addRulePackage prefers it
                // over its own counter. For example, rows (rule 101, seq 2) and (rule 0, seq 1)
                // yield a single grid row for rule 101 with sort 2, since rule id 0 rows are
                // skipped.
                Map<Long, Integer> seqMap = new LinkedHashMap<>(16);
                List<List<Object>> ruleMap = new ArrayList<>(10);
                // 初始化规则包
                for (DynamicObject dyn : dis.getDynamicObjectCollection(ENTRYENTITY)) {
                    long ruleId = dyn.getLong("bizrule.id");
                    // 规则被删除后不显示
                    if (ruleId != 0L) {
                        seqMap.put(ruleId, dyn.getInt("seq"));
                        ruleMap.add(Arrays.asList(ruleId, dyn.getString("bizrule.number"), dyn.getString("bizrule.name")));
                    }
                }
                addRulePackage(seqMap, ruleMap);
                // Only the rule grid stays editable in edit mode; together with the tree check
                // listeners this keeps the record's object, process and timing fixed.
                getView().setEnable(false, OBJECT_TYPE, EXEC_TYPE, TEM_CATALOG_TREE, PROCESS_CATALOG_TREE);
                getView().updateView(TEM_CATALOG_TREE);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (BTN_ALLOCATE.equals(key)) {
            DynamicObjectCollection selectedRules = getModel().getEntryEntity(ENTRYENTITY);
            // 获取勾选的分配对象
            List<Map<String, Object>> selectTemplates = ((TreeView) getControl(TEM_CATALOG_TREE)).getTreeState().getSelectedNodes();
            // 没有选择的话，就提示
            if (selectedRules.isEmpty() || selectTemplates.isEmpty() || Objects.isNull(getModel().getValue(EXEC_TYPE)) ||
                    StringUtils.isEmpty(getModel().getValue(EXEC_TYPE).toString())) {
                getView().showTipNotification(ResManager.loadKDString("待分配的记录不完整，没有勾选对象或执行方式或过程或规则包。", "BizRuleAllocationFormPlugin_11", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // 执行时机
            List<String> execStr = new ArrayList<>(10);
            String execs = getModel().getValue("exec_type").toString();
            for (String str : execs.split(",")) {
                BizRuleExecEnum ruleExecEnum = BizRuleExecEnum.getEnumByValue(str);
                if (null != ruleExecEnum) {
                    execStr.add(ruleExecEnum.getValue());
                }
            }
            // 获取勾选的业务过程
            List<Map<String, Object>> selectedProcesses = ((TreeView) getControl(PROCESS_CATALOG_TREE)).getTreeState().getSelectedNodes();
            // 对象ID与编码
            Map<Long, String> templateIds = new LinkedHashMap<>(10);
            Map<Long, String> processIds = new LinkedHashMap<>(10);
            // Checked nodes whose id is in the cached catalog id list are group nodes and are
            // skipped. The label kept for messages is the first whitespace-separated token of the
            // node text, so a node text of "T01 Balance" gives "T01".
            List<String> tempCatalogs = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(TEMPLATE_CATALOG_ID_LIST));
            // 排除分组节点
            selectTemplates.forEach(tem -> {
                if (!tempCatalogs.contains(tem.get("id").toString())) {
                    templateIds.put(LongUtil.toLong(tem.get("id")), tem.get("text").toString().split("\\s")[0]);
                }
            });
            // 排除根节点
            selectedProcesses.forEach(tem -> {
                // The process tree's root has id "0", so it is excluded even when it is checked.
                if (!Objects.equals("0", tem.get("id").toString())) {
                    processIds.put(LongUtil.toLong(tem.get("id")), tem.get("text").toString().split("\\s")[0]);
                }
            });
            // 过程未选择的默认为0
            if (processIds.isEmpty()) {
                processIds.put(0L, " ");
            }
            DynamicObjectCollection entities = getModel().getEntryEntity(ENTRYENTITY);
            String curKey = "";
            // Read again as a primitive here, so it needs the same isEdit parameter as
            // afterCreateNewData.
            boolean isEdit = (boolean) this.getView().getFormShowParameter().getCustomParam("isEdit");
            if (entities.isEmpty()) {
                // 未添加规则包
                getView().showTipNotification(ResManager.loadKDString("至少需要一条分配记录。", "BizRuleAllocationFormPlugin_10", "fi-bcm-formplugin", new Object[0]));
            } else {
                // 已分配的记录
                Set<String> amountedBizRuleKeys = BizRuleServiceHelper.getAmountedBizRuleKeys(getModelId(),
                        new ArrayList<>(templateIds.keySet()), BizRuleExecuteTypeEnum.getEnumByCode(getModel().getValue(OBJECT_TYPE).toString()),
                        execStr, new ArrayList<>(processIds.keySet()));
                String objectType = getObjectType();
                List<DynamicObject> res = new ArrayList<>(10);
                // Builds one record per object × process × timing. For example, 2 objects, 1
                // process and 2 timings give 4 records, each with a copy of every grid row. In new
                // mode the first combination that already exists shows a tip and returns before
                // the save below, so none of the records are saved.
                for (Map.Entry<Long, String> objectEntry : templateIds.entrySet()) {
                    for (Map.Entry<Long, String> processEntry : processIds.entrySet()) {
                        for (String execValue : execStr) {
                            String tempKey = String.join("|", objectEntry.getKey().toString(), processEntry.getKey().toString(), execValue);
                            if (!isEdit && amountedBizRuleKeys.contains(tempKey)) {
                                getView().showTipNotification(String.format(
                                        ResManager.loadKDString("对象%1$s、%2$s、%3$s，已存在分配记录。", "BizRuleAllocationFormPlugin_9", "fi-bcm-formplugin", new Object[0]),
                                        objectEntry.getValue(), processEntry.getValue(),
                                        BizRuleExecMethodEnum.getEnumByValue(execValue).getDescription()));
                                return;
                            } else {
                                DynamicObject dist = BusinessDataServiceHelper.newDynamicObject("bcm_bizruledistribution");
                                dist.set("model", getModelId());
                                dist.set("exectype", execValue);
                                dist.set("object", objectEntry.getKey());
                                // Holds the entity name chosen by getObjectType, which
                                // afterCreateNewData maps back to the type code when the record is
                                // reopened.
                                dist.set("objecttype", objectType);
                                dist.set("process", processEntry.getKey());
                                dist.set("creater", RequestContext.get().getCurrUserId());
                                DynamicObjectCollection entries = dist.getDynamicObjectCollection(ENTRYENTITY);
                                // Every record gets the same rule list; each row's sort becomes
                                // the entry's seq, and the bizruleid string is converted to a long
                                // id.
                                for (DynamicObject entity : entities) {
                                    DynamicObject dyn = new DynamicObject(entries.getDynamicObjectType());
                                    dyn.set("bizrule", LongUtil.toLong(entity.getString("bizruleid")));
                                    dyn.set("seq", entity.getInt("sort"));
                                    entries.add(dyn);
                                }
                                res.add(dist);
                                // 操作日志
                                writeMultiLangLog(
                                        new OpNameMultiLangEnumBridge("确认", "BizRuleAllocationFormPlugin_15", "fi-bcm-formplugin", "Confirm"),
                                        new OPDescMultiLangEnumBridge("对象%1$s、%2$s、%3$s，确认成功。", "BizRuleAllocationFormPlugin_16", "fi-bcm-formplugin",
                                                new String[]{objectEntry.getValue(), processEntry.getValue(),
                                                        BizRuleExecMethodEnum.getEnumByValue(execValue).getDescription()}));
                            }
                        }
                    }
                }
                // In edit mode the stored record is deleted first, and the built records are given
                // the form's id, so the save writes under the original id.
                if (isEdit) {
                    // 删除旧单据，否则保存时会新增
                    DeleteServiceHelper.delete("bcm_bizruledistribution", new QFBuilder("id", "=", getFormCustomParam("id")).toArray());
                    for (DynamicObject re : res) {
                        re.set("id", getFormCustomParam("id"));
                    }
                }
                SaveServiceHelper.save(res.toArray(new DynamicObject[0]));
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "BizRuleAllocationFormPlugin_3", "fi-bcm-formplugin", new Object[0]));
            }
        } else if (BTN_REFRESH.equals(key) && getFormCustomParam("id") == null) {
            refreshTemplateTree();
            TreeView tree = getControl(PROCESS_CATALOG_TREE);
            List<String> processSelect = tree.getTreeState().getSelectedNodeId();
            tree.uncheckNodes(processSelect);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (TEMP_BEFORE.equals(key)) {
            searchNext(TEM_CATALOG_TREE, CACHE_SEARCH, -1);
        } else if (TEMP_NEXT.equals(key)) {
            searchNext(TEM_CATALOG_TREE, CACHE_SEARCH, 1);
        } else if (PROCESS_BEFORE.equals(key)) {
            searchNext(PROCESS_CATALOG_TREE, PROCESS_CACHE_SEARCH, -1);
        } else if (PROCESS_NEXT.equals(key)) {
            searchNext(PROCESS_CATALOG_TREE, PROCESS_CACHE_SEARCH, 1);
        } else {
            // 添加
            if (BTN_ADD.equals(key)) {
                showRulePackageForm();
            }
        }
    }

    //打开规则包清单界面
    private void showRulePackageForm() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_ruledistribute_f7");
        param.setCustomParam("KEY_MODEL_ID", getModelId());
        param.setCustomParam(OBJECT_TYPE, getModel().getValue(OBJECT_TYPE));
        Map<Long, Integer> seqMap = new HashMap<>(16);
        List<List<Object>> ruleMap = new ArrayList<>(10);
        DynamicObjectCollection entity = getModel().getEntryEntity(ENTRYENTITY);
        for (DynamicObject dyn : entity) {
            seqMap.put(LongUtil.toLong(dyn.getString("bizruleid")), dyn.getInt("sort"));
            ruleMap.add(Arrays.asList(dyn.getString("bizruleid"), dyn.getString("bizrulenumber"), dyn.getString("bizrulename")));
        }
        param.setCustomParam("seqMap", seqMap);
        param.setCustomParam("ruleMap", ruleMap);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(this, "bcm_ruledistribute_f7"));
        getView().showForm(param);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        // After a down move, the selected row sits one position lower, so the row it passed is at
        // curRow - 1; after an up move, it is at curRow + 1.
        if ("moveentrydown".equals(operateKey)) {
            int curRow = selectRows[0];
            Object src = getModel().getValue("sort", curRow);
            Object tar = getModel().getValue("sort", curRow - 1);
            getModel().setValue("sort", tar, curRow);
            getModel().setValue("sort", src, curRow - 1);
        } else if ("moveentryup".equals(operateKey)) {
            int curRow = selectRows[0];
            Object src = getModel().getValue("sort", curRow);
            Object tar = getModel().getValue("sort", curRow + 1);
            getModel().setValue("sort", tar, curRow);
            getModel().setValue("sort", src, curRow + 1);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if (OBJECT_TYPE.equals(propName)) {
            // 获取变化后的数据
            String newValue = e.getChangeSet()[0].getNewValue().toString();
            // The model enters init mode through beginInit before setExecComboItem writes the
            // default timing for the new type.
            getModel().beginInit();
            setExecComboItem(newValue);
            refreshTemplateTree();
            refreshProcessTree();
            getModel().deleteEntryData(ENTRYENTITY);
            getView().updateView(ENTRYENTITY);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (actionId.equals("bcm_ruledistribute_f7")) {
            if (closedCallBackEvent.getReturnData() instanceof DynamicObjectCollection) {
                DynamicObjectCollection dyns = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
                // The rows are cleared first, so addRulePackage starts its counter from 0 and the
                // returned rows are not appended to old ones.
                getModel().deleteEntryData(ENTRYENTITY);
                Map<Long, Integer> seqMap = new LinkedHashMap<>(16);
                List<List<Object>> ruleMap = new ArrayList<>(10);
                for (DynamicObject dyn : dyns) {
                    seqMap.put(LongUtil.toLong(dyn.getString("bizruleid")), dyn.getInt("sort"));
                    ruleMap.add(Arrays.asList(dyn.getString("bizruleid"), dyn.getString("bizrulenumber"), dyn.getString("bizrulename")));
                }
                addRulePackage(seqMap, ruleMap);
                getView().updateView(ENTRYENTITY);
            }
        }
    }

    //模板搜索
    private void searchTemplate(String search) {
        TreeView tree = (TreeView) getControl(TEM_CATALOG_TREE);
        String rootNodeCache = getPageCache().get(ROOT_NODE);
        SearchResult result = null;
        if (rootNodeCache != null) {
            result = searchNode(search, rootNodeCache, result, tree);
            getPageCache().put(CACHE_SEARCH, null == result ? null : ObjectSerialUtil.toByteSerialized(result));
        }
    }

    /**
     * Matches node text in the deserialized cached tree, wraps the hits in a SearchResult, then
     * advances to the first hit and checks and focuses it. The result argument is replaced only on
     * a hit, so a miss shows a tip and returns what was passed in, which both callers set to null.
     */
    private SearchResult searchNode(String search, String rootNodeCache, SearchResult result, TreeView tree) {
        TreeNode root = (TreeNode) ObjectSerialUtil.deSerializedBytes(rootNodeCache);
        List<TreeNode> hitNode = new ArrayList<>();
        root.getTreeNodeListByText(hitNode, search, 999);
        if (CollectionUtils.isNotEmpty(hitNode)) {
            result = new SearchResult(hitNode);
            TreeNode next = result.next(1);
            tree.checkNode(next);
            tree.focusNode(next);
        } else {
            getView().showTipNotification(ResManager.loadKDString("未找到相关节点，请重新输入名称并重新搜索。", "BizRuleAllocationFormPlugin_5", "fi-bcm-formplugin", new Object[0]));
        }
        return result;
    }

    //业务过程搜索
    private void searchProcess(String search) {
        // Same flow as the template search, but against the process tree and its own cache keys.
        TreeView tree = (TreeView) getControl(PROCESS_CATALOG_TREE);
        String rootNodeCache = getPageCache().get(PROCESS_NODE);
        SearchResult result = null;
        if (rootNodeCache != null) {
            result = searchNode(search, rootNodeCache, result, tree);
            getPageCache().put(PROCESS_CACHE_SEARCH, null == result ? null : ObjectSerialUtil.toByteSerialized(result));
        }
    }

    //上一个、下一个按钮响应事件
    private void searchNext(String treeKey, String cacheKey, int direction) {
        IPageCache pageCache = this.getPageCache();
        String searchResultCache = pageCache.get(cacheKey);
        if (searchResultCache != null) {
            SearchResult result = (SearchResult) ObjectSerialUtil.deSerializedBytes(searchResultCache);
            TreeNode next = result.next(direction);
            TreeView tree = (TreeView) getControl(treeKey);
            if (next == null) {
                if (direction > 0) {
                    getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "BizRuleAllocationFormPlugin_6", "fi-bcm-formplugin", new Object[0]));
                } else {
                    getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "BizRuleAllocationFormPlugin_7", "fi-bcm-formplugin", new Object[0]));
                }
            } else {
                tree.checkNode(next);
                if (direction > 0) {
                    if (result.getPrevious() != null) {
                        tree.uncheckNode(result.getPrevious().getId());
                    }
                } else {
                    if (result.getNext() != null) {
                        tree.uncheckNode(result.getNext().getId());
                    }
                }
                tree.treeNodeClick(next.getParentid(), next.getId());
                tree.focusNode(next);
                pageCache.put(cacheKey, ObjectSerialUtil.toByteSerialized(result));
            }
        } else {
            // Reached when no search has been run yet for this tree, since the cursor key is then
            // absent from the page cache.
            getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "BizRuleAllocationFormPlugin_8", "fi-bcm-formplugin", new Object[0]));
        }
    }


    /**
     * 添加规则包
     */
    private void addRulePackage(Map<Long, Integer> seqMap, List<List<Object>> ruleMap) {
        // An empty seqMap adds no rows, even if ruleMap has entries; every caller fills both maps
        // from the same rows.
        if (!seqMap.isEmpty()) {
            BatchInsertService<List<Object>> bs = new BatchInsertService<>(ENTRYENTITY, ENTRYENTITY_FIELDS);
            AtomicInteger index = new AtomicInteger(getModel().getEntryRowCount(ENTRYENTITY));
            bs.batchCreateNewEntryRow(getView(), ruleMap, mcData -> {
                List<Object> mcRowData = new ArrayList<>();
                for (String field : ENTRYENTITY_FIELDS) {
                    switch (field) {
                        case "sort":
                            int seq = index.incrementAndGet();
                            Integer existSeq = seqMap.get(LongUtil.toLong(mcData.get(0)));
                            if (null == existSeq) {
                                mcRowData.add(seq);
                            } else {
                                mcRowData.add(existSeq);
                            }
                            break;
                        case "bizrulenumber":
                            mcRowData.add(mcData.get(1).toString());
                            break;
                        case "bizrulename":
                            mcRowData.add(mcData.get(2).toString());
                            break;
                        case "bizruleid":
                            mcRowData.add(mcData.get(0).toString());
                            break;
                        default:
                            break;
                    }
                }
                return mcRowData.toArray();
            });
        }
    }


    @Override
    public String getModelNumber() {
        return MemberReader.findModelNumberById(getModelId());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * 业务过程树
     */
    private void refreshProcessTree() {
        TreeView tree = getControl(PROCESS_CATALOG_TREE);
        tree.deleteAllNodes();
        TreeNode rootView = new TreeNode();
        rootView.setId("0");
        rootView.setText(DimTypesEnum.PROCESS.getName());
        rootView.setParentid("");
        List<Map<String, String>> treeList = new ArrayList<>(10);
        // 生成树
        List<String> process = getAllocateProcess();
        for (String pro : process) {
            IDNumberTreeNode processNode = MemberReader.findProcessMemberByNum(getModelNumber(), pro);
            Map<String, String> nodeMap = new HashMap<>(4);
            nodeMap.put("id", processNode.getId().toString());
            nodeMap.put("number", processNode.getNumber());
            nodeMap.put("name", processNode.getNumber() + " " + processNode.getName());
            nodeMap.put("parentid", "0");
            treeList.add(nodeMap);
        }
        BCMTreeUtils.setEntryNode(rootView, treeList, rootView.getId());
        BCMTreeUtils.spreadAllNode(rootView);
        getPageCache().put(PROCESS_NODE, ObjectSerialUtil.toByteSerialized(rootView));
        tree.addNode(rootView);
        getView().updateView(PROCESS_CATALOG_TREE);
    }

    //获取可分配的业务过程
    private List<String> getAllocateProcess() {
        BizRuleExecuteTypeEnum type = BizRuleExecuteTypeEnum.getEnumByCode(getModel().getValue(OBJECT_TYPE).toString());
        List<String> process = new ArrayList<>(10);
        switch (type) {
            // 报表模板
            case RPT_ONLY:
                process.addAll(Arrays.asList("EIRpt", "IRpt", "ERAdj", "RAdj"));
                if (isCM()) {
                    process.add("CSTE");
                }
                break;
            // 权益投资模板
            case EQUITY_ONLY:
                process.addAll(Arrays.asList("ERAdj", "ADJ", "CADJ", "EJE", "CCADJ"));
                break;
            // 往来抵销模板默认分配给调整
            case INTR_ONLY:
                process.add("ADJ");
                break;
            case CHECKTMPL_ONLY:
                //对账共享模板——不显示业务过程
                break;
            default:
                process.addAll(Arrays.asList("EIRpt", "IRpt", "CSTE"));
                break;
        }
        return process;
    }

    /**
     * 模板分配树
     */
    private void refreshTemplateTree() {
        TreeView tree = getControl(TEM_CATALOG_TREE);
        tree.deleteAllNodes();
        String type = getModel().getValue(OBJECT_TYPE).toString();
        TreeNode rootView = null;
        List<Map<String, String>> catalogs;
        // 方案
        if (BizRuleExecuteTypeEnum.INT_ONLY.getCode().equals(type)) {
            catalogs = getSchemeCatalogList();
            List<Map<String, String>> schemes = getSchemeEntity();
            rootView = new TreeNode();
            rootView.setId("0");
            rootView.setText("root");
            rootView.setParentid("");
            // A copy is used so the catalogs list, whose ids are cached below, does not take in
            // the scheme rows.
            List<Map<String, String>> list = new ArrayList<>(catalogs);
            list.addAll(schemes);
            BCMTreeUtils.setEntryNode(rootView, list, rootView.getId());
        } else if (BizRuleExecuteTypeEnum.CHECKTMPL_ONLY.getCode().equals(type)) {
            //对账共享模板
            catalogs = getCheckTmplCatalogList();
            List<Map<String, String>> checkTmpls = getCheckTmplEntity();
            rootView = new TreeNode();
            rootView.setId("0");
            rootView.setText("root");
            rootView.setParentid("");
            BCMTreeUtils.setEntryNode(rootView, getCheckTmplTreeList(catalogs, checkTmpls), rootView.getId());
        } else {
            DynamicObjectCollection temList = getTemplateCollection();
            // 模板分类
            catalogs = getTemplatecatalogList();
            rootView = ReportListUtil.getTemplateTree(catalogs, temList, new ArrayList<>(), "0", new TreeNode());
        }
        // 缓存树
        getPageCache().put(ROOT_NODE, ObjectSerialUtil.toByteSerialized(rootView));
        //缓存模板分组ID
        if (CollectionUtils.isNotEmpty(catalogs)) {
            List<String> templateCatalogIds = catalogs.stream().map(catalog -> catalog.get("id")).collect(Collectors.toList());
            getPageCache().put(TEMPLATE_CATALOG_ID_LIST, ObjectSerialUtil.toByteSerialized(templateCatalogIds));
        }
        BCMTreeUtils.spreadAllNode(rootView);
        tree.addNode(rootView);
        getView().updateView(TEM_CATALOG_TREE);
    }

    /**
     * Keeps every top-level catalog, plus each catalog that contains a check template or is an
     * ancestor of one, and keeps only templates whose catalog is kept. For example, catalogs A
     * (parent 0), B (parent A) and C (parent A) with template T in B give A, B and T, while C is
     * dropped.
     */
    private List<Map<String, String>> getCheckTmplTreeList(List<Map<String, String>> catalogs, List<Map<String, String>> checkTmpls) {
        // 1. 构建 catalogId -> catalog 的映射
        Map<String, Map<String, String>> catalogIdMap = new HashMap<>();
        for (Map<String, String> catalog : catalogs) {
            String catalogId = catalog.get("id");
            if (catalogId != null) {
                catalogIdMap.put(catalogId, catalog);
            }
        }
        // 2. 获取所有有效的对账模板的父级目录 ID
        Set<String> validCatalogIds = new HashSet<>();
        for (Map<String, String> tmpl : checkTmpls) {
            String tmplParentId = tmpl.get("parentid");
            // A template whose parent is not among the queried catalogs is not counted, so it is
            // dropped in the fourth step.
            if (tmplParentId != null && catalogIdMap.containsKey(tmplParentId)) {
                validCatalogIds.add(tmplParentId);
                // 向上递归添加所有父级目录，确保树结构完整
                addAllParentCatalogs(tmplParentId, catalogIdMap, validCatalogIds);
            }
        }
        // 3. 过滤 catalogs：保留所有 parentid=0 的顶层分类（top 级别），以及有 checkTmpl 的子分类
        List<Map<String, String>> filteredCatalogs = new ArrayList<>();
        for (Map<String, String> catalog : catalogs) {
            String catalogId = catalog.get("id");
            // getOrDefault covers only a missing key; a null or empty parent value is still
            // treated as top level by the check below.
            String parentId = catalog.getOrDefault("parentid", "0");
            boolean isTopLevel = (parentId == null || parentId.isEmpty() || "0".equals(parentId));
            // 保留顶层分类 或 有效的子分类
            if (isTopLevel || validCatalogIds.contains(catalogId)) {
                filteredCatalogs.add(catalog);
            }
        }
        // 4. 过滤 checkTmpls：只保留有对应目录的对账模板
        List<Map<String, String>> filteredTemplates = new ArrayList<>();
        for (Map<String, String> tmpl : checkTmpls) {
            String tmplParentId = tmpl.get("parentid");
            if (tmplParentId != null && validCatalogIds.contains(tmplParentId)) {
                filteredTemplates.add(tmpl);
            }
        }
        // 5. 合并过滤后的列表
        List<Map<String, String>> finalList = new ArrayList<>();
        finalList.addAll(filteredCatalogs);
        finalList.addAll(filteredTemplates);
        return finalList;
    }

    /**
     * 递归添加所有父级目录 ID
     */
    private static void addAllParentCatalogs(String catalogId, Map<String, Map<String, String>> catalogIdMap, Set<String> validIds) {
        Map<String, String> catalog = catalogIdMap.get(catalogId);
        if (catalog == null) {
            return;
        }
        String parentId = catalog.get("parentid");
        if (parentId != null && !parentId.isEmpty() && !"0".equals(parentId) && catalogIdMap.containsKey(parentId)) {
            if (validIds.add(parentId)) {
                // 递归向上查找
                addAllParentCatalogs(parentId, catalogIdMap, validIds);
            }
        }
    }

    // 获取对账共享模板目录
    private List<Map<String, String>> getCheckTmplCatalogList() {
        QFBuilder qf = new QFBuilder("model", "=", getModelId());
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_checktmplcatalog", "id,name,number,parent.id", qf.toArray(), "id");
        List<Map<String, String>> treeList = new ArrayList<>(10);
        for (DynamicObject dc : dcs) {
            Map<String, String> memberMap = new HashMap<>(16);
            memberMap.put("id", dc.getString("id"));
            memberMap.put("number", dc.getString("number"));
            memberMap.put("name", dc.getString("name"));
            memberMap.put("parentid", dc.getString("parent.id"));
            treeList.add(memberMap);
        }
        return treeList;
    }

    // 获取对账模板实体
    private List<Map<String, String>> getCheckTmplEntity() {
        List<Map<String, String>> result = new ArrayList<>(10);
        QFBuilder qfBuilder = new QFBuilder("model", "=", getModelId());
        // 差异模式：规则
        qfBuilder.and("diffmode", "=", DiffModeEnum.RULE.getValue() + "");
        // 仅启用的模板
        qfBuilder.and("isenable", "=", "1");
        boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), String.valueOf(getModelId()));
        if (!isAdmin) {
            List<Long> noPermIds = PermClassEntityHelper.getPermissionMap("bcm_checktmpl", String.valueOf(getModelId()),
                    String.valueOf(RequestContext.get().getCurrUserId())).get(DataTypeEnum.NO.getIndex());
            if (!noPermIds.isEmpty()) {
                qfBuilder.and("id", "not in", noPermIds);
            }
        }
        DynamicObjectCollection schemes = QueryServiceHelper.query("bcm_checktmpl", "id,number,name,templatecatalog", qfBuilder.toArray(), "createtime");
        for (DynamicObject scheme : schemes) {
            Map<String, String> nodeMap = new HashMap<>(16);
            nodeMap.put("id", scheme.getString("id"));
            nodeMap.put("name", scheme.getString("number") + " " + scheme.getString("name"));
            nodeMap.put("number", scheme.getString("number"));
            nodeMap.put("parentid", scheme.getString("templatecatalog"));
            result.add(nodeMap);
        }
        return result;
    }

    /**
     * 获取模板集合
     *
     */
    private DynamicObjectCollection getTemplateCollection() {
        DynamicObjectCollection queryResult = getAllTemplates();
        DynamicObjectCollection result = new DynamicObjectCollection();
        Set<Long> groupIds = Sets.newHashSet();
        Map<Long, DynamicObject> groupDynMap = new HashMap<>(8);
        Map<String, String> newNameMap = new HashMap<>(16);
        // Cleared first so a map from an earlier tree build does not remain when this build finds
        // no renames.
        getPageCache().remove(NEW_NAME_MAP);
        queryResult.forEach(c -> {
            Long groupId = c.getLong("group");
            if (groupIds.add(groupId)) {
                result.add(c);
                groupDynMap.put(groupId, c);
            } else {
                groupDynMap.get(groupId).set("name", c.getString("name"));
                newNameMap.put(groupDynMap.get(groupId).getString("id"), c.getString("name"));
            }
        });
        if (!newNameMap.isEmpty()) {
            getPageCache().put(NEW_NAME_MAP, toByteSerialized(newNameMap));
        }
        return result;
    }

    /**
     * Returns the integration schemes of the model ordered by creation time, one per scheme
     * number. The number is recorded before the permission test, so only the first row with a
     * given number is ever a candidate; if that row is not permitted, the number is left out
     * entirely.
     */
    private List<Map<String, String>> getSchemeEntity() {
        List<Map<String, String>> result = new ArrayList<>(10);
        QFBuilder qfBuilder = new QFBuilder("model", "=", getModelId());
        // 过滤无权限方案
        Set<Long> noPermSchemes = new HashSet<>(DIIntegrationUtil.getCurrentUserNoPermDIScheme(getModelId()));
        DynamicObjectCollection schemes = QueryServiceHelper.query("bcm_isscheme", "id,number,name,templatecatalog", qfBuilder.toArray(), "createtime");
        Set<String> nums = new HashSet<>(16);
        for (DynamicObject scheme : schemes) {
            String number = scheme.getString("number");
            // 过滤无权限方案
            if (nums.add(number) && !noPermSchemes.contains(scheme.getLong("id"))) {
                Map<String, String> nodeMap = new HashMap<>(16);
                nodeMap.put("id", scheme.getString("id"));
                nodeMap.put("name", scheme.getString("number") + " " + scheme.getString("name"));
                nodeMap.put("number", scheme.getString("number"));
                nodeMap.put("parentid", scheme.getString("templatecatalog"));
                result.add(nodeMap);
            }
        }
        return result;
    }

    // 获取当前类型下有权限的模板
    private DynamicObjectCollection getAllTemplates() {
        BizRuleExecuteTypeEnum type = BizRuleExecuteTypeEnum.getEnumByCode(getModel().getValue(OBJECT_TYPE).toString());
        long modelId = getModelId();
        boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), String.valueOf(getModelId()));
        switch (type) {
            case RPT_ONLY:
                // 常用模板
                QFilter filter = new QFilter("model", "=", modelId);
                filter.and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
                String selectFields = "id,name,templatecatalog,number,group";
                List<Long> noPermIds = PermClassEntityHelper.getPermissionMap("bcm_templateentity", String.valueOf(modelId),
                        String.valueOf(RequestContext.get().getCurrUserId())).get(DataTypeEnum.NO.getIndex());
                if (!isAdmin && CollectionUtils.isNotEmpty(noPermIds)) {
                    filter.and("id", "not in", noPermIds);
                }
                return QueryServiceHelper.query("bcm_templateentity", selectFields, filter.toArray(), "sequence,number,versionnumber");
            case EQUITY_ONLY:
                // 权益投资模板
                filter = new QFilter("model", "=", modelId)
                        .and("status", "in", Arrays.asList(PaperTemplateStatusEnum.ENABLE.getStatusValue(), PaperTemplateStatusEnum.DISABLE.getStatusValue()))
                        .and("templatecatalog.longnumber", "like", "root.InvElim%");
                selectFields = "id,name,templatecatalog,number,group";
                if (!isAdmin) {
                    filter.and(getPaperNoReadFilter());
                }
                return QueryServiceHelper.query("bcm_papertemplate", selectFields, filter.toArray(), "sequence,number,versionnumber");
            case INTR_ONLY:
                // 内部交易模板
                filter = new QFilter("model", "=", modelId)
                        .and("status", "in", Arrays.asList(PaperTemplateStatusEnum.ENABLE.getStatusValue(), PaperTemplateStatusEnum.DISABLE.getStatusValue()))
                        .and("templatecatalog.longnumber", "like", "root.InnerTrade%");
                if (!isAdmin) {
                    filter.and(getPaperNoReadFilter());
                }
                selectFields = "id,name,templatecatalog,number,group";
                return QueryServiceHelper.query("bcm_papertemplate", selectFields, filter.toArray(), "sequence,number,versionnumber");
            default:
                return new DynamicObjectCollection();
        }
    }

    /**
     * Excludes the paper templates the permission map lists under the NO index. When there are
     * none, it returns a placeholder condition, so callers can always pass a non-null filter to
     * and().
     */
    private QFilter getPaperNoReadFilter() {
        List<Long> noPerms = PermClassEntityHelper.getPermissionMap("bcm_papertemplate", String.valueOf(getModelId()), String.valueOf(getUserId())).get(DataTypeEnum.NO.getIndex());
        if (CollectionUtils.isNotEmpty(noPerms)) {
            return new QFilter("id", "not in", noPerms);
        }
        return new QFilter("1", "=", 1);
    }

    /**
     * Maps the template catalogs to tree rows. Rows with parent "0" and no longnumber are skipped;
     * the remaining top rows with parent "0" get a localized label instead of their stored name.
     */
    private List<Map<String, String>> getTemplatecatalogList() {
        DynamicObjectCollection doc = getAllTemplateCatologs();
        List<Map<String, String>> clist = new ArrayList<>();
        for (DynamicObject dd : doc) {
            if ("0".equals(dd.getString("parent")) && (dd.getString("longnumber") == null || "".equals(dd.getString("longnumber")))) {
                continue;
            }
            Map<String, String> map = new HashMap<>();
            map.put("id", dd.getString("id"));
            if ("0".equals(dd.getString("parent"))) {
                map.put("name", ResManager.loadKDString("模板分类", "AbstractTemplateTreePlugin_0", "fi-bcm-formplugin", new Object[0]));
            } else
                map.put("name", dd.getString("name"));
            map.put("parentid", dd.getString("parent"));
            clist.add(map);
        }
        return clist;
    }

    // 获取方案目录
    private List<Map<String, String>> getSchemeCatalogList() {
        QFBuilder qf = new QFBuilder("model", "=", getModelId());
        qf.and("type", "=", "1");
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_schemecatalog", "id,name,number,parent", qf.toArray(), "id");
        List<Map<String, String>> treeList = new ArrayList<>(10);
        for (DynamicObject dc : dcs) {
            Map<String, String> memberMap = new HashMap<>(16);
            memberMap.put("id", dc.getString("id"));
            memberMap.put("number", dc.getString("number"));
            if ("0".equals(dc.getString("parent"))) {
                memberMap.put("name", ResManager.loadKDString("方案分类", "ISSchemeListPlugin_40", "fi-bcm-formplugin", new Object[0]));
            } else
                memberMap.put("name", dc.getString("name"));
            memberMap.put("parentid", dc.getString("parent"));
            treeList.add(memberMap);
        }
        return treeList;
    }

    // 获取当前类型下有权限的模板分类
    private DynamicObjectCollection getAllTemplateCatologs() {
        BizRuleExecuteTypeEnum value = BizRuleExecuteTypeEnum.getEnumByCode(getModel().getValue(OBJECT_TYPE).toString());
        DynamicObjectCollection cols = new DynamicObjectCollection();
        String selectFields = "id,parent,name,longnumber,number";
        String orderBys = "longnumber";
        switch (value) {
            case RPT_ONLY:
                QFilter filter = new QFilter("model", "=", getModelId());
                QFilter qFilter = getTemplateCatalogFilter("bcm_templatecatalog");
                QFilter[] filters;
                if (qFilter == null) {
                    filters = new QFilter[]{filter, TemplateCatalogTypeEnum.getTemplateCalcogFilter()};
                } else {
                    filters = new QFilter[]{filter, TemplateCatalogTypeEnum.getTemplateCalcogFilter(), qFilter};
                }
                cols = QueryServiceHelper.query("bcm_templatecatalog", selectFields, filters, orderBys);
                break;
            case EQUITY_ONLY:
                filter = new QFilter("model", "=", getModelId());
                QFilter invFilter = new QFilter("longnumber", "=", "root").or(QFilter.like("longnumber", "root.InvElim%"));
                QFilter qFilter1 = getTemplateCatalogFilter("bcm_papertemplatecatalog");
                QFilter[] filters1;
                if (qFilter1 == null) {
                    filters1 = new QFilter[]{filter, invFilter};
                } else {
                    filters1 = new QFilter[]{filter, invFilter, qFilter1};
                }
                cols = QueryServiceHelper.query("bcm_papertemplatecatalog", selectFields, filters1, orderBys);
                break;
            case INTR_ONLY:
                filter = new QFilter("model", "=", getModelId());
                invFilter = new QFilter("longnumber", "=", "root").or(QFilter.like("longnumber", "root.InnerTrade%"));
                QFilter qFilter2 = getTemplateCatalogFilter("bcm_papertemplatecatalog");
                if (qFilter2 == null) {
                    filters1 = new QFilter[]{filter, invFilter};
                } else {
                    filters1 = new QFilter[]{filter, invFilter, qFilter2};
                }
                cols = QueryServiceHelper.query("bcm_papertemplatecatalog", selectFields, filters1, orderBys);
                break;
            default:
                break;
        }
        return cols;
    }

    /**
     * Returns null when no restriction applies, either because the user has root permission on the
     * model or because no catalog is listed as forbidden. Callers then build their filter arrays
     * without it.
     */
    private QFilter getTemplateCatalogFilter(String catalog) {
        // 判断管理员
        boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), String.valueOf(getModelId()));
        if (isAdmin) {
            return null;
        }
        // 过滤无权限分类
        List<Long> noPermIds = PermClassEntityHelper.getPermissionMap(catalog,
                String.valueOf(getModelId()), String.valueOf(RequestContext.get().getCurrUserId())).get(DataTypeEnum.NO.getIndex());
        if (CollectionUtils.isNotEmpty(noPermIds)) {
            return new QFilter("id", "not in", noPermIds);
        }
        return null;
    }

    // 获取实体编码
    private String getObjectType() {
        BizRuleExecuteTypeEnum value = BizRuleExecuteTypeEnum.getEnumByCode(getModel().getValue(OBJECT_TYPE).toString());
        if (value == BizRuleExecuteTypeEnum.RPT_ONLY) {
            return "bcm_templateentity";
        } else if (value == BizRuleExecuteTypeEnum.EQUITY_ONLY) {
            return "bcm_papertemplate_inv";
        } else if (value == BizRuleExecuteTypeEnum.INTR_ONLY) {
            return "bcm_papertemplate_intr";
        } else if (value == BizRuleExecuteTypeEnum.INT_ONLY) {
            return "bcm_isscheme";
        } else if (value == BizRuleExecuteTypeEnum.CHECKTMPL_ONLY) {
            return "bcm_checktmpl";
        }
        return "";
    }

    // 数据库转为界面的数据
    private String getObjectTypeByValue(String value) {
        if ("bcm_templateentity".equals(value)) {
            return BizRuleExecuteTypeEnum.RPT_ONLY.getCode();
        } else if ("bcm_isscheme".equals(value)) {
            return BizRuleExecuteTypeEnum.INT_ONLY.getCode();
        } else if ("bcm_papertemplate_inv".equals(value)) {
            return BizRuleExecuteTypeEnum.EQUITY_ONLY.getCode();
        } else if ("bcm_papertemplate_intr".equals(value)) {
            return BizRuleExecuteTypeEnum.INTR_ONLY.getCode();
        } else if ("bcm_checktmpl".equals(value)) {
            return BizRuleExecuteTypeEnum.CHECKTMPL_ONLY.getCode();
        }
        return "";
    }

    // 设置执行方式下拉列表框
    private void setExecComboItem(String type) {
        ComboEdit comboEdit = (ComboEdit) this.getView().getControl(EXEC_TYPE);
        List<ComboItem> items = new ArrayList<>(10);
        String defaultType = "";
        if (BizRuleExecuteTypeEnum.RPT_ONLY.getCode().equals(type)) {
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("打开时执行", "BizRuleAllocationListPlugin_4", "fi-bcm-formplugin", new Object[0])), "3"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("保存时执行", "BizRuleAllocationListPlugin_5", "fi-bcm-formplugin", new Object[0])), "4"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("拓展维数据同步多维按钮", "BizRuleAllocationListPlugin_6", "fi-bcm-formplugin", new Object[0])), "5"));
            defaultType = "3";
        } else if (BizRuleExecuteTypeEnum.INTR_ONLY.getCode().equals(type) || BizRuleExecuteTypeEnum.EQUITY_ONLY.getCode().equals(type)) {
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("打开时执行", "BizRuleAllocationListPlugin_4", "fi-bcm-formplugin", new Object[0])), "3"));
            // 用于往来抵销和权益投资
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("执行规则按钮", "BizRuleAllocationListPlugin_7", "fi-bcm-formplugin", new Object[0])), "6"));
            defaultType = "6";
        } else if (BizRuleExecuteTypeEnum.INT_ONLY.getCode().equals(type)) {
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("取数前执行", "BizRuleAllocationListPlugin_8", "fi-bcm-formplugin", new Object[0])), "1"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("取数后执行", "BizRuleAllocationListPlugin_9", "fi-bcm-formplugin", new Object[0])), "2"));
            defaultType = "1";
        } else if (BizRuleExecuteTypeEnum.CHECKTMPL_ONLY.getCode().equals(type)) {
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("对账时执行", "BizRuleAllocationListPlugin_8", "fi-bcm-formplugin", new Object[0])), "7"));
            defaultType = "7";
        }
        comboEdit.setComboItems(items);
        // 设置默认执行方式
        setValue(EXEC_TYPE, defaultType);
        getView().updateView(EXEC_TYPE);
    }
}
