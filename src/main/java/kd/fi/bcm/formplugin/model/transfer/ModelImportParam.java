package kd.fi.bcm.formplugin.model.transfer;

import java.io.Serializable;

/**
 * Parameters of a model import from a transfer package: sent as JSON to the target site's
 * /kapi/app/cm/modelTransfer for a remote copy, built from the request by the import service, and
 * kept in the transfer log (requestparam).
 */
public class ModelImportParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** number the imported model gets */
    private String targetModelNumber;

    /** name the imported model gets */
    private String targetModelName;

    /** service (metadata) version of the site that built the package */
    private String sourceServiceVersion;

    /** the package: a file in the temp directory or a file id/url to download */
    private String dataURL;

    /** serial id of the transfer, shared by the logs of both sites */
    private String requestSerializeID;

    /** whether a metadata mismatch stops the import */
    private boolean isForceMetaConsistent;

    /** set by unit tests, passed on to the model's function permission init */
    private boolean unitTestFlag;

    /** OLAP data source the imported model uses instead of the default, or null */
    private Long dataSourceId;

    /** password of an encrypted package */
    private String cypher;

    public String getTargetModelNumber() {
        return targetModelNumber;
    }

    public void setTargetModelNumber(String targetModelNumber) {
        this.targetModelNumber = targetModelNumber;
    }

    public String getTargetModelName() {
        return targetModelName;
    }

    public void setTargetModelName(String targetModelName) {
        this.targetModelName = targetModelName;
    }

    public String getSourceServiceVersion() {
        return sourceServiceVersion;
    }

    public void setSourceServiceVersion(String sourceServiceVersion) {
        this.sourceServiceVersion = sourceServiceVersion;
    }

    public String getDataURL() {
        return dataURL;
    }

    public void setDataURL(String dataURL) {
        this.dataURL = dataURL;
    }

    public String getRequestSerializeID() {
        return requestSerializeID;
    }

    public void setRequestSerializeID(String requestSerializeID) {
        this.requestSerializeID = requestSerializeID;
    }

    public boolean getIsForceMetaConsistent() {
        return isForceMetaConsistent;
    }

    public void setIsForceMetaConsistent(boolean isForceMetaConsistent) {
        this.isForceMetaConsistent = isForceMetaConsistent;
    }

    public boolean getUnitTestFlag() {
        return unitTestFlag;
    }

    public void setUnitTestFlag(boolean unitTestFlag) {
        this.unitTestFlag = unitTestFlag;
    }

    public Long getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(Long dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public String getCypher() {
        return cypher;
    }

    public void setCypher(String cypher) {
        this.cypher = cypher;
    }
}
