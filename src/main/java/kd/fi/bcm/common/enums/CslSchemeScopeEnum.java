package kd.fi.bcm.common.enums;

/**
 * Who may use an org view or view category (bcm_cslscheme.scope): every user, or the users holding
 * data permission on its permission class.
 */
public enum CslSchemeScopeEnum {

    ALL("1"),
    PERMCLASS("2");

    private final String value;

    CslSchemeScopeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** Whether the scope value is the permission-class scope. */
    public static boolean isPermClassControl(String value) {
        return PERMCLASS.value.equals(value);
    }
}
