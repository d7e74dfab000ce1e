package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.entity.tree.TreeNode;
import kd.bos.util.ConfigurationUtil;

/**
 * Building, opening and filtering tree nodes, and settings of member tree lists.
 */
public class BCMTreeUtils {

    private BCMTreeUtils() {
    }

    /**
     * The most children a member tree list shows under one parent (config bcm.tree.maxcount);
     * 0 for no limit.
     */
    public static int getMaxCount(long modelId) {
        return ConfigurationUtil.getInteger("bcm.tree.maxcount", 0);
    }

    /**
     * Adds under the root the rows (maps of id, parentid, name) whose parent is the head, and
     * under each of them its own children, recursively.
     */
    public static void setEntryNode(TreeNode root, List<Map<String, String>> rows, String headId) {
        Map<String, List<Map<String, String>>> byParent = new HashMap<>(rows.size());
        for (Map<String, String> row : rows) {
            byParent.computeIfAbsent(row.get("parentid"), k -> new ArrayList<>(4)).add(row);
        }
        addChildren(root, headId, byParent);
    }

    private static void addChildren(TreeNode node, String parentId, Map<String, List<Map<String, String>>> byParent) {
        for (Map<String, String> row : byParent.getOrDefault(parentId, new ArrayList<>(0))) {
            TreeNode child = new TreeNode(node.getId(), row.get("id"), row.get("name"));
            node.addChild(child);
            if (!row.get("id").equals(parentId)) {
                addChildren(child, row.get("id"), byParent);
            }
        }
    }

    /**
     * Opens the node and every node below it.
     */
    public static void spreadAllNode(TreeNode node) {
        node.setIsOpened(true);
        if (node.getChildren() != null) {
            node.getChildren().forEach(BCMTreeUtils::spreadAllNode);
        }
    }

    /**
     * Keeps below the root only the nodes that pass the test and the nodes leading to them.
     */
    public static TreeNode filterTree(TreeNode root, Predicate<TreeNode> test) {
        keep(root, test);
        return root;
    }

    private static boolean keep(TreeNode node, Predicate<TreeNode> test) {
        boolean kept = test.test(node);
        if (node.getChildren() != null) {
            List<TreeNode> children = new ArrayList<>(node.getChildren());
            List<TreeNode> remaining = new ArrayList<>(children.size());
            for (TreeNode child : children) {
                if (keep(child, test)) {
                    remaining.add(child);
                }
            }
            node.setChildren(remaining);
            kept = kept || !remaining.isEmpty();
        }
        return kept;
    }
}
