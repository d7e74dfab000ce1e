/*
 * Holds the codes stored for whether an attachment hangs on a whole report ("1") or on one cell
 * ("2").
 */
package kd.fi.bcm.common.enums.report;

/**
 * What an attachment belongs to.
 */
public enum AttachmentTypeEnum {

    REPORT("1"),
    CELL("2");

    private final String number;

    AttachmentTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
