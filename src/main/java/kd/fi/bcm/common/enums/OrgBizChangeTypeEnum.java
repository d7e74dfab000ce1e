package kd.fi.bcm.common.enums;

/**
 * Business change types of an org (bizchangerds.changetype of bcm_entitymembertree): the preset change types of
 * bcm_invchangetype, numbered BD000 to BD009. BD001 to BD004, BD007 and BD008 bring an org in, BD000, BD005,
 * BD006 and BD009 take it out (as the org change record export reads them).
 */
public enum OrgBizChangeTypeEnum {

    disable("BD000"),
    initNewlyAdded("BD001"),
    sameControlNewlyAdded("BD002"),
    sameControlParentNewlyAdded("BD007"),
    sameControlDisposal("BD005"),
    liquidationDisposal("BD006"),
    sameControlParentDisposal("BD009");

    private final String value;

    OrgBizChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
