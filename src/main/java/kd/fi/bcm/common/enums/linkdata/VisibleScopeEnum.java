package kd.fi.bcm.common.enums.linkdata;

/**
 * Who sees a data trace scheme (bcm_datatracescheme.visiblescope): everyone, or the users its
 * permission class grants.
 */
public enum VisibleScopeEnum {

    EVERY_ONE("1"),
    PERM_CLASS("2");

    private final String scopeType;

    VisibleScopeEnum(String scopeType) {
        this.scopeType = scopeType;
    }

    public String getScopeType() {
        return scopeType;
    }
}
