/*
 * Runs a list page of rule allocation records (bcm_bizruledistribution) for one model, with a tree
 * of object types that narrows the list. afterCreateNewData fixes the model from the form's
 * "modelid" parameter, builds the tree and caches a map from paper template number to an
 * equity-or-trade code. setFilter then limits rows by model, the selected object type and the
 * user's permission exclusions, and packageData uses the cached map to relabel the object type
 * column. Toolbar buttons open the bcm_ruledistribute form to add or edit, refresh the list, or
 * ask before deleting; confirmCallBack logs each deleted row and then deletes. Tree clicks, the
 * refresh button, a model change and a delete each end with a list refresh and a cleared
 * selection.
 */
package kd.fi.bcm.formplugin.computing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateStatusEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecMethodEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * XK：对象分配过程&执行方式&挂载式规则
 */
public class BizRuleAllocationListPlugin extends AbstractBaseListPlugin {

    public static final String MODEL_BD = "modelbd";        //模型
    public static final String CATALOG_TREE = "catalog_tree";   //分配对象树
    public static final String BTN_ADD = "btn_add";
    public static final String BTN_UPDATE = "btn_update";
    public static final String BTM_DELETE = "btm_delete";
    public static final String BTN_REFRESH = "btn_refresh";
    public static final String BILLLIST_AP = "billlistap";      //列表控件标识
    /**
     * 模板number-类型映射存入页面缓存
     */
    private static final String PAPERTEMPLATE_MAP_CACHE = "PAPERTEMPLATE_MAP_CACHE";

    @Override
    public void initialize() {
        super.initialize();
        // The list's filter and cell-formatting hooks are routed to this plugin's setFilter and
        // packageData, so every load of the list goes through both.
        BillList billList = getControl(BILLLIST_AP);
        billList.addSetFilterListener(this::setFilter);
        billList.addPackageDataListener(this::packageData);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView ruleTree = this.getControl(CATALOG_TREE);
        // A click on any tree node reloads the list so rows match the new selection, and clears
        // the old selection so no hidden rows stay selected for edit or delete.
        ruleTree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                BillList billList = getControl(BILLLIST_AP);
                billList.refresh();
                billList.clearSelection();
            }
        });

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The "modelid" custom parameter must hold a numeric string; a missing or non-numeric
        // value makes Long.parseLong throw before the page is built.
        String modelId = (String) this.getFormCustomParam("modelid");
        // The model is set before anything calls getModelId, because getModelId reads it back from
        // this field and returns 0 while the field is not a DynamicObject.
        this.getModel().setValue(MODEL_BD, Long.parseLong(modelId));
        this.getView().setEnable(Boolean.FALSE, MODEL_BD);
        initCatalogTree();

        // 缓存底稿模板number与类型的映射，用于列表中区分交易、权益底稿
        QFilter filter = new QFilter("model", QCP.equals, Long.valueOf(this.getModelId())).and(
            new QFilter("status", QCP.in,
                Arrays.asList(PaperTemplateStatusEnum.ENABLE.getStatusValue(), PaperTemplateStatusEnum.DISABLE.getStatusValue())));
        // Rows come sorted by sequence, number and versionnumber, and putIfAbsent keeps only the
        // first row per number. For example, two versions of number "P01" yield one entry, typed
        // by the first version's catalog.
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_papertemplate",
            "number,templatecatalog.longnumber", filter.toArray(), "sequence,number,versionnumber");
        Map<String, String> paperTypeMap = new HashMap<>(16);
        // A template whose catalog long number starts with "root.InvElim" is typed EQUITY_ONLY;
        // every other enabled or disabled template in the model is typed INTR_ONLY.
        query.forEach(que -> paperTypeMap.putIfAbsent(que.getString("number"), que.getString("templatecatalog.longnumber").startsWith("root.InvElim") ?
                BizRuleExecuteTypeEnum.EQUITY_ONLY.getCode() : BizRuleExecuteTypeEnum.INTR_ONLY.getCode()));

        // The map is serialized into the page cache so packageData can read it on later requests
        // for the same page.
        this.getPageCache().put(PAPERTEMPLATE_MAP_CACHE, toByteSerialized(paperTypeMap));
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        TreeView ruleTree = this.getControl(CATALOG_TREE);
        List<Map<String, Object>> selectedNodes = ruleTree.getTreeState().getSelectedNodes();
        List<QFilter> qFilters = e.getQFilters();
        // The model filter is added on every load, so rows never span models, whether or not a
        // tree node is selected.
        qFilters.add(new QFilter("model", QCP.equals, this.getModelId()));
        if (!selectedNodes.isEmpty()) {
            // The id of the first selected node is read as an execute-type code, and it picks
            // which object type and which object ids the list may show.
            BizRuleExecuteTypeEnum type = BizRuleExecuteTypeEnum.getEnumByCode(selectedNodes.get(0).get("id").toString());
            QFilter objectQfilter;
            switch (type) {
                case RPT_ONLY: //报表模板
                    qFilters.add(new QFilter("objecttype", QCP.equals, "bcm_templateentity"));
                    objectQfilter = getObjectQfilter("bcm_templateentity");
                    if (objectQfilter != null) {
                        qFilters.add(objectQfilter);
                    }
                    break;
                case INT_ONLY: //集成方案
                    qFilters.add(new QFilter("objecttype", QCP.equals, "bcm_isscheme"));
                    objectQfilter = getObjectQfilter("bcm_isscheme");
                    if (objectQfilter != null) {
                        qFilters.add(objectQfilter);
                    }
                    break;
                case EQUITY_ONLY: //权益底稿
                    QFilter filter = new QFilter("model", QCP.equals, Long.valueOf(this.getModelId())).and(
                        new QFilter("status", QCP.in,
                            Arrays.asList(PaperTemplateStatusEnum.ENABLE.getStatusValue(), PaperTemplateStatusEnum.DISABLE.getStatusValue())))
                            .and("templatecatalog.longnumber", QCP.like, "root.InvElim%");
                    // Only enabled or disabled paper templates of this model under the
                    // "root.InvElim" catalog are collected. Their ids bound the allowed objects,
                    // so rows that point at other templates are dropped even when typed
                    // bcm_papertemplate_inv.
                    DynamicObjectCollection query = QueryServiceHelper.query("bcm_papertemplate", "id", filter.toArray());
                    if (!query.isEmpty()) {
                        qFilters.add(new QFilter("objecttype", QCP.equals, "bcm_papertemplate_inv")
                                .and("object", QCP.in, query.stream().map(que-> que.getLong("id")).collect(Collectors.toList())));
                    } else {
                        // With no matching templates, the filter uses object = 0 rather than an IN
                        // over an empty list.
                        qFilters.add(new QFilter("objecttype", QCP.equals, "bcm_papertemplate_inv")
                                .and("object", QCP.equals, 0));
                    }
                    // Permissions are checked against bcm_papertemplate, not the
                    // bcm_papertemplate_inv object type that the row filter uses.
                    objectQfilter = getObjectQfilter("bcm_papertemplate");
                    if (objectQfilter != null) {
                        qFilters.add(objectQfilter);
                    }
                    break;
                case INTR_ONLY: //交易底稿
                    QFilter filter0 = new QFilter("model", QCP.equals, Long.valueOf(this.getModelId())).and(
                            new QFilter("status", QCP.in,
                                    Arrays.asList(PaperTemplateStatusEnum.ENABLE.getStatusValue(), PaperTemplateStatusEnum.DISABLE.getStatusValue())))
                            .and("templatecatalog.longnumber", QCP.like, "root.InnerTrade%");
                    // Same as the equity branch, but for the "root.InnerTrade" catalog and object
                    // type bcm_papertemplate_intr.
                    DynamicObjectCollection query0 = QueryServiceHelper.query("bcm_papertemplate", "id", filter0.toArray());
                    if (!query0.isEmpty()) {
                        qFilters.add(new QFilter("objecttype", QCP.equals, "bcm_papertemplate_intr")
                                .and("object", QCP.in, query0.stream().map(que-> que.getLong("id")).collect(Collectors.toList())));
                    } else {
                        qFilters.add(new QFilter("objecttype", QCP.equals, "bcm_papertemplate_intr")
                                .and("object", QCP.equals, 0));
                    }
                    objectQfilter = getObjectQfilter("bcm_papertemplate");
                    if (objectQfilter != null) {
                        qFilters.add(objectQfilter);
                    }
                    break;
                case CHECKTMPL_ONLY:    //对账模板
                    QFilter filter1 = new QFilter("model", QCP.equals, Long.valueOf(this.getModelId())).and(
                            new QFilter("diffmode", QCP.equals, DiffModeEnum.RULE.getValue() + "")).and(
                            new QFilter("isenable", QCP.equals, "1") );
                    // Only check templates of this model that are enabled and whose diffmode
                    // equals the RULE value are allowed as objects.
                    DynamicObjectCollection query1 = QueryServiceHelper.query("bcm_checktmpl", "id", filter1.toArray());
                    if (!query1.isEmpty()) {
                        qFilters.add(new QFilter("objecttype", QCP.equals, "bcm_checktmpl")
                                .and("object", QCP.in, query1.stream().map(que-> que.getLong("id")).collect(Collectors.toList())));
                    } else {
                        qFilters.add(new QFilter("objecttype", QCP.equals, "bcm_checktmpl")
                                .and("object", QCP.equals, 0));
                    }
                    objectQfilter = getObjectQfilter("bcm_checktmpl");
                    if (objectQfilter != null) {
                        qFilters.add(objectQfilter);
                    }
                    break;
                default:
                    // For any other node the object type is not restricted, and the permission
                    // exclusions of all four object entities are applied together.
                    objectQfilter = getObjectQfilter(null);
                    if (objectQfilter != null) {
                        qFilters.add(objectQfilter);
                    }
                    break;
            }
        }
    }

    /**
     * Returns a not_in filter on "object" that hides the ids the current user has no permission to
     * see, or null when nothing needs excluding. A user with root permission on the model always
     * gets null.
     */
    private QFilter getObjectQfilter(String entityName) {
        boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(),
                String.valueOf(getModelId()));
        if (!isAdmin) {
            if (StringUtils.isNotEmpty(entityName)) {
                // The permission map's entry under the NO index holds the ids the user may not
                // see; if that entry is null or empty, no filter is returned.
                List<Long> noPermIds = PermClassEntityHelper.getPermissionMap(entityName, String.valueOf(getModelId()), String.valueOf(RequestContext.get().getCurrUserId()))
                        .get(DataTypeEnum.NO.getIndex());
                // 添加过滤条件，排除不可见成员对应数据
                if (CollectionUtils.isNotEmpty(noPermIds)) {
                    return new QFilter("object", QCP.not_in, noPermIds);
                }
            } else {
                // 未指定对象类型时，排除无权限的报表模板、底稿模板、集成方案、对账模板
                List<Long> noPerms = new ArrayList<>(10);
                // The four no-permission lists are merged into one not_in filter. For example, ids
                // [5] from report templates and [8, 9] from check templates give object not_in [5,
                // 8, 9].
                List<Long> noPermIds1 = PermClassEntityHelper.getPermissionMap("bcm_templateentity", String.valueOf(getModelId()), String.valueOf(RequestContext.get().getCurrUserId()))
                        .get(DataTypeEnum.NO.getIndex());
                List<Long> noPermIds2 = PermClassEntityHelper.getPermissionMap("bcm_papertemplate", String.valueOf(getModelId()), String.valueOf(RequestContext.get().getCurrUserId()))
                        .get(DataTypeEnum.NO.getIndex());
                List<Long> noPermIds3 = PermClassEntityHelper.getPermissionMap("bcm_isscheme", String.valueOf(getModelId()), String.valueOf(RequestContext.get().getCurrUserId()))
                        .get(DataTypeEnum.NO.getIndex());
                List<Long> noPermIds4 = PermClassEntityHelper.getPermissionMap("bcm_checktmpl", String.valueOf(getModelId()), String.valueOf(RequestContext.get().getCurrUserId()))
                        .get(DataTypeEnum.NO.getIndex());
                // 添加过滤条件，排除不可见成员对应数据
                noPerms.addAll(noPermIds1);
                noPerms.addAll(noPermIds2);
                noPerms.addAll(noPermIds3);
                noPerms.addAll(noPermIds4);
                if (!noPerms.isEmpty()) {
                    return new QFilter("object", QCP.not_in, noPerms);
                }
            }
        }
        return null;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (BTN_ADD.equals(key)) {
            // Add and update open the same form; update also passes the selected record's id.
            showAllocationForm(false);
        } else if (BTN_UPDATE.equals(key)) {
            showAllocationForm(true);
        } else if (BTM_DELETE.equals(key)) {
            BillList billList = this.getControl(BILLLIST_AP);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "BizRuleAllocationListPlugin_2", "fi-bcm-formplugin", new Object[0]));
            } else {
                // The confirm dialog shows the selected row count, and the answer comes back
                // through confirmCallBack under the callback id "delete_allocate".
                this.getView().showConfirm(String.format(ResManager.loadKDString("已选择%s条，是否删除选择的数据？", "BizRuleListPlugin_21", "fi-bcm-formplugin", new Object[0]),
                          billList.getSelectedRows().size()),
                  MessageBoxOptions.YesNo, new ConfirmCallBackListener("delete_allocate", this));
            }
        } else if (BTN_REFRESH.equals(key)) {   //刷新
            BillList billList = getControl(BILLLIST_AP);
            billList.refresh();
            billList.clearSelection();
        }

    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // Only cell formatting for list columns is handled, and only the objecttype column is
        // relabeled.
        if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String key = ((ColumnDesc) e.getSource()).getKey();
            if ("objecttype".equals(key)) {
                String objectNum = e.getRowData().getString("object.number");
                // 取出缓存内容，反序列化成Map
                if (this.getPageCache().get(PAPERTEMPLATE_MAP_CACHE) != null) {
                    // The map is deserialized from the page cache for each objecttype cell; if the
                    // cache entry is missing, the cell keeps its default text.
                    Map<String, String> numMap = (Map<String, String>) deSerializedBytes(this.getPageCache().get(PAPERTEMPLATE_MAP_CACHE));
                    // 根据模板number标记对象类别，权益底稿替换返回
                    if (numMap.containsKey(objectNum)) {
                        if (numMap.get(objectNum).equals(BizRuleExecuteTypeEnum.EQUITY_ONLY.getCode())) {
                            e.setFormatValue(ResManager.loadKDString("权益底稿模板", "BizRuleAllocationFormPlugin_13", "fi-bcm-formplugin", new Object[0]));
                        } else {
                            e.setFormatValue(ResManager.loadKDString("交易底稿模板", "BizRuleAllocationListPlugin_11", "fi-bcm-formplugin", new Object[0]));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes answer deletes; any other result leaves the list unchanged.
        if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            BillList billList = this.getControl(BILLLIST_AP);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();

            Map<String, List<Long>> typeIdMap = new HashMap<>(10);

            // The records are read before deleting so the log can still show each row's object
            // number, process number and execution method.
            DynamicObjectCollection query = QueryServiceHelper.query("bcm_bizruledistribution",
                    "objecttype,object.id,process.number,exectype", new QFilter("id", QCP.in, selectedRows.getPrimaryKeyValues()).toArray());
            for(DynamicObject object : query) {
                // Object ids are grouped by objecttype, which names the entity that holds them.
                // For example, two rows typed bcm_checktmpl with objects 11 and 12 give one entry
                // bcm_checktmpl → [11, 12].
                typeIdMap.computeIfAbsent(object.getString("objecttype"), k -> new ArrayList<>()).add(object.getLong("object.id"));
            }

            Map<Long, String> idNumMap = new HashMap<>(16);
            for (Map.Entry<String, List<Long>> entry : typeIdMap.entrySet()) {
                // One query per object entity turns ids into numbers, instead of one query per
                // selected row.
                QueryServiceHelper.query(entry.getKey(), "id,number", new QFilter("id", QCP.in, entry.getValue()).toArray())
                        .forEach(k -> idNumMap.put(k.getLong("id"), k.getString("number")));
            }

            for(DynamicObject object : query) {
                // One log entry is written for each selected record, and all are written before
                // the delete runs.
                this.writeMultiLangLog(new OpNameMultiLangEnumBridge("删除", "BizRuleAllocationListPlugin_15",
                                "fi-bcm-formplugin", "Confirm"), new OPDescMultiLangEnumBridge("分配记录“对象%1$s、%2$s、%3$s”，删除成功。", "BizRuleAllocationListPlugin_16",
                                "fi-bcm-formplugin", new String[]{idNumMap.get(object.getLong("object.id")), object.getString("process.number"),
                                BizRuleExecMethodEnum.getEnumByValue(object.getString("exectype")).getDescription()}));
            }
            // The delete uses the same primary keys as the query above, so exactly the logged
            // records are removed.
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_bizruledistribution"), selectedRows.getPrimaryKeyValues());
            billList.refresh();
            billList.clearSelection();
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "BizRuleAllocationListPlugin_3", "fi-bcm-formplugin", new Object[0]));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only a change to the model field reloads the list, since setFilter reads the model from
        // that field.
        if (getModelSign().equals(name)) {
            BillList billList = getControl(BILLLIST_AP);
            billList.refresh();
            billList.clearSelection();
        }
    }

    @Override
    public String getModelSign() {
        return BizRuleAllocationListPlugin.MODEL_BD;
    }

    @Override
    public long getModelId() {
        Object value = this.getModel().getValue(getModelSign());
        // The model field holds a DynamicObject once it is set; before that the id is 0, and the
        // model filters then use 0.
        return value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : 0L;
    }

    private void initCatalogTree() {
        TreeNode catalog = new TreeNode();
        // The root node has id "0", and each child from getNodeMap uses "0" as its parentid, so
        // all object types hang directly under this root.
        catalog.setId("0");
        catalog.setParentid("");
        catalog.setText(ResManager.loadKDString("分配对象类型", "BizRuleAllocationListPlugin_0", "fi-bcm-formplugin", new Object[0]));

        List<Map<String, String>> treeList = new ArrayList<>(10);
        //构造分配对象类型
        addObjectTypes(treeList);

        BCMTreeUtils.setEntryNode(catalog, treeList, "0");
        BCMTreeUtils.spreadAllNode(catalog);
        TreeView tree = this.getControl(CATALOG_TREE);
        tree.addNode(catalog);
        // All nodes are expanded and the root is focused, so the tree opens fully shown with the
        // root in focus.
        tree.focusNode(catalog.getTreeNode("0"));
    }

    private void showAllocationForm(boolean isEdit) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_ruledistribute");
        param.setCustomParam("KEY_MODEL_ID", getModelId());
        param.setCustomParam("isEdit", isEdit);
        XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), param);
        param.setCaption(ResManager.loadKDString("对象分配过程&执行方式&挂载式规则", "BizRuleAllocationListPlugin_1", "fi-bcm-formplugin", new Object[0]));
        if (isEdit) {
            BillList billList = getControl(BILLLIST_AP);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Primary keys are collected into a set and must number exactly one; with none or
            // several rows selected, edit shows a tip and the form is not opened.
            Set<Object> pks = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            if (pks.size() != 1) {
                getView().showTipNotification(ResManager.loadKDString("仅支持修改单张分配记录。", "BizRuleAllocationListPlugin_14", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            Object primaryKey = selectedRows.get(0).getPrimaryKeyValue();
            param.setCustomParam("id", primaryKey);
            // The selection is cleared once its id has been handed to the form.
            billList.clearSelection();
        }
        this.getView().showForm(param);
    }

    private void addObjectTypes(List<Map<String, String>> treeList) {
        treeList.add(getNodeMap("1", BizRuleExecuteTypeEnum.RPT_ONLY, ResManager.loadKDString("报表模板", "BizRuleAllocationListPlugin_10", "fi-bcm-formplugin", new Object[0])));
        // A report model offers only report templates. Any other model also offers integration
        // schemes, equity and trade paper templates and check templates.
        if (!this.isRPT()) {   //非报表模型时追加其他对象类型
            treeList.add(getNodeMap("3", BizRuleExecuteTypeEnum.INT_ONLY, ResManager.loadKDString("集成方案", "BizRuleAllocationListPlugin_12", "fi-bcm-formplugin", new Object[0])));
            treeList.add(getNodeMap("4", BizRuleExecuteTypeEnum.EQUITY_ONLY, ResManager.loadKDString("权益底稿模板", "BizRuleAllocationListPlugin_13", "fi-bcm-formplugin", new Object[0])));
            treeList.add(getNodeMap("7", BizRuleExecuteTypeEnum.INTR_ONLY, ResManager.loadKDString("交易底稿模板", "BizRuleAllocationListPlugin_11", "fi-bcm-formplugin", new Object[0])));
            treeList.add(getNodeMap("9", BizRuleExecuteTypeEnum.CHECKTMPL_ONLY, ResManager.loadKDString("对账模板", "BizRuleAllocationListPlugin_17", "fi-bcm-formplugin", new Object[0])));
        }
    }

    /**
     * Builds one child row for the tree: the given id, the enum's show number as number, the
     * localized name, and parentid "0" so it sits under the root.
     */
    private Map<String, String> getNodeMap(String id, BizRuleExecuteTypeEnum executeTypeEnum, String name) {
        Map<String, String> nodeMap = new HashMap<>(4);
        nodeMap.put("id", id);
        nodeMap.put("number", executeTypeEnum.getShowNumber());
        nodeMap.put("name", name);
        nodeMap.put("parentid", "0");
        return nodeMap;
    }
}
