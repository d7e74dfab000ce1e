package kd.fi.bcm.formplugin.model.transfer.core.service;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.model.transfer.core.ModelCheckInfo;
import kd.fi.bcm.formplugin.model.transfer.core.ModelTransferServiceHelper;
import kd.fi.bcm.formplugin.model.transfer.core.ModelTransferType;
import kd.fi.bcm.formplugin.model.transfer.core.TransferMsgUtils;

/**
 * Checks before a model transfer: the model a transfer creates here must not exist yet, and both
 * ends must run the same transfer service version.
 */
public class ModelTransferServiceValidator {

    private final ModelTransferType transferType;

    private final String targetModelNumber;

    private final Double sourceServiceVersion;

    public ModelTransferServiceValidator(ModelTransferType transferType, String targetModelNumber, Double sourceServiceVersion) {
        this.transferType = transferType;
        this.targetModelNumber = targetModelNumber;
        this.sourceServiceVersion = sourceServiceVersion;
    }

    /** The target model check and the version check. */
    public ModelCheckInfo validate() {
        ModelCheckInfo info = validateRepeatVersion();
        double current = ModelTransferServiceHelper.getCurrentServiceVersion();
        if (sourceServiceVersion == null || Double.compare(sourceServiceVersion, current) != 0) {
            info.addError(TransferMsgUtils.versionGap(sourceServiceVersion == null ? 0D : sourceServiceVersion, current));
        }
        return info;
    }

    /**
     * A transfer that creates the model here (import, local copy) is refused when a model of the
     * target show number exists; an export and a remote copy create nothing here.
     */
    public ModelCheckInfo validateRepeatVersion() {
        ModelCheckInfo info = new ModelCheckInfo();
        if ((transferType == ModelTransferType.IMPORT || transferType == ModelTransferType.LOCAL_COPY)
                && QueryServiceHelper.exists("bcm_model", new QFilter("shownumber", "=", targetModelNumber).toArray())) {
            info.addError(TransferMsgUtils.existModel(targetModelNumber));
        }
        return info;
    }
}
