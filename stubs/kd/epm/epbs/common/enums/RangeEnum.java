// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.common.enums;

public enum RangeEnum {
    ONLY(10), ALL(20), ALL_EXCLUDE_SELF(30), DIRECT_SUB(40), LEAF(50);

    private final int index;

    RangeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
