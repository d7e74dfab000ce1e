package kd.fi.bcm.business.permission.perm;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * Member (data) permissions of the current user in one model.
 */
public interface PermissionService {

    /**
     * Whether the current user administers the model (no member limits).
     */
    boolean isAdmin();

    /**
     * The members of memberIds the current user may write.
     */
    Set<Long> matchWritePermMembers(long dimensionId, String memberEntity, Collection<Long> memberIds);

    /**
     * The members of memberIds the current user may neither read nor write.
     */
    Set<Long> matchNoPermMembers(long dimensionId, String memberEntity, Collection<Long> memberIds);

    /**
     * Whether the current user has no permission on any of memberIds.
     */
    boolean isAllNoPerm(long dimensionId, String memberEntity, Collection<Long> memberIds);

    boolean isAllWritePerm(long dimensionId, String memberEntity, Collection<Long> memberIds);

    boolean hasWritePerm(long dimensionId, long memberId);

    /**
     * Whether the member is read-only for the current user.
     */
    boolean hasReadPerm(long dimensionId, long memberId);

    boolean hasNoPerm(long dimensionId, long memberId);

    boolean hasWriteOrReadPerm(long dimensionId, long memberId);

    Set<Long> matchReadOrWritePermMembers(long dimensionId, String memberEntity, Collection<Long> memberIds);

    /**
     * The members of memberIds that are read-only for the current user.
     */
    Set<Long> matchReadPermMembers(long dimensionId, String memberEntity, Collection<Long> memberIds);

    /**
     * The member numbers the current user has no permission on.
     */
    Set<String> matchNoPermMembersByNum(long dimensionId, String memberEntity, Collection<String> numbers);

    /**
     * The member numbers the current user may not write (no permission or read only).
     */
    Set<String> matchNoOrReadPermMembersByNum(long dimensionId, String memberEntity, Collection<String> numbers);

    Set<String> matchWritePermMembersByNum(long dimensionId, String memberEntity, Collection<String> numbers);

    /**
     * A filter on field (a member id) keeping the members the current user may read or write.
     */
    QFilter getReadOrWritePermFilter(long dimensionId, String memberEntity, String field);

    QFilter getWritePermFilter(long dimensionId, String memberEntity, String field);

    /**
     * A filter on field keeping the members the current user may read or write, and includeIds.
     */
    QFilter getHasPermFilterIncludeIds(long dimensionId, String field, Set<Long> includeIds);

    /**
     * Whether a member shows in a tree: the user has permission on it or on a member below it
     * (relationMap: member id to child ids).
     */
    boolean memberCanShow(long dimensionId, Long memberId, Map<Long, List<Long>> relationMap);

    /**
     * The current user's permissions on the members of the dimension.
     */
    PermPackageList getDimPermSet(long dimensionId);

    /**
     * The current user's permissions on the organisations at a scenario, year and period.
     */
    PermPackageList getOrgPermByVersion(String scenario, String year, String period);

    /**
     * getOrgPermByVersion with the scenario, year and period given by member id.
     */
    default PermPackageList getOrgPermByVersion(long scenarioId, long yearId, long periodId) {
        return getOrgPermByVersion(String.valueOf(scenarioId), String.valueOf(yearId), String.valueOf(periodId));
    }
}
