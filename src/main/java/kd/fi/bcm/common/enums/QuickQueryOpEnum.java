package kd.fi.bcm.common.enums;

/**
 * Kind of ad-hoc analysis opened from a report; the number names the dimensions the analysis
 * spreads over (see the analytics solution helper).
 */
public enum QuickQueryOpEnum {

    CURRENT("CURRENT"),
    ORG("ORG"),
    Period("Period"),
    Year("Year"),
    ORG_PERIOD("ORG_PERIOD"),
    ORG_YEAR("ORG_YEAR"),
    YEAR_PERIOD("YEAR_PERIOD"),
    ORG_YEAR_PERIOD("ORG_YEAR_PERIOD");

    private final String number;

    QuickQueryOpEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
