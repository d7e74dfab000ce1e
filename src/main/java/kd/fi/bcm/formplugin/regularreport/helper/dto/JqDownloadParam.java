/*
 * Carries the payload of one download: the org code, the entity number, a message, attachment
 * lists grouped under string keys, and the report data as JqReportData. The map and the list start
 * empty, so the getters return non-null collections until a setter replaces them.
 */
package kd.fi.bcm.formplugin.regularreport.helper.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JqDownloadParam {

    private String orgCode;

    private Map<String, List<JqAttachment>> attachments = new HashMap<>(0);

    /**
     * Each entry holds one report's fixed cell values, float areas and check hints.
     */
    private List<JqReportData> reportDatas = new ArrayList<>(0);

    private String entityNumber;
    private String message;

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public Map<String, List<JqAttachment>> getAttachments() {
        return attachments;
    }

    public void setAttachments(Map<String, List<JqAttachment>> attachments) {
        this.attachments = attachments;
    }

    public List<JqReportData> getReportDatas() {
        return reportDatas;
    }

    public void setReportDatas(List<JqReportData> reportDatas) {
        this.reportDatas = reportDatas;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
