// Stand-in for the host platform's service result codes (kd.bos), written from its callers.
package kd.bos.service;

public enum ResultCodeEnum {
    SUCCESS("0"), ERROR("1"), CLASS_NOT_FOUND_EXCEPTION("2");

    private final String code;

    ResultCodeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
