package kd.fi.bcm.formplugin.model.transfer.core;

import kd.fi.bcm.formplugin.model.transfer.core.service.ModelTransferServiceImpl;

/**
 * Facts about the model transfer service of this environment.
 */
public final class ModelTransferServiceHelper {

    private ModelTransferServiceHelper() {
    }

    /** The version of the transfer service here (its TransferServiceVersionInfo). */
    public static double getCurrentServiceVersion() {
        TransferServiceVersionInfo info = ModelTransferServiceImpl.class.getAnnotation(TransferServiceVersionInfo.class);
        if (info == null) {
            throw new IllegalStateException(ModelTransferServiceImpl.class + " has no " + TransferServiceVersionInfo.class);
        }
        return info.version();
    }
}
