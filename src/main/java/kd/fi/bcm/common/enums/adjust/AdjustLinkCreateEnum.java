package kd.fi.bcm.common.enums.adjust;

/**
 * How a linked adjustment entry is made (linkcreatetype).
 */
public enum AdjustLinkCreateEnum {

    COMMONADJUST("0"),
    AUTOCREATEADJUST("1"),
    MANUALCREATEADJUST("2");

    private final String status;

    AdjustLinkCreateEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
