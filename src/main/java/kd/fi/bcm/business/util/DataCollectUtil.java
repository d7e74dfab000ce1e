package kd.fi.bcm.business.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;

/**
 * Helpers of data collection.
 */
public class DataCollectUtil {

    private DataCollectUtil() {
    }

    /**
     * The member numbers of the dimension the current user has no permission on.
     */
    public static Set<String> getNotPermNumsByNums(long modelId, String dimNumber, Collection<String> numbers) {
        Map<Long, String> members = queryMembers(modelId, dimNumber, numbers);
        Set<String> result = new HashSet<>(8);
        if (members.isEmpty()) {
            return result;
        }
        long dimId = DimensionServiceHelper.getIdByNum("bcm_dimension", modelId, dimNumber);
        PermissionService service = PermissionServiceImpl.getInstance(modelId);
        for (Long id : service.matchNoPermMembers(dimId, DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNumber), members.keySet())) {
            result.add(members.get(id));
        }
        return result;
    }

    /**
     * The member numbers of the dimension the current user may read or write.
     */
    public static Set<String> getReadOrWritePermMembersByNums(Long modelId, String dimNumber, Collection<String> numbers) {
        Set<String> result = new HashSet<>(numbers);
        result.retainAll(queryMembers(modelId, dimNumber, numbers).values());
        result.removeAll(getNotPermNumsByNums(modelId, dimNumber, numbers));
        return result;
    }

    /**
     * The message of an exception, else its type.
     */
    public static String getErrorMsg(Throwable e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
    }

    private static Map<Long, String> queryMembers(long modelId, String dimNumber, Collection<String> numbers) {
        Map<Long, String> members = new HashMap<>(numbers.size());
        if (numbers.isEmpty()) {
            return members;
        }
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("number", "in", numbers));
        String entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNumber);
        if ("bcm_userdefinedmembertree".equals(entity)) {
            filter.and(new QFilter("dimension.number", "=", dimNumber));
        }
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,number", new QFilter[]{filter})) {
            members.put(row.getLong("id"), row.getString("number"));
        }
        return members;
    }
}
