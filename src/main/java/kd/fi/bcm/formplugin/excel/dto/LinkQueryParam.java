/*
 * Pairs a form id with a report query parameter held as a single string. Both are null until set,
 * and neither is parsed or checked here.
 */
package kd.fi.bcm.formplugin.excel.dto;

/**
 * DTO of the Excel add-in API.
 */
public class LinkQueryParam {

    private String formId;
    private String reportQueryParam;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getReportQueryParam() {
        return reportQueryParam;
    }

    public void setReportQueryParam(String reportQueryParam) {
        this.reportQueryParam = reportQueryParam;
    }
}
