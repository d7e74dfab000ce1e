package kd.fi.bcm.formplugin.model.transfer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.formplugin.model.transfer.core.ModelTransferType;

/**
 * What a model transfer started here is asked to do: export the source model to a file, copy it to a
 * new model here, or copy it to another environment (the remote site and its credentials).
 */
public class ModelTransferParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private long sourceModelId;

    private ModelTransferType transferType;

    private String targetModelNumber;

    private String targetModelName;

    /** The primary keys to transfer by entity (an entity without keys: all its records of the model); empty: the whole model. */
    private Map<String, Set<Long>> transferEntities;

    private boolean transferOLAPData;

    /** Main entities left out of the transfer, joined by ",". */
    private String filterEntityNums;

    /** Member ids of scene, year and period that limit the adjustments and check records taken along. */
    private Map<String, Set<Long>> dim2Ids = new HashMap<>(4);

    /** The password of an export's zip file. */
    private String secretkey;

    private String remoteSiteUrl;

    private String remoteAccountId;

    private String remoteLoginUserMobile;

    private String password;

    private String appId;

    /** The remote site's third-party app password as the data center keeps it (encrypted). */
    private String appPwd;

    private boolean isForceMetaConsistent;

    public long getSourceModelId() {
        return sourceModelId;
    }

    public void setSourceModelId(long sourceModelId) {
        this.sourceModelId = sourceModelId;
    }

    public ModelTransferType getTransferType() {
        return transferType;
    }

    public void setTransferType(ModelTransferType transferType) {
        this.transferType = transferType;
    }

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

    public Map<String, Set<Long>> getTransferEntities() {
        return transferEntities;
    }

    public void setTransferEntities(Map<String, Set<Long>> transferEntities) {
        this.transferEntities = transferEntities;
    }

    public boolean isTransferOLAPData() {
        return transferOLAPData;
    }

    public void setTransferOLAPData(boolean transferOLAPData) {
        this.transferOLAPData = transferOLAPData;
    }

    public String getFilterEntityNums() {
        return filterEntityNums;
    }

    public void setFilterEntityNums(String filterEntityNums) {
        this.filterEntityNums = filterEntityNums;
    }

    public Map<String, Set<Long>> getDim2Ids() {
        return dim2Ids;
    }

    public void setDim2Ids(Map<String, Set<Long>> dim2Ids) {
        this.dim2Ids = dim2Ids;
    }

    public String getSecretkey() {
        return secretkey;
    }

    public void setSecretkey(String secretkey) {
        this.secretkey = secretkey;
    }

    public String getRemoteSiteUrl() {
        return remoteSiteUrl;
    }

    public void setRemoteSiteUrl(String remoteSiteUrl) {
        this.remoteSiteUrl = remoteSiteUrl;
    }

    public String getRemoteAccountId() {
        return remoteAccountId;
    }

    public void setRemoteAccountId(String remoteAccountId) {
        this.remoteAccountId = remoteAccountId;
    }

    public String getRemoteLoginUserMobile() {
        return remoteLoginUserMobile;
    }

    public void setRemoteLoginUserMobile(String remoteLoginUserMobile) {
        this.remoteLoginUserMobile = remoteLoginUserMobile;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppPwd() {
        return appPwd;
    }

    public void setAppPwd(String appPwd) {
        this.appPwd = appPwd;
    }

    public boolean getIsForceMetaConsistent() {
        return isForceMetaConsistent;
    }

    public void setIsForceMetaConsistent(boolean isForceMetaConsistent) {
        this.isForceMetaConsistent = isForceMetaConsistent;
    }
}
