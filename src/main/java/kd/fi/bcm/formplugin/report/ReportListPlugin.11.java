package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.fi.bcm.business.epm.EPMUtils;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.context.ReportListContext;
import kd.fi.bcm.formplugin.report.context.ReportListContextProvider;
import kd.fi.bcm.formplugin.report.operation.ReportListOPService;
import kd.fi.bcm.formplugin.report.util.DataCollectUtil;
import kd.fi.bcm.formplugin.report.util.ReportRecordUtil;
import kd.fi.bcm.formplugin.util.ReportListUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList,MainPage{

	private String description;
	private String permEntity;
	private static List<String> orgUseList_ItemKeys = Lists.newArrayList("baritemap_ok", "baritemap_cancel",
			"baritemap_submit", "baritemap_return","btn_delete","baritemap_checkup");

	@Override
	@SdkDeprecated
	@SDKMark(description = "")
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		BillList billList = (BillList) this.getView().getControl("billlistap");
		ListSelectedRowCollection coll = billList.getSelectedRows();
		Object[] PKS = new Object[coll.size()];
		for (int i = 0; i < coll.size(); i++) {
			ListSelectedRow row = coll.get(i);
			PKS[i] = row.getPrimaryKeyValue();
		}
		// The selected primary keys are cached before any check runs, so they are stored even when
		// a later check stops the click.
		getPageCache().put("PKS", ObjectSerialUtil.toByteSerialized(PKS));
		// Exit and refresh skip the model check; every other button runs it first.
		if (!"baritemap_exit".equals(itemKey) && !"baritemap_refresh".equals(itemKey)) {
			checkmodel();
		}
		// Buttons in this list check the data period of every selected row's organization. All
		// other buttons check only the organization picked in the tree, and only for the keys
		// listed in checkPeriodOpen.
		if (orgUseList_ItemKeys.contains(itemKey)) {
			if (checkBillListOrgPeriodStatus())
				return;// 组织期间状态
		} else {
			if (checkPeriodOpen(itemKey))
				return;// 数据期间状态
		}
		ReportListContextProvider provider = new ReportListContextProvider(this, false);
        ReportListContext context = provider.getReportListContext(this);
		switch (itemKey) {
		case "initperiodlist":
			openPeriodList();
			break;
		case "btn_datacollect":
            // The collect itself runs in the confirm callback, using the keys captured above
            // rather than reading the selection again.
            DataCollectUtil.datacollectWithConfirmClearData(getModelId(), getView(), new CloseCallBack(this, "bcm_confirm_getdata"), (callbackParam) -> {
                dataCollect(PKS);
                return null;
            });
			break;
		case "btn_start_rpa":
			startRpa();
			break;
		case "btn_rpa_log":
			rpaLog();
			break;
		case "baritemap_viewdes":
			break;
		case "baritemap_refresh":
			itemclick_refresh();
			break;
		case "btn_delete":
			actionDelete();
			break;
		case "btn_convert":
		case "btn_report_calculate":
			actionReportByMerge(itemKey);
			break;
		case "btn_stagecommit":
		case "btn_stageback":{
				// Commit and back share one dialog, which differs only by the operation type
				// passed to it.
				StageOpTypeEnum opEnum = "btn_stagecommit".equals(itemKey)? StageOpTypeEnum.COMMIT:StageOpTypeEnum.BACK;
				ReportListContext stageOpContext = provider.getReportListContextForHBLImport(this);
				// A null context means the scheme, scenario, year or period filter is empty.
				if (null == stageOpContext) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择体系、情景、财年、期间过滤参数，参数不能为空。",
							"ReportListPlugin_183", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				FormShowParameter param = ReportListUtil.getSelectStepFormParam(stageOpContext,opEnum, false);
				param.setCloseCallBack(new CloseCallBack(this, "stageop"));
				this.getView().showForm(param);
			}
			break;
		case "btn_ybcarried":
			actionYbCarried();
			break;
		case "btn_copyhis":
			actionCopyHis();
			break;
		case "baritemap_report":
			actionResult();
			break;
		case "baritemap_checkup":
			DynamicObject[] selectTemplate = this.getSelectTemplates(this.checkSelected());
			if(selectTemplate == null || selectTemplate.length == 0)
				return;
			actionCheckUp();
			break;
		case "commitall":
		{
				DynamicObject[] arr = this.getSelectTemplates(true);
				if (ArrayUtils.isEmpty(arr)) {
					return;
				}
				this.getPageCache().put("selectTemplates",SerializationUtils.toJsonString(Arrays.asList(arr)));
		}
			break;
		// When actionCommitOrSendback returns false, control falls through into the next case, so
		// submit can go on to run the send-back call and then the complete-task code.
		case "baritemap_submit":
			if(actionCommitOrSendback(coll, PKS, "commit_callback"))
				break;
		case "baritemap_return":
			if(actionCommitOrSendback(coll, PKS, "sendback_callback"))
				break;
		case "baritemap_ok":
			dealLogMessage();
			// In the cycle table view, completion goes through the status event. Otherwise it runs
			// as a background job.
			if (isCycleTablesView()){
				templatesStatusClickEvent(itemKey, null);
			}else{
				dispatchCompleteTask("baritemap_ok");
			}
			break;
		case "btn_commitrptverlog":
			commitRptVerLog();
			break;
		case "btn_batchprint":
		case "btn_batchexport":
			showMultiBatchExportView(itemKey);
			break;
		case "btn_openexcel":
			DynamicObject[] selectTemplates = this.getSelectTemplates(this.checkSelected());
			if(selectTemplates == null || selectTemplates.length == 0)
				return;
			this.getView().showTipNotification(ResManager.loadKDString("请确认已安装WPS或Office和最新版本的EPM客户端。如无法打开，请联系系统管理员。",
					"ReportListPlugin_90", "fi-bcm-formplugin", new Object[0]));

			List<Long> selectTemplateIds = Arrays.stream(selectTemplates).map(dynamicObject -> dynamicObject.getLong("template.id")).collect(Collectors.toList());
			JSONObject reportObject = getEPMReportObject(selectTemplateIds);
			String epmUrl = EPMUtils.getEPMUrl(this.getApplicationType().index, getModelId(), reportObject);
			this.getView().download(epmUrl);
			break;
		case "btn_report_merge":
			if (isCM())
				doCheckPermission("bcm_mergecontrollist", "13X5UC=DY6XF");
            if (checkMergeByTemplateCanExecute())
                showMergeParma();
			break;
		case "btn_elicit_data":
			this.getView().invokeOperation("exportlist");
			break;
		case "stage_view":
		case "cycletable_view":
		case "template_view":
			viewItemClick(itemKey);// 切换视图
			break;
		case "baritemap1":
			openMultiPeriodReport();
			break;
		case "btn_floating_area_defaults":
			showFloatingAreaDefaultsView();
			break;
		case "btn_statusreport":
			showStatusReport();
			break;
		case "btn_saveversion":
		{
				FormShowParameter formShowParameter = new FormShowParameter();
				DynamicObject[] seltemp = this.getSelectTemplates(true);
				// An empty, non-null array still passes this check. allMatch over no elements is
				// true, so it then raises the "no record" error.
				if (seltemp == null) {
					return;
				}
				Boolean hasRecord = Arrays.stream(seltemp).allMatch(t -> ReportStatusEnum.UNWEAVE.status().equals(t.getString("reportstatus")));
				if (hasRecord) {
					throw new KDBizException(ResManager.loadKDString("选定的报表没有编制记录，无法保存为版本。",
							"CslReportProcessPlugin_300", "fi-bcm-formplugin", new Object[0]));
				}
				if (seltemp != null && seltemp.length == 1) {
					formShowParameter.setCaption(ResManager.loadKDString("表样数据保存版本",
							"CslReportProcessPlugin_297", "fi-bcm-formplugin", new Object[0]));
				} else {
					formShowParameter.setCaption(ResManager.loadKDString("编制记录保存版本。",
							"CslReportProcessPlugin_299", "fi-bcm-formplugin", new Object[0]));
				}
				formShowParameter.setFormId("bcm_reportversion_multi");
				// The context is checked only after the caption and form id are set, so a null
				// context shows the tip and returns without opening the form.
				if(null == context){
					this.getView().showTipNotification(ResManager.loadKDString("请选择“组织视图”。",
							"ReportListPlugin_184", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				formShowParameter.setCustomParam("reportlistcontext", toByteSerialized(context));
				formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
				formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_reportversion_multi"));
				formShowParameter.setParentPageId(this.getView().getPageId());
				formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				this.getView().showForm(formShowParameter);
		}
			break;
		case "btn_rpadataimport":
			this.getPageCache().remove("distributemap");
			String currentTab = this.getPageCache().get("tabSelected");
			this.refreshCslScheme();
			// Falls back to the entity tab when no tab has been cached as selected.
			this.refreshNoSelectedTabTreeCache(StringUtil.isEmptyString(currentTab) ? "tabpageap_entity" : currentTab);
			this.refreshTree(null);
			this.getPageCache().remove("llist");

			this.openRpaDataImport();
			break;
			case "btn_olapdataimport":
				this.openOlapDataImportDataPage();
				break;
			case "btn_olapimport": //OLAP导入
				this.showOlapImportView(provider.getReportListContextForHBLImport(this));
				break;
			case "btn_olapimportlog": //OLAP导入日志
				this.showOlapImportLogView();
				break;
		default:
			dealLogMessage();
			templatesStatusClickEvent(itemKey, null);
			break;
		}
	}

	/**
	 * Returns true to stop the click. With CM012 off, or for keys not listed here, nothing is
	 * checked.
	 */
	private boolean checkPeriodOpen(String itemKey){
		if (ConfigServiceHelper.getBoolParam(getModelId(), "CM012")) {
			List<String> itemKeys = Lists.newArrayList("baritemap_ok","baritemap_cancel",
					"baritemap_submit","baritemap_return","baritemap_checkup","btn_delete","btn_convert",
							"btn_ybcarried","btn_copyhis","onekeymerge","baritemap_copy",
							"btn_report_merge","btn_report_calculate","btn_stagecommit","btn_stageback");
			if(itemKeys.contains(itemKey)){
				DynamicObject orgObject = this.getSelectedEntity();
				// No selected organization stops the click without showing a tip.
				if(orgObject == null)
					return true;
				String orgNumber = orgObject.getString("number");
				long yearid = ((DynamicObject)this.getModel().getValue("year")).getLong("id");
				long periodid = ((DynamicObject)this.getModel().getValue("period")).getLong("id");
				long scenarioid= ((DynamicObject)this.getModel().getValue("scenario")).getLong("id");

				if(!checkPeriodStatus(getModelId(), orgNumber, scenarioid, yearid ,periodid,"datastatus")) {
					this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。",
							"ReportListPlugin_16", "fi-bcm-formplugin", new Object[0]));
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns true to stop the click. An empty selection is rejected even when CM012 is off,
	 * because the row check runs first.
	 */
	private boolean checkBillListOrgPeriodStatus(){
		if(checkBillRowSelected())
			return true;
		if (!ConfigServiceHelper.getBoolParam(getModelId(), "CM012")) {
			return false;
		} else {
			Set<String> openOrgs = getBillListOrgPeriodStatus();
			// The click is blocked only when none of the selected organizations is open. One open
			// organization is enough to continue.
			if(openOrgs.size() < 1) {
				this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。",
						"ReportListPlugin_16", "fi-bcm-formplugin", new Object[0]));
				return true;
			}
			return false;
		}
	}

	private boolean checkBillRowSelected(){
		BillList billList = (BillList) this.getView().getControl("billlistap");
		ListSelectedRowCollection coll = billList.getSelectedRows();
		if(coll == null || coll.isEmpty()){
			this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。",
					"ReportListPlugin_29", "fi-bcm-formplugin", new Object[0]));
			return true;
		}
		return false;
	}

	private Set<String> getBillListOrgPeriodStatus(){ //校验所选组织的数据期间状态
		// The result is cached per thread under a fixed key. A second call in the same thread
		// reuses the first result, even if the selection or the year, period or scenario has
		// changed since.
		return (Set<String>)ThreadCache.get("getBillListOrgPeriodStatus", () -> {
			DynamicObjectCollection rptLists = getBilllistSelectRows();
			Set<String> orgNums = (Set<String>)rptLists.stream().map(r -> r.getString("entity.number")).collect(Collectors.toSet());
			long yearid = ((DynamicObject)this.getModel().getValue("year")).getLong("id");
			long periodid = ((DynamicObject)this.getModel().getValue("period")).getLong("id");
			long scenarioid= ((DynamicObject)this.getModel().getValue("scenario")).getLong("id");
			Set<String> openOrgs = PeriodSettingHelper.batchSelectPeriodStatusOpen(getModelId(), orgNums, scenarioid ,yearid,periodid, "datastatus");
			return openOrgs;
		});
	}

	private DynamicObjectCollection getBilllistSelectRows(){
		BillList billList = (BillList) this.getView().getControl("billlistap");
		ListSelectedRowCollection coll = billList.getSelectedRows();
		List<Object> pks = new ArrayList<>(coll.size());
		for (int i = 0; i < coll.size(); i++) {
			ListSelectedRow row = coll.get(i);
			pks.add(row.getPrimaryKeyValue());
		}
		DynamicObjectCollection rptLists = ReportServiceHelper.getListDataMap(pks);
		return rptLists;
	}

	private void dispatchCompleteTask(String itemKey) {
		ReportListContextProvider provider = new ReportListContextProvider(this, false);
        ReportListContext context = provider.getReportListContext(this);
        context.setOpKey(itemKey);
		// Groups template ids by organization, so one EPM parameter map is built per organization.
		Map<Long, List<Long>> org2Temps = new HashMap<>(16);
        for (DynamicObject template : context.getTemplates()) {
			org2Temps.putIfAbsent(template.getLong("entity.id"),new ArrayList<>(16));
			org2Temps.get(template.getLong("entity.id")).add(template.getLong("template.id"));
		}
		List<Pair<Long, Map<String, Object>>> paramForEPMs = new ArrayList<>(16);
		for (Map.Entry<Long, List<Long>> entry : org2Temps.entrySet()) {
			// A template listed twice for the same organization keeps one entry, because the merge
			// function keeps the first value.
			Map<String, Long> tempIdStr2Ids = entry.getValue().stream().collect(Collectors.toMap(k -> String.valueOf(k), v -> v, (v1, v2) -> v1));
			Map<String,Object> paramForEPM = ReportRecordUtil.getReportParamForEPM(context.modelId,context.yearId,context.scenceId,
					context.periodId,context.cyId, context.getOrgId(), context.cslSchemeId, tempIdStr2Ids, false);
			// Each map is tagged with its own organization id, while the other parameters come
			// from the shared list context.
			paramForEPM.put("EntityId", entry.getKey());
			paramForEPMs.add(Pair.onePair(entry.getKey(),paramForEPM));
		}
        ReportListOPService service = new ReportListOPService(paramForEPMs);
		JobInfo jobInfo = new JobInfo();
		jobInfo.setAppId(this.getView().getFormShowParameter().getServiceAppId());
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setName(ResManager.loadKDString("任务执行进度", "ReportMultiExportPlugin_47", "fi-bcm-formplugin", new Object[0]));
		jobInfo.setId(UUID.randomUUID().toString());
		jobInfo.setTaskClassname("kd.fi.bcm.formplugin.report.operation.ReportOPTask");
		Map<String, Object> params = new HashMap<>();
		params.put("time", Integer.valueOf(100));
		params.put("service", toByteSerialized(service));
		jobInfo.setParams(params);
		jobInfo.setRunByLang(Lang.get());
		jobInfo.setRunByUserId(getUserId());
		CloseCallBack closeCallBack = new CloseCallBack(this, "completetaskcloseback");
		JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
		clientJobInfo.setCloseCallBack(closeCallBack);
		// The job dialog cannot be sent to the background or stopped, so the page waits until
		// completetaskcloseback fires.
		clientJobInfo.setCanBackground(false);
		clientJobInfo.setCanStop(false);
		clientJobInfo.setTimeout(Integer.valueOf(14400));
		clientJobInfo.setParentPageId(getView().getPageId());
		JobForm.dispatch(clientJobInfo, getView());
	}

	/**
	 * Runs the visibility steps in a fixed order. The report-query hiding comes after the per-view
	 * showing, so it overrides buttons that the view branch just made visible.
	 */
	private void viewItemClick(String itemKey) {
		updateViewItemClickCache(itemKey);
		//循环表视图下隐藏模板操作按钮
		if("cycletable_view".equals(itemKey)){
			// The cycle table view hides the template-only buttons and drops the template catalog
			// permission cache before clearing the filters.
			this.getView().setVisible(false, "baritemap_checkup","btn_delete","btn_convert","btn_copyhis","importandexport",
					"onekeymerge","btn_batchprint","btn_batchexport","baritemap1","btn_openexcel","initperiodlist","btn_datacollect","screenlist");
			PermClassCache.removePermissionCache(getPageCache(), "bcm_templatecatalog");
			//清空过滤条件
			clearScreenlist();
		}else if("stage_view".equals(itemKey)){
			//清除循环表权限缓存
			PermClassCache.removePermissionCache(getPageCache(), "bcm_cycletable");
			this.getView().setVisible(true, "baritemap_checkup","btn_delete","btn_convert","btn_copyhis","importandexport",
					"onekeymerge","btn_batchprint","btn_batchexport","baritemap1","btn_openexcel","initperiodlist","btn_datacollect","screenlist");

		}else{
			PermClassCache.removePermissionCache(getPageCache(), "bcm_cycletable");
			this.getView().setVisible(true, "baritemap_checkup","btn_delete","btn_convert","btn_copyhis","importandexport",
					"onekeymerge","btn_batchprint","btn_batchexport","baritemap1","btn_openexcel","initperiodlist","btn_datacollect","screenlist");
		}
		if(isFromReportQuery()){
			this.getView().setVisible(false, "btn_rpadataimport","btn_copyhis","btn_report_merge","baritemap_ok","baritemap_cancel","baritemap_submit",
					"baritemap_return","btn_delete","btn_convert","initperiodlist","btn_datacollect");
		}

		// Caches are cleared before the tree and list are rebuilt below, so the rebuild reads the
		// permissions for the new view.
		this.visiableViewControl();
		PermClassCache.removePermissionCache(getPageCache(), "bcm_templateentity");
		isCycleTablesView();


		String currentTab = this.getPageCache().get("tabSelected");
		boolean isNoEntityTab = !"tabpageap_entity".equals(currentTab);
		// Leaving a non-entity tab that is not the user task tab forces the view's own tab. The
		// isnotips flag is set only for this forced switch.
		if(isNoEntityTab && !isTabUserTask()) {
			this.getPageCache().put("isnotips", "true");
			Tab tab = this.getControl("tabap");
			tab.selectTab(this.getTabPageAp());
			tab.activeTab(this.getTabPageAp());
		}
		AbstractTreeNode<Object> treeNode = this.buildTreeCache(this.getTabPageAp());
		if(treeNode != null) {
			cacheTabInfo(treeNode, this.getTabPageAp());
		}
		if("tabpageap_entity".equals(currentTab)) {

			this.refreshTabInfo(currentTab);
		}

		refreshTree(getModelId());
		refreshBillList(getF7id(null));

		// The flag is removed whenever the starting tab was not the entity tab, including the user
		// task case where it was never set.
		if (isNoEntityTab) {
			this.getPageCache().remove("isnotips");
		}
	}

	@Override
	public String getPermEntity(String entityId) {
		// With no override set, the caller's entity id is used for permission checks.
		if (permEntity == null) {
			return entityId;
		}
		return permEntity;
	}
}
