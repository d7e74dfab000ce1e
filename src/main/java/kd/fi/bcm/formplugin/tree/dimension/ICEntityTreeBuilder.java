package kd.fi.bcm.formplugin.tree.dimension;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;

/**
 * The group tree of the internal-company dimension: its rows (id, name, number, parent, storagetype; in level
 * and order) as nodes under their parents. The root is the row whose parent is not among them.
 */
public class ICEntityTreeBuilder {

    private ICEntityTreeBuilder() {
    }

    /** The root of the tree of the rows; null without rows. */
    public static AbstractTreeNode<Object> getICEntityTreeNode(DynamicObjectCollection rows) {
        Map<String, OrgTreeNode> nodes = new LinkedHashMap<>(rows.size());
        for (DynamicObject row : rows) {
            OrgTreeNode node = new OrgTreeNode(row.getString("id"), row.getString("number"), row.getString("name"));
            node.setStoragetype(row.getString("storagetype"));
            nodes.put(row.getString("id"), node);
        }
        AbstractTreeNode<Object> root = null;
        for (DynamicObject row : rows) {
            OrgTreeNode node = nodes.get(row.getString("id"));
            OrgTreeNode parent = nodes.get(row.getString("parent"));
            if (parent != null) {
                parent.addChild(node);
            } else if (root == null) {
                root = node;
            }
        }
        return root;
    }
}
