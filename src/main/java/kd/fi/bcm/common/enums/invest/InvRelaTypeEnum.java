package kd.fi.bcm.common.enums.invest;

import kd.bos.dataentity.resource.ResManager;

/**
 * Kinds of investment relation, by the number of their relation type (bcm_invrelatype.number,
 * bcm_invrelation.invrelatype): the relation search page keeps type n in panel advconap n and entry
 * entryentity n. Entry 2 holds the rule and confirmed flags (direct); entries 1 and 3 hold the
 * confirmed ratio with its complement, 1 being where the recalculation writes the indirect
 * holdings; entries 4 and 5 hold no complement, their confirmed ratio being the minority one.
 */
public enum InvRelaTypeEnum {

    DirectRelaType("2", "直接持股", "InvRelaTypeEnum_0"),
    INDirectRelaType("1", "间接持股", "InvRelaTypeEnum_1"),
    MinRelaType("4", "少数股东持股", "InvRelaTypeEnum_2"),
    MultiRelaType("3", "多重持股", "InvRelaTypeEnum_3"),
    SameLevelRelaType("5", "同级持股", "InvRelaTypeEnum_4");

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
        return ResManager.loadKDString(desc, descResId, "fi-bcm-common");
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
