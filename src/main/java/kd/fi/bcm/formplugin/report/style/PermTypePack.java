package kd.fi.bcm.formplugin.report.style;

import kd.fi.bcm.common.enums.PermEnum;

/**
 * The permission type carried through the comparison of a cell's members: each member can only
 * narrow it, and once it is NOPERM it stays so.
 */
public class PermTypePack {

    public PermEnum permType;

    public PermTypePack(PermEnum permType) {
        this.permType = permType;
    }

    public PermEnum getPermType() {
        return permType;
    }
}
