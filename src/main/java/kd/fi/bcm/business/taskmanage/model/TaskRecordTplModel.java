/*
 * Carries one template assignment between callers as plain serializable data. It has ten fields,
 * each with a getter and a setter, and no reads, checks or defaults of its own, so every field is
 * null until set.
 */
package kd.fi.bcm.business.taskmanage.model;

import java.io.Serializable;

/**
 * One template assigned to (or excepted for) an organisation within a task activity: which
 * template (report template or cycle table), for which org and member range.
 */
public class TaskRecordTplModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Long entity;
    private Long template;
    /**
     * Number and name are stored beside the template id, not derived from it here. A caller that
     * changes the template must set them too to keep them matching.
     */
    private String templateNumber;
    private String templateName;
    /**
     * Type and range are kept as strings exactly as the caller gives them. This class does not
     * check them against any set of codes.
     */
    private String type;
    private String range;
    /**
     * A boxed Long, so an unset value stays null rather than 0.
     */
    private Long propertyvalue;
    private String textname;
    private Long activity;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getEntity() {
        return entity;
    }

    public void setEntity(Long entity) {
        this.entity = entity;
    }

    public Long getTemplate() {
        return template;
    }

    public void setTemplate(Long template) {
        this.template = template;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public Long getPropertyvalue() {
        return propertyvalue;
    }

    public void setPropertyvalue(Long propertyvalue) {
        this.propertyvalue = propertyvalue;
    }

    public String getTextname() {
        return textname;
    }

    public void setTextname(String textname) {
        this.textname = textname;
    }

    public Long getActivity() {
        return activity;
    }

    public void setActivity(Long activity) {
        this.activity = activity;
    }
}
