package kd.fi.bcm.formplugin.report;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.permission.perm.PermCacheKey;
import kd.fi.bcm.business.permission.perm.PermPackageList;
import kd.fi.bcm.business.reportlist.cache.ReportRedisCache;
import kd.fi.bcm.business.serviceHelper.CycleTablesServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.TemplateUsageEnum;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.util.ReportRecordUtil;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage {
	private boolean isCTRoot = false;
	private PermPackageList permMap;

	/**
	 * 根据变更的维度及其他维度的当前值组装维度成员ID映射
	 */
	private HashMap<String, Long> doPrepareDimensionAndMemberId(String dataChangeDim, DynamicObject newValue, List<String> otherDim) {
		HashMap<String, Long> dimensionMap = new HashMap<>(16);
		// The key is the dimension name plus "f7id". For example, "period" gives "periodf7id" and
		// "bcm_periodmembertree".
		dimensionMap.put(dataChangeDim + "f7id", newValue.getLong("id"));

		if ("year".equals(dataChangeDim)) {
			dimensionMap.put("bcm_fymembertree", newValue.getLong("dimension.id"));
		} else {
			// The version dimension uses the "bcm_eb_" prefix for its member tree key. Year uses
			// "bcm_fymembertree".
			if ("version".equals(dataChangeDim))
				dimensionMap.put("bcm_eb_" + dataChangeDim + "membertree", newValue.getLong("dimension.id"));
			else
				dimensionMap.put("bcm_" + dataChangeDim + "membertree", newValue.getLong("dimension.id"));
		}
		for (String key : otherDim) {
			DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(key);
			// An empty entity is skipped. Any other empty dimension makes the whole map null.
			if (dynamicObject == null) {
				if ("entity".equals(key))
					continue;
				else
					return null;
			}
			dimensionMap.put(key + "f7id", dynamicObject.getLong("id"));

			if ("year".equals(key)) {
				dimensionMap.put("bcm_fymembertree", dynamicObject.getLong("dimension.id"));
			} else if ("model".equals(key)) {
				if ("version".equals(key))
					dimensionMap.put("bcm_eb" + key + "membertree", dynamicObject.getLong("dimension.id"));
			} else {
				dimensionMap.put("bcm_" + key + "membertree", dynamicObject.getLong("dimension.id"));
			}
		}
		return dimensionMap;
	}

	protected HashMap<String, Long> getF7id(HashMap<String, Long> f7IdMap) {
		if (f7IdMap != null) {
			// A map that is passed in is returned unchanged, and the model is not read.
			return f7IdMap;
		}
		DynamicObject modelDynamicObject = (DynamicObject) this.getModel().getValue("model");
		DynamicObject scenarioDynamicObject = (DynamicObject) this.getModel().getValue("scenario");
		DynamicObject fyearDynamicObject = (DynamicObject) this.getModel().getValue("year");
		DynamicObject periodDynamicObject = (DynamicObject) this.getModel().getValue("period");
		DynamicObject currencyDynamicObject = (DynamicObject) this.getModel().getValue("currency");
		// All five dimensions must be set. If any is missing, the result is null.
		if (modelDynamicObject != null && scenarioDynamicObject != null && fyearDynamicObject != null && periodDynamicObject != null
				&& currencyDynamicObject != null) {
			HashMap<String, Long> map = new HashMap<>(9);
			map.put("modelf7id", modelDynamicObject.getLong("id"));
			map.put("scenariof7id", scenarioDynamicObject.getLong("id"));
			map.put("bcm_scenemembertree", scenarioDynamicObject.getLong("dimension.id"));
			map.put("yearf7id", fyearDynamicObject.getLong("id"));
			map.put("bcm_fymembertree", fyearDynamicObject.getLong("dimension.id"));
			map.put("periodf7id", periodDynamicObject.getLong("id"));
			map.put("bcm_periodmembertree", periodDynamicObject.getLong("dimension.id"));
			map.put("currencyf7id", currencyDynamicObject.getLong("id"));
			map.put("bcm_currencymembertree", currencyDynamicObject.getLong("dimension.id"));
			return map;
		} else
			return null;
	}

	/**
	 * Only model, scenario, year and period are filtered here. Currency is filtered separately by
	 * the callers.
	 */
	private QFilter getFilter(HashMap<String, Long> F7idMap) {
		if (F7idMap != null) {
			QFilter qFiltermodelid = new QFilter("model", "=", F7idMap.get("modelf7id"));

			QFilter qFilterscenarioid = new QFilter("scene", "=", F7idMap.get("scenariof7id"));

			QFilter qFilterfyearid = new QFilter("fyear", "=", F7idMap.get("yearf7id"));

			QFilter qFilterperiodid = new QFilter("period", "=", F7idMap.get("periodf7id"));

			return qFiltermodelid.and(qFilterscenarioid).and(qFilterfyearid).and(qFilterperiodid);

		} else
			return null;
	}

	private PermPackageList getCachePermMap() {
		if (this.permMap != null)
			return this.permMap;
		String permMap = this.getPageCache().get(PermCacheKey.ORG_PERM_CACHE_KEY);
		if (permMap == null)
			return null;

		// The parsed package is kept in the field, so later changes to the page cache are not seen
		// by this instance.
		this.permMap = (PermPackageList) SerializationUtils.fromJsonString(permMap, PermPackageList.class);

		return this.permMap;
	}

	/**
	 * 从页面缓存中获取指定组织成员ID的权限级别
	 * 
	 * @param memId 组织成员ID
	 * @return Integer 权限级别的值
	 */
	protected Integer getOrgMemberPerm(String memId) {
		// A root user gets READWRITE without consulting the permission package.
		if (Boolean.parseBoolean(this.getPageCache().get("isroot"))) {
			return PermEnum.READWRITE.getValue();
		}
		PermPackageList permMap = getCachePermMap();
		PermEnum permNum = null;
		if (permMap != null) {
			permNum = permMap.getPermEnum(memId);
		}
		if (permNum != null) {
			return permNum.getValue();
		}
		// A member with no entry, or no cached package at all, gets NOPERM.
		return PermEnum.NOPERM.getValue();
	}

	/**
	 * This differs from setBtnEnable only by also toggling baritemap_return.
	 */
	private void setBtnEnableByPerm(boolean enabled) {
		this.getView().setEnable(Boolean.valueOf(enabled), new String[] { "baritemap_ok", "baritemap_cancel", "baritemap_return",
				"baritemap_submit", "baritemap_checkup", "btn_delete", "btn_convert", "btn_ybcarried", "btn_copyhis", "onekeymerge",
				"btn_report_merge", "btn_datacollect" });
	}

	/**
	 * 设置特定按钮的启用状态
	 * 
	 * @param enabled 是否启用按钮的布尔值
	 */
	private void setBtnEnable(boolean enabled) {
		this.getView().setEnable(Boolean.valueOf(enabled),
				new String[] { "baritemap_ok", "baritemap_cancel", "baritemap_submit", "baritemap_checkup", "btn_delete",
						"btn_convert", "btn_ybcarried", "btn_copyhis", "onekeymerge", "btn_report_merge", "btn_datacollect" });
	}

	/**
	 * 根据F7查询条件刷新报表列表
	 *
	 * @param f7IdMap 包含F7查询条件的HashMap，键为查询字段名（如：modelf7id，yearf7id），值为对应ID
	 */
	private void refreshBillList(HashMap<String, Long> f7IdMap) {
		// F7 查询条件或合并方案为空时，列表结果为空
		if (f7IdMap == null || f7IdMap.isEmpty() || getModel().getValue("cslscheme") == null) {
			// The condition 1 = 0 never matches, so the list shows nothing. The left tree is still
			// restored below.
			doRefreshBillList(new QFilter("1", "=", 0));
		} else {
			// 删除旧的报表列表数据
			doDeleteReportList();
			// 是否展示周期表状态
			if (isShowCTStatus() && isCycleTablesView()) {
				doPrepareReportListByCt(f7IdMap);
			} else {
				doPrepareReportList(f7IdMap);
			}
			// The list shows only rows saved under the current group id, so preparation must
			// finish before this refresh.
			doRefreshBillList(
					new QFilter("groupid", "=", gainGroupId()));
			setBtnEnableByPerm(true);
		}
		// 还原左侧树状态
		refreshLeftTreeOnList();
	}

	/**
	 * 刷新列表左侧的报表/周期表树
	 */
	private void refreshLeftTreeOnList() {
		String currentTab = getPageCache().get("tabSelected");
		if (StringUtils.isEmpty(currentTab)) {
			Tab tab = getControl("tabap");
			currentTab = tab.getCurrentTab();
		}
		boolean isTemplateType = "tabpageap_template".equals(currentTab);
		boolean isCyleTabType = "tabpageap_cycletables".equals(currentTab);
		if (isTemplateType || isCyleTabType) {
			// The cache key follows the cycle tables view flag, not the selected tab.
			TreeModel<?> treeModel = TreeModel.toTreeModel(getPageCache(), isCycleTablesView() ? "cache_treecycletables" : "cache_treetemplate");
			if (treeModel == null) {
				return;
			}
			// 合并模板ID后重新初始化树
			@SuppressWarnings("unchecked")
			AbstractTreeNode<Object> root = (AbstractTreeNode<Object>) treeModel.getRoot();
			// Template ids are merged before initTree, so the rebuilt tree reflects them.
			mergeTemplateIds(root);
			initTree(root, currentTab);
		}
	}

	private void doPrepareReportListByCt(HashMap<String, Long> f7IdMap) {
		setCheckBoxNum(null);

		// 获取被选中的结点
		if (this.getPageCache().get("ctselectedNodeId") == null)
			this.getPageCache().put("ctselectedNodeId", Long.toString(getTabInfo("ctTabInfo").getId()));
		String selectCtNode = this.getPageCache().get("ctselectedNodeId");
		// The user task tab and the root flag both widen the selection to the whole tree root.
		selectCtNode = isTabUserTask() || isCTRoot ? getTemplateTreeRootId() : selectCtNode;

		// 获取选中结点下的周期表
		Set<Long> cycleTablesIds = getCycleTablesIds(selectCtNode);

		// 按用户任务过滤周期表
		TaskReportHelper.filterTemplateByUserTask(getPageCache(), cycleTablesIds, isTabUserTask(), null);

		// The emptiness check comes after the user task filter, so nothing is queried when that
		// filter leaves no cycle tables.
		if (cycleTablesIds == null || cycleTablesIds.isEmpty()) {
			return;
		}

		// 从缓存中获取组织树
		TreeModel<?> tm = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
		// A missing entity tree in the page cache means the user has no organization permission.
		if (tm == null) {
			this.getView().showTipNotification(ResManager.loadKDString("当前用户没有任何组织成员权限。", "ReportListPlugin_12",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}
		OrgTreeNode orgroot = (OrgTreeNode) tm.getRoot();
		Set<Long> orgIds = getSelectedOrgIds(orgroot);
		// 获取基础节点
		Set<Long> orgrange = getOrgRangeBaseMember(orgIds);
		// 组织本位币
		Map<Long, Pair<Long, String>> org_curr = new HashMap<>(16);
		// 币种过滤条件
		QFilter currencyfilter = null;
		// 组织过滤条件
		QFilter orgPermFilter;
		// 是否按组织本位币过滤
		boolean isEcCurrency;
		Pair<Boolean, QFilter> booleanQFilterPair = dealEcOrDc(orgrange, org_curr);
		currencyfilter = booleanQFilterPair.p2;
		isEcCurrency = booleanQFilterPair.p1;
		orgPermFilter = new QFilter("entity", "in", orgrange);

		QFilter qFilter = null;

		// 从缓存中获取周期表树
		TreeModel<?> treeModel = TreeModel.toTreeModel(getPageCache(), "cache_treecycletables");
		if (treeModel == null)
			return;
		// 查找选中的周期表树结点
		TemplateTreeNode templateTreeNode = (TemplateTreeNode) treeModel.searchByNodeId(selectCtNode);
		// The root node matches every cycle table, through an always-true 1 = 1 condition.
		if ("root".equals(templateTreeNode.getNumber())) {
			qFilter = new QFilter("1", "=", 1);
		} else {
			qFilter = new QFilter("cycletable", "in", cycleTablesIds);
		}

		DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bcm_cycletablereport",
				"id,cycletable,cycletable.name,cycletable.number,entity,cycletabstatus,creator,createtime,modifier,modifytime,currency"
						+ getAddNewSelect(),
				new QFilter[] { currencyfilter, orgPermFilter, qFilter, getFilter(f7IdMap) });
		List<DynamicObject> objectList = new ArrayList<>(16);
		if (!dynamicObjectCollection.isEmpty()) {
			// Rows whose cycle table has no number are dropped.
			objectList = dynamicObjectCollection.stream()
					.filter(e -> kd.bos.util.StringUtils.isNotEmpty(e.getString("cycletable.number")))
					.collect(Collectors.toList());
		}
		// In organization-currency mode a row stays only if its currency equals the organization's
		// currency. Organizations missing from the map drop out. An empty map skips this filter.
		if (isEcCurrency && !objectList.isEmpty()) {
			if (org_curr != null && !org_curr.isEmpty())
				objectList = objectList.stream()
						.filter(dynamicObject -> org_curr.get(dynamicObject.getLong("entity")) != null &&
								dynamicObject.getLong("currency") == org_curr.get(dynamicObject.getLong("entity")).p1)
						.collect(Collectors.toList());
		}
		List<DynamicObject> reportList = new ArrayList<>(10);
		// 组织和周期表的对应关系
		Map<Long, Set<Long>> cycleTablesToOrg;
		// 获取组织和周期表的关系
		cycleTablesToOrg = isTabUserTask() ? TaskReportHelper.getCycleTablesDisByOrg(cycleTablesIds, orgrange) : CycleTablesServiceHelper
				.getCycleTablesDisByOrg(getModelId(), orgrange);
		// 处理未编报的组织和周期表的报表的信息
		dealUnWeavingCtReport(cycleTablesToOrg, objectList, cycleTablesIds, orgrange, org_curr, isEcCurrency, currencyfilter);

		if (isTabUserTask()) {
			List<Long> cycleIdByUserTask = TaskReportHelper.getTemplateByUserTask(getPageCache());
			// This user-task filter runs after the unreported records are handled, so records
			// created there can still be removed here.
			objectList.removeIf(e -> !cycleIdByUserTask.contains(e.getLong("cycletable")));
		}
		getReportListByCT(f7IdMap, objectList, reportList, cycleTablesIds, orgrange, cycleTablesToOrg, org_curr, isEcCurrency);
		updateReportList(reportList, true);

	}
	
	/**
	 * 处理周期表未编报的记录
	 */
	private  void dealUnWeavingCtReport(Map<Long, Set<Long>> cycleTablesToOrg, List<DynamicObject> objectList, Set<Long> cycleTablesIds,
			Set<Long> orgrange, Map<Long, Pair<Long, String>> orgId2CyDys, boolean isEcCurrency, QFilter currencyfilter) {
		//获取当前维度选择
		HashMap<String, Long> f7IdMap = new HashMap<>(16);
		// The current dimensions are read again here. If any of the five is empty, nothing is
		// deleted and the list is not touched.
		f7IdMap = getF7id(null);
		if (f7IdMap == null) {
			return;
		}
		//获取周期表与模板的关系
		Map<Long, Set<Long>> cycleTablesDetail = CycleTablesServiceHelper.getTmplDisCycleTablesDetail(getModelId(), cycleTablesIds);
		if (cycleTablesDetail == null){
			return;
		}
		//要查找的模板Id
		Set<Long> selectTemplateIdSet = new HashSet<>(16);
		cycleTablesDetail.values().forEach(selectTemplateIdSet::addAll);
		// This is a separate copy, so replacing or shrinking it later leaves the set passed to the
		// distribution cache untouched.
		Set<Long> rTempIds = new HashSet<>(selectTemplateIdSet);

		//1:获取模板分配缓存
		Map<Long, Set<Long>> distributeMap = this.getDistributeMapFromCacheNew(this.getModelId(), selectTemplateIdSet, orgrange);

		//2:删除无组织范围的组织成员
		distributeMap = delNoOrgMember(distributeMap, orgrange);

		//获取模板对应的版本模板
		Map<Long, Long> source2Right = kd.fi.bcm.business.util.TemplateUtil.getRightTplIdByVersioned(
				f7IdMap.get("modelf7id"),
				f7IdMap.get("yearf7id"),
				f7IdMap.get("periodf7id"),
				rTempIds);

		List<Pair<String, String>> dimensionPairList = this.getDimensionPairList(isEcCurrency);
		// From here the query works on the versioned template ids, not the ids assigned to the
		// cycle tables.
		rTempIds = new HashSet<>(source2Right.values());
		//从缓存查询模板信息
		List<TemplateModel> templateModelList = ReportRedisCache.queryTemplateModelFromCache(rTempIds,
		this.getModelId(), true);
		//3.剔除按页面维处理的模板及用途为查询的模板
		for (TemplateModel templateModel : templateModelList) {
			boolean flag = this.handleTemplateViewPageDim(dimensionPairList, templateModel, true);
			// A template stays in the query set only when the page dimension check returns false
			// and its usage is not FORQUERY. Otherwise it is removed.
			if (!flag && !templateModel.getUsage().equals(TemplateUsageEnum.FORQUERY.getValue())) {
				continue;
			}
			rTempIds.remove(templateModel.getId());
		}
		QFilter templateFilter = new QFilter("template", "in", rTempIds);
		QFilter orgPermFilter = new QFilter("entity", "in", orgrange);

		DynamicObjectCollection reportColls = QueryServiceHelper.query(ReportListPlugin.class.getName(),"bcm_reportentity",
                "id,model,scene,fyear,period,template,template.number,template.group,entity,reportstatus,creator,createtime,modifier,modifytime,currency,description"+ getAddNewSelect(),
				new QFilter[] { templateFilter, currencyfilter, orgPermFilter, this.getFilter(f7IdMap), this.getReportTypeFilter() }, null);
		List<DynamicObject> dynamicObjectList = new ArrayList<>(16);
		// 待删除的周期表报表记录id
		List<Long> idList = new ArrayList<>(16);
		if (!reportColls.isEmpty()) {
			//过滤掉币种不一样的数据
			if(isEcCurrency){
				dynamicObjectList = reportColls.stream().filter(dynamicObject -> orgId2CyDys.get(dynamicObject.getLong("entity")) != null && orgId2CyDys.get(dynamicObject.getLong("entity")).p1 == dynamicObject.getLong("currency")).collect(Collectors.toList());
			} else {
				dynamicObjectList = reportColls.stream().collect(Collectors.toList());
			}
			// 根据模板分配关系过滤
			if (!dynamicObjectList.isEmpty()) {
				Map<Long, Set<Long>> finalDistributeMap1 = distributeMap;
				dynamicObjectList = dynamicObjectList.stream().filter(dynamicObject -> {
					long orgId = dynamicObject.getLong("entity");
					long templateId = dynamicObject.getLong("template");
					// A report survives only if its organization appears in the distribution set
					// of its template.
					if (finalDistributeMap1.get(templateId) != null &&
							finalDistributeMap1.get(templateId).contains(orgId))
						return true;
					return false;
				}).collect(Collectors.toList());
				Map<Pair<Long, Long>, DynamicObject> orgCtDyoMap = new HashMap<>(16);
				if (!dynamicObjectList.isEmpty()) {
					dynamicObjectList.forEach(dyo -> {
						long orgId = dyo.getLong("entity");
						long templateId = dyo.getLong("template");
						if (orgrange.contains(orgId) && cycleTablesToOrg.get(orgId) != null) {
							for (Long cycleTablesId : cycleTablesIds) {
								// 找出该组织分配到的周期表
								Set<Long> orgDisCt = cycleTablesToOrg.get(orgId);
								if (orgDisCt.contains(cycleTablesId)) {
									Set<Long> ctDisTemplate = cycleTablesDetail.get(cycleTablesId);
									Pair<Long, Long> pair = Pair.onePair(orgId, cycleTablesId);
									// Only the first report found for an (organization, cycle
									// table) pair is recorded. One report can satisfy several
									// cycle tables when each of them contains its template.
									if (ctDisTemplate.contains(templateId) && !orgCtDyoMap.containsKey(pair)) {
										orgCtDyoMap.put(pair, dyo);
									}
								}
							}
						}
					});
				}
				List<DynamicObject> dyoList = new ArrayList<>(16);
				if (!objectList.isEmpty()) {
					objectList.forEach(dyo -> {
						long orgId = dyo.getLong("entity");
						long ctId = dyo.getLong("cycletable");
						Pair<Long, Long> pair = Pair.onePair(orgId, ctId);
						// Rows already matched to a report are kept and their pair is consumed, so
						// later steps see only missing pairs. An unmatched row in WEAVING status
						// is queued for deletion. Unmatched rows in any other status are neither
						// kept nor deleted.
						if (orgCtDyoMap.containsKey(pair)) {
							dyoList.add(dyo);
							orgCtDyoMap.remove(pair);
						} else if (ReportStatusEnum.WEAVING.status().equals(dyo.getString("cycletabstatus"))) {
							idList.add(dyo.getLong("id"));
						}
					});
				}
				// Pairs left here have a template report but no cycle table record. The new
				// records are re-queried so they carry the same columns as the rows already in the
				// list.
				if (!orgCtDyoMap.isEmpty()) {
					List<Long> records = ReportRecordUtil.batchSaveNewCtReportRecords(orgCtDyoMap);
					DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bcm_cycletablereport",
							"id,model,scene,fyear,period,cycletable,cycletable.name,cycletable.number,entity,cycletabstatus,creator,createtime,modifier,modifytime,currency"
									+ getAddNewSelect(),
							new QFilter[]{new QFilter("id", "in", records)});
					if (!dynamicObjectCollection.isEmpty()) {
						dynamicObjectCollection.forEach(dyo -> {
							dyoList.add(dyo);
						});
					}
				}
				objectList = dyoList;
			}
		} else {
			// When no template report exists at all, every existing cycle table row is queued for
			// deletion whatever its status, and the caller's list is emptied.
			if (!objectList.isEmpty()) {
				objectList.forEach(dyo -> {
					idList.add(dyo.getLong("id"));
				});
				objectList.clear();
			}
		}
		// 从表中删除不需要的记录
		if (!idList.isEmpty()) {
            // Deletion comes last, after all matching has finished reading the rows.
            DeleteServiceHelper.delete("bcm_cycletablereport",
                    new QFilter[] { new QFilter("id", "in", idList) });
		}
	}

}
