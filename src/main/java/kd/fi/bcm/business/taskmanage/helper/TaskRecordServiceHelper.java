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
        QFilter filter = new QFilter("id", "=", userTask.getTaskrecord()).and("model", "=", modelId)
            .and("acttplentry.activity", "=", taskInfo.getActivity());
        DynamicObjectCollection rows = QueryServiceHelper.query("bcm_taskrecord",
            "acttplentry.activity,acttplentry.template,acttplentry.iscycletable", filter.toArray());
        for (DynamicObject row : rows) {
            if (row.getLong("acttplentry.activity") != taskInfo.getActivity()) {
                continue;
            }
            isCycleTable = row.getBoolean("acttplentry.iscycletable");
            ids.add(row.getLong("acttplentry.template"));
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
}
