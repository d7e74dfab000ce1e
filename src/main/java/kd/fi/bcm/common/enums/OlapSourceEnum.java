/*
 * Identifies where a cube value came from by an int type code from 1 to 10, a short number such as
 * "R1", and a caption. Each lookup scans values() in order, but they differ on a miss:
 * getSourceEnumByType returns null, while getName and getNumber return "".
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Where a value of the cube came from (the source measure): type is the stored code.
 */
public enum OlapSourceEnum {

    R1(1, "R1", "报表录入", "OlapSourceEnum_0"),
    A1(2, "A1", "调整分录", "OlapSourceEnum_1"),
    A2(3, "A2", "表格调整", "OlapSourceEnum_2"),
    A5(4, "A5", "调整联动", "OlapSourceEnum_3"),
    M1(5, "M1", "合并计算", "OlapSourceEnum_4"),
    E1(6, "E1", "抵销分录", "OlapSourceEnum_5"),
    F1(7, "F1", "公式计算", "OlapSourceEnum_6"),
    I1(8, "I1", "数据集成", "OlapSourceEnum_7"),
    J1(9, "J1", "取数", "OlapSourceEnum_8"),
    X1(10, "X1", "引入", "OlapSourceEnum_9");

    private final int type;

    private final String number;

    private final String name;

    private final String nameResId;

    OlapSourceEnum(int type, String number, String name, String nameResId) {
        this.type = type;
        this.number = number;
        this.name = name;
        this.nameResId = nameResId;
    }

    public int getType() {
        return type;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Compares int codes directly, so 0 or 11 gives null.
     */
    public static OlapSourceEnum getSourceEnumByType(int key) {
        for (OlapSourceEnum value : values()) {
            if (value.type == key) {
                return value;
            }
        }
        return null;
    }

    /**
     * The name of the source with the code, "" for none.
     */
    public static String getName(long type) {
        // The int type is widened to long for the comparison, so 3L matches A2 and loads its
        // caption in the current language.
        for (OlapSourceEnum value : values()) {
            if (value.type == type) {
                return ResManager.loadKDString(value.name, value.nameResId, "fi-bcm-common");
            }
        }
        return "";
    }

    /**
     * The number of the source with the code, "" for none.
     */
    public static String getNumber(Object type) {
        // Both sides go through String.valueOf, so an Integer 4, a Long 4 and the text "4" all
        // give "A5". A null type becomes "null" and gives "".
        for (OlapSourceEnum value : values()) {
            if (String.valueOf(value.type).equals(String.valueOf(type))) {
                return value.number;
            }
        }
        return "";
    }
}
