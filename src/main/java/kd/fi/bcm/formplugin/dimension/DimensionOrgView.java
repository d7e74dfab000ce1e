/*
 * Shows entity members as a tree grid that loads children on demand, and internal-company members
 * as a list grouped by a left tree. Both views are filtered by scenario, year and period, and
 * outside RPT also by a consolidation scheme picked in F7 fields. The dimension chosen in the
 * dimension tree is kept in the page cache under selectedDimId and selectedDiSign. That choice
 * decides which area is visible and whether buildTreeByCslschemeId or buildIcDimEffMembers runs.
 * Org rows are queried from bcm_entitymembertree, narrowed to members with a matching effective
 * change record, and raised one level before they enter the grid. Search, export and the hyperlink
 * handlers read the same page cache keys and filter fields, so those keys and fields must hold
 * values first.
 */
package kd.fi.bcm.formplugin.dimension;

import com.alibaba.fastjson.JSON;
import com.google.common.cache.Cache;
import com.google.common.collect.Sets;

import java.io.IOException;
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

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.export.strategy.DimOrgViewExportStrategy;
import kd.fi.bcm.business.export.strategy.DimOrgViewLevelExportStrategy;
import kd.fi.bcm.business.export.strategy.ExportExecuteStrategyContext;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.entity.EntityBizRecord;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CslSchemeEnum;
import kd.fi.bcm.common.enums.DimShowPropertyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.dimension.search.DimensionMemberSearch;
import kd.fi.bcm.formplugin.dimension.search.helper.SearchCacheManager;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.dimension.util.TreeEntryNewUtil;
import kd.fi.bcm.formplugin.dimension.util.VirtualLoadingUtil;
import kd.fi.bcm.formplugin.tree.dimension.ICEntityTreeBuilder;

/**
 * 查看-维度-组织视图
 */
public class DimensionOrgView extends AbstractBaseListPlugin implements TreeNodeQueryListener {
	/**
	 * Entry key of the tree grid. Row reads, inserts, deletes and view refreshes for org members
	 * all go through this entry.
	 */
	private static final String tree_entryentity = "treeentryentity";
	private static final String treeview_ap = "treeviewap";
	private static final String FLEX_PANEL_AP5 = "flexpanelap5";
	private static final String FLEX_PANEL_AP2 = "flexpanelap2";
	private static final String SPLIT_CONTAINER_AP_IC = "splitcontainerapic";
	private static final String BILLLISTAP = "billlistap";
	/**
	 * Page cache key for the id of the focused node in the internal-company group tree. getFilters
	 * reads it to scope the list, and buildLeftTree keeps it while that node still exists.
	 */
	private static final String SELECTED_IC_GROUP = "selectedIcGroup";
	private static final String TREE_LEFT="treeleft";

	/**
	 * Page cache key for the id of the dimension chosen in the dimension tree. Export parses it as
	 * a long, so it must be set first; initDimensionTree sets it during setup.
	 */
	protected static final String SELECTED_DIM_ID = "selectedDimId";
	/**
	 * Page cache key for the member entity name of the chosen dimension. The value
	 * "bcm_icmembertree" sends refresh and export to the internal-company list; any other value
	 * sends them to the org tree grid.
	 */
	protected static final String SELECTED_DIM_SIGN = "selectedDiSign";
	private static final String SCENARIO_F7 = "scenario";
	private static final String CSLSCHEME_F7 = "cslscheme";
	private static final String YEAR_F7 = "year";
	private static final String PERIOD_F7 = "period";
	/**
	 * Year, period and scenario are set up as leaf-only single-member F7 fields and are refreshed
	 * together after new data is created. The scheme field is handled on its own.
	 */
	private static final List<String> dimKeys = Arrays.asList(new String[]{YEAR_F7, PERIOD_F7, SCENARIO_F7});
	@Override
	public void initialize() {
		super.initialize();
		// Copies the model id from the show parameter into the page cache, because the search and
		// initDimensionTree read it from the cache.
		this.getPageCache().put("KEY_MODEL_ID", (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		Map<String, SingleF7TypeEnum> map = new HashMap<>();
		// Maps each of the three fields to SingleF7TypeEnum.LEAF before initSingleMemberF7 sets
		// them up.
		asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
		initSingleMemberF7(map);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners("toolbarap");
		addClickListeners("searchbefore", "searchnext");

		TreeEntryGrid treeEntry = getControl(tree_entryentity);
		// 超链接
		treeEntry.addHyperClickListener(new HyperLinkClickListener() {
			@Override
			public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
				// Only clicks on the number column open a member form. The row's id is read from
				// the grid, and a row whose id is 0 opens nothing.
				if ("number".equals(hyperLinkClickEvent.getFieldName())) {
					long selectOrgId = DimensionOrgView.this.getModel()
							.getEntryRowEntity(DimensionOrgView.tree_entryentity, hyperLinkClickEvent.getRowIndex()).getLong("id");
					if (selectOrgId != 0) {
						openBaseDataInfo(selectOrgId, false);
					}
				}
			}
		});
		// 树表子节点树
		treeEntry.addCellClickListener(evt -> {
			// Cell clicks go to the same loader as node expansion, so the clicked row's children
			// are queried and inserted when the click happens.
			queryTreeNodeChildren(evt);
		});
		Search sl = getControl("searchap");
		sl.addEnterListener(evet -> {
			// The focused member id and row index are read before searching so the search start
			// position can be stored. With no focused member the search does nothing.
			Object selectPk = treeEntry.getView().getModel().getValue("memberid");
			int selectRow = treeEntry.getModel().getEntryCurrentRowIndex(tree_entryentity);
			if (selectPk==null) {
				return;
			}

			DynamicObject dyCslScheme = (DynamicObject) this.getModel().getValue(CSLSCHEME_F7);
			DynamicObject dyYear = (DynamicObject) this.getModel().getValue(YEAR_F7);
			DynamicObject dyPeriod = (DynamicObject) this.getModel().getValue(PERIOD_F7);
			DynamicObject dyScene = (DynamicObject) this.getModel().getValue(SCENARIO_F7);

			//搜索缓存清除是在选择时间和视图的时候，所以当未选择视图和时间等条件可能存在缓存没被清除，所以加了以下判断
			if ((!isRPT() && dyCslScheme == null) || dyYear == null || dyPeriod == null || dyScene == null) {
				this.getView().showTipNotification(this.getMsgByApi());
				return;
			}

			if (StringUtils.isNotEmpty(evet.getText())) {
				// The whole enter event is serialized as the search content. The raw text is kept
				// apart because the search cache key is built from it.
				String searchContent = JSON.toJSONString(evet);
				this.getPageCache().put("search", searchContent);
				this.getPageCache().put("searchText", evet.getText());
				//记录上次定位信息
				this.getPageCache().put("lastsearch", selectPk.toString());
				this.getPageCache().put("lastselect", selectRow+"");
				// Clearing the current index makes a new search text start from the beginning. The
				// value 1 passed next means a forward search.
				SearchCacheManager.clearCurrentIndexCache(this.getPageCache());
				dimensionMemberSearchAndUpdateShowView(searchContent,1);
			}
		});
		// 视图F7过滤
		BasedataEdit scheme = this.getControl(CSLSCHEME_F7);
		// Registers this plugin so that beforeF7Select below can narrow the scheme list.
		scheme.addBeforeF7SelectListener(this);

		// 维度树
		TreeView tree = this.getView().getControl(treeview_ap);
		tree.addTreeNodeClickListener(new TreeNodeClickListener() {

			@Override
			public void treeNodeClick(TreeNodeEvent evt) {
				dimTreeNodeClick(tree);
			}
		});
		// 内部单元清单列表
		BillList billList = this.getControl(BILLLISTAP);
		// 内部单元清单列表超链接
		billList.addHyperClickListener(new HyperLinkClickListener() {
			@Override
			public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
				if ("number".equals(hyperLinkClickEvent.getFieldName())) {
					Long icId = (Long) ((BillListHyperLinkClickEvent) hyperLinkClickEvent).getCurrentRow().getPrimaryKeyValue();
					if (icId != null && icId > 0) {
						openBaseDataInfo(icId, true);
					}
				}
			}
		});
		// 内部单元清单列表根据左树过滤
		billList.addSetFilterListener(event -> {
			// The list filter is rebuilt on each refresh from the focused group in
			// selectedIcGroup. Rows are sorted by level, then dseq.
			event.getQFilters().add(getFilters());
			event.setOrderBy("level, dseq");
		});
		// 内部单元分组
		TreeView icTree = getView().getControl(TREE_LEFT);
		icTree.addTreeNodeClickListener(new TreeNodeClickListener() {

			@Override
			public void treeNodeClick(TreeNodeEvent evt) {
				// 点击内部单元分组时刷新右侧列表。
				nodeClick(icTree);
			}
		});

	}
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent){
		super.beforeF7Select(beforeF7SelectEvent);
		// Only the scheme field is narrowed: schemes of this model with nodetype '1', leaving out
		// the default-rate scheme's number.
		if(((BasedataEdit)beforeF7SelectEvent.getSource()).getKey().equals(CSLSCHEME_F7)){
			ListShowParameter showParameter= (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
			QFilter filter=new QFilter("model",QCP.equals,this.getModelId()).and("nodetype",QCP.equals,'1').and("number",QCP.not_equals, CslSchemeEnum.DefaultRate.getNumber());
			showParameter.getListFilterParameter().setFilter(filter);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if ("searchbefore".equals(key) || "searchnext".equals(key)) {
			// Previous and next need an earlier search, and only the search box's enter handler
			// writes the "search" key.
			if (StringUtils.isEmpty(getPageCache().get("search"))) {
				this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
				return;
			}
			if ("searchbefore".equals(key)) {
				//获得上次查找的值
				String text=this.getPageCache().get("search");
				// A backward step passes -1 and keeps lastsearch and lastselect unchanged.
				dimensionMemberSearchAndUpdateShowView(text,-1);
			} else {
				TreeEntryGrid treeEntry = this.getControl(tree_entryentity);
				Object selectPk = treeEntry.getView().getModel().getValue("memberid");
				int selectRow = treeEntry.getModel().getEntryCurrentRowIndex(tree_entryentity);
				String text=this.getPageCache().get("search");
				if(StringUtils.isNotEmpty(text)){
					//记录上次定位信息
					this.getPageCache().put("lastsearch",selectPk.toString());
					this.getPageCache().put("lastselect",selectRow+"");
					dimensionMemberSearchAndUpdateShowView(text,1);
				}
			}
		}

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		// Year, period and scenario are refreshed before the scheme default is set. The model id
		// is then written to the model field and to the page cache key "model".
		refreshBillByUserSelect(new ArrayList<String>(dimKeys),false);
		initCslschemeValue(modelId, false);
		this.getModel().setValue("model", modelId);
		this.getPageCache().put("model", modelId);
		// 初始化变更类型
		DimensionUtil.initBizChangeType(this.getModelId(), this.getControl("bizchangetype"));
		// 初始化维度树
		initDimensionTree();
		// 隐藏内部单元区域
		this.getView().setVisible(Boolean.FALSE, new String[] { SPLIT_CONTAINER_AP_IC });
		this.getView().setVisible(Boolean.TRUE, new String[] { FLEX_PANEL_AP5,CSLSCHEME_F7 });
		// 初始化单据头默认选中组织维度
		buildTreeByCslschemeId();

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName().toLowerCase(Locale.ENGLISH);
		// Only the first change set entry is read, and the listened fields are base data, so both
		// values are DynamicObjects. Picking a value with the same primary key returns at once
		// without a rebuild.
		DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
		DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
		if (newValue != null && oldValue != null && newValue.getPkValue().equals(oldValue.getPkValue())) {
			return;
		}
		switch (key) {
		case SCENARIO_F7:
		case YEAR_F7:
		case PERIOD_F7:
		case CSLSCHEME_F7:
			// propertyChangedDimUse decides whether the change goes on. A false result leaves the
			// current tree or list as it is.
			Boolean isSureReturn = propertyChangedDimUse(key, newValue,false,false);
			if (!isSureReturn) {
				return;
			}

			// 根据条件生成树
			String entityName = this.getPageCache().get(SELECTED_DIM_SIGN);
			// The rebuild follows the dimension last chosen in the dimension tree: the
			// internal-company group tree or the org grid.
			if ("bcm_icmembertree".equals(entityName)) {
				// 内部单元刷新

				buildIcDimEffMembers();
			} else {
				buildTreeByCslschemeId();
			}
			break;
		}
	}

	private void buildTreeByCslschemeId() {
		DynamicObject dyCslScheme = (DynamicObject) this.getModel().getValue(CSLSCHEME_F7);
		DynamicObject dyYear = (DynamicObject) this.getModel().getValue(YEAR_F7);
		DynamicObject dyPeriod = (DynamicObject) this.getModel().getValue(PERIOD_F7);
		DynamicObject dyScene = (DynamicObject) this.getModel().getValue(SCENARIO_F7);
		if (!isRPT() && dyCslScheme == null || dyYear == null || dyPeriod == null || dyScene == null) {
			return;
		}
		TreeEntryGrid treeEntry = this.getControl(tree_entryentity);
		// Rows are cleared only after the guard passes, so an incomplete filter keeps the rows
		// already shown.
		this.getModel().deleteEntryData(DimensionOrgView.tree_entryentity);

		final long modelId = this.getModelId();
		QFBuilder qf = new QFBuilder("model", "=", modelId);
		// In RPT the query takes members of the RPT default scheme plus the member numbered as the
		// entity dimension, at levels 1 to 3. Otherwise it takes the chosen scheme's members at
		// levels 2 to 3. Deeper rows arrive later through queryTreeNodeChildren.
		if (isRPT()) {
			qf.and(new QFilter("cslscheme", "=", CslSchemeServiceHelper.getRptDefaultSchemeId(modelId)).or("number", "=", DimTypesEnum.ENTITY.getNumber()));
			qf.and("level", "in", Arrays.asList(1, 2, 3));
		} else {
			qf.and("cslscheme", "=", dyCslScheme.getLong("id"));
			qf.and("level", "in", Arrays.asList(2, 3));
		}
		String selectColumn = getSelector();
		DynamicObjectCollection members = QueryServiceHelper.query("bcm_entitymembertree", selectColumn, qf.toArray(), "level, dseq");

		if (members.size() == 0) {
			return;
		}
		// 过滤存在版本记录的组织
		FilterOrgStructParam param = new FilterOrgStructParam(getModelId(), dyScene.getLong("id"), dyYear.getString("number"), dyPeriod.getLong("id"));
		filterOrgsByEffecRecord(param, members);
		if (members.isEmpty()) {
			return;
		}
		// Levels are lowered by one to match the grid, so a level 2 member is shown at level 1.
		setOrgLevel(members);
		List<String> properties = getProperties();
		TreeEntryNewUtil.newTreeEntry(getModel(), members, properties);
		// 折叠所有节点
		treeEntry.setCollapse(true);
		// 展开根节点
		treeEntry.expandOne(0);
		// 选择第0行数据
		treeEntry.selectRows(0);
		getView().updateView(tree_entryentity);
		// Rows in the grid whose name is empty get the cached member name.
		setNameOfRootAndRateOrg(this.getModel().getEntryEntity(tree_entryentity));
		// The grid has been rebuilt, so stored search positions and every cached member list under
		// the orgView_memberSearch_ prefix are dropped.
		SearchCacheManager.clearDimensionMemberSearch(this.getPageCache());
		GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey("orgView_memberSearch_");

		String formId = getView().getFormShowParameter().getFormId();
		long cslId;
		if (isRPT()){
			cslId = CslSchemeServiceHelper.getRptDefaultSchemeId(modelId);
		} else {
			cslId = dyCslScheme.getLong("id");
		}
		long dimId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.ENTITY.getNumber());
		// Also drops common cache entries whose keys start with form id, model id, entity
		// dimension id and scheme id joined by underscores. For example form F, model 10,
		// dimension 20, scheme 30 gives the prefix "F_10_20_30". A scheme id of 0 leaves the last
		// part empty.
		GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey(formId+"_"+modelId+"_"+dimId+"_"+(cslId==0?"":cslId));
	}

	//select语句+版本记录字段
	private String getSelector() {
		// Besides the member columns, this selects the change record id, type and dates, and the
		// name record's dates. The name comes from namechangerds.namerds under the alias name, so
		// a row can come back with an empty name.
		return "id,number,parent,dseq,level,storageType,share,isleaf,copyfrom,aggoprt,modifytime,longnumber,model,dimension,cslscheme,creditcode,currency.name as currency,ctrlorg.name as ctrlorg,isinnerorg,bizchangerds.id,bizchangerds.changetype as bizchangetype,bizchangerds.changetype, bizchangerds.bizeffdate, bizchangerds.bizexpdate, namechangerds.namerds as name, namechangerds.nameeffdate, namechangerds.nameexpdate";
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void queryTreeNodeChildren(TreeNodeEvent evt) {
		DynamicObject dyCslScheme = (DynamicObject) this.getModel().getValue(CSLSCHEME_F7);
		DynamicObject dyYear = (DynamicObject) this.getModel().getValue(YEAR_F7);
		DynamicObject dyPeriod = (DynamicObject) this.getModel().getValue(PERIOD_F7);
		DynamicObject dyScene = (DynamicObject) this.getModel().getValue(SCENARIO_F7);
		if ((!isRPT() && dyCslScheme == null) || dyYear == null || dyPeriod == null || dyScene == null) {
			return;
		}
		final long modelId = this.getModelId();
		// The clicked row's id is the parent. The query returns that row plus its direct children
		// whose status is not "A", in level and dseq order.
		DynamicObject obj = this.getModel().getEntryRowEntity(tree_entryentity, evt.getRowKey());
		long pMemberId = obj.getLong("id");
		String storagetype = obj.getString("storageType");
		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and(new QFilter("parent", "=", pMemberId).or(new QFilter("id", "=", pMemberId)));
		qFilter.and(new QFilter("status", "!=", "A"));
		String selectColumn = getSelector();
		DynamicObjectCollection members = QueryServiceHelper.query("bcm_entitymembertree", selectColumn, qFilter.toArray(), "level, dseq");
		if (members.size() < 1) {
			return;
		}
		// 过滤存在版本记录的组织
		FilterOrgStructParam param = new FilterOrgStructParam(getModelId(), dyScene.getLong("id"), dyYear.getString("number"), dyPeriod.getLong("id"));
		filterOrgsByEffecRecord(param, members);
		if (members.size() < 1) {
			return;
		}

		setOrgLevel(members);
		List<String> properties = getProperties();
		// Inserts the returned members under the clicked row key, using the parent id and its
		// storage type.
		TreeEntryNewUtil.insertTreeEntry(this.getModel(), members, properties, evt.getRowKey(), obj.getLong("id"), storagetype, "bcm_entitymembertree");
		TreeEntryGrid treeEntry = this.getControl(tree_entryentity);
		getView().updateView(tree_entryentity, evt.getRowKey());

		// Collapses the rows right after the clicked row, one per returned member minus one. For
		// example, clicking row 4 with four members returned collapses rows 5, 6 and 7.
		collapseExpNode(evt.getRowKey() + 1, members.size() - 1, treeEntry);
		int[] selectRows = treeEntry.getSelectRows();
		// Adds the clicked row to the existing selection and focuses it. For example, a selection
		// of [0, 2] and a click on row 4 gives [0, 2, 4].
		int[] newSelectRows = new int[selectRows.length + 1];
		System.arraycopy(selectRows, 0, newSelectRows, 0, selectRows.length);
		newSelectRows[newSelectRows.length - 1] = evt.getRowKey();
		treeEntry.selectRows(newSelectRows, evt.getRowKey());
		// Records the expanded node id. The node id must parse as a long.
		VirtualLoadingUtil.cacheExpendIds(getView(), Long.parseLong(evt.getNodeId().toString()));
	}

	/**
	 * 折叠新增行
	 */
	private void collapseExpNode(int beginRow, int rowCount, TreeEntryGrid entryGrid) {
		// A count of zero collapses nothing. Otherwise the indexes run from beginRow upward, for
		// example beginRow 5 and count 3 give rows 5, 6 and 7.
		if (rowCount == 0) {
			return;
		}
		int[] allRowIndexs = new int[rowCount];
		for (int i = 0; i < rowCount; i++) {
			allRowIndexs[i] = beginRow + i;
		}
		entryGrid.collapseOne(allRowIndexs);
	}

	/**
	 * 工具栏按钮点击事件
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		// Both export buttons share one path, and the flag picks the plain or the by-level export
		// strategy.
		case "bar_export":
			exportOrgMembers(false);
			break;
		case "bar_levelexport":
			exportOrgMembers(true);
			break;
		case "bar_quit":
			this.getView().close();
			break;
		case "btn_version":
			FormShowParameter formShowParameter=new FormShowParameter();
			formShowParameter.setFormId("bcm_orgversion_compare");
			// The version compare form opens as a new tab under the current app id.
			XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), formShowParameter);
			this.getView().showForm(formShowParameter);
			break;
		default:
		}
	}

	private void exportOrgMembers(boolean isLevelExport) {
		String entityName = this.getPageCache().get(SELECTED_DIM_SIGN);
		boolean isOrg = "bcm_entitymembertree".equals(entityName);
		// 导出前提示。
		if (!isOrg && isLevelExport) {
			getView().showTipNotification(ResManager.loadKDString("仅支持组织按级次导出。", "DimensionOrgView_9", "fi-bcm-formplugin", new Object[] {}));
			return;
		}

		String msg = validate();
		if (StringUtils.isNotEmpty(msg)) {
			this.getView().showTipNotification(msg);
			return;
		}

		// importTMpl
		String entityNameImp = null;
		if (isOrg) {
			// Replacing "tree" with "imp" turns "bcm_entitymembertree" into "bcm_entitymemberimp"
			// and "bcm_icmembertree" into "bcm_icmemberimp". These names are used to find the
			// import template and are passed to the export.
			entityNameImp = "bcm_entitymembertree".replace("tree", "imp");
		} else {
			entityNameImp = "bcm_icmembertree".replace("tree", "imp");
		}
		final long modelId = this.getModelId();
		long dimId = Long.parseLong(this.getPageCache().get(SELECTED_DIM_ID));

		List<Long> selectTreeNode = new ArrayList<>(16);
		getSelectedIds(modelId, entityName, selectTreeNode);

		// 获取导入模板
		QFBuilder qb = new QFBuilder("bizobject.number", "=", entityNameImp);
		// A template matches when its business object is the imp name, its type is IMPT or empty,
		// and its number fits the dimension and, for org, the app.
		qb.add(new QFilter("templatetype", "=", "IMPT").or(new QFilter("templatetype", "is null", null)));
		String template = "";
		if (isOrg) {
			template = isRPT() ? "bcm_entitymemberimp_IMPT_RPT" : "bcm_entitymemberimp_IMPT_S";
		} else {
			template = "bcm_icmemberimp_IMPT_S";
		}
		qb.add(new QFilter("number", "=", template));
		// Only the first matching template key is used. With none, the user is told to set up the
		// template first.
		List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate", qb.toArray(), "", -1);
		if (pkIds.size() == 0) {
			getView().showTipNotification(ResManager.loadKDString("请先预制导入模板。", "DimensionDisplayList_36", "fi-bcm-formplugin", new Object[] {}));
			return;
		}
		// 导出
		String schemeId = "";
		// 组织才传，如果为CM记get分类，如果为RPT取默认
		if (isOrg) {
			// Only org export sends a scheme: CM uses the chosen scheme's id, RPT uses the default
			// scheme, and any other case sends an empty string.
			if (isCM()) {
				schemeId = ((DynamicObject) this.getValue("cslscheme")).getString("id");
				if (StringUtils.isEmpty(schemeId)) {
					getView().showTipNotification(ResManager.loadKDString("请先选择“视图”或“分类”。", "DimensionDisplayList_37", "fi-bcm-formplugin", new Object[] {}));
					return;
				}

			} else if (isRPT()) {
				schemeId = String.valueOf(CslSchemeServiceHelper.getRptDefaultSchemeId(modelId));
			}
		}
		try {
			FormView formView = (FormView) this.getView();
			String routeAppId = formView.getFormShowParameter().getServiceAppId();
			Map<String, Object> outputParams = new HashMap<>();
			outputParams.put("modelId", modelId);
			outputParams.put("dimId", dimId);
			outputParams.put("schemeId", schemeId);// 视图或分类
			DynamicObject dyYear = (DynamicObject) this.getModel().getValue(YEAR_F7);
			DynamicObject dyPeriod = (DynamicObject) this.getModel().getValue(PERIOD_F7);
			DynamicObject dyScene = (DynamicObject) this.getModel().getValue(SCENARIO_F7);
			// Empty F7 fields are sent as 0L.
			outputParams.put("sceneId", dyScene == null ? 0L : dyScene.getLong("id"));
			outputParams.put("yearId", dyYear == null ? 0L : dyYear.getLong("id"));
			outputParams.put("periodId", dyPeriod == null ? 0L : dyPeriod.getLong("id"));
			outputParams.put("selectData", selectTreeNode);
			ExportExecuteStrategyContext exportExecuteStrategyContext = new ExportExecuteStrategyContext();
			exportExecuteStrategyContext
					.setExport(isLevelExport ? new DimOrgViewLevelExportStrategy() : new DimOrgViewExportStrategy());
			// Any non-empty URL returned by the strategy is downloaded. An empty result downloads
			// nothing but still reaches the log step.
			String url = exportExecuteStrategyContext.export(routeAppId, (Long) pkIds.get(0),
					entityNameImp, entityName, outputParams);
			if (StringUtils.isNotEmpty(url)) {
				this.downloadFile(url, "bcm_dimensionmanager", "47150e89000000ac");
			}

			// write operation log
			DynamicObjectCollection datas = getModel().getEntryEntity(tree_entryentity);
			// The log entry is written only when the tree grid holds rows, with the action name
			// following the export flag.
			if (datas != null && !datas.isEmpty()) {
				OperationLogUtil.writeOperationLog(
						getView(),
						isLevelExport ? ResManager.loadKDString("按级次导出", "DimensionOrgView_10",
								"fi-bcm-formplugin", new Object[] {})
								: ResManager.loadKDString("导出", "DimensionDisplayList_38",
										"fi-bcm-formplugin", new Object[] {}),
						ResManager.loadKDString("导出成功", "DimensionDisplayList_39",
								"fi-bcm-formplugin", new Object[] {}),
						getModelId());
			}
		} catch (IOException e) {
			log.error(e);
			// An IOException during export is logged and rethrown as a KDBizException carrying its
			// message.
			throw new KDBizException(e, new ErrorCode("", ""), new Object[] { e.getMessage() });
		}
	}

	/*
	 * 组织和内部单位是两套对象
	 */
	private void getSelectedIds(final long modelId,  String entityName, List<Long> selectTreeNode) {
		// For the internal-company list the export takes the primary keys of the selected list
		// rows; for org it takes the ids of the selected grid rows. No selection gives an empty
		// list.
		if ("bcm_icmembertree".equals(entityName)) {
			BillList billlistap = this.getControl(BILLLISTAP);
			// 获取列表选中行。
			ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
			Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
			for (Object o : primaryKeyValues) {
				selectTreeNode.add(LongUtil.toLong(o));
			}
		} else {
			TreeEntryGrid treeEntryGrid = this.getControl(tree_entryentity);
			int[] selectRows = treeEntryGrid.getSelectRows();
			if (selectRows.length > 0) {
				for (int i : selectRows) {
					DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(tree_entryentity, i);
					long id = entryRowEntity.getLong("id");
					selectTreeNode.add(id);
				}
			}
		}
	}

	private void dimensionMemberSearchAndUpdateShowView(String searchContent,int searchType) {
		Long modelId = LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID"));
		// With no model id in the page cache the search stops with a tip.
		if (modelId == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("没有体系。", "DimensionDisplayList_129", "fi-bcm-formplugin", new Object[] {}));
			return;
		}
		Long dimensionId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.ENTITY.getNumber());
		QFilter filter = new QFilter("model", QCP.equals, modelId);
		filter.and(new QFilter("dimension", QCP.equals, dimensionId));
		String searchText=this.getPageCache().get("searchText");
		// The cache key joins model id, search text and dimension id, plus the scheme id outside
		// RPT. For example model 10, text "ab", dimension 20 and scheme 30 give "10ab2030".
		String searchKey=getModelId()+searchText+dimensionId;
		if(isRPT()){
			filter.and(new QFilter("cslscheme", QCP.equals, CslSchemeServiceHelper.getRptDefaultSchemeId(modelId)).or("number", QCP.equals, DimTypesEnum.ENTITY.getNumber()));
		}
		else{
			DynamicObject cslData = (DynamicObject) this.getModel().getValue(CSLSCHEME_F7);
			Long cslId = cslData.getLong("id");
			long parentId = cslData.getLong("parent.id");
			searchKey+=cslId;
			// The scheme condition is added only when the chosen scheme has a parent. A scheme
			// whose parent id is 0 searches the dimension's members of every scheme.
			if (parentId != 0) {
				filter.and("cslscheme", QCP.equals, cslId);
			}
		}
		filter.and("status","!=","A");
		String selectMemberFields = getSelector();
		// The cache key holds the entity name, the model and these filters. buildTreeByCslschemeId
		// clears every "orgView_memberSearch_" key each time the tree is rebuilt.
		DynamicObjectCollection members = getAllMembersByCache(modelId, "bcm_entitymembertree", selectMemberFields, filter.toArray());
		// Names are filled before filtering, so rows that are found carry a name.
		setNameOfRootAndRateOrg(members);

		// 过滤存在版本记录的组织
		FilterOrgStructParam param = new FilterOrgStructParam(getModelId(),
				((DynamicObject) this.getValue(SCENARIO_F7)).getLong("id"),
				((DynamicObject) this.getValue(YEAR_F7)).getString("number"),
				((DynamicObject) this.getValue(PERIOD_F7)).getLong("id"));
		filterOrgsByEffecRecord(param, members);

		if (members.isEmpty()) {
			return;
		}
		// The same level shift as the grid is applied, so found rows line up with grid rows.
		setOrgLevel(members);
		List<String> properties = getProperties();
		SearchCacheManager searchCacheManager = new SearchCacheManager();
		Cache<String, DimensionMemberSearch> dimensionMemberSearchLoadingCache = searchCacheManager.getDimensionMemberSearch();

		DimensionMemberSearch dimensionMemberSearch=null;
		try {
			// The loader runs only when the key is absent. A loader failure is logged and shown to
			// the user and leaves the search null, so the method returns.
			dimensionMemberSearch = dimensionMemberSearchLoadingCache.get(searchKey, () -> createDimensionMemberSearch(members.toArray(new DynamicObject[0]), properties, searchContent,getView().getFormShowParameter().getFormId()));
		} catch (Exception e) {
			log.error("dimension search error." + ThrowableHelper.toString(e));
			getView().showErrorNotification(e.getMessage());
		}

		if (dimensionMemberSearch==null) {
			return;
		}
		//区分当前查看的维度查询，查询的维度变化则直接重置定位
		if("true".equals(this.getPageCache().get("dimensionChange"))){
			SearchCacheManager.clearCurrentIndexCache(this.getPageCache());
		}
		// The direction and stored index give a new index plus an optional message. The index is
		// cached before the message is checked, and any message stops the search as a tip.
		Pair<String, Integer> setResult=dimensionMemberSearch.setSearchAtFindListIndex(searchType,  SearchCacheManager.getCurrentIndex(searchKey, this.getPageCache()));
		SearchCacheManager.cacheCurrentIndex(searchKey, setResult.p2, this.getPageCache());
		if (StringUtils.isNotEmpty(setResult.p1)) {
			this.getView().showTipNotification(setResult.p1);
			return;
		}
		// doSearch returns the row to focus in the grid, and a negative value means no match.
		int focusRowIndex=dimensionMemberSearch.doSearch((AbstractFormDataModel)this.getModel(),properties, DimensionOrgView.tree_entryentity,true,setResult.p2);
		if(focusRowIndex<0){
			this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "DimensionDisplayList_131", "fi-bcm-formplugin", new Object[] {}));
			return;
		}
		//展开当前定位的数据
		dimensionMemberSearch.expandSearchedMemberRow(this,this.getModel(), DimensionOrgView.tree_entryentity, focusRowIndex);
		this.getPageCache().put("dimensionChange","false");
	}

	private DynamicObjectCollection getAllMembersByCache(Long modelId, String entityName, String fields, QFilter[] filters) {
		// The key holds the entity name, the model and the filters turned to text, so calls with
		// the same filter text share one loaded result.
		String key = "orgView_memberSearch_"+entityName+"_"+modelId+"_"+Arrays.toString(filters);
		return GlobalCacheServiceHelper.getOrLoadFromCommonCache(key, () -> QueryServiceHelper.query(entityName, fields, filters));
	}

	/** 过滤存在版本记录的组织*/
	private void filterOrgsByEffecRecord(FilterOrgStructParam param, DynamicObjectCollection members) {
		// filterOrgsByMergeStruct fills the param's effective record dictionary. When that
		// dictionary has entries, members whose bizchangerds.id is not among the record ids are
		// removed; when it is empty, members keep whatever the call left.
		EntityVersioningUtil.filterOrgsByMergeStruct(param, members);
		if (!param.getEffRecordDictionary().isEmpty()) {
			Set<Long> effecRecordIds = param.getEffRecordDictionary().values().stream().map(EntityBizRecord::getId).collect(Collectors.toSet());
			members.removeIf(m -> !effecRecordIds.contains(m.getLong("bizchangerds.id")));
		}
	}

	private List<String> getProperties() {
		String appId = this.getView().getFormShowParameter().getAppId();
		// Columns shown are the app's configured show list for bcm_entitymembertree narrowed to
		// these seven fields, in show list order. Long number, credit code, level and member id
		// are then appended.
		List<String> fields = Arrays.asList("number", "name", "storagetype", "currency", "ctrlorg", "isinnerorg","bizchangetype");
		DimShowPropertyEnum dimEnum = DimShowPropertyEnum.getEnumBySign("bcm_entitymembertree", appId);
		List<String> properties = Arrays.stream(dimEnum.getShowlist()).filter(fields::contains).collect(Collectors.toList());
		properties.add("longnumber");
		properties.add("creditcode");
		properties.add("level");
		properties.add("memberid");
		return properties;
	}

	private DimensionMemberSearch createDimensionMemberSearch(DynamicObject[] dimensionMembers, List<String> entryFields, String searchText,String formId) {
		return new DimensionMemberSearch(dimensionMembers, entryFields, searchText,formId);
	}




	/**
	 * Returns the first failing message, or an empty string when export may go ahead.
	 */
	private String validate() {
		String entityName = this.getPageCache().get(SELECTED_DIM_SIGN);
		// 校验过滤条件
		String msg = this.checkFilterDim(entityName);
		if (StringUtils.isNotEmpty(msg)) {
			return msg;
		}
		boolean isOrgDim = "bcm_entitymembertree".equals(entityName);
		// In CM, org export is refused when the chosen scheme's number is DefaultRateScheme.
		if (isCM() && isOrgDim) {
			String cslscheme = ((DynamicObject) this.getModel().getValue("cslscheme")).getString("number");
			if ("DefaultRateScheme".equals(cslscheme)) {
				return ResManager.loadKDString("汇率组织视图不支持导出。", "DimensionOrgView_5", "fi-bcm-formplugin", new Object[] {});
			}
		}
		if (isOrgDim) {
			DynamicObjectCollection datas = getModel().getEntryEntity("treeentryentity");
			if (datas == null || datas.size() == 0) {
				return ResManager.loadKDString("没有可导出的数据", "DimensionOrgView_4", "fi-bcm-formplugin", new Object[] {});
			}
		} else {
			BillList billList = this.getControl(BILLLISTAP);
			if (billList.getCurrentListAllRowCollection().size() == 0) {
				return ResManager.loadKDString("没有可导出的数据", "DimensionOrgView_4", "fi-bcm-formplugin", new Object[] {});
			}
		}
		return "";
	}

	private void setNameOfRootAndRateOrg(List<DynamicObject> dys) {
		final long modelId = this.getModelId();
		for (DynamicObject dy : dys) {
			// Only rows with an empty name are looked up. NotFoundTreeNode is checked by
			// reference, and a member that is not found keeps its empty name.
			if (StringUtils.isEmpty(dy.getString("name"))) {
				IDNumberTreeNode memberTree = MemberReader.findMemberById(modelId, "bcm_entitymembertree", dy.getLong("id"));
				if (IDNumberTreeNode.NotFoundTreeNode != memberTree) {
					dy.set("name", memberTree.getName());
				}
			}
		}
		// The grid view is refreshed after the names change, even when the list came from the
		// search.
		getView().updateView(tree_entryentity);
	}

	private void setOrgLevel(DynamicObjectCollection orgLists) {
		for (DynamicObject org : orgLists) {
			int level = org.getInt("level");
			// Checking for a level above 0 keeps level 0 from turning negative.
			if (level > 0) {
				org.set("level", level - 1);
			}
		}
	}

	/**
	 * RPT has no scheme field to fill, so its tip names only scenario, year and period.
	 */
	private String getMsgByApi() {
		if (isRPT()) {
			return ResManager.loadKDString("请检查情景、财年或期间是否有值。", "DimensionDisplayList_220",
					"fi-bcm-formplugin", new Object[] {});
		}
		return ResManager.loadKDString("请检查视图、情景、财年或期间是否有值。", "DimensionDisplayList_210",
				"fi-bcm-formplugin", new Object[] {});
	}
	private void dimTreeNodeClick(TreeView tree) {
		TreeView.TreeState state = tree.getTreeState();
		if (state.getFocusNode() != null) {
			// 获取当前选中节点。
			String dimensionKeyID = state.getFocusNode().get("id").toString();

			// 根据节点id获取实体。
			DynamicObject dimension = MemberReader.getDimensionDynById(LongUtil.toLong(dimensionKeyID));

			String dimensionNumber = dimension.getString("membermodel");
			this.getPageCache().put(SELECTED_DIM_ID, dimension.getString("id"));
			this.getPageCache().put(SELECTED_DIM_SIGN,
					dimensionNumber);
			// For internal-company members the org area is hidden, the split list area is shown,
			// the relation panel is disabled and the group tree is rebuilt.
			if ("bcm_icmembertree".equals(dimensionNumber)) {
				// 隐藏组织视图主界面。
				this.getView().setVisible(Boolean.FALSE, new String[] { FLEX_PANEL_AP5,CSLSCHEME_F7 });

				// 展示内部单元区域。
				this.getView().setVisible(Boolean.TRUE, new String[] { SPLIT_CONTAINER_AP_IC });

				// 禁用关系组织区域。
				this.getView().setEnable(Boolean.FALSE, new String[] { FLEX_PANEL_AP2 });

				// 构建左侧树实体结构
				buildIcDimEffMembers();

			} else {
				// 隐藏内部单元区域
				this.getView().setVisible(Boolean.FALSE, new String[] { SPLIT_CONTAINER_AP_IC });

				// 恢复组织视图主界面。
				this.getView().setVisible(Boolean.TRUE, new String[] {FLEX_PANEL_AP5,CSLSCHEME_F7});

				// 恢复右侧状态
				this.getView().setEnable(Boolean.TRUE, new String[] { FLEX_PANEL_AP2 });
				// Any other dimension restores the org layout and rebuilds the grid under the same
				// filter guard.
				buildTreeByCslschemeId();
			}
			String msg = this.checkFilterDim(dimensionNumber);
			if (StringUtils.isNotEmpty(msg)) {
				return;
			}
		}
	}

	private void buildIcDimEffMembers() {
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add(new QFilter("model", QCP.equals, this.getModelId()));
		// The dimension id comes from the page cache, so the dimension must have been chosen
		// first.
		long dimId = LongUtil.toLong(this.getPageCache().get(SELECTED_DIM_ID));
		qfBuilder.add(new QFilter("dimension", QCP.equals, dimId));
		// Adds a condition on non-leaf members, joined by or with the members numbered ICOEntity,
		// ICEntity and ICNone.
		qfBuilder.add(new QFilter("isleaf", QCP.equals, "0"))
				.or(new QFilter("number", QCP.in, new String[]{"ICOEntity", "ICEntity", "ICNone"}));

		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_icmembertree", "id,name,number,parent,isleaf,storagetype,level,dseq",
				qfBuilder.toArray(), "level,dseq");

		// The flat rows are built into one tree. A null root leaves the old left tree in place.
		AbstractTreeNode root = ICEntityTreeBuilder.getICEntityTreeNode(doc);
		if (root != null) {
			TreeView tree = this.getControl(TREE_LEFT);
			tree.deleteAllNodes();
			buildLeftTree(root);
		}
	}

	private void buildLeftTree(AbstractTreeNode<Object> root) {
		// 构建左侧树实体结构
		TreeView tree = this.getControl(TREE_LEFT);
		if (root != null) {
			TreeModel<AbstractTreeNode<Object>> treeModel = new TreeModel<AbstractTreeNode<Object>>(root);
			TreeNode nodeRoot = treeModel.buildEntryTree(tree);
			// Every node from the root down is marked open.
			nodeRoot.iterate(0, v -> v.setIsOpened(true));
			if (root.getChildren() == null) {
				return;
			}
			String focusNodeId = getPageCache().get(SELECTED_IC_GROUP);
			// Keeps the previously focused group if the new tree still has it within a depth of
			// 999; otherwise focuses the root and stores its id.
			if (StringUtils.isEmpty(focusNodeId) || null == nodeRoot.getTreeNode(focusNodeId, 999)) {
				focusNodeId = root.getId();
				getPageCache().put(SELECTED_IC_GROUP, focusNodeId);
			}
			TreeNode node = nodeRoot.getTreeNode(focusNodeId, 999);
			tree.focusNode(node);
			// Refreshing the list runs getFilters again, so the list follows the focused group.
			treeRefresh();
		}
	}

	protected void initDimensionTree() {
		String modelId = this.getPageCache().get("KEY_MODEL_ID");
		String selectFields = "id,name,number,shortnumber,membermodel,issysdimension,dseq";
		QFilter qf = new QFilter("model", QCP.equals, ConvertUtil.convertStrToLong(modelId));
		// Only the Entity and InternalCompany dimensions of the model are loaded, ordered by dseq.
		// With none found, the tree is left as it is.
		qf.and("number", QCP.in, Arrays.asList(SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.InternalCompany.getNumber()));
		DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension", selectFields, qf.toArray(), "dseq");
		if (dcs == null || dcs.size() <= 0) {
			return;
		}
		TreeView tree = this.getView().getControl(treeview_ap);
		TreeNode root = new TreeNode();
		root.setId("root");
		// 应用RPT时隐藏维度过程、审计跟踪
		Set<String> hideDim = new HashSet<>();
		String sign = ModelUtil.queryApp(this.getView()).toString();
		if (sign == null) {
			sign = ApplicationTypeEnum.RPT.toString();
		}
		// In RPT the process and audit trail dimension numbers are skipped when building nodes.
		if (ApplicationTypeEnum.RPT.toString().equals(sign)) {
			hideDim = Sets.newHashSet(DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.AUDITTRIAL.getNumber());
		}
		for (DynamicObject task : dcs) {
			if (hideDim.contains(task.getString("number"))) {
				continue;
			}
			TreeNode dimensionNode = new TreeNode();
			dimensionNode.setId(task.getString("id"));
			// Node text is the name with the short number in brackets, for example "Entity(E)".
			dimensionNode.setText(String.format("%s(%s)", task.getString("name"), task.getString("shortnumber")));
			dimensionNode.setData(task);
			root.addChild(dimensionNode);
		}
		tree.deleteAllNodes();
		tree.addNode(root);
		tree.expand("root");
		// Focuses the first remaining child and caches its id and membermodel. This needs at least
		// one child left after skipping.
		tree.focusNode(root.getChildren().get(0));
		String id = root.getChildren().get(0).getId();
		this.getPageCache().put(SELECTED_DIM_ID, id);
		this.getPageCache().put(SELECTED_DIM_SIGN,
				dcs.stream().filter(x -> id.equals(x.getString("id")))
						.findFirst().get().getString("membermodel"));
	}

	private String checkFilterDim(String entityName) {
		DynamicObject dyYear = (DynamicObject) this.getModel().getValue(YEAR_F7);
		DynamicObject dyPeriod = (DynamicObject) this.getModel().getValue(PERIOD_F7);
		DynamicObject dyScene = (DynamicObject) this.getModel().getValue(SCENARIO_F7);
		DynamicObject dyCslScheme =null;
		if("bcm_entitymembertree".equals(entityName)){
			dyCslScheme = (DynamicObject) this.getModel().getValue(CSLSCHEME_F7);
		}
		// The scheme is required only outside RPT and only for the org dimension. Year, period and
		// scenario are always required.
		if ((!isRPT() && "bcm_entitymembertree".equals(entityName) && dyCslScheme == null) || dyYear == null || dyPeriod == null || dyScene == null) {
			return ResManager.loadKDString("请选择正确的过滤条件。", "DimensionOrgView_3", "fi-bcm-formplugin", new Object[] {});
		}
		return "";
	}

	private QFilter getFilters() {
		String focusNodeId = getPageCache().get(SELECTED_IC_GROUP);

		final long modelId = this.getModelId();
		QFilter qFilter = new QFilter("model", "=", modelId);

		// With no focused group, the list is filtered by model only.
		if (StringUtils.isNotEmpty(focusNodeId)) {

			String number = MemberReader
					.findMemberById(modelId, "bcm_icmembertree", Long.parseLong(focusNodeId)).getNumber();
			// The scope is built from the focused group's id and number, scoped by VersionParam
			// ids for scenario, year and period.
			MembRangeItem membRangeItem = new MembRangeItem("bcm_icmembertree",
					Long.parseLong(focusNodeId), number, RangeEnum.VALUE_50, false, modelId);

			DynamicObject dyScene = (DynamicObject) this.getModel().getValue(SCENARIO_F7);
			DynamicObject dyYear = (DynamicObject) this.getModel().getValue(YEAR_F7);
			DynamicObject dyPeriod = (DynamicObject) this.getModel().getValue(PERIOD_F7);
			if (dyScene != null && dyYear != null && dyPeriod != null) {
				VersionParam vp = new VersionParam(modelId, dyScene.getLong("id"), dyYear.getLong("id"),
						dyPeriod.getLong("id"));
				qFilter.and(membRangeItem.buildFilterByScope4Ic(vp));
			} else {
				// With any of the three fields empty, the condition "1" = 0 is added in place of
				// the scope filter.
				qFilter.and("1", "=", 0);
			}
		}
		return qFilter;
	}

	private void nodeClick(TreeView tree) {
		TreeView.TreeState state = tree.getTreeState();

		// The focused id is stored only when a node has focus, but the list is refreshed in either
		// case.
		if (state.getFocusNode() != null) {
			// 获取当前选中节点。
			String focusNodeId = (String) state.getFocusNode().get("id");
			// 缓存当前节点
			getPageCache().put(SELECTED_IC_GROUP, focusNodeId);
		}
		treeRefresh();
	}

	/**
	 * 刷新内部单元列表
	 */
	private void treeRefresh() {
		BillList billList = this.getControl(BILLLISTAP);
		// Selection is cleared before the refresh so no stale rows stay selected.
		billList.setClearSelection(true);
		billList.refresh();
	}

	private void openBaseDataInfo(Long baseDataId, boolean isIc) {
		String id = String.valueOf(baseDataId);
		Map<String, Object> openParameter = new HashMap<>();
		// The form id and the member dimension number both follow the flag: internal company or
		// entity.
		openParameter.put("formId", isIc ? "bcm_icmembertree" : "bcm_entitymembertree");
		openParameter.put("pkId", id);
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);

		XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), showParameter);
		showParameter.setStatus(OperationStatus.EDIT);
		// Only entity members pass the scheme, and only when one is chosen.
		if (!isIc) {
			DynamicObject cslData = (DynamicObject) this.getModel().getValue(CSLSCHEME_F7);
			if (cslData != null) {
				Long cslSchemeId = cslData.getLong("id");
				showParameter.setCustomParam("cslscheme", cslSchemeId);
			}
		}
		showParameter.setCustomParam("issysmember", false);
		showParameter.setCustomParam("id", id);
		showParameter.setCustomParam("KEY_MODEL_ID", String.valueOf(this.getModelId()));

		// 当前实体的dimensionid
		Long dimensionId = MemberReader.getDimensionIdByNum(this.getModelId(),
				isIc ? "InternalCompany" : "Entity");
		showParameter.setCustomParam("dimensionId", String.valueOf(dimensionId));
		showParameter.setCustomParam("nodeId", String.valueOf(dimensionId));
		IDNumberTreeNode memberNode = isIc ? MemberReader.findMemberById(this.getModelId(), "bcm_icmembertree", baseDataId)
				: MemberReader.findEntityMemberById(this.getModelId(), baseDataId);
		// 节点类型：共享节点为2，其余为1。
		boolean isShare = memberNode.isShare();
		showParameter.setCustomParam("dimnodetype", isShare ? "2" : "1");
		if (isShare) {
			showParameter.setCustomParam("isstorage", StorageTypeEnum.SHARE.index);
		}
		getView().showForm(showParameter);
	}

}
