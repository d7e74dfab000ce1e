/*
 * Completes an organization's task activities, or undoes a completion, and keeps the activity
 * detail, user task and task record statuses and finish counts in step. The public entry points
 * load an activity detail model and hand it to the private finish. That method checks write
 * permission on the task's member, runs doFinish or doCancel, picks the next activity and persists
 * every change through saveStatus in a new transaction. doFinish walks all unfinished activities
 * up to the current one in execution order and runs each configured related operation through
 * doRelevantop, stopping at the first one that does not report true. modifyUserTaskStatus first
 * resolves detail rows from scenario, year, period, organization and activity type, then applies
 * the same logic and logs each outcome. The remaining helpers build and save the user's remembered
 * model, period and organization selection.
 */
package kd.fi.bcm.formplugin.taskmanage.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityTypeEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskOperateMsgEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskRelaOperEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum;
import kd.fi.bcm.business.taskmanage.helper.UserTaskHelper;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskInfoModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskStatusModifyParam;
import kd.fi.bcm.business.taskmanage.model.UserTaskStatusModifyResult;
import kd.fi.bcm.business.taskmanage.status.AbstractStatus;
import kd.fi.bcm.business.taskmanage.status.StatusContext;
import kd.fi.bcm.business.taskmanage.status.TaskOperateResult;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.model.MessageInfo;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.MethodOpProxy;
import kd.fi.bcm.formplugin.mergecontrol.MergeControlListPlugin;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Holds no instance state; every member is static, and the acting user is read from the request
 * context whenever it is needed.
 */
public class TaskOperateHelper {

    /**
     * Used only to record the tip list of a result in buildUserTaskStatusModifyResult.
     */
    protected static final Log log = LogFactory.getLog(TaskOperateHelper.class);

    /**
     * ThreadCache key that getBizAppId reads to choose the application id passed to the operation
     * proxy.
     */
    public static final String KEY_APPID = "appId";

    /**
     * Long.parseLong throws NumberFormatException if the request's user id is not numeric, so
     * every save path depends on a numeric user id.
     */
    private static long getUserId() {
        return Long.parseLong(RequestContext.get().getUserId());
    }

    /**
     * 检查是否允许完成，或撤销完成
     */
    public static TaskOperateResult checkFinishByActivity(Long usertaskinfoId, boolean isFinishOper) {
        // Only validates and saves nothing. For a finish, messages come from
        // checkFinishByDependlast (already finished, or an earlier dependent activity unfinished);
        // for a cancel they come from checkCancel, whose boolean is not used here, so callers read
        // the outcome from the returned result.
        TaskOperateResult result = TaskOperateResult.of();
        UserTaskInfoModel usertaskinfo = UserTaskInfoModel.dynToModel(usertaskinfoId);
        UserTaskModel userTaskModel = UserTaskModel.dynToModel(usertaskinfo.getUsertask());
        if (isFinishOper) {
            checkFinishByDependlast(userTaskModel, usertaskinfo, result);
        } else {
            checkCancel(usertaskinfo, result);
        }
        return result;
    }

    /**
     * 根据组织活动完成或撤销完成，活动无关联操作时不处理。
     *
     * @return 操作结果
     */
    public static TaskOperateResult finishByActivity(long orgId, Long usertaskinfoId, boolean isFinishOper,
            boolean addOpLog) {
        // An id that LongUtil.isvalidLong rejects yields an empty result with no success list, and
        // nothing is loaded or saved.
        if (!LongUtil.isvalidLong(usertaskinfoId)) {
            return TaskOperateResult.of();
        }
        UserTaskInfoModel usertaskinfo = UserTaskInfoModel.dynToModel(usertaskinfoId);
        // Activities that have no related operation are skipped here: an empty result is returned
        // and no status changes.
        if (TaskRelaOperEnum.NULL == usertaskinfo.getActivityModel().getRelevantop()) {
            return TaskOperateResult.of();
        }

        // doRelevantop is false, so the triggering activity's own related operation is not run
        // again; unfinished earlier activities still run theirs inside doFinish.
        TaskOperateResult result = finish(orgId, usertaskinfo, isFinishOper, false);
        // The operation description is only set after statuses were saved, so a log is written
        // only for a change that took effect; its trailing %s placeholder is filled with the
        // operation name here.
        if (addOpLog && StringUtils.isNotEmpty(result.getOperDescriotion())) {
            String opName = isFinishOper ? OpItemEnum.FINISH.getName() : OpItemEnum.CANCEL.getName();
            // The log is filed under the task record's model id and the menu form of the activity
            // type.
            Long modelId = TaskRecordModel.dynObjToTaskRecordModel(usertaskinfo.getUserTaskModel().getTaskrecord())
                .getModelId();
            String entityNumber = usertaskinfo.getActivityModel().getActType().getMenuFormId();
            ILogService ilogService = ServiceFactory.getService(ILogService.class);
            ilogService.addLog(OperationLogUtil.buildLogInfo(opName, String.format(result.getOperDescriotion(), opName),
                modelId, entityNumber));
        }
        return result;
    }

    /**
     * 完成或撤销完成该活动，并更新活动及相关状态
     *
     * @return 操作结果
     */
    public static TaskOperateResult finish(long orgId, Long userTaskInfoId, boolean isFinishOper) {
        if (!LongUtil.isvalidLong(userTaskInfoId)) {
            return TaskOperateResult.of();
        }

        UserTaskInfoModel userTaskInfo = UserTaskInfoModel.dynToModel(userTaskInfoId);
        // Passes doRelevantop as true, so unlike finishByActivity the current activity's related
        // operation runs as well.
        return finish(orgId, userTaskInfo, isFinishOper, true);
    }

    private static TaskOperateResult finish(long orgId, UserTaskInfoModel usertaskinfo, boolean isFinishOper,
        boolean doRelevantop) {

        Long usertaskId = usertaskinfo.getUsertask();
        UserTaskModel userTaskModel = UserTaskModel.dynToModel(usertaskId);
        // The task record supplies the model id for permission and filter members, and the
        // template name for the description.
        TaskRecordModel taskRecord = UserTaskHelper.loadTaskRecord(userTaskModel.getTaskrecord());

        // 判断是否有组织写权限
        Set<Long> hasPermIds = PermissionServiceImpl.getInstance(taskRecord.getModelId())
            .matchWritePermMembers(userTaskModel.getDimension(), userTaskModel.getDimensiontype(),
                Collections.singletonList(userTaskModel.getMember()));
        // Write permission is checked only for the user task's single member; without it a NO_PERM
        // message naming the member is returned before any work starts.
        if (!hasPermIds.contains(userTaskModel.getMember())) {
            TaskOperateResult result = TaskOperateResult.of();
            result.add(TaskOperateMsgEnum.NO_PERM, new Object[]{userTaskModel.getMemberName()});
            return result;
        }

        TaskOperateResult result;
        List<UserTaskInfoModel> usertaskinfoList = null;

        //任务状态更新
        String usertaskStatus = userTaskModel.getStatus();
        // An empty string means "leave unchanged"; saveStatus only writes a user task or record
        // status when the value is non-empty.
        String newUsertaskStatus = "";
        String newRecordStatus = "";
        if (isFinishOper) {
            result = doFinish(orgId, taskRecord, userTaskModel, usertaskinfo, doRelevantop);
            usertaskinfoList = result.getSuccessList();
            if (CollectionUtils.isNotEmpty(usertaskinfoList)) {
                // If the user task is already FINISH, both new statuses stay empty, and only the
                // details, the next activity and the user task's finish count are saved.
                if (!Objects.equals(usertaskStatus, TaskStatusEnum.FINISH.getCode())) {
                    //判断用户任务是否完成
                    boolean userTaskFinish = UserTaskHelper.userTaskFinish(usertaskId, usertaskinfoList);
                    newUsertaskStatus = userTaskFinish ? TaskStatusEnum.FINISH.getCode() : "";
                    //判断任务记录是否完成
                    boolean recordFinish = userTaskFinish && UserTaskHelper.taskRecordFinish(usertaskId,
                        userTaskModel.getTaskrecord());
                    newRecordStatus = recordFinish ? TaskStatusEnum.FINISH.getCode() : "";
                }
            }
        } else {
            result = doCancel(orgId, taskRecord, userTaskModel, usertaskinfo, doRelevantop);
            usertaskinfoList = result.getSuccessList();
            if (CollectionUtils.isNotEmpty(usertaskinfoList)) {
                // A cancel reopens both the user task and the task record as PROCESSING, but only
                // when the user task was FINISH; otherwise their statuses are left alone.
                if (Objects.equals(usertaskStatus, TaskStatusEnum.FINISH.getCode())) {
                    newUsertaskStatus = TaskStatusEnum.PROCESSING.getCode();
                    newRecordStatus = TaskStatusEnum.PROCESSING.getCode();
                }
            }
        }

        // Nothing succeeded (blocked, failed related operation, or nothing to do), so the messages
        // are returned and nothing is saved.
        if (CollectionUtils.isEmpty(usertaskinfoList)) {
            return result;
        }
        // 切换活动
        UserTaskInfoModel curUsertaskinfo = usertaskinfoList.get(usertaskinfoList.size() - 1);
        Long curActivityId = curUsertaskinfo.getActivity();
        Long nextUsertaskinfoId = null;
        if (isFinishOper) {
            // The detail that follows the last finished one by execute sequence becomes current
            // and is set to PROCESSING in saveStatus; when there is none, the current activity
            // stays the one just finished.
            List<UserTaskInfoModel> nextList = UserTaskHelper.nextUserTaskInfo(userTaskModel.getId(),
                curUsertaskinfo.getExecuteseq());
            if (CollectionUtils.isNotEmpty(nextList)) {
                curActivityId = nextList.get(0).getActivity();
                nextUsertaskinfoId = nextList.get(0).getId();
            }
        }

        saveStatus(userTaskModel, usertaskinfoList, curActivityId, newUsertaskStatus, newRecordStatus,
            nextUsertaskinfoId);

        result.setNewRecordStatus(newRecordStatus);
        result.setCurActivityId(curActivityId);
        // The description keeps a %s placeholder for the operation name, which each caller fills
        // with String.format.
        result.setOperDescriotion(getOpDescriotion(taskRecord, userTaskModel, usertaskinfoList));
        return result;
    }

    /**
     * 检查前置依赖活动是否已完成，返回到当前活动为止未完成的活动
     */
    public static List<UserTaskInfoModel> checkFinishByDependlast(UserTaskModel usertask,
        UserTaskInfoModel curUsertaskinfo, TaskOperateResult result) {

        // An activity that is already finished adds FINISHED and returns an empty list, so
        // doFinish completes nothing.
        if (Objects.equals(TaskStatusEnum.FINISH.getCode(), curUsertaskinfo.getStatus())) {
            result.add(TaskOperateMsgEnum.FINISHED, new Object[0]);
            return Collections.emptyList();
        }

        // Loads this user task's details up to the current activity's execute sequence; an empty
        // load is returned as is and gives an empty success list.
        List<UserTaskInfoModel> usertaskinfoList = UserTaskHelper.loadUserTaskInfo(usertask.getId(),
            curUsertaskinfo.getExecuteseq());
        if (CollectionUtils.isEmpty(usertaskinfoList)) {
            return usertaskinfoList;
        }

        // The current activity is itself unfinished here, so it is always part of this list when
        // it was loaded.
        List<UserTaskInfoModel> noFinishList = usertaskinfoList.stream()
            .filter(e -> !Objects.equals(TaskStatusEnum.FINISH.getCode(), e.getStatus()))
            .collect(Collectors.toList());
        // A size above one means some earlier activity is open as well. Example: statuses FINISH,
        // PROCESSING, PROCESSING (current) give two entries, and only the second is checked
        // against the current one.
        if (noFinishList.size() > 1) {
            //判断前面超过1个未完成，即包含出去自己
            for (UserTaskInfoModel e : noFinishList) {
                // Blocking needs both the current detail's finish check flag and an earlier
                // activity whose isdependlast is "1"; only the first such activity is reported,
                // then the loop stops.
                if (curUsertaskinfo.isFinishCheck() &&
                        !Objects.equals(e.getId(), curUsertaskinfo.getId()) && Objects.equals("1", e.getActivityModel().getIsdependlast())) {
                    result.add(TaskOperateMsgEnum.NEED_FINISH_BEFORE,
                        new Object[]{((OrmLocaleValue) e.getActivityModel().getActName()).getLocaleValue()});
                    break;
                }
            }
        }
        // The full unfinished list, current included, is returned even when a message was added;
        // doFinish decides from the result's success flag.
        return noFinishList;
    }

    /**
     * 检查是否允许撤销完成：当前活动已完成，且其后的活动未完成
     */
    private static boolean checkCancel(UserTaskInfoModel curUsertaskinfo, TaskOperateResult result) {
        // A detail that is not finished cannot be undone and gets the CANCELED message.
        if (!Objects.equals(TaskStatusEnum.FINISH.getCode(), curUsertaskinfo.getStatus())) {
            result.add(TaskOperateMsgEnum.CANCELED, new Object[0]);
            return false;
        }
        Long usertaskId = curUsertaskinfo.getUsertask();
        // A null bound loads every detail of the user task; the loop uses list position as the
        // execution order.
        List<UserTaskInfoModel> list = UserTaskHelper.loadUserTaskInfo(usertaskId, null);
        int index = 0;
        boolean flag = false;
        for (UserTaskInfoModel e : list) {
            if (!Objects.equals(e.getId(), curUsertaskinfo.getId())) {
                index++;
                continue;
            }
            //当前活动是最后一个，或其后一个活动未完成
            if (index == list.size() - 1) {
                flag = true;
                break;
            }
            if (index + 1 < list.size() && !Objects.equals(TaskStatusEnum.FINISH.getCode(),
                list.get(index + 1).getStatus())) {
                flag = true;
                break;
            }
            index++;
        }
        // Reached when a later activity is already finished, or when the current id is not found
        // in the list.
        if (!flag) {
            result.add(TaskOperateMsgEnum.NO_LAST_FINISH,
                new Object[]{((OrmLocaleValue) curUsertaskinfo.getActivityModel().getActName()).getLocaleValue()});
        }
        return flag;
    }

    /**
     * 完成过程
     */
    private static TaskOperateResult doFinish(long orgId, TaskRecordModel taskRecord, UserTaskModel usertask,
        UserTaskInfoModel curUsertaskinfo, boolean doRelevantop) {

        TaskOperateResult result = TaskOperateResult.of();

        // Any blocking message from the dependency check ends the process before a related
        // operation runs.
        List<UserTaskInfoModel> noFinishList = checkFinishByDependlast(usertask, curUsertaskinfo, result);
        if (!result.getResult().isSuccess()) {
            return result;
        }
        int index = 0;
        StatusContext ctx = new StatusContext();
        // A positive orgId wins; otherwise the member comes from the user task, which is 0 when
        // the task is not on the entity dimension.
        ctx.setEntityMemberId(orgId > 0 ? orgId : getEntityMemberId(usertask));
        // Must follow setEntityMemberId, because setFixedItem builds the organization item from
        // ctx.getEntityMemberId().
        setFixedItem(ctx, usertask, taskRecord);

        //依次完成前面所有活动
        for (UserTaskInfoModel e : noFinishList) {

            TaskRelaOperEnum operEnum = e.getActivityModel().getRelevantop();
            // Earlier activities run their related operation whenever one is configured; the
            // current one runs it only if doRelevantop is also true.
            boolean relevantop = !Objects.equals(e.getId(), curUsertaskinfo.getId()) ? operEnum != TaskRelaOperEnum.NULL: operEnum != TaskRelaOperEnum.NULL && doRelevantop;
            if (relevantop) {
                // The shared context is re-initialized per activity so each status handler sees
                // its own activity and detail id.
                ctx.init(e.getActivityModel(), null);
                ctx.setUserTaskInfoId(e.getId());
                ResultBox statusResult = doRelevantop(ctx, operEnum, true,
                    f -> AbstractStatus.getInstance(ctx).finish());
                // Each run overwrites the last result and operation name, so the result reports
                // the final attempt only.
                result.setLastStatusResult(statusResult);
                result.setOperName(operEnum.getName());

                // Null or false data counts as failure; break leaves this activity and all later
                // ones unfinished.
                if (null == statusResult.getData() || !(boolean) statusResult.getData()) {
                    break;
                }
            }
            //修改活动状态，继续
            e.setStatus(TaskStatusEnum.FINISH.getCode());
            index++;
        }

        // Keeps only the activities that got through. Example: three unfinished where the second
        // operation fails gives index 1, so only the first is saved as FINISH.
        result.setSuccessList(noFinishList.subList(0, index));
        return result;
    }


    /**
     * 撤销完成过程
     */
    private static TaskOperateResult doCancel(long orgId, TaskRecordModel taskRecord, UserTaskModel usertask,
        UserTaskInfoModel curUsertaskinfo, boolean doRelevantop) {

        TaskOperateResult result = TaskOperateResult.of();

        // Returns an empty result without a message; the explanatory checks live in checkCancel.
        if (!TaskStatusEnum.FINISH.getCode().equals(curUsertaskinfo.getStatus())) {
            return result;
        }

        TaskRelaOperEnum operEnum = curUsertaskinfo.getActivityModel().getRelevantop();
        // The related operation is reverted only when one is configured and doRelevantop is true;
        // otherwise only the status is reopened.
        if (operEnum != TaskRelaOperEnum.NULL && doRelevantop) {
            StatusContext ctx = new StatusContext();
            ctx.setEntityMemberId(orgId > 0 ? orgId : getEntityMemberId(usertask));
            setFixedItem(ctx, usertask, taskRecord);

            ctx.init(curUsertaskinfo.getActivityModel(), null);
            ctx.setUserTaskInfoId(curUsertaskinfo.getId());
            ResultBox statusResult = doRelevantop(ctx, operEnum, false, f -> AbstractStatus.getInstance(ctx).cancel());

            result.setLastStatusResult(statusResult);
            result.setOperName(operEnum.getName());

            // A failed revert returns with no success list, so finish saves nothing and the detail
            // stays FINISH.
            if (null == statusResult.getData() || !(boolean) statusResult.getData()) {
                return result;
            }
        }

        // A cancel only ever reopens this one detail; earlier finished activities keep their
        // status.
        curUsertaskinfo.setStatus(TaskStatusEnum.PROCESSING.getCode());
        List<UserTaskInfoModel> list = new ArrayList<>(1);
        list.add(curUsertaskinfo);
        result.setSuccessList(list);
        return result;
    }


    /**
     * 保存活动明细、下一个活动、用户任务及任务记录的状态和完成数
     */
    private static void saveStatus(UserTaskModel userTaskModel,
        List<UserTaskInfoModel> usertaskinfoModelList,
        Long curActivityId, String newUsertaskStatus, String newRecordStatus, Long nextUsertaskinfoId) {

        //usertaskinfo状态批量更新
        Set<Long> usertaskinfoIds = usertaskinfoModelList.stream()
            .map(UserTaskInfoModel::getId)
            .collect(Collectors.toSet());

        // Status values come from the in-memory models changed by doFinish or doCancel;
        // Collectors.toMap throws if an id appears twice.
        Map<Long, String> updateStatusMap = usertaskinfoModelList.stream()
            .collect(Collectors.toMap(UserTaskInfoModel::getId, UserTaskInfoModel::getStatus));

        //批量更新
        DynamicObject[] usertaskinfoList = BusinessDataServiceHelper.load("bcm_usertaskinfo",
            "id,status,modifier,modifytime",
            new QFilter("id", "in", usertaskinfoIds).toArray());
        for (DynamicObject e : usertaskinfoList) {
            e.set("modifier", getUserId());
            e.set("modifytime", TimeServiceHelper.now());
            // Every detail in the list gets the current user and time along with its new status.
            e.set("status", updateStatusMap.get(e.getLong("id")));
        }

        //切换到下一个活动
        DynamicObject nextUsertaskinfo = null;
        // Only set after a finish that has a following activity; that detail is opened as
        // PROCESSING.
        if (null != nextUsertaskinfoId) {
            nextUsertaskinfo = BusinessDataServiceHelper.loadSingle(nextUsertaskinfoId, "bcm_usertaskinfo",
                "id,status,modifier,modifytime");
            nextUsertaskinfo.set("modifier", getUserId());
            nextUsertaskinfo.set("modifytime", TimeServiceHelper.now());
            nextUsertaskinfo.set("status", TaskStatusEnum.PROCESSING.getCode());
        }

        int recordFinishnumUpdate = 0;
        Pair<Integer, Integer> recordProgress = null;
        // All entries share one status (all FINISH after a finish, one PROCESSING after a cancel),
        // so the first decides the sign. Example: finishing three gives +3, cancelling one gives
        // -1.
        int usertaskFinishnumUpdate = Objects.equals(TaskStatusEnum.FINISH.getCode(),
            usertaskinfoModelList.get(0).getStatus())
            ? usertaskinfoModelList.size() : -usertaskinfoModelList.size();

        // The progress pair is read before anything is saved, and the delta is added to its first
        // value. Example: 2 plus a delta of 3 stores 5.
        Pair<Integer, Integer> progress = UserTaskHelper.getUserTaskFinishProgress(userTaskModel.getId());
        DynamicObject usertaskDyn = BusinessDataServiceHelper.loadSingle(userTaskModel.getId(), "bcm_usertask",
            "id,activity,status,modifier,modifytime,finishnum");
        usertaskDyn.set("activity", curActivityId);
        usertaskDyn.set("finishnum", progress.p1 + usertaskFinishnumUpdate);
        usertaskDyn.set("modifier", getUserId());
        usertaskDyn.set("modifytime", TimeServiceHelper.now());
        // The task record's count changes only when the user task's status changes: +1 when it
        // becomes FINISH, -1 when it is reopened.
        if (StringUtils.isNotEmpty(newUsertaskStatus)) {
            usertaskDyn.set("status", newUsertaskStatus);

            recordFinishnumUpdate = Objects.equals(TaskStatusEnum.FINISH.getCode(), newUsertaskStatus) ? 1 : -1;
            recordProgress = UserTaskHelper.getTaskRecordFinishProgress(userTaskModel.getTaskrecord());
        }

        DynamicObject recordDyn = null;
        // The record is loaded only when its progress was read, which requires a changed user task
        // status.
        if (null != recordProgress) {
            recordDyn = BusinessDataServiceHelper.loadSingle(userTaskModel.getTaskrecord(), "bcm_taskrecord",
                "id,status,modifier,modifytime,finishnum");
            if (StringUtils.isNotEmpty(newRecordStatus)) {
                recordDyn.set("status", newRecordStatus);
            }
            recordDyn.set("finishnum", recordProgress.p1 + recordFinishnumUpdate);
            recordDyn.set("modifier", getUserId());
            recordDyn.set("modifytime", TimeServiceHelper.now());
        }

        // All saves share one new transaction; any error marks it for rollback and is rethrown as
        // KDBizException with the original message, and the handle is always closed.
        TXHandle tx = TX.requiresNew();
        try {
            SaveServiceHelper.save(usertaskinfoList);
            if (null != nextUsertaskinfo) {
                SaveServiceHelper.save(new DynamicObject[]{nextUsertaskinfo});
            }
            SaveServiceHelper.save(new DynamicObject[]{usertaskDyn});
            if (null != recordDyn) {
                SaveServiceHelper.save(new DynamicObject[]{recordDyn});
            }
        } catch (Throwable e) {
            tx.markRollback();
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        } finally {
            tx.close();
        }
    }

    /**
     * 取用户任务的组织成员ID，非组织维度时返回0
     */
    public static long getEntityMemberId(Object usertaskObj) {
        // Accepts a DynamicObject or a UserTaskModel; any other type, null included, yields 0, as
        // does a task that is not on the entity dimension.
        long defValue = 0L;
        if (usertaskObj instanceof DynamicObject) {
            DynamicObject usertask = (DynamicObject) usertaskObj;
            return Objects.equals(usertask.getString("dimensiontype"), SysDimensionEnum.Entity.getMemberTreemodel())
                ? usertask.getLong("member_id")
                : defValue;
        }
        if (usertaskObj instanceof UserTaskModel) {
            UserTaskModel usertask = (UserTaskModel) usertaskObj;
            return Objects.equals(usertask.getDimensiontype(), SysDimensionEnum.Entity.getMemberTreemodel())
                ? usertask.getMember()
                : defValue;
        }
        return defValue;
    }

    private static void setFixedItem(StatusContext ctx, UserTaskModel usertask, TaskRecordModel taskRecord) {
        // Fills the context's fixed members with the model number, the task record's filter
        // members and the organization as id plus member number.
        Long modelId = taskRecord.getModelId();
        String modelNumber = MemberReader.findModelNumberById(modelId);
        SimpleItem orgItem = SimpleItem.newOne(ctx.getEntityMemberId(), usertask.getMemberNumber());
        ctx.setFilterMembers(modelId, taskRecord.getFilterMemberInfo(true), modelNumber, orgItem);
    }

    /**
     * 执行关联操作，可观察的操作通过操作代理执行
     */
    private static ResultBox doRelevantop(StatusContext ctx, TaskRelaOperEnum operEnum, boolean isFinishOper,
        Function<Object, ResultBox> status) {

        ResultBox result;

        // Watchable operations run inside a MethodOpProxy for MergeControlListPlugin, as COMMIT
        // when finishing and BACK when cancelling; other operations call the status function
        // directly, and the function's argument is always null.
        if (operEnum.isWatchable()) {
            StageOpTypeEnum stageOpEnum = isFinishOper ? StageOpTypeEnum.COMMIT : StageOpTypeEnum.BACK;

            result = MethodOpProxy.createInstance(getBizAppId(), ctx.getFixedItem().getModelNum(),
                    MergeControlListPlugin.class, stageOpEnum.getItem())
                .executeWithResult(() -> status.apply(null));
        } else {
            result = status.apply(null);
        }

        return result;
    }

    public static String getBizAppId() {
        String appId = (String) ThreadCache.get(KEY_APPID);
        // Falls back to "cm" when no application id was put in the thread cache.
        return StringUtils.isNotEmpty(appId) ? appId : "cm";
    }

    private static String getOpDescriotion(TaskRecordModel taskRecord, UserTaskModel usertask,
        List<UserTaskInfoModel> usertaskinfoList) {
        // The template has four slots: task template name, organization name, activity names and a
        // trailing outcome.
        String opDescriotion = ResManager.loadKDString("任务[%1$s]，组织[%2$s]，活动[%3$s]，%4$s",
            "TaskOperateHelper_2", "fi-bcm-formplugin",
            new Object[0]);

        String templateName = taskRecord.getTaskTemplateModel().getName();
        String orgName = usertask.getMemberName();
        // Several activity names, from a multi-step finish, are joined with "|".
        String actNames = org.apache.commons.lang3.StringUtils.join(usertaskinfoList.stream()
            .map(e -> e.getActivityModel().getActNameString())
            .collect(Collectors.toList()), "|");
        // The fourth slot gets "%s" followed by the success label, so the returned text still
        // holds a placeholder for the operation name.
        return String.format(opDescriotion, templateName, orgName, actNames,
            "%s" + ResultStatusEnum.SUCCESS.getName());
    }

    public static UserSelectModel builtUserSelectModel(IFormView formView, Long modelId,
        UserTaskInfoModel usertaskinfo, Long orgId) {
        UserTaskModel userTaskModel = UserTaskModel.dynToModel(usertaskinfo.getUsertask());
        TaskRecordModel taskRecord = UserTaskHelper.loadTaskRecord(userTaskModel.getTaskrecord());

        String modelIdStr = String.valueOf(modelId);
        // Organization priority: a valid orgId, else the task's member when it is on the entity
        // dimension, else null. A null organization also leaves the consolidation scheme null.
        String entityId = LongUtil.isvalidLong(orgId) ? String.valueOf(orgId)
            : Objects.equals(SysDimensionEnum.Entity.getMemberTreemodel(), userTaskModel.getDimensiontype())
                ? String.valueOf(userTaskModel.getMember())
                : null;
        String cslScheme = null;
        // Passing false to getFilterMemberInfo gives the scenario, year and period entries that
        // getMemberId reads by dimension number.
        Map<String, Tuple<Long, String, String>> filterMemberMap = taskRecord.getFilterMemberInfo(false);
        String sceneId = getMemberId(filterMemberMap, SysDimensionEnum.Scenario);
        String yearId = getMemberId(filterMemberMap, SysDimensionEnum.Year);
        String periodId = getMemberId(filterMemberMap, SysDimensionEnum.Period);
        if (StringUtils.isNotEmpty(entityId)) {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, Long.valueOf(entityId));
            // The consolidation scheme is read from the organization's cached member node.
            cslScheme = String.valueOf((Long) node.getProperty("cslscheme.id"));
        }
        UserSelectModel userModel = new UserSelectModel();
        userModel.setApplication(ModelUtil.queryApp(formView));
        userModel.setModel(modelIdStr);
        userModel.setScene(sceneId);
        userModel.setPeriod(periodId);
        userModel.setYear(yearId);
        userModel.setOrg(entityId);
        userModel.setCslScheme(cslScheme);
        userModel.setModifier(RequestContext.getOrCreate().getUserId());
        return userModel;
    }

    private static String getMemberId(Map<String, Tuple<Long, String, String>> filterMemberMap,
        SysDimensionEnum dimensionEnum) {
        // Returns null when the task record has no filter member for that dimension.
        Tuple<Long, String, String> t = filterMemberMap.get(dimensionEnum.getNumber());
        return null != t ? String.valueOf(t.p1) : null;
    }

    public static void saveUserSelect(UserSelectModel userModel) {
        // The organization is also stored separately for this user and model, but only when one is
        // present; Long.valueOf throws if the model id is not numeric.
        UserSelectUtil.savetUserSelect(userModel);
        Long modelId = Long.valueOf(userModel.getModel());
        String entityId = userModel.getOrg();
        if (StringUtils.isNotEmpty(entityId)) {
            UserSelectServiceHelper.setEntity(getUserId(), modelId, entityId);
        }
    }

    public static List<UserTaskStatusModifyResult> modifyUserTaskStatus(UserTaskStatusModifyParam param) {

        List<UserTaskInfoModel> usertaskinfos = getUserTaskInfoModel(param);
        // The caller's finish check flag is applied to every detail before processing, which
        // controls the dependent-activity check in checkFinishByDependlast.
        usertaskinfos.forEach(e -> e.setFinishCheck(param.isFinishCheck()));
        List<UserTaskStatusModifyResult> results = new ArrayList<>(usertaskinfos.size());
        for (UserTaskInfoModel usertaskinfo : usertaskinfos) {
            // Each detail is processed independently with doRelevantop false, so one detail's
            // failure message does not stop the rest.
            TaskOperateResult result = finish(param.getOrgId(), usertaskinfo, param.isFinishOper(), false);
            results.add(buildUserTaskStatusModifyResult(param, usertaskinfo, result));
        }

        return results;
    }

    public static List<UserTaskInfoModel> getUserTaskInfoModel(UserTaskStatusModifyParam param) {

        Long modelId = param.getModelId();
        // Enum valueOf throws IllegalArgumentException when the activity type name is unknown.
        TaskActivityTypeEnum activityType = TaskActivityTypeEnum.valueOf(param.getActivityType());
        Map<String, Long> dimMap = new HashMap<>(4);
        dimMap.put(SysDimensionEnum.Scenario.getNumber(), param.getScenarioId());
        dimMap.put(SysDimensionEnum.Year.getNumber(), param.getYearId());
        dimMap.put(SysDimensionEnum.Period.getNumber(), param.getPeriodId());
        Set<Long> taskrecordIds = UserTaskHelper.getTaskRecordIdByDataSet(modelId, dimMap);

        //判断传了实例ID，是否出自于根据情景、年、期间查询的结果集
        if (CollectionUtils.isEmpty(taskrecordIds)
            || LongUtil.isvalidLong(param.getTaskId())
            && !taskrecordIds.contains(param.getTaskId())) {
            throw new KDBizException(
                ResManager.loadKDString("根据情景财年期间查询任务实例为空。", "TaskOperateHelper_3", "fi-bcm-formplugin"));
        }

        if (LongUtil.isvalidLong(param.getTaskId())) {
            // A valid task id narrows processing to that single task record.
            taskrecordIds = Collections.singleton(param.getTaskId());
        }

        Set<Long> orgIds = Collections.singleton(param.getOrgId());
        //转为替换后的指定归属组织
        orgIds = QueryMemberDetailsHelper.change2BaseMember(orgIds);

        // The caller's parameter object is changed to hold the mapped organization, or null, and
        // finish later reads this value.
        param.setOrgId(orgIds.stream().findFirst().orElseGet(() -> null));

        //判断是否有归属组织权限
        orgIds = PermissionServiceImpl.getInstance(modelId).matchReadOrWritePermMembers(
            MemberReader.getDimensionIdByNum(modelId, "Entity"), "bcm_entitymembertree", orgIds);
        if (CollectionUtils.isEmpty(orgIds)) {
            throw new KDBizException(ResManager.loadKDString("组织没有只读和读写权限。", "TaskOperateHelper_4", "fi-bcm-formplugin"));
        }

        List<UserTaskModel> usertaskList = UserTaskHelper.loadUserTask(modelId, orgIds, taskrecordIds);
        if (CollectionUtils.isEmpty(usertaskList)) {
            throw new KDBizException(
                ResManager.loadKDString("组织没有实例分发记录。", "TaskOperateHelper_5", "fi-bcm-formplugin"));
        }

        Set<Long> userTaskIds = usertaskList.stream().map(DynaEntityObject::getId).collect(Collectors.toSet());
        // Only details whose activity has the requested type are loaded; an empty result throws
        // with the type name.
        List<UserTaskInfoModel> usertaskinfoList = UserTaskHelper.loadUserTaskInfo(userTaskIds, null, false,
            new QFilter("activity.type", "=", activityType.getType()));
        if (CollectionUtils.isEmpty(usertaskinfoList)) {
            throw new KDBizException(String.format(
                ResManager.loadKDString("组织没有活动类型为“%s”的实例分发活动明细。", "TaskOperateHelper_6", "fi-bcm-formplugin"),
                param.getActivityType()));
        }
        return usertaskinfoList;
    }

    public static UserTaskStatusModifyResult buildUserTaskStatusModifyResult(UserTaskStatusModifyParam param,
        UserTaskInfoModel usertaskinfo, TaskOperateResult result) {

        // Tips go only to the log and never into the returned text.
        if (CollectionUtils.isNotEmpty(result.getResult().getTipList())) {
            log.info("result tips：" + result.getResult().getTipList());
        }
        String operDescriotion = null;
        if (StringUtils.isNotEmpty(result.getOperDescriotion())) {
            // On success, the operation name fills the description's placeholder, and an operation
            // log with an "Openapi:" prefix is filed under bcm_usertasklist.
            String opName = param.isFinishOper() ? OpItemEnum.FINISH.getName() : OpItemEnum.CANCEL.getName();

            operDescriotion = String.format(result.getOperDescriotion(), opName);
            ILogService ilogService = ServiceFactory.getService(ILogService.class);
            ilogService.addLog(OperationLogUtil.buildLogInfo(opName, "Openapi:" + operDescriotion, param.getModelId(),
                "bcm_usertasklist"));

        } else {
            // Otherwise the result's messages are joined with spaces, or an empty string is used
            // when there is no message list.
            List<MessageInfo> msgList = null != result.getResult() ? result.getResult().getMessageList() : null;
            operDescriotion = null != msgList ? String.join(" ",
                msgList.stream().map(MessageInfo::getMessage).collect(Collectors.toList())) : "";
        }
        UserTaskStatusModifyResult modifyResult = new UserTaskStatusModifyResult();
        modifyResult.setTaskId(usertaskinfo.getUserTaskModel().getTaskrecord());
        modifyResult.setUsertaskinfoId(usertaskinfo.getId());
        modifyResult.setOperDescriotion(operDescriotion);
        // Success means at least one detail changed status, even if the related operation later in
        // the chain failed.
        modifyResult.setSuccess(CollectionUtils.isNotEmpty(result.getSuccessList()));
        return modifyResult;
    }
}
