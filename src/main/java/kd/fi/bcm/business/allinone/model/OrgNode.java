package kd.fi.bcm.business.allinone.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An org of the merge structure at a period (a bcm_entitymembertree member), with the direct
 * children that take part in the merge there once extended.
 */
public class OrgNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String number;
    private final String name;
    private final boolean leaf;
    private OrgNode parent;
    private final List<OrgNode> children = new ArrayList<>(8);

    public OrgNode(long id, String number, String name, boolean leaf) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.leaf = leaf;
    }

    public long getId() {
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

    public OrgNode getParent() {
        return parent;
    }

    public List<OrgNode> getChildren() {
        return children;
    }

    public void addChild(OrgNode child) {
        child.parent = this;
        children.add(child);
    }
}
