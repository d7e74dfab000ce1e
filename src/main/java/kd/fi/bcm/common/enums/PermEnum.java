/*
 * Ranks data permission on a member as an int: 0 none, 1 read-only, 2 read-write, so a larger
 * value grants more. getName loads the caption in the current language.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Data permission on a dimension member; a higher value grants more.
 */
public enum PermEnum {

    NOPERM(0, "无权", "PermEnum_0"),
    READONLY(1, "只读", "PermEnum_1"),
    READWRITE(2, "读写", "PermEnum_2");

    private final int value;

    private final String name;

    private final String resId;

    PermEnum(int value, String name, String resId) {
        this.value = value;
        this.name = name;
        this.resId = resId;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, resId, "fi-bcm-common");
    }
}
