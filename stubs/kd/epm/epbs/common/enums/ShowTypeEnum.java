// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.common.enums;

public enum ShowTypeEnum {
    NUMBER(1), NAME(2), NUMNAME(3);

    private final int value;

    ShowTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
