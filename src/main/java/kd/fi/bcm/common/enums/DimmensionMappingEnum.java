/*
 * Turns the stored isfloat code of a dimension mapping row into its kind, with a caption loaded in
 * the current language. getDescByIndex scans the constants in declared order and returns the first
 * whose code equals the key.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Kinds of dimension mapping rows (isfloat).
 */
public enum DimmensionMappingEnum {

    COMMON("0", "普通", "DimmensionMappingEnum_0"),
    FLOAT("1", "浮动", "DimmensionMappingEnum_1"),
    UNFLOAT("2", "非浮动", "DimmensionMappingEnum_2"),
    FORMULA("3", "公式", "DimmensionMappingEnum_3");

    public final String index;

    private final String desc;

    private final String descResId;

    DimmensionMappingEnum(String index, String desc, String descResId) {
        this.index = index;
        this.desc = desc;
        this.descResId = descResId;
    }

    public String getIndex() {
        return index;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, descResId, "fi-bcm-common");
    }

    /**
     * Returns null for a code no kind has, and for a null key, since equals is called on the
     * constant's code.
     */
    public static DimmensionMappingEnum getDescByIndex(String key) {
        for (DimmensionMappingEnum value : values()) {
            if (value.index.equals(key)) {
                return value;
            }
        }
        return null;
    }
}
