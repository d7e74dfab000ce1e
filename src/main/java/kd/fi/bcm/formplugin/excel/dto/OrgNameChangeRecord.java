/*
 * Holds one name change of an org within a model: effdate and expdate, the full name and
 * simpleName, a sequence, and the entry, org and model ids.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.Date;

/**
 * DTO of the Excel add-in API.
 */
public class OrgNameChangeRecord {

    /**
     * The Date fields are held by reference, so a Date changed after setEffdate or setExpdate
     * changes this record too.
     */
    private Date effdate;
    private Date expdate;
    private String name;
    private String simpleName;
    /**
     * seq and the three ids are boxed, so each reads null when unset rather than 0.
     */
    private Integer seq;
    private Long entryId;
    private Long orgId;
    private Long modelId;

    public Date getEffdate() {
        return effdate;
    }

    public void setEffdate(Date effdate) {
        this.effdate = effdate;
    }

    public Date getExpdate() {
        return expdate;
    }

    public void setExpdate(Date expdate) {
        this.expdate = expdate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }
}
