/*
 * Keeps each join as a one-letter stored value and an English word, with a lookup from each form
 * back to the constant.
 */
package kd.fi.bcm.common.enums.rule;

/**
 * How conditions of a business rule join: stored value and the English word.
 */
public enum LinkSymbolEnum {

    AND("a", "and"),
    OR("o", "or");

    private final String value;

    private final String engDes;

    LinkSymbolEnum(String value, String engDes) {
        this.value = value;
        this.engDes = engDes;
    }

    public String getValue() {
        return value;
    }

    public String getEngDes() {
        return engDes;
    }

    /**
     * getEnumByValue("o") gives OR, and a null or unknown letter gives null.
     */
    public static LinkSymbolEnum getEnumByValue(String key) {
        for (LinkSymbolEnum value : values()) {
            if (value.value.equals(key)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Matches the word case-sensitively, so "AND" yields null.
     */
    public static LinkSymbolEnum getEnumByEngDes(String key) {
        for (LinkSymbolEnum value : values()) {
            if (value.engDes.equals(key)) {
                return value;
            }
        }
        return null;
    }
}
