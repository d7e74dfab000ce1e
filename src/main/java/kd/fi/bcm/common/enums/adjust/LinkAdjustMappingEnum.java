package kd.fi.bcm.common.enums.adjust;

/**
 * What an adjustment entry was generated from, as its link mapping (bcm_linkadjust_mapping.biztype) keeps it:
 * a reconciliation record's entry.
 */
public enum LinkAdjustMappingEnum {

    CHECK_RECORD("1");

    private final String bizType;

    LinkAdjustMappingEnum(String bizType) {
        this.bizType = bizType;
    }

    public String getBizType() {
        return bizType;
    }
}
