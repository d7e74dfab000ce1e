package kd.fi.bcm.business.scheme;

import java.io.Serializable;

/**
 * A serializable copy of a dimension member: id, number, name, leaf flag, its dimension and
 * member tree, and its parent.
 */
public class SimpleIDNumberTreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private boolean leaf;
    private long dimId;
    private String dimNumber;
    private String entity;
    private SimpleIDNumberTreeNode parent;

    public SimpleIDNumberTreeNode() {
    }

    public SimpleIDNumberTreeNode(Long id, String number, String name, boolean leaf, long dimId, String dimNumber,
                                  String entity, SimpleIDNumberTreeNode parent) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.leaf = leaf;
        this.dimId = dimId;
        this.dimNumber = dimNumber;
        this.entity = entity;
        this.parent = parent;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public long getDimId() {
        return dimId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    /**
     * The member tree (entity) the member is kept in.
     */
    public String getEntity() {
        return entity;
    }

    public SimpleIDNumberTreeNode getParent() {
        return parent;
    }
}
