package kd.fi.bcm.common.enums;

/**
 * The role of a row in a linkage mapping group (linkagetype): a source row starts the linkage and
 * carries no weight; target rows take the linked amount by their weight.
 */
public enum LinkageTypeEnum {

    ALL("1"),
    TARGET("2"),
    SOURCE("3");

    private final String index;

    LinkageTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
