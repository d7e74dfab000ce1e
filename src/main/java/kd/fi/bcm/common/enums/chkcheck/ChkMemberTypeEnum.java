package kd.fi.bcm.common.enums.chkcheck;

/**
 * What a member of a validation formula's range is (membboundtype): a dimension member or a value of a custom
 * property.
 */
public enum ChkMemberTypeEnum {

    DIMENSION("1"),
    PROPERTY("2");

    private final String memberType;

    ChkMemberTypeEnum(String memberType) {
        this.memberType = memberType;
    }

    public String getMemberType() {
        return memberType;
    }
}
