package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Where a member added while filling a floating line is put: as a direct child or as a brother
 * of the member it is added to.
 */
public enum MembAddPositionEnum {

    DirectChild(1, "下级", "MembAddPositionEnum_0"),
    Brother(2, "同级", "MembAddPositionEnum_1");

    private final int val;

    private final String name;

    private final String nameResId;

    MembAddPositionEnum(int val, String name, String nameResId) {
        this.val = val;
        this.name = name;
        this.nameResId = nameResId;
    }

    public int getVal() {
        return val;
    }

    /** How the position is shown: "下级" (child) or "同级" (brother). */
    public String getName() {
        return ResManager.loadKDString(name, nameResId, "fi-bcm-common");
    }

    /** The position of a stored value; null for another value. */
    public static MembAddPositionEnum getMembAddPositionEnumByVal(int val) {
        for (MembAddPositionEnum position : values()) {
            if (position.val == val) {
                return position;
            }
        }
        return null;
    }
}
