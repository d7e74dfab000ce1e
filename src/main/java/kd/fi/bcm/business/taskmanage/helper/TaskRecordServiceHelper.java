package kd.fi.bcm.business.taskmanage.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.taskmanage.enums.TaskReocrdStatusEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.business.taskmanage.model.TaskRecordTplModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActTplEntry;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateDisdimEntry;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateModel;
import kd.fi.bcm.business.taskmanage.model.TaskTmplStatus;
import kd.fi.bcm.business.taskmanage.model.UserTaskInfoModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * Services of task records (bcm_taskrecord). The templates a record's activities report on are its entry
 * acttplentry (activity, template, iscycletable): report templates or cycle tables.
 */
public class TaskRecordServiceHelper {

    private TaskRecordServiceHelper() {
    }

    /**
     * The templates the user task activity reports on for the org: whether they are cycle tables, and their
     * ids (cycle table ids, or report template ids; with isTemplateGroup the templates' groups instead).
     * Empty when the activity's user task is not the org's in a record of the model.
     */
    public static Pair<Boolean, List<Long>> getTaskRecordTemplateIds(long modelId, long orgId, long taskInfoId,
            boolean isTemplateGroup) {
        List<Long> ids = new ArrayList<>(16);
        boolean isCycleTable = false;
        UserTaskInfoModel taskInfo = UserTaskInfoModel.dynToModel(taskInfoId);
        UserTaskModel userTask = UserTaskModel.dynToModel(taskInfo.getUsertask());
        if (userTask.getMember() == null || userTask.getMember() != orgId) {
            return Pair.onePair(false, ids);
        }
        return activityTemplateIds(modelId, userTask.getTaskrecord(), taskInfo.getActivity(), isTemplateGroup);
    }

    /**
     * The templates the activity of the task record reports on (entry acttplentry): whether they are cycle tables,
     * and their ids (with isTemplateGroup, unless they are cycle tables, the templates' groups instead).
     */
    private static Pair<Boolean, List<Long>> activityTemplateIds(Long modelId, Long taskRecordId, Long activityId,
            boolean isTemplateGroup) {
        List<Long> ids = new ArrayList<>(16);
        boolean isCycleTable = false;
        for (DynamicObject row : QueryServiceHelper.query("bcm_taskrecord",
                "acttplentry.activity,acttplentry.template,acttplentry.iscycletable",
                new QFilter("id", "=", taskRecordId).and("model", "=", modelId).and("acttplentry.activity", "=", activityId).toArray())) {
            if (row.getLong("acttplentry.activity") == activityId) {
                isCycleTable = row.getBoolean("acttplentry.iscycletable");
                ids.add(row.getLong("acttplentry.template"));
            }
        }
        if (!isCycleTable && isTemplateGroup && !ids.isEmpty()) {
            List<Long> groups = new ArrayList<>(ids.size());
            QueryServiceHelper.query("bcm_templateentity", "group", new QFilter("id", "in", ids).toArray())
                .forEach(e -> groups.add(e.getLong("group")));
            ids = groups;
        }
        return Pair.onePair(isCycleTable, ids);
    }

    /**
     * The templates among templateIds of the model that apply to one of the scenarios: those whose scenario
     * list (bcm_templateentity.scene) is empty or holds one of them. With no scenario given every template stays.
     */
    public static Set<Long> filterTemplateByScenario(long modelId, List<Long> scenarioIds,
            Collection<Long> templateIds) {
        Set<Long> result = new HashSet<>(templateIds);
        if (scenarioIds == null || scenarioIds.isEmpty() || templateIds.isEmpty()) {
            return result;
        }
        Map<Long, Set<Long>> scenes = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_templateentity", "id,scene.fbasedataid",
                new QFilter("model", "=", modelId).and("id", "in", templateIds).toArray())) {
            Set<Long> ids = scenes.computeIfAbsent(row.getLong("id"), k -> new HashSet<>(4));
            if (row.getLong("scene.fbasedataid") != 0L) {
                ids.add(row.getLong("scene.fbasedataid"));
            }
        }
        result.removeIf(id -> {
            Set<Long> ids = scenes.get(id);
            return ids == null || !ids.isEmpty() && scenarioIds.stream().noneMatch(ids::contains);
        });
        return result;
    }

    /** Whether each activity of the task records reports on cycle tables, keyed (record id, activity id). */
    public static org.apache.commons.collections4.map.MultiKeyMap<Long, Boolean> getActCyclableByRecord(
            Set<Long> taskRecordIds) {
        org.apache.commons.collections4.map.MultiKeyMap<Long, Boolean> map = new org.apache.commons.collections4.map.MultiKeyMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_taskrecord", "id,acttplentry.activity,acttplentry.iscycletable",
                new QFilter("id", "in", taskRecordIds).toArray())) {
            if (row.getLong("acttplentry.activity") != 0L) {
                map.put(row.getLong("id"), row.getLong("acttplentry.activity"), row.getBoolean("acttplentry.iscycletable"));
            }
        }
        return map;
    }

    /**
     * The templates the activity of the task record reports on (entry acttplentry; with isTemplateGroup their
     * groups, unless they are cycle tables), for each of the orgs that has a user task in the record.
     */
    public static Map<Long, List<Long>> getTaskRecordTemplateIds(Long modelId, Set<Long> orgIds,
            Long taskRecordId, long activityId, boolean isTemplateGroup) {
        Map<Long, List<Long>> result = new HashMap<>(orgIds.size());
        List<Long> ids = activityTemplateIds(modelId, taskRecordId, activityId, isTemplateGroup).p2;
        for (DynamicObject userTask : QueryServiceHelper.query("bcm_usertask", "member",
                new QFilter("taskrecord", "=", taskRecordId).and("member", "in", orgIds).toArray())) {
            result.put(userTask.getLong("member"), ids);
        }
        return result;
    }

    /**
     * The members the task template is distributed to: the ranges of its distribution scopes
     * (entryentity_disdim) in its distribution dimension, less the scopes it leaves out (isapply 1), in tree
     * order. The scenario, year and period the record is made for don't narrow it.
     */
    public static List<Long> getRangeOrgIdsByDisDim(TaskTemplateModel template,
            Long scenarioId, Long yearId, Long periodId) {
        String entity = template.getDisdimensionentity() == null || template.getDisdimensionentity().isEmpty()
                ? "bcm_entitymembertree" : template.getDisdimensionentity();
        Set<Long> taken = new LinkedHashSet<>(16);
        Set<Long> leftOut = new HashSet<>(16);
        for (TaskTemplateDisdimEntry dis : template.getTaskTemplateDisdim()) {
            boolean isCustom = dis.getMemberid() == 0L;
            long memberId = isCustom ? dis.getPropertyvalue() : dis.getMemberid();
            DynamicObject member = QueryServiceHelper.queryOne(entity, "id,number", new QFilter("id", "=", memberId).toArray());
            MembRangeItem range = new MembRangeItem(
                    entity, memberId, member == null ? "" : member.getString("number"), dis.getRange() == 0 ? 10 : dis.getRange(), isCustom,
                    template.getModelId());
            Set<Long> target = dis.getIsapply() == 1 ? leftOut : taken;
            range.matchItems(item -> target.add(item.id));
        }
        taken.removeAll(leftOut);
        return new ArrayList<>(taken);
    }

    /** Whether the model has a task record of a merge task template on the members (dimension number -> id). */
    public static boolean existDimByMergeTask(Long modelId, Map<String, Long> dimMap) {
        Set<Long> recordIds = UserTaskHelper.getTaskRecordIdByDataSet(modelId, dimMap);
        if (recordIds.isEmpty()) {
            return false;
        }
        return QueryServiceHelper.exists("bcm_taskrecord", new QFilter("id", "in", recordIds)
                .and("tasktemplate.type", "=", TaskTemplateModel.TypeEnum.MERGE.getCode())
                .toArray());
    }

    private static final String RECORD_FIELDS = "id,model,tasktemplate,status,startmode,begintime,endtime,isforceclose,scheduleid";

    /** The task records with the ids (id, model, template, status, start mode, times, forced close, schedule). */
    public static DynamicObject[] loadTaskRecords(Set<Long> ids) {
        return BusinessDataServiceHelper.load("bcm_taskrecord", RECORD_FIELDS,
                new QFilter("id", "in", ids).toArray());
    }

    /** Sets the status of the task records; a record that starts running without a begin time begins now. */
    public static void modifyTaskRecordStatus(TaskReocrdStatusEnum status,
            DynamicObject[] records) {
        for (DynamicObject record : records) {
            record.set("status", status.getValue());
            if (status == TaskReocrdStatusEnum.RUNNING && record.get("begintime") == null) {
                record.set("begintime", TimeServiceHelper.now());
            }
        }
        SaveServiceHelper.save(records);
    }

    /**
     * Puts the user tasks of the task records back to where a new record starts them: each at its first
     * activity (processing), the others ready, nothing finished.
     */
    public static void resetTaskRecord(Set<Long> ids) {
        DynamicObject[] userTasks = BusinessDataServiceHelper.load("bcm_usertask",
                "id,status,activity,finishnum", new QFilter("taskrecord", "in", ids).toArray());
        if (userTasks.length == 0) {
            return;
        }
        Map<Long, DynamicObject> byId = new HashMap<>(userTasks.length);
        for (DynamicObject userTask : userTasks) {
            byId.put(userTask.getLong("id"), userTask);
            userTask.set("status", TaskStatusEnum.READY.getCode());
            userTask.set("finishnum", 0);
        }
        DynamicObject[] infos = BusinessDataServiceHelper.load("bcm_usertaskinfo",
                "id,usertask,activity,status,executeseq", new QFilter("usertask", "in", byId.keySet()).toArray());
        for (DynamicObject info : infos) {
            boolean first = info.getInt("executeseq") == 1;
            info.set("status", first ? TaskStatusEnum.PROCESSING.getCode()
                    : TaskStatusEnum.READY.getCode());
            if (first) {
                DynamicObject userTask = byId.get(TaskTemplateActModel.refIdOf(info.get("usertask")));
                userTask.set("status", TaskStatusEnum.PROCESSING.getCode());
                userTask.set("activity", info.get("activity"));
            }
        }
        SaveServiceHelper.save(userTasks);
        SaveServiceHelper.save(infos);
    }

    /** Deletes the task records with their user tasks and their activities; the ids of the records' schedules. */
    public static Set<String> deleteTaskRecord(Set<Long> ids) {
        Set<String> scheduleIds = new HashSet<>(ids.size());
        for (DynamicObject record : QueryServiceHelper.query("bcm_taskrecord", "id,scheduleid", new QFilter("id", "in", ids).toArray())) {
            String scheduleId = record.getString("scheduleid");
            if (scheduleId != null && !scheduleId.isEmpty()) {
                scheduleIds.add(scheduleId);
            }
        }
        List<Long> userTaskIds = new ArrayList<>(16);
        QueryServiceHelper.query("bcm_usertask", "id", new QFilter("taskrecord", "in", ids).toArray())
                .forEach(r -> userTaskIds.add(r.getLong("id")));
        if (!userTaskIds.isEmpty()) {
            DeleteServiceHelper.delete("bcm_usertaskinfo", new QFilter("usertask", "in", userTaskIds).toArray());
            DeleteServiceHelper.delete("bcm_usertask", new QFilter("id", "in", userTaskIds).toArray());
        }
        DeleteServiceHelper.delete("bcm_taskrecord", new QFilter("id", "in", ids).toArray());
        return scheduleIds;
    }

    /** The distribution dimension of the task template (its disdimensionentity); null when the model has none. */
    public static Dimension getDimensionByTaskTemplate(
            TaskTemplateModel template) {
        if (template == null) {
            return null;
        }
        SysDimensionEnum dim = kd.fi.bcm.common.enums.dimension.SysDimensionEnum
                .getEnumByMemberTreemodel(template.getDisdimensionentity() == null || template.getDisdimensionentity().isEmpty()
                        ? "bcm_entitymembertree" : template.getDisdimensionentity());
        return dim == null ? null : SchemeContext.getInstance(template.getModelId())
                .getDimensionByNumber(dim.getNumber());
    }

    /**
     * The members of the dimension an exception row of a record's templates covers: its member (entity, or a
     * custom property value) with its range (10, the member itself, when it has none).
     */
    public static Set<Long> getRangeOrgIdsByDisDim(Long modelId, Dimension dimension,
            TaskRecordTplModel item) {
        boolean isCustom = item.getEntity() == null || item.getEntity() == 0L;
        long memberId = isCustom ? (item.getPropertyvalue() == null ? 0L : item.getPropertyvalue()) : item.getEntity();
        String entity = SysDimensionEnum.getMemberTreemodelByNumber(dimension.getNumber());
        DynamicObject member = QueryServiceHelper.queryOne(entity, "id,number", new QFilter("id", "=", memberId).toArray());
        int range = item.getRange() == null || item.getRange().isEmpty() ? 10 : Integer.parseInt(item.getRange());
        Set<Long> ids = new LinkedHashSet<>(16);
        new MembRangeItem(entity, memberId, member == null ? "" : member.getString("number"),
                range, isCustom, modelId).matchItems(e -> ids.add(e.id));
        return ids;
    }

    /**
     * The report progress of each user task (by id; the value of the map is its org) of the task record: the
     * record's report templates (cycle tables left out) and how many of them the org's reports of the record's
     * scenario, year and period have completed, committed and passed the check-up, in the org's own currency, and
     * in the parent currency ("PC") for the org and each of its share orgs ({@code baseShareIdMap}: org to share orgs).
     */
    public static Map<Long, TaskTmplStatus> getUserTaskReportProgress(
            TaskRecordModel taskRecord, Map<Long, Long> usertaskAndOrgIds,
            Long schemeId, Map<Long, Set<Long>> baseShareIdMap) {
        Map<Long, TaskTmplStatus> result = new HashMap<>(usertaskAndOrgIds.size());
        long modelId = taskRecord.getModelId();
        Set<Long> templateIds = new HashSet<>(16);
        QueryServiceHelper.query("bcm_taskrecord", "acttplentry.template,acttplentry.iscycletable",
                new QFilter("id", "=", taskRecord.getId()).toArray()).forEach(e -> {
                    if (!e.getBoolean("acttplentry.iscycletable") && e.getLong("acttplentry.template") != 0L) {
                        templateIds.add(e.getLong("acttplentry.template"));
                    }
                });
        Map<String, Tuple<Long, String, String>> dims = taskRecord.getFilterMemberInfo(false);
        Set<Long> orgIds = new HashSet<>(usertaskAndOrgIds.values());
        usertaskAndOrgIds.values().forEach(org -> orgIds.addAll(baseShareIdMap == null
                ? Collections.emptySet() : baseShareIdMap.getOrDefault(org, Collections.emptySet())));
        // org -> currency number -> reports
        Map<Long, Map<String, List<DynamicObject>>> reports = new HashMap<>(orgIds.size());
        if (!templateIds.isEmpty() && !orgIds.isEmpty()) {
            QFilter filter = new QFilter("model", "=", modelId)
                    .and("scene", "=", dims.get(SysDimensionEnum.Scenario.getNumber()).p1)
                    .and("fyear", "=", dims.get(SysDimensionEnum.Year.getNumber()).p1)
                    .and("period", "=", dims.get(SysDimensionEnum.Period.getNumber()).p1)
                    .and("entity", "in", orgIds).and("template", "in", templateIds);
            QueryServiceHelper.query("bcm_reportentity", "entity,currency.number,reportstatus,checkstatus", filter.toArray())
                    .forEach(e -> reports.computeIfAbsent(e.getLong("entity"), k -> new HashMap<>(2))
                            .computeIfAbsent(e.getString("currency.number"), k -> new ArrayList<>(4)).add(e));
        }
        for (Map.Entry<Long, Long> entry : usertaskAndOrgIds.entrySet()) {
            Long orgId = entry.getValue();
            TaskTmplStatus status = new TaskTmplStatus(templateIds.size());
            IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, orgId);
            if (org != null && org.getCurrency() != null) {
                countReports(status.getEcCount(), reports, orgId, org.getCurrency());
            }
            Set<Long> pcOrgs = new LinkedHashSet<>();
            pcOrgs.add(orgId);
            if (baseShareIdMap != null) {
                pcOrgs.addAll(baseShareIdMap.getOrDefault(orgId, Collections.emptySet()));
            }
            for (Long pcOrg : pcOrgs) {
                countReports(status.getPcStatusMap().computeIfAbsent(pcOrg,
                        k -> new TaskTmplStatus.TmplCount()), reports, pcOrg, "PC");
            }
            result.put(entry.getKey(), status);
        }
        return result;
    }

    private static void countReports(TaskTmplStatus.TmplCount count,
            Map<Long, Map<String, List<DynamicObject>>> reports, Long orgId, String currency) {
        for (DynamicObject report : reports.getOrDefault(orgId, Collections.emptyMap())
                .getOrDefault(currency, Collections.emptyList())) {
            String status = report.getString("reportstatus");
            boolean commit = ReportStatusEnum.COMMIT.status().equals(status);
            boolean complete = commit || ReportStatusEnum.COMPLETE.status().equals(status);
            count.count(complete, commit, String.valueOf(CheckResultenum.SUCCESS.getIndex())
                    .equals(report.getString("checkstatus")));
        }
    }

    /** Rows of the distribution list a task record page builds for its own page group (groupid). */
    private static final String DIS_LIST = "bcm_taskrecord_dislist";

    /**
     * The templates of the activity that orgs are excepted from (rows of bcm_taskrecordtpl of the model and
     * activity: org or custom property value with its range, template and its kind).
     */
    public static List<TaskRecordTplModel> getTaskRecordExceptionTpl(Long modelId, long activityId) {
        List<TaskRecordTplModel> list = new ArrayList<>(8);
        for (DynamicObject row : QueryServiceHelper.query("bcm_taskrecordtpl",
                "entity,template,template.number,template.name,type,range,propertyvalue,textname,activity",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("activity", "=", activityId)})) {
            TaskRecordTplModel item = new TaskRecordTplModel();
            item.setModelId(modelId);
            item.setEntity(row.getLong("entity"));
            item.setTemplate(row.getLong("template"));
            item.setTemplateNumber(row.getString("template.number"));
            item.setTemplateName(row.getString("template.name"));
            item.setType(row.getString("type"));
            item.setRange(row.getString("range"));
            item.setPropertyvalue(row.getLong("propertyvalue"));
            item.setTextname(row.getString("textname"));
            item.setActivity(activityId);
            list.add(item);
        }
        return list;
    }

    /** Writes the exceptions of the activity (rows of bcm_taskrecordtpl, as getTaskRecordExceptionTpl reads them) in place of its rows. */
    public static void saveTaskRecordExceptionTpl(Long modelId, long activityId, List<TaskRecordTplModel> list) {
        DeleteServiceHelper.delete("bcm_taskrecordtpl", new QFilter[]{new QFilter("model", "=", modelId), new QFilter("activity", "=", activityId)});
        List<DynamicObject> rows = new ArrayList<>(list.size());
        for (TaskRecordTplModel item : list) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_taskrecordtpl");
            row.set("id", GlobalIdUtil.genGlobalLongId());
            row.set("model", modelId);
            row.set("activity", activityId);
            row.set("entity", item.getEntity());
            row.set("template", item.getTemplate());
            row.set("type", item.getType());
            row.set("range", item.getRange());
            row.set("propertyvalue", item.getPropertyvalue());
            row.set("textname", item.getTextname());
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /** Drops the distribution list rows of the page group. */
    public static void deleteDisList(String groupId) {
        if (groupId == null || groupId.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete(DIS_LIST, new QFilter("groupid", "=", groupId).toArray());
    }

    /**
     * Writes the distribution list of the template for the page group: a row for each report template of its
     * report activities and each member the template is distributed to, less the members its exceptions of the
     * activity cover (number and name of the member, the template, the scenario).
     */
    public static void createDisList(TaskTemplateModel template, String groupId,
            Long sceneId, Long yearId, Long periodId) {
        List<Long> memberIds = getRangeOrgIdsByDisDim(template, sceneId, yearId, periodId);
        if (memberIds.isEmpty()) {
            return;
        }
        String entity = template.getDisdimensionentity() == null || template.getDisdimensionentity().isEmpty()
                ? "bcm_entitymembertree" : template.getDisdimensionentity();
        Map<Long, DynamicObject> members = new HashMap<>(memberIds.size());
        QueryServiceHelper.query(entity, "id,number,name", new QFilter("id", "in", memberIds).toArray())
                .forEach(m -> members.put(m.getLong("id"), m));
        List<DynamicObject> rows = new ArrayList<>(16);
        Dimension dimension = getDimensionByTaskTemplate(template);
        for (TaskTemplateActModel act : template.getTaskTemplateAct()) {
            if (!act.isReport()) {
                continue;
            }
            Map<Long, Set<Long>> excepted = new HashMap<>(4);
            for (TaskRecordTplModel item : dimension == null ? Collections.<TaskRecordTplModel>emptyList()
                    : getTaskRecordExceptionTpl(template.getModelId(), act.getId())) {
                excepted.computeIfAbsent(item.getTemplate(), k -> new HashSet<>(16))
                        .addAll(getRangeOrgIdsByDisDim(template.getModelId(), dimension, item));
            }
            for (TaskTemplateActTplEntry tpl : act.getTaskTemplateActTpl()) {
                for (Long memberId : memberIds) {
                    DynamicObject member = members.get(memberId);
                    if (member == null || excepted.getOrDefault(tpl.getTemplateid(), Collections.emptySet()).contains(memberId)) {
                        continue;
                    }
                    DynamicObject row = BusinessDataServiceHelper.newDynamicObject(DIS_LIST);
                    row.set("id", GlobalIdUtil.genGlobalLongId());
                    row.set("groupid", groupId);
                    row.set("model", template.getModelId());
                    row.set("activity", act.getId());
                    row.set("template", tpl.getTemplateid());
                    row.set("templatenumber", tpl.getTemplatenumber());
                    row.set("iscycletable", tpl.isCycletable());
                    row.set("entity", memberId);
                    row.set("disnumber", member.getString("number"));
                    row.set("disname", member.getString("name"));
                    row.set("scenario", sceneId);
                    rows.add(row);
                }
            }
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }
}
