/*
 * Pairs each permission's stored index, "0" to "2", with a code word. getDataTypeEnumByIndex finds
 * the permission for an index.
 */
package kd.fi.bcm.common.enums.Permission;

/**
 * Data permission of a user on a member: none, read, write.
 */
public enum DataTypeEnum {

    NO("0", "no"),
    READ("1", "read"),
    WRITEIN("2", "write");

    private final String index;

    private final String code;

    DataTypeEnum(String index, String code) {
        this.index = index;
        this.code = code;
    }

    public String getIndex() {
        return index;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns null for an unknown key, and for a null key, since equals is called on the
     * constant's index.
     */
    public static DataTypeEnum getDataTypeEnumByIndex(String key) {
        for (DataTypeEnum value : values()) {
            if (value.index.equals(key)) {
                return value;
            }
        }
        return null;
    }
}
