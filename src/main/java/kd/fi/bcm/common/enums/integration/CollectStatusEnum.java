/*
 * Lists the stages of a data collection run with their integer codes and localized names.
 * getEnumByValue turns a stored code back into its stage. getName localizes the label on each
 * call.
 */
package kd.fi.bcm.common.enums.integration;

import kd.bos.dataentity.resource.ResManager;

/**
 * Status of a data collection run (bcm_isschemeexecuterec and the collect records).
 */
public enum CollectStatusEnum {

    /**
     * Codes run 0 to 5 in declaration order. SUCCESS (3) and COMPLETE (5) are distinct codes, so a
     * finished-run check must name the one it means.
     */
    READY(0, "待执行", "CollectStatusEnum_0"),
    LINEUP(1, "排队中", "CollectStatusEnum_1"),
    RUNNING(2, "执行中", "CollectStatusEnum_2"),
    SUCCESS(3, "成功", "CollectStatusEnum_3"),
    FAIL(4, "失败", "CollectStatusEnum_4"),
    COMPLETE(5, "已完成", "CollectStatusEnum_5");

    private final int value;

    private final String name;

    private final String nameResId;

    CollectStatusEnum(int value, String name, String nameResId) {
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
     * Linear scan on the int code: 4 gives FAIL, while -1 or 6 gives null.
     */
    public static CollectStatusEnum getEnumByValue(int key) {
        for (CollectStatusEnum value : values()) {
            if (value.value == key) {
                return value;
            }
        }
        return null;
    }
}
