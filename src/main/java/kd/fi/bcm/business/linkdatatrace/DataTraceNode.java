package kd.fi.bcm.business.linkdatatrace;

import java.io.Serializable;
import java.util.List;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * A member as the worksheet data trace keeps it between requests: its id, model, number, parent
 * id (null for a root), whether it is a leaf, its storage type and its dimension. What else the
 * trace asks of it (currency, parent_son number, base member, children) is read from the member
 * cache of its model.
 */
public class DataTraceNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;

    private final String modelNum;

    private final String number;

    private final Long parentId;

    private final boolean leaf;

    private final StorageTypeEnum storageType;

    private final String dimNumber;

    public DataTraceNode(Long id, String modelNum, String number, Long parentId, boolean leaf,
                         StorageTypeEnum storageType, String dimNumber) {
        this.id = id;
        this.modelNum = modelNum;
        this.number = number;
        this.parentId = parentId;
        this.leaf = leaf;
        this.storageType = storageType;
        this.dimNumber = dimNumber;
    }

    public Long getId() {
        return id;
    }

    public String getModelNum() {
        return modelNum;
    }

    public String getNumber() {
        return number;
    }

    public Long getParentId() {
        return parentId;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public StorageTypeEnum getStorageType() {
        return storageType;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    private IDNumberTreeNode member() {
        return MemberReader.findMemberById(modelNum, MemberReader.getEntityNumberByDim(modelNum, dimNumber), id);
    }

    /** The member's currency number (organisations), null when it has none. */
    public String getCurrency() {
        return member().getCurrency();
    }

    /** Parent number and own number joined by "_"; a root member has its number alone. */
    public String getParentSonNum() {
        return member().getParent_SonNumber();
    }

    /** For a shared member the id of the member it shares, else its own id. */
    public Long getBaseNodeId() {
        return member().getBaseTreeNode().getId();
    }

    /** The member's direct children. */
    public List<IDNumberTreeNode> getIDNodeChildrenList() {
        return member().getChildren();
    }
}
