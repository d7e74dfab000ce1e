package kd.fi.bcm.common.enums;

/**
 * Kinds of adjustment by the process they adjust: the entity's own report (erpt), the consolidated report (rpt)
 * and the eliminations (elim).
 */
public enum AdjustTypeEnum {

    ERPT("erpt"),
    RPT("rpt"),
    ELIM("elim");

    private final String value;

    AdjustTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
