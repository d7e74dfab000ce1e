/*
 * Keeps a node's id, display name, opened flag, parent link and children list, and links parent
 * and child when a child is added. getTreeNode looks for an id in a depth-limited, depth-first
 * search. iterate hands nodes to an action in pre-order, parent before children.
 */
package kd.fi.bcm.business.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A tree node holding its children; subclasses add what their trees show.
 */
public abstract class AbstractTreeNode<T> implements ITreeNode<T> {

    private static final long serialVersionUID = 1L;

    protected String id;

    protected String name;

    protected AbstractTreeNode<T> parent;

    /**
     * getChildren returns this list itself, so callers that change it change the tree.
     */
    protected final List<ITreeNode<T>> children = new ArrayList<>(8);

    protected boolean isOpened;

    protected AbstractTreeNode(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public AbstractTreeNode<T> getParent() {
        return parent;
    }

    @Override
    public List<ITreeNode<T>> getChildren() {
        return children;
    }

    public void addChild(AbstractTreeNode<T> child) {
        // The parent is set here so getParent matches the list; TreeModel follows these links
        // upward to build ancestor paths.
        child.parent = this;
        children.add(child);
    }

    public void removeChild(ITreeNode<T> child) {
        children.remove(child);
    }

    @Override
    public boolean isLeaf() {
        return children.isEmpty();
    }

    public boolean isOpened() {
        return isOpened;
    }

    @Override
    public void SetIsOpened(Boolean opened) {
        // Both null and FALSE leave the node closed.
        this.isOpened = Boolean.TRUE.equals(opened);
    }

    /**
     * This node or the descendant with the id, looking at most maxLevel levels down; null when
     * not found.
     */
    public AbstractTreeNode<T> getTreeNode(String nodeId, int maxLevel) {
        if (id != null && id.equals(nodeId)) {
            return this;
        }
        // With maxLevel 0 only this node is checked, and with 1 its direct children as well.
        if (maxLevel <= 0) {
            return null;
        }
        for (ITreeNode<T> child : children) {
            // The cast needs every child to be an AbstractTreeNode.
            AbstractTreeNode<T> found = ((AbstractTreeNode<T>) child).getTreeNode(nodeId, maxLevel - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public void iterate(int maxLevel, Consumer<ITreeNode<T>> action) {
        // The node comes before its children, so an action that collects nodes gets them root
        // first.
        action.accept(this);
        if (maxLevel > 0) {
            for (ITreeNode<T> child : children) {
                child.iterate(maxLevel - 1, action);
            }
        }
    }
}
