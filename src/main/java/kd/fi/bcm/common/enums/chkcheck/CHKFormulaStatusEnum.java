package kd.fi.bcm.common.enums.chkcheck;

/**
 * Whether a check formula is in use (chkformula.status).
 */
public enum CHKFormulaStatusEnum {

    enable("1"),
    disable("0");

    private final String index;

    CHKFormulaStatusEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
