/*
 * Drives a check-table list page with an organization tree and a template tree in two tabs beside
 * a bill list, and filters that list by what is picked in the trees. The page cache is the shared
 * state: it holds the active tab, the active tree key, serialized tree models, the selected node
 * ids, a JSON TabInfo per tab, search hits and the permission package. When data is created the
 * plugin seeds the show types, builds the tree for the active tab and sets the first filter. Tab
 * switches, node clicks, searches and field changes then update the cache and rebuild the filter
 * through getQFilter. Subclasses supply fiscal context, dimension keys, the F7 filter, ordering
 * and whether the list may load at all.
 */
package kd.fi.bcm.formplugin.checkupchk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.perm.PermCacheKey;
import kd.fi.bcm.business.permission.perm.PermPackageList;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.ObjectUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.cslscheme.CslSchemeUtils;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.tree.chk.ChkTreeBuilder;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Description：校验表抽象
 */
public abstract class AbstractChkListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener {
	
	/**
	 * Tab keys; TABSELECT stores one of these two, and code that reads it falls back to the org
	 * tab when nothing is stored.
	 */
	protected static final String TAB_ORG = "tabpageap_entity";
	protected static final String TAB_TEMP = "tabpageap_template";
	/**
	 * Page-cache keys holding the tree show types, copied from the showorgtype and showtmptype
	 * fields and read by initLeftTree.
	 */
	private static final String SHOWTYPE_ORG = "orgshowtype";
	private static final String SHOWTYPE_TEMP = "tempshowtype";
	/**
	 * Page-cache keys for the selected org node id, template node id and template number, written
	 * on tree build and node click.
	 */
	protected final static String NODE_SELECT_ORGID = "entityselectedNodeId";
	protected final static String NODE_SELECT_TEMPID = "templateselectedNodeId";
	protected final static String NODE_SELECT_TEMPNUMBER = "templateselectedNodeNumber";
	protected final static String NODE_TEMP_NONE = "TemplateNone";
	/**
	 * Page-cache key holding the key of the tree view that is active now (treeview_entity or
	 * treeview_template), set on tab switch and model change.
	 */
	protected static final String treeview_id_cache = "treeview_id_cache";
	protected static final String treeview_entity = "treeview_entity";
	protected static final String treeview_template = "treeview_template"; // 模板树缓存key
	/**
	 * 页签
	 */
	private static final String tabap = "tabap";
	/**
	 * 校验表列表
	 */
	protected static final String billlistap = "billlistap";
	protected static final String TABSELECT = "tabselect"; // tab同步
	/**
	 * Page-cache keys holding the JSON list of node ids matched by the last search in each tree.
	 */
	private static final String SEARCH_LIST_ORG = "orglist";
	private static final String SEARCH_LIST_TEMP = "templist";
	/**
	 * Page-cache keys holding the current index into that hit list, which the previous and next
	 * buttons move.
	 */
	protected static final String TREEFOCUS_ORG = "orgfocus";
	private static final String TREEFOCUS_TEMP = "tempfocus";
	/**
	 * Page-cache keys holding each tab's TabInfo as JSON; getQFilter and
	 * getTmpSpecialHandleQfilter read the selection from here, not from the fields below.
	 */
	protected static final String TABINFO_ORG = "orgTabInfo";
	protected static final String TABINFO_TEMP = "tempTabInfo";
	
	/**
	 * Page-cache key for the serialized set of every org id in the tree the user is permitted to
	 * see.
	 */
	protected static final String GETHASPERMORGIDS = "getHasPermOrgIds";
	
	/**
	 * 所有下级
	 */
	protected static final String allsubordinate = "alllevel";// 所有下级
	/**
	 * 直接下级
	 */
	protected static final String directLevel = "directlevel";
	/**
	 * 当前级
	 */
	protected static final String currentLevel = "me";
	
	protected static final String ID = "id";
	protected static final String NUMBER = "number";
	
	/**
	 * Working copies of each tab's selection; most methods reload them from the TABINFO_* cache
	 * entries before use and write them back after changes.
	 */
	protected TabInfo orgTabInfo = new TabInfo();
	protected TabInfo tempTabInfo = new TabInfo();
	
	
	/**
	 * Memo of the org permission package, filled on first use by getCachePermMap.
	 */
	private PermPackageList permMap;
	
	protected String getOperationStstusSuccess() {
		
		// Localized status text for a successful operation; the failure text below follows the
		// same pattern.
		return ResManager.loadKDString("成功", "CheckUpChkListPlugin_6", "fi-bcm-formplugin", new Object[0]);
	}
	
	protected String getOperationStstusFail() {
		
		return ResManager.loadKDString("失败", "CheckUpChkListPlugin_7", "fi-bcm-formplugin", new Object[0]);
	}
	
	@Override
	public void initialize() {
		
		// Listener setup: both trees report node clicks to treeNodeClick, and only the org tree
		// gets a lazy-expand listener, because buildLeftTree builds it three levels deep and
		// deeper children are filled on demand.
		super.initialize();
		Tab tab = this.getControl(tabap);
		tab.addItemClickListener(this);
		tab.addTabSelectListener(this);
		TreeView orgTreeView = this.getControl(treeview_entity);
		orgTreeView.addTreeNodeClickListener(this);
		orgTreeView.addTreeNodeQueryListener(this::expandTreeNodeChildren);
		TreeView tempTreeView = this.getControl(treeview_template);
		tempTreeView.addTreeNodeClickListener(this);
		// 给参与聚合方案的维度设置，可录入的F7
		Map<String, SingleF7TypeEnum> map = new HashMap<String, SingleF7TypeEnum>();
		// Every user-selected dimension key is mapped to the COMMON single-member F7 type before
		// the F7 controls are initialized.
		this.asMapF7toType(getUserSelectDimKeys(), SingleF7TypeEnum.COMMON, map);
		this.initSingleMemberF7(map);
		addSerchCtrlListener();
		
	}

	@Override
	public void registerListener(EventObject e){
		super.registerListener(e);
		// Previous and next buttons for search hits: searchbefore and searchnext walk the org
		// hits, while the ones ending in 1 walk the template hits; click handles all four.
		addClickListeners("searchbefore", "searchnext", "searchbefore1", "searchnext1");
	}
	
	/***
	 * 增加查询查询框监听器
	 */
	private void addSerchCtrlListener() {
		
		// Three search boxes: the entity box searches the org tree, and both the template box and
		// searchap search the template tree. Text is lowercased and trimmed only after the
		// emptiness check, so an all-blank entry searches with an empty string, which every name
		// contains. Empty input on the entity or template box also clears that tree's stored hits,
		// so the next or previous buttons then ask for a search first.
		Search entitysearchap = this.getControl("entitysearchap");
		Search templatesearchap = this.getControl("templatesearchap");
		Search searchap = this.getControl("searchap");
		entitysearchap.addEnterListener(new SearchEnterListener() {
			@Override
			public void search(SearchEnterEvent event) {
				
				if (event.getText() != null && !"".equals(event.getText()))
					searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim(), true);
				else {
					getPageCache().put(SEARCH_LIST_ORG, null);
					getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
				}
			}
		});
		templatesearchap.addEnterListener(new SearchEnterListener() {
			@Override
			public void search(SearchEnterEvent event) {
				
				if (event.getText() != null && !"".equals(event.getText()))
					searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim(), false);
				else {
					getPageCache().put(SEARCH_LIST_TEMP, null);
					getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
				}
			}
		});
		searchap.addEnterListener(new SearchEnterListener() {
			@Override
			public void search(SearchEnterEvent event) {
				
				if (event.getText() != null && !"".equals(event.getText()))
					searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim(), false);
				else
					getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
			}
		});
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		
		super.afterCreateNewData(e);
		// The show types are seeded from the fields' defaults so that initLeftTree finds them in
		// the cache.
		getPageCache().put(SHOWTYPE_ORG, (String) this.getModel().getValue("showorgtype"));
		getPageCache().put(SHOWTYPE_TEMP, (String) this.getModel().getValue("showtmptype"));
		
		// When the page was opened by linking from another page, the model and period fields come
		// from the open parameters. Otherwise the user's saved dimension choices are restored and,
		// if a model is set, the default consolidation scheme is applied.
		if (!changeOpenPageParam()) {
			refreshBillByUserSelect(this.getUserSelectDimKeys(), false);
			if (this.getModel().getValue(getModelSign()) != null) {
				CslSchemeUtils.setDefaultCslSchemeValue(getModelId() + "", false, this.getView());
			}
		}
		
		// The trees need a model; with model id 0 no tree is built and no selection is replayed.
		if (getModelId() != 0) {
			initLeftTree();
			String treeviewId = getPageCache().get(treeview_id_cache);
			// Replays a node click on the cached org id so that orgTabInfo and the combofield
			// visibility match the selection; a null tree key takes the org branch of
			// treeNodeClickCache.
			treeNodeClickCache(getPageCache().get(NODE_SELECT_ORGID), treeviewId);
			setDefaultProcess();
		}
		
		getPageCache().put(TABSELECT, TAB_ORG);
		TreeView tree = this.getControl(treeview_entity);
		// A focused org without permission gets the filter 1=0, which matches no rows, plus a tip;
		// otherwise the list loads for the model.
		if(!isOrgMemberHavePerm(tree.getTreeState().getFocusNodeId())) {
			refreshBillList(new QFilter("1","=",0));
			getView().showTipNotification(ResManager.loadKDString("您没有当前操作对应的成员权限，请重新选择。", "AbstractChkListPlugin_0", "fi-bcm-formplugin", new Object[0]));
		}else {
			refreshBillList(new QFilter("model", "=", getModelId()));
		}
		checkGradeOrgScheme();
	}
	
	/**
	 * 模型联查布局
	 */
	private boolean changeOpenPageParam() {
		
		// Only the reportlist and MergeControl callers are handled. Their model, scenario, year,
		// period and, if non-empty, cslscheme values are written between beginInit and endInit, so
		// the assignments do not run the property-change handling below. A true return tells
		// afterCreateNewData to skip restoring the user's saved selection.
		FormShowParameter params = this.getView().getFormShowParameter();
		String page = params.getCustomParam("page");
		if (StringUtils.isNotEmpty(page) && ("reportlist".equals(page) || "MergeControl".equals(page))) {
			String model = (String) params.getCustomParam("model");
			String scenario = (String) params.getCustomParam("scenario");
			String year = (String) params.getCustomParam("year");
			String period = (String) params.getCustomParam("period");
			String cslscheme = params.getCustomParam("cslscheme").toString();
			getModel().beginInit();
			getModel().setValue("model", model);
			getModel().setValue("scenario", scenario);
			getModel().setValue("year", year);
			getModel().setValue("period", period);
			if (StringUtils.isNotEmpty(cslscheme)) {
				getModel().setValue("cslscheme", cslscheme);
			}
			getModel().endInit();
			return true;
		}
		return false;
	}
	
	/**
	 * 初始化树
	 */
	@SuppressWarnings("unchecked")
	public void initLeftTree() {
		
		// Builds the root node for the active tab and hands it to buildLeftTree. The template tree
		// comes from ChkTreeBuilder using the cached template show type. The org tree uses the
		// cached org show type, or "4" when none is cached, and also refreshes the permitted-id
		// set and orgTabInfo.
		AbstractTreeNode<Object> root = null;
		Long modelId = getModelId();
		String currentTab = StringUtils.isNotEmpty(getPageCache().get(TABSELECT)) ? getPageCache().get(TABSELECT) : TAB_ORG;
		if (TAB_TEMP.equals(currentTab)) {
			String showType = getPageCache().get(SHOWTYPE_TEMP);
			root = (AbstractTreeNode<Object>) ChkTreeBuilder.getTempTree(modelId, showType, true);
		} else {
			String showType = StringUtils.isNotEmpty(getPageCache().get(SHOWTYPE_ORG)) ? getPageCache().get(SHOWTYPE_ORG)
					: "4";
			root = (AbstractTreeNode<Object>) this.initOrgTree(modelId, showType, false, false);
			// The org names left in ThreadCache under "orgrealnames" are copied into the page
			// cache as serialized bytes.
			getPageCache().put("orgrealnames", ObjectSerialUtil.toByteSerialized(ThreadCache.get("orgrealnames")));
			// A null org root means the user can see no org at all; the tree and the list are
			// emptied and the method returns before buildLeftTree.
			if (root == null) {
				getView().showTipNotification(ResManager.loadKDString("当前用户没有任何组织成员权限。", "AbstractChkListPlugin_1", "fi-bcm-formplugin", new Object[0]));
				TreeView tree = this.getControl(treeview_entity);
				tree.deleteAllNodes();
				BillList billList = this.getControl(billlistap);
				billList.clearData();
				billList.clearEntryState();
				return;
			}
			
			// Collects the id of every node in the permitted tree, root included, and caches the
			// set under GETHASPERMORGIDS.
			Set<Object> orgIds = new HashSet<>();
			getHasPermOrgIds(orgIds, root);
			getPageCache().put(GETHASPERMORGIDS, toByteSerialized(orgIds));
			
			// An existing org selection is kept; otherwise the root becomes the selection with
			// ifSelectRoot true, which adds no org condition in getQFilter.
			if (getPageCache().get(TABINFO_ORG) != null) {
				orgTabInfo = SerializationUtils.fromJsonString(getPageCache().get(TABINFO_ORG), TabInfo.class);
			} else {
				orgTabInfo.updateTabInfo(Long.parseLong(root.getId()), ((OrgTreeNode) root).getFinalname(), true);
			}
			getPageCache().put(TABINFO_ORG, SerializationUtils.toJsonString(orgTabInfo));
		}
		buildLeftTree(root, currentTab);
	}
	
	/**
	 * 组织树方案处理
	 * @param modelId
	 * @param builder
	 * @return
	 */
	@Override
	public CslSchemeServiceHelper.QueryOrgParam buildQueryOrgParam(long modelId, QFBuilder builder) {
		
		// Builds the org query parameters from the form: the model id, the period id (an empty
		// string when it is 0, for example model 0 gives ""), the year number, and the scheme id
		// and number as a pair, or null when no scheme is chosen.
		DynamicObject cslSchemeDyn = (DynamicObject) this.getModel().getValue("cslscheme");
		Pair<Long, String> schemePair = cslSchemeDyn == null ? null
				: Pair.of(cslSchemeDyn.getLong("id"), cslSchemeDyn.getString("number"));
		CslSchemeServiceHelper.QueryOrgParam param = CslSchemeServiceHelper.QueryOrgParam.of("model",
				modelId == 0 ? "" : modelId + "");
		param.set("period",
				getPeriodId() == 0 ? "" : getPeriodId() + "");
		param.set("year", getFyNum());
		param.setCslScheme(schemePair);
		// 处理附加存入前端的查询参数
		DynamicObject dataEntity = this.getPlugin().getView().getModel().getDataEntity(true);
		DataEntityPropertyCollection properties = dataEntity.getDynamicObjectType().getProperties();
		// Copies the scenario field's id into the parameters when the form's data entity has that
		// property.
		buildQueryParam(param, properties, "scenario", ID);
		return param;
	}
	
	/***
	 * 
	 * @param orgIds  返回的组织id
	 * @param root 权限数据包含的树
	 * 调用者传入orgIds的set集合, 以及权限数据保存的组织树
	 * 获取用户权限包含的所有组织
	 */
	public void getHasPermOrgIds(Set<Object> orgIds, AbstractTreeNode<Object> root) {
		
		// Walks the tree depth first and adds the root, then each descendant's id; the set merges
		// any repeated id.
		orgIds.add(root.getId());
		if (root.getChildren() != null && !root.getChildren().isEmpty()) {
			for (Object o : root.getChildren()) {
				getHasPermOrgIds(orgIds, (AbstractTreeNode<Object>) o);
			}
		}
		
	}
	
	/**
	 * 构造树
	 * 
	 * @param root
	 */
	@SuppressWarnings("unchecked")
	private void buildLeftTree(AbstractTreeNode<Object> root, String currentTab) {
		
		// Uses the tree view named by the active-tree cache entry, or the org tree when none is
		// set, so the caller must store the right key before switching tabs.
		String treeId = getPageCache().get(treeview_id_cache);
		TreeView tree = this.getControl(StringUtils.isNotEmpty(treeId) ? treeId : treeview_entity);
		if (root != null) {
			TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);
			TreeNode nodeRoot;
			if (TAB_TEMP.equals(currentTab)) {
				// The template tree is built in full; the org tree is built only three levels
				// deep, and expandTreeNodeChildren fills deeper levels when a node is expanded.
				nodeRoot = treemodel.buildEntryTree(tree);
			} else {
				nodeRoot = treemodel.buildEntryTreeLimitLevel(tree, 3);
			}
			// A root without children stops here, so no node is focused and neither the selection
			// nor the tree model is cached.
			if (root.getChildren() == null) {
				return;
			}
			
			// findCacheNode returns a node whose parent id is "0" when nothing deeper must be
			// revealed; any other parent id means the path down to the selection is expanded.
			TreeNode selectnode = findCacheNode(nodeRoot, currentTab, treemodel);
			if (!"0".equals(selectnode.getParentid())) {
				treemodel.expandSelectNode(tree, selectnode.getId(), nodeRoot, 2);
			} else {
				nodeRoot.iterate(1, v -> v.setIsOpened(true));
			}
			
			// 根据treeId选中节点
			tree.focusNode(selectnode);
			// orgTabInfo is updated on both tabs, but only the org branch below writes it back to
			// the cache.
			orgTabInfo.updateTabInfo(Long.parseLong(selectnode.getId()), selectnode.getText(), ObjectUtils.equals(selectnode.getId(), nodeRoot.getId()));
			
			if (TAB_TEMP.equals(currentTab)) {// 模板
				getPageCache().put(NODE_SELECT_TEMPID, selectnode.getId());
				// 记录模板编码
				if (getPageCache().getBigObject(treeview_template) != null) {
					// 获取树模型
					TreeModel<AbstractTreeNode<Object>> tempTreeModel = TreeModel.toTreeModel(getPageCache(), treeview_template);
					AbstractTreeNode<Object> selectTempNode = tempTreeModel.searchByNodeId(selectnode.getId());
					if (selectTempNode != null) {
						getPageCache().put(NODE_SELECT_TEMPNUMBER, ((TemplateTreeNode) selectTempNode).getNumber());
					}
				}
				treemodel.ache2page(this.getPageCache(), treeview_template);
			} else { // 组织
				getPageCache().put(TABINFO_ORG, SerializationUtils.toJsonString(orgTabInfo));
				getPageCache().put(NODE_SELECT_ORGID, selectnode.getId());
				treemodel.ache2page(this.getPageCache(), treeview_entity);
				
				// Looks the selected node up in the new org model; a node without a parent is the
				// root, and there the org level choice is hidden.
				OrgTreeNode orgNode = (OrgTreeNode) treemodel.searchByNodeId(selectnode.getId());
				// 非组织根节点显示“组织层级”字段
				this.getView().setVisible(orgNode.getParent() == null ? Boolean.FALSE : Boolean.TRUE, "combofield");
			}
		}
	}
	
	/**
	 * Fills and expands the clicked node's children from the org tree model kept in the page
	 * cache; it is attached only to the org tree.
	 */
	private void expandTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
		
		TreeModel<AbstractTreeNode<Object>> treeModel = TreeModel.toTreeModel(getPageCache(), treeview_entity);
		TreeView treeView = (TreeView) treeNodeEvent.getSource();
		String curNodeId = (String) treeNodeEvent.getNodeId();
		treeModel.fillAndExpandChildren(treeView, curNodeId);
	}
	
	/**
	 * 是否刷新单据列表
	 * 
	 * @return
	 */
	abstract boolean isRefreshBilllist();
	
	/**
	 * 从缓存中找到应该选中的节点
	 * 
	 * @param root
	 * @param currentTab
	 * @param treemodel
	 * @return
	 */
	private TreeNode findCacheNode(TreeNode root, String currentTab, TreeModel<AbstractTreeNode<Object>> treemodel) {
		
		// Chooses which node to select. For the org tab the order is: the guide page's saved org,
		// then the "entity" open parameter when not opened from the guide, then the cached org id,
		// which overrides both. The result is cached, and a missing or root choice is replaced by
		// the root's first child. For the template tab only the cached template id is used.
		String selectnode = null;
		// 获取节点的缓存
		if (TAB_ORG.equals(currentTab)) {
			selectnode = GuidePageUtils.getUserSelectOrg(this.getView(), getUserId(), getModelId(), false, false);
			FormShowParameter params = this.getView().getFormShowParameter();
			if (!GuidePageUtils.isFromGuide(this.getView()) && params.getCustomParam("entity") != null) {
				selectnode = params.getCustomParam("entity");
			}
			if (!StringUtil.isEmptyString(getPageCache().get(NODE_SELECT_ORGID))) // 使用缓存的节点信息
			{
				selectnode = getPageCache().get(NODE_SELECT_ORGID);
			}
			
			getPageCache().put(NODE_SELECT_ORGID, selectnode);
			if (selectnode == null || selectnode.equals(root.getId())) {
				if (root.getChildren() != null) {
					TreeNode temp = root.getChildren().get(0);
					getPageCache().put(NODE_SELECT_ORGID, temp.getId());
					// The returned node has parent "0", so buildLeftTree opens the top level
					// instead of expanding a path to it.
					return new TreeNode("0", temp.getId(), temp.getText());
				}
				return new TreeNode("0", root.getId(), root.getText());
			}
			
		} else if (TAB_TEMP.equals(currentTab)) { 
			selectnode = getPageCache().get(NODE_SELECT_TEMPID);
		}
		
		if (selectnode == null || selectnode.equals(root.getId()))
			return new TreeNode("0", root.getId(), root.getText());
		// 逐级展开到该节点，并选中
		AbstractTreeNode<Object> focusNode = treemodel.searchByNodeId(selectnode);
		if (focusNode != null) {
			ITreeNode<Object> parent = focusNode.getParent();
			if (parent != null) {
				return new TreeNode(parent.getId(), focusNode.getId(), focusNode.getName());
			}
		}
		if (TAB_ORG.equals(currentTab) && root.getChildren() != null) {
			TreeNode org =root.getChildren().get(0);
			return new TreeNode("0", org.getId(), org.getText());
		}
		return new TreeNode("0", root.getId(), root.getText());
	}
	
	/***
	 * 模糊搜索组织或者模板
	 * 
	 * @param text
	 *            输入的代码或名称
	 * @param isentity
	 *            是否组织
	 */
	private void searchMember(String text, boolean isentity) {
		
		// Finds every node under the root whose lowercased name contains the text, so "bei"
		// matches "Beijing". The hit ids are cached as JSON with the cursor reset to 0, and the
		// first hit is expanded, focused and clicked, which refreshes the list. A first hit
		// without a parent is not focused.
		TreeView treeView;
		TreeModel<? extends AbstractTreeNode<Object>> treeModel;
		if (isentity) {
			treeView = this.getControl(treeview_entity);
			treeModel = TreeModel.toTreeModel(getPageCache(), treeview_entity);
		} else {
			treeView = this.getControl(treeview_template);
			treeModel = TreeModel.toTreeModel(getPageCache(), treeview_template);
		}
		// No tree model is cached yet for this tree, so there is nothing to search.
		if (treeModel == null) {
			this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "AbstractChkListPlugin_2", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		ITreeNode<?> root = treeModel.getRoot();
		List<? extends AbstractTreeNode<Object>> lists = treeModel.seekAllChildrenIf(root.getId(),
				p -> p.getName().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH)));
		List<String> list = new ArrayList<>(lists.size());
		for (AbstractTreeNode<Object> node : lists) {
			list.add(node.getId());
		}
		
		if (!list.isEmpty()) {
			if (isentity) {
				getPageCache().put(SEARCH_LIST_ORG, SerializationUtils.toJsonString(list));
				getPageCache().put(TREEFOCUS_ORG, "0");
			} else {
				getPageCache().put(SEARCH_LIST_TEMP, SerializationUtils.toJsonString(list));
				getPageCache().put(TREEFOCUS_TEMP, "0");
			}
			String focusNode = list.get(0);
			treeModel.expandNodeByTreeModel(treeView, focusNode);
			ITreeNode<Object> parent = treeModel.searchByNodeId(focusNode).getParent();
			if (parent != null) {
				String parentId = parent.getId();
				treeView.focusNode(new TreeNode(parentId, focusNode, ""));
				treeView.treeNodeClick(parentId, focusNode);
			}
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "AbstractChkListPlugin_2", "fi-bcm-formplugin", new Object[0]));
		}
	}
	
	@Override
	public void click(EventObject evt) {
		
		// Steps through the cached search hits. The cursor starts at 0 when none is stored.
		// Example with 3 hits: at index 2, next shows the "last item" tip, and at index 0,
		// previous shows the "first item" tip. Otherwise the index moves by one, is saved, and
		// that node is expanded, focused and clicked.
		String key = ((Control) evt.getSource()).getKey();
		if ("searchbefore".equals(key) || "searchnext".equals(key) || "searchbefore1".equals(key) || "searchnext1".equals(key)) {
			int rowCount = 0;
			TreeView treeView;
			TreeModel treeModel;
			String rowcache;
			if ("searchbefore".equals(key) || "searchnext".equals(key)) {
				treeView = this.getControl(treeview_entity);
				treeModel = TreeModel.toTreeModel(getPageCache(), treeview_entity);
				rowcache = getPageCache().get(SEARCH_LIST_ORG);
				String count = getPageCache().get(TREEFOCUS_ORG);
				if (count != null)
					rowCount = Integer.parseInt(count);
			} else {
				treeView = this.getControl(treeview_template);
				treeModel = TreeModel.toTreeModel(getPageCache(), treeview_template);
				rowcache = getPageCache().get(SEARCH_LIST_TEMP);
				String count = getPageCache().get(TREEFOCUS_TEMP);
				if (count != null)
					rowCount = Integer.parseInt(count);
			}
			if (rowcache == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。", "AbstractChkListPlugin_3", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			@SuppressWarnings("unchecked")
			List<Long> rowList = SerializationUtils.fromJsonString(rowcache, List.class);
			if ("searchbefore".equals(key) || "searchbefore1".equals(key)) {
				if (0 == rowCount) {
					this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "AbstractChkListPlugin_4", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				rowCount--;
				
			} else if ("searchnext".equals(key) || "searchnext1".equals(key)) {
				if ((rowList.size() - 1) == rowCount) {
					this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "AbstractChkListPlugin_5", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				rowCount++;
			}
			
			String focusNode = String.valueOf(rowList.get(rowCount));
			if ("searchbefore".equals(key) || "searchnext".equals(key)) {
				getPageCache().put(TREEFOCUS_ORG, String.valueOf(rowCount));
			} else {
				getPageCache().put(TREEFOCUS_TEMP, String.valueOf(rowCount));
			}
			treeModel.expandNodeByTreeModel(treeView, focusNode); // 展开指定树节点
			ITreeNode<Object> parent = treeModel.searchByNodeId(focusNode).getParent();
			if (parent != null) {
				String parentId = parent.getId();
				treeView.focusNode(new TreeNode(parentId, focusNode, ""));
				treeView.treeNodeClick(parentId, focusNode);
			}
		}
	}
	
	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		
		// Records the new tab. Leaving for the org tab shows the template selection in the
		// template label, and leaving for the template tab shows the org selection in the org
		// label; each uses the cached TabInfo or a default name. It then points the active-tree
		// key at the new tab's tree.
		String currentTab = tabSelectEvent.getTabKey();
		getPageCache().put(TABSELECT, currentTab);
		if (TAB_ORG.equals(currentTab)) {
			if (getPageCache().get(TABINFO_TEMP) != null) {
				tempTabInfo = SerializationUtils.fromJsonString(getPageCache().get(TABINFO_TEMP), TabInfo.class);
			} else {
				tempTabInfo.name = ResManager.loadKDString("模板分类", "AbstractChkListPlugin_6", "fi-bcm-formplugin", new Object[0]);
			}
			Label orgLabel = (Label) (this.getView().getControl("templatelabel"));
			orgLabel.setText(String.format(ResManager.loadKDString("模板：%s", "AbstractChkListPlugin_7", "fi-bcm-formplugin", new Object[0]), tempTabInfo.name));
			getPageCache().put(treeview_id_cache, treeview_entity);
		} else if (TAB_TEMP.equals(currentTab)) {
			if (getPageCache().get(TABINFO_ORG) != null) {
				orgTabInfo = SerializationUtils.fromJsonString(getPageCache().get(TABINFO_ORG), TabInfo.class);
			} else {
				orgTabInfo.name = ResManager.loadKDString("组织", "AbstractChkListPlugin_8", "fi-bcm-formplugin", new Object[0]);
			}
			Label orgLabel = (Label) (this.getView().getControl("orglabel"));
			orgLabel.setText(String.format(ResManager.loadKDString("组织：%s", "AbstractChkListPlugin_9", "fi-bcm-formplugin", new Object[0]), orgTabInfo.name));
			getPageCache().put(treeview_id_cache, treeview_template);
		}
		// Reading the model field is wrapped so that a framework error becomes a business "model
		// does not exist" message.
		try {
			getModel().getValue(getModelSign());
		} catch (KDException e) {
			throw new KDBizException(MessageConstant.getMODEL_NOTEXISTS());
		}
		// The tree of the newly selected tab is rebuilt only when a model is chosen.
		if (this.getModel().getValue(getModelSign()) != null) {
			initLeftTree();
		}
	}
	
	@Override
	public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
		
		String selectedNodeId = (String) treeNodeEvent.getNodeId();
		
		if (selectedNodeId.isEmpty()) {
			return;
		}
		
		String treeviewId = getPageCache().get(treeview_id_cache);
		
		// 选择模板或有成员权限才可以刷新单据列表
		if (!treeview_entity.equals(treeviewId) && treeviewId != null || isOrgMemberHavePerm(selectedNodeId)) {
			treeNodeClickCache(selectedNodeId, treeviewId);
			refreshBillList(new QFilter("model", "=", getModelId()));
		}else {
			refreshBillList(new QFilter("1","=",0));
			getView().showTipNotification(ResManager.loadKDString("您没有当前操作对应的成员权限，请重新选择。", "AbstractChkListPlugin_0", "fi-bcm-formplugin", new Object[0]));
		}
		
	}
	
	/**
	 *是否有该成员的权限
	 */
	protected boolean isOrgMemberHavePerm(String memId) {
		
		// Returns false only for an empty id or an explicit NOPERM entry. The "isroot" cache flag,
		// a missing permission package, or a member absent from the package all give true.
		if (StringUtils.isEmpty(memId))
			return false;
		if (Boolean.valueOf(getPageCache().get("isroot")))
			return true;
		permMap = getCachePermMap();
		if (permMap == null)
			return true;
		log.info(permMap.toString() + "memId:" + memId);
		PermEnum permEnum = permMap.getPermEnum(memId);
		if (permEnum != null && permEnum == PermEnum.NOPERM)
			return false;
		return true;
	}
	
	/**
	 *  获取缓存中的权限Map
	 */
	private PermPackageList getCachePermMap() {
		// Loads the permission package from the page cache once and memoizes it; when the cache
		// entry is missing, null is returned and nothing is memoized, so a later call reads the
		// cache again.
		if(permMap != null) 
			return permMap;
		
		String permCacheStr = this.getPageCache().get(PermCacheKey.ORG_PERM_CACHE_KEY);
		if (permCacheStr == null)
			return null;
		permMap = SerializationUtils.fromJsonString(permCacheStr, PermPackageList.class);
		return permMap;
	}
	
	/**
	 * 获取某一个成员权限等级
	 */
	protected Integer getOrgMemberPerm(String orgId) {
		// Unlike isOrgMemberHavePerm, a missing package or a missing entry yields the NOPERM value
		// here; the root flag yields READWRITE.
		if (Boolean.valueOf(getPageCache().get("isroot")))
			return PermEnum.READWRITE.getValue();
		PermPackageList permMap = getCachePermMap();
		PermEnum permNum = null;
		if (permMap != null)
			permNum = permMap.getPermEnum(orgId);
		if (permNum != null)
			return permNum.getValue();
		return PermEnum.NOPERM.getValue();
	}
	
	/**
	 *  获取树节点点击后动作缓存
	 */
	private void treeNodeClickCache(String selectedNodeId, String treeviewId) {

		// Template branch: ifSelectRoot is set to the opposite of isIstemplate, so category nodes
		// count as "root" and getTmpSpecialHandleQfilter treats them through its category path.
		// The template number is cached with the id.
		if (treeview_template.equals(treeviewId)) {
			TreeModel<AbstractTreeNode<Object>> tempTreeModel = TreeModel.toTreeModel(getPageCache(), treeview_template);
			AbstractTreeNode<Object> tempNode = tempTreeModel.searchByNodeId(selectedNodeId);

			boolean isSelectRoot = ((TemplateTreeNode) tempNode).isIstemplate();
			tempTabInfo.updateTabInfo(Long.parseLong(selectedNodeId), tempNode.getName(), !isSelectRoot);
			getPageCache().put(TABINFO_TEMP, SerializationUtils.toJsonString(tempTabInfo));

			this.getPageCache().put(NODE_SELECT_TEMPID, selectedNodeId);
			this.getPageCache().put(NODE_SELECT_TEMPNUMBER, ((TemplateTreeNode) tempNode).getNumber());
		} else {
			// Org branch: runs only when an org tree model is cached, and an id not in the model
			// leaves every cached value unchanged.
			if (getPageCache().getBigObject(treeview_entity) != null) {
				TreeModel<AbstractTreeNode<Object>> orgTreeModel = TreeModel.toTreeModel(getPageCache(), treeview_entity);
				OrgTreeNode orgNode = (OrgTreeNode) orgTreeModel.searchByNodeId(selectedNodeId);
				if (orgNode == null) {
					return;
				}
				
				boolean isSelectRoot = orgNode.getParent() == null;
				if (isSelectRoot) {
					this.getView().setVisible(Boolean.FALSE, "combofield");
				} else {
					this.getView().setVisible(Boolean.TRUE, "combofield");
				}
				
				// Selecting the parentless root sets ifSelectRoot true, which makes getQFilter
				// skip the org condition entirely.
				orgTabInfo.updateTabInfo(Long.parseLong(selectedNodeId), orgNode.getFinalname(), isSelectRoot);
				getPageCache().put(TABINFO_ORG, SerializationUtils.toJsonString(orgTabInfo));
				
				this.getPageCache().put(NODE_SELECT_ORGID, selectedNodeId);

			}
		}

	}
	
	/**
	 *  刷新单据列表
	 */
	public void refreshBillList(QFilter filter) {
		
		// Always reloads the list after applying the filter.
		refreshBillList(filter, true);
	}
	
	/**
	 *  刷新单据数据
	 */
	public void refreshBillList(QFilter filter, boolean needRefresh) {
		
		// Clears any selected rows, then sets the filter. When the subclass allows loading, a null
		// filter becomes getQFilter() and a given filter is combined with getQFilter(), followed
		// by the subclass ordering. Otherwise the filter is 1=0, which matches nothing. With
		// needRefresh false the filter is set but the list is not reloaded.
		BillList billList = this.getView().getControl(billlistap);
		// 某些页面切换过滤条件,清空已选行,获取最新过滤结果
		billList.clearSelection();
		if (isRefreshBilllist()) {
			if (filter == null) {
				billList.getFilterParameter().setFilter(getQFilter());
			} else {
				filter.and(getQFilter());
				billList.getFilterParameter().setFilter(filter);
			}
			// 排序功能过滤条件
			billistOrderBy(billList);
		} else {
			billList.getFilterParameter().setFilter(new QFilter("1", "=", 0));
		}
		if (needRefresh)
			billList.refresh();
	}
	
	/**
	 * Applies the subclass's ordering; refreshBillList calls it only when isRefreshBilllist is
	 * true.
	 */
	abstract void billistOrderBy(BillList billList);
	
	public QFilter getQFilter() {
		
		// Starts from the model. When a non-root org is cached, it loads the org row and matches
		// it under its parent or under parent 0, by its copyfrom id when that is non-zero, else
		// its own id. Example: id 200, parent 100, copyfrom 0 gives orgparent in (100, 0) and org
		// = 200. For non-leaf orgs the combofield level can add alternatives. The template and F7
		// filters are then ANDed on.
		long modelId = getModelId();
		// 设置 循环下级或当前级时处理
		QFilter qFilter = new QFilter("model", "=", modelId);
		if (getPageCache().get(TABINFO_ORG) != null) {
			orgTabInfo = SerializationUtils.fromJsonString(getPageCache().get(TABINFO_ORG), TabInfo.class);
			if (!orgTabInfo.isIfSelectRoot()) {
				DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bcm_entitymembertree",
						"id, number, parent.id, longnumber, copyfrom.id, isleaf",
						new QFilter[] { new QFilter(ID, "=", orgTabInfo.getId()) });
				if (org == null) {
					throw new KDBizException(ResManager.loadKDString("当前组织不存在，可能已被删除，请刷新页面重试。", "AbstractChkListPlugin_10", "fi-bcm-formplugin", new Object[0]));
				}
				// 组织要考虑包含内置成员的情况 内置成员parentId为0
				ArrayList<Long> orgparents = new ArrayList<Long>(2);
				orgparents.add(org.getLong("parent.id"));
				orgparents.add(0L);
				QFilter qf = new QFilter("orgparent", "in", orgparents).and("org", "=",
						org.getLong("copyfrom.id") != 0 ? org.getLong("copyfrom.id") : org.getLong("id"));
				// 如果没有当前组织权限的 设为未找到
				if (!isOrgMemberHavePerm(org.getString(ID))) {
					qf.and("1", "=", 0);
				}
				if (!org.getBoolean("isleaf")) {
					String orgSelectedLevel = (String) this.getModel().getValue("combofield");
					// "alllevel": each permitted descendant group, keyed by parent id, adds an
					// alternative with orgparent equal to that parent or 0 and org in the group's
					// ids; groups with no permitted member add nothing.
					if (allsubordinate.equals(orgSelectedLevel)) {
						Map<Long, List<DynamicObject>> collect = getAllsubordinateOrgs(modelId,
								org.getString("longnumber"));
						collect.forEach((k, v) -> {
							Set<Long> ids = v.stream().filter(dy -> isOrgMemberHavePerm(dy.getString("id")))
									.map(o -> o.getLong("copyfrom.id") != 0 ? o.getLong("copyfrom.id")
											: o.getLong("id"))
									.collect(Collectors.toSet());
							if (!ids.isEmpty())
								qf.or(new QFilter("orgparent", "=", k)
										.or("orgparent", "=", Long.valueOf(0))
										.and("org", "in", ids));
						});
					} else if (directLevel.equals(orgSelectedLevel)) {
						DynamicObjectCollection orgs = getDirectLevelOrgs(org.getLong("id"));
						if (getScenarioId() == 0) {
							throw new KDBizException(FiBcmErrorCode.create("fi.bcm.scenarioEmpty"));
						}
						// 当年通过方案时间片过滤
						FilterOrgStructParam param = new FilterOrgStructParam(getModelId(), getScenarioId(), getFyNum(), getPeriodId());
						EntityVersioningUtil.filterOrgsByMergeStruct(param, orgs);
						Set<Long> ids = orgs.stream().filter(dy -> isOrgMemberHavePerm(dy.getString("id")))
								.map(o -> o.getLong("copyfrom.id") != 0 ? o.getLong("copyfrom.id") : o.getLong("id"))
								.collect(Collectors.toSet());
						if (!ids.isEmpty()) {
							// 父节点、当前节点和内置成员下挂的直接下级节点
							qf.or(new QFilter("orgparent", "in", Arrays.asList(org.getLong("parent.id"), org.getLong("id"), 0L))
									.and("org", "in", ids));
						}
					}
				}
				qFilter.and(qf);
			}
		}
		
		// Always ANDed; it is 1=1 when no template narrowing applies.
		QFilter tmpSpecialQFilter = getTmpSpecialHandleQfilter();
		qFilter.and(tmpSpecialQFilter);
		
		QFilter f7Filter = getUserSelectF7Filter();
		if(f7Filter != null){
			qFilter.and(f7Filter);
		}
		return qFilter;
	}
	
	/**
	 * 直接下级成员
	 * @param id
	 */
	protected DynamicObjectCollection getDirectLevelOrgs(long id) {
		
		// Rows of the member tree whose parent is the given id, with their id and copyfrom id.
		return QueryServiceHelper.query("bcm_entitymembertree", "id, copyfrom.id", new QFBuilder("parent", "=", id).toArray());
	}
	
	/**
	 * 所有下级的
	 * @param modelId
	 * @param longnumber
	 * @return
	 */
	protected Map<Long, List<DynamicObject>> getAllsubordinateOrgs(long modelId, String longnumber) {
		
		// Descendants whose longnumber starts with this one plus "!", so for "A!B" it matches
		// "A!B!C" and "A!B!C!D" but not "A!B" or "A!BC". They are filtered by the merge structure
		// for the current period and grouped by parent id. A scenario id of 0 raises an error
		// after the query runs.
		DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", "id, parent.id, copyfrom.id", new QFBuilder("model", "=", modelId).add("longnumber", "like", longnumber + "!%").toArray());
		if (getScenarioId() == 0) {
			throw new KDBizException(FiBcmErrorCode.create("fi.bcm.scenarioEmpty"));
		}
		// 当年通过方案时间片过滤
		FilterOrgStructParam param = new FilterOrgStructParam(getModelId(), getScenarioId(), getFyNum(), getPeriodId());
		EntityVersioningUtil.filterOrgsByMergeStruct(param, orgs);
		return orgs.stream().collect(Collectors.groupingBy(o -> o.getLong("parent.id")));
	}
	
	/**
	 * 实体当前方案对应的所有下级
	 * @param modelId
	 * @param longnumber
	 * @param cslschemeId
	 * @return
	 */
	protected Map<Long, List<DynamicObject>> getEntityAllsubordinateOrgs(long modelId, String longnumber,long cslschemeId) {
		// Same as getAllsubordinateOrgs, plus a restriction to the given consolidation scheme when
		// its id is not 0.
		QFBuilder qfBuilder = new QFBuilder("model", "=", modelId).add("longnumber", "like", longnumber + "!%");
		if(cslschemeId != 0)
		{
			qfBuilder.add("cslscheme.id","=",cslschemeId);
		}
		DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", "id, parent.id, copyfrom.id",
				qfBuilder.toArray());
		if (getScenarioId() == 0) {
			throw new KDBizException(FiBcmErrorCode.create("fi.bcm.scenarioEmpty"));
		}
		// 当年通过方案时间片过滤
		FilterOrgStructParam param = new FilterOrgStructParam(getModelId(), getScenarioId(), getFyNum(), getPeriodId());
		EntityVersioningUtil.filterOrgsByMergeStruct(param, orgs);
		return orgs.stream().collect(Collectors.groupingBy(o -> o.getLong("parent.id")));
	}
	
	/**
	 * 模板处理
	 */
	public QFilter getTmpSpecialHandleQfilter() {
		
		// Non-root template nodes (real templates) use TemplateUtil.getTemplateIds(id).
		// Root-flagged nodes other than id 1 whose name differs from the root name use the
		// model-scoped lookup, for example category id 5 gives getTemplateIds(model, 5). Id 1, the
		// root name, or no cached template selection give no narrowing.
		if (getPageCache().get(TABINFO_TEMP) != null) {
			tempTabInfo = SerializationUtils.fromJsonString(getPageCache().get(TABINFO_TEMP), TabInfo.class);
			if (!tempTabInfo.isIfSelectRoot()) {
				List<Long> ls = TemplateUtil.getTemplateIds(tempTabInfo.getId());
				return new QFilter("template", "in", ls);
			} else if (tempTabInfo.isIfSelectRoot() && tempTabInfo.getId() != 1 && !tempTabInfo.name.equals(TabInfo.getRootName()))// 根节点的id为根节点bcm_templatetree下的fbasedataid.id;如果选择根节点bcm_templatetree_tree,不需过滤.
			{
				List<Long> ls = TemplateUtil.getTemplateIds(getModelId(), tempTabInfo.getId());
				return new QFilter("template", "in", ls);
			}
		}
		
		// 1=1 is a neutral condition, so callers can AND the result without a null check.
		QFilter none = new QFilter("1", "=", 1);
		return none;
	}
	
	/**
	 * 获取用户自己选择的聚合方案或f7条件对应的qfilter
	 */
	public abstract QFilter getUserSelectF7Filter();
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		switch (key) {
		case "showorgtype":
			// Changing either show type is cached and the tree is rebuilt with it.
			String showOrgType = (String) getModel().getValue("showorgtype");
			getPageCache().put(SHOWTYPE_ORG, showOrgType);
			initLeftTree();
			break;
		case "showtmptype":
			String showTmpType = (String) getModel().getValue("showtmptype");
			getPageCache().put(SHOWTYPE_TEMP, showTmpType);
			initLeftTree();
			break;
		// A new model clears both tabs' cached selections, resets the scheme and the org level,
		// returns to the org tab and tree, and reloads the list; the thread-cached list filter for
		// this class is dropped first.
		case "model":
			propertyChangedModelUse(getUserSelectDimKeys());
			setDefaultProcess();
			ThreadCache.remove(this.getClass().getName() + "listfilter");
			if (this.getModel().getValue(getModelSign()) != null) {
				getPageCache().remove(NODE_SELECT_ORGID);
				getPageCache().remove(TABINFO_ORG);
				getPageCache().remove(NODE_SELECT_TEMPID);
				getPageCache().remove(TABINFO_TEMP);
				initCslschemeValue(String.valueOf(getModelId()), true);
				initComboField();
				getPageCache().put(TABSELECT, TAB_ORG);
				getPageCache().put(treeview_id_cache, treeview_entity);
				Tab tab = this.getControl(tabap);
				tab.selectTab(TAB_ORG);
				tab.activeTab(TAB_ORG);
				refreshBillList(null);
			}
			break;
		case "cslscheme":
			// 按过滤设置记录用户选择的方案
			saveUserChangedCslscheme((DynamicObject) e.getChangeSet()[0].getNewValue());
			initLeftTree();
			refreshBillList(null);
			break;
		default:
			break;
		}
		
		// For a user-selected dimension, a year or period change rebuilds the tree once model,
		// year and period are all set. The list is always refreshed, and a false result from
		// propertyChangedDimUse ends the handling before the process check.
		if (getUserSelectDimKeys().contains(key)) {
			DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
			
			// 年份就行更新树的操作
			if (("year".equals(key) || "period".equals(key))
					&& this.getModel().getValue("model") != null
					&& this.getModel().getValue("year") != null
					&& this.getModel().getValue("period") != null) {
				initLeftTree();
			}
			
			Boolean isSureReturn = propertyChangedDimUse(key, newValue, false, true);
			refreshBillList(null);
			if (!isSureReturn)
				return;
		}
		
		// A change to process reloads the list with the current filter.
		if ("process".equals(key)) {
			refreshBillList(null);
		}
	}
	
	/**
	 * 初始化组织级别
	 */
	protected void initComboField() {
		
		// Resets the org level to the current level inside beginInit and endInit, so the
		// assignment does not go through property-change handling.
		IDataModel iDataModel = getView().getModel();
		iDataModel.beginInit();
		getModel().setValue("combofield", currentLevel);
		iDataModel.endInit();
	}
	
	public abstract String getFyNum();

	public abstract long getPeriodId();

	public abstract long getScenarioId();
	
	/**
	 * 获取聚合方案已经设置的维度
	 * 
	 * @return
	 */
	public abstract List<String> getDimKeys();
	
	/**
	 * 获取已存用户所选维度编码
	 * 
	 * @return
	 */
	public abstract List<String> getUserSelectDimKeys();
	
	/**
	 * 设置默认过程
	 */
	public abstract void setDefaultProcess();
	
	/**
	 * Selection state for one tab, stored as JSON in the page cache: the node id, its display
	 * name, and whether it counts as the root. ifSelectRoot starts true, so a fresh instance adds
	 * no org or template narrowing.
	 */
	static class TabInfo implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Localized name of the template root; getRootName returns the same text, and
		 * getTmpSpecialHandleQfilter compares the selected name against it.
		 */
		protected String rootName = ResManager.loadKDString("模板分类", "AbstractChkListPlugin_6", "fi-bcm-formplugin", new Object[0]);

		public static String getRootName() {

			return ResManager.loadKDString("模板分类", "AbstractChkListPlugin_6", "fi-bcm-formplugin", new Object[0]);
		}

		private long id;

		protected String name;

		private boolean ifSelectRoot = true;

		/**
		 * Sets all three values at once; tree builds and node clicks call this before writing the
		 * JSON back.
		 */
		void updateTabInfo(long id, String name, boolean ifSelectRoot) {

			this.id = id;
			this.name = name;
			this.ifSelectRoot = ifSelectRoot;

		}

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public boolean isIfSelectRoot() {
			return ifSelectRoot;
		}

		public void setIfSelectRoot(boolean ifSelectRoot) {
			this.ifSelectRoot = ifSelectRoot;
		}
	}

	
	/***
	 * 通用处理 查询无模板的校验表或折算表
	 * @param filter
	 */
	public void setNoneTempalteFilter(QFilter filter){

		// When the selected template node id is "1", the given filter is narrowed to rows whose
		// template is 0.
		String nodeId = getPageCache().get(NODE_SELECT_TEMPID);
		if (StringUtils.isNotEmpty(nodeId) && "1".equals(nodeId)) {
			filter.and(new QFilter("template", "=", 0L));
		}
	}

}
