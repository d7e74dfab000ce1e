package kd.fi.bcm.common.enums.invest;

/**
 * Kinds of investment relation.
 */
public enum InvRelaTypeEnum {

    DirectRelaType("DirectRelaType", "直接持股", "InvRelaTypeEnum_0"),
    INDirectRelaType("INDirectRelaType", "间接持股", "InvRelaTypeEnum_1"),
    MinRelaType("MinRelaType", "少数股东持股", "InvRelaTypeEnum_2"),
    MultiRelaType("MultiRelaType", "多重持股", "InvRelaTypeEnum_3"),
    SameLevelRelaType("SameLevelRelaType", "同级持股", "InvRelaTypeEnum_4");

    private final String type;

    private final String desc;

    private final String descResId;

    InvRelaTypeEnum(String type, String desc, String descResId) {
        this.type = type;
        this.desc = desc;
        this.descResId = descResId;
    }

    /** The kind's name as shown. */
    public String getDesc() {
        return kd.bos.dataentity.resource.ResManager.loadKDString(desc, descResId, "fi-bcm-common");
    }

    /** The kind of the type number; null for a number of no kind. */
    public static InvRelaTypeEnum valueof(String type) {
        for (InvRelaTypeEnum value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }

    public String getType() {
        return type;
    }
}
