package kd.fi.bcm.business.permission.perm;

import java.util.Map;

import kd.fi.bcm.common.enums.PermEnum;

/**
 * The current user's permission on the members of one dimension: member id to PermEnum value;
 * without a map (an unlimited dimension) every member is read-write.
 */
public class PermPackageList {

    private final Map<Long, Integer> perms;

    public PermPackageList(Map<Long, Integer> perms) {
        this.perms = perms;
    }

    public PermEnum getPermEnum(Object memberId) {
        if (perms == null) {
            return PermEnum.READWRITE;
        }
        int value = perms.getOrDefault(Long.parseLong(String.valueOf(memberId)), PermEnum.NOPERM.getValue());
        for (PermEnum perm : PermEnum.values()) {
            if (perm.getValue() == value) {
                return perm;
            }
        }
        return PermEnum.NOPERM;
    }

    /**
     * The permission of the member; the list is the current user's, userId names whom it is for.
     */
    public PermEnum getPermEnum(Object memberId, long userId) {
        return getPermEnum(memberId);
    }
}
