/*
 * Holds the model status codes, which getValue returns: "A" for SAVE, "C" for AUDIT and "D" for
 * REMOVAL.
 */
package kd.fi.bcm.common.enums;

/**
 * Status of a model (bcm_model.status).
 */
public enum ModelStatusEnum {

    SAVE("A"),
    AUDIT("C"),
    REMOVAL("D");

    private final String value;

    ModelStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
