package kd.fi.bcm.common.enums.papertemplate;

/**
 * The status of a working-paper template (bcm_papertemplate.status): enabled "1", disabled "0", as the
 * templates' import and list store it.
 */
public enum PaperTemplateStatusEnum {

    ENABLE("1"),
    DISABLE("0");

    private final String statusValue;

    PaperTemplateStatusEnum(String statusValue) {
        this.statusValue = statusValue;
    }

    public String getStatusValue() {
        return statusValue;
    }
}
