/*
 * Runs an org-tree search and an export for investment share list pages, with the tree model kept
 * in the page cache under cache_treeorg. A search enter lowercases the text and collects the ids
 * of matching nodes under the root. It stores them as a JSON list under ROWLLIST with focus index
 * 0 under LFOCUS, then focuses the first hit. The previous and next buttons in click read those
 * two entries, move the index and focus that node, while tree queries fill children from the same
 * cached model. exportData finds an import template for the entity, hands the rows to
 * InvChangeAcctExportPlugin and logs the result.
 */
package kd.fi.bcm.formplugin.invest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

@SDKMark
public abstract class AbstractInvShareBasePlugin extends AbstractBaseListPlugin implements TreeNodeClickListener {
	/**
	 * 导入返回结果
	 */
	protected static final String IMPORTDATABACK = "importdataback";
	//需要返回的行id集合
	protected final static String ROWLLIST = "llist";
	//焦点的行id
	protected final static String LFOCUS = "lfocus";
	//树
	protected final static String tree_org = "tree_org";
	//** 树cache标识 */
	protected final static String cache_treeorg = "cache_treeentity";
	//** 树-缓存-是否包括下级 */
	protected final static String showorgtype_cache = "showorgtype";
	//动态属性缓存key
	protected final static String selectorgs = "selectorgs";
	//当前选择的 node
	protected final static String nodeSelected = "nodeSelected";

	protected final static String modelCacheKey = "KEY_MODEL_ID";

	/**
	 * Localized status and operation labels that exportData passes to writeOperationLog.
	 */
	protected String getOperationStstusFail() {
		return ResManager.loadKDString("失败", "AbstractInvShareBasePlugin_2", "fi-bcm-formplugin", new Object[0]);
	}

	protected String getOperationStstusSuccess() {
		return ResManager.loadKDString("成功", "AbstractInvShareBasePlugin_1", "fi-bcm-formplugin", new Object[0]);
	}

	protected String getOperationExport() {
		return ResManager.loadKDString("导出", "AbstractInvShareBasePlugin_0", "fi-bcm-formplugin", new Object[0]);
	}

	@Override
	public void click(EventObject evt) {
		Control ctrl = (Control) evt.getSource();
		String key = ctrl.getKey();

		// All four search buttons share this branch, but only searchbefore and searchnext move the
		// index; searchbefore1 and searchnext1 focus the node at the current index again without
		// changing it.
		if ("searchbefore".equals(key) || "searchnext".equals(key) || "searchbefore1".equals(key) || "searchnext1".equals(key)) {
			int rowCount = 0;
			String focusnode;
			TreeView treeView = (TreeView) getControl(tree_org);

			TreeModel treeModel = TreeModel.toTreeModel(getPageCache(), cache_treeorg);

			String rowcache = getPageCache().get(ROWLLIST);
			String count = getPageCache().get(LFOCUS);

			// LFOCUS holds a zero-based index into the cached id list; when it is absent the index
			// stays 0.
			if (count != null) {
				rowCount = Integer.parseInt(count);
			}
			// ROWLLIST is only filled by a search that found nodes, so there is nothing to step
			// through before one.
			if (rowcache == null) {
				getView().showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。", "AbstractInvShareBasePlugin_3", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			List<Long> rowList = (List<Long>) SerializationUtils.fromJsonString(rowcache, List.class);
			// With three hits and index 2, searchnext shows the last-item tip and returns, while
			// searchbefore moves the index to 1.
			if ("searchbefore".equals(key)) {
				//上一条点击事件
				if (0 == rowCount) {
					getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "AbstractInvShareBasePlugin_4", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				rowCount--;
			} else if ("searchnext".equals(key)) {
				//下一条点击事件
				if (rowList.size() - 1 == rowCount) {
					getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "AbstractInvShareBasePlugin_5", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				rowCount++;
			}
			// String.valueOf turns the stored element into the node id, whatever type the JSON
			// parsing gave it.
			focusnode = String.valueOf(rowList.get(rowCount));

			// The new index is saved only for the moving buttons, so the next click goes on from
			// here.
			if ("searchbefore".equals(key) || "searchnext".equals(key)) {
				getPageCache().put(LFOCUS, String.valueOf(rowCount));
			}
			// Expanding first loads the path so the view can show the node; focus and click need
			// the parent id, so a hit without a parent is only expanded.
			treeModel.expandNodeByTreeModel(treeView, focusnode);
			//找到父节点
			ITreeNode parent = treeModel.searchByNodeId(focusnode).getParent();
			if (parent != null) {
				String parentId = parent.getId();
				treeView.focusNode(new TreeNode(parentId, focusnode, ""));
				treeView.treeNodeClick(parentId, focusnode);
			}
		}
	}

	/**
	 * An empty filter array exports nothing. The template is the first key among at most two
	 * bos_importtemplate rows for this entity whose type is IMPT or unset.
	 */
	protected void exportData(String entityName, QFilter[] qFilters, String permEntityNum, String permItemId) {
		if (qFilters.length == 0) {
			return;
		}
        String entityNameImp = entityName;
		long modelId = getModelId();

		QFilter[] filters = {
			new QFilter("bizobject.number", "=", entityNameImp),
			new QFilter("templatetype", "=", "IMPT").or(new QFilter("templatetype", "is null", null))
		};

		List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export","bos_importtemplate", filters, "", 2);
		try {
			FormView formView = (FormView) getView();
			String routeAppId = formView.getFormShowParameter().getServiceAppId();
			InvChangeAcctExportPlugin exportor = new InvChangeAcctExportPlugin();
			// The file name org code comes from the export_orgnum cache entry, except for
			// bcm_invrelation, where the id of the chosen org view is passed instead and the
			// exporter loads that view by it.
			String orgnum = getPageCache().get("export_orgnum");
			if(entityNameImp.equalsIgnoreCase("bcm_invrelation")){
				DynamicObject cslscheme = (DynamicObject)getModel().getValue("cslscheme");
				if(cslscheme == null){
					throw new KDBizException(ResManager.loadKDString("请填写“组织视图”。", "AbstractInvShareBasePlugin_8", "fi-bcm-formplugin", new Object[0]));
				}
				orgnum = String.valueOf(cslscheme.getLong("id"));
			}
			String url = exportor.export(routeAppId, entityNameImp, modelId, qFilters, (Long) pkIds.get(0), entityNameImp,orgnum);
			// An empty url means no file was produced, so there is no download and no log entry.
			if (StringUtils.isNotEmpty(url)) {
				downloadFile(url, permEntityNum, permItemId);
				writeOperationLog(getOperationExport(), getOperationStstusSuccess());
			}
		} catch (Exception e) {
			// Any failure, including the missing org view error above, is logged as a failed
			// export and rethrown as a business exception with the message built by
			// AdjustmentServiceHelper.
			writeOperationLog(getOperationExport(), getOperationStstusFail());
			throw new KDBizException(AdjustmentServiceHelper.toString_Adj(e));
		}
	}

	/**
	 * 查找树节点
	 * @param text
	 * @param isentity
	 */
	protected void searchMember(String text, boolean isentity) {
		List<String> list = new ArrayList<>(10);
		TreeView treeView = (TreeView) getControl(tree_org);

		TreeModel<? extends AbstractTreeNode<Object>> treeModel = TreeModel.toTreeModel(getPageCache(), cache_treeorg);
		// Without a cached tree model there is nothing to search, so the no-data tip is shown.
		if (treeModel == null) {
			getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "AbstractInvShareBasePlugin_7", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		ITreeNode root = treeModel.getRoot();
		List<? extends AbstractTreeNode<Object>> lists;
		// Matching is a case-insensitive substring test with English lowercasing, so the text "co"
		// matches a node named "Holding Co".
		lists = treeModel.seekAllChildrenIf(root.getId(), p -> p.getName().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH)));

		for (AbstractTreeNode node : lists) {
			list.add(node.getId());
		}
		if (list.size() > 0) {
			// The hits are stored with focus reset to the first one, which the previous and next
			// buttons in click depend on.
			getPageCache().put(ROWLLIST, SerializationUtils.toJsonString(list));
			getPageCache().put(LFOCUS, "0");
			String focusNode = list.get(0);
			treeModel.expandNodeByTreeModel(treeView, focusNode);
			//找到父节点
			ITreeNode parent = treeModel.searchByNodeId(focusNode).getParent();
			if (parent != null) {
				String parentId = parent.getId();
				treeView.focusNode(new TreeNode(parentId, focusNode, ""));
				treeView.treeNodeClick(parentId, focusNode);
			}

		} else {
			getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "AbstractInvShareBasePlugin_7", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * 根据节点id获取树数据
	 *
	 * @param treeNodeEvent
	 */
	private void expandTreeNodeChildren(final TreeNodeEvent treeNodeEvent) {
		// Runs when the tree asks for a node's children: it fills them from the cached model and
		// expands that node.
		TreeModel<AbstractTreeNode<Object>> treeModel = TreeModel.toTreeModel(getPageCache(), cache_treeorg);
		TreeView treeView = (TreeView) treeNodeEvent.getSource();
		String curNodeId = (String) treeNodeEvent.getNodeId();
		treeModel.fillAndExpandChildren(treeView, curNodeId);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		TreeView orgTreeView = (TreeView) getControl(tree_org);
		orgTreeView.addTreeNodeClickListener(this);
		// Clicks on tree nodes come to this plugin, and child queries go to
		// expandTreeNodeChildren.
		orgTreeView.addTreeNodeQueryListener(this::expandTreeNodeChildren);
		//查找事件注册
		Search sl = (Search) getControl("entitysearchap");
		sl.addEnterListener(new SearchEnterListener() {
			@Override
			public void search(SearchEnterEvent event) {
				// Null or empty text writes null to the hit list entry and shows a no-input tip;
				// any other text is lowercased and trimmed before searchMember.
				if (event.getText() == null || "".equals(event.getText()) ) {
					getPageCache().put(ROWLLIST, null);
					getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
				} else {
					searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim(), true);
				}
			}
		});
	}

	/** The id of the org's base member (see getEntityBaseMemberIds); the id itself when it is no org. */
	public long getEntityBaseMemberId(Object orgId) {
		long id = LongUtil.toLong(orgId);
		return getEntityBaseMemberIds(Collections.singleton(id)).getOrDefault(id, id);
	}
}
