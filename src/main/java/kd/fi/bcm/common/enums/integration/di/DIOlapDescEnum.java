/*
 * Gives each result of a data integration cube write a string index from "0" to "2" and a
 * localised text. getNameByIndex turns a stored index back into that text.
 */
package kd.fi.bcm.common.enums.integration.di;

import kd.bos.dataentity.resource.ResManager;

/**
 * Messages of a data integration cube write, by index.
 */
public enum DIOlapDescEnum {

    SUCCESS("0", "成功", "DIOlapDescEnum_0"),
    NO_DATA("1", "无数据", "DIOlapDescEnum_1"),
    FAIL("2", "失败", "DIOlapDescEnum_2");

    private final String index;

    private final String name;

    private final String nameResId;

    DIOlapDescEnum(String index, String name, String nameResId) {
        this.index = index;
        this.name = name;
        this.nameResId = nameResId;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return ResManager.loadKDString(name, nameResId, "fi-bcm-common");
    }

    /**
     * The text of the message with the index, "" for none.
     */
    public static String getNameByIndex(String index) {
        // A linear search over the three constants. Because the stored index is the receiver of
        // equals, a null argument finds nothing, and it returns "" just as an unknown index such
        // as "3" does.
        for (DIOlapDescEnum value : values()) {
            if (value.index.equals(index)) {
                return value.getName();
            }
        }
        return "";
    }
}
