package kd.fi.bcm.common.enums;

/**
 * The compile-info formulas a template cell can hold: the compiling unit, the compile date and
 * the amount unit. getFormlua() is the lower-case prefix such a cell formula starts with, for
 * example "unit(Prepared by)".
 */
public enum WeaveInfoEnum {

    UNIT("unit("),
    DATE("date("),
    CURRENCY("currency(");

    private final String formlua;

    WeaveInfoEnum(String formlua) {
        this.formlua = formlua;
    }

    public String getFormlua() {
        return formlua;
    }
}
