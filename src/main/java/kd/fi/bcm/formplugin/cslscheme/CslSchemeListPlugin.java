/*
 * Drives a list page of cslscheme records: a tree of view categories on the left and, on the
 * right, a bill list of the schemes that sit under the focused category for the selected model and
 * dimension. The page cache carries state between events: the dimension id, the root node id, a
 * flag for disabled rows, and the pending enable batch. Startup must run buildDimComb, then
 * buildLefttree, then refreshList, because setFilter reads the dimension and the root node that
 * the first two store. Enabling takes two steps: batchEnableScheme saves the batch, and
 * closedCallBack finishes it once a modal date form closes. When the page is opened as an F7 list,
 * most handlers return early.
 */
package kd.fi.bcm.formplugin.cslscheme;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.dimension.OrgStoreStatusEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * @describe：组织视图列表插件
 **/
public class CslSchemeListPlugin extends AbstractBaseListPlugin implements TreeNodeClickListener, MainPage {
    /**
     * Keys of the model basedata field, the category tree and the bill list, each looked up
     * through getControl.
     */
    protected static final String ctl_model = "model";
    protected static final String ctl_tree = "templatecatalog";
    protected static final String ctl_list = "billlistap";

    /**
     * Keys of the three category buttons that registerListener wires up; action_add is also the
     * close-callback id for both the add and the edit category forms, so closedCallBack handles
     * both returns in one branch.
     */
    protected static final String action_add = "btn_addgroup";
    protected static final String action_edit = "btn_editgroup";
    protected static final String action_del = "btn_delgroup";
    /**
     * Toolbar item keys that itemClick compares against evt.getItemKey().
     */
    protected static final String btn_new = "btn_new";
    protected static final String btn_refresh = "btn_refresh";
    protected static final String btn_delete = "btn_del";
    protected static final String btn_view = "btn_view";
    protected static final String btn_delete_share = "btn_delete_share";
    private static final String ISENABLECONST = "isenable";
    /**
     * Model field that holds the selected dimension number; the code turns it into a dimension id
     * with MemberReader.getDimensionIdByNum together with the model id.
     */
    private static final String DIM_COMB = "dimensioncomb";
    /**
     * Page-cache key for the selected dimension id, stored as a string. buildDimComb and
     * propertyChanged write it. The view, delete, new-scheme and category actions read it with
     * Long.parseLong, so it must be set before any of them runs.
     */
    private static final String DIM_ID_CACHE = "dimIdCache";
    /**
     * Page-cache key for the root node id of the category tree; buildLefttree writes it,
     * getFocusNodeId falls back to it, and deleteTreeNode refuses to delete the node it names.
     */
    private static final String cache_root = "cache_root";
    /**
     * Operation codes that are passed to permCheck; getOperation maps each one to a localized
     * label for the refusal message.
     */
    private static final String delete = "delete";
    private static final String enable = "enable";
    private static final String disable = "disable";
    /**
     * Each label getter reloads its text through ResManager on every call; the log lines built
     * below join these labels as "number name,OperationStatus".
     */
    private String getOperationDisable() {
        return ResManager.loadKDString("禁用","CslSchemeListPlugin_0","fi-bcm-formplugin",new Object[0]);
    }
    private String getOperationEnable() {
        return ResManager.loadKDString("启用", "CslSchemeListPlugin_1","fi-bcm-formplugin",new Object[0]);
    }
    private String getOperationView() {
        return ResManager.loadKDString("查看","CslSchemeListPlugin_2","fi-bcm-formplugin",new Object[0]);
    }
    private String getOperationDel() {
        return ResManager.loadKDString("删除", "CslSchemeListPlugin_3", "fi-bcm-formplugin", new Object[0]);
    }
    /**
     * Status suffixes for the operation log; the failure text appears only in the enableScheme
     * branch where handleEnable returns a non-null result.
     */
    private String getOperationStatusSuccess() {
        return ResManager.loadKDString("成功", "CslSchemeListPlugin_4", "fi-bcm-formplugin", new Object[0]);
    }
    private String getOperationStatusFail() {
        return ResManager.loadKDString("失败", "CslSchemeListPlugin_5", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Operation title for the log entry written when deleteTreeNode removes a category, which is
     * separate from the label for deleting a scheme.
     */
    private String getOperationDelClass() {
        return ResManager.loadKDString("删除视图分类","CslSchemeListPlugin_39","fi-bcm-formplugin",new Object[0]);
    }
    /**
     * In F7 mode only the base listeners are registered. Otherwise the category buttons, the tree
     * node click and a before-bind hook on the bill list are wired to this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        if(isFromF7()){
            return;
        }
        this.addClickListeners(action_add, action_edit, action_del);
        TreeView treeView = this.getControl(ctl_tree);
        treeView.addTreeNodeClickListener(this);
        BillList billList = this.getControl(ctl_list);
        billList.addBeforeBindDataListener(this::beforeBindData);
    }
    /**
     * Handles a page command from another page; only the refresh operation acts, by rebuilding the
     * tree and reloading the list, and any other operation is ignored.
     */
    @Override
    public void dealMsg(CommandParam com) {
        if ("refresh".equals(com.getOperation())) {
            this.buildLefttree();
            this.refreshList();
        }
    }
    /**
     * setFilter reads the focused node from the tree state on its own, so this handler only checks
     * that a node id came in before it reloads the list.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Object nodeId = evt.getNodeId();
        if (Objects.nonNull(nodeId)) {
            refreshList();
        }
    }
    /**
     * The order matters. buildDimComb sets the dimension to Entity and caches its id,
     * buildLefttree needs that dimension and caches the root node, and refreshList calls
     * setFilter, which depends on both. The model field is then made mandatory.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (isFromF7()) {
            return;
        }
        this.refreshBillByUserSelect(Lists.newArrayList(), false);
        this.buildDimComb();
        this.buildLefttree();
        this.refreshList();
        BasedataEdit model = this.getControl(ctl_model);
        model.setMustInput(true);

    }
    /**
     * True when the page was opened with form id bos_listf7; in that mode the handlers skip the
     * tree, toolbar and permission behaviour and leave the list to the base class.
     */
    private boolean isFromF7() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if ("bos_listf7".equals(formShowParameter.getFormId())) {
            return true;
        }
        return false;
    }
    /**
     * In F7 mode a double click is swallowed so the base class does not act on the row.
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        if (isFromF7()) {
            return;
        }
        super.listRowDoubleClick(evt);
    }
    /**
     * Turns the delete, enable and disable buttons on or off for the current selection. With no
     * rows selected they are turned on. Without a dimension nothing changes. With a permission
     * map, any value other than 2 turns them off. For example, {11:2, 12:1} turns them off and
     * {11:2, 12:2} turns them on. An empty map leaves the buttons as they were.
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        if (isFromF7()) {
            return;
        }
        BillList billList = this.getControl(ctl_list);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() == 0) {
            this.getView().setEnable(Boolean.TRUE, btn_delete, "btn_enable", "btn_disable");
            return;
        }
        // The primary keys are turned into a set of longs, so a key that appears twice is sent to
        // the permission lookup only once.
        Set<Long> pkIds = Arrays.stream(selectedRows.getPrimaryKeyValues()).mapToLong(x -> LongUtil.toLong(x)).boxed().collect(Collectors.toSet());
        Object dimNum = this.getModel().getValue(DIM_COMB);
        if (dimNum == null || StringUtils.isEmpty(dimNum.toString())) {
            return;
        }
        Long dimId = MemberReader.getDimensionIdByNum(this.getModelId(), dimNum.toString());
        Map<Long, Integer> map = CslSchemeServiceHelper.getCslsPerm(this.getModelId(), dimId, pkIds);
        if (MapUtils.isNotEmpty(map)) {
            // Looks for any selected scheme whose permission level is not 2; a single such row is
            // enough to block the three batch buttons.
            Optional<Integer> noPerm = map.values().stream().filter(x -> x != 2).findAny();
            if (noPerm.isPresent()) {
                this.getView().setEnable(Boolean.FALSE, btn_delete, "btn_enable", "btn_disable");
                return;
            }
            this.getView().setEnable(Boolean.TRUE, btn_delete, "btn_enable", "btn_disable");
        }
    }
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Sends each toolbar item key to its action; keys not listed here are handled only by the
        // base class.
        String itemKey = evt.getItemKey();
        if (btn_new.equals(itemKey)) {
            newScheme();
        } else if (btn_refresh.equals(itemKey)) {
            this.buildLefttree();
            this.refreshList();
        } else if (btn_delete.equals(itemKey)) {
            batchDeleteScheme();
        } else if (btn_view.equals(itemKey)) {
            this.viewScheme();
        } else if ("btn_enable".equals(itemKey)) {
            this.batchEnableScheme();
        } else if ("btn_disable".equals(itemKey)) {
            this.batchDisableScheme();
        } else if ("btn_move".equals(itemKey)) { // 移动组织视图
            moveScheme();
        } else if ("btn_close".equals(itemKey)) {
            // hasdisableflag is set by queryListData whenever the last list query held a disabled
            // scheme. In that case closing needs a confirmation, and the exitTip callback closes
            // the page on Yes; otherwise the page closes at once.
            String hasdisableflag = getPageCache().get("hasdisableflag");
            if ("true".equals(hasdisableflag)) {
                this.getView().showConfirm(ResManager.loadKDString("存在没有启用的组织视图，是否继续退出。","CslSchemeListPlugin_35","fi-bcm-formplugin",new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("exitTip", this));
            } else
                this.getView().close();
        }else if("btn_setorder".equals(itemKey)){
            showSetOrderView();
        }

    }
    /**
     * Opens the modal ordering form for the current model and dimension. A model id of 0 means no
     * model is chosen, and a zero id after converting the dimension lookup means no dimension. On
     * close, callback_setorder reloads the list.
     */
    private void showSetOrderView() {
        if(this.getModelId() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系","CslSchemeListPlugin_20","fi-bcm-formplugin", new Object[0]));
            return;
        }
        Long dimId = LongUtil.toLong2(MemberReader.getDimensionIdByNum(this.getModelId(), (String) getModel().getValue(DIM_COMB )));
        if(dimId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择维度。","CslSchemeListPlugin_40","fi-bcm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bcm_cslschemeorder");
        parameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        parameter.setCustomParam("dimId", dimId);
        CloseCallBack closeCallBack = new CloseCallBack(this, "callback_setorder");
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }
    /**
     * Moves only the first selected scheme, and only if it is enabled. The id comes from
     * getSelectId, which has already shown a tip when nothing is selected. The modal move form
     * gets the model and scheme ids, and callback_moveScheme reloads the list when it closes.
     */
    private void moveScheme() {
        Long selectId = this.getSelectId(ResManager.loadKDString("移动","CslSchemeListPlugin_10","fi-bcm-formplugin",new Object[0]));
        if (selectId == null)
            return;
        DynamicObject cslscheme = BusinessDataServiceHelper.loadSingleFromCache(selectId, "bcm_cslscheme", "isenable");
        if(!cslscheme.getBoolean("isenable")){
            this.getView().showTipNotification(ResManager.loadKDString("未启用的组织不允许移动。","CslSchemeListPlugin_32","fi-bcm-formplugin",new Object[0]));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bcm_cslschememove");
        parameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        parameter.setCustomParam("cslschemeId", selectId);
        CloseCallBack closeCallBack = new CloseCallBack(this, "callback_moveScheme");
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
        // After the form is shown, the first selected row's name and number are stored under the
        // page-cache keys "name" and "number".
        this.getPageCache().put("name",getSelectInfo().get(0).getName());
        this.getPageCache().put("number",getSelectInfo().get(0).getNumber());
    }
    /**
     * Returns the first selected primary key as a Long. With no selection it shows a tip that puts
     * the given operation label into the %s of the message, and it returns null, which callers
     * must check.
     */
    private Long getSelectId(String op) {
        BillList billList = this.getControl(ctl_list);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() <= 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("请选择需要“%s”的数据。","CslSchemeListPlugin_11","fi-bcm-formplugin",new Object[0]), op));
            return null;
        }
        return Long.valueOf(selectedRows.getPrimaryKeyValues()[0].toString());
    }
    /**
     * Reads the selection from the list control at call time, so the result reflects the rows
     * selected at that moment.
     */
    private ListSelectedRowCollection getSelectInfo() {
        BillList billList = this.getControl(ctl_list);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();

        return selectedRows;
    }
    /**
     * Enables the selected schemes in two groups. Schemes that can be enabled directly go to
     * noFirstDys. Those that still need an effective date go to firstList. The whole batch stops
     * at the first scheme that is already enabled. If no dated scheme is left, everything is
     * enabled here; otherwise the date form opens and closedCallBack finishes the work.
     */
    private void batchEnableScheme() {
        // isOrgDim is true only when the selected dimension number equals the Entity dimension
        // number exactly; it decides how schemes are sorted below.
        boolean isOrgDim = SysDimensionEnum.Entity.getNumber().equals(getModel().getValue(DIM_COMB));
        String op = ResManager.loadKDString("启用","CslSchemeListPlugin_1","fi-bcm-formplugin",new Object[0]);
        BillList billList = this.getControl(ctl_list);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() <= 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("请选择需要“%s”的数据。","CslSchemeListPlugin_11","fi-bcm-formplugin",new Object[0]), op));
            return;
        }
        //选中启停状态一致校验
        Map<String, List<DynamicObject>> map = new HashMap<>();
        List<DynamicObject> list = new ArrayList<>();
        map.put("firstList",list);
        List<DynamicObject> dyList = new ArrayList<>();
        map.put("noFirstDys",dyList);
        Set<Long> set = new HashSet<>();
        selectedRows.stream().mapToLong(row -> LongUtil.toLong(row.getPrimaryKeyValue())).forEach(set::add);
        // The model condition means only schemes that belong to the current model are loaded; a
        // selected id from another model is dropped silently.
        QFilter qFilter = new QFilter("id", QCP.in, set).and("model", QCP.equals, this.getModelId());
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_cslscheme", "id,isenable, islegalorgview,number,name", qFilter.toArray());
        List<DynamicObject> firstDys = new ArrayList<>(Arrays.asList(load));
        // Any scheme that is already enabled stops the batch before the permission check, so
        // nothing in the selection is enabled and the list is reloaded to show the current state.
        for(DynamicObject dy : load){
            if(dy.getBoolean("isenable")){
                firstDys.remove(dy);
                this.getView().showTipNotification(ResManager.loadKDString("存在已经启用的组织视图。","CslSchemeListPlugin_36","fi-bcm-formplugin",new Object[0]));
                refreshList();
                return;
            }
            // For the Entity dimension, getNoFirstEnable decides whether a scheme can skip the
            // date step. For any other dimension, every scheme is enabled directly.
            if(isOrgDim){
                getNoFirstEnable(dy, map);
            }else {
                map.get("noFirstDys").add(dy);
            }
        }
        List<Long> entityIds = Arrays.stream(load).map(x -> x.getLong("id")).collect(Collectors.toList());
        // Runs the read-only permission check on all loaded ids; if it refuses, nothing is enabled
        // and nothing is cached.
        if(!permCheck(entityIds, enable)){
            return;
        }
        // firstDys starts as all loaded rows, so removing noFirstDys leaves the schemes that need
        // a date. Example in Entity: A is a legal view with audited tree rows and B is not, so
        // noFirstDys=[A] and firstList=[B]. The date form then opens, and A is enabled only after
        // a date comes back.
        firstDys.removeAll(map.get("noFirstDys"));
        map.get("firstList").addAll(firstDys);
        // The map is serialized to Base64 in both branches; the setEnableDate branch of
        // closedCallBack reads it back from this key.
        this.getView().getPageCache().put("firstEnableId", SerializationUtils.serializeToBase64(map));
        if(firstDys.isEmpty()){
            List<DynamicObject> noFirstDys = map.get("noFirstDys");
            noFirstDys.forEach(this::enableCsls);
            refreshList();
            this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。","CslSchemeListPlugin_7","fi-bcm-formplugin",new Object[0]));
        }else{
            // Only the first dated scheme decides whether the date form shows the effective-date
            // prompt text, which is passed only when that scheme has audited rows in
            // bcm_entitymembertree.
            Long selectId = firstDys.get(0).getLong("id");
            FormShowParameter parameter = new FormShowParameter();
            parameter.setCaption(ResManager.loadKDString("操作确认","CslSchemeListPlugin_8","fi-bcm-formplugin",new Object[0]));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("bcm_cslschemesetdate");
            if (QueryServiceHelper.exists("bcm_entitymembertree", new QFBuilder("cslscheme", "=", selectId).add("status", "=", OrgStoreStatusEnum.AUDIT.getValue()).toArray())) {
                parameter.setCustomParam("text", ResManager.loadKDString("请确认组织变更的生效日期","CslSchemeListPlugin_9","fi-bcm-formplugin",new Object[0]));
            }
            CloseCallBack closeCallBack = new CloseCallBack(this, "callback_setEnableDate");
            parameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(parameter);
        }

    }
    /**
     * Enables a scheme by setting its status directly, with no handleEnable call and no effective
     * date, and then writes a success entry to the operation log.
     */
    private void enableCsls(DynamicObject cslscheme){
        Long selectId = cslscheme.getLong("id");
        CslSchemeUtils.updateCslSchemeStatus(selectId, true, null, null);
        String number = cslscheme.getString("number");
        String name = cslscheme.getString("name");
        String log = String.format("%s %s,%s%s", number, name, getOperationEnable(), getOperationStatusSuccess());
        OperationLogUtil.writeOperationLog(getOperationEnable(), log, this.getModelId(), "bcm_cslscheme");//操作日志

    }
    /**
     * Adds the scheme to noFirstDys only when it is flagged islegalorgview and has at least one
     * audited row in bcm_entitymembertree. Every other scheme is left for the firstList path.
     */
    private void getNoFirstEnable(DynamicObject cslscheme, Map<String, List<DynamicObject>> map){
        Long selectId = cslscheme.getLong("id");
        boolean exists = QueryServiceHelper.exists("bcm_entitymembertree", new QFBuilder("cslscheme", "=", selectId).add("status", "=", OrgStoreStatusEnum.AUDIT.getValue()).toArray());
        boolean bol = cslscheme.getBoolean("islegalorgview") && exists;
        if(bol){
            map.get("noFirstDys").add(cslscheme);
        }
    }
    /**
     * Disables all selected schemes of the current model. If any of them is already disabled, the
     * batch stops before the permission check. Otherwise each scheme's status is set to false and
     * logged one by one, and a single success notice and a list reload follow.
     */
    private void batchDisableScheme() {
        String op = ResManager.loadKDString("禁用","CslSchemeListPlugin_0","fi-bcm-formplugin",new Object[0]);
        BillList billList = this.getControl(ctl_list);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() <= 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("请选择需要“%s”的数据。","CslSchemeListPlugin_11","fi-bcm-formplugin",new Object[0]), op));
            return;
        }
        Set<Long> set = new HashSet<>();
        selectedRows.stream().mapToLong(row -> LongUtil.toLong(row.getPrimaryKeyValue())).forEach(set::add);
        QFilter qFilter = new QFilter("model", QCP.equals, this.getModelId());
        qFilter.and("id", QCP.in, set);
        // loadFromCache returns the records keyed by id, so each selected scheme appears once even
        // if its key was listed twice.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bcm_cslscheme", "id,isenable,number,name", qFilter.toArray());
        final Set<Map.Entry<Object, DynamicObject>> entries = dynamicObjectMap.entrySet();

        for(Map.Entry<Object, DynamicObject> entity : entries) {
            DynamicObject value = entity.getValue();
            boolean bol = value.getBoolean("isenable");
            if (!bol) {
                this.getView().showTipNotification(ResManager.loadKDString("存在已经禁用的组织视图。","CslSchemeListPlugin_37","fi-bcm-formplugin",new Object[0]));
                return;
            }
        }
        List<Long> entityIds = dynamicObjectMap.values().stream().map(x -> x.getLong("id")).collect(Collectors.toList());
        if(!permCheck(entityIds, disable)){
            return;
        }


        for(Map.Entry<Object, DynamicObject> entity : entries){
            DynamicObject value = entity.getValue();
            long selectId = value.getLong("id");
            String number = value.getString("number");
            String name = value.getString("name");
            CslSchemeUtils.updateCslSchemeStatus(selectId, false, null, null);
            String log = String.format("%s %s,%s%s", number, name, getOperationDisable(), getOperationStatusSuccess());
            OperationLogUtil.writeOperationLog(getOperationDisable(), log, this.getModelId(), "bcm_cslscheme");//操作日志

        }
        this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。","CslSchemeListPlugin_12","fi-bcm-formplugin",new Object[0]));
        refreshList();

    }

    /**
     * Enables one dated scheme. handleEnable gets the scheme id, this class name and the chosen
     * date. A null result counts as success: the log is written, the status is set and the list is
     * reloaded once for each scheme. Any other result writes a failure log. booleanList collects
     * one flag for each scheme, and the callback uses it to pick its message.
     */
    private void enableScheme(DynamicObject dynamicObject, Date enableDate, List<Boolean> booleanList){
        long cslschemeId = dynamicObject.getLong("id");
        String result = CslSchemeUtils.handleEnable(cslschemeId, this.getClass().getName(), enableDate);
        BillList billList = this.getControl(ctl_list);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        //日志
        String number = dynamicObject.getString("number");
        String name = dynamicObject.getString("name");
        String log = null;
        boolean notEmpty = StringUtils.isEmpty(result);
        booleanList.add(notEmpty);
        if (result != null) {
            log = String.format("%s %s,%s%s", number, name, getOperationEnable(), getOperationStatusFail());
            OperationLogUtil.writeOperationLog(getOperationEnable(), log, this.getModelId(), "bcm_cslscheme");//操作日志

        } else {
            log = String.format("%s %s,%s%s", number, name, getOperationEnable(), getOperationStatusSuccess());
            OperationLogUtil.writeOperationLog(getOperationEnable(), log, this.getModelId(), "bcm_cslscheme");//操作日志
            CslSchemeUtils.updateCslSchemeStatus(cslschemeId, true, null, null);
            refreshList();
        }
    }
    /**
     * Opens a read view of one scheme in a tab. More than one selected row is refused. The page id
     * is built from this page id, the scheme id and "view", so viewing the same scheme again
     * brings its existing tab to the front instead of opening a second one.
     */
    private void viewScheme() {
        // The dimension name for the tab caption is read from DIM_ID_CACHE before the selection is
        // checked, so that cache entry must already be set even when the view is then refused.
        String dimName = MemberReader.getDimensionDynById(Long.parseLong(getPageCache().get(DIM_ID_CACHE))).getString("name");
        BillList billList = this.getControl(ctl_list);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("该操作暂不支持多行。","CslSchemeListPlugin_34","fi-bcm-formplugin",new Object[0]));
            return;
        }
        Long selectId = this.getSelectId(ResManager.loadKDString("查看","CslSchemeListPlugin_2","fi-bcm-formplugin",new Object[0]));
        if (selectId == null)
            return;
        IFormView view = this.getView();
        //Tab不重复打开
        IFormView mainPageView = view.getMainView();
        IFormView parentView = view.getParentView();
        String pageId = view.getPageId() + selectId + "view";
        if(mainPageView != null && mainPageView.getView(pageId) != null)
        {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            view.sendFormAction(childFormView);
        }
        else {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_cslschemeview");
            showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
            showParameter.setCustomParam("dimensionId", Long.parseLong(getPageCache().get(DIM_ID_CACHE)));
            showParameter.setCustomParam("cslschemeId", selectId);
            showParameter.setCaption(ResManager.loadKDString("%s视图查看","CslSchemeMovePlugin_34","fi-bcm-formplugin",new Object[]{dimName}));
            showParameter.setPageId(pageId);
            //Tab打开
            if(parentView != null){
                XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), parentView, showParameter);
                parentView.showForm(showParameter);
                view.sendFormAction(parentView);
            }else {
                XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), view, showParameter);
                view.showForm(showParameter);
            }
        }
        // The log always names the first selected row, since only one row gets this far.
        String log = null;
        log = String.format("%s %s,%s%s", selectedRows.get(0).getNumber(), selectedRows.get(0).getName(),getOperationView(), getOperationStatusSuccess());
        OperationLogUtil.writeOperationLog(getOperationView(), log, this.getModelId(), "bcm_cslscheme");//OPERATIONLOG
    }
    /**
     * Deletes the selected schemes only if every row passes every check; the first failing row
     * shows its reason and nothing is deleted. defSchemNum adds the dimension number, so for
     * dimension "Entity" the protected numbers are DefaultScheme, DefaultEntityScheme and
     * DefaultRateScheme, all compared ignoring case.
     */
    private void batchDeleteScheme() {
        String dimNum = (String) this.getModel().getValue(DIM_COMB);
        String  defSchemNum = "Default"+dimNum+"Scheme";
        DynamicObject dimDy = MemberReader.getDimensionDynById(Long.parseLong(getPageCache().get(DIM_ID_CACHE)));
        // The member entity of the dimension comes from its membermodel field; the checks for
        // members and for belongscheme references are run against that entity.
        String entityName = dimDy.getString("membermodel");
        String op = ResManager.loadKDString("删除","CslSchemeListPlugin_3","fi-bcm-formplugin",new Object[0]);
        BillList billList = this.getControl(ctl_list);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() <= 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("请选择需要“%s”的数据。","CslSchemeListPlugin_11","fi-bcm-formplugin",new Object[0]), op));
            return;
        }
        for (ListSelectedRow row : selectedRows) {
            String number = row.getNumber();
            if ("DefaultScheme".equalsIgnoreCase(number) || defSchemNum.equalsIgnoreCase(number)) {
                this.getView().showTipNotification(ResManager.loadKDString("系统预置默认视图不可删除。","CslSchemeListPlugin_38","fi-bcm-formplugin",new Object[0]));
                return;
            } else if ("DefaultRateScheme".equalsIgnoreCase(number)) {
                this.getView().showTipNotification(ResManager.loadKDString("汇率组织视图不可删除。","CslSchemeListPlugin_15","fi-bcm-formplugin",new Object[0]));
                return;
            } else {
                // A scheme that still has members in the dimension's member entity cannot be
                // deleted.
                if (QueryServiceHelper.exists(entityName, new QFilter("cslscheme", QCP.equals, row.getPrimaryKeyValue()).toArray())) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前视图下存在成员，删除失败。","CslSchemeListPlugin_31","fi-bcm-formplugin",new Object[0]));
                    return;
                }
            }
            // A scheme whose isenable is set cannot be deleted.
            QFilter filter = new QFilter("id", QCP.equals, row.getPrimaryKeyValue());
            filter.and(new QFilter("isenable", QCP.equals, "1"));
            if (QueryServiceHelper.exists("bcm_cslscheme", filter.toArray())) {
                this.getView().showTipNotification(ResManager.loadKDString("启用状态的视图无法删除。","CslSchemeListPlugin_16","fi-bcm-formplugin",new Object[0]));
                return;
            }
            // A scheme that a member in the same model uses as its belongscheme cannot be deleted.
            QFilter qf=new QFilter("model", QCP.equals, this.getModelId());
            qf.and(new QFilter("belongscheme",  QCP.equals, row.getPrimaryKeyValue()));
            if (QueryServiceHelper.exists(entityName, qf.toArray())) {
                this.getView().showTipNotification(ResManager.loadKDString("视图已被维度成员设为“所属视图”，无法删除。","CslSchemeMovePlugin_33","fi-bcm-formplugin",new Object[0]));
                return;
            }
            // Only for the Entity dimension, the scene member tree is also checked; the first
            // scene member that lists this scheme in scenecslscheme is named in the refusal
            // message.
            if ("Entity".equalsIgnoreCase(dimNum)) {
                DynamicObject dynamicObject =  QueryServiceHelper.queryOne("bcm_scenemembertree", "id,number",
                        new QFilter("scenecslscheme.fbasedataid.id", QCP.equals, row.getPrimaryKeyValue()).toArray());
                if (dynamicObject != null) {
                    this.getView().showTipNotification(ResManager.loadKDString("视图已被情景成员%s设为“适用视图”，无法删除。","CslSchemeListPlugin_41","fi-bcm-formplugin",new Object[]{dynamicObject.getString("number")}));
                    return;
                }
            }
        }
        List<Long> selectedIds = new ArrayList<>(10);
        selectedRows.stream().mapToLong(row -> LongUtil.toLong(row.getPrimaryKeyValue().toString())).forEach(selectedIds::add);
        // The permission check runs only after all row checks pass, and its refusal also leaves
        // every row in place.
        if(!permCheck(selectedIds, delete)){
            return;
        }
        QFilter qf = new QFilter("id", QCP.in, selectedRows.getPrimaryKeyValues());
        // All selected rows are deleted in one call, but the log entry names only the first
        // selected row.
        DeleteServiceHelper.delete("bcm_cslscheme", qf.toArray());
        OperationLogUtil.writeOperationLog(getOperationDel(), String.format("%s %s,%s%s", selectedRows.get(0).getNumber(), selectedRows.get(0).getName(),getOperationDel(), getOperationStatusSuccess()), this.getModelId(), "bcm_cslscheme");//OPERATIONLOG
        refreshList();
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。","CslSchemeListPlugin_28","fi-bcm-formplugin",new Object[0]));
    }
    /**
     * A model admin always passes. Anyone else is refused, with the operation label in the
     * message, when PermClassEntityHelper.isHasReadPerm reports true for the given ids in the
     * current model.
     */
    private boolean permCheck(List<Long> entityIds, String Operation){
        if(!MemberPermHelper.isModelAdmin(this.getModelId()) && PermClassEntityHelper.isHasReadPerm("bcm_cslscheme",
                Long.valueOf(this.getModelId()), entityIds)){
            this.getView().showTipNotification(String.format(ResManager.loadKDString("存在为“只读”权限的组织视图，不允许“%s”。","CslSchemeListPlugin_33","fi-bcm-formplugin",new Object[0]), getOperation(Operation)));
            return false;
        }
        return true;
    }
    /**
     * Maps the operation codes delete, enable and disable to their labels; any other code gives an
     * empty string.
     */
    private String getOperation(String operation){
        switch(operation){
            case delete :
                return getOperationDel();
            case enable :
                return getOperationEnable();
            case disable :
                return getOperationDisable();
        }
        return "";
    }
    /**
     * Opens the add-new form for a scheme. It needs a model, a dimension and a focused tree node,
     * and it reads the node straight from the tree state, with no fallback to the cached root. The
     * dimension number sent is the one on the dimension record from DIM_ID_CACHE, and the btn_new
     * close callback reloads the list.
     */
    public void newScheme() {
        DynamicObject modelDyn = (DynamicObject) this.getModel().getValue(ctl_model);
        if (modelDyn == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系","CslSchemeListPlugin_20","fi-bcm-formplugin", new Object[0]));
            return;
        }
        String dimNum = (String) this.getModel().getValue(DIM_COMB);
        if (StringUtils.isEmpty(dimNum)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择维度。","CslSchemeListPlugin_40","fi-bcm-formplugin", new Object[0]));
            return;
        }
        TreeView treeView = this.getControl(ctl_tree);
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        if (Objects.isNull(focusNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择“视图分类”。","CslSchemeListPlugin_21","fi-bcm-formplugin", new Object[0]));
            return;
        }
        DynamicObject dimDy = MemberReader.getDimensionDynById(Long.parseLong(getPageCache().get(DIM_ID_CACHE)));
        String dimName = dimDy.getString("name");
        String number= dimDy.getString("number");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCaption(ResManager.loadKDString("%s视图基本信息","CslSchemeListPlugin_22","fi-bcm-formplugin", new Object[]{dimName}));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bcm_cslscheme");
        parameter.setCustomParam("parent", focusNodeId);
        parameter.setCustomParam("model", modelDyn.getLong("id"));
        parameter.setCustomParam("dimNum", number);
        parameter.setCustomParam("isScheme", true);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCloseCallBack(new CloseCallBack(this, btn_new));
        this.getView().showForm(parameter);
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // A model change runs buildDimComb, which resets the dimension to Entity and caches its
        // id, before the tree and list are rebuilt; then the chosen model is saved as the user's
        // selection.
        if ("model".equals(name)) {
            buildDimComb();
            this.buildLefttree();
            this.refreshList();
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), String.valueOf(this.getModelId()));
        } else if (DIM_COMB.equals(name)) {
            // The dimension cannot be cleared: an empty new value puts the old value back. The id
            // of the value that stays is then cached, and the tree and list are rebuilt for it.
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            String oldValue = (String) e.getChangeSet()[0].getOldValue();
            if (StringUtils.isEmpty(newValue)) {
                this.getModel().setValue(DIM_COMB, oldValue);
            }
            String dimNum = (String) this.getModel().getValue(DIM_COMB);
            this.getPageCache().put(DIM_ID_CACHE, MemberReader.getDimensionIdByNum(this.getModelId(), dimNum).toString());
            this.buildLefttree();
            this.refreshList();
        }
    }
    /**
     * The default bill form for a row never opens; rows are opened through billListHyperLinkClick
     * and the explicit view and edit forms.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        e.setCancel(true);
    }
    /**
     * The selection is cleared before refresh, so buttons and actions never act on rows that the
     * new filter may drop; refresh then runs setFilter again.
     */
    protected void refreshList() {
        BillList billList = this.getControl(ctl_list);
        billList.clearSelection();
        billList.refresh();
    }
    /**
     * When a source custom parameter is given, only number, name, parent name, modify time and
     * creator number stay visible, and the parent column is renamed. Otherwise the islegalorgview
     * column is hidden unless the dimension is Entity, ignoring case.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        String source = (String) this.getView().getFormShowParameter().getCustomParam("source");
        //指定来源时列表只显示基本字段
        if(StringUtils.isNotEmpty(source)){
            for(IListColumn listColumn : args.getListColumns()){
                String fieldKey = listColumn.getListFieldKey();
                if("parent.name".equals(fieldKey)){
                    listColumn.setCaption(new LocaleString(ResManager.loadKDString("上级","CslSchemeMovePlugin_32","fi-bcm-formplugin",new Object[0])));
                }
                List<String> groupDisplayFields = Arrays.asList("number", "name", "parent.name","modifytime","creater.number");
                if(!groupDisplayFields.contains(fieldKey)){
                    listColumn.setVisible(0);
                }
            }
            return;
        }
        String dimNum = "";
        // In F7 mode the dimension comes from the dimNum custom parameter. Otherwise it comes from
        // DIM_COMB, and only when the page's data entity has that field.
        if(this.isFromF7()){
            dimNum = (String) this.getView().getFormShowParameter().getCustomParam("dimNum");
        }else {
            Map<String, IDataEntityProperty> fields = this.getView().getModel().getDataEntityType().getFields();
            if (fields.containsKey(DIM_COMB)) {
                dimNum = (String) this.getModel().getValue(DIM_COMB);
            }
        }
        if(!"Entity".equalsIgnoreCase(dimNum)){
            for(IListColumn listColumn : args.getListColumns()){
                String fieldKey = listColumn.getListFieldKey();
                if("islegalorgview".equals(fieldKey)){
                    listColumn.setVisible(0);
                }
            }
        }
    }
    /**
     * 加载菜单树
     */
    protected void buildLefttree() {
        // Rebuilds the category tree for the current model and dimension, and does nothing when
        // the model id is 0 or the dimension id is not valid. The root returned by
        // CslSchemeServiceHelper is focused and its id is cached. If a KDBizException is thrown,
        // panel flexpanelap3 is disabled and the error message is shown.
        TreeView treeView = this.getControl(ctl_tree);
        long modelId = getModelId();
        String dimNum = (String) this.getModel().getValue(DIM_COMB);
        Long dimId = MemberReader.getDimensionIdByNum(modelId, dimNum);
        if (modelId == 0 || !LongUtil.isvalidLong(dimId))
            return;
        try {
            TreeNode root = CslSchemeServiceHelper.addTreeNode2TreeView(modelId, dimId, false, treeView);
            treeView.focusNode(root);
            getPageCache().put(cache_root, root.getId());
        }catch (KDBizException ex){
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"flexpanelap3"});
            this.getView().showErrorNotification(ex.getMessage());
        }
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if(action_del.equals(key)){
            deleteTreeNode(evt);
            this.refreshList();
        } else if(action_edit.equals(key)){
            modifyTreeNode(evt);
        } else if(action_add.equals(key)){
            newTreeNode(evt);
        }
    }
    /**
     * Opens the add-new form for a category under the focused node, or under the cached root when
     * no node is focused. Unlike newScheme, it passes the raw combo value as dimNum and sets
     * isSchemeClass. A close with return data rebuilds the tree through the action_add callback.
     */
    protected void newTreeNode(EventObject evt) {
        DynamicObject modelDyn = (DynamicObject) this.getModel().getValue(ctl_model);
        if (modelDyn == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系","CslSchemeListPlugin_20","fi-bcm-formplugin", new Object[0]));
            return;
        }
        String dimNum = (String) this.getModel().getValue(DIM_COMB);
        if (StringUtils.isEmpty(dimNum)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择维度。","CslSchemeListPlugin_40","fi-bcm-formplugin", new Object[0]));
            return;
        }
        DynamicObject dimDy = MemberReader.getDimensionDynById(Long.parseLong(getPageCache().get(DIM_ID_CACHE)));
        String dimName = dimDy.getString("name");
        String focusNodeId = getFocusNodeId();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCaption(ResManager.loadKDString("%s视图分类","CslSchemeListPlugin_23","fi-bcm-formplugin",new Object[]{dimName}));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss stylecss = new StyleCss();
        stylecss.setHeight("350px");
        parameter.getOpenStyle().setInlineStyleCss(stylecss);
        parameter.setFormId("bcm_cslscheme");
        parameter.setCustomParam("parent", focusNodeId);
        parameter.setCustomParam("model", modelDyn.getLong("id"));
        parameter.setCustomParam("dimNum", dimNum);
        parameter.setCustomParam("isSchemeClass", true);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCloseCallBack(new CloseCallBack(this, action_add));
        this.getView().showForm(parameter);
    }
    /**
     * Opens the focused category in edit mode by primary key. It shares the action_add callback
     * with the add form, so the tree is rebuilt only when the form returns data.
     */
    protected void modifyTreeNode(EventObject evt) {
        TreeView treeView = this.getControl(ctl_tree);
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        if (Objects.isNull(focusNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择需要修改的视图分类。","CslSchemeListPlugin_24","fi-bcm-formplugin", new Object[0]));
            return;
        }
        String dimNum = (String) this.getModel().getValue(DIM_COMB);
        if (StringUtils.isEmpty(dimNum)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择维度。","CslSchemeListPlugin_40","fi-bcm-formplugin", new Object[0]));
            return;
        }
        DynamicObject dimDy = MemberReader.getDimensionDynById(Long.parseLong(getPageCache().get(DIM_ID_CACHE)));
        String dimName = dimDy.getString("name");
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setCaption(ResManager.loadKDString("%s视图分类","CslSchemeListPlugin_23","fi-bcm-formplugin",new Object[]{dimName}));
        baseShowParameter.setFormId("bcm_cslscheme");
        baseShowParameter.setPkId(focusNodeId);
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss stylecss = new StyleCss();
        stylecss.setHeight("300px");
        baseShowParameter.getOpenStyle().setInlineStyleCss(stylecss);
        baseShowParameter.setStatus(OperationStatus.EDIT);
        baseShowParameter.setCustomParam("model", this.getModelId());
        baseShowParameter.setCustomParam("dimNum", dimNum);
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, action_add));
        this.getView().showForm(baseShowParameter);
    }
    /**
     * Deletes the focused category together with all of its children. It refuses when no node is
     * focused, when the node is the cached root, or when any scheme sits under the category. The
     * tree is rebuilt whether or not a record was found.
     */
    protected void deleteTreeNode(EventObject evt) {
        TreeView treeView = this.getControl(ctl_tree);
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        if (Objects.isNull(focusNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择需要删除的视图分类。","CslSchemeListPlugin_25","fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (focusNodeId.equalsIgnoreCase(getPageCache().get(cache_root))) {
            this.getView().showTipNotification(ResManager.loadKDString("视图分类根节点不允许删除。","CslSchemeListPlugin_26","fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (CslSchemeServiceHelper.existScheme(Long.valueOf(focusNodeId))) {
            this.getView().showTipNotification(ResManager.loadKDString("分类下存在视图，不允许删除。","CslSchemeListPlugin_27","fi-bcm-formplugin", new Object[0]));
            return;
        }
        DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_cslscheme", "id, longnumber,number,name", QFilter.of("id = ?", Long.valueOf(focusNodeId)).toArray());
        if (queryOne != null) {
            // The delete is limited to the current model and matches the node by id, plus every
            // record whose longnumber starts with the node's longnumber followed by a dot. For
            // example, node A.B removes A.B, A.B.C and A.B.C.D, but not A.BX.
            DeleteServiceHelper.delete("bcm_cslscheme",
                    QFilter.of("model = ?", this.getModelId())
                            .and(
                                    new QFilter("longnumber", QCP.like, queryOne.getString("longnumber") + ".%")
                            .or(
                                    QFilter.of("id = ?", queryOne.getLong("id"))
                            )
                            ).toArray());
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。","CslSchemeListPlugin_28","fi-bcm-formplugin", new Object[0]));
            String log = String.format("%s %s,%s%s", queryOne.getString("number"),queryOne.getString("name"),getOperationDel(), getOperationStatusSuccess());
            OperationLogUtil.writeOperationLog(getOperationDelClass(), log, this.getModelId(), "bcm_cslscheme");//OPERATIONLOG
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("视图分类已被删除。","CslSchemeListPlugin_29","fi-bcm-formplugin", new Object[0]));
        }
        buildLefttree();
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Sends each closed form's action id to its follow-up work; the category forms rebuild the
        // tree only when they return data.
        String actionId = closedCallBackEvent.getActionId();
        //更新缓存结构树
        if ("btn_addgroup".equals(actionId)) {
            if (closedCallBackEvent.getReturnData() != null) {
                this.buildLefttree();
                refreshList();
            }
        } else if (btn_new.equals(actionId) || "callback_moveScheme".equals(actionId) || "callback_setorder".equals(actionId)) {
            refreshList();
        }else if("callback_setEnableDate".equals(actionId)){
            // A null date means the date form was closed without confirming. Nothing is enabled,
            // the cached batch is kept, and the list is still reloaded.
            Date enableDate = (Date) closedCallBackEvent.getReturnData();
            if(enableDate != null){
                String firstEnableId = getView().getPageCache().get("firstEnableId");
                if(StringUtils.isNotEmpty(firstEnableId)){
                    // Restores the batch map that batchEnableScheme stored. Dated schemes go
                    // through enableScheme with the chosen date. Success is shown if at least one
                    // of them succeeded; otherwise a failure message appears. After that, the
                    // noFirstDys schemes are enabled directly without a date.
                    Map<String, List<DynamicObject>>  map = (Map<String, List<DynamicObject>>) SerializationUtils.deSerializeFromBase64(firstEnableId);
                    List<DynamicObject> list = map.get("firstList");
                    List<Boolean> booleanList = new ArrayList<>();
                    if(!list.isEmpty()){
                        list.forEach(firstDy -> enableScheme(firstDy, enableDate, booleanList));
                        if(booleanList.contains(true)){
                            this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。","CslSchemeListPlugin_7","fi-bcm-formplugin", new Object[0]));
                        }else {
                            this.getView().showMessage(ResManager.loadKDString("启用失败。","CslSchemeListPlugin_14","fi-bcm-formplugin", new Object[0]));
                        }
                    }
                    List<DynamicObject> dyList = map.get("noFirstDys");
                    if(!dyList.isEmpty()){
                        dyList.forEach(this::enableCsls);
                    }
                }
                // The cached batch is removed once a date has been handled, so a later date form
                // cannot replay it.
                getView().getPageCache().remove("firstEnableId");
            }
            refreshList();
        }
    }
    @Override
    public long getModelId() {
        if (this.getControl(ctl_model) == null) {
            return 0;
        }
        DynamicObject modelDyn = (DynamicObject) this.getModel().getValue(ctl_model);
        if (modelDyn == null) {
            return 0;
        }
        return modelDyn.getLong("id");
    }
    @Override
    public void setFilter(SetFilterEvent e) {
        // The dseq, createdate order is always applied; in F7 mode no other filter is added here.
        e.setOrderBy("dseq,createdate");
        if(isFromF7()){
            return;
        }
        // Only rows with nodetype 1 are collected. They pass through the permission filter and are
        // reduced to one id per number, and the list is then limited to exactly those ids.
        QFilter filters = QFilter.of("nodetype = ?", "1");
        DynamicObjectCollection queryDatas = queryListData(filters);
        CslSchemeServiceHelper.filterByPerm(queryDatas, this.getModelId(), LongUtil.toLong(this.getPageCache().get(DIM_ID_CACHE)));
        Collection<Long> needQueryId = filterVersionData(queryDatas);
        filters = new QFilter("id", QCP.in, needQueryId);
        e.addCustomQFilter(filters);
    }
    /**
     * Builds and runs the query for schemes of the current model and dimension whose longnumber
     * lies below the focused node. When there is no usable focus node, the default prefix is kept.
     * hasdisableflag is reset to false and set to true when the string form of the query result
     * contains "false", which marks a disabled row.
     */
    private DynamicObjectCollection queryListData(QFilter filters) {
        String focusNodeId = getFocusNodeId();
        String longNumber = "aaa@aaa";
        long modelId = getModelId();
        filters = filters.and(QFilter.of("model = ?", modelId));
        Long dimId = MemberReader.getDimensionIdByNum(getModelId(), (String) getModel().getValue(DIM_COMB));
        filters.and("dimension", QCP.equals, dimId);
        if (isFocusNodeIdNotEmpty(focusNodeId)) {
            longNumber = getNodeLongNumber(focusNodeId);
        }
        // longnumber 模糊匹配
        filters = filters.and(new QFilter("longnumber", QCP.like, longNumber + ".%"));
        
        getPageCache().remove("hasdisableflag");
        DynamicObjectCollection queryDatas = QueryServiceHelper.query("bcm_cslscheme", "id, number, isenable", filters.toArray(), "version", -1);
        getPageCache().put("hasdisableflag","false");
        if(queryDatas.toString().contains("false")){
            getPageCache().put("hasdisableflag","true");
        }
        return queryDatas;
    }
    /**
     * Falls back to the cached root id when the tree has no focused node; the result can still be
     * null if the tree was never built.
     */
    private String getFocusNodeId() {
        TreeView treeView = this.getControl(ctl_tree);
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        if (Objects.isNull(focusNodeId)) {
            focusNodeId = getPageCache().get(CslSchemeListPlugin.cache_root);
        }
        return focusNodeId;
    }
    /**
     * Both an empty id and "0" count as no node.
     */
    private boolean isFocusNodeIdNotEmpty(String focusNodeId) {
        return StringUtils.isNotEmpty(focusNodeId) && !StringUtils.equals("0", focusNodeId);
    }
    /**
     * Reads the longnumber of one category, at most one row, through a DataSet that
     * try-with-resources closes. If the id is not found it returns "", so the caller's pattern
     * becomes ".%".
     */
    private String getNodeLongNumber(String focusNodeId) {
        String longNumber = "";
        try (final DataSet queryDataSet = QueryServiceHelper.queryDataSet(
                "kd.fi.bcm.formplugin.cslscheme.CslSchemeListPlugin.refreshList()",
                "bcm_cslscheme", "id, number, longnumber",
                QFilter.of("id = ?", Long.valueOf(focusNodeId)).toArray(), null, 1)) {
            Iterator<Row> iterator = queryDataSet.iterator();
            longNumber = iterator.hasNext() ? iterator.next().getString("longnumber") : longNumber;
        }
        return longNumber;
    }
    /**
     * Keeps the first id seen for each number, in query order, and drops later rows with the same
     * number. For example, rows (N1,5), (N1,3), (N2,7) give ids 5 and 7.
     */
    private Collection<Long> filterVersionData(DynamicObjectCollection queryDatas) {
        //过滤结果
        Map<String, Long> needQueryNumber2IdMapping = Maps.newHashMap();
        queryDatas.forEach(q -> {

            String number = q.getString("number");
            if (needQueryNumber2IdMapping.containsKey(number)) {
                return;
            }
            needQueryNumber2IdMapping.put(number, q.getLong("id"));
        });
        return needQueryNumber2IdMapping.values();
    }
    /**
     * The default hyperlink action is cancelled. For the Entity dimension, ignoring case,
     * CslSchemeUtils opens the scheme edit form; for any other dimension, showSchemeEditView opens
     * the scheme manager page.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if (isFromF7()) {
            return;
        }
        super.billListHyperLinkClick(args);
        args.setCancel(true);
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        String dimValue = (String) getModel().getValue(DIM_COMB);
        //Entity opens the scheme edit form, other dimensions open the scheme manager page
        if (SysDimensionEnum.Entity.getNumber().equalsIgnoreCase(dimValue)) {
            CslSchemeUtils.showCslSchemeEditForm(getView(), list.getFocusRowPkId().toString(), getModelId(), false, getBizAppId());
        } else {
            showSchemeEditView((Long) list.getFocusRowPkId());
        }
    }
    /**
     * Only the exitTip confirmation is handled here, and the page closes only when the user
     * answers Yes.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("exitTip".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                getView().close();
            }
        }
    }
    /**
     * Loads the model's dimensions that have opendimview set, in dseq order, as combo items of
     * name and number; it does nothing when there are none. Otherwise it selects Entity and caches
     * its id, which requires that the Entity dimension is in the results, because get() throws
     * when the stream finds no match.
     */
    private void buildDimComb() {
        QFilter qf = new QFilter("model", QCP.equals, this.getModelId());
        qf.and("opendimview", QCP.equals, "1");
        DynamicObjectCollection results = QueryServiceHelper.query("bcm_dimension", "id, number, name", qf.toArray(),
                "dseq");
        if (CollectionUtils.isEmpty(results))
            return;
        ComboEdit dimCombs = (ComboEdit) getControl(DIM_COMB);
        List<ComboItem> comboItems = new ArrayList<>(10);
        for (DynamicObject dimDy : results) {
            comboItems.add(new ComboItem(new LocaleString(dimDy.getString("name")), dimDy.getString("number")));
        }
        dimCombs.setComboItems(comboItems);
        getModel().setValue(DIM_COMB, SysDimensionEnum.Entity.getNumber());
        getPageCache().put(DIM_ID_CACHE,
                results.stream()
                        .filter(x -> SysDimensionEnum.Entity.getNumber().equals(x.getString("number")))
                        .findFirst()
                        .get().getString("id"));
    }
    /**
     * Opens the scheme manager for one scheme according to the user's permission level: 0 is
     * refused, 1 opens read-only, and any other value opens in edit mode. The page id is this page
     * id plus the scheme id, and the btn_new callback reloads the list on close.
     */
    private void showSchemeEditView(long focusRowPkId) {
        long modelId = this.getModelId();
        long dimensionId = Long.parseLong(getPageCache().get(DIM_ID_CACHE));
        int cslPerm = CslSchemeServiceHelper.getCslPerm(modelId, dimensionId, focusRowPkId);
        //当前操作人没有视图权限
        if (cslPerm == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("当前视图无查看权限，请联系管理员。","CslSchemeMovePlugin_35","fi-bcm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_dimcslschememanager");
        parameter.setPageId(getView().getPageId() + focusRowPkId);
        parameter.setCustomParam("model", modelId);
        parameter.setCustomParam("dimension", dimensionId);
        parameter.setCustomParam("cslscheme", focusRowPkId);
        parameter.setStatus(cslPerm == 1 ? OperationStatus.VIEW : OperationStatus.EDIT);
        parameter.setCloseCallBack(new CloseCallBack(this, "btn_new"));
        XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), getView(), parameter);
        this.getView().showForm(parameter);
    }
    /**
     * Before the list binds its data, the islegalorgview column is shown only for the Entity
     * dimension. Both the control visibility and the column's visible entry are set, with 1 for
     * shown and 0 for hidden.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        if(isFromF7()){
            return;
        }
        boolean isOrgDim = SysDimensionEnum.Entity.getNumber().equals(getModel().getValue(DIM_COMB));
        BillList billList = this.getControl(ctl_list);
        List<Map<String, Object>> list = billList.getListFieldsControlColumns();
        for (Map<String, Object> map : list) {//动态设置单据上组件的显示," visible"
            String listFieldKey = (String) map.get("listFieldKey");
            if (StringUtils.equals("islegalorgview", listFieldKey)) {
                billList.getView().setVisible(isOrgDim,"islegalorgview");
                map.put("visible",isOrgDim ? 1 : 0);
            }
        }
    }
}
