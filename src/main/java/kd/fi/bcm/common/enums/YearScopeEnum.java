/*
 * Maps the year scope of an effective period setting to its stored code, "1" for this year and "2"
 * for all years, and to a localized name. getEnumByType reads a stored code back into its
 * constant.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The years an effective period setting covers (yearscope).
 */
public enum YearScopeEnum {

    THISYEAR("1", "本年", "YearScopeEnum_0"),
    ALLYEAR("2", "所有年", "YearScopeEnum_1");

    private final String value;

    private final String name;

    private final String nameResId;

    YearScopeEnum(String value, String name, String nameResId) {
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

    public static YearScopeEnum getEnumByType(String key) {
        for (YearScopeEnum value : values()) {
            if (value.value.equals(key)) {
                return value;
            }
        }
        // Any code other than "1" or "2", including null, falls through to null.
        return null;
    }
}
