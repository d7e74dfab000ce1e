/*
 * Maps the stored codes "0" and "1" to whether a member range applies to or is excepted from a
 * rule.
 */
package kd.fi.bcm.common.enums.adjust;

/**
 * Whether a member range applies or is excepted.
 */
public enum ExceptEnum {

    APPLICABLE("0"),
    EXCEPT("1");

    private final String code;

    ExceptEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static ExceptEnum getExcepByCode(String key) {
        for (ExceptEnum value : values()) {
            if (value.code.equals(key)) {
                return value;
            }
        }
        // An unknown key, or null (equals(null) is false), falls back to APPLICABLE rather than
        // null.
        return APPLICABLE;
    }
}
