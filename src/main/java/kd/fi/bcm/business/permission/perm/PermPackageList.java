package kd.fi.bcm.business.permission.perm;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.common.enums.PermEnum;

/**
 * The current user's permission on the members of one dimension: member id to PermEnum value;
 * without a map (an unlimited dimension) every member is read-write.
 */
public class PermPackageList {

    private final Map<Long, Integer> perms;

    @com.alibaba.fastjson.annotation.JSONCreator
    public PermPackageList(@com.alibaba.fastjson.annotation.JSONField(name = "perms") Map<Long, Integer> perms) {
        this.perms = perms;
    }

    /** Member id to PermEnum value; null for an unlimited dimension (kept when the list goes to a page cache as JSON). */
    public Map<Long, Integer> getPerms() {
        return perms;
    }

    /**
     * The members grouped by permission.
     */
    @com.alibaba.fastjson.annotation.JSONField(serialize = false)
    public List<PermPackage> getList() {
        Map<PermEnum, Set<Long>> groups = new EnumMap<>(PermEnum.class);
        if (perms != null) {
            perms.forEach((id, value) -> groups.computeIfAbsent(getPermEnum(id), k -> new HashSet<>()).add(id));
        }
        List<PermPackage> list = new ArrayList<>(groups.size());
        groups.forEach((perm, ids) -> list.add(new PermPackage(perm, ids)));
        return list;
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
