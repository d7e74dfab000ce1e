/*
 * Drives a picker dialog where the user chooses either a task record from a bill list or a saved
 * work scheme from an editable entry grid, and hands the choice back to the parent form. The
 * task_type custom parameter picks the starting pane ("1" for tasks, otherwise schemes), and
 * task_id names a row to preselect. The serialized context parameter supplies the model, scenario,
 * year and period used for filters and saves. Scheme rows load on the first switch to the scheme
 * pane, each user edit is written straight to bcm_report_worktempscheme, and rows created by other
 * users are made read-only through a comma-separated id list kept in the page cache. The page
 * cache also holds the active pane and the pending delete rows and ids between the delete prompt
 * and its callback.
 */
package kd.fi.bcm.formplugin.report.easyworkbench;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.report.easyworkbench.WorkTempSchemeServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskReocrdStatusEnum;
import kd.fi.bcm.common.enums.easyworkbench.AuthorityScopeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.easyworkbench.context.EasyWorkBenchContext;
import kd.fi.bcm.formplugin.taskmanage.TaskRecordListProvider;

/**
 * 工作台-任务/工作方案选择插件
 *
 */
public class WorkTaskTempPlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener {

    // ===================== 控件标识 =====================
    private static final String BTN_TASK = "btn_task";
    private static final String BTN_TEMP = "btn_temp";
    private static final String BTN_TASK_LABEL = "btn_task_label";
    private static final String BTN_TEMP_LABEL = "btn_temp_label";
    /**
     * switchPane shows this pane together with BILL_TASK, and SHOW_TEMP_PANE together with
     * BILL_TEMPLATE, always setting one pair visible and the other hidden.
     */
    private static final String SHOW_TASK_PANE = "show_task_pane";
    private static final String SHOW_TEMP_PANE = "show_temp_pane";
    /**
     * Bill list whose rows come from TaskRecordListProvider, set up in loadTasks. okForTask and
     * the count label read its selection.
     */
    private static final String BILL_TASK = "bill_task";
    private static final String BILL_TEMPLATE = "bill_template";
    private static final String LABEL_SELECTED_COUNT = "label_selected_count";
    /**
     * Editable grid with one row per work scheme. Each row's id field holds the
     * bcm_report_worktempscheme primary key, and stays 0 until the row is first saved.
     */
    private static final String ENTRY_ENTITY = "entry_entity";

    // ===================== 字段标识 =====================
    private static final String FIELD_ID = "id";
    private static final String FIELD_SEQ = "seq";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_TEMPLATE = "template";
    /**
     * Grid key for the enable status. saveRowToDB writes it to the record's "status" property and
     * loadTemplateData reads it back from there, so the grid and the record use different keys.
     */
    private static final String FIELD_STATUS = "state";
    private static final String FIELD_SCOPE = "scope";
    private static final String FIELD_PERMCLASS = "permclass";
    private static final String FIELD_MODIFYTIME = "modifytime";
    private static final String FIELD_CREATOR = "creator";

    // ===================== 按钮/工具栏标识 =====================
    private static final String BTN_OK = "btn_ok";
    private static final String BILL_TEMP_TOOLBAR = "bill_temp_toolbar";
    private static final String COPY_ROW = "copy_row";
    /**
     * Callback id that ties the delete prompt in beforeDeleteRow to the handling in
     * confirmCallBack.
     */
    private static final String DELETE_ROW_CALLBACK = "delete_row";

    // ===================== 缓存key =====================
    private static final String CACHE_TYPE = "cache_type";
    /**
     * Set to "1" after the first scheme load, so later switches to the scheme pane keep the grid
     * as it is instead of reloading it.
     */
    private static final String CACHE_TEMP_LOADED = "cache_temp_loaded";
    /**
     * Comma-separated ids of scheme rows created by other users, written by loadTemplateData and
     * read by isRowReadOnly and reapplyRowAccessControl.
     */
    private static final String CACHE_READONLY_IDS = "cache_readonly_ids";
    /**
     * Written by afterCreateNewData with the task id passed in for the task pane.
     */
    private static final String CACHE_PENDING_TASK_ID = "cache_pending_task_id";

    // ===================== 参数 =====================
    private static final String PARAM_TASK_TYPE = "task_type";
    /**
     * The task_id parameter serves two purposes: afterBindData preselects the row with this id,
     * and beforeDeleteRow blocks deleting the scheme row with this id.
     */
    private static final String PARAM_TASK_ID = "task_id";

    /**
     * 控制编辑权限的字段列表（非创建人不可编辑）
     */
    private static final String[] ROW_EDITABLE_FIELDS = {
            FIELD_NAME, FIELD_TEMPLATE, FIELD_STATUS, FIELD_SCOPE, FIELD_PERMCLASS
    };

    /**
     * Picks the starting pane and preselects the row named by task_id, defaulting to the task pane
     * when task_type is absent. For the scheme pane, switchPane loads the grid rows first, so
     * selectSchemeById can then find the id among them.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String type = (String) getView().getFormShowParameter().getCustomParam(PARAM_TASK_TYPE);
        if (type == null) {
            type = "1";
        }
        boolean isShowTask = "1".equals(type);
        switchPane(isShowTask);

        // 根据参数选中指定的任务或方案
        String idStr = (String) getView().getFormShowParameter().getCustomParam(PARAM_TASK_ID);
        long targetId = LongUtil.toLong(idStr);
        // Preselection happens only when the parsed id is non-zero.
        if (targetId != 0) {
            if (isShowTask) {
                selectTaskById(targetId);
            } else {
                selectSchemeById(targetId);
            }
        }
    }

    /**
     * Sets up the task list filter and provider whatever the pane type. For the task pane, a
     * non-zero task_id is also kept under CACHE_PENDING_TASK_ID.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String type = (String) getView().getFormShowParameter().getCustomParam(PARAM_TASK_TYPE);
        if (type == null) {
            type = "1";
        }
        if ("1".equals(type)) {
            String idStr = (String) getView().getFormShowParameter().getCustomParam(PARAM_TASK_ID);
            long targetId = LongUtil.toLong(idStr);
            if (targetId != 0) {
                // 缓存待勾选的任务id
                getPageCache().put(CACHE_PENDING_TASK_ID, String.valueOf(targetId));
            }
        }
        loadTasks();
    }

    /**
     * Wires the pane buttons, the labels, the OK button and the scheme toolbar. It also wires
     * custom F7 handling on the template and permclass fields. Every selection change in either
     * list, whether a click, select-all or clear, is routed to updateSelectedCountLabel so the
     * count label follows the active list.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_TASK, BTN_TEMP, BTN_TASK_LABEL, BTN_TEMP_LABEL, BTN_OK);
        addItemClickListeners(BILL_TEMP_TOOLBAR);

        // The template field's F7 is replaced by a custom tree form. The permclass F7 keeps the
        // standard list and only gets extra filters; both are handled in beforeF7Select.
        BasedataEdit templateFieldEdit = (BasedataEdit) this.getView().getControl(FIELD_TEMPLATE);
        templateFieldEdit.addBeforeF7SelectListener(this);
        BasedataEdit permClassFieldEdit = (BasedataEdit) this.getView().getControl(FIELD_PERMCLASS);
        permClassFieldEdit.addBeforeF7SelectListener(this);

        // 任务单据行点击时更新选中计数
        BillList billTask = (BillList) this.getControl(BILL_TASK);
        billTask.addListRowClickListener(new ListRowClickListener() {
            @Override
            public void listRowClick(ListRowClickEvent evt) {
                updateSelectedCountLabel();
            }
        });
        billTask.addListRowSelectAllListeners(evt -> updateSelectedCountLabel());
        billTask.addClearSelectionListener(evt -> updateSelectedCountLabel());

        // 工作方案行点击时更新选中计数
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        entryGrid.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                updateSelectedCountLabel();
            }
        });
        entryGrid.addSelectRowsListener(new SelectRowsEventListener() {
            @Override
            public void selectRowsChange(SelectRowsEvent evt) {
                updateSelectedCountLabel();
            }
        });
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // copy_row is the only toolbar item handled here. Row deletion reaches this plugin through
        // beforeDeleteRow.
        if (COPY_ROW.equals(evt.getItemKey())) {
            copyRow();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        EasyWorkBenchContext context = getEasyWorkBenchContext();
        long modelId = context.getModelId();
        switch (fieldKey) {
            case FIELD_TEMPLATE:
                // Cancelling the default lookup stops the platform list from opening; the tree
                // form opened below takes its place.
                event.setCancel(true);
                int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
                // The row's current templates are passed to the tree form as an id-to-number map
                // keyed by each entry's fbasedataid_id, so the form can show what is already
                // chosen.
                DynamicObjectCollection templates = (DynamicObjectCollection) getModel().getValue(FIELD_TEMPLATE, rowIndex);
                // 获取已选择的报表模板
                Map<Long, String> idNumbers = templates.stream()
                        .collect(Collectors.toMap(obj -> obj.getLong("fbasedataid_id"), obj -> obj.getString("fbasedataid.number")));
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("bcm_tempatetreef7");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCustomParam("KEY_MODEL_ID", modelId);
                formShowParameter.setCustomParam("scenario", context.getScenarioId());
                formShowParameter.setCustomParam("SelectedRow", idNumbers);

                // The row index is built into the callback id: row 3 gives "template3".
                // closedCallBack parses it back, so the result goes to the row that opened the
                // form rather than to whatever row is current when the form closes.
                CloseCallBack closeCallBack = new CloseCallBack(this, "template" + rowIndex);
                formShowParameter.setCloseCallBack(closeCallBack);
                getView().showForm(formShowParameter);
                break;
            case FIELD_PERMCLASS:
                // Conditions are appended to the platform's own F7 query. The same model is always
                // required; non-admin users are further limited to permission classes from
                // getWriteDataPermission. The close callback below routes the pick to
                // closedCallBack under the permclass id.
                List<QFilter> qFilters = event.getCustomQFilters();
                qFilters.add(new QFilter("model", "=", modelId));
                // 当前用户是否为管理员，管理员可从所有权限类中选择
                boolean isAdminUser = MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), String.valueOf(modelId));
                if (!isAdminUser) {
                    // 非管理员，只能选择拥有数据权限的权限类
                    Set<Long> ids = PermClassEntityHelper.getWriteDataPermission(String.valueOf(modelId), "model", "");
                    // An empty permission set becomes an id = 0 condition rather than an empty
                    // in-list.
                    if (CollectionUtils.isEmpty(ids)) {
                        qFilters.add(new QFilter("id", "=", 0));
                    } else {
                        qFilters.add(new QFilter("id", "in", ids));
                    }
                }
                // 设置F7弹窗的回调
                event.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, FIELD_PERMCLASS));
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if (DELETE_ROW_CALLBACK.equals(evt.getCallBackId()) && MessageBoxResult.Yes == evt.getResult()) {
            // 删除确认后执行删除，并标记已确认以放行分录行删除
            String idsStr = this.getPageCache().get("pending_delete_ids");
            if (idsStr != null && !idsStr.isEmpty()) {
                // The cached ids were joined with commas in beforeDeleteRow, for example
                // "101,205". Only rows with a non-zero id contributed, so unsaved rows cause no
                // database delete.
                Set<Long> deleteIds = Arrays.stream(idsStr.split(","))
                        .map(Long::parseLong)
                        .collect(Collectors.toSet());
                DeleteServiceHelper.delete("bcm_report_worktempscheme",
                        new QFilter("id", "in", deleteIds).toArray());
            }
            String rowIndicesStr = this.getPageCache().get("pending_delete_rows");
            if (rowIndicesStr != null && !rowIndicesStr.isEmpty()) {
                int[] rowIndexes = Arrays.stream(rowIndicesStr.split(","))
                        .mapToInt(Integer::parseInt)
                        .toArray();
                // The flag must be set before deleteEntryRows, because that call raises
                // beforeDeleteRow again, which consumes the flag and lets the rows go.
                getPageCache().put("delConfirmed", "1");
                getModel().deleteEntryRows(ENTRY_ENTITY, rowIndexes);
            }
            // Both pending keys are cleared so the next delete starts empty. The label is
            // refreshed because selected rows may have been removed.
            this.getPageCache().remove("pending_delete_ids");
            this.getPageCache().remove("pending_delete_rows");
            updateSelectedCountLabel();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // The template branch matches by prefix because its callback id carries a row number. The
        // permclass branch matches the exact id.
        if (e.getActionId().startsWith(FIELD_TEMPLATE)) {
            if (e.getReturnData() == null) {
                return;
            }
            // For "template3", the length of "template" is cut off, leaving 3 as the target row.
            int rowIndex = Integer.parseInt(e.getActionId().substring(FIELD_TEMPLATE.length()));
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) e.getReturnData();
            // A returned collection with no rows yields an empty array, which clears the row's
            // templates. Otherwise each selected row contributes its primary key.
            Object[] ids = new Object[0];
            if (selectedRows != null) {
                ids = new Object[selectedRows.size()];
                int i = 0;
                for (ListSelectedRow row : selectedRows) {
                    ids[i++] = row.getPrimaryKeyValue();
                }
            }
            getModel().setValue(FIELD_TEMPLATE, ids, rowIndex);
        } else if (FIELD_PERMCLASS.equals(e.getActionId())) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
            if (rows == null || rows.isEmpty()) {
                return;
            }
            // Only the first picked row is used. It is written to the grid's current row, since
            // the permclass callback id carries no row index.
            getModel().setItemValueByID(FIELD_PERMCLASS, rows.get(0).getPrimaryKeyValue(), getModel().getEntryCurrentRowIndex(ENTRY_ENTITY));
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        // 检查是否有行对应方案正在使用，若有则拒绝删除
        String inUseIdStr = (String) getView().getFormShowParameter().getCustomParam(PARAM_TASK_ID);
        long inUseId = LongUtil.toLong(inUseIdStr);
        if (inUseId != 0) {
            // Any selected row whose id equals task_id is the scheme currently in use by the
            // caller, so the batch is refused.
            for (int rowIndex : e.getRowIndexs()) {
                DynamicObject rowEntity = getModel().getEntryRowEntity(ENTRY_ENTITY, rowIndex);
                long rowId = LongUtil.toLong(rowEntity.get(FIELD_ID));
                if (rowId == inUseId) {
                    e.setCancel(true);
                    getView().showTipNotification(
                            ResManager.loadKDString("该数据正在使用中，不允许删除。", "WorkTaskTempPlugin_16", "fi-bcm-formplugin"));
                    return;
                }
            }
        }
        // 检查是否存在非创建人的行，若有则拒绝删除
        int[] checkRows = e.getRowIndexs();
        for (int rowIndex : checkRows) {
            // A single row created by another user cancels the whole batch, not just that row.
            if (isRowReadOnly(rowIndex)) {
                e.setCancel(true);
                getView().showTipNotification(
                        ResManager.loadKDString("不能删除其他用户创建的数据行。", "WorkTaskTempPlugin_6", "fi-bcm-formplugin"));
                return;
            }
        }

        // 询问用户确认是否删除
        // 删除确认回调到来时，放行删除
        if ("1".equals(getPageCache().get("delConfirmed"))) {
            // Reached when confirmCallBack re-issues the delete. Removing the flag means the next
            // user-started delete asks for confirmation again.
            getPageCache().remove("delConfirmed");
            return;
        }
        // First pass: the delete is cancelled and the rows and ids are parked in the page cache.
        // For example, selecting rows 2 and 5, where row 2 has id 101 and row 5 is unsaved, stores
        // "2,5" and "101".
        e.setCancel(true);
        int[] rowIndexes = e.getRowIndexs();
        StringBuilder rowSb = new StringBuilder();
        StringBuilder idSb = new StringBuilder();
        for (int i = 0; i < rowIndexes.length; i++) {
            if (i > 0) {
                rowSb.append(",");
            }
            rowSb.append(rowIndexes[i]);
            DynamicObject rowEntity = getModel().getEntryRowEntity(ENTRY_ENTITY, rowIndexes[i]);
            long rowId = LongUtil.toLong(rowEntity.get(FIELD_ID));
            if (rowId != 0) {
                if (idSb.length() > 0) {
                    idSb.append(",");
                }
                idSb.append(rowId);
            }
        }
        getPageCache().put("pending_delete_rows", rowSb.toString());
        getPageCache().put("pending_delete_ids", idSb.toString());
        String msg = ResManager.loadKDString("删除后将无法恢复，确定要删除选中的行吗？", "WorkTaskTempPlugin_4", "fi-bcm-formplugin");
        // OKCancel with DELETE_ROW_CALLBACK sends the answer to confirmCallBack, which acts only
        // on Yes.
        getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(DELETE_ROW_CALLBACK, this));
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        for (RowDataEntity entity : e.getRowDataEntities()) {
            String scope = (String) getModel().getValue(FIELD_SCOPE, entity.getRowIndex());
            AuthorityScopeEnum authorityScopeEnum = AuthorityScopeEnum.getEnumByValue(scope);
            getView().setEnable(authorityScopeEnum == AuthorityScopeEnum.PERM_CLASS, entity.getRowIndex(), FIELD_PERMCLASS);
        }
        updateSelectedCountLabel();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();

        // 排除系统字段
        if (FIELD_ID.equals(fieldKey) || FIELD_SEQ.equals(fieldKey) || FIELD_MODIFYTIME.equals(fieldKey)) {
            // These keys are set by code rather than by the user, so changes to them never lead to
            // a save.
            return;
        }

        // Only the first change in the set is examined. Its row decides the read-only check and
        // which row gets saved.
        int rowIndex = e.getChangeSet()[0].getRowIndex();

        // 非创建人不可编辑
        if (isRowReadOnly(rowIndex)) {
            // Rows owned by another user are neither validated nor saved.
            return;
        }

        switch (fieldKey) {
            case FIELD_NAME:
                // 方案名称唯一性校验
                DynamicObject currentRow = getModel().getEntryRowEntity(ENTRY_ENTITY, rowIndex);
                long currentRowId = LongUtil.toLong(currentRow.get(FIELD_ID));
                Object newNameVal = getModel().getValue(FIELD_NAME, rowIndex);
                // A null or empty name becomes "" and skips the duplicate query; a non-empty name
                // is trimmed before it is compared.
                String newName = (newNameVal != null && !StringUtils.isEmpty(newNameVal.toString())) ? newNameVal.toString().trim() : "";
                if (StringUtils.isNotEmpty(newName)) {
                    EasyWorkBenchContext nameCtx = getEasyWorkBenchContext();
                    long curUserId = UserServiceHelper.getCurrentUserId();
                    // A name counts as a duplicate only among the current user's schemes in the
                    // current model, excluding this row's own id. An unsaved row passes id 0 here.
                    QFilter nameFilter = new QFilter(FIELD_NAME, "=", newName)
                            .and("model", "=", nameCtx.getModelId())
                            .and(FIELD_CREATOR, "=", curUserId)
                            .and("id", "!=", currentRowId);
                    boolean duplicate = QueryServiceHelper.exists("bcm_report_worktempscheme", new QFilter[]{nameFilter});
                    if (duplicate) {
                        // 恢复旧值
                        getModel().beginInit();
                        try {
                            // The old value is restored inside beginInit/endInit so the restore
                            // raises no new propertyChanged. A multilingual old value arrives as a
                            // LocaleDynamicObjectCollection and is wrapped in an OrmLocaleValue
                            // for the name property before it is set.
                            Object oldVal = e.getChangeSet()[0].getOldValue();
                            if (oldVal instanceof LocaleDynamicObjectCollection) {
                                LocaleDynamicObjectCollection localeColl = (LocaleDynamicObjectCollection) oldVal;
                                DynamicSimpleProperty localeProperty = (DynamicSimpleProperty) localeColl.getDynamicObjectType().getProperty(FIELD_NAME);
                                OrmLocaleValue ormLocaleValue = new OrmLocaleValue(localeColl, localeProperty);
                                getModel().setValue(FIELD_NAME, ormLocaleValue, rowIndex);
                            } else {
                                getModel().setValue(FIELD_NAME, oldVal, rowIndex);
                            }
                        } finally {
                            getModel().endInit();
                        }
                        // updateView pushes the restored value to the client, and the return below
                        // skips the save at the end of this method.
                        getView().updateView(ENTRY_ENTITY);
                        getView().showTipNotification(
                                ResManager.loadKDString("名称不允许重复。", "WorkTaskTempPlugin_7", "fi-bcm-formplugin"));
                        return;
                    }
                }
                break;
            case FIELD_SCOPE:
                String scope = (String) getModel().getValue(FIELD_SCOPE, rowIndex);
                AuthorityScopeEnum authorityScopeEnum = AuthorityScopeEnum.getEnumByValue(scope);
                // Only the PERM_CLASS scope makes the permclass field editable.
                if (authorityScopeEnum == AuthorityScopeEnum.PERM_CLASS) {
                    // 切换到权限类，开放权限类字段
                    getView().setEnable(true, rowIndex, FIELD_PERMCLASS);
                } else {
                    // 切换到非权限类，清除权限类引用并禁用权限类字段
                    getModel().beginInit();
                    try {
                        // Clearing permclass inside beginInit raises no nested propertyChanged.
                        // The save at the end of this method then stores the cleared permclass
                        // together with the new scope.
                        getModel().setValue(FIELD_PERMCLASS, null, rowIndex);
                    } finally {
                        getModel().endInit();
                    }
                    getView().setEnable(false, rowIndex, FIELD_PERMCLASS);
                    // 更新视图
                    getView().updateView(ENTRY_ENTITY);
                }
                break;
            default:
                break;
        }
        // 字段变更后即时保存到数据库
        // 名称为空时不保存
        Object nameVal = getModel().getValue(FIELD_NAME, rowIndex);
        // Once a row's name is non-blank, every qualifying edit saves it. A new row with only
        // other fields filled stays unsaved, with id 0, until a name is entered.
        if (nameVal != null && !StringUtils.isBlank(nameVal.toString())) {
            saveRowToDB(rowIndex);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // A button and its label switch to the same pane, so either can be clicked.
        switch (key) {
            case BTN_TASK:
            case BTN_TASK_LABEL:
                switchPane(true);
                break;
            case BTN_TEMP:
            case BTN_TEMP_LABEL:
                switchPane(false);
                break;
            case BTN_OK:
                ok();
                break;
            default:
                break;
        }
    }

    /**
     * 根据当前面板类型更新已选择项数显示
     */
    private void updateSelectedCountLabel() {
        int count = 0;
        // CACHE_TYPE "1" means the task pane. Any other value, including none yet, counts the
        // scheme grid's selected rows.
        if ("1".equals(getPageCache().get(CACHE_TYPE))) {
            BillList billTask = this.getControl(BILL_TASK);
            ListSelectedRowCollection selectedRows = billTask.getSelectedRows();
            if (selectedRows != null) {
                count = selectedRows.size();
            }
        } else {
            EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows != null) {
                count = selectRows.length;
            }
        }
        Label label = this.getControl(LABEL_SELECTED_COUNT);
        // The count is filled into the localized text's %s placeholder, and updateView pushes the
        // new label text to the client.
        label.setText(ResManager.loadKDString("已选择%s项内容", "WorkTaskTempPlugin_0", "fi-bcm-formplugin", count));
        this.getView().updateView(LABEL_SELECTED_COUNT);
    }

    /**
     * 切换面板
     *
     * @param isShowTask true-显示任务面板, false-显示工作方案面板
     */
    private void switchPane(boolean isShowTask) {
        // The two setVisible calls always use opposite flags, so exactly one pane and its list are
        // visible.
        getView().setVisible(isShowTask, new String[]{SHOW_TASK_PANE, BILL_TASK});
        getView().setVisible(!isShowTask, new String[]{SHOW_TEMP_PANE, BILL_TEMPLATE});
        // 切换到工作方案面板时：
        // 1. 清除任务列表的选择状态
        // 2. 首次切换时加载模板数据
        if (!isShowTask) {
            // Leaving the task pane clears its selection, so a task pick does not stay selected
            // while schemes are shown.
            BillList billTask = this.getControl(BILL_TASK);
            billTask.clearSelection();
            // The scheme grid loads only on the first switch. Later switches keep in-memory rows,
            // including unsaved ones.
            if (!"1".equals(getPageCache().get(CACHE_TEMP_LOADED))) {
                loadTemplateData();
                getPageCache().put(CACHE_TEMP_LOADED, "1");
            }
        }
        // CACHE_TYPE is written before the label refresh, because updateSelectedCountLabel and ok
        // both read it to decide which list is active.
        getPageCache().put(CACHE_TYPE, isShowTask ? "1" : "0");
        updateSelectedCountLabel();
    }

    /**
     * 获取工作台上下文
     *
     * @return EasyWorkBenchContext
     */
    private EasyWorkBenchContext getEasyWorkBenchContext() {
        // The context is deserialized afresh on every call; the plugin keeps no copy, so each
        // caller pays for one deserialization.
        String context = (String) getView().getFormShowParameter().getCustomParam("context");
        return (EasyWorkBenchContext) deSerializedBytes(context);
    }

    /**
     * 加载任务列表
     */
    private void loadTasks() {
        // Configures the task bill list. The data provider is TaskRecordListProvider for the
        // model, and the filter combines model, matching record ids and a non-suspended status,
        // ordered newest first by createtime.
        EasyWorkBenchContext context = getEasyWorkBenchContext();
        FilterParameter fp = new FilterParameter();
        long modelId = context.getModelId();
        BillList billTask = this.getControl(BILL_TASK);
        billTask.addCreateListDataProviderListener(args ->
                args.setListDataProvider(new TaskRecordListProvider(modelId, true)));
        // 基础过滤：模型一致
        fp.getQFilters().add(new QFilter("model", "=", modelId));
        // 匹配过滤：只展示与当前场景、年度、期间匹配的任务实例
        Set<Long> taskRecordIdSet = WorkTempSchemeServiceHelper.getMatchingTaskRecordIds(
                modelId, context.getScenarioId(), context.getFyId(), context.getPeriodId());
        // A null result from the helper adds no id condition. Otherwise only the task records
        // matched to the context's scenario, year and period are listed.
        if (taskRecordIdSet != null) {
            fp.getQFilters().add(new QFilter("id", "in", taskRecordIdSet));
        }
        // 状态过滤：暂停状态的任务实例不展示
        fp.getQFilters().add(new QFilter("status", "!=", TaskReocrdStatusEnum.SUSPEND.getValue()));
        // billList is the same BILL_TASK control as billTask. Its selection is cleared before the
        // new filter and order are applied.
        BillList billList = this.getControl(BILL_TASK);
        billList.clearSelection();
        billList.setQueryFilterParameter(fp);
        billList.setOrderBy("createtime desc");
    }

    /**
     * 复制行
     */
    private void copyRow() {
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        // Copies every selected scheme row into new rows appended at the end, leaving the name and
        // keys empty, so each copy is a new unsaved scheme.
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("请先选择要复制的行。", "WorkTaskTempPlugin_1", "fi-bcm-formplugin"));
            return;
        }

        // 记录当前总行数，新行追加在末尾
        int currentCount = getModel().getEntryRowCount(ENTRY_ENTITY);
        // 批量创建 N 行新空行
        getModel().batchCreateNewEntryRow(ENTRY_ENTITY, selectRows.length);

        // 复制时跳过主键、方案名称、序号、修改时间及多语言文本字段
        Set<String> skipFields = new HashSet<>(Arrays.asList(
                FIELD_ID, FIELD_NAME, FIELD_SEQ, FIELD_MODIFYTIME, "multilanguagetext"));

        // Copy i goes to row currentCount + i. With 4 existing rows and rows 1 and 3 selected, the
        // copies land in rows 4 and 5.
        for (int i = 0; i < selectRows.length; i++) {
            int srcIndex = selectRows[i];
            int targetIndex = currentCount + i;
            // 逐字段从源行复制到目标行
            DynamicObject srcRow = getModel().getEntryRowEntity(ENTRY_ENTITY, srcIndex);
            for (IDataEntityProperty prop : srcRow.getDataEntityType().getProperties()) {
                String propName = prop.getName();
                if (skipFields.contains(propName)) {
                    continue;
                }
                // These setValue calls run outside beginInit, so each raises propertyChanged.
                // Because the name is not copied, that handler does not save the new row while its
                // name stays blank.
                getModel().setValue(propName, srcRow.get(propName), targetIndex);
            }
            // 根据权限范围控制新行权限类字段的编辑状态
            String scope = (String) getModel().getValue(FIELD_SCOPE, targetIndex);
            AuthorityScopeEnum authorityScopeEnum = AuthorityScopeEnum.getEnumByValue(scope);
            // The copied scope decides whether the new row's permclass field is editable, as in
            // afterAddRow.
            getView().setEnable(authorityScopeEnum == AuthorityScopeEnum.PERM_CLASS, targetIndex, FIELD_PERMCLASS);
        }
    }

    /**
     * 将指定行数据保存到数据库（新行新建方案，已有行按id加载后更新）
     *
     * @param rowIndex 行索引
     */
    private void saveRowToDB(int rowIndex) {
        // Builds or loads the scheme record for the row, copies the grid values and audit fields
        // into it, saves it, then writes the record id and modify time back to the row. Any
        // failure is reported as an error notification instead of being thrown.
        try {
            DynamicObject rowEntity = getModel().getEntryRowEntity(ENTRY_ENTITY, rowIndex);
            long rowId = LongUtil.toLong(rowEntity.get(FIELD_ID));
            long currentUserId = UserServiceHelper.getCurrentUserId();
            Date now = TimeServiceHelper.now();

            DynamicObject saveObj;
            // Id 0 marks a row never saved, so a new record is created with the current user as
            // creator and the current time as createtime.
            if (rowId == 0) {
                saveObj = BusinessDataServiceHelper.newDynamicObject("bcm_report_worktempscheme");
                saveObj.set(FIELD_CREATOR, currentUserId);
                saveObj.set("createtime", now);
            } else {
                saveObj = BusinessDataServiceHelper.loadSingle(rowId, "bcm_report_worktempscheme");
                // If the id no longer loads, a new record is created in its place with the current
                // user as creator.
                if (saveObj == null) {
                    saveObj = BusinessDataServiceHelper.newDynamicObject("bcm_report_worktempscheme");
                    saveObj.set(FIELD_CREATOR, currentUserId);
                    saveObj.set("createtime", now);
                }
            }
            EasyWorkBenchContext context = getEasyWorkBenchContext();
            saveObj.set("model", context.getModelId());
            saveObj.set(FIELD_NAME, getModel().getValue(FIELD_NAME, rowIndex));
            saveObj.set(FIELD_TEMPLATE, getModel().getValue(FIELD_TEMPLATE, rowIndex));
            saveObj.set("status", getModel().getValue(FIELD_STATUS, rowIndex));
            saveObj.set(FIELD_SCOPE, getModel().getValue(FIELD_SCOPE, rowIndex));
            saveObj.set(FIELD_PERMCLASS, getModel().getValue(FIELD_PERMCLASS, rowIndex));
            // dseq stores the grid position plus one, so row 0 becomes 1. loadTemplateData sorts
            // by dseq, so a reload shows rows in the positions they held when last saved.
            saveObj.set("dseq", rowIndex + 1);
            saveObj.set("modifier", currentUserId);
            saveObj.set(FIELD_MODIFYTIME, now);
            SaveServiceHelper.save(new DynamicObject[]{saveObj});

            // 在 beginInit/endInit 中回写主键和修改时间，避免 propertyChanged 再次触发
            getModel().beginInit();
            try {
                // A newly created record needs its generated id written back, so that later edits
                // update this record instead of inserting another.
                if (saveObj.getLong(FIELD_ID) != rowId) {
                    rowEntity.set(FIELD_ID, saveObj.getLong(FIELD_ID));
                }
                rowEntity.set(FIELD_MODIFYTIME, now);
            } finally {
                getModel().endInit();
            }
            // updateView refreshes the whole grid, after which per-row enable states are set again
            // from the cached read-only ids.
            getView().updateView(ENTRY_ENTITY);
            // 保存后重新应用行访问控制
            reapplyRowAccessControl();
        } catch (Exception ex) {
            // Any exception, including one from the save, is shown with its message. In that case
            // the row keeps its edited values and its old id.
            getView().showErrorNotification(
                    ResManager.loadKDString("保存失败：%s", "WorkTaskTempPlugin_3", "fi-bcm-formplugin",
                            ex.getMessage()));
        }
    }

    /**
     * 重新应用行访问控制（从缓存中恢复 readOnlyIds）
     */
    private void reapplyRowAccessControl() {
        // An absent or empty cache value yields an empty set, so only the scope rule for permclass
        // is applied to rows.
        String readOnlyIdStr = getPageCache().get(CACHE_READONLY_IDS);
        Set<Long> readOnlyIds;
        if (readOnlyIdStr != null && !readOnlyIdStr.isEmpty()) {
            readOnlyIds = Arrays.stream(readOnlyIdStr.split(","))
                    .map(Long::parseLong)
                    .collect(Collectors.toSet());
        } else {
            readOnlyIds = new HashSet<>();
        }
        applyRowAccessControl(readOnlyIds);
    }

    /**
     * 加载工作方案数据
     */
    private void loadTemplateData() {
        // 清空已有数据
        getModel().deleteEntryData(ENTRY_ENTITY);
        // Rows are rebuilt from scratch. The helper returns the schemes visible to the user, their
        // full data is then loaded by id and ordered by dseq, and ownership decides which rows are
        // read-only.
        EasyWorkBenchContext context = getEasyWorkBenchContext();
        // 加载当前用户可见的工作方案
        DynamicObjectCollection visibleSchemes = WorkTempSchemeServiceHelper.getWorkTempSchemes(context.getModelId());
        // With no visible schemes the grid is simply refreshed empty; the read-only cache is not
        // written, so isRowReadOnly treats every row as editable.
        if (visibleSchemes.isEmpty()) {
            getView().updateView(ENTRY_ENTITY);
            return;
        }

        // 收集方案id及创建人映射（用于判断行是否只读）
        long currentUserId = UserServiceHelper.getCurrentUserId();
        // The id-to-creator map built from the visible schemes is what later decides read-only
        // rows.
        List<Long> idList = new ArrayList<>();
        Map<Long, Long> creatorMap = new HashMap<>();
        for (DynamicObject scheme : visibleSchemes) {
            long id = scheme.getLong(FIELD_ID);
            idList.add(id);
            creatorMap.put(id, scheme.getLong(FIELD_CREATOR));
        }

        // 加载完整数据（包含所有字段：name, template, status, scope 等）
        DynamicObject[] fullObjects = BusinessDataServiceHelper.load("bcm_report_worktempscheme",
                "id,dseq,name,template,status,scope,permclass,modifytime,creator",
                new QFilter[]{new QFilter("id", "in", idList)}, "dseq");

        // 逐字段创建行
        Set<Long> readOnlyIds = new HashSet<>();
        // All values are set inside beginInit/endInit, so loading raises no propertyChanged and
        // therefore no save of the rows just read.
        getModel().beginInit();
        try {
            for (DynamicObject obj : fullObjects) {
                int rowIndex = getModel().createNewEntryRow(ENTRY_ENTITY);
                DynamicObject rowEntity = getModel().getEntryRowEntity(ENTRY_ENTITY, rowIndex);
                // The id is set directly on the row entity so each row stays tied to its record.
                // saveRowToDB, isRowReadOnly and the delete handling read it back.
                rowEntity.set(FIELD_ID, obj.getLong(FIELD_ID));
                getModel().setValue(FIELD_NAME, obj.get(FIELD_NAME), rowIndex);
                getModel().setValue(FIELD_TEMPLATE, obj.get(FIELD_TEMPLATE), rowIndex);
                getModel().setValue(FIELD_STATUS, obj.get("status"), rowIndex);
                getModel().setValue(FIELD_SCOPE, obj.get(FIELD_SCOPE), rowIndex);
                getModel().setValue(FIELD_PERMCLASS, obj.get(FIELD_PERMCLASS), rowIndex);
                getModel().setValue(FIELD_MODIFYTIME, obj.get(FIELD_MODIFYTIME), rowIndex);
                getModel().setValue(FIELD_CREATOR, obj.get(FIELD_CREATOR), rowIndex);

                // 非创建人不可编辑
                long creatorId = creatorMap.getOrDefault(obj.getLong(FIELD_ID), 0L);
                // Example: with current user 7, scheme 11 created by user 7 and scheme 12 created
                // by user 9, readOnlyIds becomes {12}. A scheme missing from the map falls back to
                // creator 0.
                if (creatorId != currentUserId) {
                    readOnlyIds.add(obj.getLong(FIELD_ID));
                }
            }
        } finally {
            getModel().endInit();
        }
        // 通过视图数据绑定刷新
        getView().updateView(ENTRY_ENTITY);

        // 处理行访问权限：非创建人的行禁用所有编辑字段
        applyRowAccessControl(readOnlyIds);

        // 缓存只读行ID
        String readOnlyIdStr = readOnlyIds.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(","));
        // Stored as a comma-joined string, for example "12", or "" when every row is the user's
        // own; isRowReadOnly treats "" as no read-only rows.
        getPageCache().put(CACHE_READONLY_IDS, readOnlyIdStr);
    }

    /**
     * 应用行访问控制：非创建人的行禁用所有编辑字段
     *
     * @param readOnlyIds 非创建人的行ID集合
     */
    private void applyRowAccessControl(Set<Long> readOnlyIds) {
        // Walks every grid row. Read-only rows get all five ROW_EDITABLE_FIELDS disabled and
        // nothing here re-enables them; other rows get permclass enabled only for the PERM_CLASS
        // scope.
        int rowCount = getModel().getEntryRowCount(ENTRY_ENTITY);
        for (int i = 0; i < rowCount; i++) {
            DynamicObject rowEntity = getModel().getEntryRowEntity(ENTRY_ENTITY, i);
            long rowId = LongUtil.toLong(rowEntity.get(FIELD_ID));
            if (readOnlyIds.contains(rowId)) {
                for (String field : ROW_EDITABLE_FIELDS) {
                    getView().setEnable(false, i, field);
                }
            } else {
                // 根据权限范围状态动态控制权限类字段的编辑状态
                String scope = (String) getModel().getValue(FIELD_SCOPE, i);
                AuthorityScopeEnum authorityScopeEnum = AuthorityScopeEnum.getEnumByValue(scope);
                getView().setEnable(authorityScopeEnum == AuthorityScopeEnum.PERM_CLASS, i, FIELD_PERMCLASS);
            }
        }
    }

    /**
     * 判断行是否为只读（非创建人创建的方案行）
     *
     * @param rowIndex 行索引
     * @return true-只读
     */
    private boolean isRowReadOnly(int rowIndex) {
        // The cached id list is the single source of read-only state. Rows not in it, and all rows
        // when it is empty, count as editable.
        String readOnlyIdStr = getPageCache().get(CACHE_READONLY_IDS);
        if (readOnlyIdStr == null || readOnlyIdStr.isEmpty()) {
            return false;
        }
        DynamicObject rowEntity = getModel().getEntryRowEntity(ENTRY_ENTITY, rowIndex);
        long rowId = LongUtil.toLong(rowEntity.get(FIELD_ID));
        // Unsaved rows, with id 0, are never read-only, which keeps new and copied rows editable.
        if (rowId == 0) {
            return false;
        }
        // The cached string is parsed again on every call; nothing is memoized between calls.
        Set<Long> readOnlyIds = Arrays.stream(readOnlyIdStr.split(","))
                .map(Long::parseLong)
                .collect(Collectors.toSet());
        return readOnlyIds.contains(rowId);
    }

    /**
     * 确定操作
     */
    private void ok() {
        // The pane recorded in CACHE_TYPE by switchPane decides which validation and result apply.
        boolean isTaskPane = "1".equals(getPageCache().get(CACHE_TYPE));
        if (isTaskPane) {
            okForTask();
        } else {
            okForScheme();
        }
    }

    /**
     * 任务选择确认
     */
    private void okForTask() {
        // Returns the first selected task to the parent: its id, its task template's name, type
        // "1" and the template map built from the task.
        BillList billTask = this.getControl(BILL_TASK);
        ListSelectedRowCollection selectedRows = billTask.getSelectedRows();
        if (selectedRows == null || selectedRows.isEmpty()) {
            getView().showTipNotification(
                    ResManager.loadKDString("请先选择一条任务。", "WorkTaskTempPlugin_8", "fi-bcm-formplugin"));
            return;
        }

        // Only the first selected row is used, and its primary key is cast to long.
        long taskId = (long) selectedRows.get(0).getPrimaryKeyValue();
        // The record is reloaded to confirm it still exists and to read the task template name for
        // the result.
        DynamicObject taskRecord = BusinessDataServiceHelper.loadSingle(taskId, "bcm_taskrecord");
        if (taskRecord == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("任务数据不存在。", "WorkTaskTempPlugin_9", "fi-bcm-formplugin"));
            return;
        }

        // 获取任务关联的模板Map
        Map<Long, String> templateMap = WorkTempSchemeServiceHelper.getTemplateMapFromTask(taskId);

        Map<String, Object> result = new HashMap<>(3);
        result.put("id", taskId);
        result.put("name", taskRecord.getString("tasktemplate.name"));
        result.put("type", "1");
        result.put("template", templateMap);
        // The result map is handed back before the dialog closes, so the parent receives it in its
        // close callback.
        returnDataToParent(result);
        getView().close();
    }

    /**
     * 工作方案选择确认
     */
    private void okForScheme() {
        // Validates a single scheme row in order: exactly one selected, saved and named, enabled,
        // permission class allowed, and at least one template. The first check that fails shows
        // its tip and stops.
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("请先选择一条方案。", "WorkTaskTempPlugin_10", "fi-bcm-formplugin"));
            return;
        }

        // Selecting more than one row is refused rather than taking the first, unlike the task
        // pane.
        if (selectRows.length > 1) {
            getView().showTipNotification(
                    ResManager.loadKDString("只能选择一条方案。", "WorkTaskTempPlugin_11", "fi-bcm-formplugin"));
            return;
        }

        int rowIndex = selectRows[0];
        DynamicObject rowEntity = getModel().getEntryRowEntity(ENTRY_ENTITY, rowIndex);
        long schemeId = LongUtil.toLong(rowEntity.get(FIELD_ID));
        Object name = getModel().getValue(FIELD_NAME, rowIndex);
        // An id of 0 means the row was never saved, and a blank name means it cannot have been,
        // since saves require a name.
        if (schemeId == 0 || name == null || StringUtils.isBlank(name.toString())) {
            getView().showTipNotification(
                    ResManager.loadKDString("请先保存方案后再选择。", "WorkTaskTempPlugin_12", "fi-bcm-formplugin"));
            return;
        }

        // 检查行数据是否可选（状态启用、权限有效）
        String status = (String) getModel().getValue(FIELD_STATUS, rowIndex);
        // Only status "1" is accepted; any other value, including null, is treated as a disabled
        // scheme.
        if (!"1".equals(status)) {
            getView().showTipNotification(
                    ResManager.loadKDString("禁用的方案不可选择。", "WorkTaskTempPlugin_13", "fi-bcm-formplugin"));
            return;
        }
        // 检查权限范围
        String scope = (String) getModel().getValue(FIELD_SCOPE, rowIndex);
        // Only PERM_CLASS scope needs the extra check; other scopes go straight to the template
        // check.
        if (AuthorityScopeEnum.PERM_CLASS.getValue().equals(scope)) {
            // 权限类型：检查权限类是否在可用范围内
            Object permClassVal = getModel().getValue(FIELD_PERMCLASS, rowIndex);
            long permClassId = 0;
            // A permclass value that is not a DynamicObject leaves the id at 0 and is reported as
            // not chosen.
            if (permClassVal instanceof DynamicObject) {
                permClassId = ((DynamicObject) permClassVal).getLong("id");
            }
            if (permClassId == 0) {
                getView().showTipNotification(
                        ResManager.loadKDString("请选择权限类。", "WorkTaskTempPlugin_15", "fi-bcm-formplugin"));
                return;
            }
            EasyWorkBenchContext context = getEasyWorkBenchContext();
            long modelId = context.getModelId();
            // Admins skip the check. Other users must hold the class in getHasDataPermission's set
            // for the model.
            boolean isAdminUser = MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), String.valueOf(modelId));
            if (!isAdminUser) {
                Set<Long> accessiblePermClassIds = PermClassEntityHelper.getHasDataPermission(modelId);
                if (!accessiblePermClassIds.contains(permClassId)) {
                    getView().showTipNotification(
                            ResManager.loadKDString("没有该方案对应权限类的权限，不可选择。", "WorkTaskTempPlugin_14", "fi-bcm-formplugin"));
                    return;
                }
            }
        }
        // 从模板字段获取当前值，方案未关联模板时不可选择
        Map<Long, String> templateMap = getTemplateMapFromScheme(rowIndex);
        // The template map is built from the row's current values, not from the database. An empty
        // map means no valid template id was found.
        if (templateMap.isEmpty()) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择报表模板。", "WorkTaskTempPlugin_5", "fi-bcm-formplugin"));
            return;
        }

        // The result carries type "0" for a scheme and the trimmed name, matching the keys used by
        // okForTask.
        Map<String, Object> result = new HashMap<>(3);
        result.put("id", schemeId);
        result.put("name", name.toString().trim());
        result.put("type", "0");
        result.put("template", templateMap);
        returnDataToParent(result);
        getView().close();
    }

    /**
     * 选中指定任务
     *
     * @param taskId 任务id
     */
    private void selectTaskById(long taskId) {
        // Tries the rows on the current list page first, by row key, and falls back to the list's
        // query result by index. If the id is found in neither, nothing is selected.
        if (taskId == 0) {
            return;
        }
        BillList billTask = this.getControl(BILL_TASK);
        // 优先检查当前页
        ListSelectedRowCollection allRows = billTask.getCurrentListAllRowCollection();
        // A match on the current page is selected by its row key.
        if (allRows != null && !allRows.isEmpty()) {
            for (ListSelectedRow row : allRows) {
                if (taskId == LongUtil.toLong(row.getPrimaryKeyValue())) {
                    billTask.selectRows(row.getRowKey());
                    updateSelectedCountLabel();
                    return;
                }
            }
        }
        // 当前页未找到，从列表查询结果中查找
        DynamicObjectCollection list = billTask.getListModel().getQueryResult().getCollection();
        // The fallback selects by position i in the query result collection.
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            if (taskId == LongUtil.toLong(list.get(i).getPkValue())) {
                billTask.selectRows(i);
                updateSelectedCountLabel();
                return;
            }
        }
    }

    /**
     * 选中指定工作方案（按id）
     *
     * @param schemeId 方案id
     */
    private void selectSchemeById(long schemeId) {
        // A linear scan selects the first grid row whose saved id matches; unsaved rows, with id
        // 0, never match.
        if (schemeId == 0) {
            return;
        }
        int rowCount = getModel().getEntryRowCount(ENTRY_ENTITY);
        for (int i = 0; i < rowCount; i++) {
            DynamicObject rowEntity = getModel().getEntryRowEntity(ENTRY_ENTITY, i);
            long rowId = LongUtil.toLong(rowEntity.get(FIELD_ID));
            if (rowId == schemeId) {
                EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
                entryGrid.selectRows(i);
                updateSelectedCountLabel();
                return;
            }
        }
    }

    /**
     * 从方案实体的模板字段获取模板Map（从UI字段读取当前值）
     *
     * @param rowIndex 行索引
     * @return Map<模板id, 模板number>
     */
    private Map<Long, String> getTemplateMapFromScheme(int rowIndex) {
        // Reads the row's template value from the model, so unsaved edits count. The ids of a
        // multi-select collection are taken from fbasedataid_id, and invalid ids are dropped by
        // LongUtil.isvalidLong.
        Object templateVal = getModel().getValue(FIELD_TEMPLATE, rowIndex);
        Set<Long> templateIds = new HashSet<>();
        if (templateVal instanceof DynamicObjectCollection) {
            DynamicObjectCollection templates = (DynamicObjectCollection) templateVal;
            templateIds = templates.stream()
                    .map(obj -> obj.getLong("fbasedataid_id"))
                    .filter(LongUtil::isvalidLong)
                    .collect(Collectors.toSet());
        }
        // Any non-collection value leaves the id set empty; the helper then resolves the ids to
        // template numbers for the result map.
        return WorkTempSchemeServiceHelper.queryTemplateIdNumberMap(templateIds);
    }
}
