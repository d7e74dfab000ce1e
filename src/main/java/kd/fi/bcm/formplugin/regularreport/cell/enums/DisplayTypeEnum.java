/*
 * Lists the three ways a template is labelled: by number, by name, or by both, each with its
 * string code. getDisplayType maps a code back to its constant and returns null for a null or
 * unknown code.
 */
package kd.fi.bcm.formplugin.regularreport.cell.enums;

public enum DisplayTypeEnum {
    number("number"),
    name("name"),
    number_name("number/name");

    private String code;

    private DisplayTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static DisplayTypeEnum getDisplayType(String code) {
        for (DisplayTypeEnum value : DisplayTypeEnum.values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        return null;
    }
}
