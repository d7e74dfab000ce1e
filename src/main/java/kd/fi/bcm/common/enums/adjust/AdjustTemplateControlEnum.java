package kd.fi.bcm.common.enums.adjust;

/**
 * The control fields of an adjustment template's editor that the template keeps (bcm_papertemplate),
 * by their field number.
 */
public enum AdjustTemplateControlEnum {

    /** The order the template's entries are made in (1-99998). */
    EXECUTEORDER("executeorder");

    private final String number;

    AdjustTemplateControlEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
