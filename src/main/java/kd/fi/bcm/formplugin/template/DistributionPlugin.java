/*
 * Lets a user assign report templates of one model to organization members or custom property
 * values, and revoke those assignments. A catalog tree of templates (one per template group), an
 * entry grid of chosen organizations and a bill list of existing assignment records work together:
 * the list's filter listener rebuilds its query from the checked tree nodes and selected grid rows
 * on every refresh. Distributing crosses the chosen templates with the chosen rows, drops
 * combinations already stored, clones the rest onto sibling versions of the same template group
 * and saves them in one transaction. Revoking widens the selected records to matching records on
 * sibling versions, deletes them with the related page-selection rows, and logs one entry per
 * template. The page cache carries state between requests: the model id, the serialized tree root,
 * the search cursor and several template-id lists that survive import and refresh round trips.
 */
package kd.fi.bcm.formplugin.template;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.export.NewExportUtil;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.datatypeutil.DataTypeConvertUtil;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.ReportListUtil;

public class DistributionPlugin extends AbstractBaseFormPlugin {

	/**
	 * Entry grid of chosen organizations; each row is read through its oid, pid, rangevalue,
	 * entity and org_effectway fields, and a blank pid marks an organization member rather than a
	 * custom property value.
	 */
	public final static String selectOrg_entityID = "dentity";// 选择范围-实体
	public final static String temCatalog_treeID = "temcatalogtree";// 目录树
	/**
	 * Page cache key of the serialized tree root, written when the tree is built and read by
	 * search, refresh and the import callback.
	 */
	private static final String ROOT_NODE = "rootNode";
	/**
	 * Page cache key of the serialized search result whose cursor the previous and next buttons
	 * move.
	 */
	private static final String CACHE_SEARCH = "cache_search";
	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
	private static final String MODEL="model";
	private static final String TEMPLATE="template";
	private static final String ENTITY = "entity";
	private static final String VIEW_COMBO = "viewcombo";
	private static final String BILL_LIST_AP = "billlistap";
	private static final String ORG_IDS = "orgids";
	private static final String MEM_RANGE_COMBO = "memrangdecombo";
	private static final String GROUP = "group";
	private static final String TEXT_NAME = "textname";
	private static final String RANGE_VALUE = "rangevalue";
	private static final String EFFECTWAY = "effectway";
	private static final String DEFINED_PROPERTY_VALUE = "definedpropertyvalue";
	private static final String DEFINED_PROPERTY = "definedproperty";
	private static final String COPY_FROM = "copyfrom";
	/**
	 * One-shot template ids from the opener's rows parameter; getTemSelectedAndResultList removes
	 * the entry on first read.
	 */
	private static final String TEMPLATE_IDS = "templeteids";
	/**
	 * Template ids kept as a lasting fallback for when the tree reports no checked nodes; a manual
	 * tree check clears it.
	 */
	private static final String TEMPLATELIST_TEMPLATE_IDS = "templatelist_template_ids";
	/**
	 * Holds the list selection while the import form is open, so it can be checked again after the
	 * form closes or on refresh.
	 */
	private static final String BEFORE_IMPORT_TEMPLATE_IDS = "before_import_template_ids";

	
	/**
	 * Builds a fresh multi-language operation name for each allocation log entry;
	 * getOperationBackSend does the same for revocation.
	 */
	private static OpNameMultiLangEnumBridge getOperationSend() {
		return new OpNameMultiLangEnumBridge("分配", "DistributionPlugin_0",
				FI_BCM_FORMPLUGIN, "Allocate");
	}

	private static OpNameMultiLangEnumBridge getOperationBackSend() {
		return new OpNameMultiLangEnumBridge("反分配", "DistributionPlugin_20",
				FI_BCM_FORMPLUGIN, "Anti allocate");
	}

	/**
	 * Status texts written into the operation log next to each template number and name.
	 */
	private final static String getOperationStstusSuccess() {
		return ResManager.loadKDString("成功", "DistributionPlugin_1", FI_BCM_FORMPLUGIN,
				new Object[0]);
	}

	private final static String getOperationStstusFail() {
		return ResManager.loadKDString("失败", "DistributionPlugin_2", FI_BCM_FORMPLUGIN,
				new Object[0]);
	}

	@Override
	public void initialize()
	{
		super.initialize();
	}

	@Override
	public void registerListener(java.util.EventObject e) {
		super.registerListener(e);
		addListeners();
	}

	/**
	 * Any manual check in the tree drops the stored fallback selection first, so the refresh
	 * filters by what is checked now rather than by a selection restored earlier.
	 */
	private final TreeNodeCheckListener treeNodeCheckListener = new TreeNodeCheckListener() {

		@Override
		public void treeNodeCheck(TreeNodeCheckEvent evt) {

			getPageCache().remove(TEMPLATELIST_TEMPLATE_IDS);
			refreshBillList();
		}
	};

	private final SetFilterListener setFilterListener = new SetFilterListener() {
		@Override
		public void setFilter(SetFilterEvent evt) {
			// Called on each list refresh. With no template selected the list is emptied through
			// the always-false 1 != 1 condition, even if organizations are selected. With
			// templates but no organizations, only the template filter applies. With both, they
			// are combined with AND.
			List<QFilter> filters = evt.getQFilters();
			QFilter filter1 = getTemQueryFilter(temCatalog_treeID, TEMPLATE);
			QFilter filter2 = getOrgQueryFilter(selectOrg_entityID, "oid", ENTITY);
			if ((filter1 == null) && (filter2 == null)) {
				filters.add(new QFilter("1", "!=", Integer.valueOf(1)));
			} else if (filter1 == null){
				filters.add(new QFilter("1", "!=", Integer.valueOf(1)));
			} else if (filter2 == null){
				filters.add(filter1);
			} else
				filters.add(filter1.and(filter2));
		}
	};

	private void addListeners() {
		
		// Routes the clicks of these keys to click and the toolbar items to itemClick.
		this.addClickListeners("selectorg", "deleteorg", "deletedistribution","details","imageup","imagedown");
		this.addItemClickListeners("toolbarap", "toolbar_refresh");
		
		TreeView tree = (TreeView)this.getControl(temCatalog_treeID);
		tree.addTreeNodeCheckListener(treeNodeCheckListener);
		
		EntryGrid orgeg = (EntryGrid)this.getControl(selectOrg_entityID);
		// Selecting a different organization row re-filters the list through setFilterListener.
		orgeg.addRowClickListener(new RowClickEventListener()
		{
			@Override
			public void entryRowClick(RowClickEvent evt) {
				RowClickEventListener.super.entryRowClick(evt);
				refreshBillList();
			}
		});

		BillList billList = (BillList) getView().getControl(BILL_LIST_AP);
		billList.addSetFilterListener(this.setFilterListener);

		// Lets the view combo reorder the list columns each time they are created.
		billList.addCreateListColumnsListener(new CreateListColumnsListener() {
			@Override
			public void createListColumns(BeforeCreateListColumnsArgs args) {
				// billlistap
				List<IListColumn> listCol = args.getListColumns();
				String viewid = (String) getModel().getValue(VIEW_COMBO);
				if (StringUtils.isNotEmpty(viewid)) {
					swapColOrder(viewid, listCol);
				}
			}
		});
		
		Search se = this.getControl("searchap");
		se.addEnterListener(new SearchEnterListener() {
			
			@Override
			public void search(SearchEnterEvent searchEvent) {
				String text = searchEvent.getText();
				// An empty or null search text only shows a tip; any other text is trimmed before
				// the tree is searched.
				if (text == null || "".equals(text)) {
					//用户未输入要搜索的内容，提醒一下
					getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
				}else {
					searchTemplate(text.trim());
				}
			}
		});
	}
	
	// 按所选视点调整记录列表的列顺序
	@SuppressWarnings("unchecked")
	private void swapColOrder(String viewid, List<IListColumn> listCol) {
		// Rotates the first three columns to match the chosen view, so the list must have at least
		// three columns. View 10 turns [a,b,c] into [b,a,c] and then [b,c,a]; view 20 turns it
		// into [c,b,a] and then [c,a,b]. The checks on the first column stop a second rotation
		// when columns are rebuilt for a view already applied.
		String listFieldKey = listCol.get(0).getListFieldKey();
		if ((TEMPLATE + ".number").equals(listFieldKey) && "10".equals(viewid)) {
			return;// 已经排过序了
		}
		if ((TEXT_NAME).equals(listFieldKey) && "20".equals(viewid)) {
			return;// 已经排过序了
		}
		// 以下是排序的逻辑
		if ("10".equals(viewid)) {
			Collections.swap(listCol, 0, 1);
			Collections.swap(listCol, 1, 2);
		} else if ("20".equals(viewid)) {
			Collections.swap(listCol, 0, 2);
			Collections.swap(listCol, 1, 2);
		}
		
		// The viewcombo_change flag set by propertyChanged triggers one extra list update and is
		// then removed, so the update does not repeat on later column builds.
		if (this.getPageCache().get("viewcombo_change")!=null) {
			this.getPageCache().remove("viewcombo_change");
			this.getView().updateView("billlistap");
		}
		

	}

	// 搜索模板分类树
	private void searchTemplate(String search) {
		// Works only after setTempalteDate2View has cached the root; without it nothing happens
		// and no message is shown.
		TreeView tree = this.getControl(temCatalog_treeID);
		String rootNodeCache = this.getPageCache().get(ROOT_NODE);
		if (rootNodeCache != null) {
			TreeNode root = (TreeNode)ObjectSerialUtil.deSerializedBytes(rootNodeCache);
			List<TreeNode> hitNode = new ArrayList<>();
			// 先取出所有命中的树节点
			root.getTreeNodeListByText(hitNode, search, 999);//查询结果超过999条，将按前999条的顺序遍历。
			SearchResult result = null;
			if (!hitNode.isEmpty()) {
				// 新建搜索结果集，并跳转到结果集里的第一个元素
				result = new SearchResult(hitNode);
				// The node returned by next(1) on the new result is checked, focused and used to
				// re-filter the list.
				TreeNode next = result.next(1);
				tree.checkNode(next);
				tree.focusNode(next);
				//刷新列表
				refreshBillList();
			} else {
				// 已无符合条件的记录
				getView().showTipNotification(
						ResManager.loadKDString("未找到相关节点，请重新输入名称后搜索。",
								"DistributionPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
			}
			// Replaces the stored cursor, with null when nothing matched, so the arrow buttons
			// always work on the latest search.
			getPageCache().put(CACHE_SEARCH, result == null ? null : ObjectSerialUtil.toByteSerialized(result));
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
		case "btn_distribute"://分配按钮
			distributeMember();
			break;
		case "btn_import"://导入
			importData();
			break;
		case "btn_export"://导出
			exportData();
			break;
		case "toolbar_refresh"://刷新
			refreshWithSelectedNodes();
			break;
		// Clears the application cache of template assignments for the model's number. A success
		// message and a success log entry always follow, because no failure is caught here.
		case "btn_clear":{//清理分配缓存
			String modelNum = MemberReader.findModelNumberById(this.getModelId());
			AppCacheServiceHelper.removeTemplateDispenseCache(modelNum);
			
			getView().showSuccessNotification(
					String.format(
							ResManager.loadKDString("清理分配缓存%s。",
									"DistributionPlugin_28",
							FI_BCM_FORMPLUGIN, new Object[0]),
					ResultStatusEnum.SUCCESS.getName()));
			
			OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("清理分配缓存", "DistributionPlugin_27",
					FI_BCM_FORMPLUGIN, "clearDistributionCache");
			writeOperationLog(opName, ResultStatusEnum.SUCCESS.getName());
			break;
		}
		default:
			break;
		}
		
	}

	/**
	 * 刷新列表，并重新勾选导入前的模板树节点
	 */
	private void refreshWithSelectedNodes() {
		// Restores the selection stashed before an import, if it is still present, then refreshes
		// the list. Ids missing from the cached tree are skipped, and the stash is removed whether
		// or not any node matched.
		TreeView tree = (TreeView)this.getControl(temCatalog_treeID);
		// 导入前使用相同的模板作为选择后,再次选择
		String cache = this.getPageCache().get(BEFORE_IMPORT_TEMPLATE_IDS);
		if (cache != null) {
			List<String> nodeIds = (List<String>) SerializationUtils.fromJsonString(cache, List.class);
			// 设置选择树上节点
			String rootNodeCache = this.getPageCache().get(ROOT_NODE);
			if (rootNodeCache != null && !nodeIds.isEmpty()) {
				TreeNode root = (TreeNode) ObjectSerialUtil.deSerializedBytes(rootNodeCache);
				List<TreeNode> selNodes = new ArrayList<>();
				for (String nodeId : nodeIds) {
					TreeNode node = root.getTreeNode(nodeId, 10);
					if (node != null)
						selNodes.add(node);
				}
				if (!selNodes.isEmpty()) {
					tree.checkNodes(selNodes);
					// The restored ids also become the lasting fallback, so the list filter still
					// sees them when the tree reports no checked nodes.
					this.getPageCache().put(TEMPLATELIST_TEMPLATE_IDS, SerializationUtils.toJsonString(nodeIds));
				}
			}
			this.getPageCache().remove(BEFORE_IMPORT_TEMPLATE_IDS);
		}
		refreshBillList();
		getView()
				.showSuccessNotification(
						ResManager.loadKDString("刷新成功。",
								"DistributionPlugin_30", FI_BCM_FORMPLUGIN, new Object[0]));
	}
	
	/**
	 * 弹出导入界面。
	 */
	private void importData() {
		// Opens the generic batch import form as a modal dialog for bcm_distributionentity
		// records. The row handling is injected as the DistributionImport plugin, carrying the
		// model id, through the plugins custom parameter.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_batch_bos_importstart");
		Map<String, Object> parameter = new HashMap<>();
		List<Object> plugins = new ArrayList<Object>();
		
		Map<String, Object> plugin = new LinkedHashMap<String, Object>();
		plugin.put("Type", Integer.valueOf(0));
		plugin.put("_Type_", "Plugin");
		plugin.put("ClassName", "kd.fi.bcm.formplugin.template.DistributionImport");
		plugin.put("Enabled",Boolean.valueOf(true));
		plugin.put("rowKey", null);
		plugin.put("modelid",this.getModelId());
		plugins.add(plugin);
		
		parameter.put("plugins", plugins);
		
		showParameter.setCustomParams(parameter);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		
		String bizAppId = this.getBizAppId();
		showParameter.setCustomParam("ServiceAppId", bizAppId);
		showParameter.setCustomParam("modelid", this.getModelId());
		
		showParameter.setCustomParam("ListName", ResManager.loadKDString("模板分配组织记录",
				"DistributionPlugin_23", FI_BCM_FORMPLUGIN, new Object[0]));
		showParameter.setCustomParam("BillFormId", "bcm_distributionentity");

		showParameter.setCustomParam("RealPermissionEntityId", "bcm_permissionclass");
		showParameter.setCustomParam("CheckRightAppId", this.getView().getFormShowParameter().getAppId());
		
		// 导入前暂存记录列表界面的模板选择，导入后重新再选择的操作。
		String currentSelectedIds = this.getPageCache().get(TEMPLATELIST_TEMPLATE_IDS);
		if (currentSelectedIds != null) {
			// 有选择，就将选择的模板暂存
			this.getPageCache().put(BEFORE_IMPORT_TEMPLATE_IDS, currentSelectedIds);
		}else {
			this.getPageCache().remove(BEFORE_IMPORT_TEMPLATE_IDS);
		}
		
		// This action id is handled in closedCallBack; it equals the template id that exportData
		// passes to NewExportUtil.
		showParameter.setCloseCallBack(new CloseCallBack(this, "bcm_distributionentity_IMPT_S"));
		this.getView().showForm(showParameter);

	}
	
	/**
	 * 列表导出的过滤条件
	 * 列表界面选择的导出
	 * 树形选择的-直接导出所有选择的模板
	 * 全部为空的情况下返回null
	 */
	private QFilter getExportFilter() {
		
		// Picks the export scope in priority order: selected list rows first, then templates taken
		// from the tree or its fallback caches, otherwise null.
		QFilter exportFilter = null;
		
		BillList billlist = this.getControl(BILL_LIST_AP);
		// 提取所有选中的记录主键
		ListSelectedRowCollection listrows = billlist.getSelectedRows();
		String selectFields = "id,entity,template,memrangdecombo,definedproperty,definedpropertyvalue,textname";
		Object[] rows = listrows.getPrimaryKeyValues();
		if (rows.length != 0) {
			// 发现选择。将主键拿去组成过滤条件。
			QFilter filter = new QFilter("id", "in", rows);
			// 查出选择的主键的详细情况
			DynamicObjectCollection doc = QueryServiceHelper.query("bcm_distributionentity", selectFields, new QFilter[] { filter });
			// The selected keys are re-queried so that only ids still stored end up in the filter.
			// For example, if rows 5 and 7 are selected and both exist, the filter becomes id in
			// [5, 7].
			if (!doc.isEmpty()) {
				// 如果取出数据了，就将取出的主键拿去组成过滤条件。
				exportFilter = new QFilter("id", "in", doc.stream().map(dyo -> dyo.getLong("id")).collect(Collectors.toList()));
			}
		}
		
		if (exportFilter == null) {
			List<Long> tempIds = getTemSelectedAndResultList(temCatalog_treeID);
			// 在树形已选的数据反筛选
			if (!tempIds.isEmpty()) {
				exportFilter = new QFilter("template", "in", tempIds);
			}

		}
		return exportFilter;
	}

	/**
	 * 导出。有选导选，无选导全部
	 * 
	 */
	private void exportData() {
		
		// The model filter is always combined with the scope filter, so the export never leaves
		// the current model.
		String routeAppId = this.getView().getFormShowParameter().getServiceAppId();
		long modelid = this.getModelId();
		QFilter filter = new QFilter(MODEL, "=", modelid);
		
		// 如果已选，则根据已选内容过滤条件
		QFilter exportFilter = getExportFilter();
		
		// Without a selection the scope becomes every common template of the model (one per group,
		// see getTemplateColls). If there is none, the scope becomes an always-true condition, and
		// the model filter alone limits the rows.
		if (exportFilter == null) {
			// 如果未选择，则查询所有可用模板，并过滤条件。
			DynamicObjectCollection templateColls = getTemplateColls(modelid);
			if (templateColls == null || templateColls.isEmpty()) {
				// 如果没有查询到数据，则生成一个恒为true的过滤条件。
				exportFilter = new QFilter("1", "=", 1);
			} else {
				// 查询出来的模板id作为过滤条件
				exportFilter = new QFilter("template", "in", templateColls.stream().map( d -> d.getLong("id")).collect(Collectors.toSet()));
			}
		} 
		
		String selectFields = "id,entity,template,memrangdecombo,definedproperty,definedpropertyvalue,textname,effectway";
		
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bcm_distributionentity", selectFields,
				new QFilter[] { filter, exportFilter });

		// Turns true only when the export call returns without throwing, even if no download url
		// came back. The log entry below is written in every case, with failure when no record
		// existed.
		boolean flag = false;
		
		if (dynamicObjects.length != 0) {
			try {
				String bcm_distributionentity_imp_s = "bcm_distributionentity_IMPT_S";
				String url = NewExportUtil.export(routeAppId, dynamicObjects, bcm_distributionentity_imp_s, "bcm_distributionentity",
						ResManager.loadKDString("模板分配组织记录", "DistributionPlugin_23", FI_BCM_FORMPLUGIN, new Object[0]));
				if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(url)) {
					this.downloadFile(url, "bcm_templatelist", "47150e89000000ac");
				}
				flag = true;
			} catch (Exception e) {
				getView().showTipNotification(
						String.format(ResManager.loadKDString("模板分配组织记录导出失败：%s。", "DistributionPlugin_22",
								FI_BCM_FORMPLUGIN, new Object[0]), e.getMessage()));
			}

		} else {
			//不存在模板分配记录，无法导出。
			getView().showTipNotification(ResManager.loadKDString("不存在模板分配记录，无法导出。","DistributionPlugin_24",FI_BCM_FORMPLUGIN, new Object[0]));
		}
		
		OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("模板分配组织记录导出", "DistributionPlugin_21",
				FI_BCM_FORMPLUGIN, "exportDistributionRecord");
		writeOperationLog(opName, flag ? ResultStatusEnum.SUCCESS.getName() : ResultStatusEnum.FAIL.getName());
	}

	/**
	 * 按钮监听
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		
		// Keys are lower-cased with a fixed locale so the comparison does not depend on the server
		// locale.
		String key = c.getKey().toLowerCase(Locale.ENGLISH);
		
		switch (key) {
		case "selectorg":// 选择组织
			this.showSelectOrgView();
			break;
		case "deleteorg":// 删除组织
			this.deleteOrgMember();
			break;
		case "deletedistribution":// 反分配
			this.deleteDistribution();
			break;
		case "details":// 分配详情
			this.showDetailsView();
			break;
		case "imageup":// 上一个图标
			this.searchNext(-1);
			break;
		case "imagedown":// 下一个图标
			this.searchNext(1);
			break;

		}

	}

	//根据偏移index定位搜索结果的上|下一项
	private void searchNext(int i) {
		// Moves the cached search cursor by i, where -1 is previous and 1 is next. The direction
		// decides which boundary message appears when next returns null.
		IPageCache pageCache = this.getPageCache();
		String searchResultCache = pageCache.get(CACHE_SEARCH);
		if (searchResultCache != null) {
			SearchResult result = (SearchResult)ObjectSerialUtil.deSerializedBytes(searchResultCache);
			
			TreeNode next = result.next(i);
			TreeView tree = this.getControl(temCatalog_treeID);
			if (next == null) {
				if (i > 0) {
					//当前选中的是最后一条内容。
					getView().showTipNotification(
							ResManager.loadKDString("当前选中的是最后一条内容。",
									"DistributionPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
				}else {
					//当前选中的是第一条内容。
					getView().showTipNotification(
							ResManager.loadKDString("当前选中的是第一条内容。",
									"DistributionPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]));
				}
				
			} else {
				tree.checkNode(next);
				tree.treeNodeClick(next.getParentid(), next.getId());
				// The moved cursor is serialized back; without this, each click would start again
				// from the stored position.
				pageCache.put(CACHE_SEARCH, ObjectSerialUtil.toByteSerialized(result));
			}
		} else {
			//请先搜索需要的内容。
			getView().showTipNotification(
					ResManager.loadKDString("请先搜索需要的内容。",
							"DistributionPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]));
		}

	}

	// 分配详情：无选择时显示当前列表全部记录的详情
	private void showDetailsView() {
		
		// Shows details for the selected records, or for every row of the current list page when
		// none is selected. The model id is passed as the string stored in the page cache.
		BillList billlist = (BillList) this.getControl("billlistap");
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_distribution_details"); // 分配详情
		param.setCaption(ResManager.loadKDString("模板分配详情", "DistributionPlugin_7", FI_BCM_FORMPLUGIN, new Object[0]));
		// 提取所有选中的记录主键
		Object[] ids = null;
		if(billlist.getSelectedRows().getPrimaryKeyValues().length < 1) {
			ids = billlist.getCurrentListAllRowCollection().getPrimaryKeyValues();
		}else {
			ids = billlist.getSelectedRows().getPrimaryKeyValues();
		}

		param.setCustomParam("ids", SerializationUtils.toJsonString(ids));
		param.setCustomParam("modelid", this.getPageCache().get("KEY_MODEL_ID"));
		param.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(param);
	}
	// 反分配
	private void deleteDistribution() {
		// Only checks for a selection and asks for confirmation; the deletion runs in
		// confirmCallBack under the delete_comfirm id.
		BillList billlist = (BillList) this.getControl(BILL_LIST_AP);
		ListSelectedRowCollection list = billlist.getSelectedRows();
		if (list.isEmpty()) {
			// 请选择要反分配记录的数据行。
			getView().showTipNotification(
					ResManager.loadKDString("请选择要反分配记录的数据行。", "DistributionPlugin_8", FI_BCM_FORMPLUGIN,
							new Object[0]));
			return;
		}
		// 请确认是否反分配
		getView().showConfirm(
				ResManager.loadKDString("请确认是否反分配。", "DistributionPlugin_9", FI_BCM_FORMPLUGIN, new Object[0]),
				MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete_comfirm", this));
	}

	/**
	 * Needs at least one template and one organization row. Templates listed under orgids are
	 * removed, and if none remain the method returns without a message. Otherwise it saves the
	 * template-by-row cross product from mergeResult.
	 */
	private void distributeMember() {
		
		List<Long> temlist = getTemSelectedAndResultList(temCatalog_treeID);
		List<DynamicObject> orglist = getOrgSelectedAndResultList(selectOrg_entityID);

		if (temlist.isEmpty()) {
			getView().showTipNotification(
					ResManager.loadKDString("请选择要分配的模板。", "DistributionPlugin_10", FI_BCM_FORMPLUGIN,
							new Object[0]));
			return;
		}
		if (orglist.isEmpty()) {
			getView().showTipNotification(
					ResManager.loadKDString("请选择要分配的组织。", "DistributionPlugin_11", FI_BCM_FORMPLUGIN, new Object[0]));
			return;
		}
		
		String msg = removeOrgMenberTemplate(temlist);
		if (temlist.isEmpty()) {// 为空了。
			return;
		}
		
		// 通过组织和模板进行分配 合并得到结果集
		String modelid = this.getPageCache().get("KEY_MODEL_ID");

		QFilter qcf = new QFilter("id", "in", temlist);
		// Template numbers and names are read before saving so log entries can be written on both
		// the success path and the failure path.
		DynamicObjectCollection data = QueryServiceHelper.query("bcm_templateentity", "name,number",
				new QFilter[] { qcf });
		// Success entries are written after the save. If it throws, a failure entry is added per
		// template and the exception is rethrown.
		try {
			// 保存分配结果
			saveDistributeRecord(mergeResult(orglist, temlist, modelid), msg);
			for (int i = 0; i < data.size(); i++) {
				// 操作记录：分配xxx模板成功。
				writeOperationLog(getOperationSend(), data.get(i).getString("number"),
						data.get(i).getString("name"), getOperationStstusSuccess());
			}
		} catch (Exception e) {
			for (int i = 0; i < data.size(); i++) {
				// 操作记录：分配xxx模板失败。
				writeOperationLog(getOperationSend(), data.get(i).getString("number"),
						data.get(i).getString("name"), getOperationStstusFail());
			}
			throw e;
		}
	}

	/**
	 * 从待分配模板中移除缓存orgids里记录的模板，有移除时返回跳过提示。
	 */
	private String removeOrgMenberTemplate(List<Long> tlist) {
		// Removes from tlist, in place, every template id stored under orgids. When at least one
		// was removed it returns a notice naming the model's entity dimension; otherwise it
		// returns an empty string, which the success message then appends.
		String oo = this.getPageCache().get(ORG_IDS);
		if (!kd.bos.dataentity.utils.StringUtils.isEmpty(oo)) {
			List<Long> temids = (List<Long>) SerializationUtils.fromJsonString(oo, List.class);
			if (tlist.removeAll(temids)) {
				// 已跳过组织维度名称为“%s”在视点维的报表模板。
				return String.format(ResManager.loadKDString("已跳过组织维度名称为“%s”在视点维的报表模板。",
						"DistributionPlugin_12", FI_BCM_FORMPLUGIN, new Object[0]), getEntityName().getString("name"));
			}
		}
		return "";
	}

	/**
	 * Reads the display name of the model's entity dimension, matched by the ENTITY dimension-type
	 * number.
	 */
	private DynamicObject getEntityName() {
		QFilter filter1 = new QFilter(MODEL, "=", this.getPageCache().get("KEY_MODEL_ID"));
		QFilter filter2 = new QFilter("number", "=", DimTypesEnum.ENTITY.getNumber());
		QFilter[] filters = new QFilter[]{filter1,filter2};
		return QueryServiceHelper.queryOne("bcm_dimension", "name", filters);
	}

	/**
	 * 获取模板树中选择的结果集
	 * 
	 * @return
	 */
	private List<Long> getTemSelectedAndResultList(String entityid) {
		
		// Resolves the template selection in this order: checked tree nodes, then the one-shot
		// templeteids cache (removed once read), then the lasting templatelist cache (kept).
		// Catalog ids are then removed and the rest converted to Long. Because the list filter
		// listener calls this, the first list refresh already uses up the one-shot ids.
		TreeView tree = this.getControl(entityid);
		List<String> tids = tree.getTreeState().getSelectedNodeId();
		if (tids.isEmpty()) {
			String cache = this.getPageCache().get(TEMPLATE_IDS);
			tids = kd.bos.dataentity.utils.StringUtils.isNotEmpty(cache) ? 
					(List<String>) SerializationUtils.fromJsonString(cache, List.class) : new ArrayList<>();
			this.getPageCache().remove(TEMPLATE_IDS);
			if (tids.isEmpty()) {
				// 刷新后原选择框中的模板，但是不删掉pageCache里面的值。
				cache = this.getPageCache().get(TEMPLATELIST_TEMPLATE_IDS);
				tids = kd.bos.dataentity.utils.StringUtils.isNotEmpty(cache) ?
						(List<String>) SerializationUtils.fromJsonString(cache, List.class) : new ArrayList<>();
			}
		}
		// 过滤掉模板目录树上的目录节点
		DynamicObjectCollection doc = getTemplatecatalogList();
		LinkedList<String> clist = new LinkedList<>();
		for (DynamicObject dd : doc) {
			clist.add(dd.getString("id"));
		}
		// tid中存放了所有被选择的节点id
		tids.removeAll(clist);
		return DataTypeConvertUtil.convert(tids);
	}

	/**
	 * 获取组织维选择结果集
	 * 
	 * @return
	 */

	private List<DynamicObject> getOrgSelectedAndResultList(String entityid) {
		// Returns the model rows for the grid's selected row indexes, in the order the grid
		// reports them; rows the model cannot supply are skipped.
		EntryGrid eg = (EntryGrid) this.getControl(entityid);
		int[] rows = eg.getEntryState().getSelectedRows();
		List<DynamicObject> list = new ArrayList<>();
		for (int row : rows) {
			DynamicObject dd = this.getModel().getEntryRowEntity(entityid, row);
			if (dd != null) {
				list.add(dd);
			}
		}
		return list;
	}

	/**
	 * 保存分配结果
	 * 
	 * @param dlist
	 */

	private void saveDistributeRecord(List<DynamicObject> dlist,String msg) {

		// 过滤已分配的模板和组织 同范围
		long modelid = this.getModelId();
		// Compares the new records with every stored record of the model. Two records match when
		// template and range are equal and either the entity or the custom property value is
		// equal, depending on whether the new record has an entity. Each stored record removes at
		// most one new record, and the inner index restarts for every stored record.
		QFilter filter = new QFilter(MODEL, "=", modelid);
		QFilter[] filters = new QFilter[] {filter};
		String selectFields = "id,entity,template,memrangdecombo,definedpropertyvalue ";//去重-可查询字段
		DynamicObjectCollection oldoc = QueryServiceHelper.query("bcm_distributionentity", selectFields, filters);
		
		int index = 0;
		for (DynamicObject tem : oldoc) {
			index = 0;
			for (DynamicObject dd : dlist) {
				String cloname = "definedpropertyvalue";
				Object entityid = dd.get("entity");
				if (!ObjectUtils.isEmpty(entityid)) {// 分配的是组织而非自定义属性值，按组织比较
					cloname = "entity";
				}

				if (tem.getLong(TEMPLATE) == dd.getLong(TEMPLATE)
						&& tem.get(MEM_RANGE_COMBO).equals(dd.get(MEM_RANGE_COMBO))  
						&& tem.getLong(cloname) == dd.getLong(cloname)) {// 相同
					dlist.remove(index);
					break;
				}
				index++;
			}
		}
		// Nothing is saved, no message is shown and the list is not refreshed when every
		// combination already exists.
		if (dlist.isEmpty()) {
			return;
		}
		// Cloning onto sibling versions, saving, refreshing task status and clearing the cache
		// share one transaction. Any throwable marks it for rollback and is rethrown, and the
		// handle is closed in finally.
		TXHandle tx = TX.required("bcm_actionsave");
		try {
			 //保存其他版本单据-
			copyVersionDistribute (dlist);
			DynamicObject[] newdoc = dlist.toArray(new DynamicObject[dlist.size()]);
			Object[] oo = SaveServiceHelper.save(newdoc);
			
			// Collects the template id of every record about to be saved, including the
			// sibling-version clones, so the task status of each of them is refreshed.
			Long[] templateids = new Long[newdoc.length];
			int i = 0;
			for (DynamicObject dd : newdoc) {// 刷新模版任务状态
				Long tempid = dd.getLong(TEMPLATE);
				templateids[i] = tempid;
				i++;
			}
			MyTaskStatusHelper.refreshTaskStatusRecord4TempleteID(templateids);
			if (oo.length > 0) {
				getView().showSuccessNotification(
						String.format(
								ResManager.loadKDString("分配成功%s。",
										"DistributionPlugin_13",
								FI_BCM_FORMPLUGIN, new Object[0]),
						msg));
			}
			//删除对应的模板分配缓存
			String modelNum = MemberReader.findModelNumberById(modelid);
			AppCacheServiceHelper.removeTemplateDispenseCache(modelNum);
		} catch (KDBizException e) {
			tx.markRollback();
			throw e;
		} catch (Throwable e) {
			tx.markRollback();
			throw e;
		}finally{
			tx.close();
		}
		// Reached only when nothing was thrown, so a failed save leaves the list as it was.
		refreshBillList();
	}
	
	/**
	 * 同一条记录，在别的版本的模板也需要分配。否则看不到
	 */
	public void copyVersionDistribute (List<DynamicObject> dlist) {
		
		// Appends to dlist, in place, a copy of every record for each other template in the same
		// template group. tpl2Group maps group to chosen template; if two chosen templates share a
		// group, the one read last wins. The second query returns every template of those groups
		// regardless of type, and the table maps each of them to its chosen template.
		Set<Long> templateIds = Sets.newHashSet();
		Map<Long, Long> tpl2Group = Maps.newHashMap();
		Table<Long, Long, Long> tpl2group2tpl = HashBasedTable.create();
		Multimap<Long, DynamicObject> id2Dyn =  ArrayListMultimap.create();
		dlist.forEach(d -> {
			templateIds.add(d.getLong("template"));
			id2Dyn.put(d.getLong("template"), d);
		});
		try(DataSet templateDs = QueryServiceHelper.queryDataSet("kd.fi.bcm.formplugin.template.DistributionPlugin.saveDistributeRecord", "bcm_templateentity",
                "id, group", new QFilter("id", "in", templateIds).toArray(), null)) {
			templateDs.forEach(ds -> {
				tpl2Group.put(ds.getLong("group"), ds.getLong("id"));
			});
        }
		try(DataSet templateDs1 = QueryServiceHelper.queryDataSet("kd.fi.bcm.formplugin.template.DistributionPlugin.saveDistributeRecord", "bcm_templateentity",
                "id, group", new QFilter("group", "in", tpl2Group.keySet()).toArray(), null)) {
            templateDs1.forEach(ds -> {
				Long groupId = ds.getLong("group");
				tpl2group2tpl.put(ds.getLong("id"), groupId, tpl2Group.get(groupId));
            });
        }
		// For example, with templates 11 and 12 in group 7 and only 11 chosen, the cell (11, 7,
		// 11) is skipped because it is the chosen template itself. The cell (12, 7, 11) clones
		// every record of template 11 onto template 12.
		tpl2group2tpl.cellSet().forEach(v -> {
			if((v.getValue()-v.getRowKey()) == 0) {
				return;
			}
			Collection<DynamicObject> collection = id2Dyn.get(v.getValue());
			collection.forEach(c -> {
				DynamicObject distribute = BusinessDataServiceHelper.newDynamicObject("bcm_distributionentity");
				// 分配组织
				distribute.set("entity", c.get(ENTITY));
				// 自定义维ID
				distribute.set(DEFINED_PROPERTY, c.get(DEFINED_PROPERTY));
				// 自定义明细组ID
				distribute.set("definedpropertyvalue", c.get(DEFINED_PROPERTY_VALUE));
				// 成员范围
				distribute.set(MEM_RANGE_COMBO, c.get(MEM_RANGE_COMBO));
				// 生效范围
				distribute.set(EFFECTWAY, c.get(EFFECTWAY));

				distribute.set(TEMPLATE, v.getRowKey());
				// 模型
				distribute.set(MODEL, c.get(MODEL));

				// 组织名称
				distribute.set(TEXT_NAME, c.get(TEXT_NAME));
				dlist.add(distribute);
			});
		});
	}

	@Override
	public String getBizEntityNumber() {
		// Form entity that this plugin's base class works with.
		return "bcm_distributionentity";
	}

	/**
	 * Registers the filter listener again before refreshing so that setFilter runs, then clears
	 * the list selection because the visible rows may have changed.
	 */
	private void refreshBillList() {
		BillList billlist = (BillList) getControl(BILL_LIST_AP);
		billlist.addSetFilterListener(this.setFilterListener);
		billlist.refresh();
		billlist.clearSelection();

	}

	/**
	 * Returns null when no template resolves, which setFilter treats as "show nothing".
	 */
	private QFilter getTemQueryFilter(String entityid, String columnname) {
		List<Long> rows = getTemSelectedAndResultList(entityid);
		QFilter filter = null;
		if (!rows.isEmpty()) {
			filter = new QFilter(columnname, "in", rows.toArray());
		}
		return filter;
	}

	/**
	 * Splits the selected rows by pid. Rows with a blank pid are organizations: a copied
	 * organization is replaced by the id in its copyfrom, otherwise the row's oid is used. Other
	 * rows are custom property values filtered through definedpropertyvalue. The two conditions
	 * are joined with OR, and null is returned when no row is selected.
	 */
	private QFilter getOrgQueryFilter(String entityid, String idname, String columnname) {
		List<DynamicObject> orglist = getOrgSelectedAndResultList(entityid);
		List<Long> mrows = new LinkedList<>();// 组织id
		List<Long> lrows = new LinkedList<>();// 自定义属性值id

		Long[] orgids = new Long[orglist.size()];
		for (int i = 0; i < orglist.size(); i++) {
			orgids[i] = orglist.get(i).getLong("oid");
		}
		// Organization records are loaded from cache once for all rows; the loop looks them up by
		// oid to detect copies.
		Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache(orgids, "bcm_entitymembertree");
		for (DynamicObject org : orglist) {
			if (kd.bos.dataentity.utils.StringUtils.isEmpty(org.getString("pid").trim())) {
				DynamicObject nowOrg = orgs.get(org.getLong(idname));
				// 副本组织，则取父原组织查询
				if (nowOrg.get(COPY_FROM) != null) {
					mrows.add(nowOrg.getDynamicObject(COPY_FROM).getLong("id"));
				} else {
					mrows.add(Long.valueOf(org.getString(idname)));
				}

			} else {
				lrows.add(Long.valueOf(org.getString(idname)));
			}
		}
		QFilter filter = null;
		if (!mrows.isEmpty()) {
			filter = new QFilter(columnname, "in", mrows.toArray());
		}
		if (!lrows.isEmpty()) {
			QFilter filter2 = new QFilter(DEFINED_PROPERTY_VALUE, "in", lrows.toArray());
			filter = filter == null ? filter2 : filter.or(filter2);
		}
		return filter;
	}

	/**
	 * 合并模板和组织记录得到分配结果
	 * 
	 * @param orglist
	 * @param temlist
	 * @return
	 */
 
	private List<DynamicObject> mergeResult(List<DynamicObject> orglist, List<Long> temlist, String modelid) {
		// Builds one unsaved record for each template-and-row pair, with templates in the outer
		// loop. For example, 2 templates and 3 rows give 6 records. Organization rows set entity
		// (mapped to the copyfrom original for copies), while property rows set definedproperty
		// from pid and definedpropertyvalue from oid.
		Long[] orgids = new Long[orglist.size()];
		for (int i = 0; i < orglist.size(); i++) {
			orgids[i] = orglist.get(i).getLong("oid");
		}
		Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache(orgids, "bcm_entitymembertree");
		List<DynamicObject> dlist = new ArrayList<>();
		for (Long tem : temlist) {
			for (DynamicObject org : orglist) {
				DynamicObject distribute = BusinessDataServiceHelper.newDynamicObject("bcm_distributionentity");
				if (kd.bos.dataentity.utils.StringUtils.isEmpty(org.getString("pid").trim())) {
					// 分配组织
					DynamicObject nowOrg = orgs.get(org.getLong("oid"));
					// 副本组织，则取父原组织
					if (nowOrg.get(COPY_FROM) != null) {
						distribute.set(ENTITY, nowOrg.getDynamicObject(COPY_FROM).get("id"));
					} else {
						distribute.set(ENTITY, org.get("oid"));
					}
				} else {
					// 自定义维ID
					distribute.set(DEFINED_PROPERTY, org.get("pid"));
					// 自定义明细组ID
					distribute.set(DEFINED_PROPERTY_VALUE, org.get("oid"));
				}
				// 成员范围
				distribute.set(MEM_RANGE_COMBO, org.get(RANGE_VALUE));
				distribute.set(TEMPLATE, tem);
				// 模型
				distribute.set(MODEL, modelid);
				
				// 组织名称
				distribute.set(TEXT_NAME, org.get(ENTITY));
				// 生效范围
				distribute.set(EFFECTWAY,org.get("org_effectway"));
				dlist.add(distribute);
			}
		}
		return dlist;
	}
	/**
	 * 打开组织成员选择界面
	 */
	private void showSelectOrgView() {
		
		// The modal member picker returns its rows through closedCallBack under the selectmember
		// id.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_mulmemberf7base_dis");
		formShowParameter.setCustomParam("dimension", "1"); // 设置弹出的模型下的组织
		formShowParameter.setCustomParam("isFilterRateScheme", Boolean.TRUE);// 增加标识，说明需要过滤
		formShowParameter.setCaption(ResManager.loadKDString("成员选择 - 组织", "DistributionPlugin_15",FI_BCM_FORMPLUGIN, new Object[0]));
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		
		CloseCallBack closeCallBack = new CloseCallBack(this, "selectmember");
		formShowParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(formShowParameter);
	}

	/* 新建数据后初始化模板树和列表过滤 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// The model id is cached as a string, and later requests read it back from there.
		super.afterCreateNewData(e);
		long modelid = this.getModelId();
		this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelid));
		// For model 0 the tree is left unbuilt, but the list filter below is still set.
		if (modelid != 0) {
			// 1 更新模板分配的组织
			TemplateDistributionOrgUtil.updateOldDistribuition(modelid);

			//2 初始化树
			this.setTempalteDate2View(modelid);

		}
		// The fixed model filter is set on the list, and the listener adds the selection filter on
		// each refresh.
		FilterParameter fp = new FilterParameter();
		QFilter filter = new QFilter(MODEL, "=", modelid);
		fp.setFilter(filter);
		BillList billList = (BillList) this.getControl(BILL_LIST_AP);
		billList.setFilterParameter(fp);
		billList.addSetFilterListener(this.setFilterListener);
	}

	/*
	 * 填充模版分类树及树节点，并勾选传入的模板。
	 * 
	 */
	private void setTempalteDate2View(long modelid) {

		// Builds the template tree from catalogs and the one-template-per-group list. The root is
		// serialized into the page cache before the nodes are expanded.
		TreeNode rootview = null;

		// 1 获取模版目录和模版
		DynamicObjectCollection temlist = this.getTemplateColls(modelid);
		rootview = ReportListUtil.getTemplateTree(this.mergeTemplatecatalogList(modelid), temlist,new ArrayList<>(), "0", new TreeNode());

		getPageCache().put(ROOT_NODE, ObjectSerialUtil.toByteSerialized(rootview));

		TreeView tree = this.getControl(temCatalog_treeID);
		// 展开所有树节点
		BCMTreeUtils.spreadAllNode(rootview);

		// 2 默认勾选
		List<String> rows = (List<String>) this.getView().getFormShowParameter().getCustomParam("rows");
		List<String> orgIds = new ArrayList<String>();

		// 设置选择树上节点
		List<TreeNode> selNodes = new ArrayList<TreeNode>();
		for (DynamicObject dd : temlist) {
			if (rows != null && rows.contains(dd.getString("number"))) {
				TreeNode node = rootview.getTreeNode(dd.getString("id"), 10);
				selNodes.add(node);
			}
		}
		tree.addNode(rootview);
		// 设置选择树上节点
		if (selNodes != null && !selNodes.isEmpty()) {
			tree.checkNodes(selNodes);
			// 记录列表的模板id缓存
			this.getPageCache().put(TEMPLATELIST_TEMPLATE_IDS, SerializationUtils.toJsonString(selNodes.stream()
					.map(selNode -> selNode.getId()).collect(Collectors.toList())));
			this.getPageCache().put(TEMPLATE_IDS, SerializationUtils.toJsonString(selNodes.stream()
					.map(selNode -> selNode.getId()).collect(Collectors.toList())));
		}
		// orgids is written here as an empty list on every tree build, so the skip lists read
		// elsewhere start empty.
		this.getPageCache().put(ORG_IDS, SerializationUtils.toJsonString(orgIds));
		this.getView().updateView(temCatalog_treeID);
	}

	/**
	 * Queries the model's common-type templates, limited to the opener's tpks ids when that
	 * parameter exists. Results are sorted by sequence, then number and version number ascending,
	 * and only the first row of each template group is kept.
	 */
	private DynamicObjectCollection getTemplateColls(long modelid) {

		// 目标过滤器
		QFilter filter = new QFilter(MODEL, "=", modelid);
		// 通用模板类型
		filter.and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
		Object pks = this.getView().getFormShowParameter().getCustomParam("tpks");
		if (null != pks) {
			QFilter filter1 = new QFilter("id", "in", pks);
			filter.and(filter1);
		}
		QFilter[] filters = new QFilter[] { filter };

		String selectFields = "id,name,templatecatalog,number,group";
		DynamicObjectCollection queryResult = QueryServiceHelper.query("bcm_templateentity", selectFields, filters,"sequence,number asc,versionnumber asc");

		// 同一模板组只保留第一个模板
		DynamicObjectCollection result = new DynamicObjectCollection();
		Set<Long> groupIds = Sets.newHashSet();
		queryResult.forEach(c -> {
			Long groupId = c.getLong(GROUP);
			if (groupIds.add(groupId)) {
				result.add(c);
			}
		});
		return result;

	}

	/*
	 * 模板分类合并成集合，跳过没有长编码的根目录
	 */
	private List<Map<String, String>> mergeTemplatecatalogList(long modelid) {
		// Turns catalogs into id, name and parentid maps for the tree builder, leaving out
		// top-level catalogs (parent "0") whose long number is empty.
		DynamicObjectCollection doc = getTemplatecatalogList();
		List<Map<String, String>> clist = new ArrayList<>();
		for (DynamicObject dd : doc) {
			// 跳过没有长编码的根目录
			if ("0".equals(dd.getString("parent"))
					&& (dd.getString("longnumber") == null || "".equals(dd.getString("longnumber")))) {
				continue;
			}
			Map<String, String> map = new HashMap<>();
			map.put("id", dd.getString("id"));
			map.put("name", dd.getString("name"));
			map.put("parentid", dd.getString("parent"));
			clist.add(map);
		}
		return clist;
	}

	// 按长编码排序查询模板目录
	private DynamicObjectCollection getTemplatecatalogList() {
		// Catalogs of the current model that pass the catalog-type filter, ordered by long number.
		// The same list also serves to remove catalog ids from a tree selection.
		QFilter filter = new QFilter(MODEL, "=", this.getModelId());
		QFilter[] filters = new QFilter[] { filter,TemplateCatalogTypeEnum.getTemplateCalcogFilter() };
		String selectFields = "id,parent,name,longnumber,number";
		String orderBys = "longnumber";
		return QueryServiceHelper.query("bcm_templatecatalog", selectFields, filters, orderBys);
	}

	// 当前选择视图变化监听
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// A view change sets the flag that swapColOrder reads, then refreshes the list so the
		// columns are rebuilt in the new order.
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		switch (key) {
		case VIEW_COMBO://视点下拉框
			this.getPageCache().put("viewcombo_change", "true");
			refreshBillList();
			break;
		}
	}

	/**
	 * 向组织分配列表添加已选择组织
	 */
	private void selectOrgMember(DynamicObjectCollection olddoc, DynamicObjectCollection newdoc) {
		
		// The picker rows are read by position: 3 is the display name, 4 the member id, 5 the
		// range and 6 the pid. A picked row is skipped when an existing row has the same member id
		// and range.
		IDataModel model = this.getModel();
		boolean isexist = false;
		Set<Integer> list = new HashSet<>(16);
		EntryGrid eg = (EntryGrid) this.getControl(selectOrg_entityID);
		int[] rows = eg.getSelectRows();// 获取分配组织已选的行
		for (DynamicObject newone : newdoc) {
			isexist = false;// 重置标记
			for (DynamicObject oldone : olddoc) {
				if (newone.get(4).equals(oldone.get("oid")) && newone.get(5).equals(oldone.get(RANGE_VALUE))) {// 组织和范围都相同
					isexist = true;
					break;
				}
			}
			if (!isexist) {
				int index = model.createNewEntryRow(selectOrg_entityID);
				
				model.setValue(ENTITY, newone.get(3), index); // 设置组织
				model.setValue(RANGE_VALUE, newone.get(5), index); // 设置范围
				model.setValue("oid", newone.get(4), index); // 设置组织id
				model.setValue("pid", newone.get(6), index); // 设置组织pid
				list.add(index);
			}
		}
		// The new row indexes are merged with the previous grid selection through a set, so
		// duplicates collapse and the order is not fixed.
		for (int t : rows) {
			list.add(t);
		}
		if (list.isEmpty()) {
			return;
		}
		rows = new int[list.size()];
		int index = 0;
		for (Integer row : list) {
			rows[index++] = row;
		}
		// The first index taken from the set becomes the focused row.
		eg.selectRows(rows, rows[0]);
	}

	/**
	 * 删除选择的分配组织
	 */
	private void deleteOrgMember() {

		// Deleting the selected grid rows also narrows the list, because the list filter reads the
		// remaining selection.
		EntryGrid eg = (EntryGrid) this.getControl(selectOrg_entityID);
		int[] row = eg.getEntryState().getSelectedRows();
		if (row.length < 1) {
			getView().showTipNotification(
					ResManager.loadKDString("请先选择操作数据行。", "DistributionPlugin_16", FI_BCM_FORMPLUGIN, new Object[0]));
			return;
		}
		
		this.getModel().deleteEntryRows(selectOrg_entityID, row);
	
		refreshBillList();
	}

	// 当弹出窗显示完毕并关闭后，触发该事件做相应处理
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// The grid contents are read before the switch; only the selectmember branch uses them.
		super.closedCallBack(e);
		String actionId = e.getActionId();
		// 获取分配界面组织已有的信息
		DynamicObjectCollection olddoc = this.getModel().getEntryEntity(selectOrg_entityID);
		switch (actionId) {
		case "selectmember": // 选择成员
			if (e.getReturnData() != null) {
				@SuppressWarnings("unchecked")
				DynamicObjectCollection newdoc = (DynamicObjectCollection) e.getReturnData();
				this.selectOrgMember(olddoc, newdoc);
				refreshBillList();
			}
			break;
		case "bcm_distributionentity_IMPT_S":
			// 导入后重新勾选导入前选择的模板树节点
			if (this.getPageCache().get("isImport") == null) {
				break;
			}
			String beforeImportIds = this.getPageCache().get(BEFORE_IMPORT_TEMPLATE_IDS);
			TreeView tree = this.getControl(temCatalog_treeID);
			String rootNodeCache = this.getPageCache().get(ROOT_NODE);
			if (beforeImportIds != null && rootNodeCache!= null ) {
				List<String> nodeIds = (List<String>) SerializationUtils.fromJsonString(beforeImportIds, List.class);
				if (!nodeIds.isEmpty()) {
					TreeNode root = (TreeNode) ObjectSerialUtil.deSerializedBytes(rootNodeCache);
					List<TreeNode> selNodes = new ArrayList<>();
					for (String nodeId : nodeIds) {
						TreeNode node = root.getTreeNode(nodeId, 10);
						if (node != null)
							selNodes.add(node);
					}
					if (!selNodes.isEmpty()) {
						tree.checkNodes(selNodes);
						// 记录列表的模板id缓存
						this.getPageCache().put(TEMPLATELIST_TEMPLATE_IDS, SerializationUtils.toJsonString(nodeIds));
					}
				}
			}
			EntryGrid orgEg = (EntryGrid) this.getControl(selectOrg_entityID);
			// The organization selection is cleared after an import, so the list filter shows the
			// restored templates without an organization restriction.
			orgEg.clearEntryState();

			refreshBillList();
			this.getPageCache().remove("isImport");
			break;

		}

	}
	
	/**
	 * 递归收集root下的所有子孙节点并存入集合中。
	 * 
	 * @param root
	 * @param treeNodes
	 */
	private List<TreeNode> getAllTreeNodes(TreeNode root,List<TreeNode> treeNodes) {
		// Appends all descendants of root to treeNodes, each node's children before their own
		// children. For example, root → A(A1), B gives [A, B, A1]. The same list object is
		// returned, and a null root leaves it unchanged.
		if (root==null) {
			return treeNodes;
		}
		List<TreeNode> children = root.getChildren();
		if (children==null || children.isEmpty()) {
			return treeNodes;
		}
		treeNodes.addAll(children);
		for (TreeNode child : children) {
			
			if (child.getChildren()==null || child.getChildren().isEmpty()) {
				continue;
			} else {
				getAllTreeNodes(child,treeNodes);
			}
		}
		return treeNodes;
	}
	

	/**
	 * 消息窗口回调
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		// Runs the revocation after the user confirms: the selected records are widened to
		// matching records on sibling template versions, then deleted with their page-selection
		// rows.
		super.confirmCallBack(e);
		String callBackId = e.getCallBackId();
		switch (callBackId) {
		case "delete_comfirm":// 请确认是否反分配
			if (MessageBoxResult.Yes == e.getResult()) {
				
				BillList billlist = (BillList) this.getControl(BILL_LIST_AP);
				// 提取所有选中的记录主键
				ListSelectedRowCollection listrows = billlist.getSelectedRows();
				String selectFields = "id,template,template.number,template.name,entity,memrangdecombo,definedpropertyvalue,definedpropertyvalue.id,definedpropertyvalue.number";
				Object[] rows = listrows.getPrimaryKeyValues();
				QFilter filter = new QFilter("id", "in", rows);
				DynamicObjectCollection doc = QueryServiceHelper.query("bcm_distributionentity", selectFields,
						new QFilter[] { filter });
				
				doc = findAllVersionNeedDelete(doc);
				List<Long> idlist = new ArrayList<>(); // 删除表记录的id合集
				//要判断来源模板（模板编码-模板名称）
				HashMap<String, String> numberNameMap = new HashMap<>(doc.size());
				Set<Long> removeTempidList = new HashSet<>(); //补偿任务需清理模板id
				//要清理的页面选择实际
				QFilter removeacct = null;

				List<String> temids = new ArrayList<>();
				// 获取缓存中需跳过的模板id
				String oo = this.getPageCache().get(ORG_IDS);
				// Template ids under orgids are compared as strings, because tid.toString() is
				// matched against the list taken from the JSON.
				if (!kd.bos.dataentity.utils.StringUtils.isEmpty(oo)) {
					temids = SerializationUtils.fromJsonString(oo, List.class);
				}
				String orgmsg = "";
				for (DynamicObject d : doc) { 

					Long tid = d.getLong(TEMPLATE);
					// 如果是隐藏维度的模板不要重复提示，1次就可以了
					if (temids.contains(tid.toString())) {
						if (kd.bos.dataentity.utils.StringUtils.isEmpty(orgmsg)) {	
							orgmsg = String.format(
								ResManager.loadKDString("已跳过%s在隐藏维的报表模板。","DistributionPlugin_17",FI_BCM_FORMPLUGIN, new Object[0]),
													getEntityName().getString("name"));
						}
						continue;
					}
					Long oid = d.getLong(ENTITY);
					
					// Member ids covered by the record's range: for a record without an entity
					// they come from the custom property value, and only when its id and number
					// are present. Otherwise they come from the organization. These ids scope the
					// page-selection cleanup.
					Set<Long> oids = new HashSet<>();// 用来存放查询到的成员id
					if (0L == oid) {
						if (d.getLong(DEFINED_PROPERTY_VALUE + ".id") != 0L
								&& d.getString(DEFINED_PROPERTY_VALUE + ".number") != null) {
							// 移除分配记录的范围成员
							oids = QueryMemberDetailsHelper.getMemberIdsByDefinedRange("bcm_entitymembertree",
									d.getLong(DEFINED_PROPERTY_VALUE + ".id"), d.getString(DEFINED_PROPERTY_VALUE + ".number"),
									d.getInt(MEM_RANGE_COMBO), this.getPageCache().get("KEY_MODEL_ID"),
									DetailTypeEnum.TEMPLATEDIS);
						}
					} else {
						// 移除分配记录的范围成员
						oids = QueryMemberDetailsHelper.queryMemberIdsByRange("bcm_entitymembertree", oid,
								d.getInt(MEM_RANGE_COMBO), this.getPageCache().get("KEY_MODEL_ID"), DetailTypeEnum.TEMPLATEDIS);
					}
					idlist.add(d.getLong("id"));

					String templateName =  d.getString("template.name");
					String templateNumber =  d.getString("template.number");
					numberNameMap.put(templateNumber, templateName);
					removeTempidList.add(tid);
					// Every record added to idlist also adds a (template, member set) condition,
					// so removeacct is never null when the delete below runs.
					if(removeacct == null) {
						removeacct = new QFilter("template","=",tid).and("org","in",oids);
					} else 
						removeacct.or(new QFilter("template","=",tid).and("org","in",oids));	
										
				}			
				if (!idlist.isEmpty()) {
					// Deleting records, refreshing task status, cleaning page selections and
					// writing the success log share one transaction. On any throwable a failure
					// log is written per template, the transaction is rolled back and the
					// exception is rethrown.
					TXHandle tx = TX.required("bcm_actionDelete");
					try {
						BusinessDataServiceHelper.delete(
								EntityMetadataCache.getDataEntityType("bcm_distributionentity"), idlist.toArray());
						Long[] removeTempArray = new Long[removeTempidList.size()];
						MyTaskStatusHelper.refreshTaskStatusRecord4TempleteID(removeTempidList.toArray(removeTempArray));
						deletePageSelcetRecord(removeacct);
						backSendOpLog(numberNameMap, getOperationStstusSuccess());
					} catch (KDBizException e1) {
						backSendOpLog(numberNameMap, getOperationStstusFail());
						tx.markRollback();
						throw e1;
					} catch (Throwable e1) {
						backSendOpLog(numberNameMap, getOperationStstusFail());
						tx.markRollback();
						throw e1;
					}finally {
						tx.close();
					}

				}
				//清除对应模型的模板分配缓存
				
				AppCacheServiceHelper.removeTemplateDispenseCache(MemberReader.findModelNumberById(this.getPageCache().get("KEY_MODEL_ID")));
				refreshBillList();
				if (kd.bos.dataentity.utils.StringUtils.isEmpty(orgmsg)) {
					//反分配完成。
					getView().showSuccessNotification(ResManager.loadKDString("反分配完成。","DistributionPlugin_19",FI_BCM_FORMPLUGIN, new Object[0]));	
				} else {
					//反分配完成，%s。
					getView().showSuccessNotification(String.format(ResManager.loadKDString("反分配完成，%s。","DistributionPlugin_18",FI_BCM_FORMPLUGIN, new Object[0]),orgmsg));	
				}
			}
			break;
		}
	}

	/**
	 * Writes one revocation log entry per distinct template number.
	 */
	private void backSendOpLog(HashMap<String, String> numberNameMap, String status) {
		// 操作记录：反分配xxx模板成功
		for (Map.Entry<String, String> numberName : numberNameMap.entrySet()) {
			writeOperationLog(getOperationBackSend(), numberName.getKey(), numberName.getValue(), status);
		}
	}

	/**
	 * 根据模板组查询其余通用版本的模板，将这些模板上与待删除记录相同组织、范围的分配记录加入反分配行.
	 * 
	 * @param doc 待反分配的记录
	 * @return
	 */
	private DynamicObjectCollection findAllVersionNeedDelete(DynamicObjectCollection doc) {
		
		// Adds, to the same collection that is returned, the records of other common-type
		// templates in the same group that share an entity, range and property value with a
		// selected record. The key joins the three numbers with no separator; for example, entity
		// 12, range 10 and value 0 give "12100".
		Set<Long> templateIds = Sets.newHashSet();
		Multimap<Long, String> id2CommonInfo = ArrayListMultimap.create();
		doc.forEach(d -> {
			long templateId = d.getLong("template");
			templateIds.add(templateId);
			StringBuilder sBuild = new StringBuilder();
			sBuild.append(d.getLong(ENTITY));
			sBuild.append(d.getLong(MEM_RANGE_COMBO));
			sBuild.append(d.getLong(DEFINED_PROPERTY_VALUE));
			id2CommonInfo.put(templateId, sBuild.toString());
		});
		
		Map<Long, Long> group2Id = Maps.newHashMap();
		
		try(DataSet queryDataSet = QueryServiceHelper.queryDataSet(
				"kd.fi.bcm.formplugin.template.DistributionPlugin.findAllVersionNeedDelete(DynamicObjectCollection)",
				"bcm_templateentity", "id, group", new QFilter("id","in", templateIds).toArray(), null)) {
			queryDataSet.forEach(q -> {
				Long groupId = q.getLong("group");
				Long id = q.getLong("id");
				group2Id.put(groupId,id);
			});
		}
		
		// Maps every common-type template of the selected groups to the selected template of its
		// group; when two selected templates share a group, the one read last wins.
		Map<Long, Long> tpl2Origin = Maps.newHashMap();
		
		QFilter templateTypeFilter = new QFilter("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
		QFilter groupFilter = new QFilter("group","in",group2Id.keySet());
		
		try(DataSet templateDs = QueryServiceHelper.queryDataSet(
				"kd.fi.bcm.formplugin.template.DistributionPlugin.findAllVersionNeedDelete(DynamicObjectCollection)",
				"bcm_templateentity", "id, group", new QFilter[] { templateTypeFilter, groupFilter }, null)) {
			templateDs.forEach(ds -> {
				Long groupId = ds.getLong("group");
				
				tpl2Origin.put(ds.getLong("id"), group2Id.get(groupId));
            });
		}
	
		DynamicObjectCollection distributeRecord = QueryServiceHelper.query(
				"bcm_distributionentity",
				"id,template,template.number,template.name,entity,memrangdecombo,definedpropertyvalue,definedpropertyvalue.id,definedpropertyvalue.number", 
				new QFilter("template", "in", tpl2Origin.keySet()).toArray(), null);
		
		
		distributeRecord.forEach(d -> {
			Long templateId = d.getLong("template");
			
			StringBuilder sBuild = new StringBuilder();
			
			sBuild.append(d.getLong(ENTITY));
			sBuild.append(d.getLong(MEM_RANGE_COMBO));
			sBuild.append(d.getLong(DEFINED_PROPERTY_VALUE));
			
			// A stored record is added when its key appears among the keys recorded for the origin
			// template of its group.
			if(id2CommonInfo.get(tpl2Origin.get(templateId)).contains(sBuild.toString())) {
				doc.add(d);
			}
		});
		
		return doc;
	}
	
	/**
	 * 清理页面选择记录 bcm_pageselect
	 * 
	 * @param filter 模板与其分配范围内组织的配对条件
	 */
	private void deletePageSelcetRecord(QFilter filter) {
		// Deletes the bcm_pageselect rows matching the filter, using the entity type of the first
		// loaded row, and does nothing when none match.
		DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_pageselect", "id", filter.toArray());
		if (dys.length > 0) {
			final Object[] nowrows = new Object[dys.length];
			for (int i = 0; i < dys.length; i++) {
				nowrows[i] = dys[i].getLong("id");
			}
			BusinessDataServiceHelper.delete(dys[0].getDataEntityType(), nowrows);
		}
	}

}
