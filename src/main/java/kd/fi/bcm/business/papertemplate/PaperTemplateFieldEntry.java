package kd.fi.bcm.business.papertemplate;

import java.io.Serializable;

/**
 * The setting of one field of a paper template: the extends model field it shows, its order and the order its
 * formula runs in.
 */
public class PaperTemplateFieldEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final transient InnerTradeTemplateModel template;
    private Long extModelId;
    private String fieldType;
    private Long fieldId;
    private String extModelFieldNumber;
    private int seq;
    private int executeSeq;

    public PaperTemplateFieldEntry(InnerTradeTemplateModel template) {
        this.template = template;
    }

    public InnerTradeTemplateModel getTemplate() {
        return template;
    }

    public Long getExtModelId() {
        return extModelId;
    }

    public void setExtModelId(Long extModelId) {
        this.extModelId = extModelId;
    }

    /** The field: a dimension or an extended field (FieldTypeEnum type) and its id. */
    public void setFieldId(String fieldType, Long fieldId) {
        this.fieldType = fieldType;
        this.fieldId = fieldId;
    }

    public String getFieldType() {
        return fieldType;
    }

    public Long getFieldId() {
        return fieldId;
    }

    public String getExtModelFieldNumber() {
        return extModelFieldNumber;
    }

    public void setExtModelFieldNumber(String extModelFieldNumber) {
        this.extModelFieldNumber = extModelFieldNumber;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public int getExecuteSeq() {
        return executeSeq;
    }

    public void setExecuteSeq(int executeSeq) {
        this.executeSeq = executeSeq;
    }
}
