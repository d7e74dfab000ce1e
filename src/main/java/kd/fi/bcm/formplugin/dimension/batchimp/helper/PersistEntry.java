package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One member an import stores: its member tree row and, for a new stored member, its base member
 * row (none for a share or an update).
 */
public class PersistEntry {

    private final DynamicObject memberTree;

    private final DynamicObject member;

    private final boolean isNew;

    public PersistEntry(DynamicObject memberTree, DynamicObject member, boolean isNew) {
        this.memberTree = memberTree;
        this.member = member;
        this.isNew = isNew;
    }

    public DynamicObject getMemberTree() {
        return memberTree;
    }

    public DynamicObject getMember() {
        return member;
    }

    public boolean isNew() {
        return isNew;
    }
}
