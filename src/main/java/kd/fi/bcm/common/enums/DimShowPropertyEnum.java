package kd.fi.bcm.common.enums;

/**
 * The member properties a dimension's member list shows, in their order, by the member tree entity (the sign).
 */
public enum DimShowPropertyEnum {

    ENTITY("bcm_entitymembertree", new String[]{"number", "name", "simplename", "storagetype", "aggoprt", "currency",
            "ctrlorg", "isinnerorg", "bizchangetype", "bizeffdate", "belongscheme", "creditcode", "orgcode", "description"});

    private final String sign;
    private final String[] showlist;

    DimShowPropertyEnum(String sign, String[] showlist) {
        this.sign = sign;
        this.showlist = showlist;
    }

    public String getSign() {
        return sign;
    }

    public String[] getShowlist() {
        return showlist.clone();
    }

    /** The properties of the member tree entity; every app shows the same list. Null for an entity not listed. */
    public static DimShowPropertyEnum getEnumBySign(String sign, String appId) {
        for (DimShowPropertyEnum value : values()) {
            if (value.sign.equals(sign)) {
                return value;
            }
        }
        return null;
    }
}
