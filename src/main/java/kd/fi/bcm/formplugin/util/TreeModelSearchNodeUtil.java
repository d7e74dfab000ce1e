/*
 * Searches a tree model kept in the page cache for nodes whose names contain a text, and then lets
 * the user step backward and forward through the hits. searchMember must run first: it stores the
 * list of matching node ids and a focus index of 0 in the page cache. getLeftOrRight reads both,
 * moves the index by one, writes it back and focuses the new node. Both methods rebuild the tree
 * through getTreeModelFromCache, then expand the path to the node, focus it and raise a click on
 * it through its parent.
 */
package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.fel.common.StringUtils;

public class TreeModelSearchNodeUtil {

	/**
	 * Page-cache key for the JSON list of matching node ids.
	 */
	public static final String SearchResultList = "SearchResultList";
	/**
	 * Page-cache key for the position, as a decimal string, of the focused hit within that list.
	 */
	public static final String FocusNodeIndex = "FocusNodeIndex";

	public static void searchMember(final String searchText, final IFormView view, final IPageCache pageCache, final String treeViewKey, final String treeCacheKey) {
		TreeView treeView = (TreeView) view.getControl(treeViewKey);
		TreeModel<? extends AbstractTreeNode<Object>> treeModel = getTreeModelFromCache(pageCache, treeCacheKey);
		if (treeModel == null) {
			view.showTipNotification(MessageConstant.getNO_DATA());
			return;
		}
		ITreeNode root = treeModel.getRoot();
		// Matching is a case-insensitive substring test using English-locale lower case over every
		// node below the root, so "cash" matches "Cash Flow".
		List<? extends AbstractTreeNode<Object>> lists = treeModel.seekAllChildrenIf(root.getId(), p -> p.getName().toLowerCase(Locale.ENGLISH).contains(searchText.toLowerCase(Locale.ENGLISH)));
		List<String> list = new ArrayList<>(lists.size());
		for (AbstractTreeNode<Object> node : lists) {
			list.add(node.getId());
		}
		if (!list.isEmpty()) {
			pageCache.put(SearchResultList, SerializationUtils.toJsonString(list));
			// A new search always restarts at the first hit, replacing any earlier result list and
			// index.
			pageCache.put(FocusNodeIndex, "0");
			String focusNode = list.get(0);
			treeModel.expandNodeByTreeModel(treeView, focusNode);
			AbstractTreeNode<Object> searchNode = (AbstractTreeNode<Object>) treeModel.searchByNodeId(focusNode);
			ITreeNode<Object> parent = searchNode.getParent();
			// The focus and click need the parent id, so a hit that has no parent is expanded but
			// not focused.
			if (parent != null) {
				String parentId = parent.getId();
				treeView.focusNode(new TreeNode(parentId, focusNode, ""));
				treeView.treeNodeClick(parentId, focusNode);
			}
		} else {
			view.showTipNotification(MessageConstant.getNO_DATA());
		}
	}

	/**
	 * Shows a tip and returns null when no search was run, when the move is not possible, or when
	 * the tree cannot be rebuilt. Otherwise it returns the id focused before and the id focused
	 * now.
	 */
	public static Pair<String, String> getLeftOrRight(final IFormView view,final IPageCache pageCache,final String treeViewKey,final String treeCacheKey,
			final String btnKey, final String[] btns) {
		String searchResultCache = pageCache.get(SearchResultList);
		if (searchResultCache == null) {
			view.showTipNotification(MessageConstant.getMEMBER_NOINPUT());
			return null;
		}
		List<String> searchResultList = (List<String>) SerializationUtils.fromJsonString(searchResultCache, List.class);
		String focusNodeIndexCache = pageCache.get(FocusNodeIndex);
		int focusNodeIndex = StringUtils.isEmpty(focusNodeIndexCache) ? 0 : Integer.parseInt(focusNodeIndexCache);
		String beforeFocusNodeId = "";
		// A key equal to btns[0] moves back, and any other key moves forward.
		if (btns[0].equals(btnKey)) {
			if (0 == focusNodeIndex ) {
				view.showTipNotification(MessageConstant.getSELECT_FIRST());
				return null;
			}
			beforeFocusNodeId = searchResultList.get(focusNodeIndex);
			focusNodeIndex--;
		} else {
			// Forward stops at the last hit. Example: with 3 hits and index 2, forward shows the
			// tip, while back returns (hit 2, hit 1) and stores index 1.
			if (searchResultList.size() - 1 == focusNodeIndex) {
				view.showTipNotification(MessageConstant.getSELECT_LAST());
				return null;
			}
			beforeFocusNodeId = searchResultList.get(focusNodeIndex);
			focusNodeIndex++;
		}
		pageCache.put(FocusNodeIndex, String.valueOf(focusNodeIndex));
		String focusNodeId = searchResultList.get(focusNodeIndex);
		TreeView treeView = (TreeView) view.getControl(treeViewKey);
		TreeModel<? extends AbstractTreeNode<Object>> treeModel = getTreeModelFromCache(pageCache, treeCacheKey);
		if (treeModel == null) {
			view.showTipNotification(MessageConstant.getNO_DATA());
			return null;
		}
		treeModel.expandNodeByTreeModel(treeView, focusNodeId);
		AbstractTreeNode<Object> searchNode = (AbstractTreeNode<Object>) treeModel.searchByNodeId(focusNodeId);
		ITreeNode<Object> parent = searchNode.getParent();
		if (parent != null) {
			String parentId = parent.getId();
			treeView.focusNode(new TreeNode(parentId, focusNodeId, ""));
			treeView.treeNodeClick(parentId, focusNodeId);// 恢复现场，点击一下
		}
		// The pair lets the caller tell the previously focused node apart from the new one.
		return new Pair<>(beforeFocusNodeId, focusNodeId);
	}

	/**
	 * An empty key loads the tree from the page cache's default entry. Otherwise it uses the given
	 * key, which lets one page keep several trees.
	 */
	public static TreeModel<? extends AbstractTreeNode<Object>> getTreeModelFromCache(IPageCache pageCache, String treeCacheKey) {
		TreeModel<? extends AbstractTreeNode<Object>> treeModel;
		if (StringUtils.isEmpty(treeCacheKey)) {
			treeModel = TreeModel.toTreeModel(pageCache);
		} else {
			treeModel = TreeModel.toTreeModel(pageCache, treeCacheKey);
		}
		return treeModel;
	}
}
