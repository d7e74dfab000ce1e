package kd.fi.bcm.common.regularreport.enums;

/**
 * Tab keys of the regulatory scheme editor (tab control tabap): basic settings and cell mapping.
 */
public enum TabKeyEnum {

    BASESET("baseset"),
    CELLMAPPING("cellmapping");

    private final String value;

    TabKeyEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
