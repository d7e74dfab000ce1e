/*
 * Holds one shown mapping row as plain mutable properties with no logic, so each getter returns
 * what was last set: strings start null, priority and mapping id start 0, the system flag false
 * and the inheritance scheme null.
 */
package kd.fi.bcm.formplugin.intergration.di;

import java.io.Serializable;

/**
 * One row of the dimension mapping list as it is shown: target/source dimension names and ids, target default
 * member names and ids (comma separated), priority, mapping id, system flag, data type, mapping type and
 * inheritance scheme.
 */
public class DIMappingVO implements Serializable {

    /**
     * Fixed so that a serialized row can still be read after changes that keep the fields
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Each name field sits beside its comma-separated ids field; DIMappingDTO carries only the ids
     * on save, not the names.
     */
    private String tagDim;
    private String tagDimIds;
    private String srcDim;
    private String srcDimIds;
    private String tagDimDefValue;
    private String tagDimDefValueIds;
    private int priority;
    /**
     * A primitive long, so a row never filled in reads 0, the id DIMappingDTO gives a new row; the
     * DTO's own field is a Long and can be null.
     */
    private long mappingid;
    private boolean issys;
    private String dataType;
    private String mappedType;
    /**
     * A Long, so no scheme shows as null rather than 0.
     */
    private Long inheritanceScheme;

    public String getTagDim() {
        return tagDim;
    }

    public void setTagDim(String tagDim) {
        this.tagDim = tagDim;
    }

    public String getTagDimIds() {
        return tagDimIds;
    }

    public void setTagDimIds(String tagDimIds) {
        this.tagDimIds = tagDimIds;
    }

    public String getSrcDim() {
        return srcDim;
    }

    public void setSrcDim(String srcDim) {
        this.srcDim = srcDim;
    }

    public String getSrcDimIds() {
        return srcDimIds;
    }

    public void setSrcDimIds(String srcDimIds) {
        this.srcDimIds = srcDimIds;
    }

    public String getTagDimDefValue() {
        return tagDimDefValue;
    }

    public void setTagDimDefValue(String tagDimDefValue) {
        this.tagDimDefValue = tagDimDefValue;
    }

    public String getTagDimDefValueIds() {
        return tagDimDefValueIds;
    }

    public void setTagDimDefValueIds(String tagDimDefValueIds) {
        this.tagDimDefValueIds = tagDimDefValueIds;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public long getMappingid() {
        return mappingid;
    }

    public void setMappingid(long mappingid) {
        this.mappingid = mappingid;
    }

    /**
     * The get prefix on this boolean getter still names the bean property issys.
     */
    public boolean getIssys() {
        return issys;
    }

    public void setIssys(boolean issys) {
        this.issys = issys;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getMappedType() {
        return mappedType;
    }

    public void setMappedType(String mappedType) {
        this.mappedType = mappedType;
    }

    public Long getInheritanceScheme() {
        return inheritanceScheme;
    }

    public void setInheritanceScheme(Long inheritanceScheme) {
        this.inheritanceScheme = inheritanceScheme;
    }
}
