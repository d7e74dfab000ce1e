package kd.fi.bcm.common.enums.invest;

import kd.bos.dataentity.resource.ResManager;

/**
 * The organisation a V formula of an equity elimination template takes (the org combo of the formula dialog): the
 * holder (investor), the invested company, or a member picked by hand. The type is the combo's value.
 */
public enum InvOrgType {

    HOLDER("1", "投资方", "InvOrgType_0"),
    INVESTORG("2", "被投资方", "InvOrgType_1"),
    MEMBER("4", "指定成员", "InvOrgType_2");

    private final String type;
    private final String desc;
    private final String descResId;

    InvOrgType(String type, String desc, String descResId) {
        this.type = type;
        this.desc = desc;
        this.descResId = descResId;
    }

    public String getType() {
        return type;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, descResId, "fi-bcm-common");
    }
}
