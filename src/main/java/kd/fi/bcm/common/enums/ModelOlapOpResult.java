package kd.fi.bcm.common.enums;

/**
 * Result of a cube operation on a model.
 */
public enum ModelOlapOpResult {

    BEGIN("0"),
    SUCCESS("1"),
    FAIL("2"),
    INTERRUPT("3");

    private final String index;

    ModelOlapOpResult(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
