package kd.fi.bcm.business.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * A tree of nodes behind a tree view: kept in the page cache between requests, searched by node
 * id or attribute, and turned into the view's nodes level by level.
 */
public class TreeModel<T extends ITreeNode> implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String DEFAULT_KEY = "bcm_treemodel";

    private static final String DICT_SUFFIX = "_dict";

    private final T root;

    private transient Map<String, T> dict;

    public TreeModel(T root) {
        this.root = root;
    }

    public T getRoot() {
        return root;
    }

    /**
     * Every node of the tree by id.
     */
    @SuppressWarnings("unchecked")
    public Map<String, T> getDict() {
        if (dict == null) {
            Map<String, T> map = new LinkedHashMap<>(64);
            if (root != null) {
                root.iterate(Integer.MAX_VALUE, node -> map.put(((ITreeNode<?>) node).getId(), (T) node));
            }
            dict = map;
        }
        return dict;
    }

    public T searchByNodeId(String id) {
        return getDict().get(id);
    }

    /**
     * The first node (root first, depth first) matching the predicate, null if none.
     */
    public T searchByNodeAttribute(Predicate<T> predicate) {
        for (T node : getDict().values()) {
            if (predicate.test(node)) {
                return node;
            }
        }
        return null;
    }

    /**
     * The descendants of the node that match the predicate.
     */
    public List<T> seekAllChildren(String id, Predicate<T> predicate) {
        return seekChildrenIf(id, false, predicate);
    }

    public List<T> seekAllChildrenIf(String id, Predicate<T> predicate) {
        return seekChildrenIf(id, false, predicate);
    }

    public List<T> seekChildrenByGivenNode(String id, boolean includeSelf) {
        return seekChildrenIf(id, includeSelf, node -> true);
    }

    /**
     * The first descendant (depth first) of the node that matches the predicate, null if none.
     */
    public T seekChildIf(String id, Predicate<T> predicate) {
        List<T> found = seekChildrenIf(id, false, predicate);
        return found.isEmpty() ? null : found.get(0);
    }

    @SuppressWarnings("unchecked")
    public List<T> seekChildrenIf(String id, boolean includeSelf, Predicate<T> predicate) {
        List<T> result = new ArrayList<>(16);
        T node = searchByNodeId(id);
        if (node == null) {
            return result;
        }
        node.iterate(Integer.MAX_VALUE, n -> {
            T t = (T) n;
            if ((includeSelf || t != node) && predicate.test(t)) {
                result.add(t);
            }
        });
        return result;
    }

    // ---------------------------------------------------------------- page cache

    public void cache2page(IPageCache pageCache) {
        ache2page(pageCache, DEFAULT_KEY);
    }

    /**
     * Keeps the model, and the ids of its nodes, in the page cache under the key.
     */
    public void ache2page(IPageCache pageCache, String key) {
        pageCache.put(key, ObjectSerialUtil.toByteSerialized(this));
        pageCache.put(key + DICT_SUFFIX, String.join(",", getDict().keySet()));
    }

    /**
     * The model kept under the default key, null when none is; raw, as callers cast it to the
     * node type they keep.
     */
    @SuppressWarnings("rawtypes")
    public static TreeModel toTreeModel(IPageCache pageCache) {
        return toTreeModel(pageCache, DEFAULT_KEY);
    }

    /**
     * The model kept under the key, null when none is.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ITreeNode> TreeModel<T> toTreeModel(IPageCache pageCache, String key) {
        String cached = pageCache.get(key);
        return cached == null || cached.isEmpty() ? null : (TreeModel<T>) ObjectSerialUtil.deSerializedBytes(cached);
    }

    /**
     * The node ids of the model kept under the default key.
     */
    public static Set<String> getDictNodeSet(IPageCache pageCache) {
        String ids = pageCache.get(DEFAULT_KEY + DICT_SUFFIX);
        Set<String> set = new HashSet<>(16);
        if (ids != null && !ids.isEmpty()) {
            for (String id : ids.split(",")) {
                set.add(id);
            }
        }
        return set;
    }

    public static void clearCache(IPageCache pageCache) {
        pageCache.remove(DEFAULT_KEY);
        pageCache.remove(DEFAULT_KEY + DICT_SUFFIX);
    }

    // ---------------------------------------------------------------- tree view

    /**
     * The whole tree as view nodes.
     */
    public TreeNode getRootTreeNode() {
        return toViewNode(root, Integer.MAX_VALUE);
    }

    /**
     * Shows the whole tree in the view; returns its root view node.
     */
    public TreeNode buildEntryTree(TreeView treeView) {
        return buildEntryTreeLimitLevel(treeView, Integer.MAX_VALUE);
    }

    /**
     * Shows the tree down to levels below the root (deeper nodes are loaded on expanding).
     */
    public TreeNode buildEntryTreeLimitLevel(TreeView treeView, int levels) {
        TreeNode viewRoot = toViewNode(root, levels);
        viewRoot.setIsOpened(true);
        treeView.deleteAllNodes();
        treeView.addNode(viewRoot);
        return viewRoot;
    }

    /**
     * Loads the children of the node into the view and expands it; returns the view node loaded,
     * null when the node is not in the tree.
     */
    public TreeNode fillAndExpandChildren(TreeView treeView, String nodeId) {
        T node = searchByNodeId(nodeId);
        if (node == null) {
            return null;
        }
        TreeNode viewNode = toViewNode(node, 1);
        viewNode.setIsOpened(true);
        treeView.updateNode(viewNode);
        treeView.expand(nodeId);
        return viewNode;
    }

    /**
     * Loads and expands every ancestor of the node, from the root down, so that it is visible.
     */
    public void expandNodeByTreeModel(TreeView treeView, String nodeId) {
        T node = searchByNodeId(nodeId);
        if (node == null) {
            return;
        }
        List<String> path = new ArrayList<>(8);
        for (ITreeNode<?> p = node.getParent(); p != null; p = p.getParent()) {
            path.add(0, p.getId());
        }
        path.forEach(id -> fillAndExpandChildren(treeView, id));
    }

    /**
     * Puts the path to the selected node into the view root (levels below each ancestor), then
     * focuses the node.
     */
    public void expandSelectNode(TreeView treeView, String selectId, TreeNode viewRoot, int levels) {
        T node = searchByNodeId(selectId);
        if (node == null) {
            return;
        }
        List<ITreeNode<?>> path = new ArrayList<>(8);
        for (ITreeNode<?> p = node.getParent(); p != null; p = p.getParent()) {
            path.add(0, p);
        }
        for (ITreeNode<?> ancestor : path) {
            TreeNode viewNode = viewRoot.getTreeNode(ancestor.getId());
            TreeNode loaded = toViewNode(ancestor, levels);
            if (viewNode != null) {
                viewNode.setChildren(loaded.getChildren());
                viewNode.setIsOpened(true);
            }
        }
        treeView.updateNode(viewRoot);
        TreeNode selected = viewRoot.getTreeNode(selectId);
        if (selected != null) {
            treeView.focusNode(selected);
        }
    }

    /**
     * The node with its children as view nodes, added to the view, and the ids loaded.
     */
    public org.apache.commons.lang3.tuple.Pair<TreeNode, Set<String>> loadtoNode(TreeView treeView, String nodeId) {
        T node = searchByNodeId(nodeId);
        if (node == null) {
            return org.apache.commons.lang3.tuple.Pair.of(null, new HashSet<>(0));
        }
        TreeNode viewNode = toViewNode(node, 1);
        Set<String> ids = new HashSet<>(16);
        ids.add(viewNode.getId());
        if (viewNode.getChildren() != null) {
            viewNode.getChildren().forEach(c -> ids.add(c.getId()));
        }
        treeView.updateNode(viewNode);
        return org.apache.commons.lang3.tuple.Pair.of(viewNode, ids);
    }

    private static TreeNode toViewNode(ITreeNode<?> node, int levels) {
        ITreeNode<?> parent = node.getParent();
        TreeNode viewNode = new TreeNode(parent == null ? null : parent.getId(), node.getId(), node.getName());
        viewNode.setLeaf(node.isLeaf());
        viewNode.setIsOpened(node instanceof AbstractTreeNode && ((AbstractTreeNode<?>) node).isOpened());
        if (!node.isLeaf()) {
            List<TreeNode> children = new ArrayList<>(node.getChildren().size());
            if (levels > 0) {
                for (ITreeNode<?> child : node.getChildren()) {
                    children.add(toViewNode(child, levels - 1));
                }
            }
            viewNode.setChildren(children);
        }
        return viewNode;
    }
}
