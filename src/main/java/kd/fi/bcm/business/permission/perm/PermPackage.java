/*
 * Holds one permission together with the ids of the members that have it; PermPackageList.getList
 * builds one per permission it finds, and the given set is stored as is, not copied.
 */
package kd.fi.bcm.business.permission.perm;

import java.io.Serializable;
import java.util.Set;

import kd.fi.bcm.common.enums.PermEnum;

/**
 * The members a user has one permission on.
 */
public class PermPackage implements Serializable {

    private static final long serialVersionUID = 1L;

    private final PermEnum perm;

    private final Set<Long> permSet;

    public PermPackage(PermEnum perm, Set<Long> permSet) {
        this.perm = perm;
        this.permSet = permSet;
    }

    public PermEnum getPerm() {
        return perm;
    }

    public Set<Long> getPermSet() {
        return permSet;
    }
}
