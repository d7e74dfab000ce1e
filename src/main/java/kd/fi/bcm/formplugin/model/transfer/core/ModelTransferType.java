package kd.fi.bcm.formplugin.model.transfer.core;

/**
 * How a model is transferred: exported to a file, imported from one, or copied here or to another
 * environment.
 */
public enum ModelTransferType {
    EXPORT("1"),
    IMPORT("2"),
    LOCAL_COPY("3"),
    REMOTE_COPY("4");

    private final String code;

    ModelTransferType(String code) {
        this.code = code;
    }

    /** The action type kept in the transfer log (bcm_transfermodel_log.actiontype). */
    public String getCode() {
        return code;
    }
}
