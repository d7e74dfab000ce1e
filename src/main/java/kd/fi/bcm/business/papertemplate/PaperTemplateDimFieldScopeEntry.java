package kd.fi.bcm.business.papertemplate;

import java.io.Serializable;

/**
 * One entry of an inner trade template's dimension-field scope: for a dimension (or an extended field of
 * the extends model) a member, a property value or a fixed member it may take, with the scope (RangeEnum
 * value) of the member, the display mode of the field and the field's order.
 */
public class PaperTemplateDimFieldScopeEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long dimension;
    private Long extendFieldId;
    private Long memberid;
    private Long propertyid;
    private Long fixvalueid;
    private Integer scope;
    private String displaymode;
    private boolean isFix;
    private int seq;
    private String name;

    public Long getDimension() {
        return dimension;
    }

    public void setDimension(Long dimension) {
        this.dimension = dimension;
    }

    public Long getExtendFieldId() {
        return extendFieldId;
    }

    public void setExtendFieldId(Long extendFieldId) {
        this.extendFieldId = extendFieldId;
    }

    public Long getMemberid() {
        return memberid;
    }

    public void setMemberid(Long memberid) {
        this.memberid = memberid;
    }

    public Long getPropertyid() {
        return propertyid;
    }

    public void setPropertyid(Long propertyid) {
        this.propertyid = propertyid;
    }

    public Long getFixvalueid() {
        return fixvalueid;
    }

    public void setFixvalueid(Long fixvalueid) {
        this.fixvalueid = fixvalueid;
    }

    public Integer getScope() {
        return scope;
    }

    public void setScope(Integer scope) {
        this.scope = scope;
    }

    public String getDisplaymode() {
        return displaymode;
    }

    public void setDisplaymode(String displaymode) {
        this.displaymode = displaymode;
    }

    public boolean isFix() {
        return isFix;
    }

    public void setIsFix(boolean isFix) {
        this.isFix = isFix;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setName(String name) {
        this.name = name;
    }
}
