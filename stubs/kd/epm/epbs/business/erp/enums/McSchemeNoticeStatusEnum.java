// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.business.erp.enums;

public enum McSchemeNoticeStatusEnum {
    WAIT_CONFIRM("1"), FINISH_CONFIRM("2");

    private final String code;

    McSchemeNoticeStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
