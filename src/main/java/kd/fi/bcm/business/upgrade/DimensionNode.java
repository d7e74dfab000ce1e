package kd.fi.bcm.business.upgrade;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * A member row of a member tree grid: the member (dyn) and its place in the tree (id, parent id,
 * long number). A share member shows the members under its base member again as virtual rows.
 */
public class DimensionNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObject dyn;
    private long id;
    private long parent;
    private long memberId;
    private String storageType;
    private String longNumber;
    private DimNodeType nodeType;
    private boolean leaf = true;
    private final Map<String, Object> propExtend = new HashMap<>(4);

    public DimensionNode(DynamicObject dyn) {
        this.dyn = dyn;
        this.id = dyn.getLong("id");
        this.memberId = id;
        Object p = dyn.get("parent");
        this.parent = p instanceof DynamicObject ? ((DynamicObject) p).getLong("id") : dyn.getLong("parent");
        this.storageType = dyn.getString("storagetype");
        this.longNumber = dyn.getString("longnumber");
        this.nodeType = StorageTypeEnum.SHARE.index.equals(storageType) ? DimNodeType.SHARE_E : DimNodeType.STORE;
    }

    public DynamicObject getDyn() {
        return dyn;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * The id of the parent row.
     */
    public long getParent() {
        return parent;
    }

    public void setParent(long parent) {
        this.parent = parent;
    }

    /**
     * The member the row shows: the member itself, or the base member of a virtual row.
     */
    public long getMemberId() {
        return memberId;
    }

    public String getNumber() {
        return dyn.getString("number");
    }

    public int getDseq() {
        return dyn.getInt("dseq");
    }

    public String getStorageType() {
        return storageType;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public DimNodeType getNodeType() {
        return nodeType;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public Object getAggoprt() {
        return dyn.get("aggoprt");
    }

    public Object getModifier() {
        return dyn.get("modifier");
    }

    public Object getModifyTime() {
        return dyn.get("modifytime");
    }

    public Object getPropExtend(String key) {
        return propExtend.get(key);
    }

    public void setPropExtend(String key, Object value) {
        propExtend.put(key, value);
    }

    /**
     * The tree of the members by their parents (the root is the member whose parent is not among
     * them), with the members under each share member's base member repeated under the share
     * member as virtual rows; null without members.
     */
    public static DimensionTree<String, DimensionNode> createDimTreeWithShareRef(DynamicObject[] members) {
        Map<Long, DimensionTree<String, DimensionNode>> trees = new LinkedHashMap<>(members.length);
        for (DynamicObject member : members) {
            trees.put(member.getLong("id"), new DimensionTree<>(member.getString("number"), new DimensionNode(member)));
        }
        DimensionTree<String, DimensionNode> root = null;
        for (DimensionTree<String, DimensionNode> tree : trees.values()) {
            DimensionTree<String, DimensionNode> parentTree = trees.get(tree.getData().getParent());
            if (parentTree != null && parentTree != tree) {
                parentTree.addChild(tree);
            } else if (root == null) {
                root = tree;
            }
        }
        if (root == null) {
            return null;
        }
        for (DimensionTree<String, DimensionNode> tree : trees.values()) {
            DimensionNode node = tree.getData();
            if (node.nodeType == DimNodeType.SHARE_E && tree.getChildren().isEmpty()) {
                Object copyfrom = node.dyn.get("copyfrom");
                long baseId = copyfrom instanceof DynamicObject ? ((DynamicObject) copyfrom).getLong("id") : node.dyn.getLong("copyfrom");
                DimensionTree<String, DimensionNode> base = trees.get(baseId);
                if (base != null) {
                    refChildrenOfDim(tree, base, 0, null);
                }
            }
        }
        markLeaves(root);
        return root;
    }

    /**
     * Puts the members under source under target: below a share member (or a virtual row of one)
     * they are repeated as virtual rows with new ids, below any other member they keep their own
     * ids; level is the depth below target the copies are made at.
     */
    public static void refChildrenOfDim(DimensionTree<String, DimensionNode> target, DimensionTree<String, DimensionNode> source,
                                        int level, String entityName) {
        boolean virtual = StorageTypeEnum.SHARE.index.equals(target.getData().getStorageType());
        for (DimensionTree<String, DimensionNode> child : source.getChildren()) {
            DimensionNode base = child.getData();
            DimensionNode copy = new DimensionNode(base.dyn);
            copy.id = virtual ? DB.genGlobalLongId() : base.id;
            copy.memberId = base.memberId;
            copy.parent = target.getData().getId();
            copy.storageType = virtual ? StorageTypeEnum.SHARE.index : base.storageType;
            copy.nodeType = virtual ? DimNodeType.SHARE_V : base.nodeType;
            DimensionTree<String, DimensionNode> copyTree = new DimensionTree<>(child.getKey(), copy);
            target.addChild(copyTree);
            refChildrenOfDim(copyTree, child, level + 1, entityName);
        }
        if (level == 0) {
            markLeaves(target);
        }
    }

    /**
     * Sets the long numbers below the root from the root's: parent!number.
     */
    public static void updateLongNumber(DimensionTree<String, DimensionNode> tree) {
        DimensionNode node = tree.getData();
        if (node.longNumber == null || node.longNumber.isEmpty()) {
            node.longNumber = node.getNumber();
        }
        for (DimensionTree<String, DimensionNode> child : tree.getChildren()) {
            child.getData().longNumber = node.longNumber + "!" + child.getData().getNumber();
            updateLongNumber(child);
        }
    }

    private static void markLeaves(DimensionTree<String, DimensionNode> tree) {
        tree.dfsPreOrder(t -> t.getData().leaf = t.getChildren().isEmpty());
    }
}
