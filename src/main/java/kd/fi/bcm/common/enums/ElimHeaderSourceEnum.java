package kd.fi.bcm.common.enums;

/**
 * Where an elimination entry header came from (entrysource).
 */
public enum ElimHeaderSourceEnum {

    MANUAL("0"),
    SHARE("1"),
    SOURCE_LINKAGE("2"),
    SHARE_LINKAGE("3");

    private final String value;

    ElimHeaderSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
