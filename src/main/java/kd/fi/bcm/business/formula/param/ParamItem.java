package kd.fi.bcm.business.formula.param;

import java.io.Serializable;

/**
 * One parameter of a formula function as written, a text parameter without its quotes; its text is the value.
 */
public class ParamItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String value;

    public ParamItem(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
