package kd.fi.bcm.formplugin.model.transfer.core;

/**
 * How a model is transferred: exported to a file, imported from one, or copied here or to another
 * environment.
 */
public enum ModelTransferType {
    EXPORT,
    IMPORT,
    LOCAL_COPY,
    REMOTE_COPY
}
