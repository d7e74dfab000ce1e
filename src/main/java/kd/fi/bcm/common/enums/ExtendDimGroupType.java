/*
 * Holds the stored grouptype codes "1" to "3" of extension dimension groups, which getIndex
 * returns.
 */
package kd.fi.bcm.common.enums;

/**
 * Kinds of extension dimension group (grouptype).
 */
public enum ExtendDimGroupType {

    COMMON("1"),
    TRANSACTION("2"),
    EQUITY("3");

    private final String index;

    ExtendDimGroupType(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
