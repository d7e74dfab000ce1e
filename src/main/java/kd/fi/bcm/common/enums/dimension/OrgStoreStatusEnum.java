package kd.fi.bcm.common.enums.dimension;

/**
 * Status of a member row of a dimension's member tree (status): audited members are in use, the
 * trees leave disabled ("A") ones out.
 */
public enum OrgStoreStatusEnum {

    DISABLE("A"),
    AUDIT("C"),
    REMOVE("D");

    private final String value;

    OrgStoreStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
