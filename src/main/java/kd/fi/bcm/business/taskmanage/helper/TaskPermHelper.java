package kd.fi.bcm.business.taskmanage.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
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
}
