package kd.fi.bcm.common.enums;

/**
 * Run status of a business rule (runstatus).
 */
public enum BizRuleRunStatusEnum {

    ADDED(0),
    MODIFIED(1),
    COMMITED(2);

    private final int index;

    BizRuleRunStatusEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
