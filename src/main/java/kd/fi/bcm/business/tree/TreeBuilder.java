package kd.fi.bcm.business.tree;

/**
 * Helpers for the trees shown in list pages.
 */
public final class TreeBuilder {

    private TreeBuilder() {
    }

    /**
     * Marks the node as opened (expanded) in the tree view and hands it back, so a caller can
     * write {@code root = TreeBuilder.setOpen(root)}.
     */
    @SuppressWarnings("rawtypes")
    public static <T extends ITreeNode> T setOpen(T node) {
        if (node != null) {
            node.SetIsOpened(Boolean.TRUE);
        }
        return node;
    }
}
