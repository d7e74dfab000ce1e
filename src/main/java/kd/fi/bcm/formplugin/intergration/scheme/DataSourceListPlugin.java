/*
 * Manages a list of data source records grouped under a catalog tree, with tree-driven filtering,
 * search, enable and disable, deletion and catalog maintenance. afterCreateNewData builds the tree
 * from catalog rows, caches the flat node list as JSON under "treelist" and the serialized root
 * node, and refreshes the list. Tree clicks and searches store the focused catalog id in the page
 * cache under focusnodeid. setFilter reads that id, plus the descendant checkbox, to restrict the
 * list, and catalog button clicks and additions read it too, so the tree must be built before
 * those handlers run. Adding a data source goes through the two basedata pickers, whose value
 * change opens the data source form. Both kinds of deletion wait for a confirm dialog that
 * confirmConfirm-style routing in confirmCallBack resolves, and they run inside database
 * transactions.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.datasource.DatasourceHelper;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.enums.datasource.DatasourceCatalogEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.SearchResult;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * Relies on the base list plugin for log, writeOperationLog, writeMultiLangLog and the page cache
 * helpers used throughout.
 */
public class DataSourceListPlugin extends AbstractBaseListPlugin {

    private static final String ctl_schemecatalog = "catalog";//分类树
    private static final String ctl_billlistap = "billlistap";//列表

    /**
     * The confirm listeners below pass the same literal ids, so confirmCallBack matches on these
     * values; renaming one side alone breaks the routing.
     */
    private static final String deletescheme_confirm = "deletescheme_confirm";
    private static final String deletecatalog_confirm = "deletecatalog_confirm";
    private static final String btn_addgroup = "btn_addgroup";
    private static final String btn_editgroup = "btn_editgroup";
    private static final String btn_delgroup = "btn_delgroup";
    /**
     * Key of the model checkbox that getFilter reads to decide whether descendant catalogs are
     * included.
     */
    private static final String ctl_checkbox_tree = "treecheckbox";

    /**
     * Set to null when the search box is submitted empty.
     */
    private static final String SEARCH_LIST_DATA = "datalist";
    /**
     * Presence flag only; its stored value is never compared.
     */
    private static final String CACHE_INIT = "CACHE_INIT";
    /**
     * Holds the byte-serialized root TreeNode written by initTree; searchMember deserializes it
     * instead of reading the tree control.
     */
    private static final String ROOT_NODE = "headnodeid";
    /**
     * Root catalog id as a string, compared against node ids to refuse editing or deleting the
     * root.
     */
    private static final String ROOT_NODE_ID = "rootNodeid";
    /**
     * Holds the serialized SearchResult of the last search, or null when nothing matched.
     */
    private static final String CACHE_SEARCH = "cache_search";
    /**
     * Focused catalog id as a string; written by tree clicks, search hits, initTree and
     * closeAddCatalog, and read by the filter, add and catalog actions.
     */
    private static final String focus_node_id = "focusnodeid";

    @Override
    public void initialize() {
        super.initialize();
        // The page cache keeps the flag between requests, so the filter container's form id and
        // title are set only on the first initialize of this page.
        if (getPageCache().get(CACHE_INIT) == null) {
            FilterContainer fc = this.getControl("filtercontainerap");
            fc.setBillFormId("bcm_isdatasource");
            fc.setTitle(new LocaleString(ResManager.loadKDString("数据源列表", "DataSourceListPlugin_5", "fi-bcm-formplugin", new Object[0])));
            getPageCache().put(CACHE_INIT, "false");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(btn_addgroup, btn_editgroup, btn_delgroup);
        TreeView treeView = this.getControl(ctl_schemecatalog);
        BillList billList = this.getControl(ctl_billlistap);
        FilterContainer fc = this.getControl("filtercontainerap");
        //高级过滤添加查询监听
        fc.addSearchClickListener(evt -> refreshBillList());
        //树节点点击监听
        treeView.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                // The id is cached before the refresh because refreshBillList triggers setFilter,
                // which reads the focused node from the cache.
                getPageCache().put(focus_node_id, evt.getNodeId().toString());
                // Clearing the selection first keeps rows from another catalog from staying
                // selected for delete or enable.
                billList.clearSelection();
                refreshBillList();
            }
        });

        //搜索框监听
        Search search = this.getControl("searchap");
        search.addEnterListener(event -> {
            // Null or empty text only shows a tip; the tree focus and list stay as they were.
            if (event.getText() == null || "".equals(event.getText())) {
                getPageCache().put(SEARCH_LIST_DATA, null);
                this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
            } else {
                // Lowercased with the English locale to match getTreeNodeListByText, which
                // lowercases node names the same way, making the search case-insensitive. Text
                // made only of spaces passes the empty check above and trims to an empty string,
                // which every node name contains.
                String txt = event.getText().toLowerCase(Locale.ENGLISH).trim();
                searchMember(txt);
            }
        });

        // Both pickers get this plugin as their before-selection listener so beforeF7Select can
        // narrow their lookup rows.
        BasedataEdit ict = (BasedataEdit) this.getControl("iscscheme");
        ict.addBeforeF7SelectListener(this);

        BasedataEdit report = (BasedataEdit) this.getControl("report");
        report.addBeforeF7SelectListener(this);
    }

    /**
     * Toolbar buttons; the catalog group buttons are handled separately in click.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_refresh":
                refreshBillList();
                break;
            case "btn_add":
                addDataSource();
                break;
            case "btn_delete":
                actionDelete();
                break;
            case "btn_usable":
            case "btn_unusable":
                // Both buttons share one method, which branches on the key.
                setUsable(key);
                break;
            default:
                break;
        }
    }

    /**
     * Acts only on the first selected row; the list is switched to single selection in
     * afterCreateNewData. Enabling must pass the sync status check and the measure check, in that
     * order; disabling has no checks. The list is refreshed afterwards only when the status was
     * changed.
     */
    private void setUsable(String key) {
        BillList billList = this.getControl(ctl_billlistap);
        ListSelectedRowCollection dy = billList.getSelectedRows();
        if (dy == null || dy.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请勾选一个数据源再操作。", "DataSourceListPlugin_10", "fi-bcm-formplugin", new Object[0]), 1500);
            return;
        }
        if (StringUtil.equals("btn_usable", key)) {
            // Any sync status other than 1 or 3 lets enabling go on.
            String errorInfo = this.getErrorInfo(LongUtil.toLong(dy.get(0).getPrimaryKeyValue()));
            if (errorInfo != null) {
                this.getView().showTipNotification(errorInfo);
                return;
            }
            // A data source can be enabled only when it or one of its child records has an entry
            // row flagged as a measure.
            if (!isHaveMes(LongUtil.toLong(dy.get(0).getPrimaryKeyValue()))) {
                this.getView().showTipNotification(ResManager.loadKDString("启用的数据源没有标记数据类型的度量值，请标记度量值后再启用。", "DataSourceListPlugin_9", "fi-bcm-formplugin", new Object[0]), Integer.valueOf(1500));
                return;
            }
            this.updateDataSourceStatus(true, dy.get(0).getPrimaryKeyValue());
            this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "ISSchemeListPlugin_14", "fi-bcm-formplugin", new Object[0]));
        } else if (StringUtil.equals("btn_unusable", key)) {
            this.updateDataSourceStatus(false, dy.get(0).getPrimaryKeyValue());
            this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "ISSchemeListPlugin_15", "fi-bcm-formplugin", new Object[0]));
        }
        this.refreshBillList();
    }

    /**
     * Returns a message when enabling must be refused, or null to allow it. Example: status 3
     * returns the sync-failed message; status 1, or a missing record, returns the not-synced
     * message.
     */
    private String getErrorInfo(Long id) {
        int synStatus = this.checkSynStatus(id);
        // 1：未同步，3：同步失败
        if (1 == synStatus) {
            return ResManager.loadKDString("当前数据源未同步，不能启用。", "DataSourceListPlugin_14", "fi-bcm-formplugin", new Object[0]);
        } else if (3 == synStatus) {
            return ResManager.loadKDString("当前数据源同步失败，不能启用。", "DataSourceListPlugin_13", "fi-bcm-formplugin", new Object[0]);
        }
        return null;
    }

    private int checkSynStatus(Long id) {
        QFilter filter = new QFilter("id", QCP.equals, id);
        DynamicObject query = QueryServiceHelper.queryOne("bcm_isdatasource", "id,synstatus", new QFilter[]{filter});
        // When no record has the id, the default below applies, so enabling shows the not-synced
        // message.
        if (query != null) {
            return query.getInt("synstatus");
        }
        //默认值：未同步
        return 1;
    }

    /**
     * Loads only the fields needed to flip the flag and log it. The enable flag is written as the
     * string "1" or "0". The result is always true and the callers ignore it.
     */
    private boolean updateDataSourceStatus(boolean isUsable, Object primaryKeyValue) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", QCP.equals, primaryKeyValue);
        DynamicObject dos = BusinessDataServiceHelper.loadSingle("bcm_isdatasource", "id, enable,number,name", qfBuilder.toArray());
        dos.set("enable", isUsable ? "1" : "0");
        SaveServiceHelper.save(new DynamicObject[]{dos});
        if (isUsable) {
            // The log records the record's number and name, with the status label always set to
            // success.
            this.writeOperationLog(getOperationEnable(), dos.getString("number"), dos.getString("name"), getOperationStstusSuccess());
        } else {
            this.writeOperationLog(getOperationDisable(), dos.getString("number"), dos.getString("name"), getOperationStstusSuccess());
        }
        return true;
    }

    /**
     * Localized operation labels passed to the operation log.
     */
    public static String getOperationDisable() {
        return ResManager.loadKDString("禁用", "ISSchemeListPlugin_2", "fi-bcm-formplugin", new Object[0]);
    }

    public static String getOperationEnable() {
        return ResManager.loadKDString("启用", "ISSchemeListPlugin_3", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Checks the record's own entry rows first, then each record whose parent field equals this
     * id, stopping at the first measure flag found. Example: the record has no flagged rows but
     * one child has a row with measure "1", so the result is true.
     */
    private boolean isHaveMes(Long id) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "bcm_isdatasource");
        boolean isHave = this.checkHaveMes(dynamicObject);
        if (isHave) {
            return true;
        }
        // Only the entry measure field is loaded, which is all checkHaveMes reads from the child
        // records.
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_isdatasource", "entryentity.measure", new QFilter[]{new QFilter("parent", QCP.equals, id)});
        for (DynamicObject obj : load) {
            isHave = this.checkHaveMes(obj);
            if (isHave) {
                return true;
            }
        }
        return false;
    }

    /**
     * The measure flag is compared as the string "1"; any other value, or an empty entry
     * collection, counts as absent.
     */
    private boolean checkHaveMes(DynamicObject dynamicObject) {
        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        for (DynamicObject obj : entryentity) {
            if ("1".equals(obj.getString("measure"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first selected row's catalog is checked for the preset guard. The actual delete
     * happens in deleteConfirm, after the user answers the dialog that carries the
     * deletescheme_confirm id.
     */
    public void actionDelete() {
        BillList billList = (BillList) this.getView().getControl(ctl_billlistap);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (rows == null || rows.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请勾选一个数据源再操作。", "DataSourceListPlugin_6", "fi-bcm-formplugin", new Object[0]), 1500);
            return;
        }
        Long id = LongUtil.toLong(rows.get(0).getPrimaryKeyValue());
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_isdatasource", "catalog.longnumber", new QFilter[]{new QFilter("id", QCP.equals, id)});
        // A prefix match, so a data source in the GL catalog or in any catalog whose long number
        // starts with it is refused. A row whose record is no longer found skips the guard.
        if (Objects.nonNull(dy) && dy.getString("catalog.longnumber").startsWith(DatasourceCatalogEnum.GL.getNumber())) {
            this.getView().showTipNotification(ResManager.loadKDString("预置数据源不可删除。", "CM-W-846448", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String msg = ResManager.loadKDString("确认是否删除？", "ISSchemeListPlugin_32", "fi-bcm-formplugin", new Object[0]);
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deletescheme_confirm", this));
    }

    /**
     * Decides which picker to open from the focused catalog. The picked value then fires
     * propertyChanged, which continues in gotoAddPage.
     */
    private void addDataSource() {
        String nodeId = getPageCache().get(focus_node_id);
        // The root id is checked before the database lookup, so the root never reaches
        // Long.valueOf below.
        if (DatasourceCatalogEnum.ROOT.getId().equals(nodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("根节点下不能新增。", "CM-W-255607", "fi-bcm-formplugin", new Object[0]), 1500);
            return;
        }
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_datasourcecatalog", "id,longnumber", new QFilter[]{new QFilter("id", QCP.equals, Long.valueOf(nodeId))});
        // An unknown catalog id returns silently, with no message.
        if (Objects.isNull(dynamicObject)) {
            return;
        }
        // The prefix includes the "!" separator, so only catalogs whose long number continues past
        // the enum number match, not a catalog whose long number equals it exactly.
        if (dynamicObject.getString("longnumber").startsWith(DatasourceCatalogEnum.CUSTOM.getNumber() + "!")) {
            BasedataEdit be = (BasedataEdit) this.getView().getControl("iscscheme");
            be.click();
        } else if (dynamicObject.getString("longnumber").startsWith(DatasourceCatalogEnum.FAST_REPORT.getNumber() + "!")) {
            BasedataEdit be = (BasedataEdit) this.getView().getControl("report");
            be.click();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("该节点暂不能新增。", "CM-W-787447", "fi-bcm-formplugin", new Object[0]), 1500);
        }
    }

    /**
     * refresh re-runs setFilter, so the rows shown always follow the current focus node and
     * checkbox value.
     */
    public void refreshBillList() {
        BillList billList = this.getControl("billlistap");
        billList.refresh();
        billList.clearSelection();
    }

    /**
     * Handles the three catalog buttons registered in registerListener. The focused node id comes
     * from the page cache, and checkNodeId must pass before any action.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        Long nodeId = Long.valueOf(getPageCache().get(focus_node_id));
        if (!this.checkNodeId(nodeId, c.getKey().toLowerCase(Locale.ENGLISH))) {
            return;
        }
        switch (c.getKey().toLowerCase(Locale.ENGLISH)) {
            case "btn_addgroup":
                this.newTemplateCatalog(nodeId, true);
                break;
            case "btn_delgroup":
                this.delTemplateCatalog(nodeId);
                break;
            case "btn_editgroup":
                // The edit case has no break and falls into default, which does nothing more.
                this.newTemplateCatalog(nodeId, false);
            default:
                break;
        }
    }

    /**
     * For add, only the root and GL catalogs are refused. For edit and delete, any id in the
     * enum's id list is refused. Example: deleting the GL catalog shows the not-editable tip.
     */
    private boolean checkNodeId(Long nodeId, String operate) {
        if (operate.equals("btn_addgroup")) {
            if (Long.valueOf(DatasourceCatalogEnum.ROOT.getId()).equals(nodeId)) {
                this.getView().showTipNotification(ResManager.loadKDString("该节点下不能新增。", "ISSchemeListPlugin_63", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
            if (Long.valueOf(DatasourceCatalogEnum.GL.getId()).equals(nodeId)) {
                this.getView().showTipNotification(ResManager.loadKDString("该节点下不能新增。", "ISSchemeListPlugin_63", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
            return true;
        } else {
            List<Long> idList = DatasourceCatalogEnum.getIdList();
            if (idList.contains(nodeId)) {
                this.getView().showTipNotification(ResManager.loadKDString("该节点不可编辑。", "ISSchemeListPlugin_64", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
            return true;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        log.info("DataSourceListPlugin__ afterCreateNewData");
        // Runs before the tree is built, then the list is switched to single selection so the
        // single-row actions match what is selected.
        DatasourceHelper.init();
        BillList billList = this.getControl("billlistap");
        billList.setMulti(false);
        // refreshTree resets the focus to the root, so the first list refresh shows the root's
        // records.
        this.refreshTree();
        this.refreshBillList();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Appended to the list's own filters on every refresh.
        e.getQFilters().add(getFilter());
    }

    /**
     * Builds the list filter from the cached focus node. When the checkbox is on, every descendant
     * catalog id found in the cached treelist is added with an OR. Only records whose parent is 0
     * are kept, which hides the child records that isHaveMes looks up by parent.
     */
    public QFilter getFilter() {
        String nodeid = getPageCache().get(focus_node_id);
        if (nodeid == null) {
            // A 1 = 0 condition matches no rows, so the list stays empty until a node id is
            // cached.
            return new QFilter("1", QCP.equals, 0);
        }
        boolean isallchild = Boolean.parseBoolean(this.getView().getModel().getValue("treecheckbox").toString());
        QFilter qFilter = new QFilter("catalog", QCP.equals, ConvertUtil.convertStrToLong(nodeid));
        if (isallchild) {
            // Reads the flat list cached by initTree, not the database, so it reflects the tree as
            // last built.
            List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils.fromJsonString(getPageCache().get("treelist"), List.class);
            List<String> list = new ArrayList<>(10);
            queryAllChildNodeList(nodeid, treeList, list);
            if (list.size() > 0) {
                qFilter.or(new QFilter("catalog", QCP.in, ConvertUtil.convertListToLong(list)));
            }
        }
        qFilter.and("parent", QCP.equals, 0);
        return qFilter;
    }

    /**
     * Depth-first walk over the flat list that appends every descendant id of nodeid to the
     * accumulator and returns it. Example: with 11 and 12 under 10 and 13 under 11, asking for 10
     * gives [11, 13, 12] in that order. Parent ids are compared as strings, as initTree stores
     * them.
     */
    private List<String> queryAllChildNodeList(String nodeid, List<Map<String, String>> treeList, List<String> allnodelist) {
        for (Map<String, String> m : treeList) {
            if (m.get("parentid").equals(nodeid)) {
                allnodelist.add(m.get("id"));
                queryAllChildNodeList(m.get("id"), treeList, allnodelist);
            }
        }
        return allnodelist;
    }

    private void refreshTree() {
        log.info("DataSourceListPlugin__ refreshTree");
        TreeView tree = this.getControl("catalog");
        // Nodes are removed first, because initTree adds a new root node rather than replacing the
        // existing one.
        tree.deleteAllNodes();
        this.initTree();
    }

    /**
     * Builds the catalog tree from catalogs whose model is 0, ordered by id. The root is created
     * by hand from the enum and the other rows hang under it through BCMTreeUtils. The flat list
     * and the root node are cached for the filter, search and callbacks.
     */
    private void initTree() {
        log.info("DataSourceListPlugin__ initTree");
        TreeNode schemecatalog = new TreeNode();
        String algoKey = getClass().getName();
        String entityName = "bcm_datasourcecatalog";
        String selectFields = "id,name,number,parent";
        QFilter fmodelid = new QFilter("model", QCP.equals, 0L);
        QFilter[] filters = {fmodelid};
        String orderBys = "id";
        Long rootid = Long.valueOf(DatasourceCatalogEnum.ROOT.getId());
        List<Map<String, String>> treeList = new ArrayList<>(10);
        DynamicObjectCollection dcs = QueryServiceHelper.query(algoKey, entityName, selectFields, filters, orderBys);
        Set<Long> idSet = Sets.newHashSetWithExpectedSize(16);
        if (dcs != null && dcs.size() > 0) {
            for (DynamicObject task : dcs) {
                Long id = task.getLong("id");
                // Skips the root row, since the root node is built separately, and any repeated
                // id, because Set.add returns false for an id already seen.
                if (rootid.equals(id) || !idSet.add(id)) {
                    continue;
                }
                Map<String, String> memberMap = new HashMap<>(16);
                memberMap.put("id", task.get("id").toString());
                memberMap.put("number", (String) task.get("number"));
                memberMap.put("name", (String) task.get("name"));
                // Ids are stored as strings so they compare directly with the cached focus id and
                // the ids returned by the catalog form.
                memberMap.put("parentid", task.get("parent").toString());
                treeList.add(memberMap);
            }
        }
        // Every rebuild moves the focus back to the root; callers that want another node, such as
        // closeAddCatalog, set it again afterwards.
        getPageCache().put(focus_node_id, rootid.toString());
        getPageCache().put(ROOT_NODE_ID, rootid.toString());
        schemecatalog.setId(rootid.toString());
        schemecatalog.setParentid("");
        schemecatalog.setText(DatasourceCatalogEnum.ROOT.getName());
        getPageCache().put("treelist", SerializationUtils.toJsonString(treeList));
        BCMTreeUtils.setEntryNode(schemecatalog, treeList, rootid.toString());
        BCMTreeUtils.spreadAllNode(schemecatalog);
        TreeView tree = this.getControl(ctl_schemecatalog);
        tree.addNode(schemecatalog);
        tree.focusNode(schemecatalog);
        // Written after the children are attached, so the cached copy holds the whole tree for
        // searchMember.
        getPageCache().put(ROOT_NODE, ObjectSerialUtil.toByteSerialized(schemecatalog));
        getPageCache().put(ROOT_NODE_ID, schemecatalog.getId());
    }

    /**
     * Searches the cached tree copy rather than the control. The first hit from the SearchResult
     * is focused and cached, the list is refreshed for it, and the entries of the result's path
     * are expanded. The result is cached, or null when nothing matched.
     */
    private void searchMember(String text) {
        TreeView tree = this.getControl(ctl_schemecatalog);
        String rootNodeCache = getPageCache().get(ROOT_NODE);
        if (rootNodeCache != null) {
            TreeNode root = (TreeNode) ObjectSerialUtil.deSerializedBytes(rootNodeCache);
            List<TreeNode> hitNode = new ArrayList<>();
            List<String> paths = new ArrayList<>();
            List<String> path = new ArrayList<>();
            // A depth limit of 999 levels is passed, which in practice covers the whole tree.
            getTreeNodeListByText(root, hitNode, text, 999, paths, path);
            SearchResult result = null;
            if (hitNode.size() > 0) {
                result = new SearchResult(hitNode);
                result.setPath(paths);
                TreeNode next = result.next(1);
                tree.focusNode(next);
                IPageCache pageCache = this.getPageCache();
                pageCache.put(focus_node_id, next.getId());
                this.refreshBillList();
                for (String pathId : result.getPath()) {
                    tree.expand(pathId);
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("未找到相关节点，请重新输入名称并重新搜索。", "ISSchemeDataCollectPlugin2_0", "fi-bcm-formplugin", new Object[0]));
            }
            // Cleared to null on a miss, so no earlier result stays cached.
            getPageCache().put(CACHE_SEARCH, result == null ? null : ObjectSerialUtil.toByteSerialized(result));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据", "BeginYearCarryListPlugin_0", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Pre-order walk that checks each node, the root included, for a lowercase substring match.
     * For each hit it stores the node and a comma-joined id path from the root. Example: root R
     * with child A "Bank" and grandchild B "Bank detail", searched for "bank", gives hits [A, B]
     * and paths ["R,A", "R,A,B"].
     */
    public void getTreeNodeListByText(TreeNode node, List<TreeNode> treeNodes, String text, int maxLevel, List<String> paths, List<String> path) {
        // A copy is taken so ids added here do not leak into the path of sibling nodes.
        List<String> temp = new ArrayList<>(path);
        temp.add(node.getId());
        if (node.getText().toLowerCase(Locale.ENGLISH).contains(text)) {
            treeNodes.add(node);
            List<TreeNode> nodes = new ArrayList<>();
            nodes.add(node);
            paths.add(String.join(",", temp));
        }
        // maxLevel drops by one per level, and children are skipped once it reaches 0.
        if (maxLevel > 0 && node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                this.getTreeNodeListByText(child, treeNodes, text, maxLevel - 1, paths, temp);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case "bcm_isdatasource":
                this.refreshBillList();
                break;
            // This id is the one given to the CloseCallBack created in newTemplateCatalog.
            case "bcm_datasourcecatalog":
                this.closeAddCatalog(evt);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            // Toggling descendant inclusion changes getFilter's result, so only a list refresh is
            // needed.
            case "treecheckbox":
                this.refreshBillList();
                break;
            // A picked value starts the add flow. openDataSource and the cancel branch set these
            // fields back to null, and a null value returns early in gotoAddPage.
            case "iscscheme":
                this.gotoAddPage("iscscheme");
                break;
            case "report":
                this.gotoAddPage("report");
            default:
                break;
        }
    }

    /**
     * Throws NumberFormatException when nodeId is not numeric, through Long.valueOf.
     */
    private DynamicObject getCatalogDy(String nodeId) {
        return QueryServiceHelper.queryOne("bcm_datasourcecatalog", "id,longnumber", new QFilter[]{new QFilter("id", QCP.equals, Long.valueOf(nodeId))});
    }

    /**
     * Looks for a data source that already uses the picked object. For a custom object it matches
     * records linked through the iscschema field. For a report it matches the same number inside
     * the report catalog subtree. More than one match is refused. One match is remembered under
     * "pkId" and the user is asked whether to open it, with the answer handled by the goToPage
     * case. No match opens a new form linked to the picked id.
     */
    private void gotoAddPage(String entity) {
        DynamicObject baseData = getModel().getDataEntity().getDynamicObject(entity);
        if (baseData == null) {
            return;
        }
        DatasourceCatalogEnum catalogEnum=null;
        QFilter qFilter=null;
        if(entity.equals("iscscheme")){
           qFilter = new QFilter("iscschema", QCP.equals, baseData.getLong("id"));
           catalogEnum=DatasourceCatalogEnum.CUSTOM;
        }else{
            catalogEnum = DatasourceCatalogEnum.FAST_REPORT;
            // The like pattern is the report catalog number followed by "!%", so only records in
            // catalogs below the report catalog are counted.
            qFilter=new QFilter("number",QCP.equals,baseData.getString("number")).and(new QFilter("catalog.longnumber", QCP.like, catalogEnum.getNumber() + "!%"));
        }
        DynamicObjectCollection dys = QueryServiceHelper.query("bcm_isdatasource", "id", new QFilter[]{qFilter});
        if (CollectionUtils.isNotEmpty(dys)) {
            if (dys.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("当前数据源编码已存在，不能新增重复数据。", "CM-E-144658", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            getPageCache().put("pkId",dys.get(0).getString("id"));
            String msg = ResManager.loadKDString("数据源中已包含此集成对象，是否继续添加？", "DataSourceListPlugin_3", "fi-bcm-formplugin", new Object[0]);
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("goToPage", this));
        } else{
            openDataSource(null,baseData.getLong("id"),catalogEnum.getNumber());
        }
    }

    /**
     * Either pkId or id is null, depending on the caller. The catalog id sent is the currently
     * focused node. The pickers are cleared before the form opens, so the same value can be picked
     * again next time.
     */
    private void openDataSource(Long pkId,Long id,String catalogEnum) {
        BaseShowParameter bs = new BaseShowParameter();
        bs.setPkId(pkId);
        bs.setFormId("bcm_isdatasource");
        bs.setCustomParam("joinId", id);
        bs.setCustomParam("parentId", 0L);
        bs.setCustomParam("catelogId", getPageCache().get(focus_node_id));
        bs.setCustomParam("catalogEnum",catalogEnum);
        // ADDNEW is set even when an existing pkId is passed from the goToPage confirmation.
        bs.setStatus(OperationStatus.ADDNEW);
        XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(),this.getView(),bs);
        getModel().setValue("iscscheme", null);
        getModel().setValue("report", null);
        this.getView().showForm(bs);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        switch (callBackId) {
            case "deletecatalog_confirm":
                // deletecatalog refreshes the tree and returns the concatenated names, which fill
                // the placeholder of the log description.
                if (MessageBoxResult.Yes.equals(mbce.getResult())) {
                    String catalogStr = this.deletecatalog();
                    this.writeMultiLangLog((new OpNameMultiLangEnumBridge("删除", "RptAdjustdListPlugin_53", "fi-bcm-formplugin", "Delete")),
                            (new OPDescMultiLangEnumBridge("%s删除成功。", "ISSchemeListPlugin_56", "fi-bcm-formplugin", new String[]{catalogStr})));
                }
                break;
            case "goToPage":
                // The catalog type is worked out again from the focused catalog rather than from
                // which picker was used. It defaults to CUSTOM unless the long number falls under
                // the report catalog.
                Long catalogId = Long.valueOf(getPageCache().get(focus_node_id));
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(catalogId, "bcm_datasourcecatalog");
                DatasourceCatalogEnum catalogEnum = DatasourceCatalogEnum.CUSTOM;
                if (dynamicObject.getString("longnumber").startsWith(DatasourceCatalogEnum.FAST_REPORT.getNumber() + "!")) {
                    catalogEnum = DatasourceCatalogEnum.FAST_REPORT;
                }
                if (MessageBoxResult.Yes.equals(mbce.getResult())) {
                    // Reads the id stored by gotoAddPage when exactly one matching data source was
                    // found.
                    String pkId = getPageCache().get("pkId");
                    openDataSource(Long.parseLong(pkId),null,catalogEnum.getNumber());
                } else {
                    this.getModel().setValue("iscscheme", null);
                    this.getModel().setValue("report", null);
                }
                break;
            case "deletescheme_confirm":
                if (MessageBoxResult.Yes.equals(mbce.getResult())) {
                    // Re-reads the current selection inside deleteConfirm, so the enabled-status
                    // check runs on every selected row, not only the first.
                    this.deleteConfirm();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Throws at the first selected record whose enable value reads as 1, which stops deleteConfirm
     * before any transaction starts. Ids with no record are simply absent from the result.
     */
    private void checkDeleteStatus(Object[] ids) {
        QFilter filter = new QFilter("id", QCP.in, ids);
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_isdatasource", "id,enable", new QFilter[]{filter});
        DynamicObject dynamicObject = null;
        int status = 0;
        for (int i = 0; i < load.length; i++) {
            dynamicObject = load[i];
            status = dynamicObject.getInt("enable");
            // 1：已启用
            if (1 == status) {
                throw new KDBizException(ResManager.loadKDString("当前数据源已启用，不可执行该操作。", "DataSourceListPlugin_12", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Checks that no selected record is enabled, converts the ids to Long, then deletes inside a
     * required transaction. Example: primary keys "101" and "102" become [101, 102]. A failure
     * logs each row as failed, marks the transaction for rollback and rethrows as a business
     * exception. The list is refreshed only on success.
     */
    public void deleteConfirm() {
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        Object[] ids = rows.getPrimaryKeyValues();
        this.checkDeleteStatus(ids);
        List<Long> idlist = new ArrayList<>(10);
        for (Object id : ids) {
            idlist.add(Long.valueOf(id.toString()));
        }
        Throwable error = null;
        TXHandle tx = TX.required();
        try {
            try {
                // doDelete opens its own requiresNew transaction and closes it before returning;
                // the rollback mark in the catch below applies to this outer transaction.
                this.doDelete(idlist);
                this.writeOperationLog(rows, getOperationStstusSuccess());
            } catch (Exception ex) {
                this.writeOperationLog(rows, getOperationStstusFail());
                tx.markRollback();
                throw new KDBizException(ex.toString());
            }
        } catch (Throwable thrown) {
            error = thrown;
            // Remembers the failure so the finally block can attach any close error to it as
            // suppressed instead of replacing it.
            throw thrown;
        } finally {
            if (tx != null) {
                if (error != null) {
                    try {
                        tx.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    tx.close();
                }
            }
        }
        this.refreshBillList();
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ISSchemeListPlugin_35", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * Deletes all given ids with one filter inside a new transaction. Any exception marks it for
     * rollback and is rethrown as a business exception, with close errors added as suppressed.
     */
    private void doDelete(List<Long> idlist) {
        Throwable error = null;
        TXHandle tx = TX.requiresNew();
        try {
            try {
                QFilter filter = new QFilter("id", QCP.in, idlist);
                DeleteServiceHelper.delete("bcm_isdatasource", new QFilter[]{filter});
            } catch (Exception ex) {
                tx.markRollback();
                throw new KDBizException(ex.toString());
            }
        } catch (Throwable thrown) {
            error = thrown;
            throw thrown;
        } finally {
            if (tx != null) {
                if (error != null) {
                    try {
                        tx.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    tx.close();
                }
            }
        }
    }

    /**
     * Writes one delete log entry per selected row, using the row's number and name with the given
     * status label.
     */
    private void writeOperationLog(ListSelectedRowCollection rows, String status) {
        for (int i = 0; i < rows.size(); ++i) {
            this.writeOperationLog(getOperationDel(), rows.get(i).getNumber(), rows.get(i).getName(), status);
        }
    }

    public static String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "ISSchemeListPlugin_6", "fi-bcm-formplugin", new Object[0]);
    }

    public static String getOperationStstusFail() {
        return ResManager.loadKDString("失败", "ISSchemeListPlugin_7", "fi-bcm-formplugin", new Object[0]);
    }

    public static String getOperationDel() {
        return ResManager.loadKDString("删除", "ISSchemeListPlugin_0", "fi-bcm-formplugin", new Object[0]);
    }


    /**
     * Works on the focus node from the tree control's state, not the cached focus id. It gathers
     * that node and all its descendants, reads their names for the log, then deletes those catalog
     * rows in a transaction. The tree and list are rebuilt afterwards, and the names are returned.
     */
    public String deletecatalog() {
        TreeView tree = (TreeView) this.getControl("catalog");
        Map<String, Object> map = tree.getTreeState().getFocusNode();
        Long nodeId = LongUtil.toLong(map.get("id"));
        QFilter filter = new QFilter("id", QCP.in, this.getTempIds(nodeId));
        // Names are read before the delete, since the rows no longer exist afterwards.
        String catalogStr = getCatalogStr(filter);
        Throwable error = null;
        TXHandle tx = TX.required();
        try {
            try {
                BusinessDataWriter.delete("bcm_datasourcecatalog", new QFilter[]{filter});
                // Only data sources of the focused node itself are queried, not those of its
                // descendants.
                filter = new QFilter("catalog", QCP.equals, nodeId);
                DynamicObjectCollection dyn_ids = QueryServiceHelper.query("bcm_isdatasource", "id", new QFilter[]{filter});
                if (dyn_ids != null && dyn_ids.size() > 0) {
                    List<Long> ids = new ArrayList<>(10);
                    dyn_ids.forEach(dyn -> ids.add(dyn.getLong("id")));
                }

            } catch (Exception ex) {
                tx.markRollback();
                throw new KDBizException(ex.toString());
            }
        } catch (Throwable thrown) {
            error = thrown;
            throw thrown;
        } finally {
            if (tx != null) {
                if (error != null) {
                    try {
                        tx.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    tx.close();
                }
            }
        }
        this.refreshTree();
        this.refreshBillList();
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ISSchemeListPlugin_35", "fi-bcm-formplugin", new Object[0]));
        return catalogStr;
    }

    /**
     * Reads every catalog row, with no model filter, maps id to row, and keeps each row whose
     * ancestor chain reaches nodeId, the node itself included. Example: rows 10 (parent 1), 11
     * (parent 10), 12 (parent 11) and 20 (parent 1) with nodeId 10 give [10, 11, 12].
     * Collectors.toMap throws IllegalStateException if two rows share an id.
     */
    private List<Long> getTempIds(Long nodeId) {
        List<Long> ids = new ArrayList<>(10);
        QFilter filter = new QFilter("1", QCP.equals, 1);
        DynamicObjectCollection schemecatalogs = QueryServiceHelper.query("bcm_datasourcecatalog", "id,parent", new QFilter[]{filter});
        Map<Long, DynamicObject> idDys = (Map) schemecatalogs.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        schemecatalogs.forEach(e -> {
            if (this.isParent(e, nodeId, idDys)) {
                ids.add(e.getLong("id"));
            }
        });
        return ids;
    }

    /**
     * Walks up through parent ids from e. Returns true as soon as an id equals nodeId, and false
     * once a parent id has no row in the map, such as a top-level parent of 0.
     */
    private boolean isParent(DynamicObject e, Long nodeId, Map<Long, DynamicObject> idDys) {
        while (true) {
            if (e != null) {
                if (e.getLong("id") != nodeId) {
                    e = idDys.get(e.getLong("parent"));
                    continue;
                }

                return true;
            }

            return false;
        }
    }

    /**
     * Names are joined with no separator. Example: catalogs "A" and "B" give "AB".
     */
    private String getCatalogStr(QFilter filter) {
        StringBuilder sb = new StringBuilder();
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_datasourcecatalog", "name", new QFilter[]{filter});

        for (DynamicObject dynamicObject : load) {
            sb.append(dynamicObject.getString("name"));
        }

        return sb.toString();
    }

    public void closeAddCatalog(ClosedCallBackEvent evt) {
        // The catalog form returns a list of ids; only the first one is used to refocus the tree.
        JSONArray ids = evt.getReturnData() == null ? null : new JSONArray((List) evt.getReturnData());
        if (ids != null && ids.size() > 0) {
            // Rebuilding the tree resets the focus to the root, so the saved node is refocused
            // from the fresh treelist below.
            this.refreshTree();
            String nodeid = ids.get(0).toString();
            List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils.fromJsonString(getPageCache().get("treelist"), List.class);
            for (Map<String, String> m : treeList) {
                // Ids are compared as strings against the cached list; when no entry matches, the
                // focus stays on the root.
                if (nodeid.equals(m.get("id"))) {
                    TreeNode node = new TreeNode(m.get("parentid"), m.get("id"), m.get("name"));
                    ((TreeView) this.getControl(ctl_schemecatalog)).focusNode(node);
                    getPageCache().put(focus_node_id, nodeid);
                }
            }
            this.refreshBillList();
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ISSchemeListPlugin_49", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Opens the catalog form modally. For add, the focused node is passed as the parent and id 0
     * signals a new record. For edit, the root is refused and the node is opened by its id with no
     * custom parameters. Both modes return through the bcm_datasourcecatalog close callback.
     */
    public void newTemplateCatalog(Long nodeId, boolean isAddNew) {
        Map<String, Object> params = new HashMap<>(16);
        CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_datasourcecatalog");
        if (isAddNew) {
            params.put("parent", nodeId);
            this.showForm("bcm_datasourcecatalog", params, closeCallBack, ShowType.Modal, 0L);
        } else if (nodeId.toString().equals(getPageCache().get(ROOT_NODE_ID))) {
            this.getView().showTipNotification(ResManager.loadKDString("根节点不能修改。", "ISSchemeListPlugin_29", "fi-bcm-formplugin", new Object[0]));
        } else {
            this.showForm("bcm_datasourcecatalog", params, closeCallBack, ShowType.Modal, nodeId);
        }
    }

    /**
     * True when any data source sits in the node or in any catalog below it, found with a single
     * queryOne over the collected ids.
     */
    private boolean checkIsHasDataSource(Long nodeId) {
        List<Long> ids = this.getTempIds(nodeId);
        QFilter filter = new QFilter("catalog", QCP.in, ids);
        DynamicObject dyn_ids = QueryServiceHelper.queryOne("bcm_isdatasource", "id", new QFilter[]{filter});
        return dyn_ids != null;
    }

    /**
     * Refuses the root and any catalog subtree still holding data sources before asking for
     * confirmation. The deletion itself happens in deletecatalog from the deletecatalog_confirm
     * callback.
     */
    public void delTemplateCatalog(Long nodeId) {
        if (nodeId.toString().equals(getPageCache().get(ROOT_NODE_ID))) {
            this.getView().showTipNotification(ResManager.loadKDString("根节点不能删除。", "ISSchemeListPlugin_26", "fi-bcm-formplugin", new Object[0]));
        } else if (this.checkIsHasDataSource(nodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前分类下存在集成数据源，不可删除。", "DataSourceListPlugin_11", "fi-bcm-formplugin", new Object[0]));
        } else {
            String msg = ResManager.loadKDString("确认删除该数据源分类？", "DataSourceListPlugin_1", "fi-bcm-formplugin", new Object[0]);
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deletecatalog_confirm", this));
        }
    }

    private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType, Long id) {
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        // An id of 0 opens the form without a primary key in its default status; any other id
        // opens that record in edit status.
        if (id != 0L) {
            param.setPkId(id);
            param.setStatus(OperationStatus.EDIT);
        }

        // Custom parameters are set only when there are some, so an edit call sends none.
        if (params.size() > 0) {
            param.setCustomParams(params);
        }

        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(param);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the list's default hyperlink handling and opens the record itself in a
        // main-window tab in edit status.
        args.setCancel(true);
        ListSelectedRow currentRow = ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow();
        Long selectRowId = (Long) currentRow.getPrimaryKeyValue();
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_isdatasource", "id,number,catalog.longnumber", new QFilter[]{new QFilter("id", QCP.equals, selectRowId)});
        String longNumber=dy.getString("catalog.longnumber");
        // Keeps the long number up to its first "!", so duplicates are counted across that whole
        // top-level catalog branch. Example: a long number of "X!Y" gives the like pattern "X!%".
        QFilter qFilter=new QFilter("number", QCP.equals,dy.getString("number")).and(new QFilter("catalog.longnumber", QCP.like ,longNumber.substring(0,longNumber.indexOf("!"))+"!%"));
        DynamicObjectCollection dys = QueryServiceHelper.query("bcm_isdatasource", "id", new QFilter[]{qFilter});
        if (CollectionUtils.isNotEmpty(dys)) {
            // More than one record with this number in the branch blocks opening. A single match,
            // the clicked record itself, passes.
            if (dys.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("当前数据源编码重复，请删除重复数据。", "DataSourceListPlugin_15", "fi-bcm-formplugin", new Object[0]));
                return;
            }
        }
        BaseShowParameter bs = new BaseShowParameter();
        bs.setFormId("bcm_isdatasource");
        bs.setStatus(OperationStatus.EDIT);
        bs.setPkId(selectRowId);
        XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(),this.getView(),bs);
        this.getView().showForm(bs);

    }

    /**
     * Narrows the picker lookups. Custom objects are limited to types ENTITY and TABLE, and
     * reports to status "1". The report case falls into default, which does nothing more.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        List<QFilter> qfList = new ArrayList<>();
        switch (key) {
            case "iscscheme":
                qfList.add(new QFilter("type", QCP.in, new String[]{"ENTITY", "TABLE"}));
                evt.setCustomQFilters(qfList);
                break;
            case "report":
                qfList.add(new QFilter("status", QCP.equals, "1"));
                evt.setCustomQFilters(qfList);
            default:
                break;
        }
    }
}
