package kd.fi.bcm.formplugin.dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.mq.consumer.MQMessagePublisherServiceHelper;
import kd.fi.bcm.business.upgrade.DimNodeType;
import kd.fi.bcm.business.util.DimMemberSortUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DimensionExportTemEnum;
import kd.fi.bcm.common.util.DimensionUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * Dimension display list form plugin: import, export, share-add, defined
 * property and member up/down actions for the member tree.
 */
public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, TreeNodeQueryListener,
		SelectRowsEventListener, IListPlugin {

	/**
	 * Page-cache keys: dimensionCacheKey holds the selected dimension id, and memberformCacheKey
	 * holds the member tree entity name.
	 */
	protected static String dimenRefreshKey = "research";
	protected static String dimensionCacheKey = "select";
	protected static String memberformCacheKey = "memberformCache";
	/**
	 * Entity names imported directly without confirmation. bcm_icmembertree and bcm_structofextend
	 * are accepted by a separate branch, and bcm_mycompanymembertree needs confirmation first.
	 */
	private static final List<String> importSupportedList = Arrays.asList("bcm_entitymembertree", "bcm_accountmembertree", "bcm_changetypemembertree",
			"bcm_userdefinedmembertree", "bcm_currencymembertree", "bcm_audittrialmembertree",
			"bcm_scenemembertree", "bcm_datasortmembertree", "bcm_rulemembertree");

	/**
	 * 导入
	 * **/
	private void barimportcc() {
		String entityName = getPageCache().get(memberformCacheKey);
		if (entityName == null || entityName.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("请选择维度", "DimensionDisplayList_32", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// Here the hierarchy-view check is given the cached dimension id, while exportData gives
		// it the focused member tree node id.
		boolean displayCslOfHir = CslSchemeServiceHelper.isDisplayCslOfHir(getView(), LongUtil.toLong(getPageCache().get(dimensionCacheKey)));
		if (displayCslOfHir) {
			String focusNodeId = ((TreeView) this.getControl("cslschemetree")).getTreeState().getFocusNodeId();
			if (StringUtils.isEmpty(focusNodeId)) {
				getView().showTipNotification(ResManager.loadKDString("请选择“维度视图”。", "DimensionDisplayList_230", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			QFilter qf = new QFilter("id", "=", LongUtil.toLong(focusNodeId));
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_cslscheme", "nodetype", qf.toArray());
			// A missing scheme row, or nodetype "0", gets the same prompt as no focus at all. Only
			// other node types pass as a view.
			if (dynamicObject == null || "0".equals(dynamicObject.getString("nodetype"))) {
				getView().showTipNotification(ResManager.loadKDString("请选择“维度视图”。", "DimensionDisplayList_230", "fi-bcm-formplugin", new Object[0]));
				return;
			}
		}
		// The my-company dimension only asks for confirmation here. The import itself is left to
		// the confirm callback keyed import_mycompany_confirm.
		if ("bcm_mycompanymembertree".equals(entityName)) {
			getView().showConfirm(ResManager.loadKDString("我方组织维度成员导入仅支持更新自定义属性，是否继续导入？", "DimensionDisplayList_234",
					"fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener(
							"import_mycompany_confirm", this));
		} else if (importSupportedList.contains(entityName)) {
			invokeOperation();
		} else if (entityName.equals("bcm_icmembertree") || entityName.equals("bcm_structofextend")) {
			invokeOperation();
		} else {
			getView().showTipNotification(ResManager.loadKDString("当前维度不支持导入。", "DimensionDisplayList_34", "fi-bcm-formplugin", new Object[0]));
		}
	}

	private void barexportcc() {
		String entityName = getPageCache().get(memberformCacheKey);
		if (entityName == null || entityName.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("请选择维度", "DimensionDisplayList_32", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		TreeView treeView = ((TreeView) this.getControl("treeviewap"));
		String focusNodeId = treeView.getTreeState().getFocusNodeId();
		if (StringUtils.isEmpty(focusNodeId)) {
			getView().showTipNotification(ResManager.loadKDString("请选择报表维度。", "DimensionDisplayList_35", "fi-bcm-formplugin", new Object[0]), 3000);
		} else {
			exportData(entityName, focusNodeId);
		}
	}

	private void exportData(String entityName, String focusNodeId) {
		String entityNameImp = "";
		Optional<DimensionExportTemEnum> dimExpTemEnumOp = DimensionExportTemEnum.getTmpNumberByEntityName(entityName);
		List<Object> pkIds = getTemId(dimExpTemEnumOp, entityName);
		if (pkIds == null || pkIds.size() == 0) {
			getView().showTipNotification(ResManager.loadKDString("请先预制导入模板。", "DimensionDisplayList_36", "fi-bcm-formplugin", new Object[0]));
		} else {
			entityNameImp = dimExpTemEnumOp.get().getBizObject();
			boolean displayCslOfHir = CslSchemeServiceHelper.isDisplayCslOfHir(getView(),LongUtil.toLong(focusNodeId));
			if (isCM()) {
				if ("bcm_entitymembertree".equals(entityName) || displayCslOfHir) {
					TreeView treeView = ((TreeView) this.getControl("cslschemetree"));
					// Under isCM(), the Entity dimension and hierarchy-view dimensions need a
					// focused node in cslschemetree before exporting.
					if (Objects.isNull(treeView.getTreeState().getFocusNodeId())) {
						getView().showTipNotification(ResManager.loadKDString("请先选择“视图”或“分类”。", "DimensionDisplayList_37", "fi-bcm-formplugin", new Object[0]));
						return;
					}
				}
			}
			long modelId = this.getModelId();
			String schemeId = getCslId(modelId, entityName, displayCslOfHir);
			List<Long> selectTreeNode = getSelectTreeNodeID("bcm_icmembertree".equals(entityName), modelId, LongUtil.toLong(schemeId), entityName, displayCslOfHir);
			// Only the first template id is used, even when several are returned.
			exportMembers(modelId, schemeId, entityNameImp, entityName, selectTreeNode, (Long) pkIds.get(0), focusNodeId);
			DynamicObjectCollection datas = this.getModel().getEntryEntity("treeentryentity");
			// The operation log is written only when the tree entry grid has rows.
			if (datas != null && !datas.isEmpty()) {
			OperationLogUtil.writeOperationLog(this.getView(), ResManager.loadKDString("导出", "DimensionDisplayList_38", "fi-bcm-formplugin", new Object[0]),
					ResManager.loadKDString("导出成功", "DimensionDisplayList_39", "fi-bcm-formplugin", new Object[0]),
					this.getModelId());
			}
		}
	}

	private List<Long> getSelectTreeNodeID(boolean isIcDim, Long modelId, Long cslId, String entityName, boolean displayCslOfHir) {
		List<Long> dynamicIds = new ArrayList<>(16);
		// IC dimension and the user-defined table view take the selection from the bill list
		if(isIcDim||("tree_table".equals(getPageCache().get("pageItem"))&&"bcm_userdefinedmembertree".equals(getPageCache().get(memberformCacheKey)))){
			// The IC dimension reads billlistap and the user-defined table view reads
			// billlistaptt.
			BillList billlistap=isIcDim?this.getControl("billlistap"):this.getControl("billlistaptt");
			ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
			Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
			for(Object o:primaryKeyValues){
			   dynamicIds.add(LongUtil.toLong(o));
			}
			return dynamicIds;
		}
		TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
		int[] selectRows = treeEntryGrid.getSelectRows();
		// Selected grid rows take priority. With none selected, members are collected only for a
		// hierarchy view whose focused node has a non-empty parentid; otherwise the list stays
		// empty.
		if (selectRows.length > 0) {
			for (int i : selectRows) {
				DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("treeentryentity", i);
				if (entryRowEntity != null) {
					long id = entryRowEntity.getLong("id");
					dynamicIds.add(id);
				}
			}
		} else {
			Control cslSchemeTreeControl = this.getControl("cslschemetree");
			if (cslSchemeTreeControl != null) {
				Map<String, Object> focusNode = ((TreeView) cslSchemeTreeControl).getTreeState().getFocusNode();
				Object parent = null;
				if (focusNode != null) {
					parent = focusNode.get("parentid");
				}
				if (displayCslOfHir && parent != null && StringUtils.isNotEmpty(parent.toString())) {
					Map<Long, Set<Long>> allMemberNodes = DimensionUtils.getAllMemberNodes(modelId, cslId, 0L, entityName, true);
					if (allMemberNodes.size() > 0) {
						// Collecting into a set means a member id found under several nodes is
						// exported once.
						dynamicIds.addAll(allMemberNodes.values().stream().flatMap(Collection::stream).collect(Collectors.toSet()));
					}
				}
			}
		}
		return dynamicIds;
	}

	private boolean checkICOEntity() {
		TreeView treeleft = (TreeView)this.getControl("treeleft");
		String focusId = treeleft.getTreeState().getFocusNodeId();

		if (StringUtils.isEmpty(focusId)) {
			return false;
		}
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add(new QFilter("id", "=", Long.valueOf(focusId)));
		DynamicObject dy = QueryServiceHelper.queryOne("bcm_icmembertree", "number", qfBuilder.toArray());
		String number = dy.getString("number");
		// True only when the focused IC node's number is exactly ICOEntity. An empty focus gives
		// false before any query runs.
		if ("ICOEntity".equals(number)) {
			return true;
		}
		return false;
	}
	
	/**
	 * 刷新
	 * **/
	private void baritemrefresh() {
		// The search cache is cleared even when no dimension is selected and the refresh stops
		// early.
		deleteSearchCache();
		String entityName = getPageCache().get(memberformCacheKey);
		if (StringUtils.isEmpty(entityName)) {
			return;
		}
		// Clearing the cut markers keeps a pending cut from surviving the refresh.
		this.getPageCache().put("cutmember", null);
		this.getPageCache().put("allcutmember", null);
		this.getView().setEnable(true, "baritemdel");
		// Flags the rest of this request on the current thread as a refresh.
		ThreadCache.put("isRefresh",true);
		// 表格视图下的组织、科目、自定义维度重建成员列表并禁用编辑按钮，其它情况刷新成员树
		if ("show_table".equals(getPageCache().get("pageItem"))
				&& ("bcm_entitymembertree".equals(entityName) || "bcm_accountmembertree".equals(entityName) || "bcm_userdefinedmembertree".equals(entityName))) {
			buildMemberList();
			this.getView().setEnable(false, "baritemaddsub", "baritemaddlevel", "baritemaddshare", "baritemaddscheme",
					"baritemmove", "baritemap", "baritemdel");
			this.getView().setVisible(false, "barsycnbymember");
		} else {
			this.getView().setVisible(true, "barsycnbymember");
			refreshMembers();
		}
	}

	/**
	 * 维度自定义属性
	 */
	private void definedproperty() {
		String dimensionID = getPageCache().get(dimensionCacheKey);
		String modelid = getPageCache().get("KEY_MODEL_ID");
		String selectFields = "name";
		QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
		QFilter[] filters = { fdimenId };
		DynamicObject dcs = BusinessDataServiceHelper.loadSingle("bcm_dimension", selectFields, filters);
		if (dcs != null) {
			String dimensionName = dcs.getString("name");
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bcm_definedpropertyedit");
			showParameter.setCustomParam("dimensionName", dimensionName);
			showParameter.setCustomParam("dimensionID", dimensionID);
			showParameter.setCustomParam("KEY_MODEL_ID", modelid);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCaption(String.format(ResManager.loadKDString("自定义属性-%s", "DimensionDisplayList_42", "fi-bcm-formplugin", new Object[0]),dimensionName));
			getView().showForm(showParameter);
		}
	}

	/**
	 * 新增共享方式创建共享数据
	 */
	private void addShare() {
		// Rate organisation views are rejected before any cache or dimension lookup.
		if(checkIsRate()){
			getView().showTipNotification(ResManager.loadKDString("汇率组织视图不可新增成员，请前往汇率管理新增。", "DimensionDisplayList_43", "fi-bcm-formplugin", new Object[0]));
			return ;
		}
		String modelId = getPageCache().get("KEY_MODEL_ID");
		String dimId = getPageCache().get(dimensionCacheKey);
		String entityName = getPageCache().get(memberformCacheKey);
		if (StringUtils.isNotEmpty(dimId)) {
			String dimNum = MemberReader.getDimensionNumById(LongUtil.toLong(dimId));
			// These dimension numbers never get shared members through this path.
			if ("Process".equals(dimNum) || "Currency".equals(dimNum)
					|| "InternalCompany".equals(dimNum) || "Scenario".equals(dimNum)
					|| "DataType".equals(dimNum) || "Actual".equals(dimNum)
					|| "MyCompany".equals(dimNum)) {
				getView().showTipNotification(ResManager.loadKDString("当前维度不可通过新增共享方式创建新成员。",
						"DimensionDisplayList_44", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			// Cleared before the view checks below, so a rejection there still leaves the search
			// cache empty.
			deleteSearchCache();
			FormShowParameter showParameter = new FormShowParameter();
			// Entity, and dimensions with an open view, pass a cslscheme parameter. isCM() takes
			// the focused view node, and isRPT() takes the report default scheme. Neither mode
			// sets no cslscheme.
			if ("Entity".equals(dimNum) || DimensionUtils.isOpenDimView(LongUtil.toLong(dimId))) {
				if (isCM()) {
					String focusNodeId = ((TreeView) this.getControl("cslschemetree")).getTreeState().getFocusNodeId();
					if (Objects.isNull(focusNodeId)) {
						getView().showTipNotification(ResManager.loadKDString("请选择组织视图。", "DimensionDisplayList_45",
								"fi-bcm-formplugin", new Object[0]));
						return;
					}
					QFilter qf = new QFilter("id", "=", Long.parseLong(focusNodeId));
					DynamicObject scheme = QueryServiceHelper.queryOne("bcm_cslscheme", "nodetype", qf.toArray());
					// nodetype 0 is a view category, which cannot take shared members.
					if (scheme.getInt("nodetype") == 0) {
						getView().showTipNotification(ResManager.loadKDString("视图分类无法新增共享。",
								"DimensionDisplayList_46", "fi-bcm-formplugin", new Object[0]));
						return;
					}
					showParameter.setCustomParam("cslscheme", focusNodeId);
				} else if (isRPT()) {
					String schemeId = String.valueOf(CslSchemeServiceHelper
							.getRptDefaultSchemeId(LongUtil.toLong(modelId).longValue()));
					showParameter.setCustomParam("cslscheme", schemeId);
				}
			}
			showParameter.setCustomParam("opType", "new");
			showParameter.setFormId("bcm_sharinglist");
			showParameter.setCustomParam("dimensionId", dimId);
			showParameter.setCustomParam("KEY_MODEL_ID", modelId);
			showParameter.setCustomParam("memberentity", entityName);
			showParameter.setCustomParam("dimensionname", MemberReader.getDimensionNameById(LongUtil.toLong(dimId)));
			showParameter.setCustomParam("dimensionnumber", dimNum);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			// The form opens with the dimenRefreshKey callback, so closing it calls back into this
			// plugin under that key.
			CloseCallBack closeCallBack = new CloseCallBack(this, dimenRefreshKey);
			showParameter.setCloseCallBack(closeCallBack);
			getView().showForm(showParameter);
		} else {
			getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin", new Object[0]));
		}
	}

	// 上移和下移
	private void downAndUpMember(String key) {
		int curIndex = this.getModel().getEntryCurrentRowIndex("treeentryentity");
		DynamicObject dot = this.getModel().getEntryRowEntity("treeentryentity", curIndex);
		if (dot == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		String dimNum = getPageCache().get("dimensionnumber");
		long modelId = getModelId();
		String modelNum = MemberReader.findModelNumberById(modelId);
		if (DimTypesEnum.PERIOD.getNumber().equals(dimNum)) {
			Optional<IDNumberTreeNode> period = PeriodUtils.getNodeByNumber(modelNum, dot.getString("number"));
			// Adjustment periods may not move. Other periods and other dimensions carry on.
			if (period.isPresent() && (Boolean) period.get().getProperty("isadjust")) {
				getView().showTipNotification(ResManager.loadKDString("调整期不支持上下移动。",
						"DimensionDisplayList_202", "fi-bcm-formplugin", new Object[0]));
				return;
			}
		}
		String entityName = getPageCache().get(memberformCacheKey);
		long id = dot.getLong("id");
		DimNodeType nodeType = getCurrentRowNodeType();
		// Virtual share nodes cannot be moved.
		if (nodeType == DimNodeType.SHARE_V) {
			getView().showTipNotification(
					ResManager.loadKDString("不能移动虚节点。", "DimensionDisplayList_48", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		boolean isMoved = false;
		if ("moveentryup".equals(key)) {
			isMoved = moveUpMember(entityName, id);
		} else if ("moveentrydown".equals(key)) {
			isMoved = moveDownMember(entityName, id);
		}
		// A failed move leaves the tree, the selection, the change time and the caches untouched.
		if (!isMoved) {
			return;
		}
		// Rows must be reloaded before the moved member can be located.
		refreshMembers();
		deleteSearchCache();
		// 选中当前选中项
		DynamicObjectCollection objs = this.getModel().getEntryEntity("treeentryentity");
		// 选中定位至移动位置上
		List<String> ids = new ArrayList<>();
		for (DynamicObject obj : objs) {
			ids.add(obj.getString("longnumber"));
		}
		// refreshMembers rebuilt the rows and the move changed the member's position, so the moved
		// row is found again by its longnumber, not by the old index.
		int fo = ids.indexOf(dot.getString("longnumber"));
		TreeEntryGrid tEntry = this.getControl("treeentryentity");
		tEntry.selectRows(fo);

		Long schemeId = 0l;
		// 更新维度变更时间并发出mq消息
		if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
			if (isRPT()) {
				QFilter qf = new QFilter("number", "=", "DefaultScheme");
				DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_cslscheme", "id", qf.toArray());
				schemeId = dynamicObject.getLong("id");
			} else {
				schemeId = LongUtil.toLong(getPageCache().get("csltreenodeclick"));
			}
		}
		// schemeId stays 0 for non-Entity dimensions. For Entity, isRPT() uses the scheme numbered
		// DefaultScheme, and otherwise it uses the view node id kept under csltreenodeclick.
		DimMemberSortUtil.upadteDimChangeTime(modelId, schemeId,
				MemberReader.getDimensionIdByNum(modelId, dimNum), "changetime");
		// This drops every common cache key that starts with the model number, then publishes the
		// clear-member-cache message for the same model and dimension.
		CacheGenFactory.getCommonCache().invalidateStartsWithKey(modelNum);
		MQMessagePublisherServiceHelper.publishClearDimMemberCache(modelNum, dimNum);
	}
}
