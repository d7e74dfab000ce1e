package kd.fi.bcm.common.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

/**
 * The hits of a tree search and the one focused now, kept in the page cache between the
 * search and the up/down buttons; path holds the ids of the nodes to expand.
 */
public class SearchResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<TreeNode> hits;

    private int index = -1;

    private List<String> path = new ArrayList<>(16);

    public SearchResult(List<TreeNode> hits) {
        this.hits = new ArrayList<>(hits);
    }

    /**
     * Moves the focus by step through the hits and returns the hit now focused; null, the focus
     * left as it was, when that lies before the first or after the last hit.
     */
    public TreeNode next(int step) {
        int to = index + step;
        if (to < 0 || to >= hits.size()) {
            return null;
        }
        index = to;
        return hits.get(index);
    }

    /** The hit before the focused one; null at the first. */
    public TreeNode getPrevious() {
        return index > 0 && index - 1 < hits.size() ? hits.get(index - 1) : null;
    }

    /** The hit after the focused one; null at the last. */
    public TreeNode getNext() {
        return index + 1 >= 0 && index + 1 < hits.size() ? hits.get(index + 1) : null;
    }

    public List<String> getPath() {
        return path;
    }

    public void setPath(List<String> path) {
        this.path = path;
    }
}
