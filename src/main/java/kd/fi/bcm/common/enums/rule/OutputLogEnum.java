/*
 * Stores the log flag as "0" or "1", also carries its boolean text, and offers lookups from either
 * form.
 */
package kd.fi.bcm.common.enums.rule;

/**
 * Whether a business rule logic writes its log.
 */
public enum OutputLogEnum {

    /**
     * The engDesc strings equal String.valueOf(false) and String.valueOf(true), so a boolean's
     * text maps straight to a constant.
     */
    NO("0", "false"),
    YES("1", "true");

    private final String type;

    private final String engDesc;

    OutputLogEnum(String type, String engDesc) {
        this.type = type;
        this.engDesc = engDesc;
    }

    public String getType() {
        return type;
    }

    public String getEngDesc() {
        return engDesc;
    }

    public static OutputLogEnum getEnumByType(String key) {
        for (OutputLogEnum value : values()) {
            if (value.type.equals(key)) {
                return value;
            }
        }
        return null;
    }

    /**
     * getEnumByengDesc("true") gives YES, while "TRUE" or null gives null.
     */
    public static OutputLogEnum getEnumByengDesc(String key) {
        for (OutputLogEnum value : values()) {
            if (value.engDesc.equals(key)) {
                return value;
            }
        }
        return null;
    }
}
