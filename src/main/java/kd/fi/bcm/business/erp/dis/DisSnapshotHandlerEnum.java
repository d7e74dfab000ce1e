package kd.fi.bcm.business.erp.dis;

/**
 * The snapshots a two-tier ERP distribution scheme saves besides its modules, by strategy number
 * (epbs_mcdisschemedetail.strategy).
 */
public enum DisSnapshotHandlerEnum {
    /** All dimensions of the model, saved with every scheme. */
    DIMENSION("bcm_dimension");

    private final String number;

    DisSnapshotHandlerEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
