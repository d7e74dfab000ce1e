package kd.fi.bcm.formplugin.excel.dto;

/**
 * DTO of the Excel add-in API: the last collection run of a scheme for an org (its collect state,
 * error and time, as the collection log di_isschemecollectlog keeps them).
 */
public class ISSchemesResult {

    private long schemeId;

    private long orgId;

    private int status;

    private String error;

    private String collectTime;

    public long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(long schemeId) {
        this.schemeId = schemeId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getCollectTime() {
        return collectTime;
    }

    public void setCollectTime(String collectTime) {
        this.collectTime = collectTime;
    }
}
