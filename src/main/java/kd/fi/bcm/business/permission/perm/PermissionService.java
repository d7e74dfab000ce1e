package kd.fi.bcm.business.permission.perm;

import java.util.Collection;
import java.util.Set;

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

    /**
     * The current user's permissions on the members of the dimension.
     */
    PermPackageList getDimPermSet(long dimensionId);

    /**
     * The current user's permissions on the organisations at a scenario, year and period.
     */
    PermPackageList getOrgPermByVersion(String scenario, String year, String period);
}
