package kd.fi.bcm.common.enums.report;

/**
 * The outcome of the checks of a cycle table report when its status changes: all of its
 * templates passed, some failed, or it is left to other handling.
 */
public enum CheckResultEnum {

    SUCCESS("1"),
    FAIL("2"),
    OTHER("3");

    public final String index;

    CheckResultEnum(String index) {
        this.index = index;
    }
}
