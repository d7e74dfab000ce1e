package kd.fi.bcm.common.enums.invest;

import kd.bos.dataentity.resource.ResManager;

/**
 * The organisations a copy of the investment set-up from another period covers (the copy dialog's
 * "copyway", the schedule step's "effectiverange").
 */
public enum InvCopyWayEnum {

    CURRENT_ORG("1", "当前组织", "InvCopyWayEnum_0"),
    CURRENT_ORG_AND_SUB("2", "当前组织及所有下级", "InvCopyWayEnum_1");

    private final String code;

    private final String desc;

    private final String descResId;

    InvCopyWayEnum(String code, String desc, String descResId) {
        this.code = code;
        this.desc = desc;
        this.descResId = descResId;
    }

    public String getCode() {
        return code;
    }

    /** The way as shown. */
    public String desc() {
        return ResManager.loadKDString(desc, descResId, "fi-bcm-common");
    }

    /** The way of the code; null for a code of no way. */
    public static InvCopyWayEnum getCopyWayEnumBy(String code) {
        for (InvCopyWayEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
