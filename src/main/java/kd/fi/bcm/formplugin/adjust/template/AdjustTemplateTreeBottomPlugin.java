/*
 * Drives a lower-left pane of an adjustment form that holds an organisation tree and a report
 * template tree in one tab control, each with a search box and previous/next buttons. On new data
 * it copies the scheme, scenario, year and period ids from the form's custom parameters into the
 * model and then builds the organisation tree. Node clicks are forwarded to
 * "bcm_adjusttree_bottom" through sendMsg, and the chosen org or template id is written to the
 * page cache. The active tab key, the selected ids and the org selection path all live in the page
 * cache. Built trees are cached under "cache_treeentity" and "cache_treetemplate" for searching
 * and node lookup.
 */
package kd.fi.bcm.formplugin.adjust.template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.adjust.model.ITreePage;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.util.ReportListUtil;
import kd.fi.bcm.formplugin.util.SearchUtil;

/**
 * 调整类型单据底部左侧：组织-模板 树插件
 * **/
public class AdjustTemplateTreeBottomPlugin extends AbstractBaseFormPlugin implements TreeNodeClickListener,ITreePage, TabSelectListener{

	/**
	 * Created lazily by getCtx from the model id and the scenario, year and period parameters;
	 * buildTemplateLeftTree reads only its model id.
	 */
	private AdjustOperationContext ctx;

	@Override
	public void afterCreateNewData(EventObject e) {
		// Only a Boolean TRUE viewType hides the organisation tab; a missing parameter or a string
		// "true" leaves it visible.
		if(Boolean.TRUE.equals(this.getFormCustomParam("viewType"))){
			getView().setVisible(false,"myorg_tree");
		}
		super.afterCreateNewData(e);
		// Must run before the tree build, because buildOrgLeftTree reads showorgtype from the
		// model.
		setDeaultValue();
		buildOrgLeftTree();
		// Runs after the build. While no tab key is cached, getActiveTreeTabKey reports
		// "myorg_tree", so initTree fills the organisation tree. The report tab is recorded only
		// afterwards.
		this.activeTreeTab("myreport_tree");//默认激活报表树
	}


	/**
	 * 设置默认值
	 */
	private void setDeaultValue() {
		this.getModel().setValue("cslscheme", getCommonParam("cslscheme"));
		this.getModel().setValue("scenario", getCommonParam("scenarioId"));
		this.getModel().setValue("year",getCommonParam("yearId"));
		this.getModel().setValue("period",getCommonParam("perioId"));
	}


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.<TreeView>getControl("treeview_entity").addTreeNodeClickListener(this);
		this.<TreeView>getControl("treeview_template").addTreeNodeClickListener(this);
		this.<Tab>getControl("tabap").addItemClickListener(this);
		this.<Tab>getControl("tabap").addTabSelectListener(this);

		// Enter in entitysearchap searches the template tree and Enter in entitysearchap1 searches
		// the organisation tree; each uses the cache key its tree model was stored under.
		this.<Search>getControl("entitysearchap").addEnterListener(evt -> SearchUtil.searchMember(evt.getText(), getView(),getPageCache(),
				this.<TreeView>getControl("treeview_template"),"cache_treetemplate",true));
		this.<Search>getControl("entitysearchap1").addEnterListener(evt -> SearchUtil.searchMember(evt.getText(), getView(),getPageCache(),
				this.<TreeView>getControl("treeview_entity"),"cache_treeentity",true));
		addClickListeners("searchbefore","searchnext","searchbefore1","searchnext1");
	}
	@Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Each button pair steps through the hits of its own tree's last search, using the same
        // cache key as the matching Enter listener.
        switch (key) {
        case "searchbefore":
        case "searchnext":
        	SearchUtil.getLeftOrRight(getPageCache(), getView(), key,  this.<TreeView>getControl("treeview_template"),
                    new String[]{"searchbefore", "searchnext"},"cache_treetemplate",true);
            break;
        case "searchbefore1":
        	 case "searchnext1":
             	SearchUtil.getLeftOrRight(getPageCache(), getView(), key,  this.<TreeView>getControl("treeview_entity"),
                         new String[]{"searchbefore1", "searchnext1"},"cache_treeentity",true);
                 break;
        default:
            super.click(evt);
            break;
        }
    }

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		// 来自树的事件
		if (evt.getSource() instanceof TreeView) {
			// Routes by the cached tab key, not by which TreeView fired, and any key other than
			// "myreport_tree" is handled as an organisation click.
			switch (this.getActiveTreeTabKey()) {
			case "myreport_tree":
				templateTreeNodeClick(evt);
				break;
			default:
				orgTreeNodeClick(evt);
			}
		}
	}
	@Override
	public void templateTreeNodeClick(TreeNodeEvent e) {
        //切换模板，同步刷新右边列表
		 CommandParam com = new CommandParam("bcm_adjusttree_bottom", null, "templateTreeNodeClick", e);
	     // setSelectTmpId sends a second message to the same target after this one, carrying only
	     // the node id.
	     com.setReFlect(true);
	     sendMsg(getView(), com);
	     setSelectTmpId((String) e.getNodeId());
	}
	@Override
	public void orgTreeNodeClick(TreeNodeEvent e) {
		  //切换组织
	     CommandParam com = new CommandParam("bcm_adjusttree_bottom", null, "orgTreeNodeClick", e);
	     // The org click is forwarded first; setSelectOrgId then moves the id to the end of the
	     // cached selection path and sends its own message.
	     com.setReFlect(true);
	     sendMsg(getView(), com);
	     //切换组织后刷新模板树、组织切换只是刷新右边列表 左边树的模板权限需要根据组织数据权限刷新
		 setSelectOrgId((String) e.getNodeId());
		 // The cached tab is switched to the report tab only so that initTree, called from
		 // buildTemplateLeftTree, fills the template tree. It is then switched back, so the key
		 // ends as "myorg_tree" whatever it was before.
		 this.setActiveTreeTab("myreport_tree");//默认激活报表
		 buildTemplateLeftTree();
		 this.setActiveTreeTab("myorg_tree");
	}
	/****
	 * 定位到指定模板节点
	 * **/
	@Override
	public void templateTreeNodeCheck(Long templateId) {
		// Looks the template up in the tree model cached by initTree; focusNode needs both the
		// parent id and the node id.
		TreeModel treeModel = getTreeModel(getView(), "cache_treetemplate");
		ITreeNode tempNode=treeModel.searchByNodeId(String.valueOf(templateId));
		//选择树结构
		this.<TreeView>getControl("treeview_template").focusNode(new TreeNode(tempNode.getParent().getId(),tempNode.getId(),""));
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		// A change of showorgtype rebuilds whichever tree the cached tab key points at.
		if ("showorgtype".equals(key)) {
			refreshTree();
		} else {
			super.propertyChanged(e);
		}
	}
	private void refreshTree() {
		switch (this.getActiveTreeTabKey()) {
			case "myreport_tree":
				buildTemplateLeftTree();
				break;
			default:
				buildOrgLeftTree();
		}
	}
	/***构建调整左侧组织树***/
	private void buildOrgLeftTree() {
		// The selected org comes from the selectOrgId custom parameter, not from the page cache.
		IDNumberTreeNode selectOrg = MemberReader.findEntityMemberById(Long.valueOf(getModelId()),getCommonParam("selectOrgId"));
		String showType = (String) this.getModel().getValue("showorgtype");
		AbstractTreeNode<Object> smallRoot = null;
		// For isRADJ forms that are not base-accessible, the filter admits only the selected org
		// itself. Otherwise it admits the orgs in the selected org's getAllChildrenIds set.
		if (getFormCustomParam("isRADJ", false) && !getFormCustomParam("isbaseaccessible", false)) {
			smallRoot = (AbstractTreeNode<Object>) initOrgTree(getModelId(),selectOrg.getId(),false,showType,false,true,node -> (node.getId()).equals(selectOrg.getId()));
		} else {
			Set<Long> allChildrenIds = selectOrg.getAllChildrenIds();
			smallRoot = (AbstractTreeNode<Object>) initOrgTree(getModelId(),selectOrg.getId(),true,showType,false,true,node -> allChildrenIds.contains(node.getId()));
		}
		// A null root clears the org tree and shows a tip instead of building.
		if (smallRoot == null) {
			this.<TreeView>getControl("treeview_entity").deleteAllNodes();
			getView().showTipNotification(ResManager.loadKDString("当前无可用组织。","AdjustTemplateTreeBottomPlugin_3","fi-bcm-formplugin",new Object[0]));
		} else
			initTree(smallRoot);
	}



	@Override
	public OrgTreeNode createRootOrgTreeNode(long modelId, long rootOrgId, Map<String, List<Long>> need2RemoveNodes,
											 List<IDNumberTreeNode> orgNodes, String showType, boolean isShowRate, boolean isOpened,
											 boolean isContainsSubOrgs) {
		// Drops the noPermNodeIds entry from the removal map before delegating to the base class.
		if (need2RemoveNodes != null) {
			need2RemoveNodes.remove("noPermNodeIds");
		}
		IDNumberTreeNode selectOrg = MemberReader.findEntityMemberById(Long.valueOf(getModelId()),getCommonParam("selectOrgId"));
		// The selected org is appended to orgNodes when absent; the check relies on
		// IDNumberTreeNode equality.
		if (orgNodes != null && !orgNodes.contains(selectOrg)) {
			orgNodes.add(selectOrg);
		}
		return super.createRootOrgTreeNode(modelId, rootOrgId, need2RemoveNodes, orgNodes, showType, isShowRate, isOpened, isContainsSubOrgs);
	}
	
	@Override
	public boolean isIgnoreOrgPermFilter() {
		// The org permission filter is skipped when the business type's process number is a
		// relation process in OrgRelaProcessMembPool.
		return OrgRelaProcessMembPool.isRelaProcess(getBusinessTypeEnum().getProcessNumber());
	}
	/***构建报表树***/
	private void buildTemplateLeftTree() {
		// Loads the model's template catalogs plus the catalog numbered "root", ordered by
		// sequence, as the tree skeleton.
		QFBuilder calBuilder = new QFBuilder("model", "=", getCtx().getModelId());
		calBuilder.add(new QFilter("catalogtype", "=", TemplateCatalogTypeEnum.TEMPLATECATALOG.getType())
				.or("number", "=", "root"));
		DynamicObjectCollection doc = ReportListUtil.getCollection("bcm_templatecatalog", calBuilder.toArray(), "sequence");

		// Candidate templates are those with usage 1 and issavebydim 1, excluding the MSN, OTHERWP
		// and DYNAMICREPORT types.
		QFBuilder tmpBuilder = new QFBuilder();
		tmpBuilder.add("model", "=", getCtx().getModelId());
		tmpBuilder.add("usage", "=", "1");
		tmpBuilder.add("templatetype", "not in",
				new String[]{Integer.toString(TemplateTypeEnum.MSN.getType()),
						Integer.toString(TemplateTypeEnum.OTHERWP.getType()),
						Integer.toString(TemplateTypeEnum.DYNAMICREPORT.getType())});
		tmpBuilder.add("issavebydim", "=", "1");

		Long yearId = this.getCommonParam("yearId");
		Long perioId = this.getCommonParam("perioId");
		//取当前所有报表
		Set<Long> tmplPkids = QueryServiceHelper.queryPrimaryKeys("bcm_templateentity", tmpBuilder.toArray(), null, -1)
				.stream().map(LongUtil::toLong).collect(Collectors.toSet());
		// 如果追调期间不为空，则用追调期间最大版本的
		if (yearId != 0L && perioId != 0L) {
			Map<Long,Long> filterMap = TemplateUtil.getRightTplIdByVersioned(Long.valueOf(getModelId()), yearId, perioId, tmplPkids);
			tmplPkids.clear();
			tmplPkids.addAll(filterMap.values());
		}

		//排除用户无权限的模板
		TemplatePermCrossUtil.filterNoPermTemplateByUserPermCross(tmplPkids, getModelId(), true, RequestContext.get().getCurrUserId());


		// Uses the org id held in the page cache, which setSelectOrgId keeps up to date.
		IDNumberTreeNode selectOrgNode = MemberReader.findEntityMemberById(Long.valueOf(getModelId()), LongUtil.toLong(getSelectOrgId()));
		if (selectOrgNode != IDNumberTreeNode.NotFoundTreeNode){
			long baseOrgId = selectOrgNode.getBaseTreeNode().getId();
			// A copy of the ids is passed, so the removeIf below does not alter the collection
			// handed to the query. A template is kept only when its distribution set for the base
			// org is non-empty; an id missing from the map counts as empty.
			Map<Long, Set<Long>> distributeMap = TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(Long.valueOf(getModelId()), new HashSet<>(tmplPkids), Collections.singleton(baseOrgId));
			tmplPkids.removeIf(pk -> distributeMap.getOrDefault(pk, Collections.emptySet()).isEmpty());
		}

		TemplateTreeNode root = new TemplateTreeNode("0",
				ResManager.loadKDString("全部",
						"AdjustTemplateTreeBottomPlugin_2","fi-bcm-formplugin",new Object[0]));
		// The supplier handed to the builder restricts template rows to the filtered ids.
		QFBuilder qf = new QFBuilder("id","in", tmplPkids);
		root = TreeBuilder.getTemplateTreeNew(doc, root,() -> qf.toArray(),"2", null);
		root.SetIsOpened(true);
		// The id is set again to "0" on the root returned by the builder, because findCacheNode
		// and focusNode fall back to "0".
		root.setId("0");
		initTree((AbstractTreeNode) root);
	}
	/**
	 * Does nothing when root is null or its children list is null. Otherwise the branch taken
	 * depends on the cached tab key, not on which tree the root was built for.
	 */
	private void initTree(AbstractTreeNode<Object> root) {
		String currentTab = this.getActiveTreeTabKey();
		if (root != null) {
			if (root.getChildren() == null)
				return;
			TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);
			TreeNode selectNode = findCacheNode(root);
			TreeNode rootTreeNode=null;
			if ("myorg_tree".equals(currentTab)) {
				//设置组织树
				TreeView treeView = this.<TreeView>getControl("treeview_entity");
				treemodel.buildEntryTree(treeView);
				// The focused node comes from findCacheNode, so it is either the last selected org
				// or a default.
				treeView.focusNode(selectNode);//定位到选择的组织上
				//展开选中的组织
				expandAllSelected(treemodel, treeView);
				treemodel.ache2page(getPageCache(),"cache_treeentity");
				// A direct call with a placeholder source. It bypasses treeNodeClick, forwards the
				// selection and rebuilds the template tree for that org.
				orgTreeNodeClick(new TreeNodeEvent(new Object(), selectNode.getParentid(), selectNode.getId()));//选中组织给右边列表赋值
				// Under a relation process the root is hidden; findCacheNode then selects the
				// root's first child.
				if (OrgRelaProcessMembPool.isRelaProcess(getBusinessTypeEnum().getProcessNumber()))
					this.<TreeView>getControl("treeview_entity").setRootVisible(false);
			} else if ("myreport_tree".equals(currentTab)) {
				TreeView treeView = this.<TreeView>getControl("treeview_template");
				treemodel.buildEntryTree(treeView);
				treeView.focusNode(selectNode);
				//给右边列表赋值
		        setSelectTmpId(selectNode.getId());
		        treemodel.ache2page(getPageCache(),"cache_treetemplate");
			}
		}
	}
	/***获取树中需要选中的节点***/
	private TreeNode findCacheNode(AbstractTreeNode<Object> root) {
		// Organisation choice when no path is cached: under a relation process, the root's first
		// child (null if there are none). Otherwise, for a new adjustment (id 0), the
		// selectedNodeId parameter is used; for an existing one, the entity of its first entry
		// row. Any id not found within depth 10 falls back to the root id.
		String currentTab = this.getActiveTreeTabKey();
		String selectnode = null;
		if ("myorg_tree".equals(currentTab)) {
             List<String> selectOrgPath = getSelectOrgPath();
			 //没有勾折线选中态 则默认根组织  勾折线的始终默认勾选第一个节点
            if(selectOrgPath.isEmpty()) {
            	if (OrgRelaProcessMembPool.isRelaProcess(getBusinessTypeEnum().getProcessNumber())) {
					selectnode = CollectionUtils.isEmpty(root.getChildren()) ? null : ((ITreeNode) root.getChildren().get(0)).getId();
				} else {
            		Long adjustId = LongUtil.toLong(this.getCommonParam("id"));
            		if (adjustId == 0L)
            			selectnode = (String) getFormCustomParam("selectedNodeId");
            		else {
            			try (DataSet ds = AdjustQueryServiceHelper.queryAdjustEntryDataSet(Collections.singleton("entity"),
            					new QFBuilder("adjust", "=", adjustId), null, 1)) {
            				if (ds.hasNext())
            					selectnode = ds.next().getString("entity");
            			}
            		}
            		if (root.getTreeNode(selectnode, 10) == null)
            			selectnode = root.getId();
            	}
            }else {
			   //选中元素树结构中最后一个(选中态)
        	   selectnode=selectOrgPath.get(selectOrgPath.size()-1);
			}
		} else if ("myreport_tree".equals(currentTab)) {
			// The report tab reuses the cached template id; when it is null, the lookup below
			// fails and the default node is returned.
			selectnode = getSelectTmpId() == null ? null : getSelectTmpId(); 
		}
		ITreeNode node = root.getTreeNode(selectnode,999);
		// When the node is not found within depth 999, a node with id "0" and parent "0" is
		// returned, matching the root id of the template tree.
		if (node == null)
			return new TreeNode("0", "0", "");
		return new TreeNode(node.getParent()==null ? "0" : node.getParent().getId(), node.getId(), "");//设置选中节点
	}
	/**
	 * 展开选中的组织
	 */
	@SuppressWarnings("rawtypes")
	private void expandAllSelected(TreeModel<AbstractTreeNode<Object>> treemodel, TreeView treeView) {
		// For every org in the selection path, each ancestor below the root is expanded, walking
		// upward until the parent is the root. The root and ids missing from the tree are skipped.
		List<String> selects = this.getSelectOrgPath();
		OrgTreeNode root = (OrgTreeNode) treemodel.getRoot();
		for (String nodeid : selects) {
			OrgTreeNode node = (OrgTreeNode) treemodel.searchByNodeId(nodeid);
			if (node != null && node.getId() != null && !node.getId().equals(root.getId())) {
				String parentid = node.getParent().getId();
				while (!parentid.equals(root.getId())) {
					treeView.expand(parentid);
					node = (OrgTreeNode) node.getParent();
					parentid = node.getParent().getId();
				}
			}
		}
	}
	/**
	 * 构建查询组织Builder
	 */
	private QFBuilder getOrgQfBuilder() {
		// Every org filter excludes exchange-rate members; the self-level adjust and offset types
		// also exclude leaves.
		QFBuilder qfBuilder = new QFBuilder("isexchangerate", "=", "0");
		if (BusinessTypeEnum.ADJUSTSELFLEVEL == getBusinessTypeEnum() || BusinessTypeEnum.OFFSETSELFLEVEL == getBusinessTypeEnum())
			qfBuilder.add("isleaf", "=", "0");
		return qfBuilder;
	}

	private BusinessTypeEnum getBusinessTypeEnum() {
        // Reads the custom parameter under the key "bussinessType" and maps it to the enum by
        // name.
        return BusinessTypeEnum.searchByName((String) getView().getFormShowParameter().getCustomParam("bussinessType"));
	}

	public AdjustOperationContext getCtx() {
		if (ctx == null)
			ctx = new AdjustOperationContext(getModelId(), this.getCommonParam("scenarioId"), this.getCommonParam("yearId"), this.getCommonParam("perioId"));
		return ctx;
	}
	private Long getCommonParam(String param) {
		// Returns 0 for a missing parameter or a string "0", and otherwise parses its text, so
		// "123" gives 123L. Non-numeric text throws NumberFormatException.
		return (this.getView().getFormShowParameter().getCustomParam(param) != null && !"0".equals(this.getView().getFormShowParameter().getCustomParam(param).toString()))
				? Long.parseLong(this.getView().getFormShowParameter().getCustomParam(param).toString()) : 0L;
	}
	/**切换模板发送消息*/
	@Override
	public void setSelectTmpId(String selectTmpId) {
		  // The id is cached before the message is sent, so getSelectTmpId already returns it
		  // while the message is being handled.
		  getPageCache().put("templateselectedNodeId", selectTmpId);
		  CommandParam com = new CommandParam("bcm_adjusttree_bottom", null, "setSelectTmpId", selectTmpId);
	      com.setReFlect(true);
	      sendMsg(getView(), com);
	}
	@Override
	public String getSelectTmpId() {
		return  getPageCache().get("templateselectedNodeId");
	}
	@Override
	public String getSelectOrgId() {
		return getPageCache().get("selectOrgId");
	}
	/**切换组织发送消息*/
	@Override
	public void setSelectOrgId(String selectOrgId) {
		// Move-to-end update: with path [A, B], selecting A gives [B, A], so ids never repeat and
		// the last one is the current org. The list is serialized back because getSelectOrgPath
		// returns a new deserialized list on each call.
		List<String> selectnodes = this.getSelectOrgPath();
		selectnodes.remove(selectOrgId);
		selectnodes.add(selectOrgId);
		this.getPageCache().put("selectOrgPathStr", ObjectSerialUtil.toByteSerialized(selectnodes));
		this.getPageCache().put("selectOrgId", selectOrgId);
		CommandParam com = new CommandParam("bcm_adjusttree_bottom", null, "setSelectOrgId", selectOrgId);
		com.setReFlect(true);
		sendMsg(getView(), com);
	}
	@SuppressWarnings("unchecked")
	public List<String> getSelectOrgPath() {
		String selectOrgStr = this.getPageCache().get("selectOrgPathStr");
		// An empty, modifiable list when nothing is cached, so setSelectOrgId can add to it.
		return selectOrgStr == null ? new ArrayList<>(5) : (List<String>) ObjectSerialUtil.deSerializedBytes(selectOrgStr);
	}
	@Override
	public void tabSelected(TabSelectEvent e) {
		  this.setActiveTreeTab(e.getTabKey());
		
	}
	@Override
	public String getActiveTreeTabKey() {
		String tabKey=this.getPageCache().get("tabSelected");
		// Defaults to the organisation tab when no key is cached.
		return StringUtils.isEmpty(tabKey)?"myorg_tree":tabKey; 
	}
	@Override
	public void activeTreeTab(String tabKey) {
		  // The visible tab is always set to the report tree, while the cached key takes the
		  // argument, so the two can differ.
		  this.<Tab>getControl("tabap").activeTab("myreport_tree");//页签始终激活报表树
		  setActiveTreeTab(tabKey);
		
	}
	private  void setActiveTreeTab(String tabKey) {
		this.getPageCache().put("tabSelected", tabKey);
	}
	@Override
	public String getSender() {
		  // Identifies this form as the sender by its form id.
		  return this.getView().getFormShowParameter().getFormId();
	}

	
}
