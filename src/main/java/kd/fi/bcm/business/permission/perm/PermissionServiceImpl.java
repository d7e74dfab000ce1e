/*
 * Answers member-permission questions for the current user in one model from a per-dimension map
 * of granted member ids to permission values. Each instance reads the user and the admin flag
 * once, when it is built. Every check and filter goes through getDimPerms, which loads a
 * dimension's map on first use and keeps it in dimPerms. A null map means the dimension is not
 * limited, so every member is read-write. In a limited map, a member that is missing has no
 * permission.
 */
package kd.fi.bcm.business.permission.perm;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.PermEnum;

/**
 * Member permissions of the current user in one model. A dimension without data permission
 * (bcm_dimension.isuseddataperm off) is read-write for everyone, and so is every dimension for a
 * model administrator. Otherwise a member has the highest permission granted to the user or the
 * user's groups by bcm_memberperm rows (member + range, permission) that cover it, and no
 * permission without such a row.
 */
public class PermissionServiceImpl implements PermissionService {

    private final long modelId;

    private final long userId;

    /**
     * Fixed at construction; when true, loadDimPerms returns null for every dimension, so nothing
     * is limited.
     */
    private final boolean admin;

    /**
     * Dimension id to member id to permission value, filled per dimension on first use.
     */
    private final Map<Long, Map<Long, Integer>> dimPerms = new HashMap<>(8);

    private PermissionServiceImpl(long modelId) {
        this.modelId = modelId;
        // The instance is bound to the user of the request that built it, so it should not be used
        // for another user.
        this.userId = RequestContext.get().getCurrUserId();
        this.admin = MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId));
    }

    /**
     * Every call builds a new instance with an empty dimPerms, so loaded permissions are shared
     * only by callers that keep the same instance.
     */
    public static PermissionService getInstance(long modelId) {
        return new PermissionServiceImpl(modelId);
    }

    @Override
    public boolean isAdmin() {
        return admin;
    }

    @Override
    public Set<Long> matchWritePermMembers(long dimensionId, String memberEntity, Collection<Long> memberIds) {
        Set<Long> result = new HashSet<>(memberIds.size());
        for (Long id : memberIds) {
            if (getPerm(dimensionId, id) == PermEnum.READWRITE.getValue()) {
                result.add(id);
            }
        }
        return result;
    }

    @Override
    public Set<Long> matchNoPermMembers(long dimensionId, String memberEntity, Collection<Long> memberIds) {
        Set<Long> result = new HashSet<>(memberIds.size());
        for (Long id : memberIds) {
            if (getPerm(dimensionId, id) == PermEnum.NOPERM.getValue()) {
                result.add(id);
            }
        }
        return result;
    }

    @Override
    public boolean isAllNoPerm(long dimensionId, String memberEntity, Collection<Long> memberIds) {
        // Compares against the number of distinct ids because the result is a set; for [5, 5, 7]
        // with neither permitted, both sides are 2. An empty collection gives 0 == 0, which is
        // true.
        return matchNoPermMembers(dimensionId, memberEntity, memberIds).size() == new HashSet<>(memberIds).size();
    }

    @Override
    public boolean isAllWritePerm(long dimensionId, String memberEntity, Collection<Long> memberIds) {
        return matchWritePermMembers(dimensionId, memberEntity, memberIds).size() == new HashSet<>(memberIds).size();
    }

    @Override
    public boolean hasWritePerm(long dimensionId, long memberId) {
        return getPerm(dimensionId, memberId) == PermEnum.READWRITE.getValue();
    }

    @Override
    public boolean hasReadPerm(long dimensionId, long memberId) {
        return getPerm(dimensionId, memberId) == PermEnum.READONLY.getValue();
    }

    @Override
    public boolean hasNoPerm(long dimensionId, long memberId) {
        return getPerm(dimensionId, memberId) == PermEnum.NOPERM.getValue();
    }

    @Override
    public boolean hasWriteOrReadPerm(long dimensionId, long memberId) {
        return getPerm(dimensionId, memberId) != PermEnum.NOPERM.getValue();
    }

    @Override
    public Set<Long> matchReadOrWritePermMembers(long dimensionId, String memberEntity, Collection<Long> memberIds) {
        // Copies the input and then removes the no-permission members, which leaves both read-only
        // and read-write members.
        Set<Long> result = new HashSet<>(memberIds);
        result.removeAll(matchNoPermMembers(dimensionId, memberEntity, memberIds));
        return result;
    }

    @Override
    public Set<Long> matchReadPermMembers(long dimensionId, String memberEntity, Collection<Long> memberIds) {
        Set<Long> result = new HashSet<>(memberIds.size());
        for (Long id : memberIds) {
            if (getPerm(dimensionId, id) == PermEnum.READONLY.getValue()) {
                result.add(id);
            }
        }
        return result;
    }

    @Override
    public Set<String> matchNoPermMembersByNum(long dimensionId, String memberEntity, Collection<String> numbers) {
        // Numbers that match no member row are dropped, so they never appear in the result,
        // whatever the permission.
        Map<Long, String> members = membersByNumber(dimensionId, memberEntity, numbers);
        Set<String> result = new HashSet<>(8);
        matchNoPermMembers(dimensionId, memberEntity, members.keySet()).forEach(id -> result.add(members.get(id)));
        return result;
    }

    @Override
    public Set<String> matchNoOrReadPermMembersByNum(long dimensionId, String memberEntity, Collection<String> numbers) {
        Map<Long, String> members = membersByNumber(dimensionId, memberEntity, numbers);
        // The result is the complement of this set within the found members, so read-only and
        // no-permission numbers both end up in it.
        Set<Long> writable = matchWritePermMembers(dimensionId, memberEntity, members.keySet());
        Set<String> result = new HashSet<>(8);
        members.forEach((id, number) -> {
            if (!writable.contains(id)) {
                result.add(number);
            }
        });
        return result;
    }

    @Override
    public Set<String> matchWritePermMembersByNum(long dimensionId, String memberEntity, Collection<String> numbers) {
        Map<Long, String> members = membersByNumber(dimensionId, memberEntity, numbers);
        Set<String> result = new HashSet<>(8);
        matchWritePermMembers(dimensionId, memberEntity, members.keySet()).forEach(id -> result.add(members.get(id)));
        return result;
    }

    @Override
    public QFilter getReadOrWritePermFilter(long dimensionId, String memberEntity, String field) {
        // Uses READONLY as the lower bound for permFilter's >= test.
        return permFilter(dimensionId, field, PermEnum.READONLY.getValue(), new HashSet<>(0));
    }

    @Override
    public QFilter getWritePermFilter(long dimensionId, String memberEntity, String field) {
        return permFilter(dimensionId, field, PermEnum.READWRITE.getValue(), new HashSet<>(0));
    }

    @Override
    public QFilter getHasPermFilterIncludeIds(long dimensionId, String field, Set<Long> includeIds) {
        // includeIds pass even without permission; on an unlimited dimension they make no
        // difference, because every value passes.
        return permFilter(dimensionId, field, PermEnum.READONLY.getValue(), includeIds);
    }

    @Override
    public boolean memberCanShow(long dimensionId, Long memberId, Map<Long, List<Long>> relationMap) {
        // Depth-first: a member without permission still shows if any descendant reachable through
        // relationMap has read or write permission.
        if (hasWriteOrReadPerm(dimensionId, memberId)) {
            return true;
        }
        List<Long> children = relationMap.get(memberId);
        if (children != null) {
            for (Long child : children) {
                if (memberCanShow(dimensionId, child, relationMap)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * field in the members with at least minPerm and the included ids; every value passes on an
     * unlimited dimension.
     */
    private QFilter permFilter(long dimensionId, String field, int minPerm, Set<Long> includeIds) {
        Map<Long, Integer> perms = getDimPerms(dimensionId);
        if (perms == null) {
            // On an unlimited dimension, every row with a non-null value in the field passes.
            return QFilter.isNotNull(field);
        }
        // The ids go into a new set, so the caller's includeIds is not changed.
        Set<Long> ids = new HashSet<>(includeIds);
        perms.forEach((id, perm) -> {
            if (perm >= minPerm) {
                ids.add(id);
            }
        });
        // If nothing is granted and no ids are included, this is an "in" filter over an empty set.
        return new QFilter(field, "in", ids);
    }

    private Map<Long, String> membersByNumber(long dimensionId, String memberEntity, Collection<String> numbers) {
        Map<Long, String> members = new HashMap<>(numbers.size());
        // Returning early avoids a query with an empty "in" list.
        if (numbers.isEmpty()) {
            return members;
        }
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("number", "in", numbers));
        // User-defined member trees hold several dimensions, so a number must also be matched to
        // the dimension; other entities are filtered by model only.
        if ("bcm_userdefinedmembertree".equals(memberEntity)) {
            filter.and(new QFilter("dimension", "=", dimensionId));
        }
        for (DynamicObject row : QueryServiceHelper.query(memberEntity, "id,number", new QFilter[]{filter})) {
            members.put(row.getLong("id"), row.getString("number"));
        }
        return members;
    }

    @Override
    public PermPackageList getDimPermSet(long dimensionId) {
        Map<Long, Integer> perms = getDimPerms(dimensionId);
        if (perms != null) {
            // This is the cached map itself, so changes made through the returned list reach later
            // checks on this instance.
            return new PermPackageList(perms);
        }
        // For an unlimited dimension, every member is listed explicitly as read-write, so getList
        // groups them rather than returning nothing.
        Map<Long, Integer> all = new HashMap<>(64);
        // membermodel names the entity that holds the dimension's members and is queried below.
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "membermodel", new QFilter[]{new QFilter("id", "=", dimensionId)});
        if (dim != null) {
            QFilter filter = new QFilter("model", "=", modelId);
            if ("bcm_userdefinedmembertree".equals(dim.getString("membermodel"))) {
                filter.and(new QFilter("dimension", "=", dimensionId));
            }
            for (DynamicObject row : QueryServiceHelper.query(dim.getString("membermodel"), "id", new QFilter[]{filter})) {
                all.put(row.getLong("id"), PermEnum.READWRITE.getValue());
            }
        }
        // If the dimension row is missing, the map is empty, and PermPackageList.getPermEnum then
        // reports no permission for every member.
        return new PermPackageList(all);
    }

    /**
     * Organisation permissions are granted on the members themselves, the same at every period.
     */
    @Override
    public PermPackageList getOrgPermByVersion(String scenario, String year, String period) {
        // Only the dimension numbered "Entity" is used; scenario, year and period do not change
        // the result. Without that dimension, the empty map means no permission on any
        // organisation.
        Dimension entity = new SchemeContext(modelId).getDimensionByNumber("Entity");
        return entity == null ? new PermPackageList(new HashMap<>(0)) : getDimPermSet(entity.getId());
    }

    /**
     * The permission granted to the current user on the member; null when the dimension is not
     * limited for the user or nothing is granted on the member.
     */
    public PermEnum getGrantedPerm(long dimensionId, long memberId) {
        Map<Long, Integer> perms = getDimPerms(dimensionId);
        // A null here covers two cases: an unlimited dimension and a member with no grant.
        Integer perm = perms == null ? null : perms.get(memberId);
        if (perm == null) {
            return null;
        }
        for (PermEnum e : PermEnum.values()) {
            if (e.getValue() == perm) {
                return e;
            }
        }
        // A stored value that matches no PermEnum also gives null.
        return null;
    }

    /** Whether the dimension's members are limited for the current user. */
    public boolean isLimited(long dimensionId) {
        // Calling this loads the dimension's permissions if they have not been loaded yet.
        return getDimPerms(dimensionId) != null;
    }

    private int getPerm(long dimensionId, Long memberId) {
        Map<Long, Integer> perms = getDimPerms(dimensionId);
        if (perms == null) {
            return PermEnum.READWRITE.getValue();
        }
        // In a limited dimension, a member with no covering grant has no permission.
        return perms.getOrDefault(memberId, PermEnum.NOPERM.getValue());
    }

    private Map<Long, Integer> getDimPerms(long dimensionId) {
        // Uses containsKey rather than a null check, so a cached null for an unlimited dimension
        // is not loaded again on every call.
        if (!dimPerms.containsKey(dimensionId)) {
            dimPerms.put(dimensionId, loadDimPerms(dimensionId));
        }
        return dimPerms.get(dimensionId);
    }

    /**
     * The granted members of a dimension with their permission; null when the dimension is not
     * limited for this user.
     */
    private Map<Long, Integer> loadDimPerms(long dimensionId) {
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "number,isuseddataperm",
                new QFilter[]{new QFilter("id", "=", dimensionId)});
        // A missing dimension row, an administrator, or an isuseddataperm value equal to NOPERM's
        // value all leave the dimension unlimited.
        if (admin || dim == null || dim.getInt("isuseddataperm") == PermEnum.NOPERM.getValue()) {
            return null;
        }
        // The scheme dimension is looked up by the number read above, so that each grant's range
        // can be resolved against it.
        Dimension dimension = new SchemeContext(modelId).getDimensionByNumber(dim.getString("number"));
        Map<Long, Integer> perms = new HashMap<>(64);
        for (DynamicObject grant : QueryServiceHelper.query("bcm_memberperm", "member,range,permission", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("dimension", "=", dimensionId),
                new QFilter("users", "in", MemberPermHelper.getUserAndGroupIds(userId))})) {
            int perm = grant.getInt("permission");
            DimensionScope scope = new DimensionScope(String.valueOf(modelId), dimension,
                    Collections.singletonMap(grant.getLong("member"), grant.getInt("range")));
            // Each grant row expands its member and range into every member id that range covers.
            for (Long id : scope.getResolveScopeIds()) {
                // Overlapping grants keep the larger value; if member 11 is covered by rows with
                // values 1 and 2, it ends with 2.
                perms.merge(id, perm, Math::max);
            }
        }
        // A limited dimension with no matching grants returns an empty map, not null, so every
        // member in it has no permission.
        return perms;
    }
}
