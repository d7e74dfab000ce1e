package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * How a difference of inner trade is dealt with.
 */
public enum DiffModeEnum {

    DIRECT(1, "直接", "DiffModeEnum_0"),
    MANUAL(2, "手工", "DiffModeEnum_1"),
    RULE(3, "规则", "DiffModeEnum_2"),
    BIG(4, "大额", "DiffModeEnum_3");

    private final int value;

    private final String name;

    private final String nameResId;

    DiffModeEnum(int value, String name, String nameResId) {
        this.value = value;
        this.name = name;
        this.nameResId = nameResId;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, nameResId, "fi-bcm-common");
    }

    public static DiffModeEnum getEnum(int key) {
        for (DiffModeEnum value : values()) {
            if (value.value == key) {
                return value;
            }
        }
        return null;
    }

    public static String getEnumName(int value) {
        DiffModeEnum e = getEnum(value);
        return e == null ? "" : e.getName();
    }
}
