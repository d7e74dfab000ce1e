/*
 * Backs the editor page for one task template and its ordered list of activities. The template is
 * loaded by the id passed in the form's custom parameters and kept as a TaskTemplateModel, both in
 * a field and serialized in the page cache, because the field can be empty when a later request
 * arrives. The activity grid lists the activities, and the settings panel shows the selected one.
 * Each edit in the panel is written into the cached model, re-cached and marks the page as
 * modified. Saving validates all activities, then rewrites the activity rows and the template
 * header in one transaction and reloads everything from storage.
 */
package kd.fi.bcm.formplugin.taskmanage;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.datalock.StageServiceHelper;
import kd.fi.bcm.business.serviceHelper.CycleTablesServiceHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityTypeEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskRelaOperEnum;
import kd.fi.bcm.business.taskmanage.helper.TaskTemplateHelper;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActMsgEntry;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActTplEntry;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateScene;
import kd.fi.bcm.business.taskmanage.notice.TaskNoticeContentHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskCardHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskCommonHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskOpenMenuHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Implements CellClickListener so that clicks in the activity grid reach cellClick;
 * registerListener attaches this listener to that grid.
 */
public class TaskTemplateConfigPlugin extends AbstractBaseFormPlugin implements CellClickListener {

    /**
     * Key of the form custom parameter that holds the template id; taskTemplateDynToModel reads it
     * on every reload and the base info editor receives it.
     */
    private static final String PARAM_TASKTEMPLATEID = "taskTemplateId";
    private static final String ENTRYENTITY_ACT = "entryentity_act";
    /**
     * Page cache key for the id of the activity shown in the settings panel, stored as a decimal
     * string; "0" is written once the last activity is deleted.
     */
    private static final String KEY_ACTIVITY_ID = "KEY_ACTIVITY_ID";
    /**
     * Page cache key for the serialized TaskTemplateModel, which is what later requests use to
     * rebuild unsaved edits.
     */
    private static final String KEY_TASKTEMPLATE_MODEL = "KEY_TASKTEMPLATE_MODEL";
    /**
     * Page cache key for the unsaved-changes flag, stored as "true" or "false".
     */
    private static final String IS_MODIFY = "is_modify";
    private static final String ENTRYENTITY_ACTID = "entryentity_actid";
    private static final String ENTRYENTITY_ACTNAME = "entryentity_actname";
    private static final String ENTRYENTITY_TPL = "entryentity_tpl";
    private static final String TOOLBAR_AP = "toolbarap";
    private static final String BTN_SAVE = "btn_save";
    private static final String BTN_BASEINFO = "btn_baseinfo";
    private static final String BTN_REFRESH = "btn_refresh";
    private static final String BTN_EXIT = "exit";
    private static final String BTN_ADDNEW = "btn_addnew";
    private static final String BTN_DELETE = "btn_delete";
    private static final String BTN_UP = "btn_up";
    private static final String BTN_DOWN = "btn_down";
    private static final String BTN_TEMPLATELIST = "btn_templatelist";
    private static final String BTN_REPORTTEMPLATE = "btn_reporttemplate";
    /**
     * Container of the report template controls; refreshActBaseInfo and the activity type change
     * show it only for report activities.
     */
    private static final String BTN_REPORTTEMPLATE_PLAN = "tpldisflex";
    private static final String TABLE_TEMPLATE_FLEX = "tabletemplateflex";
    private static final String BTN_USETOALLACT = "btn_usetoallact";
    private static final String BTN_BACKTOLIST = "btn_backtolist";
    private static final String SETTINGPANEL = "settingpanel";

    private static final String ACTNAME = "actname";
    private static final String DESCRIPTION = "description";
    private static final String ACTTYPE = "acttype";
    private static final String ISAPPLYDETAIL = "isapplydetail";
    private static final String ISAPPLYMERGE = "isapplymerge";
    private static final String ISDEPENDLAST = "isdependlast";
    private static final String RELEVANTOP = "relevantop";
    private static final String RELEVANTOP_FLEX = "relevantopflex";
    private static final String PARAMLOCK = "paramlock";
    private static final String ISNOTICE = "isnotice";
    private static final String NOTICEDISMODE = "noticedismode";
    private static final String MESSAGECHANNEL = "messagechannel";
    private static final String NOTICECONTENT = "noticecontent";
    private static final String PARSEDIM = "parsedim";
    private static final String MSGUSER = "msguser";
    private static final String MSGUSERGROUP = "msgusergroup";
    private static final String STAGE_ID = "stage";


    /**
     * Settings panel fields bound to the selected activity. propertyChanged routes only these
     * names to setActProperty, setViewEnable locks all of them for an enabled template, and
     * refreshActBaseinfoNull clears them. The stage field is not listed, so it is only written to
     * the activity through setReportTemplate.
     */
    private static final List<String> PROPERTY_KEYSET = Arrays.asList(
            ACTNAME, DESCRIPTION, ACTTYPE, ISAPPLYDETAIL, ISAPPLYMERGE,
            ISDEPENDLAST, RELEVANTOP, PARAMLOCK, ISNOTICE, NOTICEDISMODE,
            MESSAGECHANNEL, NOTICECONTENT, MSGUSER, MSGUSERGROUP, PARSEDIM
    );

    /**
     * Working copy of the template. It may be null at the start of a request, so it is always read
     * through getTaskTemplateModel, and any change to it must be followed by
     * cacheTaskTemplateModel or it is lost on the next request.
     */
    private TaskTemplateModel taskTemplateModel;

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar items go through beforeItemClick and then itemClick; the buttons listed next go
        // through beforeClick and then click.
        this.addItemClickListeners(TOOLBAR_AP);
        this.addClickListeners(BTN_ADDNEW, BTN_DELETE, BTN_UP, BTN_DOWN, BTN_TEMPLATELIST,
                BTN_REPORTTEMPLATE, BTN_USETOALLACT);
        ((EntryGrid) this.getControl(ENTRYENTITY_ACT)).addCellClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id comes in as a custom parameter and is cast to Long before it is bound to
        // the "model" field, so the caller must pass a Long.
        Long modelId = (Long) getFormCustomParam("KEY_MODEL_ID");
        this.setValue("model", modelId);
        // The template must be loaded before addTempAct runs, because addTempAct decides from the
        // loaded activity list whether a placeholder is needed.
        this.loadTaskTemplateModel();
        initNoticeDim(modelId);
        this.getView().setVisible(Boolean.FALSE, BTN_BACKTOLIST);
        // Guarantees that a template with no activities starts with one named placeholder
        // activity, so the settings panel always has something to edit.
        addTempAct();
    }

    private void initNoticeDim(Long modelId) {
        // p1 holds the selectable dimension items for the parse-dimension combo and p2 the tip
        // text shown beside it.
        Pair<List<ComboItem>, String> noticeDim = TaskNoticeContentHelper.getNoticeDim(modelId, true);
        ComboEdit comboEdit = (ComboEdit) this.getControl(PARSEDIM);
        comboEdit.setComboItems(noticeDim.p1);
        comboEdit.addTips(new Tips("text", null, new LocaleString(noticeDim.p2), false, null));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Highlights the first activity row after binding; an empty grid is left without a
        // selection.
        if (this.getModel().getEntryRowCount(ENTRYENTITY_ACT) > 0) {
            ((EntryGrid) this.getControl(ENTRYENTITY_ACT)).selectRows(0);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_SAVE:
                saveTaskTemplate();
                break;
            case BTN_BASEINFO:
                // Opens the template's base info form with the template id and model id; its
                // result comes back in closedCallBack under the BTN_BASEINFO action id.
                TaskCommonHelper.openEdit(this, itemKey, getFormCustomParam(PARAM_TASKTEMPLATEID), this.getModelId());
                break;
            case BTN_REFRESH:
                // Refresh replaces the model from storage and discards unsaved edits;
                // beforeItemClick asks for confirmation first when edits exist. addTempAct then
                // restores a placeholder if the stored template has no activities.
                loadTaskTemplateModel();
                addTempAct();
                break;
            case BTN_BACKTOLIST:
                TaskCommonHelper.openList(this.getView(), getModelId());
                break;
            case "btn_enable":
            case "btn_disable":
                // Status is changed in storage first, then the model is reloaded so that
                // setViewEnable reflects the new status. Only btn_enable is held back by the
                // modified check in beforeItemClick; while a template is enabled, setViewEnable
                // keeps the editing controls disabled.
                enable(itemKey);
                loadTaskTemplateModel();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_REFRESH:
            case BTN_EXIT:
            case "btn_enable":
                // checkIsModified returns true when unsaved edits exist. The click is then
                // cancelled, and a confirmed refresh or exit continues in confirmCallBack under
                // the same key.
                if (checkIsModified(itemKey)) {
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String eKey = ((Control) evt.getSource()).getKey();
        switch (eKey) {
            case BTN_REPORTTEMPLATE:
                openReportTemplate(eKey);
                break;
            case BTN_USETOALLACT:
                useToAllAct();
                break;
            case BTN_ADDNEW:
                addActivity();
                break;
            case BTN_DELETE:
                deleteActivity();
                break;
            case BTN_UP:
            case BTN_DOWN:
                moveUpAndDown(eKey);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String eKey = ((Control) evt.getSource()).getKey();

        switch (eKey) {
            case BTN_REPORTTEMPLATE:
            case BTN_USETOALLACT:
                // Both actions need a selected activity; when none is cached, the click is
                // cancelled after the "create an activity first" tip.
                if (currentActNull(getActivityModel())) {
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // Any answer other than Yes leaves the page as it is, with its unsaved edits kept.
        if (!MessageBoxResult.Yes.equals(evt.getResult())) {
            return;
        }
        switch (callBackId) {
            case BTN_REFRESH:
                // A confirmed refresh only reloads the stored model; the cancelled toolbar click
                // is not replayed, so addTempAct is not called on this path.
                loadTaskTemplateModel();
                break;
            case BTN_EXIT:
                this.getView().close();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId) {
            case BTN_BASEINFO:
                // A valid long return value means the base info form saved. Only the header is
                // reloaded, and the in-memory activities are kept, so unsaved activity edits
                // survive.
                if (LongUtil.isvalidLong(e.getReturnData())) {
                    this.getView().showSuccessNotification(ResManager.loadKDString(
                            "保存成功。", "TaskTemplateConfigPlugin_1", "fi-bcm-formplugin", new Object[0]));
                    reloadTaskTemplateModelExcludeAct();
                }
                break;
            case BTN_REPORTTEMPLATE:
                // The report template picker returns a list of maps, or null when it was closed
                // without a choice.
                setReportTemplate(e.getReturnData());
                break;
            default:
                break;
        }
    }

    @Override
    public void cellClick(CellClickEvent event) {
        // Of the entry grids, only the activity grid reacts: a click loads the clicked activity
        // into the settings panel.
        if (event.getSource() instanceof EntryGrid) {
            String eKey = ((EntryGrid) event.getSource()).getKey();
            switch (eKey) {
                case ENTRYENTITY_ACT:
                    cellClickByAct();
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Required by CellClickListener; double clicks do nothing.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String keyName = e.getProperty().getName();
        // Changes to fields outside PROPERTY_KEYSET, such as grid cells or the stage field, are
        // not written into the activity model.
        if (PROPERTY_KEYSET.contains(keyName)) {
            setActProperty(e);
        }

    }


    private void initTemplateName(TaskTemplateModel taskTemplate) {
        // Label text is the template number and name joined by an underscore, for example number
        // "T01" and name "Close" give "T01_Close".
        String templateView = taskTemplate.getNumber() + "_" + taskTemplate.getName();
        ((Label) this.getControl("templateview")).setText(templateView);
    }

    /**
     * 加载方案
     */
    private void loadTaskTemplateModel() {
        // The order matters. The model is rebuilt from storage first, so that setViewEnable and
        // initData read fresh values. The modified flag is cleared last because the page now
        // matches the stored data.
        taskTemplateDynToModel();
        setViewEnable();
        initData();
        setModify(Boolean.FALSE);
    }


    private void setViewEnable() {
        // True when the template is not enabled. That value enables the activity buttons and panel
        // fields and shows save and enable; an enabled template gets read-only controls and only
        // the disable button.
        boolean disable = !isEnable();

        this.getView().setEnable(disable, BTN_ADDNEW, BTN_DELETE, BTN_UP, BTN_DOWN, BTN_USETOALLACT);
        this.getView().setEnable(disable, PROPERTY_KEYSET.toArray(new String[0]));

        this.getView().setVisible(disable, BTN_SAVE, "btn_enable");
        this.getView().setVisible(!disable, "btn_disable");
    }


    /**
     * 重载方案，保留当前活动
     */
    private void reloadTaskTemplateModelExcludeAct() {
        // The activity list object is kept before the header is reloaded and then put back into
        // the fresh model, so activity changes not yet saved are not overwritten.
        List<TaskTemplateActModel> actCache = this.getTaskTemplateModel().getTaskTemplateAct();
        this.taskTemplateDynToModel();
        this.getTaskTemplateModel().setTaskTemplateAct(actCache);
        this.initData();
    }

    /**
     * 加载方案
     */
    private void taskTemplateDynToModel() {
        // Replaces the working copy with what is stored for the template id, dropping every
        // unsaved change held in the field.
        taskTemplateModel = TaskTemplateModel.dynToModel((Long) getFormCustomParam(PARAM_TASKTEMPLATEID));
    }

    private void initData() {
        // The model is cached before the view is redrawn so that events raised later see the same
        // model.
        cacheTaskTemplateModel(this.getTaskTemplateModel());
        initTemplateName(getTaskTemplateModel());
        initActivityList(getTaskTemplateModel());
        initComboItem();
    }


    /**
     * 缓存任务方案单据
     */
    public void cacheTaskTemplateModel(TaskTemplateModel model) {
        // The page cache stores strings, so the model is kept as its serialized form and rebuilt
        // with deSerializedBytes.
        getPageCache().put(KEY_TASKTEMPLATE_MODEL, toByteSerialized(model));
    }

    /**
     * 获取任务方案单据
     */
    private TaskTemplateModel getTaskTemplateModel() {
        // Lookup order: the field, then the page cache, then storage. A model freshly read from
        // storage is cached at once so that later requests find it.
        if (taskTemplateModel != null) {
            return this.taskTemplateModel;
        }
        String serial = this.getPageCache().get(KEY_TASKTEMPLATE_MODEL);
        if (StringUtils.isNotEmpty(serial)) {
            this.taskTemplateModel = (TaskTemplateModel) deSerializedBytes(serial);
        } else {
           this.taskTemplateDynToModel();
            cacheTaskTemplateModel(this.taskTemplateModel);
        }
        return this.taskTemplateModel;
    }

    /**
     * 任务方案是否启用
     */
    private boolean isEnable() {
        return this.getTaskTemplateModel().isEnable();
    }

    /**
     * 任务方案是否是填报类型
     */
    private boolean isReportTask() {
        return this.getTaskTemplateModel().isReportTask();
    }

    /**
     * 活动id
     */
    private Long getActivityId() {
        String serial = this.getPageCache().get(KEY_ACTIVITY_ID);
        // Returns 0L when no activity id has been cached yet.
        return StringUtils.isNotEmpty(serial) ? Long.parseLong(serial) : 0L;
    }

    /**
     * 任务方案活动单据
     *
     * @return act
     */
    private TaskTemplateActModel getActivityModel() {
        return getActivityModel(this.getActivityId());
    }

    /**
     * 任务方案活动单据
     *
     * @param activityId 活动id
     * @return act
     */
    private TaskTemplateActModel getActivityModel(Long activityId) {
        // An id that fails LongUtil.isvalidLong yields null; callers such as currentActNull then
        // show the "create an activity first" tip.
        if (!LongUtil.isvalidLong(activityId)) {
            return null;
        }
        List<TaskTemplateActModel> list = this.getTaskTemplateModel().getTaskTemplateAct();
        // Linear search by id through the template's activities; an id no longer in the list, for
        // example after a deletion, gives null.
        return list.stream().filter(e -> Objects.equals(activityId, e.getId())).findFirst().orElseGet(() -> null);
    }


    /**
     * 初始化活动列表
     *
     * @param taskTemplate 任务方案单据
     */
    private void initActivityList(TaskTemplateModel taskTemplate) {
        // The previously selected row is remembered before the grid is cleared. If it is now past
        // the end, for example row 4 of a 3-activity list, or there was none (-1, an empty grid), the first row
        // is shown instead.
        int currRow = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY_ACT);
        this.getModel().deleteEntryData(ENTRYENTITY_ACT);
        List<TaskTemplateActModel> list = taskTemplate.getTaskTemplateAct();

        // With no activities the grid stays empty and the settings panel keeps its previous
        // values.
        if (CollectionUtils.isEmpty(list)) {
            return;
        }

        // Rows are created in bulk and filled in list order, so grid row i always shows activity
        // i. addActivity, deleteActivity and moveUpAndDown keep this alignment.
        this.getModel().batchCreateNewEntryRow(ENTRYENTITY_ACT, list.size());

        for (int i = 0; i < list.size(); i++) {
            TaskTemplateActModel act = list.get(i);
            setActEntry(i, act.getId(), act.getActName());
        }

        currRow = currRow >= 0 && currRow < list.size() ? currRow : 0;
        // Selects the chosen row and loads its activity into the settings panel, which also caches
        // its id as the current activity.
        refreshActBaseInfo(list.get(currRow), currRow);
    }

    /**
     * 设置活动列表行数据
     *
     * @param row     行号
     * @param actId   活动
     * @param actName 活动名称
     */
    private void setActEntry(int row, Long actId, Object actName) {
        // Passing a null id leaves the row's id cell unchanged; setActProperty does this when only
        // the name changes.
        if (LongUtil.isvalidLong(actId)) {
            this.getModel().setValue(ENTRYENTITY_ACTID, actId, row);
        }
        if (Objects.nonNull(actName)) {
            // The name is expected to be an OrmLocaleValue, and the grid shows its value for the
            // current language.
            this.getModel().setValue(ENTRYENTITY_ACTNAME, ((OrmLocaleValue) actName).getLocaleValue(), row);
        }
    }


    private void initComboItem() {
        List<ComboItem> list = new ArrayList<>(TaskActivityTypeEnum.values().length);
        // isRPT() limits the selectable activity types to TaskActivityTypeEnum.getRptEnum();
        // otherwise every type is offered.
        List<TaskActivityTypeEnum> enumList = isRPT() ?
                TaskActivityTypeEnum.getRptEnum() : Arrays.asList(TaskActivityTypeEnum.values());
        for (TaskActivityTypeEnum type : enumList) {
            list.add(new ComboItem(new LocaleString(type.getName()), type.getType()));
        }
        ((ComboEdit) this.getControl(ACTTYPE)).setComboItems(list);
    }

    private void initComboItemRelevantop(TaskTemplateActModel act) {
        List<ComboItem> list = new ArrayList<>(TaskRelaOperEnum.values().length);
        // Starts from the operations allowed for the activity's type. In a report task, a
        // non-report activity keeps only the NULL operation.
        List<TaskRelaOperEnum> operEnumList = TaskActivityTypeEnum.getRelaOper(act.getActType());
        boolean isReportTaskAndNotReportAct = this.isReportTask() && act.getActType() != TaskActivityTypeEnum.Report;
        operEnumList.removeIf(e -> isReportTaskAndNotReportAct && e != TaskRelaOperEnum.NULL);

        for (TaskRelaOperEnum type : operEnumList) {
            list.add(new ComboItem(new LocaleString(type.getName()), type.getCode()));
        }
        ((ComboEdit) this.getControl(RELEVANTOP)).setComboItems(list);
        // With one option or none there is nothing to choose, so the relevant operation row is
        // hidden.
        getView().setVisible(operEnumList.size() > 1, RELEVANTOP_FLEX);
    }

    private void initComboItemParamlock(TaskTemplateActModel act) {
        // pageF7Map gives, per activity type, a pair whose first element is the list of lockable
        // parameter keys; a type without an entry gets an empty combo.
        Pair<List<String>, String> pair = TaskOpenMenuHelper.pageF7Map.get(act.getActType());
        List<ComboItem> list;
        if (null == pair) {
            list = Collections.emptyList();
        } else {
            list = new ArrayList<>(pair.p1.size());
            Long modelId = getModelId();
            for (String param : pair.p1) {
                // Each option shows the model's dimension title for the parameter, and the
                // parameter key is the stored value.
                list.add(new ComboItem(new LocaleString(TaskCardHelper.getDimTitle(modelId, param)), param));
            }
        }
        ((MulComboEdit) this.getControl(PARAMLOCK)).setComboItems(list);
    }

    private void initTemplateEntryEntity(TaskTemplateActModel act) {
        // Report activities get their template grid rebuilt from their bindings; any other
        // activity type just has the grid emptied.
        if (act.isReport()) {
            List<TaskTemplateActTplEntry> taskTemplateList = act.getTaskTemplateActTpl();
            this.getModel().deleteEntryData(ENTRYENTITY_TPL);
            if (taskTemplateList.isEmpty()) {
                return;
            }

            // The source table follows the bindings: all cycle tables query bcm_cycletable, and
            // any other mix queries bcm_templateentity.
            boolean isCycleTable = taskTemplateList.stream().allMatch(TaskTemplateActTplEntry::isCycletable);

            Set<Long> templateIds = taskTemplateList.stream().map(TaskTemplateActTplEntry::getTemplateid).collect(Collectors.toSet());

            QFilter filter = new QFilter("id", "in", templateIds);

            DynamicObjectCollection templates = QueryServiceHelper.query(isCycleTable ? "bcm_cycletable" : "bcm_templateentity",
                    "id,number,name,creator,createtime", filter.toArray());

            // Indexes the query rows by id so each binding can find its template's name, creator
            // and creation time.
            Map<Long, DynamicObject> dataMap = templates.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
            this.getModel().batchCreateNewEntryRow(ENTRYENTITY_TPL, taskTemplateList.size());

            // One type label, set or report, is used for every row because the whole list was
            // resolved from one table.
            String type = isCycleTable ? ResManager.loadKDString("套表", "TaskTemplateConfigPlugin_20",
                    "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString(
                    "报表", "TaskTemplateConfigPlugin_21", "fi-bcm-formplugin", new Object[0]);
            for (int i = 0; i < taskTemplateList.size(); i++) {
                TaskTemplateActTplEntry item = taskTemplateList.get(i);
                Long templateId = item.getTemplateid();
                // A row is created for every binding, but a binding whose id was not found by the
                // query keeps an empty row.
                DynamicObject template = dataMap.get(templateId);

                if (template != null) {
                    this.getModel().setValue("type", type, i);
                    this.getModel().setValue("tabletplnumber", item.getTemplatenumber(), i);
                    this.getModel().setValue("tabletplname", template.getString("name"), i);
                    this.getModel().setValue("creator", template.getLong("creator"), i);
                    this.getModel().setValue("createtime", template.getDate("createtime"), i);
                }
            }
        } else {
            this.getModel().deleteEntryData(ENTRYENTITY_TPL);
        }
    }

    /**
     * 刷新基础信息
     *
     * @param act 活动
     * @param row 选中行
     */
    private void refreshActBaseInfo(TaskTemplateActModel act, int row) {
        // A null activity leaves the panel and the cached activity id unchanged.
        if (null == act) {
            return;
        }
        // cellClickByAct passes -1 because the clicked row is already selected; other callers pass
        // the row to highlight.
        if (row >= 0) {
            ((EntryGrid) this.getControl(ENTRYENTITY_ACT)).selectRows(row);
        }
        // Caches the id before the fields are filled, so the events that follow resolve this
        // activity through getActivityModel.
        this.getPageCache().put(KEY_ACTIVITY_ID, String.valueOf(act.getId()));
        // Values are loaded in the model's init mode so that filling the panel does not count as
        // user edits routed to setActProperty, which would mark the page modified.
        getModel().beginInit();
        this.setValue(ACTNAME, act.getActName());
        this.setValue(DESCRIPTION, act.getDescription());
        this.setValue(ACTTYPE, act.getActType().getType());
        this.setValue(ISAPPLYDETAIL, act.isApplydetail());
        this.setValue(ISAPPLYMERGE, act.isApplymerge());
        this.setValue(ISDEPENDLAST, act.getIsdependlast());

        this.setValue(RELEVANTOP, act.getRelevantop().getCode());
        this.setValue(PARAMLOCK, act.getParamlock());
        this.setValue(ISNOTICE, act.isNotice());
        this.setValue(NOTICEDISMODE, act.getNoticedismode().getCode());
        this.setValue(MESSAGECHANNEL, act.getMessagechannel());
        this.setValue(NOTICECONTENT, act.getNoticecontent());
        this.setValue(MSGUSER, act.getMsguserId(TaskTemplateModel.UserTypeEnum.USER).toArray());
        this.setValue(MSGUSERGROUP, act.getMsguserId(TaskTemplateModel.UserTypeEnum.GROUP).toArray());
        // A stage id of 0 means no stage and is shown as an empty field.
        this.setValue(STAGE_ID, act.getStageId() == 0 ? null : act.getStageId());

        setMsguserEnable(act);
        getModel().endInit();
        // Values set in init mode reach the client only when the settings panel is refreshed.
        this.getView().updateView(SETTINGPANEL);
        this.getView().setVisible(act.isReport(), BTN_REPORTTEMPLATE_PLAN, TABLE_TEMPLATE_FLEX);

        // The stage field is shown only for report activities, and only when the model has stages
        // for the scenes bound to the template.
        boolean isShowStage = false;
        if (act.isReport()) {
            TaskTemplateModel taskTemplate = this.getTaskTemplateModel();
            long modelId = taskTemplate.getModelId();
            List<Long> sceneIds = taskTemplate.getTaskTemplateScene().stream()
                    .map(TaskTemplateScene::getBasedataid).collect(Collectors.toList());
            isShowStage = StageServiceHelper.isExistStage(modelId, sceneIds);
        }
        this.getView().setVisible(isShowStage, STAGE_ID);

        // On a template that is not enabled, notice mode and channel are editable only while
        // notice is on. For an enabled template, setViewEnable has already locked them.
        if (!isEnable()) {
            this.getView().setEnable(act.isNotice(), NOTICEDISMODE, MESSAGECHANNEL);
        }

        // The combos are rebuilt from the activity's type after the values are set, so each
        // activity shows only the options its type allows.
        initComboItemRelevantop(act);
        initComboItemParamlock(act);
        initTemplateEntryEntity(act);
    }

    private void refreshActBaseinfoNull() {
        // Every bound panel field is set to null in init mode, so no empty value is written back
        // into a model.
        getModel().beginInit();
        for (String e : PROPERTY_KEYSET) {
            this.setValue(e, null);
        }
        getModel().endInit();
        this.getView().updateView(SETTINGPANEL);
        // "0" marks that no activity is selected, so actions that need one show the "create an
        // activity first" tip.
        this.getPageCache().put(KEY_ACTIVITY_ID, "0");
    }

    /**
     * 显示或隐藏活动设置面板
     */
    private void showSettingPanel(boolean isShow) {
        this.getView().setVisible(isShow, SETTINGPANEL);
    }


    private void cellClickByAct() {
        int row = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY_ACT);
        DynamicObject rowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY_ACT, row);
        // The clicked row's stored id, not its position, picks the activity from the model.
        Long activityId = rowEntity.getLong(ENTRYENTITY_ACTID);
        refreshActBaseInfo(getActivityModel(activityId), -1);
    }


    /**
     * 设置状态
     */
    private void setModify(boolean isModify) {
        // Stored as "true" or "false" in the page cache because the plugin instance does not keep
        // state between requests.
        this.getPageCache().put(IS_MODIFY, String.valueOf(isModify));
    }

    /**
     * 获取状态
     */
    private boolean isModified() {
        // No stored value counts as unmodified.
        String serial = this.getPageCache().get(IS_MODIFY);
        if (StringUtils.isNotEmpty(serial)) {
            return Boolean.parseBoolean(serial);
        }
        return false;
    }

    /**
     * 已经修改，操作二次确认
     *
     * @param operateKey button key
     * @return true or false
     */
    private boolean checkIsModified(String operateKey) {
        // Returns true, meaning "stop this operation", whenever edits are pending. Refresh and
        // exit open an OK/Cancel box whose callback id is the operation key, handled in
        // confirmCallBack; enable only shows a "save first" tip.
        if (isModified()) {
            switch (operateKey) {
                case BTN_REFRESH:
                    this.getView().showConfirm(ResManager.loadKDString(
                            "数据已修改，刷新会丢失修改的内容，确认刷新？",
                            "TaskTemplateConfigPlugin_2", "fi-bcm-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(operateKey, this));
                    break;
                case BTN_EXIT:
                    this.getView().showConfirm(ResManager.loadKDString(
                            "数据已修改，退出会丢失修改的内容，是否确认退出？",
                            "TaskTemplateConfigPlugin_3", "fi-bcm-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(operateKey, this));
                    break;
                case "btn_enable":
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "数据已修改，请先保存。",
                            "TaskTemplateConfigPlugin_4", "fi-bcm-formplugin", new Object[0]));
                    break;
                default:
            }
            return true;
        }
        return false;
    }

    private boolean currentActNull(TaskTemplateActModel act) {
        // Shows the "create an activity first" tip and returns true, so callers can bail out in
        // one line.
        if (null == act) {
            this.getView().showTipNotification(ResManager.loadKDString("请先创建活动。",
                    "TaskTemplateConfigPlugin_5", "fi-bcm-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 设置活动属性
     *
     * @param e 事件
     */
    private void setActProperty(PropertyChangedArgs e) {
        String keyName = e.getProperty().getName();
        // The target is the activity whose id is cached, not the grid's current row.
        TaskTemplateActModel act = getActivityModel();

        if (currentActNull(act)) {
            return;
        }
        switch (keyName) {
            case ACTNAME:
                // A rename also updates the name cell of the selected grid row, keeping the grid
                // in step with the model.
                int row = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY_ACT);
                act.setActName(this.getValue(ACTNAME));
                setActEntry(row, null, act.getActName());
                break;
            case DESCRIPTION:
                act.setDescription(this.getValue(DESCRIPTION));
                break;
            case ACTTYPE:
                // A type change shows or hides the report template area. A non-report type drops
                // its template bindings. The relevant operation resets to NULL and the parameter
                // lock to empty. These two setValue calls run outside init mode, so they come back
                // through propertyChanged and the RELEVANTOP and PARAMLOCK cases store the reset
                // values.
                String actType = (String) this.getValue(ACTTYPE);
                act.setActType(actType);
                this.getView().setVisible(act.isReport(), BTN_REPORTTEMPLATE_PLAN, TABLE_TEMPLATE_FLEX);
                if (!act.isReport()) {
                    act.getTaskTemplateActTpl().clear();
                    initTemplateEntryEntity(act);
                }
                initComboItemRelevantop(act);
                this.setValue(RELEVANTOP, TaskRelaOperEnum.NULL.getCode());
                initComboItemParamlock(act);
                this.setValue(PARAMLOCK, null);
                break;
            case ISAPPLYDETAIL:
                act.setIsApplydetail((Boolean) this.getValue(ISAPPLYDETAIL));
                break;
            case ISAPPLYMERGE:
                act.setIsApplymerge((Boolean) this.getValue(ISAPPLYMERGE));
                break;
            case ISDEPENDLAST:
                act.setIsdependlast((String) this.getValue(ISDEPENDLAST));
                break;
            case RELEVANTOP:
                // An empty operation is replaced by the NULL code. That setValue comes back
                // through propertyChanged, and the value read next is always non-empty.
                if (StringUtils.isEmpty((String) this.getValue(RELEVANTOP))) {
                    this.setValue(RELEVANTOP, TaskRelaOperEnum.NULL.getCode());
                }

                act.setRelevantop((String) this.getValue(RELEVANTOP));
                break;
            case PARAMLOCK:
                act.setParamlock((String) this.getValue(PARAMLOCK));
                break;
            case ISNOTICE:
                act.setIsNotice((Boolean) this.getValue(ISNOTICE));
                // Turning notice on or off enables or disables mode and channel and recomputes
                // whether users and groups can be picked; the panel is then refreshed.
                this.getView().setEnable(act.isNotice(), NOTICEDISMODE, MESSAGECHANNEL);
                getModel().beginInit();
                setMsguserEnable(act);
                getModel().endInit();
                this.getView().updateView(SETTINGPANEL);
                break;
            case NOTICEDISMODE:
                act.setNoticedismode((String) this.getValue(NOTICEDISMODE));
                getModel().beginInit();
                setMsguserEnable(act);
                getModel().endInit();
                this.getView().updateView(SETTINGPANEL);
                break;
            case MESSAGECHANNEL:
                act.setMessagechannel((String) this.getValue(MESSAGECHANNEL));
                break;
            case NOTICECONTENT:
                act.setNoticecontent(this.getValue(NOTICECONTENT));
                break;
            case MSGUSER:
            case MSGUSERGROUP:
                // The selected users or groups replace that user type's recipient entries in the
                // activity.
                setMsguser(act, keyName);
                break;
            case PARSEDIM:
                // The chosen dimension text is appended to the notice content in the current
                // language. For example, content "Due: " with new value X becomes "Due: X". The
                // NOTICECONTENT setValue then raises its own change, which stores the content. A
                // content value that is not a Map is left unchanged.
                Object content = this.getValue(NOTICECONTENT);
                if (content instanceof Map) {
                    LocaleString tem = LocaleString.fromMap((Map) content);
                    tem.setLocaleValue(tem.getLocaleValue() + e.getChangeSet()[0].getNewValue());
                    this.getModel().setValue(NOTICECONTENT, tem.getLocaleValue());
                }
                break;
            default:
        }

        // Any handled field change marks the page modified and re-caches the whole model so the
        // next request sees the edit.
        setModify(true);
        cacheTaskTemplateModel(this.getTaskTemplateModel());
    }

    /**
     * 消息用户、用户组与消息接收模式的关联关系
     */
    private void setMsguserEnable(TaskTemplateActModel act) {
        // Users and groups can be picked only when notice is on and the mode is ASSIGN; for an
        // enabled template their state is left as setViewEnable set it.
        boolean enable = act.isNotice() && act.getNoticedismode() == TaskTemplateModel.DismodeEnum.ASSIGN;
        if (!isEnable()) {
            this.getView().setEnable(enable, MSGUSER, MSGUSERGROUP);
        }
    }

    private void setReportTemplate(Object returnData) {
        // A null return means the picker was closed without a choice, and nothing changes.
        if (null == returnData) {
            return;
        }
        TaskTemplateActModel act = this.getActivityModel();
        if (null == act) {
            return;
        }
        List<TaskTemplateActTplEntry> newTplEntry = new ArrayList<>(((List) returnData).size());
        // Sequence numbers start at 1 and follow the order in which the picker returned the rows.
        int seq = 1;
        long stageId = 0;
        for (Map e : (List<Map>) returnData) {
            TaskTemplateActTplEntry subEntry = new TaskTemplateActTplEntry(null);
            subEntry.setSeq(seq++);
            subEntry.setTemplateid((Long) e.get("id"));
            subEntry.setTemplatenumber((String) e.get("number"));
            subEntry.setIsCycletable((Boolean) e.get("iscycletable"));
            newTplEntry.add(subEntry);
            // Each row carries a stage id and the last row's value is kept; for example stage ids
            // 5, 5, 7 leave 7.
            stageId = (Long) e.get("stageId");
        }
        // The stage field is updated before the duplicate check, so it changes even if the
        // selection is then rejected.
        this.getModel().setValue(STAGE_ID, stageId == 0 ? null : stageId);
        // A selection that repeats a template bound by another report-submit activity is rejected
        // with a tip, and the existing bindings stay as they are.
        if (this.isRepeatTemplate(act, newTplEntry)) {
            return;
        }
        // Bindings are replaced as a whole, the stage is stored on the activity, and the page is
        // marked modified, re-cached and redrawn.
        act.getTaskTemplateActTpl().clear();
        act.getTaskTemplateActTpl().addAll(newTplEntry);
        act.setStageId(stageId);
        setModify(true);
        cacheTaskTemplateModel(this.getTaskTemplateModel());
        this.initTemplateEntryEntity(act);
    }

    private void setMsguser(TaskTemplateActModel act, String keyName) {
        // The field name decides the user type: MSGUSER means users, and any other key means
        // groups.
        TaskTemplateModel.UserTypeEnum userType = Objects.equals(MSGUSER, keyName) ? TaskTemplateModel.UserTypeEnum.USER : TaskTemplateModel.UserTypeEnum.GROUP;
        DynamicObjectCollection list = (DynamicObjectCollection) this.getValue(keyName);
        // Entries of the other user type are kept, so editing users never touches the selected
        // groups.
        act.getTaskTemplateActMsg().removeIf(e -> e.getUsertype() == userType);
        for (DynamicObject dyn : list) {
            TaskTemplateActMsgEntry subEntry = new TaskTemplateActMsgEntry(null);
            subEntry.setUsertype(userType.getCode());
            // fbasedataid_id holds the id of each picked user or group in the multi-select field's
            // rows.
            subEntry.setUser(dyn.getLong("fbasedataid_id"));
            act.getTaskTemplateActMsg().add(subEntry);
        }
    }

    private List<String> getTemplateNumbers() {
        TaskTemplateActModel act = getActivityModel();
        if (null == act) {
            return Collections.emptyList();
        }
        // Returns the stored template numbers of the current activity, or an empty list when none
        // is selected.
        return act.getTaskTemplateActTpl().stream().map(e -> e.getTemplatenumber()).collect(Collectors.toList());
    }

    private void saveTaskTemplate() {
        // One-based activity position used in the validation messages, for example "activity 2".
        int row = 1;
        // Checks run in a fixed order: duplicate type and operation, stages within the template's
        // scenes, stages bound twice, then each activity in list order. The first failure shows a
        // message and ends the save with nothing written.
        if (!validateActType()) {
            return;
        }
        if (!validateActSceneMappingStage()) {
            return;
        }
        // This check returns true on failure, unlike the checks before it.
        if (this.validateActBindingRepeatStage()) {
            return;
        }
        for (TaskTemplateActModel act : this.getTaskTemplateModel().getTaskTemplateAct()) {
            if (!validateAct(act, row++)) {
                return;
            }
        }

        // Modifier and time are stamped on the model before the stored objects are generated, so
        // both appear in the saved header.
        TaskTemplateModel model = this.getTaskTemplateModel();
        model.setModifierId(getUserId());
        model.setModifyTime(TimeServiceHelper.now());
        DynamicObject t = model.genDynamicObject();
        List<DynamicObject> actList = model.genActDynamicObject();
        // 开启事务控制
        try (TXHandle tx = TX.requiresNew()) {
            try {
                BusinessDataWriter.delete("bcm_tasktplactivity", new QFilter(
                        "tasktemplate", "=", t.getPkValue()).toArray());
                if (CollectionUtils.isNotEmpty(actList)) {
                    // The entity type for the batch save is taken from the first activity; an
                    // empty list skips the save and leaves the template without activities.
                    BusinessDataWriter.save(actList.get(0).getDataEntityType(), actList.toArray());
                }
                BusinessDataWriter.delete(t.getDataEntityType(), new Object[]{t.getPkValue()});
                BusinessDataWriter.save(t.getDataEntityType(), new Object[]{t});
            } catch (Throwable throwable) {
                tx.markRollback();
                throw new KDBizException(throwable, new ErrorCode("", throwable.getMessage()));
            }
        }

        // The operation log and success tip come only after the transaction block completed
        // without an exception.
        writeOperationLog(OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.SAVE.getMultiLangEnumBridge(), "Save"), model.getNumber(),
                model.getName(), ResultStatusEnum.SUCCESS.getName());
        this.getView().showSuccessNotification(ResManager.loadKDString(
                "保存成功。", "TaskTemplateConfigPlugin_1", "fi-bcm-formplugin", new Object[0]));
        // Reloading from storage redraws the page from the saved data and clears the modified
        // flag.
        loadTaskTemplateModel();
    }

    private void addActivity() {
        // The index of the newly added grid row is used as the insertion index in the model list,
        // so grid row i and activity i stay aligned.
        int row = this.getModel().appendEntryRow(ENTRYENTITY_ACT, this.getModel().getEntryCurrentRowIndex(ENTRYENTITY_ACT), 1)[0];
        // The new activity is created from the template model, and its id is what the grid row and
        // the page cache record.
        TaskTemplateActModel act = new TaskTemplateActModel(getTaskTemplateModel());
        getTaskTemplateModel().getTaskTemplateAct().add(row, act);
        setActEntry(row, act.getId(), act.getActName());
        cacheTaskTemplateModel(this.getTaskTemplateModel());
        refreshActBaseInfo(act, row);
        setModify(true);
        // The panel may have been hidden when the last activity was deleted, so it is shown again.
        showSettingPanel(true);
    }

    private void addTempAct() {
        TaskTemplateModel taskTemplateModel = getTaskTemplateModel();
        // Runs only for a template without activities; an existing list is left unchanged.
        if (taskTemplateModel.getTaskTemplateAct().isEmpty()) {
            addActivity();
            // Setting the name outside init mode goes through propertyChanged, which stores it on
            // the new activity and marks the page modified.
            this.setValue(ACTNAME, new LocaleString(
                    ResManager.loadKDString("活动1", "TaskTemplateConfigPlugin_6", "fi-bcm-formplugin", new Object[0])));
            int row = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY_ACT);
            if (this.getModel().getEntryRowCount(ENTRYENTITY_ACT) == 0) {
                showSettingPanel(true);
            }
            setActEntry(row, null, this.getValue(ACTNAME));
            TaskTemplateActModel act = getActivityModel();
            if (act == null) {
                return;
            }
            // The name is also written directly and cached, so the placeholder has its name even
            // if the property change did not reach it.
            act.setActName(this.getValue(ACTNAME));
            cacheTaskTemplateModel(this.getTaskTemplateModel());
            // The page is marked unmodified because the placeholder exists only on screen, so
            // refresh and exit do not ask for confirmation because of it.
            setModify(false);
        }
    }

    private void deleteActivity() {
        if (currentActNull(getActivityModel())) return;
        int row = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY_ACT);
        // The id in the selected row picks the activity to remove, so grid and model lose the same
        // entry.
        Long actId = (Long) getModel().getValue(ENTRYENTITY_ACTID, row);
        this.getTaskTemplateModel().getTaskTemplateAct().removeIf(e -> Objects.equals(actId, e.getId()));
        cacheTaskTemplateModel(this.getTaskTemplateModel());
        this.getModel().deleteEntryRow(ENTRYENTITY_ACT, row);
        setModify(true);

        // After a deletion the previous row is selected. When the first row was deleted, the new
        // first row is selected; when no rows remain, the panel is cleared and hidden. For
        // example, deleting row 2 of 3 selects row 1.
        int newRow = row - 1;
        if (newRow < 0) {
            if (this.getModel().getEntryRowCount(ENTRYENTITY_ACT) <= 0) {
                refreshActBaseinfoNull();
                showSettingPanel(false);
                return;
            }
            newRow = 0;
        }
        Long newActId = (Long) getModel().getValue(ENTRYENTITY_ACTID, newRow);
        // The activity to show is found by the id stored in the new row; if none matches, the
        // panel keeps its previous values.
        TaskTemplateActModel newAct = this.getTaskTemplateModel().getTaskTemplateAct().stream()
                .filter(e -> Objects.equals(newActId, e.getId())).findFirst().orElseGet(() -> null);
        if (null != newAct) {
            refreshActBaseInfo(newAct, newRow);
        }
    }


    private void moveUpAndDown(String eKey) {
        if (currentActNull(getActivityModel())) return;
        int row = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY_ACT);
        int newRow = row;
        int rowCount = this.getModel().getEntryRowCount(ENTRYENTITY_ACT);
        // Up from row 0 or down from the last row only shows a tip. For example, with 3 rows, down
        // on row 2 is refused.
        if (Objects.equals(BTN_UP, eKey)) {
            if (row == 0) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "该行已经是第一行，不能上移。",
                        "TaskTemplateConfigPlugin_7", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            this.getModel().moveEntryRowUp(ENTRYENTITY_ACT, row);
            newRow = row - 1;
        } else {
            if (row == rowCount - 1) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "该行已经是最后一行，不能下移。",
                        "TaskTemplateConfigPlugin_8", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            this.getModel().moveEntryRowDown(ENTRYENTITY_ACT, row);
            newRow = row + 1;
        }
        // The same two positions are swapped in the model list as in the grid, keeping grid order
        // and list order aligned.
        Collections.swap(this.getTaskTemplateModel().getTaskTemplateAct(), row, newRow);
        cacheTaskTemplateModel(this.getTaskTemplateModel());
        // The grid is redrawn and the moved row reselected so the panel's activity stays
        // highlighted.
        this.getView().updateView(ENTRYENTITY_ACT);
        ((EntryGrid) this.getControl(ENTRYENTITY_ACT)).selectRows(newRow);
        setModify(true);
    }

    private boolean validateAct(TaskTemplateActModel act, int row) {
        // A name is required. It must be an OrmLocaleValue with a non-empty value in the current
        // language; row is the activity's one-based position in the message.
        if (null == act.getActName() || StringUtils.isEmpty(((OrmLocaleValue) act.getActName()).getLocaleValue())) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString(
                    "第 %s 个活动请录入“名称”。",
                    "TaskTemplateConfigPlugin_9", "fi-bcm-formplugin", new Object[0]), row));
            return false;
        }
        // With notice on, a message channel is required.
        if (act.isNotice() && StringUtils.isEmpty(act.getMessagechannel())) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString(
                    "第 %s 个活动请录入“消息渠道”。",
                    "TaskTemplateConfigPlugin_10", "fi-bcm-formplugin", new Object[0]), row));
            return false;
        }

        // With notice on and ASSIGN mode, at least one user or group entry is required.
        if (act.isNotice() && act.getNoticedismode() == TaskTemplateModel.DismodeEnum.ASSIGN && CollectionUtils.isEmpty(act.getTaskTemplateActMsg())) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString(
                    "第%s个活动请输入“用户/用户组”。",
                    "TaskTemplateConfigPlugin_11", "fi-bcm-formplugin", new Object[0]), row));
            return false;
        }

        // With notice on, notice content in the current language is required.
        if (act.isNotice() && (null == act.getNoticecontent() || StringUtils.isEmpty(((OrmLocaleValue) act.getNoticecontent()).getLocaleValue()))) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString(
                    "第%s行请录入“通知内容”。",
                    "TaskTemplateConfigPlugin_12", "fi-bcm-formplugin", new Object[0]), row));
            return false;
        }
        // The activity's bindings must not repeat those of another report-submit activity;
        // isRepeatTemplate shows its own message.
        if (isRepeatTemplate(act, act.getTaskTemplateActTpl())) {
            return false;
        }
        // Templates bound to a report activity with a stage must all be distributed to that stage.
        if (!this.checkTemplateIsRightStage(act, act.getTaskTemplateActTpl())) {
            return false;
        }

        return true;
    }

    /**
     * 活动类型不可重复
     */
    private boolean validateActType() {
        // In a report task, activities may share type and operation.
        if (this.isReportTask()) {
            return true;
        }
        boolean flag = true;

        List<TaskTemplateActModel> list = getTaskTemplateModel().getTaskTemplateAct();
        // key act type + oper
        Map<String, Integer> map = new HashMap<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            TaskTemplateActModel act = list.get(i);
            // Activities whose operation is NULL or ReportSubmit may repeat, so they are not
            // keyed.
            if (act.getRelevantop() == TaskRelaOperEnum.NULL || act.getRelevantop() == TaskRelaOperEnum.ReportSubmit) {
                continue;
            }
            // Key is type plus operation code. If activities 1 and 3 share a key, the loop stops
            // at i = 2 and the message names positions "1,3".
            String key = act.getActType().getType() + "_" + act.getRelevantop().getCode();
            if (map.containsKey(key)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString(
                        "第 %s 个活动存在相同活动类型、关联操作的活动，请重新设置。",
                        "TaskTemplateConfigPlugin_13", "fi-bcm-formplugin", new Object[0]), map.get(key) + "," + (i + 1)));
                return flag = false;
            }
            map.put(key, i + 1);
        }

        return flag;
    }

    /**
     * 校验任务活动与阶段绑定不能重复
     */
    private boolean validateActBindingRepeatStage() {
        List<TaskTemplateActModel> list = getTaskTemplateModel().getTaskTemplateAct();
        Map<Long, TaskTemplateActModel> stageToActMap = new HashMap<>(16);
        for (TaskTemplateActModel templateActModel : list) {
            // Only report activities with a stage above 0 take part. The first two that share a
            // stage id stop the check, and the message names both of them.
            if (templateActModel.isReport() && templateActModel.getStageId() > 0) {
                TaskTemplateActModel lastReportAct = stageToActMap.get(templateActModel.getStageId());
                if (null != lastReportAct) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString(
                            "任务活动%1$s绑定的阶段与活动%2$s绑定的阶段重复，请重新配置。",
                            "TaskTemplateConfigPlugin_17", "fi-bcm-formplugin", new Object[0]),
                            templateActModel.getActNameString(), lastReportAct.getActNameString()));
                    return true;
                }
                stageToActMap.put(templateActModel.getStageId(), templateActModel);
            }
        }
        return false;
    }

    /**
     * 验证活动绑定的阶段，都在当前任务方案绑定的情景下
     */
    private boolean validateActSceneMappingStage() {

        List<Long> sceneIds =
                this.getTaskTemplateModel().getTaskTemplateScene().stream().map(TaskTemplateScene::getBasedataid).collect(Collectors.toList());

        // Stage ids the model maps to the template's bound scenes; each report activity's stage
        // must be among them.
        Set<Long> modelSceneMappingStageIds = StageServiceHelper.getModelSceneMappingStageIds(this.getModelId(), sceneIds);

        List<TaskTemplateActModel> list = this.getTaskTemplateModel().getTaskTemplateAct();
        for (TaskTemplateActModel templateActModel : list) {
            if (templateActModel.isReport()) {
                // A stage id of 0 means no stage and is not checked.
                if (templateActModel.getStageId() > 0 &&
                        !modelSceneMappingStageIds.contains(templateActModel.getStageId())) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString(
                            "任务活动%1$s配置的阶段在当前模板设置的情景下不存在，请重新配置。",
                            "TaskTemplateConfigPlugin_19", "fi-bcm-formplugin", new Object[0]),
                            templateActModel.getActNameString(), templateActModel.getActNameString()));
                    return false;
                }
            }
        }

        return true;
    }

    private void useToAllAct() {
        TaskTemplateActModel act = getActivityModel();
        if (currentActNull(act)) return;
        for (TaskTemplateActModel other : getTaskTemplateModel().getTaskTemplateAct()) {
            // Skips the source activity, whose settings are the ones being copied.
            if (other.getId() == act.getId()) {
                continue;
            }
            // Only notice settings and recipients are copied. Names, types, operations and
            // template bindings of the other activities stay as they are. Recipients are copied as
            // new entries, so editing one activity's entries later does not change another's.
            other.setIsNotice(act.isNotice());
            other.setNoticedismode(act.getNoticedismode().getCode());
            other.setMessagechannel(act.getMessagechannel());
            other.setNoticecontent(act.getNoticecontent());
            other.getTaskTemplateActMsg().clear();

            for (TaskTemplateActMsgEntry msg : act.getTaskTemplateActMsg()) {
                TaskTemplateActMsgEntry subEntry = new TaskTemplateActMsgEntry(null);
                subEntry.setUsertype(msg.getUsertype().getCode());
                subEntry.setUser(msg.getUser());
                other.getTaskTemplateActMsg().add(subEntry);
            }
        }
        cacheTaskTemplateModel(this.getTaskTemplateModel());
        setModify(true);
        this.getView().showSuccessNotification(ResManager.loadKDString(
                "已应用至所有活动。", "TaskTemplateConfigPlugin_14", "fi-bcm-formplugin", new Object[0]));
    }

    private void openReportTemplate(String eKey) {
        // The template's scene ids limit what the report template picker offers.
        List<Long> sceneIds = getTaskTemplateModel().getTaskTemplateScene().stream().map(e -> e.getBasedataid()).collect(Collectors.toList());
        TaskTemplateActModel act = getActivityModel();
        if (currentActNull(act)) return;
        List<TaskTemplateActTplEntry> tplList = act.getTaskTemplateActTpl();
        // For a cycle-table activity, the numbers to preselect are resolved from the bound cycle
        // table ids; otherwise the stored template numbers are used.
        List<String> templateNumbers = !act.isCycletable() ?
                getTemplateNumbers() :
                TaskReportHelper.getTemplateNumbersByCycletable(getModelId(), tplList.stream().map(e -> e.getTemplateid()).collect(Collectors.toList()));
        // The picker opens under the clicked button's key, so its result returns to closedCallBack
        // and setReportTemplate. The template's enabled state is passed to it.
        TaskCommonHelper.openReportTemplate(this, eKey, getModelId(), act.getStageId(), templateNumbers, sceneIds, act.isCycletable(), isEnable(), null);
    }


    /**
     * 重复模板
     *
     * @param act                当前活动
     * @param currentActTpls 当前活动下绑定的模板或套表
     * @return true or false
     */
    private boolean isRepeatTemplate(TaskTemplateActModel act, List<TaskTemplateActTplEntry> currentActTpls) {

        // 只有填报提交需要校验重复，其他活动不在处理范围内
        if (act.getRelevantop() != TaskRelaOperEnum.ReportSubmit || CollectionUtils.isEmpty(currentActTpls)) {
            return false;
        }
        boolean isRepeat = false;

        // Template ids bound by each report-submit activity, keyed by activity id, with cycle
        // tables expanded to their templates.
        Map<Long, Set<Long>> allTemplates = getAllTemplateByReportSubmit();
        // The first binding's cycle-table flag decides how the whole list is read.
        boolean isCycletable = currentActTpls.get(0).isCycletable();
        // For cycle tables, each bound id is mapped to a set of template ids, which are then
        // compared with the other activities' sets.
        Map<Long, Set<Long>> cycleMap = isCycletable ? CycleTablesServiceHelper
                .getTmplDisCycleTablesDetail(Long.valueOf(this.getModelId()), currentActTpls.stream().map(e -> e.getTemplateid()).collect(Collectors.toSet()))
                : null;
        // The activity's own entry is excluded, so its stored bindings never count as a repeat of
        // itself.
        Set<Map.Entry<Long, Set<Long>>> allTemplatesNoCurrent = allTemplates.entrySet().stream()
                .filter(e -> !Objects.equals(act.getId(), e.getKey()))
                .collect(Collectors.toSet());

        for (TaskTemplateActTplEntry tpl : currentActTpls) {
            Map.Entry<Long, Set<Long>> exist = null;
            Long tplId = tpl.getTemplateid();

            Set<Long> tplByCycle = null != cycleMap && cycleMap.containsKey(tplId) ? cycleMap.get(tplId) : Collections.emptySet();

            // A cycle table repeats when its template set overlaps another activity's set. A plain
            // template repeats when its id is in another set; for example, another activity
            // holding {10, 11} makes template 11 a repeat.
            if (isCycletable) {
                for (Map.Entry<Long, Set<Long>> e : allTemplatesNoCurrent) {
                    Set<Long> temp = new HashSet<>(tplByCycle);
                    temp.retainAll(e.getValue());
                    if (CollectionUtils.isNotEmpty(temp)) {
                        exist = e;
                        break;
                    }
                }
            } else {
                exist = allTemplatesNoCurrent.stream().filter(e -> e.getValue().contains(tplId)).findFirst().orElseGet(() -> null);
            }
            if (null != exist) {
                isRepeat = true;
                // The first repeat shows one tip and ends the scan.
                this.getView().showTipNotification(ResManager.loadKDString("与已存在的活动报表重复，请检查。",
                        "TaskTemplateConfigPlugin_15",
                        "fi-bcm-formplugin", new Object[0]));
                break;
            }
        }
        return isRepeat;
    }


    /**
     * 验证当前活动绑定的模板绑定的阶段与当前选择的阶段一致
     *
     * @param act                当前活动
     * @param currentActTplList  当前活动下绑定的模板
     */
    private boolean checkTemplateIsRightStage(TaskTemplateActModel act,
                                              List<TaskTemplateActTplEntry> currentActTplList) {
        // Only report activities with a stage above 0 and at least one binding are checked; all
        // others pass.
        if (act.isReport()) {
            if (act.getStageId() <= 0 ||
                    currentActTplList == null || currentActTplList.isEmpty()) {
                return true;
            }
            QFilter filter = new QFilter("model", "=", this.getModelId());
            filter.and("stage", "=", act.getStageId());
            // Distribution stage rows for this model and stage list the template ids that belong
            // to the stage.
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_distributionstage",
                    "id,template.id,templatenum", filter.toArray());

            Set<Long> tmpIdSet = doc.stream().map(r -> r.getLong("template.id")).collect(Collectors.toSet());
            for (TaskTemplateActTplEntry actTplEntry : currentActTplList) {
                // Every bound template must be in that set. For example, the stage lists {10, 11},
                // so a binding to 12 fails, and the tip names the activity and the template
                // number.
                if (!tmpIdSet.contains(actTplEntry.getTemplateid())) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString(
                            "任务活动%1$s绑定的阶段与模板%2$s不匹配，请重新选择。",
                            "TaskTemplateConfigPlugin_18", "fi-bcm-formplugin", new Object[0]),
                            act.getActNameString(), actTplEntry.getTemplatenumber()));
                    return false;
                }
            }
        }
        return true;
    }

    private Map<Long, Set<Long>> getAllTemplateByReportSubmit() {
        // The result is held in ThreadCache under a fixed key, so the many isRepeatTemplate calls
        // made while checking each activity on one save reuse one computation.
        return ThreadCache.get("getAllTemplateByReportSubmit", () -> {
            List<TaskTemplateActModel> list = getTaskTemplateModel().getTaskTemplateAct();

            // Only activities of type Report with the ReportSubmit operation are collected.
            List<TaskTemplateActModel> reportSubmitAct = list.stream().filter(e -> e.getActType() == TaskActivityTypeEnum.Report
                            && e.getRelevantop() == TaskRelaOperEnum.ReportSubmit)
                    .collect(Collectors.toList());

            Map<Long, Set<Long>> allTemplatesMap = new HashMap<>(reportSubmitAct.size());

            for (TaskTemplateActModel act : reportSubmitAct) {
                Set<Long> allTemplates = new HashSet<>(act.getTaskTemplateActTpl().size());
                Set<Long> tplByAct = act.getTaskTemplateActTpl().stream().map(e -> e.getTemplateid()).collect(Collectors.toSet());

                // Plain templates are added as they are. Cycle tables are expanded into the
                // templates they contain, and a null detail map adds nothing.
                if (!act.isCycletable()) {
                    allTemplates.addAll(tplByAct);
                } else {
                    Map<Long, Set<Long>> cycleMap = CycleTablesServiceHelper
                            .getTmplDisCycleTablesDetail(this.getModelId(), tplByAct);

                    if (null != cycleMap) {
                        allTemplates.addAll(
                                cycleMap.entrySet().stream().flatMap(e -> e.getValue().stream()).collect(Collectors.toSet())
                        );
                    }

                }
                allTemplatesMap.put(act.getId(), allTemplates);
            }
            return allTemplatesMap;
        });
    }

    /**
     * 启用、禁用
     */
    private void enable(String itemKey) {
        // The clicked key picks the direction, the stored status code ("1" or "0") and the log
        // entry.
        boolean isEnable = Objects.equals("btn_enable", itemKey);
        String updateEnable = isEnable ? "1" : "0";
        OpItemEnum opItemEnum = isEnable ? OpItemEnum.ENABLE : OpItemEnum.DISABLE;

        // 启用时检查是否存在相同组织的相同模板
        if (isEnable && TaskTemplateHelper.checkMergeTaskTemplateOrgRepeat(this.getTaskTemplateModel().getId(), this.getView())) {
            return;
        }

        List<Object> ids = Lists.newArrayList(new Object[]{this.getTaskTemplateModel().getId()});
        // Updates only this template's status; itemClick reloads the model afterwards so the page
        // reflects it.
        TaskTemplateHelper.updateStatus(ids, isEnable, updateEnable);
        String objNumber = this.getTaskTemplateModel().getNumber();
        OpNameMultiLangEnumBridge opName = OpNameMultiLangEnumBridge.genOpNameBridge(opItemEnum.getMultiLangEnumBridge(), opItemEnum.getCode());
        writeSuccessLog(opName, objNumber);

        // The success message puts the operation name into its placeholder, for example "Enable
        // succeeded".
        this.getView().showSuccessNotification(String.format(ResManager.loadKDString(
                "%s成功。", "TaskTemplateConfigPlugin_16",
                "fi-bcm-formplugin", new Object[0]), opName));
    }
}
