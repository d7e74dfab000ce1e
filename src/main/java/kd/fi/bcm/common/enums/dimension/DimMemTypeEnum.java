package kd.fi.bcm.common.enums.dimension;

/**
 * Kinds of dimension member: system, non-system, floating.
 */
public enum DimMemTypeEnum {

    SYSMEM(1),
    UNSYSMEM(2),
    FLOATMEM(3);

    private final int index;

    DimMemTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
