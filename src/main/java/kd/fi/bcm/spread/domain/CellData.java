package kd.fi.bcm.spread.domain;

import java.io.Serializable;

import kd.fi.bcm.spread.common.variant.Variant;

/**
 * The data a cell holds, as a variant.
 */
public class CellData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Variant data;

    public CellData(Variant data) {
        this.data = data;
    }

    public Variant getData() {
        return data;
    }
}
