/*
 * Runs a list page for integration schemes within one selected model: a catalog tree on the left
 * chooses which schemes the bill list on the right shows. The chosen model id is cached in the
 * page cache under KEY_MODEL_ID. modelChange then rebuilds the tree from bcm_schemecatalog rows of
 * catalog type "2", saving a root row first when there are none. Clicking a tree node stores
 * focusnodeid, and setFilter turns that into a templatecatalog filter, widened to descendant
 * catalogs through the serialized "treelist" cache when the checkbox is ticked. Toolbar items open
 * modal or tab forms whose close callbacks refresh the tree or the list. Deleting a scheme runs in
 * a new transaction that first stamps collect logs with the scheme's identity and then removes the
 * scheme and its mapping, assignment, routing and permission rows.
 */
package kd.fi.bcm.formplugin.intergration.di;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 集成管理-集成方案 列表插件
 */
public class DISchemeListPlugin extends DIAbstractListPlugin implements HyperLinkClickListener {

    /**
     * Key of the model F7 field; propertyChanged treats a change of this field as a model switch.
     */
    private static final String ctl_model = "model";
    /**
     * Key of the catalog tree control; getFilter and getTempIds's callers filter schemes on a list
     * field with this same name.
     */
    private static final String ctl_schemecatalog = "templatecatalog";
    private static final String ctl_billlistap = "billlistap";
    private static final String btn_addgroup = "btn_addgroup";
    private static final String btn_editgroup = "btn_editgroup";
    private static final String btn_delgroup = "btn_delgroup";
    private static final String deletescheme_confirm = "deletescheme_confirm";
    /**
     * Callback id passed to the catalog delete confirmation; confirmCallBack deletes only when
     * this id comes back with Yes.
     */
    private static final String deletecatalog_confirm = "deletecatalog_confirm";
    private static final String BTN_ADD = "btn_add";
    private static final String btn_importmode = "btn_importmode";
    private static final String btn_assign = "btn_assign";
    // 启用
    private static final String BTN_ENABLE = "btn_enable";
    // 禁用
    private static final String BTN_DISENABLE = "btn_disenable";
    // 刷新
    private static final String BTN_REFRESH = "btn_refresh";
    // 删除
    private static final String BTN_DELETE = "btn_delete";
    /**
     * Catalog type written into the root row created by setDefaultRootNode, used to pick the
     * tree's rows, and passed to the catalog edit form.
     */
    public static final String DI_CATALOG_TYPE = "2";

    /**
     * Model field whose value decides whether getFilter also includes schemes of every descendant
     * catalog; changing it refreshes the list.
     */
    private static final String ctl_checkbox_tree = "treecheckbox";
    private static final String BTN_DIMMAP = "btn_dimmap";
    // 复制回调
    private static final String closecallback_copy = "copy";


    //版本新增
    private static final String btn_newversion="btn_newversion";
    //回调
    private static final String closecallback_newversion="newversion";

    // 显示全部
    private static final String btn_showall = "btn_showall";
    // 显示最新版本
    private static final String btn_showlatest = "btn_showlatest";


    /**
     * On open, hides the toolbar items listed below and the "show latest" toggle, so only "show
     * all" is offered until the user switches.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getView().setVisible(false, new String[]{"btn_importmode", "btn_assign","btn_base", "btn_dimmap", "btn_numbermap", "btn_rule", "btn_collect","btn_codetail"});
        // Restores the remembered model, which also builds the tree and filters the list when a
        // model is found.
        createHand();
        getView().setVisible(false, new String[]{btn_showlatest});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Every property change other than the model is rejected while no model is cached.
        if (!"model".equals(key) && !validate()) {
            throw new KDBizException(ResManager.loadKDString("请选择“体系”。", "AbstractBaseListPlugin_3", "fi-bcm-formplugin", new Object[0]));
        }
        // A checkbox change only needs a list refresh, because setFilter reads the checkbox value
        // again on each query.
        switch (key) {
            case "model":
                propertyChangedModel();
                break;
            case "treecheckbox":
                refreshBillList();
                break;
            default:
                break;

        }
    }

    /**
     * Gets the remembered model id; an empty id or "0" means no model, so the always-false filter
     * 1!=1 is added and the list stays empty. Otherwise the model field is set and modelChange
     * builds the tree and list explicitly.
     */
    public void createHand() {
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), ctl_model);
        if (StringUtils.isEmpty(modelId) || modelId.equals("0")) {
            BillList billList = getView().getControl(ctl_billlistap);
            billList.getFilterParameter().getQFilters().add(QFilter.of("1!=1"));
        } else {
            getView().getModel().setValue(ctl_model, modelId);
            modelChange(modelId);
        }
    }

    /**
     * Handles a user change of the model F7. A null selection (the field was cleared) puts the
     * cached model back instead of leaving the page without a model. Picking the model already
     * cached returns early, so the tree and list are not rebuilt. Any other model is saved as the
     * user's choice before modelChange runs.
     */
    public void propertyChangedModel() {
        String modelId = UserSelectUtil.getF7SelectId(getView(), ctl_model);

        if (modelId == null) {
            getView().getModel().setValue(ctl_model, this.getPageCache().get("KEY_MODEL_ID"));
            return;
        }
        if (modelId.equals(this.getPageCache().get("KEY_MODEL_ID"))) {
            return;
        }
        UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
        modelChange(modelId);

    }

    /**
     * The id is cached first because initTree, validate and newTemplateCatalog read KEY_MODEL_ID.
     * Long.parseLong throws NumberFormatException for a non-numeric id. The list is made
     * single-select, which is why actions below use the first selected row. The tree is rebuilt
     * before the list refresh because initTree sets the focusnodeid that getFilter reads.
     */
    private void modelChange(String modelid) {
        this.getPageCache().put("KEY_MODEL_ID", modelid);
        FilterParameter fp = new FilterParameter();
        QFilter filter = new QFilter("model", "=", Long.parseLong(modelid));
        fp.setFilter(filter);
        BillList billList = (BillList) this.getControl(ctl_billlistap);
        billList.setMulti(false);
        billList.setFilterParameter(fp);
        refreshTree();
        refreshBillList();


    }

    /**
     * refresh re-runs setFilter with the current focus node. Clearing the selection and
     * re-enabling delete, enable and disable undoes any disabling done by listRowClick, since no
     * row is selected afterwards.
     */
    public void refreshBillList() {
        BillList billList = (BillList) this.getControl(ctl_billlistap);
        billList.refresh();
        billList.clearSelection();
        getView().setEnable(true, new String[]{BTN_DELETE, BTN_ENABLE, BTN_DISENABLE});
    }

    /**
     * Drops every node and rebuilds from the database; initTree also resets focusnodeid to the
     * root.
     */
    private void refreshTree() {
        TreeView tree = (TreeView) this.getControl(ctl_schemecatalog);
        tree.deleteAllNodes();
        initTree();
    }

    /**
     * 初始化分类树
     */
    private void initTree() {
        // Builds the tree for the cached model. Each catalog row becomes a map of id, number, name
        // and parentid strings. The row with parent 0 is the root, and its id becomes both
        // focusnodeid and headnodeid; if several rows have parent 0, the last one read wins. With
        // no rows, a new root id is generated and saved, and treeList stays empty.
        TreeNode schemecatalog = new TreeNode();
        String algoKey = this.getClass().getName();
        String modelID = this.getPageCache().get("KEY_MODEL_ID");
        String entityName = "bcm_schemecatalog";
        String selectFields = "id,name,number,parent";
        QFilter fmodelid = new QFilter("model", "=", ConvertUtil.convertStrToLong(modelID));
        QFilter typeQf = new QFilter("type", "=", DI_CATALOG_TYPE);
        QFilter[] filters = {fmodelid, typeQf};
        String orderBys = "id";
        Long rootid = null;
        DynamicObjectCollection dcs = QueryServiceHelper.query(algoKey, entityName, selectFields, filters, orderBys);
        List<Map<String, String>> treeList = new ArrayList<>(10);
        if ((null != dcs) && (dcs.size() > 0)) {
            for (DynamicObject task : dcs) {
                Map<String, String> memberMap = new HashMap<>(16);
                memberMap.put("id", task.get("id").toString());
                memberMap.put("number", (String) task.get("number"));
                memberMap.put("name", (String) task.get("name"));
                memberMap.put("parentid", task.get("parent").toString());
                treeList.add(memberMap);
                if ("0".equals(task.get("parent").toString())) {
                    rootid = task.getLong("id");
                    getPageCache().put("focusnodeid", rootid.toString());
                    getPageCache().put("headnodeid", rootid.toString());
                }
            }
        } else {
            rootid = GlobalIdUtil.genGlobalLongId();
            setDefaultRootNode(modelID, rootid);
            getPageCache().put("focusnodeid", rootid.toString());
            getPageCache().put("headnodeid", rootid.toString());
        }
        // The displayed root node always uses the fixed label rather than the stored root row's
        // name; an empty id is used only if rows exist but none has parent 0.
        schemecatalog.setId(rootid != null ? rootid.toString() : "");
        schemecatalog.setParentid("");
        schemecatalog.setText(ResManager.loadKDString("方案分类", "ISSchemeListPlugin_40", "fi-bcm-formplugin", new Object[0]));
        // The flat list is cached as JSON so getFilter and closeAddCatalog can walk parent links
        // without querying again.
        this.getPageCache().put("treelist", SerializationUtils.toJsonString(treeList));
        BCMTreeUtils.setEntryNode(schemecatalog, treeList, rootid != null ? rootid.toString() : "");
        BCMTreeUtils.spreadAllNode(schemecatalog);
        TreeView tree = (TreeView) this.getControl(ctl_schemecatalog);
        tree.addNode(schemecatalog);
        tree.focusNode(schemecatalog);

    }

    /**
     * Writes the root catalog row with the id the caller generated, so the caller can focus that
     * id without reading it back. Number and longnumber "root" and parent 0 mark it as the root
     * that initTree looks for. The type "2" is what makes it match initTree's query.
     */
    private static void setDefaultRootNode(String modelid, Long rootid) {
        DynamicObject catalogTree = BusinessDataServiceHelper.newDynamicObject("bcm_schemecatalog");
        catalogTree.set("id", rootid);
        catalogTree.set("number", "root");
        catalogTree.set("model", ConvertUtil.convertStrToLong(modelid));
        catalogTree.set("name", ResManager.loadKDString("方案分类", "ISSchemeListPlugin_40", "fi-bcm-formplugin", new Object[0]));
        catalogTree.set("parent", 0);
        catalogTree.set("longnumber", "root");
        catalogTree.set("status", "C");
        catalogTree.set("enable", 1);
        catalogTree.set("type", DI_CATALOG_TYPE);
        catalogTree.set("modifier", RequestContext.get().getCurrUserId());
        catalogTree.set("creator", RequestContext.get().getCurrUserId());
        catalogTree.set("modifytime", TimeServiceHelper.now());
        catalogTree.set("createtime", TimeServiceHelper.now());
        BusinessDataWriter.save(catalogTree.getDynamicObjectType(), new Object[]{catalogTree});
    }

    /**
     * Besides the group buttons and toolbar, a tree click caches the clicked node as focusnodeid
     * and refreshes the list, so the list always follows the focused catalog. List hyperlinks are
     * routed to this class's hyperLinkClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(btn_addgroup, btn_editgroup, btn_delgroup);
        addItemClickListeners("toolbarap1");
        TreeView treeView = (TreeView) this.getControl(ctl_schemecatalog);
        final BillList billList = (BillList) this.getControl(ctl_billlistap);
        treeView.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                getPageCache().put("focusnodeid", evt.getNodeId().toString());
                billList.clearSelection();
                refreshBillList();
            }
        });
        billList.addHyperClickListener(this);

    }

    /**
     * Handles the catalog add, edit and delete buttons. A missing model raises an error. A missing
     * focused node returns silently. The key is lowercased with Locale.ENGLISH to match the
     * lowercase constants regardless of the server locale.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        if (!validate()) {
            throw new KDBizException(ResManager.loadKDString("请选择“体系”。", "AbstractBaseListPlugin_3", "fi-bcm-formplugin", new Object[0]));
        }
        String focusnodeid = getPageCache().get("focusnodeid");
        if (StringUtil.isEmptyString(focusnodeid)) {
            return;
        }
        Long nodeId = Long.valueOf(focusnodeid);
        switch (c.getKey().toLowerCase(Locale.ENGLISH)) {
            case btn_addgroup:
                newTemplateCatalog(nodeId, true);
                break;
            case btn_delgroup:
                delTemplateCatalog(nodeId, getModelId());
                break;
            case btn_editgroup:
                newTemplateCatalog(nodeId, false);
                break;

            default:
                break;
        }
    }

    /**
     * Enables delete, enable and disable only when the user has write permission on the clicked
     * scheme; a click with no current row changes nothing.
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();
        if (Objects.isNull(currentListSelectedRow))
            return;
        Object primaryKeyValue = currentListSelectedRow.getPrimaryKeyValue();
        Boolean flag = DIIntegrationUtil.isWriteSchemePerm(LongUtil.toLong(primaryKeyValue), getModelId());
        getView().setEnable(flag, new String[]{BTN_DELETE, BTN_ENABLE, BTN_DISENABLE});

    }

    /**
     * The root, recognised by headnodeid, is never deleted. A catalog is refused when it or any
     * descendant still holds a scheme. Otherwise only a confirmation is shown, and confirmCallBack
     * performs the deletion.
     */
    public void delTemplateCatalog(Long nodeId, Long modelId) {
        if (nodeId.toString().equals(getPageCache().get("headnodeid"))) {
            getView().showTipNotification(ResManager.loadKDString("根节点不能删除。", "ISSchemeListPlugin_26", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (checkIsHasScheme(nodeId, modelId)) {
            getView().showTipNotification(ResManager.loadKDString("当前分类下存在集成方案，不可删除。", "ISSchemeListPlugin_27", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        getView().showConfirm(ResManager.loadKDString("是否确认删除该方案分类？", "ISSchemeListPlugin_28", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(deletecatalog_confirm, this));

    }

    /**
     * Returns true when either bcm_isscheme or bcm_schemeentity has a row whose templatecatalog is
     * the node or one of its descendants; both queries use the same filter.
     */
    private boolean checkIsHasScheme(Long nodeId, Long modelId) {
        List<Long> ids = getTempIds(nodeId, modelId);
        QFilter filter = new QFilter("templatecatalog", "in", ids);
        DynamicObject dyn_ids = QueryServiceHelper.queryOne("bcm_isscheme", "id", new QFilter[]{filter});
        DynamicObject dyn_ids_old = QueryServiceHelper.queryOne("bcm_schemeentity", "id", new QFilter[]{filter});
        return !(dyn_ids == null && dyn_ids_old == null);
    }

    //获取当前节点和当前节点下的所有分类的ID集合（包括自身）
    private List<Long> getTempIds(Long nodeId, Long modelId) {
        // Loads every catalog of the model (any type) and keeps those whose ancestor chain reaches
        // nodeId, including nodeId itself. For catalogs 1 (parent 0), 2 (parent 1), 3 (parent 2)
        // and 4 (parent 1), nodeId 2 gives [2, 3]: 4 climbs to 1 and then to 0, which is not in
        // the map, so it stops. Collectors.toMap throws IllegalStateException if two rows share an
        // id.
        List<Long> ids = new ArrayList<>(10);
        if (modelId == null) {
            modelId = getModelId();
        }
        QFilter filter = new QFilter("model", "=", modelId);
        DynamicObjectCollection schemecatalogs = QueryServiceHelper.query("bcm_schemecatalog", "id,parent", new QFilter[]{filter});
        Map<Long, DynamicObject> idDys = schemecatalogs.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        schemecatalogs.forEach(e -> {
            if (isParent(e, nodeId, idDys)) {
                ids.add(e.getLong("id"));
            }
        });

        return ids;
    }

    /**
     * Climbs from e through parent ids until it meets nodeId (true) or reaches a parent id with no
     * loaded row, such as the root's 0 (false).
     */
    private boolean isParent(DynamicObject e, Long nodeId, Map<Long, DynamicObject> idDys) {
        DynamicObject tempDy = e;
        while (tempDy != null) {
            if (tempDy.getLong("id") == nodeId.longValue()) {
                return true;
            }
            tempDy = idDys.get(tempDy.getLong("parent"));
        }
        return false;
    }

    /**
     * Add opens the edit form with the focused node as parent and id 0, which showForm treats as a
     * new record. Edit passes the node id, so the form opens in EDIT status, and the root is
     * refused first. Both use the callback id that closedCallBack sends to closeAddCatalog.
     */
    public void newTemplateCatalog(Long nodeId, boolean isAddNew) {
        Map<String, Object> params = new HashMap<>(16);
        params.put("model", getPageCache().get("KEY_MODEL_ID"));
        params.put("type", DI_CATALOG_TYPE);
        CloseCallBack closeCallBack = new CloseCallBack(this, "di_schemecatalog_edit");
        if (isAddNew) {
            params.put("parent", nodeId);
            showForm("di_schemecatalog_edit", params, closeCallBack, ShowType.Modal, 0L);
        } else {
            if (nodeId.toString().equals(getPageCache().get("headnodeid"))) {
                getView().showTipNotification(ResManager.loadKDString("根节点不能修改。", "ISSchemeListPlugin_29", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            showForm("di_schemecatalog_edit", params, closeCallBack, ShowType.Modal, nodeId);
        }
    }

    /**
     * A nonzero id is added to the custom params and switches the form to EDIT; id 0 leaves the
     * default status, so a new catalog is created. The id must not be null because longValue is
     * called on it.
     */
    private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType, Long id) {
        FormShowParameter param = new FormShowParameter();
        param.setCaption(ResManager.loadKDString("方案分类", "DISchemeListPlugin_4", "fi-bcm-formplugin", new Object[0]));
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        if (id.longValue() != 0L) {
            params.put("id", id);
            param.setStatus(OperationStatus.EDIT);
        }
        if (params.size() > 0) {
            param.setCustomParams(params);
        }
        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }
        getView().showForm(param);
    }

    /**
     * True only when a model id is cached and is not "0"; every tree, button and property action
     * depends on it.
     */
    public boolean validate() {
        String modulid = getPageCache().get("KEY_MODEL_ID");
        return (StringUtils.isNotEmpty(modulid)) && (!"0".equals(modulid));
    }

    /**
     * Dispatches toolbar items. Adding a scheme needs a focused catalog, which becomes the new
     * scheme's catalog. Enable and disable write status "1" or "0". The remaining keys open child
     * forms, copy, move, create a version or switch the show-all mode.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();

        switch (key) {
            case BTN_ADD:
                String addNodeId = getPageCache().get("focusnodeid");
                if (StringUtil.isEmptyString(addNodeId)) {
                    getView().showTipNotification(ResManager.loadKDString("请选择“体系”。", "AbstractBaseListPlugin_3", "fi-bcm-formplugin", new Object[0]));
                    break;
                }
                Long catalogId = Long.valueOf(addNodeId);
                addNew(catalogId);
                break;
            case BTN_ENABLE:
                enableScheme("1");
                break;
            case BTN_DISENABLE:
                enableScheme("0");
                break;
            case BTN_REFRESH:
                this.refreshBillList();
                break;
            case BTN_DELETE:
                actionDelete();
                break;
            case btn_importmode:
                actionOpenForm("di_importmodelist");
                break;
            case "btn_base":
                actionOpenForm("di_isbaseentlist");
                break;
            case BTN_DIMMAP:
                actionOpenDimMapList();
                break;
            case "btn_rule":
                actionOpenForm("di_derive_rule_list");
                break;
            case btn_assign:
                actionOpenForm("di_schemeassign");
                break;
            case "btn_numbermap":
                actionOpenForm("di_membermapping");
                break;
            case "btn_codetail":
                actionOpenReportForm("di_executdetailreport");
                break;
            case "btn_collect":
                actionOpenForm("di_executejob");
                break;
            case "btn_move":
                actionMove();
                break;
            case "btn_copy":
                actionCopy();
                break;
            case btn_newversion :
                newVersion();
                break;
            case btn_showall:
                showall();
                break;
            case btn_showlatest:
                showlatest();
                break;
            default:
                break;
        }
    }

    /**
     * Stores the "showall" flag in the page cache, swaps the visible toggle button and refreshes
     * the list so the next query runs with the flag set; showlatest below undoes all three.
     */
    private void showall() {
        this.getPageCache().put("showall", "true");
        getView().setVisible(false, new String[]{btn_showall});
        getView().setVisible(true, new String[]{btn_showlatest});
        this.refreshBillList();
    }

    private void showlatest() {
        this.getPageCache().remove("showall");
        getView().setVisible(false, new String[]{btn_showlatest});
        getView().setVisible(true, new String[]{btn_showall});
        this.refreshBillList();
    }

    /**
     * Uses only the first selected row, the single row the single-select list allows.
     */
    private void newVersion() {
        BillList billList = this.getView().getControl(ctl_billlistap);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (rows == null || rows.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请勾选一个方案再操作。", "ISSchemeListPlugin_13", "fi-bcm-formplugin", new Object[0]), 1500);
            return;
        }
        doNewVersion(rows.get(0).getNumber(), rows.get(0).getPrimaryKeyValue());
    }

    /**
     * Schemes kept by version share the same number in the model. Ordering by versionnumber
     * descending puts the highest version first: for versions 1.0, 2.0 and 1.5, 2.0 is passed as
     * maxVersionNumber. The selected scheme id is passed under the callback key "newversion".
     */
    private void doNewVersion(String number, Object schemeId) {
        DynamicObject modelDyn = (DynamicObject) this.getModel().getValue("model");
        QFBuilder qf = new QFBuilder("model", "=", modelDyn.getLong("id"));
        qf.add("number", "=", number);//开启按版本维护时，编码是一模一样的
        DynamicObjectCollection schemes = QueryServiceHelper.query("bcm_isscheme", "id, versionnumber", qf.toArray(), "versionnumber desc");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_isschemenewversion");
        formShowParameter.setCaption(ResManager.loadKDString("版本新增", "ISSchemeListPlugin_18", "fi-bcm-formplugin", new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam(closecallback_newversion, schemeId);
        formShowParameter.setCustomParam("maxVersionNumber", (schemes.get(0)).getBigDecimal("versionnumber"));
        formShowParameter.setCustomParam("modelId", modelDyn.getLong("id"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, closecallback_newversion));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Requires a selected row and copies only the first one.
     */
    private void actionCopy() {
        BillList billList = (BillList) this.getView().getControl(ctl_billlistap);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (rows == null || rows.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请勾选一个方案再操作。", "ISSchemeListPlugin_13", "fi-bcm-formplugin", new Object[0]), 1500);
            return;
        }
        doCopy(rows.get(0));
    }

    /**
     * Here enable = true means the scheme's dimension mapping is confirmed, not that the scheme is
     * switched on, which is the status field. The copy form returns the new scheme id, and
     * closedCallBack reports success only when that id is non-null.
     */
    private void doCopy(ListSelectedRow listSelectedRow) {
        //判断方案维度映射是否存在，且确定了
        if (!QueryServiceHelper.exists("bcm_isscheme",
                QFilter.of("id = ? and enable = ?", listSelectedRow.getPrimaryKeyValue(), true).toArray())) {
            this.getView().showTipNotification(ResManager.loadKDString("方案维度映射未确认，确认的方案才允许复制。", "ISSchemeListPlugin_19", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        DynamicObject modelDyn = (DynamicObject) this.getModel().getValue("model");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_isschemecopy");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("modelId", modelDyn.getLong("id"));
        formShowParameter.setCustomParam("scheme", listSelectedRow.getPrimaryKeyValue());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, closecallback_copy));

        this.getView().showForm(formShowParameter);
    }

    /**
     * Passes all selected primary keys and the model id to the move form; on close, closedCallBack
     * rebuilds both the tree and the list whatever the form returns.
     */
    private void actionMove() {
        BillList billList = (BillList) this.getView().getControl(ctl_billlistap);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (rows == null || rows.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请勾选一个方案再操作。", "ISSchemeListPlugin_13", "fi-bcm-formplugin", new Object[0]), 1500);
            return;
        }

        Object[] ids = rows.getPrimaryKeyValues();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("di_schememove");
        showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        showParameter.setCustomParam("nodeids", ids);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "di_schememove"));
        this.getView().showForm(showParameter);
    }

    /**
     * Opens any modal form that needs only the current model id as its "modelId" parameter.
     */
    public void actionOpenForm(String formId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParam("modelId", getModelId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Same as actionOpenForm but with ReportShowParameter, for a report form.
     */
    public void actionOpenReportForm(String formId) {
        ReportShowParameter formShowParameter = new ReportShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParam("modelId", getModelId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Unlike the other openers, passes no model id.
     */
    public void actionOpenDimMapList() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("di_dimmaplist");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Chooses the confirmation text by whether bcm_schemeassignentity has rows for this model and
     * the first selected scheme. The deletion itself happens in closedCallBack under
     * "confirm_schemedelete", once the confirm form returns a value.
     */
    public void actionDelete() {
        BillList billList = this.getView().getControl(ctl_billlistap);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (rows == null || rows.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请勾选一个方案再操作。", "ISSchemeListPlugin_13", "fi-bcm-formplugin", new Object[0]), 1500);
            return;
        } else {
            Object primaryKeyValue = rows.get(0).getPrimaryKeyValue();
            //查询当前集成方案有没有被分配，以弹出不同的删除提示框
            DynamicObjectCollection assignSchemeCol = QueryServiceHelper.query("bcm_schemeassignentity", "scheme",
                    new QFBuilder().add("model", "=", getModelId())
                            .add("scheme", "=", primaryKeyValue).toArray());
            if (assignSchemeCol.size() != 0) {
                showDeleteConfirmForm(primaryKeyValue,
                        ResManager.loadKDString("所选集成方案已分配，确认是否删除？", "ISSchemeListPlugin_31", "fi-bcm-formplugin", new Object[0]));
            } else {
                showDeleteConfirmForm(primaryKeyValue, ResManager.loadKDString("确认是否删除？", "ISSchemeListPlugin_32", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * The confirm form returns a Boolean. True asks that the scheme's extension table be dropped
     * too; any non-null value proceeds with deletion.
     */
    private void showDeleteConfirmForm(Object schemeId, String msg) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("di_schemedeleteconfirm");
        parameter.setCustomParam("msg", msg);
        parameter.setCustomParam("schemeId", schemeId);
        parameter.setCloseCallBack(new CloseCallBack(this, "confirm_schemedelete"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    /**
     * Only schemes whose dimension mapping is confirmed (enable true) can change status. The
     * scheme is reloaded in full by primary key before "1" or "0" is written, so the save carries
     * all its fields. The success text defaults to the disable message and switches to the enable
     * message for "1".
     */
    private void enableScheme(String status) {
        BillList billList = this.getView().getControl(ctl_billlistap);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (rows == null || rows.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请勾选一个方案再操作。", "ISSchemeListPlugin_13", "fi-bcm-formplugin", new Object[0]), 1500);
            return;
        } else {
            Long schemeId = (Long) rows.get(0).getPrimaryKeyValue();
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("id", "=", schemeId);
            DynamicObject dos = BusinessDataServiceHelper.loadSingle("bcm_isscheme", "id, enable, status,note", qfBuilder.toArray());
            if (!dos.getBoolean("enable")) {
                this.getView().showTipNotification(ResManager.loadKDString("方案维度映射为未确认，不能进行启用/禁用。", "ISSchemeListPlugin_59", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            String msg = ResManager.loadKDString("禁用成功。", "ISSchemeListPlugin_15", "fi-bcm-formplugin", new Object[0]);
            if ("1".equals(status)) {
                msg = ResManager.loadKDString("启用成功。", "ISSchemeListPlugin_14", "fi-bcm-formplugin", new Object[0]);
            }
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme");
            scheme.set("status", status);
            SaveServiceHelper.save(new DynamicObject[]{scheme});
            refreshBillList();
            this.getView().showSuccessNotification(msg);
        }
    }

    /**
     * Opens the scheme editor in a main-page tab in ADDNEW status with the model and the target
     * catalog. On close, the list is refreshed only if this page's cache holds a "refresh" entry.
     */
    private void addNew(Long catalogId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("di_schemeedit");
        showParameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
        showParameter.setCustomParam("templatecatalog", catalogId);
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.setStatus(OperationStatus.ADDNEW);
        XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), showParameter);
        showParameter.setCaption(ResManager.loadKDString("方案新增", "DISchemeListPlugin_1", "fi-bcm-formplugin", new Object[0]));
        showParameter.setCloseCallBack(new CloseCallBack(this, "di_schemeedit"));
        getView().showForm(showParameter);

    }

    /**
     * Cancelling stops the list's default hyperlink handling, so only hyperLinkClick's custom
     * editor opens.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        args.setCancel(true);
    }

    /**
     * Opens the scheme editor in a main-page tab, in EDIT status when the user has write
     * permission on the scheme and in VIEW status otherwise.
     */
    private void openEditDISchemeForm(Object schemeId) {
        FormShowParameter formView = new FormShowParameter();
        formView.setFormId("di_schemeedit");
        XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), formView);
        formView.setCaption(ResManager.loadKDString("方案修改", "DISchemeListPlugin_2", "fi-bcm-formplugin", new Object[0]));
        formView.setCustomParam("scheme", schemeId);
        formView.setCloseCallBack(new CloseCallBack(this, "di_schemeedit"));
        if (DIIntegrationUtil.isWriteSchemePerm(LongUtil.toLong(schemeId), getModelId())) {
            formView.setStatus(OperationStatus.EDIT);
        } else {
            formView.setStatus(OperationStatus.VIEW);
        }
        getView().showForm(formView);
    }

    /**
     * Routes closed child forms by action id. The scheme editor refreshes the list only when it
     * left a "refresh" flag, which is then removed. A delete confirmation that returns true sets
     * deleteExtendsTable for deleteWithExtendTable to consume; a null return (cancel) deletes
     * nothing. A copy refreshes only when it returns a new id.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case "di_schemeedit":
                if (this.getView().getPageCache().get("refresh") != null) {
                    refreshBillList();
                    this.getView().getPageCache().remove("refresh");
                }
                break;
            case "di_schemecatalog_edit":
                closeAddCatalog(evt);
                break;
            case "confirm_schemedelete":
                if (evt.getReturnData() != null) {
                    if ((Boolean) evt.getReturnData()) {
                        getPageCache().put("deleteExtendsTable", "true");
                    }
                    deleteConfirm();
                }
                break;
            case "di_schememove":
                refreshTree();
                refreshBillList();
                break;
            case closecallback_copy:
                Long schmeId = (Long) evt.getReturnData();
                if (schmeId != null) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "ISSchemeListPlugin_36", "fi-bcm-formplugin", new Object[0]));
                    refreshBillList();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The catalog form returns a list of ids whose first entry is the saved catalog; a null or
     * empty return does nothing. refreshTree moves focus back to the root, so the saved node is
     * looked up in the new treelist cache and focused again, and focusnodeid is updated before the
     * list refresh.
     */
    public void closeAddCatalog(ClosedCallBackEvent evt) {

        String treelist = "treelist";
        JSONArray ids = evt.getReturnData() == null ? null : new JSONArray((List) evt.getReturnData());
        if (ids != null && ids.size() > 0) {
            refreshTree();
            String nodeid = ids.get(0).toString();
            List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils.fromJsonString(getPageCache().get(treelist), List.class);
            for (Map<String, String> m : treeList) {
                if (nodeid.equals(m.get("id"))) {
                    TreeNode node = new TreeNode(m.get("parentid"), m.get("id"), m.get("name"));
                    ((TreeView) this.getControl(ctl_schemecatalog)).focusNode(node);
                    getPageCache().put("focusnodeid", nodeid);
                }
            }

            refreshBillList();
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ISSchemeListPlugin_49", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Handles only the catalog delete confirmation and acts only on Yes.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        switch (callBackId) {
            case deletecatalog_confirm:
                if (MessageBoxResult.Yes.equals(mbce.getResult())) {
                    deletecatalog(getModelId());
                }
                break;
            default:
                break;
        }
    }


    /**
     * Deletes the list's focused row rather than the selected rows. checkDeleteStatus throws when
     * the scheme is enabled, so nothing is removed and no success message is shown.
     */
    private void deleteConfirm() {
        BillList billList = this.getView().getControl(ctl_billlistap);
        Long id = LongUtil.toLong(billList.getFocusRowPkId());
        checkDeleteStatus(id);
        doDelete(id);
        this.refreshBillList();
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ISSchemeListPlugin_35", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * status "1" is the enabled state written by enableScheme; enabled schemes must be disabled
     * before deletion.
     */
    private void checkDeleteStatus(Long id) {
        QFilter filter = new QFilter("id", "=", id);
        filter.and("status", "=", "1");
        if (QueryServiceHelper.exists("bcm_isscheme", new QFilter[]{filter})) {
            throw new KDBizException(ResManager.loadKDString("当前集成方案已启用，不可执行该操作。", "ISDimMappingV2Plugin_0", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 删除分类
     */
    public void deletecatalog(Long modelId) {
        // Reads the node to delete from the tree control's own focus state, not from focusnodeid.
        // It deletes that catalog and all its descendants in one statement, then rebuilds the
        // tree, which refocuses the root.
        TreeView tree = ((TreeView) this.getControl(ctl_schemecatalog));
        Map<String, Object> map = tree.getTreeState().getFocusNode();
        Long nodeId = LongUtil.toLong(map.get("id"));
        QFilter filter = new QFilter("id", "in", getTempIds(nodeId, modelId));
        BusinessDataWriter.delete("bcm_schemecatalog", new QFilter[]{filter});
        refreshTree();
        refreshBillList();
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ISSchemeListPlugin_35", "fi-bcm-formplugin", new Object[0]));
    }


    // 先删除集成方案，再删除维度映射，并删除成员映射
    private void doDelete(Long id) {
        // Runs in its own new transaction; any exception marks it for rollback and is rethrown as
        // KDBizException with the exception's text. The order matters: the log update,
        // extension-table step and deleteDsData all read the bcm_isscheme row, so they run before
        // that row is deleted.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                //将被删除方案的编码、名称和版本记录到收集日志中
                updateIntergrationLog(id);

                deleteWithExtendTable(id);

                // 删除集成方案相关
                deleteDsData(id);

                QFilter filter = new QFilter("id", "=", id);
                //方案实体属性
                DeleteServiceHelper.delete("bcm_isscheme", new QFilter[]{filter});
                // 维度映射分录
                filter = new QFilter("scheme", "=", id);
                // Dimension-map ids are collected before bcm_isdimmap is deleted because
                // member-map rows are linked only by dimmapid.
                DynamicObjectCollection maps = QueryServiceHelper.query("bcm_isdimmap", "id", new QFilter[]{filter});
                List<Long> mapids = new ArrayList<>(10);
                if (maps != null) {
                    for (DynamicObject map : maps) {
                        mapids.add(map.getLong("id"));
                    }
                }
                //成员映射分录
                QFilter dimmapfilter = new QFilter("dimmapid", "in", mapids);
                DeleteServiceHelper.delete("bcm_ismapjson", new QFilter[]{dimmapfilter});
                // filter still holds scheme = id here, so assignments, dimension maps and base
                // entity rows of this scheme are removed.
                DeleteServiceHelper.delete("bcm_schemeassignentity", new QFilter[]{filter});
                DeleteServiceHelper.delete("bcm_isdimmap", new QFilter[]{filter});
                DeleteServiceHelper.delete("bcm_isbaseentlist", new QFilter[]{filter});
                //组织单体映射
                QFilter schemefilter = new QFilter("schemeid", "=", id);
                DeleteServiceHelper.delete("bcm_issinglemap", new QFilter[]{schemefilter});
                //组织组合映射
                DeleteServiceHelper.delete("bcm_isgroupmap", new QFilter[]{schemefilter});
                
                //删除数据权限值
                PermClassEntityHelper.deleteEntities(Collections.singletonList(id),getModelId());
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e.toString());
            }
        }
    }

    /**
     * Collects the trigger, data-copy and target-metadata ids referenced by the scheme's table
     * routes into sets, so shared references are deleted once. Those integration records are
     * deleted in their own TX.requiresNew block, and the routes afterwards. With no routes, the
     * sets are empty and the in-filters match nothing.
     */
    private void deleteDsData(Long id) {
        QFilter idQf = new QFilter("id", "=", id);
        DynamicObject[] schemes = BusinessDataServiceHelper.load("bcm_isscheme", "id,iscdatacopytrigger,iscdatacopy,targetobj,issrc", new QFilter[]{idQf});
        Set<Long> triggerSet = new HashSet<>(16);
        Set<Long> copySet = new HashSet<>(16);
        Set<Long> objSet = new HashSet<>(16);
        QFilter schemeQf = new QFilter("scheme", "in", getIdsBySchemes(schemes));
        DynamicObject[] tableRoute = BusinessDataServiceHelper.load("di_tableroute", "targetobj,iscdatacopy,iscdatacopytrigger", new QFilter[]{schemeQf});
        for (DynamicObject route : tableRoute) {
            DynamicObject iscdatacopytrigger = route.getDynamicObject("iscdatacopytrigger");
            if (iscdatacopytrigger != null) {
                triggerSet.add(iscdatacopytrigger.getLong("id"));
            }
            DynamicObject iscdatacopy = route.getDynamicObject("iscdatacopy");
            if (iscdatacopy != null) {
                copySet.add(iscdatacopy.getLong("id"));
            }
            DynamicObject targetobj = route.getDynamicObject("targetobj");
            if (targetobj != null) {
                objSet.add(targetobj.getLong("id"));
            }
        }
        try (TXHandle tx = TX.requiresNew()) {
            DeleteServiceHelper.delete("isc_data_copy_trigger", new QFilter[]{new QFilter("id", "in", triggerSet)});
            DeleteServiceHelper.delete("isc_data_copy", new QFilter[]{new QFilter("id", "in", copySet)});
            DeleteServiceHelper.delete("isc_metadata_schema", new QFilter[]{new QFilter("id", "in", objSet)});
        }
        DeleteServiceHelper.delete("di_tableroute", new QFilter[]{schemeQf});
    }

    /**
     * Maps loaded schemes to their ids; with one scheme loaded by id this yields at most one
     * element.
     */
    private List<Long> getIdsBySchemes(DynamicObject[] schemes) {
        List<Long> ids = new ArrayList<>(16);
        for (DynamicObject dynamicObject : schemes) {
            ids.add(dynamicObject.getLong("id"));
        }
        return ids;
    }

    /**
     * Always clears the scheme's table route. The extension table is dropped only when the delete
     * confirmation set deleteExtendsTable, and the flag is then removed so a later delete does not
     * inherit it.
     */
    private void deleteWithExtendTable(Long id) {
        DIIntegrationUtil.clearTableRoute(id);
        if (getPageCache().get("deleteExtendsTable") != null) {
            String tableName = BusinessDataServiceHelper.loadSingle(id, "bcm_isscheme", "extendstable")
                    .getString("extendstable");
            DIIntegrationUtil.dropTable(tableName);
            getPageCache().remove("deleteExtendsTable");
        }
    }

    /**
     * Copies the scheme's number, name and version into every collect-log row of the scheme so the
     * logs keep that identity after the scheme is gone. All fields of the log entity are loaded so
     * the save writes complete objects. With no log rows, nothing is changed.
     */
    private void updateIntergrationLog(Long id) {
        QFilter filter = new QFilter("id", "=", id);//方案id
        DynamicObject schemeDyn = BusinessDataServiceHelper.loadSingle("bcm_isscheme", "id,number,name,versionnumber", new QFilter[]{filter});
        filter = new QFilter("scheme", "=", id);//方案id
        String fieldStr = String.join(",", EntityMetadataCache.getDataEntityType("di_isschemecollectlog").getAllFields().keySet());
        DynamicObject[] load = BusinessDataServiceHelper.load("di_isschemecollectlog", fieldStr, new QFilter[]{filter});
        //记录前方案相关字段
        for (DynamicObject doj : load) {
            doj.set("preschemenumber", schemeDyn.getString("number"));
            doj.set("preschemename", schemeDyn.getString("name"));
            doj.set("preschemeversion", schemeDyn.getString("versionnumber"));
        }
        SaveServiceHelper.save(load);
    }


    /**
     * Added to every list query, including the refresh in refreshBillList.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        e.getQFilters().add(getFilter());
    }

    /**
     * With no focused node, 1 = 0 matches nothing. Otherwise schemes of the focused catalog match,
     * and with the checkbox ticked so do schemes of every descendant: node 2 with children 3 and 5
     * and grandchild 7 gives templatecatalog = 2 or templatecatalog in (3, 5, 7). Schemes the
     * current user has no permission on are then excluded.
     */
    public QFilter getFilter() {
        String nodeid = getPageCache().get("focusnodeid");
        if (nodeid == null) {
            return new QFilter("1", "=", 0);
        }
        boolean isallchild = Boolean.parseBoolean(getView().getModel().getValue(ctl_checkbox_tree).toString());
        QFilter qFilter = new QFilter("templatecatalog", "=", ConvertUtil.convertStrToLong(nodeid));//分类过滤
        if (isallchild) {
            List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils.fromJsonString(getPageCache().get("treelist"), List.class);
            List<String> list = new ArrayList<>(10);
            queryAllChildNodeList(nodeid, treeList, list);
            if (list.size() > 0) {
                qFilter.or(new QFilter("templatecatalog", "in", ConvertUtil.convertListToLong(list)));
            }
        }
        qFilter.and("id", "not in", DIIntegrationUtil.getCurrentUserNoPermDIScheme(Long.valueOf(getModelId())));
        return qFilter;
    }

    /**
     * 查询当前节点下的所有子节点集合
     */
    private List<String> queryAllChildNodeList(String nodeid, List<Map<String, String>> treeList, List<String> allnodelist) {
        // Walks the cached flat list depth-first, adding each child before its own descendants,
        // and returns the same list it was given. For root 1 with children 2 (child 4) and 3, the
        // order is 2, 4, 3.
        for (Map<String, String> m : treeList) {
            if (m.get("parentid").equals(nodeid)) {
                allnodelist.add(m.get("id"));
                queryAllChildNodeList(m.get("id"), treeList, allnodelist);
            }
        }
        return allnodelist;
    }

    /**
     * Opens the editor for the list's focused row, in edit or view status according to permission.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent args) {
        BillList list = (BillList) this.getControl(ctl_billlistap);
        openEditDISchemeForm(list.getFocusRowPkId());
    }


}
