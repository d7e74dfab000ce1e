/*
 * Drives the edit form for an intelligent schedule plan: a header with number, name, model,
 * executor, period settings and a permission class, plus a card entry of ordered operations edited
 * in a modal dialog. When the form is bound, it takes a mutex lock keyed by the plan id, and it
 * releases that lock on close or page release. When the lock is held by someone else, the plan is
 * enabled, or the user lacks write permission, the editing panel is disabled. A linked
 * sch_schedule record is created or edited in a second modal, and its id, description and end time
 * come back through closedCallBack. Saving is validated beforehand; afterwards the schedule job's
 * run-as user and the permission class are written in one transaction.
 */
package kd.fi.bcm.formplugin.schedule;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DispatchStrategyEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.task.common.IntelligentScheduleConfigHelper;

/**
 * 智能化调度任务编辑单据
 *
 */
public class IntellSchedulePlugin extends AbstractBaseListPlugin {

    /**
     * Toolbar key registered for item clicks; its move-up and move-down items reach itemClick.
     */
    private static final String ENTITY_TOOL_BARAP = "advcontoolbarap";
    private static final String SAVE = "save";

    // operation

    private static final String ADD_IMG = "addimg";
    /**
     * ADD_CARD, ADD_IMG and ADD_LABEL are three clickable controls that all lead to addOperation.
     */
    private static final String ADD_CARD = "addcard";
    private static final String ADD_LABEL = "addlabel";
    /**
     * Used both as a click key that opens the schedule dialog and as the field that stores the
     * returned schedule description.
     */
    private static final String EXEC_PLAN = "execplan";

    /**
     * Click key for deleting the focused operation row.
     */
    private static final String DELETE_OPER = "deleteoper";

    /**
     * Move-up and move-down toolbar items only trigger renumbering of execorder.
     */
    private static final String MOVE_ENTRY_UP = "moveentryup";

    private static final String MOVE_ENTRY_DOWN = "moveentrydown";
    /**
     * Click key that reopens the dialog for the current operation row.
     */
    private static final String EDIT_OPERATION = "editoperation";

    /**
     * Card entry in which each row holds one operation; execorder mirrors the row position
     * starting at 1.
     */
    private static final String INTEL_SCHEDULE_ENTRY = "intelscheduleentry";

    // fields
    private static final String EXEC_ORDER = "execorder";
    /**
     * Display-only text derived from the stored execoperation code through
     * IntelligentScheduleConfigHelper.
     */
    private static final String EXEC_OPERATION_TXT = "execoperationtxt";
    /**
     * Display-only name of the DispatchStrategyEnum that matches the stored execstrategy code.
     */
    private static final String EXEC_STRATEGY_TXT = "execstrategytxt";
    private static final String OPERATION_NAME = "operationname";
    private static final String EXEC_DESC = "execdesc";
    private static final String MSG_CONDITION = "msgcondition";
    private static final String MSG_TYPE = "msgtype";
    /**
     * Stored codes and ids that round-trip to the bcm_dispatchparam dialog through
     * setOperationEntity and getOperationEntity.
     */
    private static final String EXEC_OPERATION = "execoperation";
    private static final String EXEC_PARAM_ID = "execparamid";
    private static final String EXEC_STRATEGY = "execstrategy";
    private static final String MSG_USER = "msguser";

    // 调度方案相关
    private static final String SCHEDULE_PLAN_ID = "scheduleplanid";
    /**
     * Executor basedata; its id is passed to a new schedule, and after save it becomes the run-as
     * user of the schedule job.
     */
    private static final String EXECUTOR = "executor";
    private static final String NUMBER = "number";
    // 体系
    private static final String M_MODEL = "model";
    private static final String END_DATE = "enddate";
    private static final String S_SCENARIO = "scenario";
    /**
     * Column name read by getEnablePlanNumber; the value "1" means the plan is enabled.
     */
    private static final String IS_ENABLE = "isenable";
    // 报表偏移量
    private static final String PERIOD_OFFSET = "periodoffset";
    // 报表类型
    private static final String PERIOD_TYPE = "periodtype";
    /**
     * Period type codes compared with the new periodtype value; each one picks the lowest offset
     * in buildPeriodOffsetCombo.
     */
    private static final String P_TYPE_MONTH = "1";
    private static final String P_TYPE_DAY = "2";
    private static final String P_TYPE_HALF_YEAR = "3";
    private static final String P_TYPE_QUARTER = "4";

    // 回调Action常量

    private static final String NEW_SCHEDULE = "newschedule";

    private static final String NEW_OPERATION = "newoperation";

    private static final String MODIFY_OPERATION = "modifyoperation";
    /**
     * Resource project name passed to ResManager for this plugin's strings.
     */
    private static final String FORM_PLUGIN = "fi-bcm-formplugin";
    /**
     * Field name of the primary key, also used as the page-cache key for the plan id as a string.
     */
    private static final String ID = "id";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        // The permclass lookup is filtered by the current model so that only that model's
        // permission classes can be picked.
        super.registerListener(e);

        addClickListeners(EXEC_PLAN, ADD_CARD, ADD_IMG, ADD_LABEL, DELETE_OPER, EDIT_OPERATION);
        // 手工添加工具栏组件监听
        addItemClickListeners(ENTITY_TOOL_BARAP);
        BasedataEdit permclass = this.getControl("permclass");
        PermClassEntityHelper.setPermClassFilter(permclass, this.getModelId());
    }

    @Override
    public void afterBindData(EventObject e) {
        // Renders the entry text fields, takes the edit lock and sets enable and visible state; it
        // ends by clearing the dirty flag so that these programmatic setValue calls do not trigger
        // an unsaved-changes prompt.
        super.afterBindData(e);
        // 设置执行操作行内容
        DynamicObjectCollection operationEntities = this.getModel().getEntryEntity(INTEL_SCHEDULE_ENTRY);
        // getLong gives 0 for an unsaved plan, so the cached id is "0", and the mutex step skips
        // it.
        String id = this.getPlugin().getView().getModel().getDataEntity().getLong(ID) + "";
        // Later handlers such as addOperation, getOperationEntity and beforeClosed read the id
        // from the page cache instead of the model.
        this.getPageCache().put(ID, id);
        //读取
        this.tryMutexLock(id);
        for (DynamicObject operationEntity : operationEntities) {
            // seq is 1-based, so a row with seq 3 sits at row index 2 and gets execorder 3.
            int rowIndex = operationEntity.getInt("seq") - 1;
            this.getModel().setValue(EXEC_OPERATION_TXT, IntelligentScheduleConfigHelper.getOperatorName(operationEntity.getString(EXEC_OPERATION)), rowIndex);
            this.getModel().setValue(EXEC_STRATEGY_TXT, DispatchStrategyEnum.getDispatchStrategyEnum(operationEntity.getString(EXEC_STRATEGY)).getName(), rowIndex);
            this.getModel().setValue(EXEC_ORDER, rowIndex + 1, rowIndex);
        }
        // Fills the permclass field from the saved permission-class assignment for this model.
        PermClassEntityHelper.loadPermClass(this.getModel(), this.getModelId(), false);
        // 设置方案启用禁用状态
        Boolean enable = getEnablePlanNumber(Long.parseLong(id));
        // Either an enabled plan or a missing write permission disables the editing panel and the
        // toolbar.
        if (enable || !canWrite(LongUtil.toLong(id))) {
            this.getView().setEnable(false, "flexpanelap1", "baritemap");
        }
        // Period offset stays locked until a period type change rebuilds its options and enables
        // it.
        this.getView().setEnable(false, PERIOD_OFFSET);
        String scope = (String) this.getModel().getValue("scope");
        // The permission class is shown only when scope is "2", matching the rule in
        // propertyChanged.
        this.getView().setVisible("2".equals(scope), "permclass");
        this.getModel().setDataChanged(false);
    }

    /**
     * Returns true when the model is in the user's limited-model list or when no permission class
     * is set; otherwise it requires the plan id in the user's WRITEIN list for bcm_intelschedule
     * under this model.
     */
    private boolean canWrite(long id) {
        if (MemberPermHelper.getLimitedModelListByUser().contains(this.getModelId())) {
            return true;
        }
        DynamicObject permClass = (DynamicObject) this.getModel().getValue("permclass");
        if (permClass != null) {
            ArrayListMultimap<String, Long> permissionMap = PermClassEntityHelper.getPermissionMap("bcm_intelschedule", String.valueOf(this.getModelId()), String.valueOf(RequestContext.get().getCurrUserId()));
            List<Long> writePerm = permissionMap.get(DataTypeEnum.WRITEIN.getIndex());
            // A missing WRITEIN list counts as no write access.
            return writePerm != null && writePerm.contains(id);
        }
        return true;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Releases this user's own lock first; if another user holds the lock, the close skips the
        // unsaved-data check, because this session was only viewing.
        super.beforeClosed(e);
        String id = this.getPageCache().get(ID);
        this.releaseMutexLock(id);
        if (this.isLockedByOthers(id)) {
            e.setCheckDataChange(false);
        }
    }


    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // Also runs when the page is dropped without a normal close; releaseMutexLock only
        // releases a lock the current user owns, so running it twice has no effect.
        String id = this.getPageCache().get(ID);
        this.releaseMutexLock(id);
    }

    /**
     * 是否已被其他用户占用
     */
    private Boolean isLockedByOthers(String id) {
        // Returns false when no lock exists or the current user holds it; when another user holds
        // it, it logs a message naming that user and returns true.
        Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(id, "bcm_intelschedule", "intelschedule");
        if (lockInfo == null) {
            return false;
        }
        if (!RequestContext.getOrCreate().getUserId().equals(lockInfo.get("userid"))) {
            log.error(String.format(ResManager.loadKDString("%s正在编辑此方案，当前仅为查看。", "IntelligentSchedulePlan_14", FORM_PLUGIN, new Object[0]), UserServiceHelper.getUsernameByUserid(lockInfo.get("userid"))));
            return true;
        }
        return false;
    }

    /**
     * 关闭界面，释放互斥锁
     */
    public void releaseMutexLock(String id) {
        if (StringUtils.isNotEmpty(id)) {
            // Looks up the lock owner first so that one user never releases a lock held by another
            // user.
            Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(id, "bcm_intelschedule", "intelschedule");
            if (lockInfo != null && lockInfo.get("userid").equals(RequestContext.getOrCreate().getUserId()))
                MutexServiceHelper.release(id, "bcm_intelschedule", "intelschedule");
        }
    }

    /**
     * 尝试获取互斥锁
     */
    private void tryMutexLock(String id) {
        // isMutexLocked returns null on success and a message otherwise; only a non-empty message
        // is shown.
        String mutexLocked = isMutexLocked(id);
        if (StringUtils.isNotEmpty(mutexLocked)) {
            this.getView().showTipNotification(mutexLocked);
        }
    }

    /**
     * 是否被锁定
     */
    private String isMutexLocked(String id) {
        // An empty id or "0" means an unsaved plan, so no lock is requested for it.
        if (StringUtils.isNotEmpty(id) && !"0".equals(id)) {
            Pair<String, String> mutexPair = requestMutex(id);
            if (mutexPair.p2 != null) {
                return mutexPair.p2;
            }
        }
        return null;
    }

    /**
     * Returns the key with a null message when the current user holds or has just gained the lock;
     * the message is non-null when the request fails or another user holds it.
     */
    public static Pair<String, String> requestMutex(String dataId) {
        String mutexKey = dataId + "";
        boolean success;
        Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(mutexKey, "bcm_intelschedule", "intelschedule");
        // When nobody holds the lock, one request is made; a refused request returns a generic
        // failure text.
        if (lockInfo == null) {
            success = MutexServiceHelper.request(mutexKey, "bcm_intelschedule", "intelschedule");
            if (success) {
                return Pair.onePair(mutexKey, null);
            }

            return Pair.onePair(mutexKey, ResManager.loadKDString("申请互斥锁失败", "AdjustmentServiceHelper_24", "fi-bcm-business", new Object[0]));
        }
        // A lock that already exists and belongs to the current user counts as success, so
        // reopening the form in the same session does not warn.
        if (!RequestContext.getOrCreate().getUserId().equals(lockInfo.get("userid"))) {
            return Pair.onePair(mutexKey, String.format(ResManager.loadKDString("%s正在编辑此方案，当前仅为查看。", "IntelligentSchedulePlan_14", FORM_PLUGIN, new Object[0]), UserServiceHelper.getUsernameByUserid(lockInfo.get("userid"))));
        }
        return Pair.onePair(mutexKey, null);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A new plan must be opened with the model custom parameter; without it the form refuses
        // to create data.
        super.afterCreateNewData(e);
        // 设置体系
        Object model = this.getView().getFormShowParameter().getCustomParam(M_MODEL);
        if (Objects.isNull(model)) {
            throw new KDBizException(ResManager.loadKDString("未找到体系，请重试。", "IntellSchedulePlugin_0", FORM_PLUGIN, new Object[0]));
        }
        this.setValue(M_MODEL, model);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operationKey = evt.getOperationKey();
        // Only move up and move down are handled here; both renumber execorder from the current
        // row positions.
        switch (operationKey) {
            case MOVE_ENTRY_UP:
            case MOVE_ENTRY_DOWN:
                operationReorder();
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // The three add controls share one handler, and any other key is ignored.
        switch (key) {
            case EXEC_PLAN:
                openExecPlan();
                break;
            case ADD_CARD:
            case ADD_IMG:
            case ADD_LABEL:
                addOperation();
                break;
            case DELETE_OPER:
                deleteSingleOperation();
                break;
            case EDIT_OPERATION:
                editOperation();
                break;
            default:
                break;
        }
    }

    /**
     * Opens sch_schedule modally, in edit mode if a schedule is already linked and otherwise in
     * new mode with task parameters built from this plan.
     */
    private void openExecPlan() {
        // 准备参数
        // 主表id
        long id = (long) this.getModel().getValue("id");
        // An unsaved plan has id 0, so one id is generated from the entity's table and written
        // into the data entity; the new schedule's parameters can then reference the plan before
        // it is saved.
        if (kd.bos.dataentity.utils.StringUtils.isBlank(id) || id == 0) {
            String tableName = this.getModel().getDataEntityType().getAlias();
            long[] ids = DBServiceHelper.genLongIds(tableName, 1);
            id = ids[0];
            this.getModel().getDataEntity().set(ID, id);
        }
        // 准备参数完毕
        // 打开任务
        BillShowParameter parameter = new BillShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("sch_schedule");
        String scheduleId = (String) this.getView().getModel().getValue(SCHEDULE_PLAN_ID);
        // A blank or whitespace-only schedule id counts as no schedule linked.
        if (scheduleId != null && scheduleId.trim().length() != 0) {
            // 设置ID，打开
            parameter.setPkId(scheduleId);
            parameter.setStatus(OperationStatus.EDIT);
        } else {
            // 添加新纪录
            String name = this.getModel().getValue("name").toString();
            if (name == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先设置名称。", "IntellSchedulePlugin_8", FORM_PLUGIN, new Object[0]));
                return;
            }
            // The task parameters are serialized to JSON under paramjsonstr; the task reads the
            // plan id, language, customizeCheck and app id from it.
            parameter.setStatus(OperationStatus.ADDNEW);
            Lang lang =	RequestContext.get().getLang();
            Map<String, Object> paramMap = new HashMap<>(2);
            paramMap.put("intelligentSchedulePlanId", id);
            paramMap.put("lang", lang.getLocale().toString());
            paramMap.put("customizeCheck",getCustomizeCheck());
            paramMap.put("appId",getBizAppId());
            log.info("this new plan id:" + id + ";lang:" +lang.getLocale().toString());
            String idJson = JSONObject.toJSONString(paramMap);
            parameter.setCustomParam("paramjsonstr", idJson);
            parameter.setCustomParam("taskclassname", "kd.fi.bcm.task.IntelligentScheduleTask");
            parameter.setCustomParam("taskdefineid", "20LEULWBO13H");
            parameter.setCustomParam("taskname", name);
            // 调度方案的名称要求是及智能调度同名
            parameter.setCustomParam("schedulename", name);
            // The task number is prefixed with bcm_autocreate and ends in the current time in
            // milliseconds.
            parameter.setCustomParam("tasknumber", "bcm_autocreate" + System.currentTimeMillis());
            parameter.setCustomParam("taskappnumber", "cm");
            DynamicObject executor = (DynamicObject) this.getValue(EXECUTOR);
            if (executor != null) {
                parameter.setCustomParam(EXECUTOR, executor.get("id"));
            }
        }
        // 设置弹出界面的权限
        parameter.setHasRight(true);
        // 表示从业务方案进入调度方案
        parameter.setCustomParam("frombiz", "true");
        parameter.setCloseCallBack(new CloseCallBack(this, NEW_SCHEDULE));
        StyleCss css1 = new StyleCss();
        css1.setWidth("800");
        css1.setHeight("700");
        parameter.getOpenStyle().setInlineStyleCss(css1);
        // 设置新tab页名称
        parameter.setCaption(ResManager.loadKDString("调度计划", "IntellSchedulePlugin_7", FORM_PLUGIN, new Object[0]));
        this.getView().showForm(parameter);
    }

    /**
     * 获取个性化校验，子类实现
     */
    protected String getCustomizeCheck() {
        // The value returned here is placed in the schedule task's JSON under customizeCheck; the
        // base class returns null.
        return null;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the save operation is checked; a failed check cancels it before it runs.
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate oper = (AbstractOperate) args.getSource();
            if (oper.getOperateKey().equals(SAVE)) {
                if (!this.beforeSaveCheck()) {
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Continues only after a save whose result exists and succeeded.
        if (!SAVE.equals(afterDoOperationEventArgs.getOperateKey()) || afterDoOperationEventArgs.getOperationResult() == null
                || !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        // 根据方案中设置的执行人设置调度的执行人
        Object schedulePlanId = this.getValue(SCHEDULE_PLAN_ID);
        DynamicObject job = null;
        if (!kd.bos.dataentity.utils.StringUtils.isBlank(schedulePlanId)) {
            // The linked schedule's job takes the form's executor as its run-as user; a schedule
            // whose job is gone stops the post-save step with an error.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(schedulePlanId, "sch_schedule");
            job = dynamicObject.getDynamicObject("job");
            if (job == null) {
                throw new KDBizException(ResManager.loadKDString("该方案调度被删除，请删除方案重新设置。", "IntellScheduleListPlugin_14", FORM_PLUGIN, new Object[0]));
            }
            job.set("runbyuser", this.getValue(EXECUTOR));
        }
        String number = (String) this.getModel().getValue("number");
        String name = this.getModel().getValue("name").toString();
        // The job update, the permission-class save and the operation log share one transaction;
        // any exception marks it for rollback and is rethrown as KDBizException.
        try (TXHandle tx = TX.required()) {
            try {
                if (job != null) {
                    SaveServiceHelper.update(new DynamicObject[]{job});
                }
                PermClassEntityHelper.savePermClass("bcm_intelschedule", this.getModel().getValue("id"), this.getModelId(), this.getModel().getValue("permclass"));
                this.writeMultiLangLog(new OpNameMultiLangEnumBridge("保存", "RptAdjustdListPlugin_67", FORM_PLUGIN, "Save"), new OPDescMultiLangEnumBridge("%1$s %2$s保存成功", "EntryCvtCurrencySettingPlugin_0", FORM_PLUGIN, number, name));
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e.toString());
            }
        }
    }

    /**
     * 保存前的数据校验
     */
    private boolean beforeSaveCheck() {
        // Checks in order: number present, number unique within the model, plan not enabled in the
        // database, and at least one operation row; the first failure shows a tip and returns
        // false.
        String number = this.getValue(NUMBER).toString();
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(number)) {
            this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“方案编码”。", "IntellSchedulePlugin_6", FORM_PLUGIN, new Object[0]));
            return false;
        }
        // 编码的校验
        long id = (long) this.getValue(ID);
        // Finding a record with the same number in this model is allowed only when it is this
        // plan, matched by id.
        QFilter qFilter = new QFilter(NUMBER, "=", this.getValue(NUMBER).toString());
        qFilter.and(M_MODEL, "=", this.getModelId());
        DynamicObject intelScheDy = QueryServiceHelper.queryOne("bcm_intelschedule", "id,isenable,number", qFilter.toArray());
        if (intelScheDy != null && id != intelScheDy.getLong("id")) {
            this.getView().showTipNotification(ResManager.loadKDString("编码在该体系下已存在。", "IntellSchedulePlugin_2", FORM_PLUGIN, new Object[0]));
            return false;
        }
        // 禁用状态下才能保存
        qFilter = new QFilter(ID, "=", id);
        DynamicObject statusDy = QueryServiceHelper.queryOne("bcm_intelschedule", "id,isenable", qFilter.toArray());
        if (statusDy != null && statusDy.getString("isenable").equals("1")) {
            this.getView().showTipNotification(ResManager.loadKDString("当前方案状态为启用，请禁用后再进行操作。", "IntellSchedulePlugin_5", FORM_PLUGIN, new Object[0]));
            return false;
        }
        int entryRowCount = this.getModel().getEntryRowCount(INTEL_SCHEDULE_ENTRY);
        if (entryRowCount == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写执行操作。", "IntellSchedulePlugin_3", FORM_PLUGIN, new Object[0]));
            return false;
        }
        return true;
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // 获取回传参数
        Object rtn = e.getReturnData();
        // Each action id matches the CloseCallBack set when its dialog was opened; a null return
        // means the dialog was cancelled and changes nothing.
        switch (actionId) {
            case NEW_SCHEDULE:
                if (rtn != null) {
                    DynamicObject scheduleInfo = (DynamicObject) rtn;
                    // The returned schedule id links the plan to its schedule, and later
                    // openExecPlan calls open it in edit mode.
                    String planId = (String) scheduleInfo.get("id");
                    this.getModel().setValue(SCHEDULE_PLAN_ID, planId);
                    String txtDesc = (String) scheduleInfo.get("txtdesc");
                    Date endTime = scheduleInfo.getDate("endtime");
                    // A description longer than 153 characters has its CRLFs removed and, if still
                    // longer than 153, is cut to 150 characters plus "...". A 200-character text
                    // becomes 153 characters. Text of 153 or fewer is stored unchanged.
                    if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(txtDesc) && txtDesc.length() > 153) {
                        String flatDesc = txtDesc.replace("\r\n", "");
                        txtDesc = flatDesc.length() > 153 ? flatDesc.substring(0, 150) + "..." : flatDesc;
                    }
                    this.getModel().setValue(EXEC_PLAN, txtDesc);
                    this.getModel().setValue(END_DATE, endTime);
                }
                break;
            case NEW_OPERATION:
                if (rtn != null) {
                    Map<String, Object> resultMap = (Map<String, Object>) rtn;
                    // 创建新行，设置失败时删除该行
                    int entityCount = this.getModel().createNewEntryRow(INTEL_SCHEDULE_ENTRY);
                    try {
                        this.setOperationEntity(resultMap, entityCount);
                    } catch (Exception ex) {
                        this.getModel().deleteEntryRow(INTEL_SCHEDULE_ENTRY, entityCount);
                        throw new KDBizException(ex.getMessage());
                    }
                }
                break;
            case MODIFY_OPERATION:
                if (rtn != null) {
                    Map<String, Object> resultMap = (Map<String, Object>) rtn;
                    // The current row is the one editOperation read when it opened the dialog, and
                    // the returned values are written back to it.
                    int rowIndex = this.getModel().getEntryCurrentRowIndex(INTEL_SCHEDULE_ENTRY);
                    this.setOperationEntity(resultMap, rowIndex);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // NUMBER triggers format validation, PERIOD_TYPE rebuilds the offset choices, and scope
        // toggles the permission class.
        switch (propertyName) {
            case NUMBER:
                checkNumber();
                break;
            case PERIOD_TYPE:
                // The offset options depend on the new period type, and the field becomes editable
                // only after they are built.
                buildPeriodOffsetCombo(e.getChangeSet()[0].getNewValue().toString());
                this.getView().setEnable(true, PERIOD_OFFSET);
                break;
            case "scope":
                String scope = e.getChangeSet()[0].getNewValue().toString();
                // Scope "2" makes the permission class required; any other scope makes it optional
                // and clears it, so a hidden value is not saved.
                if ("2".equals(scope)) {
                    ((BasedataEdit) this.getControl("permclass")).setMustInput(true);
                } else {
                    ((BasedataEdit) this.getControl("permclass")).setMustInput(false);
                    this.getModel().setValue("permclass", null);
                }
                this.getView().setVisible("2".equals(scope), "permclass");
            default:
                break;
        }
    }

    /**
     * Builds offset options from a negative start up to 0 inclusive; day gives -30..0 (31 items),
     * month -12..0 (13), quarter -3..0 (4), half year -1..0 (2), and any other type gives only 0.
     */
    private void buildPeriodOffsetCombo(String periodType) {
        ComboEdit cbEdit = (ComboEdit) this.getControl(PERIOD_OFFSET);
        ArrayList<ComboItem> comboItems = new ArrayList<>(10);
        int startIndex = 0;
        if (P_TYPE_DAY.equals(periodType)) {
            startIndex = -30;
        } else if (P_TYPE_MONTH.equals(periodType)) {
            startIndex = -12;
        } else if (P_TYPE_QUARTER.equals(periodType)) {
            startIndex = -3;
        } else if (P_TYPE_HALF_YEAR.equals(periodType)) {
            startIndex = -1;
        }
        // The loop counts startIndex up toward i, which stays 0, so it ends after the option 0 has
        // been added.
        for (int i = 0; startIndex <= i; startIndex++) {
            ComboItem comboItem = new ComboItem(new LocaleString(String.valueOf(startIndex)), String.valueOf(startIndex));
            comboItems.add(comboItem);
        }
        cbEdit.setComboItems(comboItems);
    }

    /**
     * 编码的校验
     */
    private void checkNumber() {
        // An empty number is left for beforeSaveCheck to reject; a non-empty one must start with
        // an ASCII letter followed by up to 50 letters, digits or underscores, 51 characters at
        // most, so "A_1" passes and "1A" fails.
        String number = this.getValue(NUMBER).toString();
        if (number.isEmpty()) {
            return;
        }
        boolean matches = number.matches("^[a-zA-Z]\\w{0,50}$");
        if (!matches) {
            this.getView().showTipNotification(ResManager.loadKDString("方案编码必须以字母开头，不区分大小写，不允许输入空格，不允许输入汉字。", "IntellSchedulePlugin_4", FORM_PLUGIN, new Object[0]));
            // An invalid number is cleared, which fires propertyChanged again with an empty value
            // that checkNumber then skips.
            this.setValue(NUMBER, "");
        }
    }

    private void setOperationEntity(Map<String, Object> resultMap, int rowIndex) {
        // 设置场景
        Object scenario = resultMap.get("scenario");
        if (scenario != null) {
            this.setValue("scenario", scenario);
        }
        // The text fields are derived from the same dispatchtype and laststatus codes that are
        // stored in execoperation and execstrategy below.
        this.getModel().setValue(EXEC_OPERATION_TXT, IntelligentScheduleConfigHelper.getOperatorName(resultMap.get("dispatchtype").toString()), rowIndex);
        this.getModel().setValue(EXEC_STRATEGY_TXT, DispatchStrategyEnum.getDispatchStrategyEnum(resultMap.get("laststatus").toString()).getName(), rowIndex);
        // execorder is set from the row position, so a row written at index 0 gets order 1.
        this.getModel().setValue(EXEC_ORDER, rowIndex + 1, rowIndex);
        this.getModel().setValue(OPERATION_NAME, resultMap.get("name"), rowIndex);
        this.getModel().setValue(EXEC_DESC, resultMap.get("remark"), rowIndex);
        this.getModel().setValue(MSG_CONDITION, resultMap.get("resulttype"), rowIndex);
        this.getModel().setValue(MSG_TYPE, resultMap.get("sendtype"), rowIndex);
        this.getModel().setValue(EXEC_OPERATION, resultMap.get("dispatchtype"), rowIndex);
        this.getModel().setValue(EXEC_PARAM_ID, resultMap.get("dispatchparamid"), rowIndex);
        this.getModel().setValue(EXEC_STRATEGY, resultMap.get("laststatus"), rowIndex);
        this.getModel().setValue(MSG_USER, resultMap.get("receiver"), rowIndex);
    }

    /**
     * Opens the operation dialog in new mode unless the stored plan is enabled, which shows a tip,
     * or the user cannot write, which returns silently.
     */
    private void addOperation() {
        // 验证当前方案的启用状态
        Boolean isEnable = getEnablePlanNumber(Long.parseLong(this.getPageCache().get(ID)));
        if (isEnable) {
            this.getView().showTipNotification(ResManager.loadKDString("当前方案状态为启用，请禁用后再进行操作。", "IntellSchedulePlugin_5", FORM_PLUGIN, new Object[0]));
            return;
        }
        if (!canWrite(LongUtil.toLong(Long.parseLong(this.getPageCache().get(ID))))) {
            return;
        }
        DynamicObjectCollection operationEntry = this.getModel().getEntryEntity(INTEL_SCHEDULE_ENTRY);
        Map<String, Object> customParam = new HashMap<>();
        // From the second operation on, the current header scenario is passed as the default; the
        // first operation starts without one.
        if (!operationEntry.isEmpty()) {
            // 设置默认场景，第2次添加时
            customParam.put("scenario", this.getValue("scenario"));
        }
        customParam.put("model", this.getModelId());
        this.openOperationUI(NEW_OPERATION, customParam, OperationStatus.ADDNEW);
    }


    /**
     * True only when the stored isenable is "1"; a missing record or any other value gives false.
     */
    private Boolean getEnablePlanNumber(Long id) {
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_intelschedule", "isenable,number", new QFilter(ID, "=", id).toArray());
        if (dy == null) {
            return false;
        }
        String status = dy.getString(IS_ENABLE);
        if ("1".equals(status)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The current entry row is read here, and the MODIFY_OPERATION callback writes the result back
     * to the row that is current at that time.
     */
    private void editOperation() {
        int rowIndex = this.getModel().getEntryCurrentRowIndex(INTEL_SCHEDULE_ENTRY);
        Map<String, Object> customParam = getOperationEntity(rowIndex);
        this.openOperationUI(MODIFY_OPERATION, customParam, OperationStatus.EDIT);

    }

    /**
     * Builds the dialog's initdata with the reverse of the mapping in setOperationEntity, plus the
     * header scenario, the model id and the cached plan id.
     */
    private HashMap<String, Object> getOperationEntity(int rowIndex) {
        HashMap<String, Object> customParam = new HashMap<>();
        customParam.put("scenario", this.getModel().getValue(S_SCENARIO));
        customParam.put("model", this.getModelId());
        customParam.put("name", this.getModel().getValue(OPERATION_NAME, rowIndex));
        customParam.put("resulttype", this.getModel().getValue(MSG_CONDITION, rowIndex));
        customParam.put("sendtype", this.getModel().getValue(MSG_TYPE, rowIndex));
        customParam.put("dispatchtype", this.getModel().getValue(EXEC_OPERATION, rowIndex));
        customParam.put("dispatchparamid", this.getModel().getValue(EXEC_PARAM_ID, rowIndex));
        customParam.put("laststatus", this.getModel().getValue(EXEC_STRATEGY, rowIndex));
        customParam.put("receiver", this.getModel().getValue(MSG_USER, rowIndex));
        customParam.put("remark", this.getModel().getValue(EXEC_DESC, rowIndex));
        customParam.put("planid",this.getPageCache().get(ID));
        return customParam;
    }

    /**
     * Opens bcm_dispatchparam as a 1200x800 modal; an empty parameter map is not sent as initdata,
     * and the given action id routes the result back through closedCallBack.
     */
    private void openOperationUI(String closeActionID, Map<String, Object> customParam, OperationStatus status) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bcm_dispatchparam");
        if (customParam != null && !customParam.isEmpty()) {
            parameter.setCustomParam("initdata", customParam);
        }
        parameter.setStatus(status);
        StyleCss css1 = new StyleCss();
        css1.setWidth("1200");
        css1.setHeight("800");
        parameter.getOpenStyle().setInlineStyleCss(css1);
        parameter.setCloseCallBack(new CloseCallBack(this, closeActionID));
        this.getView().showForm(parameter);
    }


    /**
     * 删除操作
     */
    private void deleteSingleOperation() {
        // Deletes the row that has focus in the card entry, then renumbers so that execorder stays
        // 1..n with no gaps.
        CardEntry operationEntry = (CardEntry) getControl(INTEL_SCHEDULE_ENTRY);
        int focusRow = operationEntry.getEntryState().getFocusRow();
        this.getModel().deleteEntryRow(INTEL_SCHEDULE_ENTRY, focusRow);
        operationReorder();
    }

    /**
     * 上移下移和删除后的重新排序
     */
    private void operationReorder() {
        // Rewrites execorder from the row positions, so three rows get 1, 2 and 3 whatever their
        // earlier values.
        int entityCount = this.getModel().getEntryRowCount(INTEL_SCHEDULE_ENTRY);
        for (int i = 0; i < entityCount; i++) {
            this.getModel().setValue(EXEC_ORDER, i + 1, i);
        }
    }


}
