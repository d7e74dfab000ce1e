package kd.fi.bcm.business.taskmanage.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.taskmanage.model.UserTaskInfoModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskModel;
import kd.fi.bcm.common.Pair;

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
    public static java.util.Set<Long> filterTemplateByScenario(long modelId, List<Long> scenarioIds,
            java.util.Collection<Long> templateIds) {
        java.util.Set<Long> result = new java.util.HashSet<>(templateIds);
        if (scenarioIds == null || scenarioIds.isEmpty() || templateIds.isEmpty()) {
            return result;
        }
        java.util.Map<Long, java.util.Set<Long>> scenes = new java.util.HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_templateentity", "id,scene.fbasedataid",
                new QFilter("model", "=", modelId).and("id", "in", templateIds).toArray())) {
            java.util.Set<Long> ids = scenes.computeIfAbsent(row.getLong("id"), k -> new java.util.HashSet<>(4));
            if (row.getLong("scene.fbasedataid") != 0L) {
                ids.add(row.getLong("scene.fbasedataid"));
            }
        }
        result.removeIf(id -> {
            java.util.Set<Long> ids = scenes.get(id);
            return ids == null || !ids.isEmpty() && scenarioIds.stream().noneMatch(ids::contains);
        });
        return result;
    }

    /** Whether each activity of the task records reports on cycle tables, keyed (record id, activity id). */
    public static org.apache.commons.collections4.map.MultiKeyMap<Long, Boolean> getActCyclableByRecord(
            java.util.Set<Long> taskRecordIds) {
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
    public static java.util.Map<Long, List<Long>> getTaskRecordTemplateIds(Long modelId, java.util.Set<Long> orgIds,
            Long taskRecordId, long activityId, boolean isTemplateGroup) {
        java.util.Map<Long, List<Long>> result = new java.util.HashMap<>(orgIds.size());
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
    public static List<Long> getRangeOrgIdsByDisDim(kd.fi.bcm.business.taskmanage.model.TaskTemplateModel template,
            Long scenarioId, Long yearId, Long periodId) {
        String entity = template.getDisdimensionentity() == null || template.getDisdimensionentity().isEmpty()
                ? "bcm_entitymembertree" : template.getDisdimensionentity();
        java.util.Set<Long> taken = new java.util.LinkedHashSet<>(16);
        java.util.Set<Long> leftOut = new java.util.HashSet<>(16);
        for (kd.fi.bcm.business.taskmanage.model.TaskTemplateDisdimEntry dis : template.getTaskTemplateDisdim()) {
            boolean isCustom = dis.getMemberid() == 0L;
            long memberId = isCustom ? dis.getPropertyvalue() : dis.getMemberid();
            DynamicObject member = QueryServiceHelper.queryOne(entity, "id,number", new QFilter("id", "=", memberId).toArray());
            kd.fi.bcm.business.permission.cache.MembRangeItem range = new kd.fi.bcm.business.permission.cache.MembRangeItem(
                    entity, memberId, member == null ? "" : member.getString("number"), dis.getRange() == 0 ? 10 : dis.getRange(), isCustom,
                    template.getModelId());
            java.util.Set<Long> target = dis.getIsapply() == 1 ? leftOut : taken;
            range.matchItems(item -> target.add(item.id));
        }
        taken.removeAll(leftOut);
        return new ArrayList<>(taken);
    }

    /** Whether the model has a task record of a merge task template on the members (dimension number -> id). */
    public static boolean existDimByMergeTask(Long modelId, java.util.Map<String, Long> dimMap) {
        java.util.Set<Long> recordIds = UserTaskHelper.getTaskRecordIdByDataSet(modelId, dimMap);
        if (recordIds.isEmpty()) {
            return false;
        }
        return QueryServiceHelper.exists("bcm_taskrecord", new QFilter("id", "in", recordIds)
                .and("tasktemplate.type", "=", kd.fi.bcm.business.taskmanage.model.TaskTemplateModel.TypeEnum.MERGE.getCode())
                .toArray());
    }

    private static final String RECORD_FIELDS = "id,model,tasktemplate,status,startmode,begintime,endtime,isforceclose,scheduleid";

    /** The task records with the ids (id, model, template, status, start mode, times, forced close, schedule). */
    public static DynamicObject[] loadTaskRecords(java.util.Set<Long> ids) {
        return kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_taskrecord", RECORD_FIELDS,
                new QFilter("id", "in", ids).toArray());
    }

    /** Sets the status of the task records; a record that starts running without a begin time begins now. */
    public static void modifyTaskRecordStatus(kd.fi.bcm.business.taskmanage.enums.TaskReocrdStatusEnum status,
            DynamicObject[] records) {
        for (DynamicObject record : records) {
            record.set("status", status.getValue());
            if (status == kd.fi.bcm.business.taskmanage.enums.TaskReocrdStatusEnum.RUNNING && record.get("begintime") == null) {
                record.set("begintime", kd.bos.servicehelper.TimeServiceHelper.now());
            }
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(records);
    }

    /**
     * Puts the user tasks of the task records back to where a new record starts them: each at its first
     * activity (processing), the others ready, nothing finished.
     */
    public static void resetTaskRecord(java.util.Set<Long> ids) {
        DynamicObject[] userTasks = kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_usertask",
                "id,status,activity,finishnum", new QFilter("taskrecord", "in", ids).toArray());
        if (userTasks.length == 0) {
            return;
        }
        java.util.Map<Long, DynamicObject> byId = new java.util.HashMap<>(userTasks.length);
        for (DynamicObject userTask : userTasks) {
            byId.put(userTask.getLong("id"), userTask);
            userTask.set("status", kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum.READY.getCode());
            userTask.set("finishnum", 0);
        }
        DynamicObject[] infos = kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_usertaskinfo",
                "id,usertask,activity,status,executeseq", new QFilter("usertask", "in", byId.keySet()).toArray());
        for (DynamicObject info : infos) {
            boolean first = info.getInt("executeseq") == 1;
            info.set("status", first ? kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum.PROCESSING.getCode()
                    : kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum.READY.getCode());
            if (first) {
                DynamicObject userTask = byId.get(kd.fi.bcm.business.taskmanage.model.TaskTemplateActModel.refIdOf(info.get("usertask")));
                userTask.set("status", kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum.PROCESSING.getCode());
                userTask.set("activity", info.get("activity"));
            }
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(userTasks);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(infos);
    }

    /** Deletes the task records with their user tasks and their activities; the ids of the records' schedules. */
    public static java.util.Set<String> deleteTaskRecord(java.util.Set<Long> ids) {
        java.util.Set<String> scheduleIds = new java.util.HashSet<>(ids.size());
        for (DynamicObject record : QueryServiceHelper.query("bcm_taskrecord", "id,scheduleid", new QFilter("id", "in", ids).toArray())) {
            String scheduleId = record.getString("scheduleid");
            if (scheduleId != null && !scheduleId.isEmpty()) {
                scheduleIds.add(scheduleId);
            }
        }
        java.util.List<Long> userTaskIds = new ArrayList<>(16);
        QueryServiceHelper.query("bcm_usertask", "id", new QFilter("taskrecord", "in", ids).toArray())
                .forEach(r -> userTaskIds.add(r.getLong("id")));
        if (!userTaskIds.isEmpty()) {
            kd.bos.servicehelper.operation.DeleteServiceHelper.delete("bcm_usertaskinfo", new QFilter("usertask", "in", userTaskIds).toArray());
            kd.bos.servicehelper.operation.DeleteServiceHelper.delete("bcm_usertask", new QFilter("id", "in", userTaskIds).toArray());
        }
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete("bcm_taskrecord", new QFilter("id", "in", ids).toArray());
        return scheduleIds;
    }

    /** The distribution dimension of the task template (its disdimensionentity); null when the model has none. */
    public static kd.fi.bcm.business.scheme.Dimension getDimensionByTaskTemplate(
            kd.fi.bcm.business.taskmanage.model.TaskTemplateModel template) {
        if (template == null) {
            return null;
        }
        kd.fi.bcm.common.enums.dimension.SysDimensionEnum dim = kd.fi.bcm.common.enums.dimension.SysDimensionEnum
                .getEnumByMemberTreemodel(template.getDisdimensionentity() == null ? "bcm_entitymembertree" : template.getDisdimensionentity());
        return dim == null ? null : kd.fi.bcm.business.scheme.SchemeContext.getInstance(template.getModelId())
                .getDimensionByNumber(dim.getNumber());
    }

    /**
     * The members of the dimension an exception row of a record's templates covers: its member (entity, or a
     * custom property value) with its range (10, the member itself, when it has none).
     */
    public static java.util.Set<Long> getRangeOrgIdsByDisDim(Long modelId, kd.fi.bcm.business.scheme.Dimension dimension,
            kd.fi.bcm.business.taskmanage.model.TaskRecordTplModel item) {
        boolean isCustom = item.getEntity() == null || item.getEntity() == 0L;
        long memberId = isCustom ? (item.getPropertyvalue() == null ? 0L : item.getPropertyvalue()) : item.getEntity();
        String entity = kd.fi.bcm.common.enums.dimension.SysDimensionEnum.getMemberTreemodelByNumber(dimension.getNumber());
        DynamicObject member = QueryServiceHelper.queryOne(entity, "id,number", new QFilter("id", "=", memberId).toArray());
        int range = item.getRange() == null || item.getRange().isEmpty() ? 10 : Integer.parseInt(item.getRange());
        java.util.Set<Long> ids = new java.util.LinkedHashSet<>(16);
        new kd.fi.bcm.business.permission.cache.MembRangeItem(entity, memberId, member == null ? "" : member.getString("number"),
                range, isCustom, modelId).matchItems(e -> ids.add(e.id));
        return ids;
    }

    /**
     * The report progress of each user task (by id; the value of the map is its org) of the task record: the
     * record's report templates (cycle tables left out) and how many of them the org's reports of the record's
     * scenario, year and period have completed, committed and passed the check-up, in the org's own currency, and
     * in the parent currency ("PC") for the org and each of its share orgs ({@code baseShareIdMap}: org to share orgs).
     */
    public static java.util.Map<Long, kd.fi.bcm.business.taskmanage.model.TaskTmplStatus> getUserTaskReportProgress(
            kd.fi.bcm.business.taskmanage.model.TaskRecordModel taskRecord, java.util.Map<Long, Long> usertaskAndOrgIds,
            Long schemeId, java.util.Map<Long, java.util.Set<Long>> baseShareIdMap) {
        java.util.Map<Long, kd.fi.bcm.business.taskmanage.model.TaskTmplStatus> result = new java.util.HashMap<>(usertaskAndOrgIds.size());
        long modelId = taskRecord.getModelId();
        java.util.Set<Long> templateIds = new java.util.HashSet<>(16);
        QueryServiceHelper.query("bcm_taskrecord", "acttplentry.template,acttplentry.iscycletable",
                new QFilter("id", "=", taskRecord.getId()).toArray()).forEach(e -> {
                    if (!e.getBoolean("acttplentry.iscycletable") && e.getLong("acttplentry.template") != 0L) {
                        templateIds.add(e.getLong("acttplentry.template"));
                    }
                });
        java.util.Map<String, kd.fi.bcm.common.Tuple<Long, String, String>> dims = taskRecord.getFilterMemberInfo(false);
        java.util.Set<Long> orgIds = new java.util.HashSet<>(usertaskAndOrgIds.values());
        usertaskAndOrgIds.values().forEach(org -> orgIds.addAll(baseShareIdMap == null
                ? java.util.Collections.emptySet() : baseShareIdMap.getOrDefault(org, java.util.Collections.emptySet())));
        // org -> currency number -> reports
        java.util.Map<Long, java.util.Map<String, List<DynamicObject>>> reports = new java.util.HashMap<>(orgIds.size());
        if (!templateIds.isEmpty() && !orgIds.isEmpty()) {
            QFilter filter = new QFilter("model", "=", modelId)
                    .and("scene", "=", dims.get(kd.fi.bcm.common.enums.dimension.SysDimensionEnum.Scenario.getNumber()).p1)
                    .and("fyear", "=", dims.get(kd.fi.bcm.common.enums.dimension.SysDimensionEnum.Year.getNumber()).p1)
                    .and("period", "=", dims.get(kd.fi.bcm.common.enums.dimension.SysDimensionEnum.Period.getNumber()).p1)
                    .and("entity", "in", orgIds).and("template", "in", templateIds);
            QueryServiceHelper.query("bcm_reportentity", "entity,currency.number,reportstatus,checkstatus", filter.toArray())
                    .forEach(e -> reports.computeIfAbsent(e.getLong("entity"), k -> new java.util.HashMap<>(2))
                            .computeIfAbsent(e.getString("currency.number"), k -> new ArrayList<>(4)).add(e));
        }
        for (java.util.Map.Entry<Long, Long> entry : usertaskAndOrgIds.entrySet()) {
            Long orgId = entry.getValue();
            kd.fi.bcm.business.taskmanage.model.TaskTmplStatus status = new kd.fi.bcm.business.taskmanage.model.TaskTmplStatus(templateIds.size());
            kd.fi.bcm.common.cache.IDNumberTreeNode org = kd.fi.bcm.common.cache.MemberReader.findEntityMemberById(modelId, orgId);
            if (org != null && org.getCurrency() != null) {
                countReports(status.getEcCount(), reports, orgId, org.getCurrency());
            }
            java.util.Set<Long> pcOrgs = new java.util.LinkedHashSet<>();
            pcOrgs.add(orgId);
            if (baseShareIdMap != null) {
                pcOrgs.addAll(baseShareIdMap.getOrDefault(orgId, java.util.Collections.emptySet()));
            }
            for (Long pcOrg : pcOrgs) {
                countReports(status.getPcStatusMap().computeIfAbsent(pcOrg,
                        k -> new kd.fi.bcm.business.taskmanage.model.TaskTmplStatus.TmplCount()), reports, pcOrg, "PC");
            }
            result.put(entry.getKey(), status);
        }
        return result;
    }

    private static void countReports(kd.fi.bcm.business.taskmanage.model.TaskTmplStatus.TmplCount count,
            java.util.Map<Long, java.util.Map<String, List<DynamicObject>>> reports, Long orgId, String currency) {
        for (DynamicObject report : reports.getOrDefault(orgId, java.util.Collections.emptyMap())
                .getOrDefault(currency, java.util.Collections.emptyList())) {
            String status = report.getString("reportstatus");
            boolean commit = kd.fi.bcm.common.enums.ReportStatusEnum.COMMIT.status().equals(status);
            boolean complete = commit || kd.fi.bcm.common.enums.ReportStatusEnum.COMPLETE.status().equals(status);
            count.count(complete, commit, String.valueOf(kd.fi.bcm.common.enums.chkcheck.CheckResultenum.SUCCESS.getIndex())
                    .equals(report.getString("checkstatus")));
        }
    }

    /** Rows of the distribution list a task record page builds for its own page group (groupid). */
    private static final String DIS_LIST = "bcm_taskrecord_dislist";

    /**
     * The templates of the activity that orgs are excepted from (rows of bcm_taskrecordtpl of the model and
     * activity: org or custom property value with its range, template and its kind).
     */
    public static List<kd.fi.bcm.business.taskmanage.model.TaskRecordTplModel> getTaskRecordExceptionTpl(Long modelId, long activityId) {
        List<kd.fi.bcm.business.taskmanage.model.TaskRecordTplModel> list = new ArrayList<>(8);
        for (DynamicObject row : QueryServiceHelper.query("bcm_taskrecordtpl",
                "entity,template,template.number,template.name,type,range,propertyvalue,textname,activity",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("activity", "=", activityId)})) {
            kd.fi.bcm.business.taskmanage.model.TaskRecordTplModel item = new kd.fi.bcm.business.taskmanage.model.TaskRecordTplModel();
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

    /** Drops the distribution list rows of the page group. */
    public static void deleteDisList(String groupId) {
        if (groupId == null || groupId.isEmpty()) {
            return;
        }
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete(DIS_LIST, new QFilter("groupid", "=", groupId).toArray());
    }

    /**
     * Writes the distribution list of the template for the page group: a row for each report template of its
     * report activities and each member the template is distributed to (number and name of the member,
     * the template, the scenario).
     */
    public static void createDisList(kd.fi.bcm.business.taskmanage.model.TaskTemplateModel template, String groupId,
            Long sceneId, Long yearId, Long periodId) {
        List<Long> memberIds = getRangeOrgIdsByDisDim(template, sceneId, yearId, periodId);
        if (memberIds.isEmpty()) {
            return;
        }
        String entity = template.getDisdimensionentity() == null || template.getDisdimensionentity().isEmpty()
                ? "bcm_entitymembertree" : template.getDisdimensionentity();
        java.util.Map<Long, DynamicObject> members = new java.util.HashMap<>(memberIds.size());
        QueryServiceHelper.query(entity, "id,number,name", new QFilter("id", "in", memberIds).toArray())
                .forEach(m -> members.put(m.getLong("id"), m));
        List<DynamicObject> rows = new ArrayList<>(16);
        for (kd.fi.bcm.business.taskmanage.model.TaskTemplateActModel act : template.getTaskTemplateAct()) {
            if (!act.isReport()) {
                continue;
            }
            for (kd.fi.bcm.business.taskmanage.model.TaskTemplateActTplEntry tpl : act.getTaskTemplateActTpl()) {
                for (Long memberId : memberIds) {
                    DynamicObject member = members.get(memberId);
                    if (member == null) {
                        continue;
                    }
                    DynamicObject row = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(DIS_LIST);
                    row.set("id", kd.fi.bcm.common.util.GlobalIdUtil.genGlobalLongId());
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
            kd.bos.servicehelper.operation.SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }
}
