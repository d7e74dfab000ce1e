package kd.fi.bcm.common.enums.chkcheck;

/**
 * How a member range of a validation formula limits it (limittype): the members it applies to, the members
 * excepted from it (excepted organisations), or the members its formula's fixed dimensions take.
 */
public enum ChkMemberRangeLimitTypeEnum {

    INBOUND("1"),
    OUTBOUND("2"),
    COMMON("3");

    private final String limitType;

    ChkMemberRangeLimitTypeEnum(String limitType) {
        this.limitType = limitType;
    }

    public String getLimitType() {
        return limitType;
    }
}
