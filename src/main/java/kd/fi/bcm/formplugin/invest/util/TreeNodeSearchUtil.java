package kd.fi.bcm.formplugin.invest.util;

import kd.bos.form.IFormView;
import kd.fi.bcm.formplugin.util.TreeModelSearchNodeUtil;

/**
 * Searches the org tree of a page (its tree model cached under the cache key) by node name and steps
 * through the matches with the page's "searchbefore" / "searchnext" buttons.
 */
public class TreeNodeSearchUtil {

    private static final String SEARCH_BEFORE = "searchbefore";

    private static final String SEARCH_NEXT = "searchnext";

    private final IFormView view;

    private final String treeViewKey;

    private final String treeCacheKey;

    public TreeNodeSearchUtil(IFormView view, String treeViewKey, String treeCacheKey) {
        this.view = view;
        this.treeViewKey = treeViewKey;
        this.treeCacheKey = treeCacheKey;
    }

    /** Focuses the first node whose name holds the text. */
    public void searchMember(String text) {
        TreeModelSearchNodeUtil.searchMember(text, view, view.getPageCache(), treeViewKey, treeCacheKey);
    }

    /** Focuses the match before the focused one. */
    public void searchBefore() {
        TreeModelSearchNodeUtil.getLeftOrRight(view, view.getPageCache(), treeViewKey, treeCacheKey, SEARCH_BEFORE,
                new String[]{SEARCH_BEFORE, SEARCH_NEXT});
    }

    /** Focuses the match after the focused one. */
    public void searchNext() {
        TreeModelSearchNodeUtil.getLeftOrRight(view, view.getPageCache(), treeViewKey, treeCacheKey, SEARCH_NEXT,
                new String[]{SEARCH_BEFORE, SEARCH_NEXT});
    }
}
