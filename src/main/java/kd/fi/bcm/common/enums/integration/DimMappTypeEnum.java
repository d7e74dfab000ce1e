/*
 * Gives each kind of dimension member mapping the one-digit string code it is saved under, "1" for
 * SIMPLE through "6" for SINGLE.
 */
package kd.fi.bcm.common.enums.integration;

/**
 * Kinds of dimension member mapping (mappedtype).
 */
public enum DimMappTypeEnum {

    SIMPLE("1"),
    COMBO("2"),
    SPECIAL("3"),
    TARGET_DEFAULT("4"),
    SRC_DEFAULT("5"),
    SINGLE("6");

    private final String code;

    DimMappTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
