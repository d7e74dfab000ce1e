/*
 * Gives each trace source a short string code, which getCode returns unchanged.
 */
package kd.fi.bcm.common.enums;

/**
 * Where traced data came from.
 */
public enum DataTraceSourceEnum {

    DI_OUTPUT("DI"),
    DI_EX_OUTPUT("DIEX");

    private final String code;

    DataTraceSourceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
