package kd.fi.bcm.business.taskmanage.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateModel;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;

/**
 * Permissions on the objects of task management (task records, templates), given by their permission classes.
 */
public class TaskPermHelper {

    private TaskPermHelper() {
    }

    /** The objects of the entity in the model whose permission class gives the current user the permission. */
    public static Set<Long> getPerm(Long modelId, String entityName, DataTypeEnum perm) {
        return new HashSet<>(PermClassEntityHelper.getPermissionMap(entityName, String.valueOf(modelId),
                String.valueOf(RequestContext.get().getCurrUserId())).get(perm.getIndex()));
    }

    /**
     * The user tasks (their field member) whose member of the task template's distribution dimension the current
     * user may read or write.
     */
    public static QFilter getDisMemberPerm(Long taskTemplateId) {
        TaskTemplateModel template =
            TaskTemplateModel.dynToModel(taskTemplateId);
        return getDisMemberPerm(template.getModelId(), template.getDisdimensionentity());
    }

    /** The user tasks (their field member) whose member of the model's dimension of the member tree the current user may read or write. */
    public static QFilter getDisMemberPerm(Long modelId, String memberTreemodel) {
        long dimensionId = QueryServiceHelper.queryOne("bcm_dimension", "id",
            new QFilter("model", "=", modelId).and("membermodel", "=", memberTreemodel).toArray()).getLong("id");
        return PermissionServiceImpl.getInstance(modelId)
            .getReadOrWritePermFilter(dimensionId, memberTreemodel, "member");
    }
}
