/*
 * Holds one business change of an org within a model: effdate and expdate, a change type, a
 * sequence, an effType code, a changeDirect value, and the entry, org and model ids.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.Date;

/**
 * DTO of the Excel add-in API.
 */
public class OrgBizChangeRecord {

    /**
     * Both Date fields are stored and returned as the same mutable instances, so changing a
     * returned Date changes this record.
     */
    private Date effdate;
    private Date expdate;
    private String changeType;
    private Integer seq;
    /**
     * effType is a primitive int that reads 0 when unset, while seq, changeDirect and the ids are
     * boxed and read null. Callers must handle both kinds of missing value.
     */
    private int effType;
    private Integer changeDirect;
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

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public int getEffType() {
        return effType;
    }

    public void setEffType(int effType) {
        this.effType = effType;
    }

    public Integer getChangeDirect() {
        return changeDirect;
    }

    public void setChangeDirect(Integer changeDirect) {
        this.changeDirect = changeDirect;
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
