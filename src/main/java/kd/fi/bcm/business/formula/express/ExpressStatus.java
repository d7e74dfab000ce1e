package kd.fi.bcm.business.formula.express;

import java.io.Serializable;

/**
 * A formula added to a calculation batch: the id the batch keeps it (and its result) under, and its text.
 */
public class ExpressStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String uuid;

    private final String express;

    public ExpressStatus(String uuid, String express) {
        this.uuid = uuid;
        this.express = express;
    }

    public String getUuid() {
        return uuid;
    }

    public String getExpress() {
        return express;
    }

    @Override
    public String toString() {
        return express;
    }
}
