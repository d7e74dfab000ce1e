/*
 * Maps the int value of a difference kind, 1 for amount and 2 for rate, to a constant and display
 * text. getEnum finds the constant by scanning all of them.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Kinds of inner-trade difference.
 */
public enum DiffTypeEnum {

    AMOUNT(1, "金额差异", "DiffTypeEnum_0"),
    RATE(2, "汇率差异", "DiffTypeEnum_1");

    private final int value;

    private final String name;

    private final String nameResId;

    DiffTypeEnum(int value, String name, String nameResId) {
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

    /**
     * Any other value, such as 0, returns null.
     */
    public static DiffTypeEnum getEnum(int key) {
        for (DiffTypeEnum value : values()) {
            if (value.value == key) {
                return value;
            }
        }
        return null;
    }
}
