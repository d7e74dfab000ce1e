package kd.fi.bcm.formplugin.intergration.scheme;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

public class ISSchemeDataCollectPlugin2 extends AbstractBaseListPlugin  implements CountDownListener, HyperLinkClickListener {

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ISSchemeDataCollectPlugin2.class);


	/**
	 * 添加条件到求解公式
	 */
	private void addScope2RunScript(Map<String, Set<String>> resolveParams, RunScriptBuilder run) {
		// The first entry the map yields becomes the dimension being cleared, and every other
		// entry only narrows the scope. Which entry comes first depends on the map returned by
		// getResolveParam. An empty map throws NoSuchElementException here.
		Map.Entry<String, Set<String>> scope = resolveParams.entrySet().iterator().next();
		String dimennum = scope.getKey();
		resolveParams.forEach((key, dimmemnums) -> {
			// The comparison ignores case, so a key that matches the first dimension apart from
			// case is also left out of the scope.
			if (!key.equalsIgnoreCase(scope.getKey())) {
				run.addDimensionScope(key, dimmemnums.toArray(new String[0]));
			}
		});
		// Each member of the first dimension gets its own expression whose right-hand side is
		// null. For example, two Entity members produce two separate null assignments inside the
		// same scope.
		scope.getValue().forEach(dim -> {
			run.appendV(PairList.newWithParam(dimennum, dim));
			run.appendEqualSign();
			run.appendStr(null);
			run.endRunExpress();
		});
	}

	/**
	 * 组装求解公式条件
	 */
	private void addDimenInfo2ResolveParam(Map<String, Set<String>> resolveParams, String dimenNum, String... memberNums) {
		// Duplicate member numbers collapse, and any existing entry for the dimension is replaced.
		Set<String> members = new HashSet<>(Arrays.asList(memberNums));
		resolveParams.put(dimenNum, members);
	}

	/**
	 * 添加录入单元格到 集合
	 */
	private void addEntry2Map(Map<String, Set<String>> curr_org, DynamicObject dot) {
		// The row numbered "Entity" is skipped. All other rows are grouped by currency number, and
		// duplicate org numbers collapse within a currency.
		if (!"Entity".equals(dot.getString("number"))) {
			String currency = dot.getString("currency.number");
			curr_org.computeIfAbsent(currency, k -> new HashSet<>(16));
			Set<String> orgNums = curr_org.get(currency);
			orgNums.add(dot.getString("number"));
		}
	}

	/**
	 * 执行清除脚本
	 */
	private void runClearScript(String modelNum, Long modelId, Set<String> orgNums, String currency) {
		RunScriptBuilder run = new RunScriptBuilder(modelNum);
		Map<String, Set<String>> resolveParams = getResolveParam(modelId);
		// These puts replace any Entity or Currency entry that getResolveParam returned, so the
		// clear is always limited to the given orgs and currency.
		resolveParams.put("Entity", orgNums);
		addDimenInfo2ResolveParam(resolveParams, "Currency", currency);
		addScope2RunScript(resolveParams, run);
		run.runScript();
	}



	/**
	 * 数据归集确认窗回调
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		String callBackId = event.getCallBackId();
		if ("datacollectconfirm".equals(callBackId)) {
			if (MessageBoxResult.Yes == event.getResult()) {
				IPageCache pageCache = this.getPageCache();
				boolean isSync = Boolean.parseBoolean(pageCache.get("isSync"));
				boolean isEntryIntegrate = Boolean.parseBoolean(pageCache.get("isEntryIntegrate"));
				String batchNameStr = pageCache.get("batchName");
				Set<String> batchName = batchNameStr == null ? null : (Set<String>) ObjectSerialUtil.deSerializedBytes(batchNameStr);
				// The parameters are read before the cache is cleared. A later confirm without new
				// cached values reads false for both flags and null for the batch names.
				removeCollectParamCache();
				collect(isSync, isEntryIntegrate, batchName, null, getSelectRowsData());
			}
		}
	}

	private DynamicObjectCollection getSelectRowsData() {
		int[] selectedRows = getSelectedEntry();
		DynamicObjectCollection allDc = this.getModel().getEntryEntity("entryentity");
		DynamicObjectCollection dc = new DynamicObjectCollection();
		// Selected indexes refer to positions in entryentity, and the result keeps the order of
		// the selection.
		for(int row :selectedRows){
			dc.add(allDc.get(row));
		}
		return dc;
	}

	/**
	 * 超链接点击事件，查看执行日志
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		int rowIndex = event.getRowIndex();
		DynamicObjectCollection allDc = this.getModel().getEntryEntity("entryentity");
		DynamicObject dynamicObject = allDc.get(rowIndex);
		// ETL rows open the task detail list instead of the collect log.
		if (dynamicObject.getBoolean("isetltask")) {
			openEtlTaskDetail(rowIndex);
			return;
		}
		Long exeid = dynamicObject.getLong("exeid");
		actionCollectLog(exeid);
	}

	protected void appendEtlTaskRows(Map<Long, DynamicObjectCollection> orgTaskMap,
									  long scence, long year, long period,
									  long currencyId, String currencyNum) {
		// With no orgs, no rows are created and no status is queried.
		if (orgTaskMap == null || orgTaskMap.isEmpty()) {
			return;
		}
		// 收集所有任务ID
		Set<Long> allTaskIds = new java.util.HashSet<>();
		for (DynamicObjectCollection tasks : orgTaskMap.values()) {
			if (tasks != null) {
				tasks.forEach(t -> allTaskIds.add(t.getLong("id")));
			}
		}

		// 一次性批量查询所有组织的最新记录 状态
		Map<Long, Long> orgCurrencyMap = buildOrgCurrencyMap(orgTaskMap.keySet(), currencyId, currencyNum);
		Map<Long, Map<Long, EtlTaskCollectHelper.TaskStatusResult>> allStatusMap =
				EtlTaskCollectHelper.batchQueryLatestRunningStatusMultiOrg(getModelId(), allTaskIds, orgCurrencyMap, scence, year, period);

		// 计算总行数，预创建行
		int totalRows = 0;
		for (DynamicObjectCollection tasks : orgTaskMap.values()) {
			if (tasks != null) {
				totalRows += tasks.size();
			}
		}
		IDataModel dataModel = this.getModel();
		int startRow = dataModel.getEntryRowCount("entryentity");
		dataModel.batchCreateNewEntryRow("entryentity", totalRows);
		// Filling starts after the existing rows, so ETL rows are appended below the rows already
		// in the entry.
		int count = startRow;

		/**
		 * 获取组织名
		 */
		Map<String, String> treeCacheMap = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("treeCacheMap"));
		Map<Long, String> orgNumberMap = new HashMap<>(orgTaskMap.size());
		long modelId = getModelId();
		for (Long oid: orgTaskMap.keySet()) {
			orgNumberMap.put(oid,  MemberReader.findMemberById(modelId, "bcm_entitymembertree", oid).getNumber());
		}

		// 逐行设置
		for (Map.Entry<Long, DynamicObjectCollection> entry : orgTaskMap.entrySet()) {
			Long orgId = entry.getKey();
			DynamicObjectCollection etlTasks = entry.getValue();
			if (etlTasks == null || etlTasks.isEmpty()) {
				continue;
			}
			Map<Long, EtlTaskCollectHelper.TaskStatusResult> statusMap = allStatusMap.get(orgId);

			String orgNumber = orgNumberMap.get(orgId);

			for (DynamicObject task : etlTasks) {
				Long taskId = task.getLong("id");
				dataModel.setValue("orgname", treeCacheMap.get(orgNumber), count);
				dataModel.setValue("org", orgId, count);
				dataModel.setValue("isetltask", true, count);
				dataModel.setValue("taskid", taskId, count);
				dataModel.setValue("number", task.getString("number"), count);
				dataModel.setValue("name", task.getString("name"), count);

				if (statusMap != null && statusMap.get(taskId) != null) {
					EtlTaskCollectHelper.TaskStatusResult statusResult = statusMap.get(taskId);
					DynamicObject runStatus = statusResult.runStatus;
					// When a status record exists but holds no run status, the row is mapped from
					// "F".
					String etlStatus = "F";

					if (runStatus != null) {
						etlStatus = runStatus.getString("state");
						dataModel.setValue("exeid", statusResult.taskLogId, count);
						dataModel.setValue("modifydate", runStatus.getDate("createtime"), count);
						dataModel.setValue("enddate", runStatus.getDate("endtime"), count);

						if (runStatus.getDate("createtime") != null && runStatus.getDate("endtime") != null) {
							// The duration is in milliseconds. For example, a createtime of
							// 10:00:00 and an endtime of 10:01:30 give 90000. Nothing is set when
							// either time is missing.
							Long spend = runStatus.getDate("endtime").getTime() - runStatus.getDate("createtime").getTime();
							StringBuffer sb = calculate(spend);
							dataModel.setValue("spend", sb.toString(), count);
						}
					}
					dataModel.setValue("collectstatus", EtlTaskCollectHelper.mapEtlStatusToCollectStatus(etlStatus), count);
					dataModel.setValue("modifier", statusResult.modifier, count);
					dataModel.setValue("optimestr", statusResult.optime, count);
				} else {
					// Tasks with no recorded status are shown with collect status 1.
					dataModel.setValue("collectstatus", 1, count);
				}

				count++;
			}
		}
	}

	/**
	 * 构建组织-货币映射（适配 EC/DC/业务货币差异）
	 */
	protected Map<Long, Long> buildOrgCurrencyMap(java.util.Collection<Long> orgIds,
												   long currencyId, String currencyNum) {
		Map<Long, Long> orgCurrencyMap = new HashMap<>(16);
		// For EC and DC, each org uses its own default currency and falls back to the selected
		// currency when it has none. Any other currency number uses the selected currency for
		// every org.
		if ("EC".equals(currencyNum) || "DC".equals(currencyNum)) {
			// EC/DC 货币下，需要每个组织使用默认货币
			Map<Long, DynamicObject> orgCurrencys = OrgCurrencyServiceHelper.getOrgDefaultCurrencys(getModelId(), orgIds);
			for (Long orgId : orgIds) {
				DynamicObject cur = orgCurrencys.get(orgId);
				orgCurrencyMap.put(orgId, cur != null ? cur.getLong("id") : currencyId);
			}
		} else {
			// 业务货币下，所有组织统一使用同一货币
			for (Long orgId : orgIds) {
				orgCurrencyMap.put(orgId, currencyId);
			}
		}
		return orgCurrencyMap;
	}

	protected void appendEtlTaskRowsForOrgView() {
		try {
			// When the config switch is off, no tasks are queried and no rows are added.
			if (!ConfigServiceHelper.getBoolParam(0L, "isShowEPMCollectTask")) {
				return;
			}
			DynamicObjectCollection etlTasks = EtlTaskCollectHelper.queryEtlTasksForCM(getModelId());
			Context result = getContext();
			TreeView tree = getCurrentTree();
			String focusNodeId = tree.getTreeState().getFocusNodeId();
			Long orgId = LongUtil.toLong(focusNodeId);
			DynamicObject orgTemp = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number,isleaf,dimension", new QFilter[]{new QFilter("id", "=", orgId)});
			boolean allSub = (boolean) this.getModel().getValue("allsub");
			Map<String, Long> orgRangeId = new HashMap<>(16);
			Set<String> shareOrgs = new HashSet<>(16);
			// The tree is expanded, to a depth of 999, only when the focused org is not a leaf and
			// all subordinates are requested.
			if (!orgTemp.getBoolean("isleaf") && allSub) {
				AbstractTreeNode<Object> root = getOrgTree(getModelId(), this.getPageCache().get("showorgtype"));
				ITreeNode<Object> treeNode = root.getTreeNode(Long.toString(orgId), 999);
				this.handleALLNodes(treeNode, orgRangeId, shareOrgs);
			}
			orgRangeId.put(orgTemp.getString("number"), orgTemp.getLong("id"));
			// When the range holds only the focused org, that org is also treated as a share org.
			if (orgRangeId.size() == 1) {
				shareOrgs.add(orgTemp.getString("number"));
			}
			reSetShareOrgs(orgRangeId, shareOrgs);
			Map<Long, DynamicObjectCollection> orgTaskMap =
					EtlTaskCollectHelper.filterEtlTasks(etlTasks, orgRangeId,
							result.yearNum, result.periodNum, result.currencyNum, result.scenarioNum);
			appendEtlTaskRows(orgTaskMap, result.scenarioId, result.yearId, result.periodId, result.currencyId, result.currencyNum);
		} catch (Exception e) {
			logger.error("appendEtlTaskRowsForOrgView error", e);
		}
	}

	/**
	 * A field left empty on the form yields an empty number and an id of 0 for that dimension.
	 */
	private Context getContext() {
		String yearNum = "";
		String periodNum = "";
		String currencyNum = "";
		String scenarioNum = "";
		long yearId = 0L;
		long periodId = 0L;
		long currencyId = 0L;
		long scenaryoId = 0L;
		if (this.getModel().getValue("year") != null) {
			DynamicObject yearDy = ((DynamicObject) this.getModel().getValue("year"));
			yearNum = yearDy.getString("number");
			yearId = yearDy.getLong("id");
		}
		if (this.getModel().getValue("period") != null) {
			DynamicObject periodDy = ((DynamicObject) this.getModel().getValue("period"));
			periodNum = periodDy.getString("number");
			periodId = periodDy.getLong("id");
		}
		if (this.getModel().getValue("currency") != null) {
			DynamicObject curDy =  ((DynamicObject) this.getModel().getValue("currency"));
			currencyNum = curDy.getString("number");
			currencyId = curDy.getLong("id");
		}

		if (this.getModel().getValue("scenario") != null) {
			DynamicObject sDy =  ((DynamicObject) this.getModel().getValue("scenario"));
			scenarioNum = sDy.getString("number");
			scenaryoId = sDy.getLong("id");
		}
		Context result = new Context(yearNum, periodNum, currencyNum, scenarioNum, yearId,  periodId, currencyId, scenaryoId);
		return result;
	}

	private static class Context {
		public final String yearNum ;
		public final String periodNum;
		public final String currencyNum;
		public final String scenarioNum;
		public final long yearId;
		public final long periodId;
		public final long currencyId;
		public final long scenarioId;


		public Context(String yearNum, String periodNum, String currencyNum, String scenarioNum,
					   long yearId, long periodId, long currencyId, long scenarioId) {
			this.yearNum = yearNum;
			this.periodNum = periodNum;
			this.currencyNum = currencyNum;
			this.scenarioNum = scenarioNum;
			this.yearId = yearId;
			this.periodId = periodId;
			this.currencyId = currencyId;
			this.scenarioId = scenarioId;
		}
	}

	/**
	 * A null or empty selection returns before the context is read.
	 */
	protected void executeEtlTasks(DynamicObjectCollection etlTaskRows, boolean isSync) {
		if (etlTaskRows == null || etlTaskRows.isEmpty()) {
			return;
		}
		Context ctx = getContext();

		// 收集orgId和taskId
		java.util.Set<Long> orgIds = new java.util.HashSet<>();
		java.util.Set<Long> taskIds = new java.util.HashSet<>();
		for (DynamicObject row : etlTaskRows) {
			DynamicObject orgObj = row.getDynamicObject("org");
			// Rows with a missing org, an org id of 0, or a task id of 0 are left out. If either
			// set ends up empty, nothing runs and the entry is not refreshed.
			if (orgObj != null && orgObj.getLong("id") != 0) {
				orgIds.add(orgObj.getLong("id"));
			}
			Long tId = row.getLong("taskid");
			if (tId != null && tId != 0L) {
				taskIds.add(tId);
			}
		}
		if (orgIds.isEmpty() || taskIds.isEmpty()) {
			return;
		}

		EtlTaskCollectHelper.doEtlCollect(getModelId(), orgIds, taskIds,
				ctx.scenarioId, ctx.yearId, ctx.periodId, ctx.currencyId,
				ctx.yearNum, ctx.periodNum, ctx.scenarioNum, ctx.currencyNum,
				isSync);

		refreshEntryEntity();
	}

	/**
	 * 生成ETL任务执行记录
	 */
	private DynamicObject genTaskLog(Long modelId, Long task, Long orgId, Long sceneId, Long yearId, Long periodId, Long currencyId, long logId, String status, String msg) {
		// Every call creates a new record with a fresh global id, the current user, and no end
		// time. The record is returned but not saved here.
		DynamicObject dynaObj = BusinessDataServiceHelper.newDynamicObject("bcm_etltaskrecord");
		dynaObj.set("id", GlobalIdUtil.genGlobalLongId());
		dynaObj.set("model", modelId);
		dynaObj.set("task", task);
		dynaObj.set("org", orgId);
		dynaObj.set("scenario", sceneId);
		dynaObj.set("modifier", Long.valueOf(RequestContext.get().getCurrUserId()));
		dynaObj.set("optime", new Date());
		dynaObj.set("endtime", null);
		dynaObj.set("fy", yearId);
		dynaObj.set("period", periodId);
		dynaObj.set("currency", currencyId);
		dynaObj.set("tasklog", logId);
		dynaObj.set("collectstatus", status);
		dynaObj.set("msg", msg);
		return dynaObj;
	}

	/**
	 * 轮询ETL任务 running 状态，更新页面行状态
	 */
	private void pollEtlTaskRunningStatus() {
		String cachedMap = this.getPageCache().get("cache_etl_running_ids");
		if (cachedMap == null) {
			return;
		}

		Map<Long, Long> taskRunningMap;
		try {
			// If the cached map cannot be read, the poll is skipped without an error.
			taskRunningMap = (Map<Long, Long>) ObjectSerialUtil.deSerializedBytes(cachedMap);
		} catch (Exception e) {
			return;
		}
		if (taskRunningMap == null || taskRunningMap.isEmpty()) {
			return;
		}

		boolean hasChange = false;
		Iterator<Map.Entry<Long, Long>> it = taskRunningMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Long, Long> entry = it.next();
			DynamicObject runStatus = EtlTaskCollectHelper.queryRunningStatus(entry.getValue());
			// Tasks whose status cannot be found stay in the map and are checked again on the next
			// poll.
			if (runStatus == null) {
				continue;
			}
			String state = runStatus.getString("state");
			if (EtlTaskCollectHelper.isTerminalStatus(state)) {
				it.remove();
				hasChange = true;
			}
		}

		// The cache is written back and the entry refreshed only when at least one task reached a
		// terminal state.
		if (hasChange) {
			this.getPageCache().put("cache_etl_running_ids", ObjectSerialUtil.toByteSerialized(taskRunningMap));
			refreshEntryEntity();
		}
	}

	/**
	 * 打开ETL任务详情
	 */
	private void openEtlTaskDetail(int index) {
		DynamicObjectCollection dyncol = this.getModel().getEntryEntity("entryentity");
		DynamicObject row = dyncol.get(index);
		Long taskId = row.getLong("taskid");
		ListShowParameter listShowParameter = new ListShowParameter();
		listShowParameter.setFormId("bos_list");
		listShowParameter.setBillFormId("epdm_etl_running_status");
		// The tab setup is applied before the form is shown.
		XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), listShowParameter);
		// Task ids are passed as strings.
		listShowParameter.setCustomParam("taskIds", java.util.Collections.singletonList(Long.toString(taskId)));
		this.getView().showForm(listShowParameter);
	}

}
