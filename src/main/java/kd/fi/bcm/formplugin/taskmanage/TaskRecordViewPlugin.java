/*
 * Shows an existing task record with its task template on one form whose template, activity,
 * condition and start-up fields are disabled at start. afterCreateNewData loads the record by the
 * taskRecordId custom parameter, then fills template data and the scenario, year and period
 * conditions from it. Both models are held in fields that act only as per-request memos: the
 * record model is restored from its serialized page-cache copy and must be cached again after each
 * change, and the template model is reloaded from the record's template id. Tab selection loads
 * the rest lazily: the start-up policy is read straight from the record table, and the
 * check-allocation tab builds activity tabs, filters report templates by version and scenario, and
 * recreates the distribution list rows for this page's group id, which are deleted again when the
 * form closes.
 */
package kd.fi.bcm.formplugin.taskmanage;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.util.ApplyEntityHelper;
import kd.fi.bcm.business.dimension.datalock.StageServiceHelper;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityTypeEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskRelaOperEnum;
import kd.fi.bcm.business.taskmanage.helper.TaskRecordServiceHelper;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModelActTplEntry;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModelFilterMemEntry;
import kd.fi.bcm.business.taskmanage.model.TaskRecordTplModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActTplEntry;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateDisdimEntry;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateScene;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskCardHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskCommonHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskOpenMenuHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 任务记录查看
 */
public class TaskRecordViewPlugin extends AbstractBaseListPlugin implements CellClickListener, TabSelectListener, TaskRecordCreateBase {

    /**
     * Key of the top tab control; its tab keys CHECK_ALLOCATION and START_UP_POLICY trigger the
     * lazy loads in tabSelected.
     */
    private static final String TAB_VIEW = "tabap";
    /**
     * Memo filled by getTaskTemplateModel from the template id held in the record model;
     * buildActivityPanel edits the template lists of its activities in place.
     */
    private TaskTemplateModel taskTemplateModel;
    /**
     * Set by loadTaskRecordModel or restored from the page cache by getTaskRecordModel; changes
     * last past this request only after cacheTaskRecordModel writes them back.
     */
    private TaskRecordModel taskRecordModel;
    private static final String CHECK_ALLOCATION = "checkallocation";
    private static final String START_UP_POLICY = "startuppolicy";
    private static final String ENTRYENTITY_ACT = "entryentity_act";
    private static final String ENTRYENTITY_ACTID = "entryentity_actid";
    private static final String ENTRYENTITY_ACTNAME = "entryentity_actname";
    private static final String ENTRYENTITY_TPL = "entryentity_tpl";
    /**
     * Page-cache key of the activity whose details are shown; getActivityId reads it as 0 when
     * nothing is stored.
     */
    private static final String KEY_ACTIVITY_ID = "KEY_ACTIVITY_ID";
    /**
     * 报表模板分配
     */
    private static final String BTN_REPORTTEMPLATE_PLAN = "tpldisflex";

    /**
     * 模板分配
     */
    private static final String TABLE_TEMPLATE_FLEX = "tabletemplateflex";

    /**
     * 模板编码
     */
    private static final String TEMPLATENUMBER = "templatenumber";

    /**
     * 模板名称
     */
    private static final String TEMPLATENAME = "templatename";

    /**
     * 类型
     */
    private static final String TYPE = "type";

    /**
     * 情景
     */
    private static final String SCENE = "scene";

    /**
     * 备注
     */
    private static final String REMARK = "remark";

    /**
     * 分配维度
     */
    private static final String DISDIMENSIONITEM = "disdimensionitem";

    /**
     * 模板详情面板
     */
    private static final String SETTINGPANEL = "settingpanel";

    /**
     * 活动名称
     */
    private static final String ACTNAME = "actname";

    /**
     * 说明
     */
    private static final String DESCRIPTION = "description";

    /**
     * 活动类型
     */
    private static final String ACTTYPE = "acttype";

    /**
     * 允许下级填报明细
     */
    private static final String ISAPPLYDETAIL = "isapplydetail";

    /**
     * 允许批量填报
     */
    private static final String ISAPPLYMERGE = "isapplymerge";

    /**
     * 上一活动完成后执行
     */
    private static final String ISDEPENDLAST = "isdependlast";

    /**
     * 关联操作
     */
    private static final String RELEVANTOP = "relevantop";

    /**
     * 关联操作分配弹性域
     */
    private static final String RELEVANTOP_FLEX = "relevantopflex";

    /**
     * 参数锁定
     */
    private static final String PARAMLOCK = "paramlock";

    /**
     * 允许消息通知
     */
    private static final String ISNOTICE = "isnotice";

    /**
     * 消息分配方式
     */
    private static final String NOTICEDISMODE = "noticedismode";

    /**
     * 消息渠道
     */
    private static final String MESSAGECHANNEL = "messagechannel";

    /**
     * 消息内容
     */
    private static final String NOTICECONTENT = "noticecontent";

    /**
     * 消息用户
     */
    private static final String MSGUSER = "msguser";

    /**
     * 消息用户组
     */
    private static final String MSGUSERGROUP = "msgusergroup";

    /**
     * 报表模板
     */
    private static final String BTN_REPORTTEMPLATE = "btn_reporttemplate";

    /**
     * 年
     */
    private static final String YEAR = "year";

    /**
     * 期间
     */
    private static final String PERIOD = "period";

    /**
     * 情景
     */
    private static final String SCENARIO = "scenario";

    /**
     * 校验模板
     */
    private static final String TAB_CHECKTPL = "checktpltab";

    /**
     * 活动下拉
     */
    private static final String COMBO_ACTIVITY = "activitylist";

    /**
     * 列表
     */
    private static final String BILL_LIST_AP_ENTITY = "billlistapentity";

    /**
     * 初始化活动tab标志
     */
    private static final String INIT_ACTIVITY_FLAG = "INIT_ACTIVITY_FLAG";

    /**
     * Assigned only in buildActivityPanel, which also writes it to the page cache.
     */
    private TaskActivityTabManager taskActivityTabManager;

    /// 模板详情-添加模板
    private static final String BTN_ADD_TPL = "addtpl";

    /// 模板详情-删除模板
    private static final String BTN_DELETE_TPL = "deletetpl";

    /**
     * 缓存task template过滤维度映射
     */
    private static final String CACHE_TASK_TPL_FILTER_DIM_MAP = "filterDimMap";

    /**
     * 缓存任务记录对象
     */
    private static final String CACHE_TASK_RECORD_MODEL_KEY = "taskRecordModel";

    /// 启动策略

    /**
     * 开始时间
     */
    private static final String BEGINTIME = "begintime";

    /**
     * 结束时间
     */
    private static final String ENDTIME = "endtime";

    /**
     * 启动策略-消息渠道
     */
    private static final String CHANNEL = "channel";

    /**
     * 消息通知
     */
    private static final String NOTICESWITCH = "noticeswitch";

    /**
     * 消息内容
     */
    private static final String TASKNOTICECONTENT = "tasknoticecontent";

    private static final String PERMCLASS = "permclass";

    private static final String STARTMODE = "startmode";

    private static final String FORCECLOSE = "forceclose";

    /**
     * Four field groups that initialize disables together; refreshActBaseInfo may later re-enable
     * a few notice fields per activity.
     */
    private static final String[] TEMPLATE_BASIC_DATA = {TEMPLATENUMBER, TEMPLATENAME, TYPE, DISDIMENSIONITEM, SCENE, REMARK};

    private static final String[] TEMPLATE_ACTIVITY_DETAIL =
            {ACTNAME, DESCRIPTION, ACTTYPE, ISAPPLYDETAIL, ISAPPLYMERGE, ISDEPENDLAST, RELEVANTOP, PARAMLOCK,
                    ISNOTICE, NOTICEDISMODE, MESSAGECHANNEL, MSGUSER, MSGUSERGROUP, NOTICECONTENT};

    private static final String[] TASK_CONDITION_CONTENT = {YEAR, PERIOD, SCENARIO};

    private static final String[] START_UP_POLICY_CONTENT =
            {STARTMODE, BEGINTIME, FORCECLOSE, ENDTIME, NOTICESWITCH, CHANNEL, TASKNOTICECONTENT, PERMCLASS};

    /**
     * Stage field, shown only for a report activity when a stage exists for the template's
     * scenarios.
     */
    private static final String STAGE_ID = "stage";

    /**
     * Runs for each request, so all four groups start disabled before any data is bound.
     */
    @Override
    public void initialize() {
        super.initialize();
        getView().setEnable(false, TEMPLATE_BASIC_DATA);
        getView().setEnable(false, TEMPLATE_ACTIVITY_DETAIL);
        getView().setEnable(false, TASK_CONDITION_CONTENT);
        getView().setEnable(false, START_UP_POLICY_CONTENT);
    }


    /**
     * The top tab and the check-template tab share one handler, tabSelected, which tells them
     * apart by tab key; activity grid clicks go to cellClick and the report-template button to
     * click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab topTab = this.getControl(TAB_VIEW);
        topTab.addTabSelectListener(this);
        EntryGrid actEntry = this.getControl(ENTRYENTITY_ACT);
        actEntry.addCellClickListener(this);
        Tab checkTplTab = this.getControl(TAB_CHECKTPL);
        checkTplTab.addTabSelectListener(this);

        this.addClickListeners(BTN_REPORTTEMPLATE);
    }

    /**
     * The order matters: loadTaskRecordModel must come first, because loadTaskTemplateData reaches
     * the template through the record model and loadTaskConditionData reads the taskRecordModel
     * field directly.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 加载任务记录
        loadTaskRecordModel();

        // The model id comes from the opener's custom parameter and is kept in the page cache as a
        // string for later requests.
        Long modelId = (Long)this.getFormCustomParam("KEY_MODEL_ID");
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        this.getPageCache().put("PAGE_FORMM_ID", "bcm_viewtaskrecord");
        this.setValue("model", modelId);

        loadTaskTemplateData();

        // 加载任务条件
        loadTaskConditionData();
    }

    /**
     * Points the list at this page's group id before buildActivityPanel, which on its first run
     * deletes and recreates that group's distribution rows.
     */
    private void loadCheckAllocationData() {
        // 刷新列表
        refreshDisList(this.gainGroupId());

        // 创建活动tab
        buildActivityPanel();
    }

    /**
     * Filter-dimension fields are checked before the switch and return early, so such a key never
     * reaches the activity combo case.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String keyName = e.getProperty().getName();

        // 过滤维度缓存
        if (getFilterDimMapFromCache().containsKey(keyName)) {
            updateTaskRecordModelFilterDimMember(keyName);
            return;
        }

        switch (keyName) {
            case COMBO_ACTIVITY:// 切换活动
                // Combo values are strings; the new activity id is cached, a refresh flag is set
                // for the template distribution sub-page, and the list is re-filtered.
                setCurrentActivityId(this.getPageCache(), (String)e.getChangeSet()[0].getNewValue());
                refreshTemplateDistributionPage(true);
                refreshDisList(this.gainGroupId());
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the grid selection on row 0 after binding when there is at least one activity.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 选中第一条
        if (this.getModel().getEntryRowCount(ENTRYENTITY_ACT) > 0) {
            ((EntryGrid)this.getControl(ENTRYENTITY_ACT)).selectRows(0);
        }
    }

    /**
     * Precondition: key is in the cached filter-dimension map, which propertyChanged checks first.
     * Each record filter entry whose dimension id equals the pair's first value gets the field's
     * selected member id, or 0 when the field is cleared; for example, clearing a field mapped to
     * dimension 7 sets every entry of dimension 7 to member 0.
     */
    private void updateTaskRecordModelFilterDimMember(String key) {
        LinkedHashMap<String, Pair<Long, String>> filterDimMap = getFilterDimMapFromCache();
        Pair<Long, String> dimPair = filterDimMap.get(key);
        List<TaskRecordModelFilterMemEntry> taskRecordModelFilterMemEntry = this.getTaskRecordModel().getTaskRecordModelFilterMemEntry();
        for (TaskRecordModelFilterMemEntry entry : taskRecordModelFilterMemEntry) {
            if (Objects.equals(entry.getDimensionId(), dimPair.p1)) {
                DynamicObject value = (DynamicObject)this.getValue(key);
                entry.setMemberId(value == null ? 0L : value.getLong("id"));
            }
        }

        // The updated model is cached and the init flag removed, so the next check-allocation
        // selection rebuilds the activity panel with the new member.
        cacheTaskRecordModel(this.getTaskRecordModel());
        this.getPageCache().remove(INIT_ACTIVITY_FLAG);
    }

    /**
     * Returns the memo if set, else the page-cache copy, else a new empty model; the new model is
     * not cached here.
     */
    private TaskRecordModel getTaskRecordModel() {
        if (null != this.taskRecordModel) {
            return this.taskRecordModel;
        }
        String serial = this.getPageCache().get(CACHE_TASK_RECORD_MODEL_KEY);
        if (StringUtils.isNotEmpty(serial)) {
            this.taskRecordModel = (TaskRecordModel)deSerializedBytes(serial);
        } else {
            this.taskRecordModel = new TaskRecordModel();
        }
        return this.taskRecordModel;
    }

    private void cacheTaskRecordModel(TaskRecordModel taskRecordModel) {
        this.getPageCache().put(CACHE_TASK_RECORD_MODEL_KEY, toByteSerialized(taskRecordModel));
    }

    /**
     * Deserializes a fresh map on each call; with no cached entry it returns an empty map, so no
     * field is treated as a filter dimension.
     */
    private LinkedHashMap<String, Pair<Long, String>> getFilterDimMapFromCache() {
        String serialStr = this.getPageCache().get(CACHE_TASK_TPL_FILTER_DIM_MAP);
        if (StringUtils.isNotEmpty(serialStr)) {
            return (LinkedHashMap<String, Pair<Long, String>>)ObjectSerialUtil.deSerializedBytes(serialStr);
        }
        return new LinkedHashMap<>();
    }

    /**
     * Replaces any previous list filter with a single condition on the group id; an empty group id
     * uses a condition no row can meet ("1" = 0), so the list shows nothing.
     */
    private void refreshDisList(String groupId) {

        BillList billList = this.getControl(BILL_LIST_AP_ENTITY);
        FilterParameter filterParameter = new FilterParameter();
        filterParameter.getQFilters().clear();
        QFilter qFilter;
        if (StringUtils.isNotEmpty(groupId)) {
            qFilter = new QFilter("groupid", "=", groupId);
        } else {
            qFilter = new QFilter("1", "=", 0);
        }
        filterParameter.getQFilters().add(qFilter);
        billList.setQueryFilterParameter(filterParameter);
        billList.clearSelection();
        // Column captions are set before the refresh so the reloaded list shows dimension names.
        setColumnDimName();
        billList.refresh();
        this.getView().setVisible(true, BILL_LIST_AP_ENTITY);
    }

    /**
     * Each step calls getTaskTemplateModel, which loads the template once and then returns the
     * memo.
     */
    private void loadTaskTemplateData() {
        initTemplateName(getTaskTemplateModel());
        initActivityList(getTaskTemplateModel());
        initBasicData(getTaskTemplateModel());
        initComboItem();
    }

    /**
     * Only the Scenario, Year and Period dimensions are shown; entries of other dimensions are
     * skipped. Each member id is looked up in the model's member cache and the found node's id is
     * set on the matching field.
     */
    private void loadTaskConditionData() {

        List<TaskRecordModelFilterMemEntry> taskRecordModelFilterMemEntryList = taskRecordModel.getTaskRecordModelFilterMemEntry();
        for (TaskRecordModelFilterMemEntry taskRecordModelFilterMemEntry : taskRecordModelFilterMemEntryList) {
            String dimensionNumber = taskRecordModelFilterMemEntry.getDimensionNumber();
            long modelId = getModelId();
            Long memberId = taskRecordModelFilterMemEntry.getMemberId();
            switch (dimensionNumber) {
                case "Scenario":
                    this.setValue(SCENARIO, MemberReader.findScenaMemberById(modelId, memberId).getId());
                    break;
                case "Year":
                    this.setValue(YEAR, MemberReader.findFyMemberById(modelId, memberId).getId());
                    break;
                case "Period":
                    this.setValue(PERIOD, MemberReader.findPeriodMemberById(modelId, memberId).getId());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs on every selection of the start-up policy tab and reads one record row by id; with no
     * matching row the fields keep their values.
     */
    private void loadStartUpPolicyData() {

        Long taskRecordId = (Long)getFormCustomParam("taskRecordId");
        String findTemplateIdSql = "select fisnotice,fnoticecontent,fbegintime,fendtime,fmessagechannel,fstartmode,"
                + "fisforceclose from t_bcm_taskrecord where fid = ?";
        // Type code -5 is java.sql.Types.BIGINT, matching the Long record id.
        DB.query(BCMConstant.DBROUTE, findTemplateIdSql, new SqlParameter[] {new SqlParameter(":fid", -5, taskRecordId)},
                (resultSet) -> {
                    if (resultSet.next()) {
                        this.setValue(NOTICESWITCH, resultSet.getInt("fisnotice"));
                        this.setValue(TASKNOTICECONTENT, resultSet.getString("fnoticecontent"));
                        this.setValue(BEGINTIME, resultSet.getString("fbegintime"));
                        this.setValue(ENDTIME, resultSet.getString("fendtime"));
                        this.setValue(CHANNEL, resultSet.getString("fmessagechannel"));
                        this.setValue(STARTMODE, resultSet.getInt("fstartmode"));
                        this.setValue(FORCECLOSE, resultSet.getInt("fisforceclose"));
                    }
                    return null;
                });

        // The permission class comes from the record model's generated object, not from the query
        // above.
        DynamicObject taskRecordDyna = this.getTaskRecordModel().genDynamicObject();
        this.setValue(PERMCLASS, taskRecordDyna.getLong(PERMCLASS));
    }

    /**
     * Report tasks get only the report subset of activity types; the list capacity is sized for
     * all types either way.
     */
    private void initComboItem() {

        List<ComboItem> list = new ArrayList<>(TaskActivityTypeEnum.values().length);
        List<TaskActivityTypeEnum> enumList = isRPT() ? TaskActivityTypeEnum.getRptEnum() : Arrays.asList(TaskActivityTypeEnum.values());
        for (TaskActivityTypeEnum type : enumList) {
            list.add(new ComboItem(new LocaleString(type.getName()), type.getType()));
        }
        ((ComboEdit)this.getControl(ACTTYPE)).setComboItems(list);
    }

    /**
     * Scene and distribution dimension text are derived from the template's lists rather than
     * taken as stored values.
     */
    private void initBasicData(TaskTemplateModel taskTemplateModel) {
        this.setValue(REMARK, taskTemplateModel.getRemarkObj());
        this.setValue(TEMPLATENUMBER, taskTemplateModel.getNumber());
        this.setValue(TEMPLATENAME, taskTemplateModel.getNameObj());
        this.setValue(TYPE, taskTemplateModel.getType().getCode());
        loadScene();
        loadDisDimension();
    }

    /**
     * Builds a scope on the Entity dimension from the template's distribution entries and shows it
     * as text through ApplyEntityHelper.
     */
    private void loadDisDimension() {

        List<TaskTemplateDisdimEntry> taskTemplateDisdimList = getTaskTemplateModel().getTaskTemplateDisdim();
        StringBuilder stringBuilder = new StringBuilder();
        SchemeContext schemeContext = SchemeContext.getInstanceThreadCahce(getModelId());
        DimensionScope dimensionScope =
                new DimensionScope(Long.toString(getModelId()), schemeContext.getDimensionByNumber("Entity"));
        for (TaskTemplateDisdimEntry taskTemplateDisdimEntry : taskTemplateDisdimList) {
            // An entry without a valid member id is custom and adds its property value instead of
            // a member id.
            boolean isCustom = !LongUtil.isvalidLong(taskTemplateDisdimEntry.getMemberid());
            // A range of 0 is replaced by 10 before it is added to the scope.
            dimensionScope.addDimeMemRange(isCustom ? taskTemplateDisdimEntry.getPropertyvalue() : taskTemplateDisdimEntry.getMemberid(),
                    taskTemplateDisdimEntry.getRange() == 0 ? 10 : taskTemplateDisdimEntry.getRange(),
                    taskTemplateDisdimEntry.getApply());
        }
        List<Map<String, String>> selectOrgItem = dimensionScope.getdimMembers();
        DimensionScope applyEntityScope = ApplyEntityHelper.getApplyEntityScopeForString(getModelId(), selectOrgItem);
        this.setValue(DISDIMENSIONITEM, applyEntityScope.getApplyString());
    }

    /**
     * Joins the names of the template's scenarios found in the model with ";" and skips ids not
     * found; for scenes A and B the text is "A;B" after the trailing separator is removed.
     */
    private void loadScene() {

        List<TaskTemplateScene> taskTemplateSceneList = getTaskTemplateModel().getTaskTemplateScene();
        StringBuilder sb = new StringBuilder();
        for (TaskTemplateScene taskTemplateScene : taskTemplateSceneList) {
            IDNumberTreeNode scenaMemberById =
                    MemberReader.findScenaMemberById(getModelId(), taskTemplateScene.getBasedataid());
            if (IDNumberTreeNode.NotFoundTreeNode != scenaMemberById) {
                sb.append(scenaMemberById.getName()).append(";");
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        this.setValue(SCENE, sb.toString());
    }

    /**
     * The label shows number and name joined by "_", for example "T01_Monthly".
     */
    private void initTemplateName(TaskTemplateModel taskTemplateModel) {
        String templateView = taskTemplateModel.getNumber() + "_" + taskTemplateModel.getName();
        ((Label)this.getControl("templateview")).setText(templateView);
    }

    /**
     * Loads the template by the id held in the record model and stores a serialized copy in the
     * page cache under CACHE_TASK_TPL_MODEL.
     */
    private TaskTemplateModel getTaskTemplateModel() {
        if (taskTemplateModel != null) {
            return taskTemplateModel;
        }
        taskTemplateModel = TaskTemplateModel.dynToModel(getTaskRecordModel().getTaskTemplateModel().getId());
        this.getPageCache().put("CACHE_TASK_TPL_MODEL", toByteSerialized(taskTemplateModel));
        return taskTemplateModel;
    }

    /**
     * The current row is read before the entries are deleted, so the same activity position stays
     * selected after a reload. An index past the end of the new list falls back to the first
     * activity, as does no selected row (-1, an empty grid). Example: row 3 with two activities gives row 0.
     */
    private void initActivityList(TaskTemplateModel taskTemplate) {
        int currRow = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY_ACT);
        this.getModel().deleteEntryData(ENTRYENTITY_ACT);

        List<TaskTemplateActModel> list = taskTemplate.getTaskTemplateAct();
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        // One row per activity is created first, then filled by index, so the grid order follows
        // the template's activity order.
        this.getModel().batchCreateNewEntryRow(ENTRYENTITY_ACT, list.size());

        for (int i = 0; i < list.size(); i++) {
            TaskTemplateActModel act = list.get(i);
            setActEntry(i, act.getId(), act.getActName());
        }
        currRow = currRow >= 0 && currRow < list.size() ? currRow : 0;
        // 刷新第一条数据
        refreshActBaseInfo(list.get(currRow), currRow);
    }

    /**
     * A null activity leaves the panel as it is. A row of 0 or more also clicks that grid cell to
     * keep the grid in step; cellClickByAct passes -1 because its row is already current.
     */
    private void refreshActBaseInfo(TaskTemplateActModel act, int row) {
        if (null == act) {
            return;
        }
        if (row >= 0) {
            ((EntryGrid)this.getControl(ENTRYENTITY_ACT)).clickCell("1", row);
        }
        // Caches the shown activity id, which getActivityModel and openReportTemplate read later.
        this.getPageCache().put(KEY_ACTIVITY_ID, String.valueOf(act.getId()));
        // 开始初始化
        this.getModel().beginInit();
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
        // A stage id of 0 means no stage and clears the field.
        this.setValue(STAGE_ID, act.getStageId() == 0L ? null : act.getStageId());
        setMsguserEnable(act);
        this.getModel().endInit();
        getView().updateView(SETTINGPANEL);
        // 报表模板
        this.getView().setVisible(act.isReport(), BTN_REPORTTEMPLATE_PLAN, TABLE_TEMPLATE_FLEX);
        boolean isShowStage = false;
        if (act.isReport()) {
            TaskTemplateModel taskTemplate = this.getTaskTemplateModel();
            long modelId = taskTemplate.getModelId();
            List<Long> sceneIds = taskTemplate.getTaskTemplateScene().stream().map(r -> r.getBasedataid())
                    .collect(Collectors.toList());
            // Stages are looked up for the template's model and all its scenario ids; a non-report
            // activity hides the stage field without a lookup.
            isShowStage = StageServiceHelper.isExistStage(modelId, sceneIds);
        }
        this.getView().setVisible(isShowStage, STAGE_ID);

        // When the template is not enabled, the notice mode and channel fields follow the
        // activity's notice flag.
        if (!isEnable()) {
            this.getView().setEnable(act.isNotice(), NOTICEDISMODE, MESSAGECHANNEL);
        }

        initComboItemRelevantop(act);
        initComboItemParamlock(act);
        initTemplateEntryEntity(act);
    }

    /**
     * An invalid id or a null name leaves that cell unset; a non-null name must be an
     * OrmLocaleValue.
     */
    private void setActEntry(int row, Long actId, Object actName) {
        if (LongUtil.isvalidLong(actId)) {
            this.getModel().setValue(ENTRYENTITY_ACTID, actId, row);
        }
        if (Objects.nonNull(actName)) {
            this.getModel().setValue(ENTRYENTITY_ACTNAME, ((OrmLocaleValue)actName).getLocaleValue(), row);
        }
    }

    /**
     * The user and user-group fields are enabled only when notices are on and the distribution
     * mode is ASSIGN, and only while the template is not enabled.
     */
    private void setMsguserEnable(TaskTemplateActModel act) {
        boolean enable = (act.isNotice() && act.getNoticedismode() == TaskTemplateModel.DismodeEnum.ASSIGN);

        if (!isEnable()) {
            this.getView().setEnable(enable, MSGUSER, MSGUSERGROUP);
        }
    }

    private boolean isEnable() {
        return getTaskTemplateModel().isEnable();
    }

    /**
     * Builds the related-operation choices for the activity type. In a report task a non-report
     * activity keeps only the NULL operation; for example, a report task with a non-report
     * activity whose type allows three operations is left with one, so the flex panel is hidden.
     */
    private void initComboItemRelevantop(TaskTemplateActModel act) {
        List<ComboItem> list = new ArrayList<>(TaskRelaOperEnum.values().length);

        List<TaskRelaOperEnum> operEnumList = TaskActivityTypeEnum.getRelaOper(act.getActType());
        boolean isReportTaskAndNotReportAct = this.isReportTask() && act.getActType() != TaskActivityTypeEnum.Report;
        operEnumList.removeIf(e -> isReportTaskAndNotReportAct && e != TaskRelaOperEnum.NULL);

        for (TaskRelaOperEnum type : operEnumList) {
            list.add(new ComboItem(new LocaleString(type.getName()), type.getCode()));
        }
        ((ComboEdit)this.getControl(RELEVANTOP)).setComboItems(list);

        // 至少两种操作才显示弹性域
        this.getView().setVisible(operEnumList.size() > 1, RELEVANTOP_FLEX);
    }

    /**
     * The parameter-lock choices come from the activity type's entry in
     * TaskOpenMenuHelper.pageF7Map; a type with no entry gets an empty list. Each parameter is
     * labelled with its dimension title for this model.
     */
    private void initComboItemParamlock(TaskTemplateActModel act) {
        Pair<List<String>, String> pair = TaskOpenMenuHelper.pageF7Map.get(act.getActType());
        List<ComboItem> list;
        if (null == pair) {
            list = Collections.emptyList();
        } else {
            list = new ArrayList<>(pair.p1.size());
            Long modelId = this.getModelId();
            for (String param : pair.p1) {
                list.add(new ComboItem(new LocaleString(TaskCardHelper.getDimTitle(modelId, param)), param));
            }
        }
        ((MulComboEdit)this.getControl(PARAMLOCK)).setComboItems(list);
    }

    /**
     * Rebuilds the template grid for report activities and empties it otherwise.
     */
    private void initTemplateEntryEntity(TaskTemplateActModel act) {
        if (act.isReport()) {
            List<TaskTemplateActTplEntry> taskTemplateList = act.getTaskTemplateActTpl();
            // 清空分录
            this.getModel().deleteEntryData(ENTRYENTITY_TPL);
            if (!taskTemplateList.isEmpty()) {

                // The whole list is read from the cycle-table entity only if every entry is a
                // cycle table; a mix is read from the report template entity.
                boolean isCycleTable = taskTemplateList.stream().allMatch(TaskTemplateActTplEntry::isCycletable);

                Set<Long> templateIds = taskTemplateList.stream().map(TaskTemplateActTplEntry::getTemplateid).collect(Collectors.toSet());

                QFilter filter = new QFilter("id", "in", templateIds);
                DynamicObjectCollection templates = QueryServiceHelper.query(
                        isCycleTable ? "bcm_cycletable" : "bcm_templateentity",
                        "id,number,name,creator,createtime", filter.toArray());
                Map<Long, DynamicObject> dataMap = templates.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
                // One row is created per entry, but a row is filled only when its template was
                // found; with three entries and two found templates, one row stays blank.
                this.getModel().batchCreateNewEntryRow(ENTRYENTITY_TPL, taskTemplateList.size());

                // Every row gets the same type label, chosen by the same all-cycle-table test.
                String type = isCycleTable
                        ? ResManager.loadKDString("套表", "TaskTemplateConfigPlugin_20", "fi-bcm-formplugin")
                        : ResManager.loadKDString("报表", "TaskTemplateConfigPlugin_21", "fi-bcm-formplugin");
                for (int i = 0; i < taskTemplateList.size(); i++) {
                    TaskTemplateActTplEntry item = taskTemplateList.get(i);
                    Long templateId = item.getTemplateid();
                    DynamicObject template = dataMap.get(templateId);
                    if (template != null) {
                        this.getModel().setValue("type", type, i);
                        this.getModel().setValue("tabletplnumber", item.getTemplatenumber(), i);
                        this.getModel().setValue("tabletplname", template.getString("name"), i);
                        this.getModel().setValue("creator", template.getLong("creator"), i);
                        this.getModel().setValue("createtime", template.getDate("createtime"), i);
                    }
                }
            }
        } else {
            this.getModel().deleteEntryData(ENTRYENTITY_TPL);
        }
    }

    private boolean isReportTask() {
        return getTaskTemplateModel().isReportTask();
    }

    /**
     * Only clicks on the activity grid are handled; other grids are ignored.
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        if (cellClickEvent.getSource() instanceof EntryGrid) {
            String eKey = ((EntryGrid)cellClickEvent.getSource()).getKey();
            switch (eKey) {
                case ENTRYENTITY_ACT:
                    cellClickByAct();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
    }

    /**
     * Reads the activity id stored in the current row and shows that activity; an id with no
     * matching activity gives null, which leaves the panel unchanged.
     */
    private void cellClickByAct() {
        int row = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY_ACT);
        DynamicObject rowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY_ACT, row);
        Long activityId = rowEntity.getLong(ENTRYENTITY_ACTID);
        refreshActBaseInfo(getActivityModel(activityId), -1);
    }

    /**
     * Returns null for an id LongUtil treats as invalid or for one not found in the template's
     * activities; the first match wins.
     */
    private TaskTemplateActModel getActivityModel(Long activityId) {
        if (!LongUtil.isvalidLong(activityId)) {
            return null;
        }
        List<TaskTemplateActModel> list = getTaskTemplateModel().getTaskTemplateAct();
        return list.stream().filter(e -> Objects.equals(activityId, e.getId())).findFirst().orElseGet(() -> null);
    }

    private TaskTemplateActModel getActivityModel() {
        return getActivityModel(getActivityId());
    }

    /**
     * Returns 0L when no activity id is cached.
     */
    private Long getActivityId() {
        String serial = this.getPageCache().get(KEY_ACTIVITY_ID);
        return StringUtils.isNotEmpty(serial) ? Long.parseLong(serial) : 0L;
    }

    /**
     * The start-up policy is re-read on every selection, while the check-allocation data is
     * rebuilt only when the init flag is absent.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {

        String currentTab = tabSelectEvent.getTabKey();
        switch (currentTab) {
            // 校验模板
            case CHECK_ALLOCATION:
                loadCheckAllocationData();
                break;
            case START_UP_POLICY:
                loadStartUpPolicyData();
                break;
            default:
                break;
        }
    }

    /**
     * Builds the per-activity tab info, the record's template entries, the distribution list rows
     * and the activity combo for report activities only.
     */
    private void buildActivityPanel() {
        // 初始化过的不再初始化
        if (null != this.getPageCache().get(INIT_ACTIVITY_FLAG)) {
            return;
        }
        TaskRecordModel taskRecordModel = getTaskRecordModel();
        // 新增时,分录没有数据
        if (isNew()) {
            taskRecordModel.getTaskRecordModelActTplEntry().clear();
        }
        TaskTemplateModel taskTemplateModel = getTaskTemplateModel();
        List<TaskTemplateActModel> taskTemplateAct = taskTemplateModel.getTaskTemplateAct();

        List<TaskTemplateActModel> reportActivity =
                taskTemplateAct.stream().filter(r -> r.isReport()).collect(Collectors.toList());
        // 版本化过滤后的报表模板
        Map<Long /* 源模板id */, Long /* 版本化模板id */> allSource2Right = filterTemplateByVersioned(reportActivity);
        // 按情景值过滤套表模板
        Set<Long> allCycleIdsByScenario = filterCycleByScenario(reportActivity);

        // 按活动展示tab
        taskActivityTabManager = new TaskActivityTabManager();
        for (TaskTemplateActModel actModel : reportActivity) {
            long actId = actModel.getId();
            String tabKey = actId + "";
            String actName = ((OrmLocaleValue)actModel.getActName()).getLocaleValue();

            List<TaskTemplateActTplEntry> taskTemplateActTpl = actModel.getTaskTemplateActTpl();
            // Whether an activity uses cycle tables is taken from its first template entry; an
            // activity without entries counts as non-cycle.
            boolean isCycleTable =
                    CollectionUtils.isNotEmpty(taskTemplateActTpl) ? taskTemplateActTpl.get(0).isCycletable() : false;

            // 重新赋值为版本化的模板id
            if (!isCycleTable) {
                // This edits the activity's list in the memoized template model: entries with no
                // surviving versioned id are dropped, and the rest are re-pointed to it. Example:
                // source 100 maps to version 105; if 105 fails the scenario filter, 100 is
                // removed.
                taskTemplateActTpl.removeIf(e -> !allSource2Right.containsKey(e.getTemplateid()));
                taskTemplateActTpl.forEach(e -> e.setTemplateid(allSource2Right.get(e.getTemplateid())));
            } else {
                // Cycle-table entries are kept only if the scenario filter returned their id; ids
                // are not remapped.
                taskTemplateActTpl.removeIf(e -> !allCycleIdsByScenario.contains(e.getTemplateid()));
            }

            List<Long> reportTplIdList =
                    taskTemplateActTpl.stream().map(r -> r.getTemplateid()).collect(Collectors.toList());
            List<String> reportTplNumberList =
                    taskTemplateActTpl.stream().map(r -> r.getTemplatenumber()).collect(Collectors.toList());
            TaskActivityTabInfo info =
                    taskActivityTabManager.addActivityTabInfo(tabKey, actName, actId, reportTplIdList, reportTplNumberList);
            info.setCycleTable(isCycleTable);
            info.setApplyDetail(actModel.isApplydetail());
            info.setApplyUnit(actModel.isApplymerge());

            // 设置例外模板
            List<TaskRecordTplModel> taskRecordExceptionTpl =
                    TaskRecordServiceHelper.getTaskRecordExceptionTpl(getModelId(), actModel.getId());
            info.setExceptiontpl(taskRecordExceptionTpl);

            // 如果是新增状态,需要把活动分录中模板信息维护到回写表中
            if (isNew()) {
                reportTplIdList.stream().forEach(e -> getTaskRecordModel().getTaskRecordModelActTplEntry()
                        .add(createRecordModelActTplEntry(actId, e, isCycleTable)));
            }
        }

        // The tab manager, the updated record model and the init flag are cached together so later
        // requests see one consistent state.
        cacheTaskActivityTabManager(taskActivityTabManager);
        cacheTaskRecordModel(getTaskRecordModel());
        this.getPageCache().put(INIT_ACTIVITY_FLAG, "true");

        // 没有报表活动时禁用按钮
        if (CollectionUtils.isEmpty(reportActivity)) {
            this.getView().setEnable(false, BTN_ADD_TPL, BTN_DELETE_TPL);
        } else {
            this.getView().setEnable(true, BTN_ADD_TPL, BTN_DELETE_TPL);
        }

        // The group's old distribution rows are always deleted; new ones are created only when
        // there are report activities.
        TaskRecordServiceHelper.deleteDisList(this.gainGroupId());

        if (CollectionUtils.isNotEmpty(reportActivity)) {
            // Maps dimension id to member id from the record's filter entries; a repeated
            // dimension id makes Collectors.toMap throw IllegalStateException.
            Map<Long, Long> dimMemberMap = taskRecordModel.getTaskRecordModelFilterMemEntry().stream()
                    .collect(Collectors.toMap(e -> e.getDimensionId(), e -> e.getMemberId()));
            // A dimension absent from the filter entries yields a null id here.
            Long sceneId =
                    dimMemberMap.get(MemberReader.getDimensionIdByNum(getModelId(), SysDimensionEnum.Scenario.getNumber()));
            Long yearId = dimMemberMap.get(MemberReader.getDimensionIdByNum(getModelId(), SysDimensionEnum.Year.getNumber()));
            Long periodId =
                    dimMemberMap.get(MemberReader.getDimensionIdByNum(getModelId(), SysDimensionEnum.Period.getNumber()));
            TaskRecordServiceHelper.createDisList(getTaskTemplateModel(), this.gainGroupId(), sceneId, yearId, periodId);
        }

        buildComboActivity(reportActivity);
    }

    /**
     * Fills the activity combo from report activities and selects the first; an empty list gives
     * no items and a cleared value.
     */
    private void buildComboActivity(List<TaskTemplateActModel> reportActivity) {

        // 构建活动下拉
        ComboEdit edit = this.getControl(COMBO_ACTIVITY);
        List<ComboItem> items = new ArrayList<>(reportActivity.size());
        if (CollectionUtils.isEmpty(reportActivity)) {
            edit.setComboItems(items);
            this.setValue(COMBO_ACTIVITY, null);
            return;
        }
        for (TaskTemplateActModel act : reportActivity) {
            items.add(new ComboItem(new LocaleString(act.getActNameString()), String.valueOf(act.getId())));
        }
        edit.setComboItems(items);

        // 清空先
        this.setValue(COMBO_ACTIVITY, null);
        // 默认选中第一条
        this.setValue(COMBO_ACTIVITY, reportActivity.get(0).getId());
        // The current activity id is also cached directly, so it is available without waiting for
        // propertyChanged.
        setCurrentActivityId(this.getPageCache(), String.valueOf(reportActivity.get(0).getId()));
    }

    /**
     * 报表类型模板需要按版本化过滤
     * 
     * @param reportActivity
     * @return Map<Long /* 源模板id ,Long /* 版本化模板id >
     */
    private Map<Long, Long> filterTemplateByVersioned(List<TaskTemplateActModel> reportActivity) {
        // 情景值
        List<Long> pagememberSceneids = Lists.newArrayList(((DynamicObject)getValue(SCENARIO)).getLong("id"));
        // 年值
        Long yearId = ((DynamicObject)this.getValue(YEAR)).getLong("id");
        // 期间值
        Long periodId = ((DynamicObject)this.getValue(PERIOD)).getLong("id");

        // 所有报表模板id
        Set<Long> allTemplateIds = new HashSet<Long>(16);
        for (TaskTemplateActModel actModel : reportActivity) {
            List<TaskTemplateActTplEntry> taskTemplateActTpl = actModel.getTaskTemplateActTpl();
            boolean isCycleTable =
                    CollectionUtils.isNotEmpty(taskTemplateActTpl) ? taskTemplateActTpl.get(0).isCycletable() : false;
            if (!isCycleTable) {
                allTemplateIds.addAll(taskTemplateActTpl.stream().map(e -> e.getTemplateid()).collect(Collectors.toSet()));
            }
        }
        if (CollectionUtils.isEmpty(allTemplateIds)) {
            return Collections.emptyMap();
        }

        // 获取最右版本
        Map<Long, Long> allSource2Right = TemplateUtil.getRightTplIdByVersioned(getModelId(), yearId, periodId,
                allTemplateIds);

        // 情景过滤新版模板
        Set<Long> templateIdsByScene =
                TaskRecordServiceHelper.filterTemplateByScenario(getModelId(), pagememberSceneids, allSource2Right.values());

        // Entries are removed from the returned map itself; for example, {100→105, 200→201} with
        // only 201 in the scenario becomes {200→201}.
        allSource2Right.entrySet().removeIf(e -> !templateIdsByScene.contains(e.getValue()));
        return allSource2Right;
    }

    /**
     * 按情景值过滤套表模板
     * 
     * @param reportActivity
     *            活动实体
     * @return 情景下可用套表模板集合
     */
    private Set<Long> filterCycleByScenario(List<TaskTemplateActModel> reportActivity) {
        // 活动选中的情景值
        List<Long> pagememberSceneids = Lists.newArrayList(((DynamicObject)getValue(SCENARIO)).getLong("id"));

        // 所有套表模板id
        Set<Long> allCycleIds = new HashSet<>(16);
        for (TaskTemplateActModel actModel : reportActivity) {
            List<TaskTemplateActTplEntry> taskTemplateActTpl = actModel.getTaskTemplateActTpl();
            boolean isCycleTable =
                    CollectionUtils.isNotEmpty(taskTemplateActTpl) ? taskTemplateActTpl.get(0).isCycletable() : false;
            if (isCycleTable) {
                allCycleIds.addAll(taskTemplateActTpl.stream().map(e -> e.getTemplateid()).collect(Collectors.toSet()));
            }
        }
        if (CollectionUtils.isEmpty(allCycleIds)) {
            return Collections.emptySet();
        }

        // 按情景过滤套表
        DynamicObjectCollection dyns = TaskReportHelper.getCycleTableList(getModelId(),
                allCycleIds.stream().collect(Collectors.toList()), false, pagememberSceneids);

        return dyns.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * Stores the manager in this form's page cache through the shared helper.
     */
    private void cacheTaskActivityTabManager(TaskActivityTabManager taskActivityTabManager) {
        cacheTaskActivityTabManager(this.getPageCache(), taskActivityTabManager);
    }

    /**
     * Deletes the distribution rows created for this page's group id before the form closes.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        TaskRecordServiceHelper.deleteDisList(this.gainGroupId());
        super.beforeClosed(e);
    }

    /**
     * Add-new status is read from the show parameter, not from the record.
     */
    private boolean isNew() {
        OperationStatus status = getView().getFormShowParameter().getStatus();
        return status == OperationStatus.ADDNEW;
    }

    /**
     * Builds a record entry linking an activity to one template id and its cycle-table flag.
     */
    private TaskRecordModelActTplEntry createRecordModelActTplEntry(Long activityId, Long templateId, boolean isCycleTable) {
        TaskRecordModelActTplEntry subEntry = new TaskRecordModelActTplEntry(null);
        subEntry.setActivityId(activityId);
        subEntry.setTemplateId(templateId);
        subEntry.setCycleTable(isCycleTable);
        return subEntry;
    }

    /**
     * The taskRecordId custom parameter must be present, since unboxing a null into long throws
     * NullPointerException. The loaded model gets this form's model id and is cached at once.
     */
    private void loadTaskRecordModel() {
        long taskRecordModelId = (Long)this.getFormCustomParam("taskRecordId");
        this.taskRecordModel = TaskRecordModel.dynObjToTaskRecordModel(taskRecordModelId);
        this.taskRecordModel.setModelId(getModelId());
        cacheTaskRecordModel(this.taskRecordModel);
    }

    /**
     * Stores "true" or "false" as text under the sub-page refresh key.
     */
    private void refreshTemplateDistributionPage(boolean refresh) {
        this.getPageCache().put("SUB_PAGEID_TPLDIS_REFRESH_FLAG", String.valueOf(refresh));
    }

    /**
     * Limits the scenario F7 to the template's scenario ids, setting the filter both on the
     * control and in the event's custom filters.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String propName = beforeF7SelectEvent.getProperty().getName();
        if (Objects.equals(SCENARIO, propName)) {
            Set<Long> scenarioIds =
                    getTaskTemplateModel().getTaskTemplateScene().stream().map(e -> e.getBasedataid()).collect(Collectors.toSet());
            QFilter filter = new QFilter("id", "in", scenarioIds);
            ((BasedataEditSingleMemberF7)beforeF7SelectEvent.getSource()).setCustomFilter(filter);
            beforeF7SelectEvent.getCustomQFilters().add(filter);
        }
    }

    /**
     * 设置维度字段别名
     */
    private void setColumnDimName() {
        // Captions the scene column and the entity number and name columns with this model's
        // dimension names.
        TaskCommonHelper.setColumnDimName(this.getView(), getModelId(), SCENE, SCENARIO);
        TaskCommonHelper.setColumnDimNumAndName(this.getView(), getModelId(), new String[] {"disnumber", "disname"},
                "entity");
    }

    /**
     * Only the report-template button is handled; other keys fall through.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String eKey = ((Control)evt.getSource()).getKey();

        switch (eKey) {
            case BTN_REPORTTEMPLATE:
                openReportTemplate(eKey);
                break;
            default:
                break;
        }
    }

    /**
     * Uses the activity cached in the page cache; with none, a tip is shown and nothing opens.
     */
    private void openReportTemplate(String eKey) {

        List<Long> sceneIds = getTaskTemplateModel().getTaskTemplateScene().stream().map(e -> e.getBasedataid())
                .collect(Collectors.toList());

        TaskTemplateActModel act = getActivityModel();
        if (currentActNull(act)) {
            return;
        }

        List<TaskTemplateActTplEntry> tplList = act.getTaskTemplateActTpl();

        // Cycle-table activities resolve template numbers from their template ids through
        // TaskReportHelper; others take the numbers stored on their entries.
        List<String> templateNumbers = act.isCycletable() ? // 查询出模板号
                TaskReportHelper.getTemplateNumbersByCycletable(getModelId(),
                        tplList.stream().map(e -> e.getTemplateid()).collect(Collectors.toList()))
                : getTemplateNumbers();

        openReportTemplate(this, eKey, getModelId(), act.getStageId(), templateNumbers,
                sceneIds, act.isCycletable(), isEnable(), null);
    }

    /**
     * Opens the template F7 as a modal child of the given plugin's page, with its close callback
     * keyed by actionId; the readonly parameter gets what the caller passes, here isEnable().
     */
    private void openReportTemplate(AbstractFormPlugin plugin, String actionId, Long modelId, Long stageId,
                                    List<String> templateNumbers, List<Long> sceneIds, boolean iscycletable, boolean readonly,
                                    Map<String, Long> f7IdMap) {

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_tasktpl_acttplf7");
        formShowParameter.setCustomParam("KEY_MODEL_ID", modelId);
        formShowParameter.setCustomParam("rows", templateNumbers);
        formShowParameter.setCustomParam("pagememberids", sceneIds);
        formShowParameter.setCustomParam("iscycletable", iscycletable);
        formShowParameter.setCustomParam("readonly", readonly);
        formShowParameter.setCustomParam("ishideSearch", true);
        formShowParameter.setCustomParam("stageId", stageId);

        // f7IdMap is sent only when it is not null; the caller here always passes null.
        if (null != f7IdMap) {
            formShowParameter.setCustomParam("f7IdMap", f7IdMap);
        }
        formShowParameter.setParentPageId(plugin.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        formShowParameter.setCaption(ResManager.loadKDString("报表模板", "TaskCommonHelper_2", "fi-bcm-formplugin"));
        plugin.getView().showForm(formShowParameter);
    }

    /**
     * 判断当前活动是否为空
     * 
     * @param act
     * @return
     */
    private boolean currentActNull(TaskTemplateActModel act) {
        if (null == act) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先创建活动。", "TaskTemplateConfigPlugin_5", "fi-bcm-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * Returns the stored template numbers of the cached activity, or an empty list when no
     * activity is found.
     */
    private List<String> getTemplateNumbers() {
        TaskTemplateActModel act = getActivityModel();
        if (null == act) {
            return Collections.emptyList();
        }
        return act.getTaskTemplateActTpl().stream().map(e -> e.getTemplatenumber()).collect(Collectors.toList());
    }
}
