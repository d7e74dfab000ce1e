/*
 * Drives an editable grid of the current user's work schemes. In each row the user picks a model
 * first, then a consolidation scheme, scenario, year, period, currency and permission class that
 * depend on it. Loading replaces every row with the schemes queried for the current user id.
 * Saving collects all rows, validates them through the helper, and reloads after a successful
 * save. Lookup dialogs are filtered by the row's model and the user's permissions, and closing one
 * writes the first picked record into the current row. A page-cache flag marks unsaved edits:
 * edits set it, loading clears it, and refresh and exit ask for confirmation only while it is set.
 */
package kd.fi.bcm.formplugin.report.easyworkbench;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.report.easyworkbench.WorkSchemeServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ModelStatusEnum;
import kd.fi.bcm.common.enums.easyworkbench.AuthorityScopeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.batch.BatchInsertService;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;

/**
 * 描述：工作方案编辑插件
 */
public class WorkSchemeEditPlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener {

    // 控件 KEY
    private static final String MAIN_TOOLBAR = "main_toolbar";
    private static final String BTN_SAVE = "btn_save";
    private static final String BTN_REFRESH = "btn_refresh";
    private static final String BTN_EXIT = "btn_exit";
    private static final String BILL_TOOLBAR = "bill_toolbar";
    private static final String COPY_ROW = "copy_row";
    private static final String ENTRY_ENTITY = "entry_entity";

    // 字段 KEY
    private static final String FIELD_ID = "id";
    private static final String FIELD_SEQ = "seq";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_MODEL = "model";
    private static final String FIELD_CSLSCHEME = "cslscheme";
    private static final String FIELD_SCENARIO = "scenario";
    private static final String FIELD_YEAR = "year";
    private static final String FIELD_PERIOD = "period";
    private static final String FIELD_CURRENCY = "currency";
    private static final String FIELD_STATUS = "status";
    private static final String FIELD_SCOPE = "scope";
    private static final String FIELD_PERMCLASS = "permclass";
    private static final String FIELD_MODIFYTIME = "modifytime";

    // 标记字段 KEY
    private static final String HAS_CHANGED = "hasChanged";

    /**
     * These fields can only be chosen after the row's model is set. beforeF7Select blocks their
     * lookups while the model is empty, and propertyChanged clears all of them when the model
     * changes, so no value chosen under another model stays in the row.
     */
    private static final Set<String> CHECK_MODEL_FIELDS = new HashSet<>(Arrays.asList(
            FIELD_CSLSCHEME, FIELD_SCENARIO, FIELD_YEAR, FIELD_PERIOD, FIELD_CURRENCY, FIELD_PERMCLASS));
    /**
     * Column order for the batch insert in loadBillData. The value array built there must list its
     * values in exactly this order, position by position, or data lands in the wrong columns.
     */
    private static final String[] ENTRY_FIELDS = {FIELD_ID, FIELD_SEQ, FIELD_NAME,
            FIELD_MODEL, FIELD_CSLSCHEME, FIELD_SCENARIO, FIELD_YEAR, FIELD_PERIOD,
            FIELD_CURRENCY, FIELD_STATUS, FIELD_SCOPE, FIELD_PERMCLASS, FIELD_MODIFYTIME};

    /**
     * Shows the consolidation scheme column and then fills the grid, so the form opens with
     * freshly queried rows and the unsaved-changes flag cleared.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        getView().setVisible(true, FIELD_CSLSCHEME);
        loadBillData();
    }

    /**
     * Clicks on both toolbars go to itemClick, and lookups on the six model-dependent fields go to
     * beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(MAIN_TOOLBAR, BILL_TOOLBAR);

        BasedataEdit cslSchemeFieldEdit = this.getView().getControl(FIELD_CSLSCHEME);
        cslSchemeFieldEdit.addBeforeF7SelectListener(this);
        BasedataEdit scenarioFieldEdit = this.getView().getControl(FIELD_SCENARIO);
        scenarioFieldEdit.addBeforeF7SelectListener(this);
        BasedataEdit yearFieldEdit = this.getView().getControl(FIELD_YEAR);
        yearFieldEdit.addBeforeF7SelectListener(this);
        BasedataEdit periodFieldEdit = this.getView().getControl(FIELD_PERIOD);
        periodFieldEdit.addBeforeF7SelectListener(this);
        BasedataEdit currencyFieldEdit = this.getView().getControl(FIELD_CURRENCY);
        currencyFieldEdit.addBeforeF7SelectListener(this);
        BasedataEdit permClassFieldEdit = this.getView().getControl(FIELD_PERMCLASS);
        permClassFieldEdit.addBeforeF7SelectListener(this);

    }

    /**
     * The base class handles the click first. Keys not listed here are ignored by this switch.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case BTN_SAVE:
                saveBillData();
                break;
            case BTN_REFRESH:
                refresh();
                break;
            case BTN_EXIT:
                exit();
                break;
            case COPY_ROW:
                copyRow();
                break;
            default:
                break;
        }
    }

    /**
     * The callback ids are the keys that refresh and exit pass to their confirm dialogs. The
     * action runs only on a Yes result; any other result leaves the page as it is.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        switch (evt.getCallBackId()) {
            case BTN_REFRESH:
                if (MessageBoxResult.Yes == evt.getResult()) {
                    loadBillData();
                }
                break;
            case BTN_EXIT:
                if (MessageBoxResult.Yes == evt.getResult()) {
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Works on the grid's current row. For the fields in CHECK_MODEL_FIELDS, it reads the model id
     * from that row and cancels the lookup with a tip if the model is empty. Each case adds its
     * own filters and registers a close callback whose action id is the field key, which
     * closedCallBack then uses as the property to set.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        List<QFilter> qFilters = event.getCustomQFilters();

        // Stays 0 for fields outside CHECK_MODEL_FIELDS, such as the model lookup, which does not
        // use it.
        long modelId = 0L;
        int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        if (CHECK_MODEL_FIELDS.contains(fieldKey)) {
            if (this.getModel().getValue(FIELD_MODEL, rowIndex) == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择体系。", "WorkSchemeEditPlugin_1", "fi-bcm-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
            modelId = ((DynamicObject) this.getModel().getValue(FIELD_MODEL, rowIndex)).getLong(FIELD_ID);
        }
        switch (fieldKey) {
            case FIELD_MODEL:
                // For the model lookup, the filters from ModelUtil plus a status equal to the
                // audited value replace the list's filter parameter. The event's custom filter
                // list is not used here.
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                List<QFilter> qFilterList = ModelUtil.getModelFilter(getView());
                qFilterList.add(new QFilter(FIELD_STATUS, "=", ModelStatusEnum.AUDIT.getValue()));
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
                event.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, FIELD_MODEL));
                break;
            case FIELD_CSLSCHEME:
                // Candidates are the model's leaf, enabled schemes whose ids are in the set the
                // user has permission for. That set is computed against the model's entity
                // dimension.
                long orgDimId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.ENTITY.getNumber());
                Set<Long> hasPermCslSchemeIds = CslSchemeServiceHelper.getCurrUserHavePermCslSchemeId(String.valueOf(modelId), orgDimId, false);
                qFilters.add(new QFilter("model", "=", modelId));
                qFilters.add(new QFilter("isleaf", "=", true));
                qFilters.add(new QFilter("isenable", "=", true));
                qFilters.add(new QFilter("id", "in", hasPermCslSchemeIds));
                event.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, FIELD_CSLSCHEME));
                break;
            case FIELD_SCENARIO:
                qFilters.add(new QFilter("model", "=", modelId));
                qFilters.add(new QFilter("isleaf", "=", true));
                addMemberPermFilter(qFilters, modelId, DimTypesEnum.SCENARIO.getNumber());
                event.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, FIELD_SCENARIO));
                break;
            case FIELD_YEAR:
                qFilters.add(new QFilter("model", "=", modelId));
                qFilters.add(new QFilter("isleaf", "=", true));
                // Besides the leaf and member-permission filters, the two members with these
                // numbers are excluded by number.
                qFilters.add(new QFilter("number", "not in", new String[]{"CurrentYear", "LastYear"}));
                addMemberPermFilter(qFilters, modelId, DimTypesEnum.YEAR.getNumber());
                event.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, FIELD_YEAR));
                break;
            case FIELD_PERIOD:
                // Period depends on scenario, so the lookup is cancelled with a tip while the row
                // has no scenario.
                if (this.getModel().getValue("scenario", rowIndex) == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择情景。", "WorkSchemeEditPlugin_2", "fi-bcm-formplugin", new Object[0]));
                    event.setCancel(true);
                    return;
                }
                DynamicObject scenarioObj = (DynamicObject) this.getModel().getValue("scenario", rowIndex);
                // Reloads the scenario with only its sceneperiod collection. Candidates are
                // limited to the period ids listed there; for example, a scenario listing periods
                // 11 and 12 offers only those two, minus the two excluded numbers. Unlike
                // scenario, year and currency, no member permission filter is added.
                DynamicObject scenarioDy = BusinessDataServiceHelper.loadSingle(scenarioObj.getLong(FIELD_ID), "bcm_scenemembertree", "sceneperiod");
                List<Long> periodIds = new ArrayList<>();
                DynamicObjectCollection scenePeriod = scenarioDy.getDynamicObjectCollection("sceneperiod");
                scenePeriod.forEach(p -> periodIds.add(p.getDynamicObject("fbasedataid").getLong(FIELD_ID)));
                qFilters.add(new QFilter("model", "=", modelId));
                qFilters.add(new QFilter(FIELD_ID, "in", periodIds));
                qFilters.add(new QFilter("number", "not in", new String[]{"CurrentPeriod", "LastPeriod"}));
                event.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, FIELD_PERIOD));
                break;
            case FIELD_CURRENCY:
                qFilters.add(new QFilter("model", "=", modelId));
                qFilters.add(new QFilter("isleaf", "=", true));
                event.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, FIELD_CURRENCY));
                // The permission filter is added after the callback is registered. Both change the
                // same event before the dialog opens, so their order does not matter.
                addMemberPermFilter(qFilters, modelId, DimTypesEnum.CURRENCY.getNumber());
                break;
            case FIELD_PERMCLASS:
                qFilters.add(new QFilter("model", "=", modelId));
                // 若是根管理员，可以选择所有权限类，否则判断是否对权限类有数据写权限，若有则按可写的过滤
                boolean isAdminUser = MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(),
                        String.valueOf(modelId));
                // Users without root permission on the model see only permission classes they can
                // write. When they can write none, the filter id = 0 narrows the list to that id
                // instead of leaving it unfiltered.
                if (!isAdminUser) {
                    // 获取已分配的权限类数据
                    Set<Long> ids = PermClassEntityHelper.getWriteDataPermission(String.valueOf(modelId), "model", "");
                    // 对当前成员有写权限的权限类数据id
                    if (CollectionUtils.isEmpty(ids)) {
                        qFilters.add(new QFilter("id", "=", 0));
                    } else {
                        qFilters.add(new QFilter("id", "in", ids));
                    }
                }
                event.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, FIELD_PERMCLASS));
                break;
            default:
                break;
        }
    }

    /**
     * The action id is the field key registered in beforeF7Select. Only the first picked record's
     * primary key is written, and only into the current entry row. A null or empty return changes
     * nothing. The cast expects every close callback on this form to return a list selection.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
        if (rows != null && !rows.isEmpty()) {
            this.getModel().setItemValueByID(e.getActionId(), rows.get(0).getPrimaryKeyValue(),
                    this.getModel().getEntryCurrentRowIndex("entry_entity"));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Any property change counts as unsaved, whether the user made it or this plugin set a
        // value.
        getPageCache().put(HAS_CHANGED, "1");
        switch (e.getProperty().getName()) {
            case FIELD_MODEL:
                // Changing the model clears all six dependent fields in the changed row. The row
                // index comes from the first entry of the change set.
                CHECK_MODEL_FIELDS.forEach(field -> getModel().setValue(field, null, e.getChangeSet()[0].getRowIndex()));
                break;
            case FIELD_SCENARIO:
                // The period candidates come from the scenario, so a period picked under the old
                // scenario is cleared.
                getModel().setValue(FIELD_PERIOD, null, e.getChangeSet()[0].getRowIndex());
                break;
            case FIELD_SCOPE:
                // 权限范围选取权限类后使用数据权限中的权限类,其他情况下清空权限类字段
                String scope = (String) getModel().getValue(FIELD_SCOPE, e.getChangeSet()[0].getRowIndex());
                AuthorityScopeEnum authorityScopeEnum = AuthorityScopeEnum.getEnumByValue(scope);
                if (authorityScopeEnum == AuthorityScopeEnum.PERM_CLASS) {
                    getView().setEnable(true, e.getChangeSet()[0].getRowIndex(), FIELD_PERMCLASS);
                } else {
                    // The value is cleared before the field is disabled, so a row whose scope is
                    // not a permission class keeps no hidden permission class for
                    // collectSchemeRowData to send.
                    getModel().setValue(FIELD_PERMCLASS, null, e.getChangeSet()[0].getRowIndex());
                    getView().setEnable(false, e.getChangeSet()[0].getRowIndex(), FIELD_PERMCLASS);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each added row gets the permission class field enabled only when its scope is the
     * permission-class value, the same rule used in updatePermClassEditState.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        getPageCache().put(HAS_CHANGED, "1");
        // 新增行时，禁用或反禁用行中的部分字段数据框
        for (RowDataEntity entity : e.getRowDataEntities()) {
            String scope = (String) getModel().getValue(FIELD_SCOPE, entity.getRowIndex());
            AuthorityScopeEnum authorityScopeEnum = AuthorityScopeEnum.getEnumByValue(scope);
            getView().setEnable(authorityScopeEnum == AuthorityScopeEnum.PERM_CLASS, entity.getRowIndex(), FIELD_PERMCLASS);
        }
    }

    /**
     * Deleting a row also counts as unsaved, so refresh and exit will ask for confirmation.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        this.getPageCache().put(HAS_CHANGED, "1");
    }

    /**
     * Appends one new row per selected row and copies every property except the skipped ones. For
     * example, with 5 rows and rows 1 and 3 selected, new rows 5 and 6 receive the values of rows
     * 1 and 3. With nothing selected, a tip is shown and nothing is added.
     */
    private void copyRow() {
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_ENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择要复制的行。", "WorkSchemeEditPlugin_3", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        this.getPageCache().put(HAS_CHANGED, "1");
        // The count is taken before the rows are created, so currentCount + i addresses exactly
        // the new rows.
        int currentCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, selectRows.length);

        // 复制行时跳过的字段
        Set<String> SKIP_COPY_FIELDS = new HashSet<>(Arrays.asList("id", "name", "seq", "modifytime", "multilanguagetext"));
        for (int i = 0; i < selectRows.length; i++) {
            int srcIndex = selectRows[i];
            int targetIndex = currentCount + i;
            DynamicObject srcRow = getModel().getEntryRowEntity(ENTRY_ENTITY, srcIndex);
            for (IDataEntityProperty prop : srcRow.getDataEntityType().getProperties()) {
                String propName = prop.getName();
                if (SKIP_COPY_FIELDS.contains(propName)) {
                    continue;
                }
                // Values are written through the model with setValue, one property at a time, in
                // the order the row type lists its properties.
                getModel().setValue(propName, srcRow.get(propName), targetIndex);
            }
        }
    }

    /**
     * With unsaved changes, the reload is deferred to confirmCallBack under the refresh key.
     * Otherwise it reloads at once.
     */
    private void refresh() {
        if ("1".equals(this.getPageCache().get(HAS_CHANGED))) {
            String msg = ResManager.loadKDString("刷新将会清除未保存的更改，确定要刷新吗？",
                    "WorkSchemeEditPlugin_4", "fi-bcm-formplugin", new Object[0]);
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BTN_REFRESH, this));
        } else {
            loadBillData();
        }
    }

    /**
     * Same pattern as refresh: with unsaved changes, closing waits for confirmCallBack; otherwise
     * the view closes at once.
     */
    private void exit() {
        if ("1".equals(this.getPageCache().get(HAS_CHANGED))) {
            String msg = ResManager.loadKDString("存在未保存的更改，确定要退出吗？",
                    "WorkSchemeEditPlugin_7", "fi-bcm-formplugin", new Object[0]);
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BTN_EXIT, this));
        } else {
            this.getView().close();
        }
    }

    /**
     * Clears the flag and all rows first, so a reload always replaces the grid and never merges
     * with it. With no stored schemes the grid stays empty. Otherwise each record becomes one row,
     * with the row sequence taken from the record's dseq value, and then each row's permission
     * class field is enabled or disabled.
     */
    private void loadBillData() {
        getPageCache().remove(HAS_CHANGED);
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        long currentUserId = UserServiceHelper.getCurrentUserId();
        DynamicObjectCollection dataList = WorkSchemeServiceHelper.querySchemesByCreator(currentUserId);
        if (dataList.isEmpty()) {
            return;
        }
        // 填充分录
        BatchInsertService<DynamicObject> bs = new BatchInsertService<>(ENTRY_ENTITY, ENTRY_FIELDS);
        bs.batchCreateNewEntryRow(getView(), dataList, data -> new Object[] {
                data.get(FIELD_ID), data.get("dseq"), data.get(FIELD_NAME), data.get(FIELD_MODEL),
                data.get(FIELD_CSLSCHEME), data.get(FIELD_SCENARIO), data.get(FIELD_YEAR),
                data.get(FIELD_PERIOD), data.get(FIELD_CURRENCY), data.get(FIELD_STATUS),
                data.get(FIELD_SCOPE), data.get(FIELD_PERMCLASS), data.get(FIELD_MODIFYTIME)
        });

        // 页面加载时，需要判断权限范围是否为权限类，是权限类则可以编辑权限类字段，否则将权限类字段置灰
        updatePermClassEditState();
    }

    /**
     * A non-null message from validation stops the save and shows it, with nothing sent. A failing
     * save shows the exception message through the %s placeholder. On success, the grid is
     * reloaded from stored data, which also clears the unsaved flag.
     */
    private void saveBillData() {
        List<WorkSchemeServiceHelper.SchemeRowData> rows = collectSchemeRowData();
        String errorMsg = WorkSchemeServiceHelper.validateSchemeData(rows);
        if (errorMsg != null) {
            this.getView().showErrorNotification(errorMsg);
            return;
        }
        try {
            long currentUserId = UserServiceHelper.getCurrentUserId();
            WorkSchemeServiceHelper.saveSchemes(currentUserId, rows);
        } catch (Exception e) {
            this.getView().showErrorNotification(ResManager.loadKDString("保存失败：%s", "WorkSchemeEditPlugin_5", "fi-bcm-formplugin", e.getMessage()));
            return;
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "WorkSchemeEditPlugin_6", "fi-bcm-formplugin", new Object[0]));
        loadBillData();
    }

    /**
     * 收集单据分录中所有行的数据为 SchemeRowData 列表，供业务 Helper 做校验/保存。
     */
    private List<WorkSchemeServiceHelper.SchemeRowData> collectSchemeRowData() {
        int rowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        List<WorkSchemeServiceHelper.SchemeRowData> rows = new ArrayList<>(rowCount);
        for (int i = 0; i < rowCount; i++) {
            DynamicObject rowEntity = this.getModel().getEntryRowEntity(ENTRY_ENTITY, i);
            // The id comes from the row entity through LongUtil. Status and scope are passed as
            // raw values, while the reference fields are cast to DynamicObject.
            long rowId = LongUtil.toLong(rowEntity.get(FIELD_ID));
            rows.add(new WorkSchemeServiceHelper.SchemeRowData(
                    rowId,
                    rowEntity.get(FIELD_NAME),
                    (DynamicObject) this.getModel().getValue(FIELD_MODEL, i),
                    (DynamicObject) this.getModel().getValue(FIELD_CSLSCHEME, i),
                    (DynamicObject) this.getModel().getValue(FIELD_SCENARIO, i),
                    (DynamicObject) this.getModel().getValue(FIELD_YEAR, i),
                    (DynamicObject) this.getModel().getValue(FIELD_PERIOD, i),
                    (DynamicObject) this.getModel().getValue(FIELD_CURRENCY, i),
                    this.getModel().getValue(FIELD_STATUS, i),
                    this.getModel().getValue(FIELD_SCOPE, i),
                    (DynamicObject) this.getModel().getValue(FIELD_PERMCLASS, i)
            ));
        }
        return rows;
    }

    /**
     * Applies the scope rule to every loaded row: the permission class field is editable only
     * where the scope maps to the permission-class value.
     */
    private void updatePermClassEditState() {
        int rowCount = getModel().getEntryRowCount(ENTRY_ENTITY);
        for (int i = 0; i < rowCount; i++) {
            String scope = (String) getModel().getValue(FIELD_SCOPE, i);
            AuthorityScopeEnum authorityScopeEnum = AuthorityScopeEnum.getEnumByValue(scope);
            getView().setEnable(authorityScopeEnum == AuthorityScopeEnum.PERM_CLASS, i, FIELD_PERMCLASS);
        }
    }


    /**
     * Finds the dimension id and entity name for the dimension number within the model. It then
     * adds the permission service's read-or-write member filter on the id column to the lookup's
     * filters.
     */
    private void addMemberPermFilter(List<QFilter> qFilters, long modelId, String dimensionNumber) {
        // 按当前用户的成员读写权限过滤维度成员
        long dimensionId = MemberReader.getDimensionIdByNum(modelId, dimensionNumber);
        String entityName = DimEntityNumEnum.getEntieyNumByNumber(dimensionNumber);
        QFilter permFilter = PermissionServiceImpl.getInstance(modelId)
                .getReadOrWritePermFilter(dimensionId, entityName, "id");
        qFilters.add(permFilter);
    }

}
