/*
 * Maps the int stored for a check record's confirmation status to a constant and to display text,
 * looked up through ResManager. getEnum and getEnumNotThrow turn an int back into a constant by
 * scanning every constant.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Confirmation status of a check record.
 */
public enum CheckStatusEnum {

    READY(0, "未确认", "CheckStatusEnum_0"),
    UNCONFIRM(1, "不确认", "CheckStatusEnum_1"),
    CONFIRMED(2, "已确认", "CheckStatusEnum_2");

    private final int value;

    private final String name;

    private final String nameResId;

    CheckStatusEnum(int value, String name, String nameResId) {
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

    /** The status of the value; null for a value no status has (as getEnum). */
    public static CheckStatusEnum getEnumNotThrow(int key) {
        return getEnum(key);
    }

    /**
     * This is a linear scan over the three values 0 to 2. Any other int, such as 5, falls through
     * and yields null instead of an exception, so callers must check the result for null.
     */
    public static CheckStatusEnum getEnum(int key) {
        for (CheckStatusEnum value : values()) {
            if (value.value == key) {
                return value;
            }
        }
        return null;
    }
}
