package kd.fi.bcm.common.enums.invest;

/**
 * Run status of an investment change-case record (bcm_invcasepagedim.status) and of its run logs.
 */
public enum InvCaseHandleRunStatusEnum {

    UNEXECUTED("0"),
    SUCCESS("1"),
    FAIL("2");

    private final String index;

    InvCaseHandleRunStatusEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
