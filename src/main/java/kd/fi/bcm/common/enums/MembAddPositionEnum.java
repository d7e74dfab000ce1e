package kd.fi.bcm.common.enums;

/**
 * Where a member added while filling a floating line is put: as a direct child or as a brother
 * of the member it is added to.
 */
public enum MembAddPositionEnum {

    DirectChild("1"),
    Brother("2");

    private final String val;

    MembAddPositionEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
