package kd.fi.bcm.business.report.easyworkbench;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.taskmanage.helper.UserTaskHelper;
import kd.fi.bcm.common.enums.easyworkbench.AuthorityScopeEnum;

/**
 * The template sets of the easy workbench: template schemes (bcm_report_worktempscheme: a named set
 * of templates of a model, used by its creator, by everybody or by the holders of its permission
 * class) and task records (bcm_taskrecord: the templates of their activities, acttplentry), either
 * of which chooses the reports the workbench shows.
 */
public class WorkTempSchemeServiceHelper {

    public static final String ENTITY = "bcm_report_worktempscheme";

    private static final String TASK_RECORD = "bcm_taskrecord";

    private WorkTempSchemeServiceHelper() {
    }

    /**
     * The template schemes of the model the current user may use (id, creator, status), in scheme
     * order.
     */
    public static DynamicObjectCollection getWorkTempSchemes(long modelId) {
        long userId = RequestContext.get().getCurrUserId();
        DynamicObjectCollection schemes = QueryServiceHelper.query(ENTITY, "id,creator,status,scope,permclass",
                new QFilter[]{new QFilter("model", "=", modelId)}, "dseq");
        Set<Long>[] permClasses = new Set[1];
        boolean admin = MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId));
        schemes.removeIf(scheme -> {
            if (scheme.getLong("creator") == userId) {
                return false;
            }
            AuthorityScopeEnum scope = AuthorityScopeEnum.getEnumByValue(scheme.getString("scope"));
            if (scope == AuthorityScopeEnum.ALL) {
                return false;
            }
            if (scope != AuthorityScopeEnum.PERM_CLASS || scheme.getLong("permclass") == 0L) {
                return true;
            }
            if (admin) {
                return false;
            }
            if (permClasses[0] == null) {
                permClasses[0] = PermClassEntityHelper.getHasDataPermission(modelId);
            }
            return !permClasses[0].contains(scheme.getLong("permclass"));
        });
        return schemes;
    }

    /**
     * Whether the template scheme is enabled and one the current user may use in the model.
     */
    public static boolean isSchemeVisible(long schemeId, long modelId) {
        for (DynamicObject scheme : getWorkTempSchemes(modelId)) {
            if (scheme.getLong("id") == schemeId) {
                return "1".equals(scheme.getString("status"));
            }
        }
        return false;
    }

    /**
     * The task records of the model started on the scenario, year and period (see
     * UserTaskHelper.getTaskRecordIdByDataSet).
     */
    public static Set<Long> getMatchingTaskRecordIds(long modelId, long scenarioId, long fyId, long periodId) {
        Map<String, Long> members = new LinkedHashMap<>(4);
        members.put("Scenario", scenarioId);
        members.put("Year", fyId);
        members.put("Period", periodId);
        return UserTaskHelper.getTaskRecordIdByDataSet(modelId, members);
    }

    /**
     * Whether the task record is one of the model started on the scenario, year and period.
     */
    public static boolean isTaskValid(long taskId, long modelId, long scenarioId, long fyId, long periodId) {
        return getMatchingTaskRecordIds(modelId, scenarioId, fyId, periodId).contains(taskId);
    }

    /**
     * The report templates (not cycle tables) of the task record's activities: id -> number.
     */
    public static Map<Long, String> getTemplateMapFromTask(long taskId) {
        Set<Long> templateIds = new HashSet<>(8);
        for (DynamicObject row : QueryServiceHelper.query(TASK_RECORD, "acttplentry.template,acttplentry.iscycletable",
                new QFilter[]{new QFilter("id", "=", taskId)})) {
            if (!row.getBoolean("acttplentry.iscycletable") && row.getLong("acttplentry.template") != 0L) {
                templateIds.add(row.getLong("acttplentry.template"));
            }
        }
        return queryTemplateIdNumberMap(templateIds);
    }

    /**
     * The templates of the template scheme: id -> number.
     */
    public static Map<Long, String> getTemplateMapFromScheme(DynamicObject scheme) {
        Set<Long> templateIds = new HashSet<>(8);
        Object templates = scheme.get("template");
        if (templates instanceof DynamicObjectCollection) {
            for (DynamicObject template : (DynamicObjectCollection) templates) {
                long id = template.getLong("fbasedataid_id");
                if (id != 0L) {
                    templateIds.add(id);
                }
            }
        }
        return queryTemplateIdNumberMap(templateIds);
    }

    /**
     * The numbers of the templates: id -> number.
     */
    public static Map<Long, String> queryTemplateIdNumberMap(Set<Long> templateIds) {
        Map<Long, String> map = new HashMap<>(templateIds.size());
        if (templateIds.isEmpty()) {
            return map;
        }
        for (DynamicObject template : QueryServiceHelper.query("bcm_templateentity", "id,number",
                new QFilter[]{new QFilter("id", "in", templateIds)})) {
            map.put(template.getLong("id"), template.getString("number"));
        }
        return map;
    }
}
