package kd.fi.bcm.common.enums.workpaper;

import kd.bos.dataentity.resource.ResManager;

/**
 * How a workpaper shows dimension members (entity row, row and column headers): by name, number,
 * short name or their combinations. The index is what the pages cache and the user setting keep;
 * the item key is the toolbar button (the row/column header buttons carry a "btn_row_" prefix).
 */
public enum DimensionMemberDisplayTypeEnum {

    NAME(1, "btn_name", "名称", "DimensionMemberDisplayTypeEnum_0"),
    NUMBER(2, "btn_number", "编码", "DimensionMemberDisplayTypeEnum_1"),
    SIMPLE(3, "btn_simple", "简称", "DimensionMemberDisplayTypeEnum_2"),
    NUMBERANDNAME(4, "btn_numname", "编码+名称", "DimensionMemberDisplayTypeEnum_3"),
    NUMBERANDSIMPLE(5, "btn_numsimple", "编码+简称", "DimensionMemberDisplayTypeEnum_4");

    private static final String ROW_PREFIX = "btn_row_";

    private final int index;

    private final String itemKey;

    private final String text;

    private final String textResId;

    DimensionMemberDisplayTypeEnum(int index, String itemKey, String text, String textResId) {
        this.index = index;
        this.itemKey = itemKey;
        this.text = text;
        this.textResId = textResId;
    }

    public int getIndex() {
        return index;
    }

    public String getItemKey() {
        return itemKey;
    }

    public String getText() {
        return ResManager.loadKDString(text, textResId, "fi-bcm-common");
    }

    /**
     * The type of a button key ("btn_name" or "btn_row_name" alike); number and name for any
     * other key.
     */
    public static DimensionMemberDisplayTypeEnum getEnumByItemKey(String itemKey) {
        String key = itemKey != null && itemKey.startsWith(ROW_PREFIX) ? "btn_" + itemKey.substring(ROW_PREFIX.length()) : itemKey;
        for (DimensionMemberDisplayTypeEnum value : values()) {
            if (value.itemKey.equals(key)) {
                return value;
            }
        }
        return NUMBERANDNAME;
    }

    /**
     * The type of an index, null for an unknown one.
     */
    public static DimensionMemberDisplayTypeEnum getEnumByIndex(int index) {
        for (DimensionMemberDisplayTypeEnum value : values()) {
            if (value.index == index) {
                return value;
            }
        }
        return null;
    }
}
