package kd.fi.bcm.common.enums.invest;

/**
 * Where a V formula of an equity elimination template fetches the financial statement value (its FS parameter):
 * from the direct superior or from the common parent. The code is the formula's text.
 */
public enum InvFsfetchType {

    DIRECT_SUPER("DIRECTSUPER"),
    COMMON_PARENT("COMMONPARENT");

    private final String code;

    InvFsfetchType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
