package kd.fi.bcm.common.regularreport.enums;

/**
 * Kinds of attachment handed to the submission system with an organisation's reports; BBFZ is the
 * report notes document.
 */
public enum ReportAttachmentTypeEnum {

    BBFZ("BBFZ");

    private final String number;

    ReportAttachmentTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
