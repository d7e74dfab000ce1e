package kd.fi.bcm.formplugin.excel.dto;

/**
 * One report formula calculation log entry (bcm_datacollectlog) as the Excel add-in lists it.
 */
public class CalculateMessage {

    /** organisation name */
    private String entityName;

    private String templateName;

    /** template number */
    private String templateCode;

    /** template catalog name */
    private String templateClassify;

    /** dimension members of the cell the formula fills */
    private String cellPostion;

    /** error of the failed calculation */
    private String failedMessage;

    /** formula (data source) calculated */
    private String formula;

    /** time of the calculation */
    private String excuteTime;

    /** user who ran it */
    private String excuteUser;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getTemplateCode() {
        return templateCode;
    }

    public void setTemplateCode(String templateCode) {
        this.templateCode = templateCode;
    }

    public String getTemplateClassify() {
        return templateClassify;
    }

    public void setTemplateClassify(String templateClassify) {
        this.templateClassify = templateClassify;
    }

    public String getCellPostion() {
        return cellPostion;
    }

    public void setCellPostion(String cellPostion) {
        this.cellPostion = cellPostion;
    }

    public String getFailedMessage() {
        return failedMessage;
    }

    public void setFailedMessage(String failedMessage) {
        this.failedMessage = failedMessage;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getExcuteTime() {
        return excuteTime;
    }

    public void setExcuteTime(String excuteTime) {
        this.excuteTime = excuteTime;
    }

    public String getExcuteUser() {
        return excuteUser;
    }

    public void setExcuteUser(String excuteUser) {
        this.excuteUser = excuteUser;
    }
}
