package kd.fi.bcm.common.enums.template;

/**
 * Whether an organisation's own template (bcm_orgrpttemplate.isupdate) is the current one (NO_UPDATE) or
 * one left behind by a newer template and to be upgraded (NEED_UPDATE).
 */
public enum OrgRptTemplateUpdateEnum {

    NO_UPDATE("0"),
    NEED_UPDATE("1");

    private final String code;

    OrgRptTemplateUpdateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The code of an own template that is current (true) or still to be upgraded (false). */
    public static String getCode(boolean current) {
        return (current ? NO_UPDATE : NEED_UPDATE).getCode();
    }
}
