package kd.fi.bcm.common.enums.twotier;

/** How a received row is taken over: as a new local row, or mapped onto an existing one. */
public enum ERPReceiveOpTypeEnum {
    NEW("1"),
    MAPPING("2");

    private final String opType;

    ERPReceiveOpTypeEnum(String opType) {
        this.opType = opType;
    }

    public String getOpType() {
        return opType;
    }
}
