package kd.fi.bcm.formplugin.dimension;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

/**
 * Walks the nodes of a tree view's tree.
 */
public final class TreeSearchUtil {

    private TreeSearchUtil() {
    }

    /**
     * The root and every node below it, each parent before its children, in their order.
     */
    public static List<TreeNode> getNodeList(TreeNode root) {
        List<TreeNode> nodes = new ArrayList<>(16);
        if (root != null) {
            collect(root, nodes);
        }
        return nodes;
    }

    private static void collect(TreeNode node, List<TreeNode> nodes) {
        nodes.add(node);
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                collect(child, nodes);
            }
        }
    }
}
