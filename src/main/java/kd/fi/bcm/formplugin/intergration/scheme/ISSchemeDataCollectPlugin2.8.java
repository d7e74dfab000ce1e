package kd.fi.bcm.formplugin.intergration.scheme;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

public class ISSchemeDataCollectPlugin2 extends AbstractBaseListPlugin implements CountDownListener, HyperLinkClickListener {

	@SuppressWarnings("unchecked")
	private Table<Long,Long,DynamicObject> geneSchemeEntity(Long focusNodeId) {
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add(getFilter());
		QFilter qf = new QFilter("templatecatalog", "=", focusNodeId);
		qf.and("id", "not in", DIIntegrationUtil.getCurrentUserNoPermDIScheme(this.getModelId()));
		DynamicObjectCollection schemes = QueryServiceHelper.query("bcm_isscheme", "id", new QFilter[] { getFilter(), qf });
		
		// get current catalog schemes
		if (schemes != null && schemes.size() > 0) {
			List<Long> schemeids = new ArrayList<>(schemes.size());
			for (DynamicObject scheme : schemes) {
				schemeids.add((Long) scheme.getLong("id"));
			}
			qfBuilder.add("scheme", "in", schemeids);
		} else {
			// With no scheme under the catalog, the focused node id itself is used as the scheme
			// filter.
			qfBuilder.add(QFilter.of("scheme = ?", new Object[] { focusNodeId }));
		}

		String SELECT_PROPERTIES = "scheme,scheme.number,entity,entity.number,property,propertyvalue,propertyvalue.id,propertyvalue.number,range,applytype";
		// Within one scheme the rows come sorted by applytype descending, so applytype "0" rows
		// follow the others and their removals run after the puts. Reordering would let a later
		// include put back an org that a "0" row excluded.
		DynamicObjectCollection schemeAssignEntitys = QueryServiceHelper.query("bcm_isschemeassignentity", SELECT_PROPERTIES, qfBuilder.toArray(), "scheme, applytype desc");

		Map<String, Long> orgRangeId = new HashMap<>();
		Set<String> shareOrgs = new HashSet<>(16);

		// collect all nodes of the org tree, including shared ones
		AbstractTreeNode<Object> root = getOrgTree(getModelId(), (String) getPageCache().get("showorgtype"));
		handleALLNodes(root, orgRangeId, shareOrgs);
		reSetShareOrgs(orgRangeId, shareOrgs);

		// scheme - org match table
		Table<Long, Long, DynamicObject> schemeOrgIdMaps = HashBasedTable.create();
		// The lambda below needs an effectively final table, and schemeOrgIdMaps is reassigned
		// after filtering. This alias keeps pointing at the unfiltered table.
		Table<Long, Long, DynamicObject> tempSchemeOrgIdMaps = schemeOrgIdMaps;
		// get schemes with permission range
		for (DynamicObject schemeAssign : schemeAssignEntitys) {
			Long entity = (Long) schemeAssign.getLong("entity");
			Long schemeId = (Long) schemeAssign.getLong("scheme");

			// Assignment rows with scheme 0 are skipped.
			if (schemeId != 0) {
				// entity custom
				Long mId = 0L;
				String mnumber = null;
				boolean isCustom = false;
				// An entity of 0 means the assignment targets a property value, so the member
				// comes from propertyvalue and the range is marked custom.
				if (entity == 0) {
					isCustom = true;
					mId = schemeAssign.getLong("propertyvalue.id");
					mnumber = schemeAssign.getString("propertyvalue.number");
				} else {
					mId = entity;
					mnumber = schemeAssign.getString("entity.number");
				}
				// filter range
				MembRangeItem rangItem = new MembRangeItem("bcm_entitymembertree", mId, mnumber,
						RangeEnum.getRangeByVal(schemeAssign.getInt("range")), isCustom, this.getModelId());
				// matched scheme - column
				String applytype = schemeAssign.getString("applytype");
				// This is the value stored in every cell this assignment adds.
				DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "id, number, name", new QFilter[] { new QFilter("id", "=", schemeId) });
				rangItem.matchItems(memberItem -> {
					// Members outside the current org tree are ignored.
					if (orgRangeId.containsKey(memberItem.number)) {
						if ("0".equals(applytype)) {
							tempSchemeOrgIdMaps.remove(schemeId, orgRangeId.get(memberItem.number));
						} else {
							tempSchemeOrgIdMaps.put(schemeId, orgRangeId.get(memberItem.number), scheme);
						}
					}
				});
			}
		}

		// get all org in orgRange
		Map<Long, String> shareOrg = orgRangeId.entrySet().stream()
				.filter(entry -> tempSchemeOrgIdMaps.columnKeySet().contains(entry.getValue()))
				.collect(Collectors.toMap(
						key -> key.getValue(), 
						value -> value.getKey(),
						(first, second) -> first));
		// shareOrg maps org id back to one number, keeping the first when shared orgs give several
		// numbers for the same id. "*" is added so wildcard entries are returned too.
		List<String> orgNums = new ArrayList<>(shareOrg.values());
		orgNums.add("*");
		List<Long> schemeIds = schemeAssignEntitys.stream().map(schemeAssign -> (Long) schemeAssign.getLong("scheme")).collect(Collectors.toList());
		//获取组织-入库、出库成员两个集合
		Pair<Map<String, List<Long>>, Map<String, List<Long>>> orgMember2Pair = IntegrationUtil.filterSingleMapMems(MemberReader.getDimensionIdByNum(getModelId(), DimTypesEnum.ENTITY.getNumber()), schemeIds, orgNums);
		// remove not contains end owned org
		Table<Long, Long, DynamicObject> result = HashBasedTable.create();
		for (Table.Cell<Long, Long, DynamicObject> cell : schemeOrgIdMaps.cellSet()) {
			String orgNum = shareOrg.get(cell.getColumnKey());
			// A cell stays only when its scheme is in p1 for the org's number or for "*", and is
			// not in p2 for that org's number. For example, scheme 5 under "*" in p1 and under org
			// A in p2 is dropped for A and kept for every other org. "*" is not checked on the p2
			// side.
			if (((orgMember2Pair.p1.get(orgNum) != null && orgMember2Pair.p1.get(orgNum).contains(cell.getRowKey())) || (orgMember2Pair.p1.get("*") != null && orgMember2Pair.p1.get("*").contains(cell.getRowKey())))
				&& (orgMember2Pair.p2.get(orgNum) == null || !orgMember2Pair.p2.get(orgNum).contains(cell.getRowKey()))) {
				result.put(cell.getRowKey(), cell.getColumnKey(), cell.getValue());
			}
		}
		// From here on schemeOrgIdMaps holds only the filtered cells.
		schemeOrgIdMaps = result;

		// gene the table row requirement
		String SELECT_ENTITYMAP = "org, scheme,checkstatus,collectstatus,step,batch,modifier,modifydate,endtime,optime,exeip";
		// Clearing drops the assignment filters, so only the member filter and the scheme/org sets
		// below apply.
		qfBuilder.clear();
		qfBuilder.add(getMembFilter());
		qfBuilder.add(new QFilter("scheme", "in", schemeOrgIdMaps.rowKeySet()));
		qfBuilder.add(new QFilter("org", "in", schemeOrgIdMaps.columnKeySet()));
		DynamicObject[] excutors = BusinessDataServiceHelper.load("bcm_isschemeexecuterec", SELECT_ENTITYMAP, qfBuilder.toArray());
		// replace the value
		for (DynamicObject excutor : excutors) {
			Long schemeId = excutor.getLong("scheme.id");
			Long orgId = excutor.getLong("org.id");
			// The load filters scheme and org separately, so a record can pair a scheme with an
			// org that was never matched to it. Such records are ignored.
			if (schemeOrgIdMaps.contains(schemeId, orgId)) {
				// The cell value changes from the scheme row (id, number, name) to the execution
				// record, so callers get either kind of object.
				schemeOrgIdMaps.put(schemeId, orgId, excutor);
			}
		}

		return schemeOrgIdMaps;
	}

	/**
	 * Same model check as validate() but without a tip.
	 */
	private boolean validateConditionNoTip() {
		if (getModel().getValue("model") == null) {
			return false;
		}
		return true;
	}

	/**
	 * Same member checks as validate() but without a tip.
	 */
	private boolean valicateMembConditionNoTip() {
		if (getModel().getValue("scenario") == null || getModel().getValue("year") == null || getModel().getValue("period") == null || getModel().getValue("currency") == null) {
			return false;
		}
		return true;
	}

	/**
	 * Shows a tip for the first empty field, checked in the order model, scenario, year, period,
	 * currency.
	 */
	private boolean validate() {
		if (getModel().getValue("model") == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择“体系”。", "ISSchemeDataCollectPlugin2_35", "fi-bcm-formplugin"));
			return false;
		}
		if (getModel().getValue("scenario") == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择“情景”。", "ISSchemeDataCollectPlugin2_36", "fi-bcm-formplugin"));
			return false;
		} else if (getModel().getValue("year") == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择“财年”。", "ISSchemeDataCollectPlugin2_10", "fi-bcm-formplugin"));
			return false;
		} else if (getModel().getValue("period") == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择“期间”。", "ISSchemeDataCollectPlugin2_11", "fi-bcm-formplugin"));
			return false;
		} else if (getModel().getValue("currency") == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择“币种”。", "ISSchemeDataCollectPlugin2_37", "fi-bcm-formplugin"));
			return false;
		}
		return true;
	}

	/**
	 * The modal's result comes back under "batchconfirm" as comma-separated batch names.
	 */
	private void showForm() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("modelId", getModelId());
		formShowParameter.setFormId("bcm_batchintegrate");
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "batchconfirm"));
		getView().showForm(formShowParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();

		if (actionId.equals("batchconfirm")) {
			if (returnData == null) {
				getView().showTipNotification(ResManager.loadKDString("未选择批次信息，无法执行数据采集", "ISSchemeDataCollectPlugin2_38", "fi-bcm-formplugin"));
			} else {
				Set<String> batchName = new HashSet<>();
				// Empty pieces are skipped, so "a,,b" yields {a, b}.
				for (String s : ((String) returnData).split(",")) {
					if (StringUtils.isNotEmpty(s)) {
						batchName.add(s);
					}
				}
				doCollect(true, false, batchName);
			}
		}
		if (actionId.equals("taskcloseback")) {
			refreshLeftTree(getModelId());
			refreshEntryEntity();
		}

		if (actionId.equals("bcm_acquisitionmode")) {
			// Cancelling the mode form discards the cached template selection.
			if (returnData == Boolean.FALSE || returnData == null) {
				getPageCache().remove("template");
				return;
			}
			Boolean isSync = Boolean.TRUE;

			@SuppressWarnings("unchecked")
			Map<String, Object> dataMap = (Map<String, Object>) returnData;
			Integer modeType = (Integer) dataMap.get("modeType");

			// Mode 1 runs synchronously and mode 2 asynchronously. Any other value stays
			// synchronous.
			if (modeType == 1) {
				isSync = Boolean.TRUE;
			} else if (modeType == 2) {
				isSync = Boolean.FALSE;
			}

			IPageCache pageCache = getPageCache();
			
			boolean isEntryIntegrate = Boolean.parseBoolean(pageCache.get("isEntryIntegrate"));
			String batchNameStr = pageCache.get("batchName");
			@SuppressWarnings("unchecked")
			Set<String> batchName = null == batchNameStr ? null : (Set<String>) ObjectSerialUtil.deSerializedBytes(batchNameStr);
			
			removeCollectParamCache();
			
			String template = pageCache.get("template");
			@SuppressWarnings("unchecked")
			List<Long> selectTemplate = null == template ? null : (List<Long>) ObjectSerialUtil.deSerializedBytes(template); //预置模板选择
			// Removed once read, so the next collection does not reuse this selection.
			pageCache.remove("template");

			
			//存在etl任务和体系任务顺序执行
			DynamicObjectCollection selectRowsData = getSelectRowsData();
			DynamicObjectCollection etlRows = new DynamicObjectCollection();
			DynamicObjectCollection schemeSelectRows = new DynamicObjectCollection();
			for(DynamicObject row: selectRowsData) {
				if(row.getBoolean("isetltask")) {
					etlRows.add(row);
				}else {
					schemeSelectRows.add(row);
				}
			}
			
			// ETL rows run before scheme rows.
			if (!etlRows.isEmpty()) {
				executeEtlTasks(etlRows, isSync);
			}
			if (!schemeSelectRows.isEmpty()) {
				collect(isSync, isEntryIntegrate, batchName, selectTemplate, schemeSelectRows);
			}
		}

		if ("bcm_templateselect".equals(actionId)) {
			if (returnData == null) return;
			getPageCache().put("template", ObjectSerialUtil.toByteSerialized(returnData));
			// The template list waits in the page cache until the acquisition-mode callback reads
			// it and removes it.
			showAcquisitionModeForm();
		}

		// The same action also refreshes the tree and entries above, so entries are refreshed
		// twice.
		if ("taskcloseback".equals(actionId)) {
			taskCloseBack(returnData);
		}
	}

	@SuppressWarnings("unchecked")
	private void taskCloseBack(Object returnData) {
		// Expects taskinfo as a JSON string whose "data" is another JSON string. A non-null "msg"
		// there means the task went to background execution. Entries are refreshed whatever the
		// payload.
		Map<String, Object> returnMap = (Map<String, Object>) returnData;

		if (returnMap != null) {
			String taskinfoStr = (String) returnMap.get("taskinfo");
			if (taskinfoStr != null) {
				Map<String, Object> taskinfoMap = (Map<String, Object>) JSONObject.parseObject(taskinfoStr, Map.class);
				String dataMapStr = (String) taskinfoMap.get("data");
				if (dataMapStr != null) {
					Map<String, Object> dataMap = (Map<String, Object>) JSONObject.parseObject(dataMapStr, Map.class);

					if (dataMap.get("msg") != null) {
						getView().showSuccessNotification(ResManager.loadKDString("执行时间较长，已进入后台执行中。请查看具体日志以了解执行情况。", "ISSchemeDataCollectPlugin2_21", "fi-bcm-formplugin"));
					}
				}
			}
		}
		refreshEntryEntity();
	}

	/**
	 * whether exist midlib scheme among the selected rows
	 */
	private boolean existMiddleScheme() {

		int[] selectedRows = getSelectedEntry();
		if (selectedRows == null || selectedRows.length == 0)
			return false;

		DynamicObjectCollection dyncol = this.getModel().getEntryEntity("entryentity");
		DynamicObjectCollection col = new DynamicObjectCollection();
		for (int row : selectedRows) {
			col.add(dyncol.get(row));
		}

		for (DynamicObject row : col) {
			DynamicObject scheme = row.getDynamicObject("schemename");
			if ("MIDLIB".equals(scheme.getString("issrc.number"))) {
				return true;
			}
		}
		return false;
	}


	private void batchClearData() {
		if (!validate()) {
			return;
		}

		TreeView orgTree = getControl("treeview_entity");
		Map<String, Object> node = orgTree.getTreeState().getFocusNode();
		String orgId = node.get("id").toString();
		if (StringUtils.isEmpty(orgId)) {
			throw new KDBizException(ResManager.loadKDString("请选择“组织”。", "ISSchemeDataCollectPlugin2_39", "fi-bcm-formplugin"));
		}
		// 收集所有需要被清除数据的组织数据，结构 currency：org1,org2...为了性能分组归类
		Map<String, Set<String>> curr_org = new HashMap<>(16);

		boolean allChild = (Boolean) getModel().getValue("allsub");

		DynamicObject model = (DynamicObject) getModel().getValue("model");
		// add org; if allChild is true, this is add all leaf children; or add org
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(orgId), "bcm_entitymembertree");
		// With allsub set, only leaf members under the org's longnumber in the same model and
		// cslscheme are cleared. Merge nodes are never cleared, which the success message states.
		if (allChild) {

			QFBuilder builder = new QFBuilder("model", "=", model.getLong("id"));
			builder.add("cslscheme", "=", ((DynamicObject) getModel().getValue("cslscheme")).getLong("id"));
			builder.add("longnumber", "like", org.getString("longnumber") + "%");
			builder.add("isleaf", "=", true);
			DynamicObject[] children = BusinessDataServiceHelper.load("bcm_entitymembertree", "id,number,currency", builder.toArray());

			for (DynamicObject dot : children) {
				addEntry2Map(curr_org, dot);
			}

		} else {
			boolean isLeaf = org.getBoolean("isleaf");
			// Without allsub, clearing a non-leaf org is refused.
			if (!isLeaf) {
				throw new KDBizException(ResManager.loadKDString("不可清除合并节点的数据。", "ISSchemeDataCollectPlugin2_40", "fi-bcm-formplugin"));
			}
			addEntry2Map(curr_org, org);
		}

		// 如果是EC币种，按组织各自的币种分组清除；否则在所选币种下清除所有组织
		String currency = ((DynamicObject) getModel().getValue("currency")).getString("number");
		if (currency.equals("EC")) {
			for (Map.Entry<String, Set<String>> key : curr_org.entrySet()) {
				if (key.getValue().isEmpty()) {
					// 过滤之后没数据
					continue;
				}
				runClearScript(model.getString("number"), model.getLong("id"), key.getValue(), key.getKey());
			}
		} else {
			Set<String> orgNums = new HashSet<>(16);
			for (Map.Entry<String, Set<String>> entry : curr_org.entrySet()) {
				orgNums.addAll(entry.getValue());
			}
			if (!orgNums.isEmpty()) {
				runClearScript(model.getString("number"), model.getLong("id"), orgNums, currency);
			}
		}
		if (allChild) {
			getView().showSuccessNotification(ResManager.loadKDString("清除成功，合并节点的数据不会被清除。", "ISSchemeDataCollectPlugin2_41", "fi-bcm-formplugin"));
		} else {
			getView().showSuccessNotification(ResManager.loadKDString("清除成功。", "ISSchemeDataCollectPlugin2_42", "fi-bcm-formplugin"));
		}
	}

	/**
	 * get resolve param
	 */
	private Map<String, Set<String>> getResolveParam(Long modelId) {
		Map<String, Set<String>> resolveParams = new HashMap<>(16);
		/* Process */
		addDimenInfo2ResolveParam(resolveParams, "Process", "IRpt");
		/* AuditTrail */
		addDimenInfo2ResolveParam(resolveParams, "AuditTrail", "EntityInput");
		/* Scenario */
		addDimenInfo2ResolveParam(resolveParams, "Scenario", ((DynamicObject) getModel().getValue("scenario")).getString("number"));
		/* Year */
		addDimenInfo2ResolveParam(resolveParams, "Year", ((DynamicObject) getModel().getValue("year")).getString("number"));
		/* Period */
		addDimenInfo2ResolveParam(resolveParams, "Period", ((DynamicObject) getModel().getValue("period")).getString("number"));
		return resolveParams;
	}
}
