package kd.fi.bcm.common.enums;

/**
 * Direction in which a period is moved from a given one; the index is the step handed to
 * {@code QCfilterUtils.getNextPeriod}.
 */
public enum PeriodTypeEnum {

    NEXT("1");

    private final String index;

    PeriodTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
