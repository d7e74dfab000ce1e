package kd.fi.bcm.formplugin.excel.dto;

/**
 * DTO of the Excel add-in API: one client package (bcm_epmclient_info) with its version, remark and
 * the url of its attached file.
 */
public class EpmClientVersion {

    private String version;

    private String remark;

    private String url;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
