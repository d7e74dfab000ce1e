/*
 * Maps each handling mode's int value, 1 to 4, to a constant, its display text and a visibility
 * flag. getEnum finds a constant by value, and getEnumName returns its text.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * How a difference of inner trade is dealt with.
 */
public enum DiffModeEnum {

    /**
     * Every constant passes true for visible, so isVisible is true for each mode as declared.
     */
    DIRECT(1, "直接", "DiffModeEnum_0", true),
    MANUAL(2, "手工", "DiffModeEnum_1", true),
    RULE(3, "规则", "DiffModeEnum_2", true),
    BIG(4, "大额", "DiffModeEnum_3", true);

    private final int value;

    private final String name;

    private final String nameResId;

    /** Whether the mode is offered in the template's pickers and export choices. */
    private final boolean visible;

    DiffModeEnum(int value, String name, String nameResId, boolean visible) {
        this.value = value;
        this.name = name;
        this.nameResId = nameResId;
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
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

    /**
     * Gives "" for a value that has no mode, such as 0 or 5, instead of throwing.
     */
    public static String getEnumName(int value) {
        DiffModeEnum e = getEnum(value);
        return e == null ? "" : e.getName();
    }
}
