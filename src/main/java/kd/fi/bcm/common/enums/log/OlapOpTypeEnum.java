package kd.fi.bcm.common.enums.log;

/**
 * Kinds of cube operation written to the cube operation log.
 */
public enum OlapOpTypeEnum {

    BIZ_RULE("bizrule"),
    CALCULATE("calculate"),
    IMPORT("import");

    private final String code;

    OlapOpTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
