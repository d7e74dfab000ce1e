package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Whether a fiscal year starts in the previous or the current calendar year.
 */
public enum FyEnum {

    PRE("0", "上一年", "FyEnum_0"),
    CUR("1", "本年", "FyEnum_1");

    public final String index;

    private final String value;

    private final String valueResId;

    FyEnum(String index, String value, String valueResId) {
        this.index = index;
        this.value = value;
        this.valueResId = valueResId;
    }

    /**
     * The text of the fiscal-year start of an index, "" for none.
     */
    public static String getValue(String index) {
        for (FyEnum value : values()) {
            if (value.index.equals(index)) {
                return ResManager.loadKDString(value.value, value.valueResId, "fi-bcm-common");
            }
        }
        return "";
    }
}
