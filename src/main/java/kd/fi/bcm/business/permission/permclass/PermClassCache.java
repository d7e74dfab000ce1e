package kd.fi.bcm.business.permission.permclass;

import java.util.HashSet;
import java.util.Set;

import com.google.common.collect.ArrayListMultimap;

import kd.bos.context.RequestContext;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;

/**
 * Lookups of objects by the permission their classes give the current user.
 */
public class PermClassCache {

    private PermClassCache() {
    }

    /**
     * The objects of the entity in the model whose class gives the current user one of the
     * permissions.
     */
    public static Set<Long> getPermClassIds(long modelId, String entityName, DataTypeEnum... types) {
        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap(entityName, String.valueOf(modelId),
                String.valueOf(RequestContext.get().getCurrUserId()));
        Set<Long> ids = new HashSet<>(16);
        for (DataTypeEnum type : types) {
            ids.addAll(map.get(type.getIndex()));
        }
        return ids;
    }
}
