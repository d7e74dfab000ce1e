/*
 * Maps each method's int value to a constant and a display text. getEnum scans the constants for a
 * value, and getEnumName turns a value straight into text.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * How a difference of inner trade is found.
 */
public enum DiffMethodEnum {

    /**
     * Value 0 means no method and carries empty text.
     */
    EMPTY(0, "", "DiffMethodEnum_0"),
    DIFFITEM(1, "差异项", "DiffMethodEnum_1"),
    MAXMAPPING(2, "最大对应", "DiffMethodEnum_2");

    private final int value;

    private final String name;

    private final String nameResId;

    DiffMethodEnum(int value, String name, String nameResId) {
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

    public static DiffMethodEnum getEnum(int key) {
        for (DiffMethodEnum value : values()) {
            if (value.value == key) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns "" both for an unknown value and for EMPTY, so the text alone cannot tell them
     * apart. For example, 2 gives the name of MAXMAPPING.
     */
    public static String getEnumName(int value) {
        DiffMethodEnum e = getEnum(value);
        return e == null ? "" : e.getName();
    }
}
