package kd.fi.bcm.formplugin.intergration.di;

import java.io.Serializable;

/**
 * One row of the dimension mapping list as it is saved: target/source dimension ids and target default member ids
 * (comma separated), mapping type, priority, data type, inheritance scheme, the stored mapping id (0 for a new
 * row), and what the save does with it (add/modify/same; whether its member mappings are to be removed).
 */
public class DIMappingDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tagDimIds;
    private String srcDimIds;
    private String tagDimDefValueIds;
    private int priority;
    private Long mappingid;
    private String dataType;
    private String mappingType;
    private Long inheritanceScheme;
    private String dataSaveType;
    private Boolean dataDeleteMemberMap = Boolean.FALSE;

    public String getTagDimIds() {
        return tagDimIds;
    }

    public void setTagDimIds(String tagDimIds) {
        this.tagDimIds = tagDimIds;
    }

    public String getSrcDimIds() {
        return srcDimIds;
    }

    public void setSrcDimIds(String srcDimIds) {
        this.srcDimIds = srcDimIds;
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

    public Long getMappingid() {
        return mappingid;
    }

    public void setMappingid(Long mappingid) {
        this.mappingid = mappingid;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getMappingType() {
        return mappingType;
    }

    public void setMappingType(String mappingType) {
        this.mappingType = mappingType;
    }

    public Long getInheritanceScheme() {
        return inheritanceScheme;
    }

    public void setInheritanceScheme(Long inheritanceScheme) {
        this.inheritanceScheme = inheritanceScheme;
    }

    public String getDataSaveType() {
        return dataSaveType;
    }

    public void setDataSaveType(String dataSaveType) {
        this.dataSaveType = dataSaveType;
    }

    public Boolean getDataDeleteMemberMap() {
        return dataDeleteMemberMap;
    }

    public void setDataDeleteMemberMap(Boolean dataDeleteMemberMap) {
        this.dataDeleteMemberMap = dataDeleteMemberMap;
    }
}
