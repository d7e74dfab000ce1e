/*
 * Extends the shared received-row data with tree-specific fields: the received row's parent id and
 * scheme id, a received number and name, the target parent as both an id and a text, and a
 * dimension number. Each field is a plain nullable holder with a getter and setter. Neither
 * constructor fills any of them, so callers set them one by one after construction.
 */
package kd.fi.bcm.business.erp.transform.model;

/**
 * A received member or property (a tree row) and the local one it is taken over as: the local
 * number, name and id, and the local parent (id and "number-name" text).
 */
public class TreeReceiveModel extends ReceiveModel {
    private Long parentId;
    private Long cslSchemeId;
    private String receiveNumber;
    private String receiveName;
    /**
     * Held apart from parentId, so the received row's parent and the target parent are tracked
     * independently.
     */
    private Long tarParentId;
    private String tarParent;
    /**
     * Not derived from any other field here, so a caller must set it.
     */
    private String dimNumber;

    public TreeReceiveModel() {
    }

    /**
     * Sets only the inherited id, number and name, leaving every tree field null.
     */
    public TreeReceiveModel(Long id, String number, String name) {
        super(id, number, name);
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Long getCslSchemeId() {
        return cslSchemeId;
    }

    public void setCslSchemeId(Long cslSchemeId) {
        this.cslSchemeId = cslSchemeId;
    }

    public String getReceiveNumber() {
        return receiveNumber;
    }

    public void setReceiveNumber(String receiveNumber) {
        this.receiveNumber = receiveNumber;
    }

    public String getReceiveName() {
        return receiveName;
    }

    public void setReceiveName(String receiveName) {
        this.receiveName = receiveName;
    }

    public Long getTarParentId() {
        return tarParentId;
    }

    public void setTarParentId(Long tarParentId) {
        this.tarParentId = tarParentId;
    }

    public String getTarParent() {
        return tarParent;
    }

    public void setTarParent(String tarParent) {
        this.tarParent = tarParent;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }
}
