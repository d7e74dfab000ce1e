/*
 * Maps the stored codes "1" to "3" to how a check summary was made (automatic, manual or summed),
 * with a localized display name for each.
 */
package kd.fi.bcm.common.enums.check;

import kd.bos.dataentity.resource.ResManager;

/**
 * How a check summary was made.
 */
public enum CheckSumStatusEnum {

    AUTO("1", "自动", "CheckSumStatusEnum_0"),
    MANUAL("2", "手工", "CheckSumStatusEnum_1"),
    SUM("3", "汇总", "CheckSumStatusEnum_2");

    private final String value;

    private final String name;

    private final String nameResId;

    CheckSumStatusEnum(String value, String name, String nameResId) {
        this.value = value;
        this.name = name;
        this.nameResId = nameResId;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // Localized on each call from nameResId, with the built-in name as the default.
        return ResManager.loadKDString(name, nameResId, "fi-bcm-common");
    }

    /**
     * Exact string match, so "3" gives SUM. A null, unknown or padded key such as " 3" returns
     * null, and callers must handle that.
     */
    public static CheckSumStatusEnum getEnumByValue(String key) {
        for (CheckSumStatusEnum value : values()) {
            if (value.value.equals(key)) {
                return value;
            }
        }
        return null;
    }
}
