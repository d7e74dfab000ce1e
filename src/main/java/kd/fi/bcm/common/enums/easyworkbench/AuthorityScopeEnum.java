package kd.fi.bcm.common.enums.easyworkbench;

import kd.bos.dataentity.resource.ResManager;

/**
 * Who may see and use an easy-workbench scheme: its creator only, every user, or the users
 * holding data permission on the scheme's permission class.
 */
public enum AuthorityScopeEnum {

    ONLY_ME("1", "仅自己", "AuthorityScopeEnum_0"),
    ALL("2", "所有人", "AuthorityScopeEnum_1"),
    PERM_CLASS("3", "权限类", "AuthorityScopeEnum_2");

    private final String value;

    private final String name;

    private final String nameResId;

    AuthorityScopeEnum(String value, String name, String nameResId) {
        this.value = value;
        this.name = name;
        this.nameResId = nameResId;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, nameResId, "fi-bcm-common");
    }

    /** The scope stored under that value, or null. */
    public static AuthorityScopeEnum getEnumByValue(String value) {
        for (AuthorityScopeEnum scope : values()) {
            if (scope.value.equals(value)) {
                return scope;
            }
        }
        return null;
    }
}
