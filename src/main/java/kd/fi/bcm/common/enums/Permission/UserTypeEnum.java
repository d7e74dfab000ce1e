/*
 * Maps the two permission subject kinds, user and user group, to an int index (1 or 2) and a
 * display name. The name is looked up in the fi-bcm-common resources on every call.
 */
package kd.fi.bcm.common.enums.Permission;

import kd.bos.dataentity.resource.ResManager;

/**
 * Kinds of permission subject: user or user group.
 */
public enum UserTypeEnum {

    USER(1, "用户", "UserTypeEnum_0"),
    USERGROUP(2, "用户组", "UserTypeEnum_1");

    private final int index;

    private final String name;

    private final String nameResId;

    UserTypeEnum(int index, String name, String nameResId) {
        this.index = index;
        this.name = name;
        this.nameResId = nameResId;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        // The Chinese literal is passed as the default text for nameResId, so getName follows the
        // current language.
        return ResManager.loadKDString(name, nameResId, "fi-bcm-common");
    }
}
