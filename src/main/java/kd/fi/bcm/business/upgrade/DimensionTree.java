package kd.fi.bcm.business.upgrade;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A tree of keyed values, walked depth first (a node before its children).
 */
public class DimensionTree<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final K key;

    private final V data;

    private DimensionTree<K, V> parent;

    private final List<DimensionTree<K, V>> children = new ArrayList<>(8);

    /**
     * The member rows (id, number, parent) as a tree keyed by number: the first row whose parent
     * is not among the rows is the root, and rows whose parent is missing hang under it; null
     * without rows.
     */
    public static DimensionTree<String, DynamicObject> createTreeFromDyn(DynamicObject[] rows) {
        Map<Long, DimensionTree<String, DynamicObject>> nodes = new LinkedHashMap<>(rows.length);
        for (DynamicObject row : rows) {
            nodes.put(row.getLong("id"), new DimensionTree<>(row.getString("number"), row));
        }
        DimensionTree<String, DynamicObject> root = null;
        List<DimensionTree<String, DynamicObject>> orphans = new ArrayList<>(4);
        for (DynamicObject row : rows) {
            DimensionTree<String, DynamicObject> node = nodes.get(row.getLong("id"));
            DimensionTree<String, DynamicObject> parent = nodes.get(row.getLong("parent"));
            if (parent != null && parent != node) {
                parent.addChild(node);
            } else if (root == null) {
                root = node;
            } else {
                orphans.add(node);
            }
        }
        if (root != null) {
            orphans.forEach(root::addChild);
        }
        return root;
    }

    public DimensionTree(K key, V data) {
        this.key = key;
        this.data = data;
    }

    public K getKey() {
        return key;
    }

    public V getData() {
        return data;
    }

    public DimensionTree<K, V> getParent() {
        return parent;
    }

    public List<DimensionTree<K, V>> getChildren() {
        return children;
    }

    public void addChild(DimensionTree<K, V> child) {
        child.parent = this;
        children.add(child);
    }

    /**
     * The number of nodes, this one included.
     */
    public int count() {
        int count = 1;
        for (DimensionTree<K, V> child : children) {
            count += child.count();
        }
        return count;
    }

    public void dfsPreOrder(Consumer<? super DimensionTree<K, V>> action) {
        action.accept(this);
        for (DimensionTree<K, V> child : children) {
            child.dfsPreOrder(action);
        }
    }

    /**
     * Hands each node with its position in depth-first order, counted from 0.
     */
    public void dfsWithIdx(BiConsumer<? super DimensionTree<K, V>, Integer> action) {
        dfsWithIdx(action, 0);
    }

    /**
     * Hands each node with its position in depth-first order, counted from start.
     */
    public void dfsWithIdx(BiConsumer<? super DimensionTree<K, V>, Integer> action, int start) {
        int[] idx = {start};
        dfsPreOrder(t -> action.accept(t, idx[0]++));
    }

    /**
     * Like dfsWithIdx, leaving this node out: its first child gets position start.
     */
    public void dfsWithoutRoot(BiConsumer<? super DimensionTree<K, V>, Integer> action, int start) {
        int[] idx = {start};
        for (DimensionTree<K, V> child : children) {
            child.dfsPreOrder(t -> action.accept(t, idx[0]++));
        }
    }
}
