package kd.fi.bcm.business.dimension.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Numbers of the derived cube members of an org: beside the org member itself, the cube holds a member named
 * after the org's parent and the org, "parent_org" (e.g. "E01_E0101"), which keeps the org's own data under
 * that parent.
 */
public class OlapPresetHelper {

    private OlapPresetHelper() {
    }

    /** The derived member of the member under the parent number. */
    public static String getDeriveNum(DynamicObject member, String parentNumber) {
        return parentNumber + "_" + member.getString("number");
    }

    /** The derived member of a member by its long number (its parent and itself, the last two parts). */
    public static String getDeriveNum(String longNumber) {
        String[] parts = longNumber.split("!");
        if (parts.length < 2) {
            return longNumber;
        }
        return parts[parts.length - 2] + "_" + parts[parts.length - 1];
    }
}
