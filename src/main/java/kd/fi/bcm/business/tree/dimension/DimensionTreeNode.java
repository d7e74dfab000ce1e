package kd.fi.bcm.business.tree.dimension;

import java.util.Set;

import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * A node of a dimension's member tree as the share dialog keeps it in the page cache: the member
 * id as node id, its number, order (dseq), storage type (StorageTypeEnum index), leaf flag and
 * share value, and the staging state of a share not yet saved: neadsave (a share staged under
 * this node's parent, copied from the member copyfrom) and ischanged (a node that received a
 * staged share, so it stops being a leaf when saved).
 */
public class DimensionTreeNode extends AbstractTreeNode<Object> {

    private static final long serialVersionUID = 1L;

    private String number;

    private int dseq;

    private String storagetype;

    private boolean isleaf = true;

    private Object share;

    private String copyfrom;

    private boolean neadsave;

    private boolean ischanged;

    public DimensionTreeNode(String id, String name) {
        super(id, name);
    }

    public DimensionTreeNode(String id, String number, String name) {
        this(id, name);
        this.number = number;
    }

    /**
     * The label a member's storage type adds behind its number and name in the tree: the share
     * mark for a share ("3"), nothing for the other types.
     */
    public static String getStorage(String storagetype) {
        return StorageTypeEnum.isShare(storagetype) ? "(" + StorageTypeEnum.SHARE.getName() + ")" : "";
    }

    /**
     * Takes the node out from below its parent and puts it and the nodes below it into removed;
     * hands back the root, which stays.
     */
    public static DimensionTreeNode deleteChild(DimensionTreeNode node, DimensionTreeNode root, Set<DimensionTreeNode> removed) {
        if (node == null || node == root || node.getParent() == null) {
            return root;
        }
        node.getParent().removeChild(node);
        node.iterate(Integer.MAX_VALUE, n -> removed.add((DimensionTreeNode) n));
        return root;
    }

    /**
     * Hangs the child below this node; a staged share marks this node changed.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void addChild(ITreeNode child) {
        DimensionTreeNode node = (DimensionTreeNode) child;
        super.addChild(node);
        if (node.isNeadsave()) {
            ischanged = true;
        }
    }

    @Override
    public DimensionTreeNode getParent() {
        return (DimensionTreeNode) parent;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public String getStoragetype() {
        return storagetype;
    }

    public void setStoragetype(String storagetype) {
        this.storagetype = storagetype;
    }

    public boolean getIsleaf() {
        return isleaf;
    }

    public void setIsleaf(boolean isleaf) {
        this.isleaf = isleaf;
    }

    public Object getShare() {
        return share;
    }

    public void setShare(Object share) {
        this.share = share;
    }

    public String getCopyfrom() {
        return copyfrom;
    }

    public void setCopyfrom(String copyfrom) {
        this.copyfrom = copyfrom;
    }

    public boolean isNeadsave() {
        return neadsave;
    }

    public void setNeadsave(boolean neadsave) {
        this.neadsave = neadsave;
    }

    public boolean getIschanged() {
        return ischanged;
    }

    public void setIschanged(boolean ischanged) {
        this.ischanged = ischanged;
    }
}
