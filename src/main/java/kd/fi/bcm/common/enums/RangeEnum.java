package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Member scopes: which members a chosen member stands for (itself, its children, its subtree,
 * the leaves of its subtree, ...). value is the code stored with the member in scope settings.
 */
public enum RangeEnum {

    VALUE_10(10, "仅自己", "RangeEnum_0"),
    VALUE_20(20, "直接下级", "RangeEnum_1"),
    VALUE_30(30, "自己及直接下级", "RangeEnum_2"),
    VALUE_40(40, "所有下级", "RangeEnum_3"),
    VALUE_50(50, "自己及所有下级", "RangeEnum_4"),
    VALUE_60(60, "同级", "RangeEnum_5"),
    VALUE_90(90, "所有_仅明细成员", "RangeEnum_6"),
    VALUE_110(110, "所有_仅非明细成员", "RangeEnum_7"),
    VALUE_300(300, "所有下级合并节点", "RangeEnum_8"),
    VALUE_310(310, "仅本合并节点", "RangeEnum_9");

    private final int value;

    private final String name;

    private final String resId;

    RangeEnum(int value, String name, String resId) {
        this.value = value;
        this.name = name;
        this.resId = resId;
    }

    public int getValue() {
        return value;
    }

    public String getNumber() {
        return String.valueOf(value);
    }

    public String getName() {
        return ResManager.loadKDString(name, resId, "fi-bcm-common");
    }

    public static RangeEnum getRangeByVal(int value) {
        for (RangeEnum range : values()) {
            if (range.value == value) {
                return range;
            }
        }
        return null;
    }
}
