/*
 * Searches a tree shown in a TreeView by case-insensitive text match and moves the selection
 * through the matches. A search reads the root from the page cache, either through TreeModel or as
 * a JSON-serialized TreeNode, and collects matching nodes depth-first. It then selects, expands
 * and focuses the first match. The match list is stored Base64-serialized in the page cache with a
 * focus index of "0", and getLeftOrRight later reads both to step to the previous or next match.
 * The other helpers list nodes in depth-first or breadth-first order.
 */
package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.function.Predicate;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

public class SearchUtil {

    /**
     * Page cache keys under which searchMember stores the match list and current index, and from
     * which getLeftOrRight reads them. The overload that takes explicit keys does not use these.
     */
    public static final String ResultList = "resultlist";
    public static final String Focus = "focus";

    /**
     * depth-first
     *
     * @param root
     * @param p
     * @return
     */
    public static List<TreeNode> seekChildrenIf(TreeNode root, Predicate<TreeNode> p) {

        // Pre-order depth-first: the root is tested first, then each child's whole subtree before
        // its next sibling. The Recorder holds the list so the lambdas in cycleSeekNodes can add
        // to it.
        final Recorder<List<TreeNode>> r = new Recorder(new ArrayList <TreeNode>());

        if (p.test(root))
            r.getRecord().add(root);
        if (root.getChildren() != null)
            cycleSeekNodes(root, p, r);

        return r.getRecord();

    }

    private static void cycleSeekNodes(TreeNode node, Predicate<TreeNode> p, Recorder<List<TreeNode>> r) {

        node.getChildren().forEach(t -> {
            if (p.test(t))
                r.getRecord().add(t);
            if (t.getChildren() != null)
                cycleSeekNodes(t, p, r);
        });

    }

    /**
     * Returns every node in pre-order with the root first; nodes whose children list is null are
     * still included.
     */
    public static List<TreeNode> getNodeList(TreeNode root) {
        final Recorder<List<TreeNode>> r = new Recorder(new ArrayList <TreeNode>());
        r.getRecord().add(root);
        if (root.getChildren() != null)
            addChildren2List(root, r);

        return r.getRecord();

    }

    private static void addChildren2List(TreeNode node, Recorder<List<TreeNode>> r) {
        node.getChildren().forEach(t -> {
            r.getRecord().add(t);
            if (t.getChildren() != null)
                addChildren2List(t, r);
        });
    }

    /**
     *
     * seek children list by level-first
     *
     * @param root
     * @return
     */
    @SdkDeprecated
    public static Queue<TreeNode> getQueue(TreeNode root) {
        // Breadth-first: a node's children join the queue behind every node already waiting, so
        // result holds the root, then all depth-1 nodes, then depth 2, and so on.
        Queue<TreeNode> queue = new LinkedList <>();
        Queue<TreeNode> result = new LinkedList <>();
        queue.add(root);
        while (!queue.isEmpty()) {
            TreeNode node = queue.poll();
            result.add(node);
            List<TreeNode> children = node.getChildren();
            if (children != null) {
                for (TreeNode child : children) {
                    queue.add(child);
                }
            }
        }
        return result;
    }

    /**
     * Walks up from parentid, expanding each ancestor: it finds the current id in the full node
     * list and moves to that node's parent. The loop stops at the root id, at an empty id, or at
     * an id not found in the tree, since the id then stays equal to lastParentid. For root R > A >
     * B with parentid "B", it expands B and then A, stops at R, and expands R after the loop. Each
     * step rebuilds the node list, so cost grows with depth times tree size.
     */
    @SdkDeprecated
    public static void expand(String parentid, TreeView treeView, TreeNode root) {
        String lastParentid = "";
        while (!StringUtils.equals(lastParentid, parentid) && !parentid.equals(root.getId()) && !parentid.isEmpty()) {
            lastParentid = parentid;
            treeView.expand(parentid);
            List<TreeNode> nodes = getNodeList(root);
            for (TreeNode node : nodes) {
                if (node.getId().equals(parentid)) {
                    parentid = node.getParentid();
                    break;
                }
            }
        }
        treeView.expand(root.getId());
    }

    /**
     * Needs a non-empty list: it clicks, checks and focuses the first node and expands its
     * ancestors. The extra treeNodeCheck call runs only when ThreadCache holds a bcm_individuation
     * value.
     */
    private static void selectNode(List<TreeNode> nodes, TreeView tree, TreeNode root) {
        TreeNode fnode = nodes.get(0);
        tree.treeNodeClick(fnode.getParentid(), fnode.getId());
        tree.checkNode(fnode);
        if(ThreadCache.get("bcm_individuation") != null){
            tree.treeNodeCheck(fnode.getParentid(), fnode.getId(), true);
        }
        expand(fnode.getParentid(), tree, root);
        tree.focusNode(fnode);
    }

    @SdkDeprecated
    public static TreeNode searchMember(String text, IFormView view, IPageCache pageCache, TreeView treeView,
            String treeCacheName, boolean isForTreeModel) {

        TreeNode root = getRootTreeNodeFromCache(pageCache, treeCacheName, isForTreeModel);
        if (root == null) {
            view.showTipNotification(MessageConstant.getNO_DATA());
            return null;
        }
        // Both texts are lower-cased with Locale.ENGLISH, so "cash" finds "Petty Cash" whatever
        // the default locale is.
        List<TreeNode> nodes = seekChildrenIf(root, p -> {
            return p.getText().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH));
        });
        if (!nodes.isEmpty()) {
            selectNode(nodes, treeView, root);
            // The whole match list is cached with the focus reset to index 0, which is the node
            // just selected, for later stepping by getLeftOrRight.
            pageCache.put(ResultList, SerializationUtils.serializeToBase64(nodes));
            pageCache.put(Focus, "0");
            return nodes.get(0);
        } else {
            view.showTipNotification(MessageConstant.getNO_DATA());
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public static TreeNode getRootTreeNodeFromCache(IPageCache pageCache, String treeCacheName, boolean isForTreeModel) {

        TreeNode root = null;
        // With a treeCacheName, TreeModel reads that named cache entry; without one, it reads its
        // default entry. The other branch expects the tree as a JSON string under treeCacheName. A
        // missing model or string gives null.
        if (isForTreeModel) {
            TreeModel treeModel = StringUtils.isNotEmpty(treeCacheName) ?
                    TreeModel.toTreeModel(pageCache, treeCacheName) :
                    TreeModel.toTreeModel(pageCache);

            if (treeModel == null) {
                return null;
            }
            root = treeModel.getRootTreeNode();
        } else {
            String tree = pageCache.get(treeCacheName);
            if (tree == null) {
                return null;
            }
            root = SerializationUtils.fromJsonString(tree, TreeNode.class);
        }

        return root;

    }

    @SdkDeprecated
    public static void searchMember(String text, boolean setcolor, IFormView view, IPageCache pageCache, TreeView treeView,
            String treeCacheName, String resultList, String focus) {

        // setcolor is not used; the call is passed on unchanged.
        searchMember(text, view, pageCache, treeView, treeCacheName, resultList, focus);

    }

    @SdkDeprecated
    public static TreeNode searchMember(String text, boolean setcolor, IFormView view, IPageCache pageCache,
            TreeView treeView, String treeCacheName) {

        // setcolor is not used here either.
        return searchMember(text, view, pageCache, treeView, treeCacheName);
    }

    @SdkDeprecated
    public static TreeNode searchMember(String text, IFormView view, IPageCache pageCache, TreeView treeView,
            String treeCacheName) {

        // Uses the JSON-string cache path (isForTreeModel false).
        return searchMember(text, view, pageCache, treeView, treeCacheName, false);

    }

    @SdkDeprecated
    public static void searchMember(String text, IFormView view, IPageCache pageCache, TreeView treeView,
            String treeCacheName, String resultList, String focus) {

        // Unlike the overload above, this one reads the tree with getBigObject and stores results
        // under the caller's keys. getLeftOrRight reads ResultList and Focus, so it sees these
        // results only when those keys are passed.
        String treeCache = pageCache.getBigObject(treeCacheName);
        if (treeCache == null) {
            view.showTipNotification(MessageConstant.getNO_DATA());
            return;
        }
        TreeNode root = SerializationUtils.fromJsonString(treeCache, TreeNode.class);
        List<TreeNode> nodes = seekChildrenIf(root, p -> {
            return p.getText().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH));
        });
        if (!nodes.isEmpty()) {
            selectNode(nodes, treeView, root);
            pageCache.put(resultList, SerializationUtils.serializeToBase64(nodes));
            pageCache.put(focus, "0");
        } else {
            view.showTipNotification(MessageConstant.getNO_DATA());
        }
    }

    @SuppressWarnings("unchecked")
    @SdkDeprecated
    public static Pair<String, String> getLeftOrRight(IPageCache pageCache, IFormView view, String key,
            TreeView treeView, String[] btns, String treeCacheName, boolean isForTreeModel) {

        List<TreeNode> rowList;
        int rowCount;
        String rowcache = pageCache.get(ResultList);
        if (rowcache == null) {
            view.showTipNotification(MessageConstant.getNO_DATA());
            return null;
        }
        rowList = (List<TreeNode>) SerializationUtils.deSerializeFromBase64(rowcache);
        rowCount = Integer.parseInt(pageCache.get(Focus));
        TreeNode beforeFocusNode;
        // btns[0] is taken as the previous button and any other key moves to the next match.
        // Stepping past either end shows a tip and leaves the index unchanged.
        if (btns[0].equals(key)) {
            if (0 == rowCount) {
                view.showTipNotification(MessageConstant.getSELECT_FIRST());
                return null;
            }
            beforeFocusNode = rowList.get(rowCount);
            rowCount--;

        } else {
            if (rowList.size() - 1 == rowCount) {
                view.showTipNotification(MessageConstant.getSELECT_LAST());
                return null;
            }
            beforeFocusNode = rowList.get(rowCount);
            rowCount++;
        }
        // The new index is saved before the root is read, so it stays moved even if the root
        // lookup then fails. With three matches at index 1, next saves "2" and focuses the third
        // match.
        pageCache.put(Focus, String.valueOf(rowCount));
        TreeNode focusNode = rowList.get(rowCount);
        TreeNode root = getRootTreeNodeFromCache(pageCache, treeCacheName, isForTreeModel);

        if (root == null) {
            view.showTipNotification(MessageConstant.getNO_DATA());
            return null;
        }
        // The new node is checked and focused and the old one unchecked. When bcm_individuation is
        // in ThreadCache, treeNodeCheck also clears the old node and sets the new one. The
        // returned pair holds the old and new focused ids.
        treeView.checkNode(focusNode);
        if(ThreadCache.get("bcm_individuation") != null){
            treeView.treeNodeCheck(beforeFocusNode.getParentid(), beforeFocusNode.getId(), false);
        }
        if(ThreadCache.get("bcm_individuation") != null){
            treeView.treeNodeCheck(focusNode.getParentid(), focusNode.getId(), true);
        }
        treeView.focusNode(focusNode);
        treeView.uncheckNode(beforeFocusNode.getId());
        treeView.treeNodeClick(focusNode.getParentid(), focusNode.getId());
        expand(focusNode.getParentid(), treeView, root);
        return new Pair<>(beforeFocusNode.getId(), focusNode.getId());
    }

    @SdkDeprecated
    public static Pair<String, String> getLeftOrRight(IPageCache pageCache, IFormView view, String key,
            TreeView treeView, String[] btns, String treeCacheName) {
        return getLeftOrRight(pageCache, view, key, treeView, btns, treeCacheName,false);
    }

    public static List<TreeNode> getList(String text, TreeNode root) {
        List<TreeNode> nodes = new ArrayList <TreeNode>();
        // Filters the breadth-first queue, so results are ordered by depth rather than in the
        // depth-first order of seekChildrenIf. The match is the same Locale.ENGLISH
        // case-insensitive substring test.
        Queue<TreeNode> queue = getQueue(root);
        while (!queue.isEmpty()) {
            TreeNode node = queue.poll();
            if (node.getText().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH))) {
                nodes.add(node);
            }
        }
        return nodes;
    }

}
