package kd.fi.bcm.business.taskmanage.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityTypeEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskInfoModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;

/**
 * Reads task records (bcm_taskrecord), the user tasks of their members (bcm_usertask) and the user tasks'
 * activities (bcm_usertaskinfo, in order of executeseq).
 */
public class UserTaskHelper {

    private UserTaskHelper() {
    }

    /**
     * The task records of the model whose fixed members (filtermemberentry) are the given ones, by dimension
     * number (Scenario, Year, Period -> member id).
     */
    public static Set<Long> getTaskRecordIdByDataSet(Long modelId, Map<String, Long> dimMap) {
        Set<Long> recordIds = null;
        for (Map.Entry<String, Long> e : dimMap.entrySet()) {
            long dimId = MemberReader.getDimensionIdByNum(modelId, e.getKey());
            QFilter filter = new QFilter("model", "=", modelId).and("filtermemberentry.dimension", "=", dimId)
                .and("filtermemberentry.member", "=", e.getValue());
            Set<Long> ids = QueryServiceHelper.query(TaskRecordModel.ENTITY, "id", filter.toArray()).stream()
                .map(r -> r.getLong("id")).collect(Collectors.toSet());
            if (recordIds == null) {
                recordIds = ids;
            } else {
                recordIds.retainAll(ids);
            }
        }
        if (recordIds == null) {
            recordIds = QueryServiceHelper.query(TaskRecordModel.ENTITY, "id",
                new QFilter("model", "=", modelId).toArray()).stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
        }
        return recordIds;
    }

    /**
     * The user tasks of the members in the task records of the model.
     */
    public static List<UserTaskModel> loadUserTask(Long modelId, Set<Long> memberIds, Set<Long> taskRecordIds) {
        QFilter filter = new QFilter("taskrecord", "in", taskRecordIds).and("member", "in", memberIds)
            .and("taskrecord.model", "=", modelId);
        return QueryServiceHelper.query(UserTaskModel.ENTITY, UserTaskModel.FIELDS, filter.toArray()).stream()
            .map(UserTaskModel::of).collect(Collectors.toList());
    }

    /**
     * Of the user tasks, their report activities (user task id -> activity ids in order), optionally only those
     * in the status and with the relevant operation (codes; null for any).
     */
    public static Map<Long, List<Long>> queryUserTaskReportAct(Set<Long> userTaskIds, String status, String relevantop) {
        QFilter filter = new QFilter("usertask", "in", userTaskIds)
            .and("activity.type", "=", TaskActivityTypeEnum.Report.getType());
        if (status != null) {
            filter.and("status", "=", status);
        }
        if (relevantop != null) {
            filter.and("activity.relevantop", "=", relevantop);
        }
        Map<Long, List<Long>> map = new HashMap<>(userTaskIds.size());
        QueryServiceHelper.query(UserTaskInfoModel.ENTITY, "id,usertask", filter.toArray(), "executeseq")
            .forEach(r -> map.computeIfAbsent(r.getLong("usertask"), k -> new ArrayList<>(4)).add(r.getLong("id")));
        return map;
    }

    /**
     * The user tasks of the org in the model's task records on the scenario, year and period.
     */
    public static List<UserTaskModel> getTaskRecordList(Long modelId, Long orgId, Long scenarioId, Long yearId, Long periodId) {
        Map<String, Long> dimMap = new HashMap<>(4);
        dimMap.put(SysDimensionEnum.Scenario.getNumber(), scenarioId);
        dimMap.put(SysDimensionEnum.Year.getNumber(), yearId);
        dimMap.put(SysDimensionEnum.Period.getNumber(), periodId);
        return loadUserTask(modelId, Collections.singleton(orgId), getTaskRecordIdByDataSet(modelId, dimMap));
    }

    public static TaskRecordModel loadTaskRecord(Long taskRecordId) {
        return TaskRecordModel.dynObjToTaskRecordModel(taskRecordId);
    }

    /**
     * The activities of the user task in order of execution, up to the sequence (all when null).
     */
    public static List<UserTaskInfoModel> loadUserTaskInfo(Long userTaskId, Integer toExecuteseq) {
        QFilter filter = new QFilter("usertask", "=", userTaskId);
        if (toExecuteseq != null) {
            filter.and("executeseq", "<=", toExecuteseq);
        }
        return QueryServiceHelper.query(UserTaskInfoModel.ENTITY, UserTaskInfoModel.FIELDS, filter.toArray(), "executeseq")
            .stream().map(UserTaskInfoModel::of).collect(Collectors.toList());
    }

    /**
     * The activities of the user tasks that pass the filters, optionally only in the status (code; null for
     * any); sorted by user task and execution order when asked.
     */
    public static List<UserTaskInfoModel> loadUserTaskInfo(Set<Long> userTaskIds, String status, boolean sorted,
            QFilter... filters) {
        QFilter filter = new QFilter("usertask", "in", userTaskIds);
        if (status != null) {
            filter.and("status", "=", status);
        }
        for (QFilter f : filters) {
            filter.and(f);
        }
        return QueryServiceHelper.query(UserTaskInfoModel.ENTITY, UserTaskInfoModel.FIELDS, filter.toArray(),
            sorted ? "usertask,executeseq" : null).stream().map(UserTaskInfoModel::of).collect(Collectors.toList());
    }

    /**
     * The activities of the user task after the sequence, in order of execution.
     */
    public static List<UserTaskInfoModel> nextUserTaskInfo(Long userTaskId, int executeseq) {
        QFilter filter = new QFilter("usertask", "=", userTaskId).and("executeseq", ">", executeseq);
        return QueryServiceHelper.query(UserTaskInfoModel.ENTITY, UserTaskInfoModel.FIELDS, filter.toArray(), "executeseq")
            .stream().map(UserTaskInfoModel::of).collect(Collectors.toList());
    }

    /**
     * Whether every activity of the user task is finished once the given ones are.
     */
    public static boolean userTaskFinish(Long userTaskId, List<UserTaskInfoModel> finishing) {
        Set<Long> finishingIds = finishing.stream().map(UserTaskInfoModel::getId).collect(Collectors.toSet());
        return loadUserTaskInfo(userTaskId, null).stream().allMatch(
            e -> finishingIds.contains(e.getId()) || Objects.equals(TaskStatusEnum.FINISH.getCode(), e.getStatus()));
    }

    /**
     * Whether every user task of the record other than the given one is finished.
     */
    public static boolean taskRecordFinish(Long userTaskId, Long taskRecordId) {
        QFilter filter = new QFilter("taskrecord", "=", taskRecordId).and("id", "!=", userTaskId);
        return QueryServiceHelper.query(UserTaskModel.ENTITY, "id,status", filter.toArray()).stream()
            .allMatch(e -> Objects.equals(TaskStatusEnum.FINISH.getCode(), e.getString("status")));
    }

    /**
     * The user task's stored count of finished activities and its count of activities.
     */
    public static Pair<Integer, Integer> getUserTaskFinishProgress(Long userTaskId) {
        return progress(UserTaskModel.ENTITY, userTaskId);
    }

    /**
     * The task record's stored count of finished user tasks and its count of user tasks.
     */
    public static Pair<Integer, Integer> getTaskRecordFinishProgress(Long taskRecordId) {
        return progress(TaskRecordModel.ENTITY, taskRecordId);
    }

    private static Pair<Integer, Integer> progress(String entity, Long id) {
        DynamicObject row = QueryServiceHelper.queryOne(entity, "finishnum,totalnum", new QFilter("id", "=", id).toArray());
        return row == null ? Pair.onePair(0, 0) : Pair.onePair(row.getInt("finishnum"), row.getInt("totalnum"));
    }

    /** The task records with the ids, by id. */
    public static Map<Long, TaskRecordModel> loadTaskRecordMap(Set<Long> taskRecordIds) {
        Map<Long, TaskRecordModel> records = new HashMap<>(taskRecordIds.size());
        for (Long taskRecordId : taskRecordIds) {
            records.put(taskRecordId, loadTaskRecord(taskRecordId));
        }
        return records;
    }

    /** The user tasks of the orgs in the model's task records fixed on the members (dimension number -> id). */
    public static List<UserTaskModel> getTaskRecordListByDimMap(Long modelId, Set<Long> orgIds, Map<String, Long> dimMap) {
        return loadUserTask(modelId, orgIds, getTaskRecordIdByDataSet(modelId, dimMap));
    }

    /** The filter of the activities (bcm_usertaskinfo) of the user task. */
    public static QFilter getUsertaskinfoFilter(Long userTaskId) {
        return new QFilter("usertask", "=", userTaskId);
    }

    /** The task records of the model fixed on the members, only those in the status when it is given. */
    public static Set<Long> getTaskRecordIdByDataSet(Long modelId, Map<String, Long> dimMap, String status) {
        Set<Long> recordIds = getTaskRecordIdByDataSet(modelId, dimMap);
        if (status != null && !recordIds.isEmpty()) {
            recordIds = QueryServiceHelper.query(TaskRecordModel.ENTITY, "id",
                new QFilter("id", "in", recordIds).and("status", "=", status).toArray()).stream()
                .map(r -> r.getLong("id")).collect(Collectors.toSet());
        }
        return recordIds;
    }

    /**
     * The status of each listed user task's (rows of id, activity) current activity: its user task activity row's
     * status, by user task id.
     */
    public static Map<Long, String> queryUserTaskInfoStatus(DynamicObjectCollection rows) {
        Map<Long, Long> currentAct = new HashMap<>(rows.size());
        rows.forEach(r -> currentAct.put(r.getLong("id"), r.getLong("activity")));
        Map<Long, String> result = new HashMap<>(rows.size());
        if (currentAct.isEmpty()) {
            return result;
        }
        QueryServiceHelper.query(UserTaskInfoModel.ENTITY, "usertask,activity,status",
                new QFilter("usertask", "in", currentAct.keySet()).toArray()).forEach(e -> {
                    if (Objects.equals(currentAct.get(e.getLong("usertask")), e.getLong("activity"))) {
                        result.put(e.getLong("usertask"), e.getString("status"));
                    }
                });
        return result;
    }

    /** The activity models of the activities by id (ids of no activity left out). */
    public static Map<Long, TaskTemplateActModel> queryActivityMap(Set<Long> activityIds) {
        Map<Long, TaskTemplateActModel> result = new HashMap<>(activityIds.size());
        QueryServiceHelper.query(TaskTemplateActModel.ENTITY, "id",
                new QFilter("id", "in", activityIds).toArray())
            .forEach(e -> result.put(e.getLong("id"), TaskTemplateActModel.load(e.getLong("id"))));
        return result;
    }

    /** The user tasks (bcm_usertask) passing the filter, in the order given. */
    public static DynamicObjectCollection queryUserTaskList(QFilter filter, String selectFields,
            String orderBy) {
        return QueryServiceHelper.query(UserTaskModel.ENTITY, selectFields, filter.toArray(), orderBy);
    }
}
