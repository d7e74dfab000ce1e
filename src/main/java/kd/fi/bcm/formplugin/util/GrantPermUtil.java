package kd.fi.bcm.formplugin.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * Grant permission (with the global parameter isPEnableGrantPerm): the members, or custom property
 * values, of a dimension that a user may hand on to others. It is granted to users and user
 * groups by rows of bcm_grantperm (model, dimension, member with its range, iscustomprop, users).
 */
public final class GrantPermUtil {

    private GrantPermUtil() {
    }

    /**
     * The ids of the members (or custom property values) of the dimension the current user may
     * grant, the member ranges expanded.
     */
    public static Set<String> getGrantPerm(Long modelId, Long dimId, Boolean isCustomProp) {
        boolean customProp = Boolean.TRUE.equals(isCustomProp);
        Map<Long, Integer> scopes = new HashMap<>(16);
        Set<String> ids = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_grantperm", "member,range", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("dimension", "=", dimId),
                new QFilter("iscustomprop", "=", customProp),
                new QFilter("users", "in", MemberPermHelper.getUserAndGroupIds(RequestContext.get().getCurrUserId()))})) {
            Integer prev = scopes.put(row.getLong("member"), row.getInt("range"));
            if (prev != null && prev.intValue() != row.getInt("range")) {
                Map<Long, Integer> other = new HashMap<>(1);
                other.put(row.getLong("member"), prev);
                resolve(modelId, dimId, customProp, other).forEach(id -> ids.add(String.valueOf(id)));
            }
        }
        resolve(modelId, dimId, customProp, scopes).forEach(id -> ids.add(String.valueOf(id)));
        return ids;
    }

    /**
     * The permission classes of the model the current user may grant, granted to the user or to the user's groups by
     * rows of bcm_class_grant (model, users, permclass).
     */
    public static Set<Long> getPermClass(long modelId) {
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_class_grant", "permclass", new QFilter[]{
                new QFilter("model", "=", modelId),
                new QFilter("users", "in", MemberPermHelper.getUserAndGroupIds(RequestContext.get().getCurrUserId()))})) {
            ids.add(row.getLong("permclass"));
        }
        return ids;
    }

    /**
     * Whether the current user may grant every member the member with the range stands for.
     */
    public static boolean hasGrantPerm(Long modelId, Long dimId, Long memberId, RangeEnum range, boolean isCustomProp) {
        Set<String> grant = getGrantPerm(modelId, dimId, isCustomProp);
        Map<Long, Integer> scope = new HashMap<>(1);
        scope.put(memberId, range.getValue());
        Set<Long> ids = resolve(modelId, dimId, isCustomProp, scope);
        return !ids.isEmpty() && ids.stream().allMatch(id -> grant.contains(String.valueOf(id)));
    }

    /**
     * Whether the member is shown: it may be granted, or a member below it (children by parent
     * id in relationMap) is shown.
     */
    public static boolean memberCanShow(Long modelId, String entityName, Set<String> grantPerm, long memberId, Map<Long, List<Long>> relationMap) {
        if (grantPerm.contains(String.valueOf(memberId))) {
            return true;
        }
        List<Long> children = relationMap.get(memberId);
        return children != null && children.stream().anyMatch(child -> memberCanShow(modelId, entityName, grantPerm, child, relationMap));
    }

    /** Members with ranges as member ids; custom property values stand for themselves. */
    private static Set<Long> resolve(Long modelId, Long dimId, boolean isCustomProp, Map<Long, Integer> scopes) {
        if (isCustomProp || scopes.isEmpty()) {
            return new HashSet<>(scopes.keySet());
        }
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "membermodel", new QFilter[]{new QFilter("id", "=", dimId)});
        if (dim == null) {
            return new HashSet<>(0);
        }
        String entity = dim.getString("membermodel");
        return DimensionScope.resolve(entity, modelId, "bcm_userdefinedmembertree".equals(entity) ? dimId : null, scopes);
    }
}
