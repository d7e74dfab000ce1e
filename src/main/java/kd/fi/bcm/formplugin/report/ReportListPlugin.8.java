package kd.fi.bcm.formplugin.report;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.datatypeutil.DataTypeConvertUtil;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.context.ReportListContext;
import kd.fi.bcm.formplugin.report.context.ReportListContextProvider;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener,
		IRefreshList, MainPage {

	private boolean withoutOrgTree = false;

	/**
	 * 根据套表生成报表列表
	 */
	private void getReportListByCT(HashMap<String, Long> F7idMap, List<DynamicObject> reportColls,
			List<DynamicObject> reportList, Set<Long> selectCtNodes, Set<Long> orgrange,
			Map<Long, Set<Long>> cycleTablesToOrg, Map<Long, Pair<Long, String>> orgId2CyDys, boolean isEcCurrency) {
		F7idMap = getF7id(F7idMap);
		if (F7idMap == null) {
			return; // 未取到 F7 值

		}
		if (selectCtNodes == null || selectCtNodes.isEmpty()) {
			return; // 没有选择套表节点
		}
		// 按组织、套表把已有的报表放入Map中
		Map<Long, Map<Long, DynamicObject>> dyoMap = new HashMap<>(16); //orgId : {cycletableId : report}
		if (reportColls != null && !reportColls.isEmpty()) {
			reportColls.forEach(ctReport -> {
				long entityId = ctReport.getLong("entity");
				if (!dyoMap.containsKey(entityId)) {
					dyoMap.put(entityId, new HashMap<>(10));
				}
				Map<Long, DynamicObject> dynamicObjectMap = dyoMap.get(entityId);
				dynamicObjectMap.put(ctReport.getLong("cycletable"), ctReport);

			});
		}

		// 遍历组织，组织在 selectCtNodes 的 member 范围内，把 dyoMap 中的 report 给 reportList，否则生成新的dyo
		HashMap<String, Long> finalF7idMap = F7idMap;
		// For each org, the in-range cycle tables are added first, in the order of selectCtNodes,
		// and then that org's remaining saved reports. An org with no saved reports and no
		// matching cycle table adds no rows.
		orgrange.stream().forEach(orgId -> {
			selectCtNodes.stream().forEach(nodeId -> {
				// A row is built only when the org's cycle table set contains the node. Orgs
				// missing from cycleTablesToOrg get no new rows here.
				if (cycleTablesToOrg.containsKey(orgId) && cycleTablesToOrg.get(orgId).contains(nodeId)) {
					//在范围内
					DynamicObject dynamicObject = null;
					if (dyoMap.containsKey(orgId) && dyoMap.get(orgId).containsKey(nodeId)) {
						// The matched report is removed from dyoMap so that the loop at the end
						// for this org adds only the reports left over. Without the removal, a
						// matched report would be listed twice.
						dynamicObject = dyoMap.get(orgId).remove(nodeId);
						// Empty org maps are dropped so the leftover check below finds nothing for
						// this org.
						if (dyoMap.get(orgId) == null || dyoMap.get(orgId).isEmpty()) {
							dyoMap.remove(orgId);
						}

					}
					addReportToList(dynamicObject, finalF7idMap, orgId, nodeId, reportList, isEcCurrency, orgId2CyDys);
				}
			});
			// 把不在范围内的report也添加到reportList中去
			if (dyoMap != null && dyoMap.containsKey(orgId)) {
				if (dyoMap.get(orgId) != null) {
					Map<Long, DynamicObject> objectMap = dyoMap.get(orgId);
					objectMap.entrySet().forEach(
							entry -> addReportToList(entry.getValue(), finalF7idMap, orgId, entry.getKey(), reportList,
									isEcCurrency, orgId2CyDys));
				}

			}

		});

	}

	private void addReportToList(DynamicObject dyo, HashMap<String, Long> finalF7idMap, long orgId, long id,
			List<DynamicObject> reportList, boolean isEcCurrency, Map<Long, Pair<Long, String>> orgId2CyDys) {
		DynamicObject reportListObject = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");

		if (dyo != null) {
			reportListObject.set("modifier", dyo.getLong("modifier"));
			reportListObject.set("modifytime", dyo.getDate("modifytime"));
			reportListObject.set("sendbacker", dyo.getLong("sendbacker"));
			reportListObject.set("sendbacktime", dyo.getDate("sendbacktime"));
			reportListObject.set("sendbacktimes", dyo.get("sendbacktimes"));
			reportListObject.set("commitor", dyo.getLong("commitor"));
			reportListObject.set("committime", dyo.getDate("committime"));
			reportListObject.set("committimes", dyo.get("committimes"));
			reportListObject.set("firstcommittime", dyo.getDate("firstcommittime"));
			reportListObject.set("completetime", dyo.getDate("completetime"));
			reportListObject.set("completer", dyo.get("completer"));
			// 套表-报表 关联
			reportListObject.set("cycletablerpt", dyo.getLong("id"));
		}
		// Every row carries the page's group id, which is the key doDeleteReportList uses to clear
		// these rows.
		reportListObject.set("groupid", gainGroupId());
		reportListObject.set("model", finalF7idMap.get("modelf7id"));
		reportListObject.set("scene", finalF7idMap.get("scenariof7id"));
		reportListObject.set("fyear", finalF7idMap.get("yearf7id"));
		reportListObject.set("period", finalF7idMap.get("periodf7id"));
		// With EC currency on, the org's own currency from orgId2CyDys is used. When that org has
		// no entry, or EC currency is off, the selected currency F7 is used instead.
		Long currId = isEcCurrency && orgId2CyDys.get(orgId) != null ? orgId2CyDys.get(orgId).p1 : finalF7idMap.get("currencyf7id");
		reportListObject.set("currency", currId);
		reportListObject.set("entity", orgId);
		// A pair with no saved report gets the UNWEAVE status. Otherwise the status is copied from
		// the report's cycletabstatus.
		reportListObject.set("reportstatus", dyo == null ? ReportStatusEnum.UNWEAVE.status() : dyo.getString("cycletabstatus"));
		reportListObject.set("creator", getUserId());
		reportListObject.set("createtime", new Date());

		reportListObject.set("cycletable", id);
		reportListObject.set("report", null);
		reportList.add(reportListObject);

	}

	/**
	 * 清理编制报表列表中的数据
	 */
	private void doDeleteReportList() {
		// 根据 groupid 去删除
		SqlParameter[] params = new SqlParameter[1];
		// Only rows of the current group are deleted, so lists built under other group ids are
		// untouched.
		params[0] = new SqlParameter(":fgroupid", 1, gainGroupId());
		DB.execute(BCMConstant.DBROUTE, "delete from t_bcm_reportlist where fgroupid = ? ", params);

	}

	/**
	 * 获取当前选中节点下的模板id。
	 * 
	 * @param selectedNodeId
	 * @return 没有选中节点或树缓存不存在时返回null
	 */
	private Set<Long> getTemplateIds(String selectedNodeId, boolean includeAllSubordinate, boolean includeDirectLevel) {
		Set<Long> templateIdSet = new HashSet<>();
		if (selectedNodeId == null || selectedNodeId.isEmpty()) {
			return null; // 没有选中节点
		}
		// The cache key follows the current view, so the node is looked up in the tree that view
		// built.
		String cacheKey = isCycleTablesView() ? "cache_treecycletables" : "cache_treetemplate";
		@SuppressWarnings("unchecked")
		TreeModel<?> treeModel = TreeModel.toTreeModel(getPageCache(), cacheKey);
		if (null == treeModel) {
			return null;
		}
		TemplateTreeNode templateTreeNode = (TemplateTreeNode) treeModel.searchByNodeId(selectedNodeId);
		getTemplateIdsByTreeNode(templateTreeNode, includeAllSubordinate, includeDirectLevel, templateIdSet);
		return templateIdSet;

	}

	private Set<Long> getCycleTablesIds(String selectedNodeId) {
		Set<Long> templateIdSet = new HashSet<>();
		// The root and an empty selection both give an empty set rather than null, so callers can
		// iterate without a null check.
		if("root".equals(selectedNodeId)) {
			return new HashSet<>(16);
		}
		if (selectedNodeId == null || selectedNodeId.isEmpty()) {
			return new HashSet<>(16);  //防止后面NPE
		}
		// An id with no bcm_cycletable record yields an empty set before the tree is read.
		if(!QueryServiceHelper.exists("bcm_cycletable", LongUtil.toLong(selectedNodeId))) {
			return new HashSet<>(16);  //防止后面NPE
		}
		@SuppressWarnings("unchecked")
		TreeModel<?> treeModel = TreeModel.toTreeModel(getPageCache(), "cache_treecycletables");
		if (treeModel == null) {
			return new HashSet<>(16);  //防止后面NPE
		}

		TemplateTreeNode templateTreeNode = (TemplateTreeNode) treeModel.searchByNodeId(selectedNodeId);
		// 树中找不到该节点时，把选中节点重置为根节点
		if(templateTreeNode == null) {
			if(isCycleTablesView()) {
				Label orgLabel = getView().getControl("templatelabel");
				String ctMessage = ResManager.loadKDString("套表：","ReportListPlugin_112","fi-bcm-formplugin",new Object[0]);
				orgLabel.setText(ctMessage + getTabInfo("ctTabInfo").name);
				// The selection is reset to the root so later lookups stop using a node the tree
				// no longer holds.
				this.getPageCache().put("ctselectedNodeId", treeModel.getRoot().getId());
			}
			return new HashSet<>(16);  //防止后面NPE
		}
		// 选中了具体的套表节点
		if (!"root".equals(templateTreeNode.getNumber())) {
			{
				templateIdSet.add(LongUtil.toLong(templateTreeNode.getId())); // 选中的套表
				return templateIdSet;
			}
		} else {
			// At the root, only direct children that are not templates are collected, so nothing
			// below the first level is read.
			templateTreeNode.getChildren().forEach(childNode -> {
				if (!((TemplateTreeNode) childNode).isIstemplate()) {
					templateIdSet.add(LongUtil.toLong(childNode.getId()));
				}

			});
			return templateIdSet;

		}

	}

	/**
	 * 递归获取节点下的模板
	 * 
	 * @param templateTreeNode
	 * @param includeAllSubordinate
	 *            是否递归
	 * @param includeDirectLevel
	 *            是否包含二级
	 * @param templateIdSet
	 */
	private void getTemplateIdsByTreeNode(TemplateTreeNode templateTreeNode, boolean includeAllSubordinate,
			boolean includeDirectLevel, Set<Long> templateIdSet) {
		if (templateTreeNode == null) {
			return;
		}
		if (templateTreeNode.isIstemplate()) {
			templateIdSet.add(Long.valueOf(templateTreeNode.getId()));

		} else {

			// 无组织树
			if (withoutOrgTree) {
				List<ITreeNode<Object>> childNodeList = new ArrayList<>(16);
				getAllChildNode((ITreeNode)templateTreeNode, childNodeList);

				QFilter qFilter = new QFilter("model", "=", getModelId());
				QFilter usageFilter = new QFilter("usage", "=", '1');
				// The query-report entry drops the usage filter, so templates of any usage are
				// included.
				if("queryreport".equals(getFormCustomParam("used"))){
					usageFilter = null;
				}
				if(usageFilter != null) {
					qFilter.and(usageFilter);
				}

				QFilter templateTypeFilter = new QFilter("templatetype", "in", Lists
						.newArrayList(TemplateTypeEnum.FIX.getType() + "", TemplateTypeEnum.DYNA.getType() + ""));
				qFilter.and(templateTypeFilter);
				qFilter.and(new QFilter("status", "=", '1'));

				qFilter.and(new QFilter("templatecatalog", "in",
						DataTypeConvertUtil.convert(childNodeList.stream().map( n-> n.getId()).collect(Collectors.toList()))));
				GuidePageUtils.filterCatalogTree(getView(), qFilter);
				// 增加权限过滤【基于模型-报表目录的基础数据权限过滤】
				kd.fi.bcm.business.util.TemplateUtil.addFilterForUserAuth(qFilter, getModelId(), Long.valueOf(RequestContext.get().getUserId()));

				DynamicObjectCollection tempColls = TreeBuilder.getTempTreeDynamicObjects( () -> new QFilter[] { qFilter }, null);
				templateIdSet.addAll(
						tempColls.stream().map(t -> t.getLong("id")).collect(Collectors.toList())
				);
				return;
			}
			List<ITreeNode<Object>> treeNodeList = templateTreeNode.getChildren();
			for (ITreeNode<Object> node : treeNodeList) {
				if (((TemplateTreeNode) node).isIstemplate()) {
					templateIdSet.add(Long.valueOf(node.getId()));
				} else {
					// Templates directly under the node are always added. includeDirectLevel adds
					// templates one level further down, and includeAllSubordinate recurses through
					// every deeper catalog.
					if(includeAllSubordinate || includeDirectLevel) {
						List<ITreeNode<Object>> childNodeList = node.getChildren();
						
						for (ITreeNode<Object> childNode : childNodeList) {
							if (((TemplateTreeNode) childNode).isIstemplate()) {
								templateIdSet.add(Long.valueOf(childNode.getId()));
							} else {
								// 不是叶子节点的时候且包含下级
								if (includeAllSubordinate) {
									getTemplateIdsByTreeNode(((TemplateTreeNode) childNode), includeAllSubordinate,
											includeDirectLevel, templateIdSet);
								}
						
							}
						}
					}
					
				}
			}
		}
	}

	/**
	 * 递归收集节点：叶子节点直接加入列表，非叶子节点在处理完每个子节点后加入自身
	 * @param node
	 * @param childNodeList
	 */
	private void getAllChildNode( ITreeNode<Object> node, List<ITreeNode<Object>> childNodeList) {
		if(node.getChildren() == null || node.getChildren().isEmpty()) {
			// node 就是叶子节点
			childNodeList.add(node);
		} else {
			for(ITreeNode<Object> childNode : node.getChildren()) {
				getAllChildNode(childNode, childNodeList);
				childNodeList.add(node);
			}
		}
	}

	/**
	 * One shared formatter is enough because DateTimeFormatter is immutable and thread-safe.
	 */
	private static DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	@Override
	public void packageData(PackageDataEvent e) {
		super.packageData(e);
		// Only column cells are formatted; other event sources are left as they are.
		if (!ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
			return;
		}
		String key = ((ColumnDesc)e.getSource()).getKey();
		if("entity.name".equals(key)){
			// 组织名称优先取页面缓存中树节点的显示名称
			Map<String, String> treeCacheMap = (Map<String, String>)ThreadCache.get("RLPKDTM",
					() -> ObjectSerialUtil.deSerializedBytes(
					this.getPageCache().get("treeCacheMap")));
			String orgNumber = e.getRowData().getString("entity.number");
			String formatValue = treeCacheMap.get(orgNumber);
			// When the tree has no display name for this org number, the row's own entity name is
			// used.
			if(org.apache.commons.lang3.StringUtils.isEmpty(formatValue)){
				formatValue = e.getRowData().getString("entity.name");
			}
			e.setFormatValue(formatValue);
		}else if("openway".equals(key)){
			return;
		}else if("datacollectstatus".equals(key) || "datacollecttime".equals(key)){
			// The status table is cached for the thread, so the query runs once per packaging pass
			// instead of once per row.
			Table<String, String, DynamicObject> status = (Table<String, String, DynamicObject>)ThreadCache.get("STATUS",
					() -> getDataCollectStatus());
			// With no collect records, the status and time cells keep their unformatted values.
			if(status == null || status.size() == 0){
				return;
			}
			String orgNumber = e.getRowData().getString("entity.number");
			String templateNum = e.getRowData().getString("template.number");
			// A collectstatus outside 1 to 5 leaves the cell as an empty string.
			Object value = "";
			if(status.contains(orgNumber, templateNum)){
				DynamicObject dy = status.get(orgNumber, templateNum);
				if("datacollectstatus".equals(key)){
					switch (dy.getInt("collectstatus")){
						case 1:
							value = DataCollectRecordEnum.TOEXCUTE.getValue();
							break;
						case 2:
							value = DataCollectRecordEnum.EXCUTING.getValue();
							break;
						case 3:
							value = DataCollectRecordEnum.EXECUTED.getValue();
							break;
						case 4:
							value = DataCollectRecordEnum.BREAK.getValue();
							break;
						case 5:
							value = DataCollectRecordEnum.READY.getValue();
							break;
					}
				}else{
					// Subtracting '0' turns the digit character into its number. The time is shown
					// only when the status is not the to-execute one.
					if(DataCollectRecordEnum.TOEXCUTE.index - '0' != dy.getInt("collectstatus")){
						LocalDateTime localDateTime = LocalDateTime.ofInstant(dy.getDate("modifydate").toInstant(), ZoneId.systemDefault());
						value = dateTimeFormatter.format(localDateTime);
					}
				}
				e.setFormatValue(value);
			}
		}
	}
	private Table<String, String, DynamicObject> getDataCollectStatus(){
		Table<String, String, DynamicObject> statusTable =  HashBasedTable.create();
		// If scenario, year or period is unset, an empty table is returned and no collect status
		// is shown.
		if(getModel().getValue("scenario") == null || getModel().getValue("year") == null ||getModel().getValue("period") == null ){
			return statusTable;
		}
		Set<Long> orgRange = getOrgRange();
		Set<Long> selectOrgIdSet = QueryMemberDetailsHelper.change2BaseMember(orgRange);
		long yearid = ((DynamicObject) getModel().getValue("year")).getLong("id");
		long periodid = ((DynamicObject) getModel().getValue("period")).getLong("id");
		long scenarioid = ((DynamicObject) getModel().getValue("scenario")).getLong("id");
		QFilter qFilter = new QFilter("model", "=", getModelId());
		qFilter.and("org", "in", selectOrgIdSet);
		qFilter.and("scenario", "=", scenarioid);
		qFilter.and("fy", "=", yearid);
		qFilter.and("period", "=", periodid);
		DynamicObjectCollection status = QueryServiceHelper.query("bcm_datacollect",
				"org.number, template.number, collectstatus, modifydate", qFilter.toArray());
		for(DynamicObject dy : status){
			String org = dy.getString("org.number");
			String template = dy.getString("template.number");
			// Records without an org or template number are skipped. Guava tables reject null
			// keys, and such rows could never match a list row anyway.
			if(StringUtils.isEmpty(org) || StringUtils.isEmpty(template)){
				continue;
			}
			statusTable.put(org, template, dy);
		}
		return statusTable;
	}

	/**
	 * 获取已经解散的组织
	 */
	public Set<Long> getDisposedOrgNumbers(OrgTreeNode root){
		Set<Long> result = new HashSet<>(8);
		try{
			ReportListContextProvider provider = new ReportListContextProvider();
			ReportListContext context = provider.getReportListContext(this);
			FilterOrgStructParam param = new FilterOrgStructParam(context.modelId,
					context.scenceId,context.yearId,context.periodId);
			Set<Long> orgIds = context.collectAllOrgTree((ITreeNode) root);
			if(orgIds.isEmpty()){
				return result;
			}
			result = ReportListContextProvider.getDecreaseOrgIds(param,orgIds,context.modelId);
		}catch (Exception e){
			log.error(e);
		}
		return result;
	}

}
