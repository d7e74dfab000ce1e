package kd.fi.bcm.formplugin.template;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

/**
 * The template tree search of the template screens: the common tree search under this package's name.
 */
public class SearchResult extends kd.fi.bcm.common.util.SearchResult {

    private static final long serialVersionUID = 1L;

    public SearchResult(List<TreeNode> hits) {
        super(hits);
    }
}
