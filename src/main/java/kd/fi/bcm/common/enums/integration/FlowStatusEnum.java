package kd.fi.bcm.common.enums.integration;

/**
 * Status of an integration flow run.
 */
public enum FlowStatusEnum {

    START("0"),
    END("1");

    private final String value;

    FlowStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
