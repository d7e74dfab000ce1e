/*
 * Maps the stored codes "0" to "2" to the check status of collected data (not checked, passed,
 * failed), with a localized name for each.
 */
package kd.fi.bcm.common.enums.integration;

import kd.bos.dataentity.resource.ResManager;

/**
 * Check status of collected data.
 */
public enum CheckStatusEnum {

    /**
     * "0" is the state before any check has run.
     */
    READY("0", "未检查", "CheckStatusEnum_0"),
    PASS("1", "通过", "CheckStatusEnum_1"),
    FAIL("2", "未通过", "CheckStatusEnum_2");

    private final String value;

    private final String name;

    private final String nameResId;

    CheckStatusEnum(String value, String name, String nameResId) {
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

    /**
     * Exact string match: "2" gives FAIL, while null or an unknown key gives null, which callers
     * must handle.
     */
    public static CheckStatusEnum getEnum(String key) {
        for (CheckStatusEnum value : values()) {
            if (value.value.equals(key)) {
                return value;
            }
        }
        return null;
    }
}
