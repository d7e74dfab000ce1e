package kd.fi.bcm.common.enums;

/**
 * How the reconciliation report is laid out (bcm_checktmpllayout.iscompany): one line per pair of companies
 * (using, "0") or several lines per company (multi, "1").
 */
public enum CheckLayoutEnum {

    USING("0"),
    MULTI("1");

    public final String value;

    CheckLayoutEnum(String value) {
        this.value = value;
    }
}
