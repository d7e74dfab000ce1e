package kd.fi.bcm.formplugin.api.dto;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One report to print for the print service: the organisation and template, and either the
 * saved report (its id and row) or, when the organisation has no report, the template row. The
 * print fills in whether the template saves by dimension and whether the report floated.
 */
public class PrintInfoDTO {

    private static final String SEPARATOR = "_";

    private final Long orgId;

    private final Long templateId;

    private final Long reportId;

    private final boolean report;

    /** the report row, or the template row when there is no report */
    private final DynamicObject dynamicObject;

    private boolean isSaveByDim;

    private boolean isFloat;

    /** A saved report of the organisation. */
    public PrintInfoDTO(Long orgId, Long templateId, Long reportId, boolean report, DynamicObject dynamicObject) {
        this.orgId = orgId;
        this.templateId = templateId;
        this.reportId = reportId;
        this.report = report;
        this.dynamicObject = dynamicObject;
    }

    /** A template the organisation has no report of. */
    public PrintInfoDTO(Long orgId, Long templateId, boolean report, DynamicObject dynamicObject) {
        this(orgId, templateId, null, report, dynamicObject);
    }

    /**
     * "organisation id_template id", the key of the printed file in the answer.
     */
    public String getKey() {
        return orgId + SEPARATOR + templateId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public Long getReportId() {
        return reportId;
    }

    public boolean isReport() {
        return report;
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    public boolean isSaveByDim() {
        return isSaveByDim;
    }

    public void setIsSaveByDim(boolean isSaveByDim) {
        this.isSaveByDim = isSaveByDim;
    }

    public boolean isFloat() {
        return isFloat;
    }

    public void setFloat(boolean isFloat) {
        this.isFloat = isFloat;
    }
}
