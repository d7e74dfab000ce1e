package kd.fi.bcm.business.adjust.model.param;

import java.io.Serializable;

/**
 * The continue settings of adjustment entries of one model (the bcm_continuesetting record).
 */
public class ContinueParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long pkId;

    public ContinueParam(long pkId) {
        this.pkId = pkId;
    }

    /** The id of the model's bcm_continuesetting record. */
    public long getPkId() {
        return pkId;
    }
}
