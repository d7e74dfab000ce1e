package kd.fi.bcm.business.tree;

import java.io.Serializable;
import java.util.List;
import java.util.function.Consumer;

/**
 * A node of a tree shown in a tree view: id, display name, parent and children.
 */
public interface ITreeNode<T> extends Serializable {

    String getId();

    String getName();

    ITreeNode<T> getParent();

    List<ITreeNode<T>> getChildren();

    boolean isLeaf();

    void SetIsOpened(Boolean opened);

    /**
     * Hands this node and its descendants down to maxLevel levels below it to the action.
     */
    void iterate(int maxLevel, Consumer<ITreeNode<T>> action);
}
