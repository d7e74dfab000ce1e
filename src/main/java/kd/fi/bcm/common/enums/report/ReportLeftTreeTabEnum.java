package kd.fi.bcm.common.enums.report;

/**
 * The tabs of the report list's left tree, by the key of their tab page.
 */
public enum ReportLeftTreeTabEnum {

    ENTITY("tabpageap_entity"),
    TEMPLATE("tabpageap_template"),
    CYCLETABLES("tabpageap_cycletables"),
    STAGE("tabpageap_stage"),
    USERTASK("tabpageap_usertask");

    private final String key;

    ReportLeftTreeTabEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
