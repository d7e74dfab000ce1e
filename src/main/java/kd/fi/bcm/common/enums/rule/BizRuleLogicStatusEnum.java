package kd.fi.bcm.common.enums.rule;

/**
 * Status of a business rule logic row (isdelete).
 */
public enum BizRuleLogicStatusEnum {

    NEW("0"),
    VALID("1"),
    DELETE("2");

    private final String status;

    BizRuleLogicStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
