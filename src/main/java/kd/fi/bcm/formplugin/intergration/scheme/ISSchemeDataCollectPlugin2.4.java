package kd.fi.bcm.formplugin.intergration.scheme;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.HWModelParamUtil;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.HWModelTypeEnum;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

public class ISSchemeDataCollectPlugin2 extends AbstractBaseListPlugin implements CountDownListener,HyperLinkClickListener {

	/**
	 * An immutable snapshot of the selected year, period, currency and scenario, as numbers and
	 * ids.
	 */
	private static class Context {
		public Context(String yearNum, String periodNum, String currencyNum, String scenarioNum, long yearId, long periodId, long currencyId, long scenarioId) {
			this.yearNum = yearNum;
			this.periodNum = periodNum;
			this.currencyNum = currencyNum;
			this.scenarioNum = scenarioNum;
			this.yearId = yearId;
			this.periodId = periodId;
			this.currencyId = currencyId;
			this.scenarioId = scenarioId;
		}
		public final String yearNum;
		public final String periodNum;
		public final String currencyNum;
		public final String scenarioNum;
		public final long yearId;
		public final long periodId;
		public final long currencyId;
		public final long scenarioId;
	}

	private static final String[] arr = {"Entity", "Scenario", "Year", "Period", "AuditTrail", "Process"};

	private String[] getAllFilterDim() {
		// This returns the shared static array, so a caller that changes it changes it for every
		// instance.
		return arr;
	}

	private void actionExecuteBizrule() {
		// 校验维度参数
		if (!validate()) {
			return;
		}

		final int[] selectedRows = this.getSelectedEntry();
		if (selectedRows == null || selectedRows.length == 0) {
			getView().showTipNotification(ResManager.loadKDString("请先勾选待执行记录，再进行采集。", "ISSchemeDataCollectPlugin2_18", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		DynamicObjectCollection dyncol = (DynamicObjectCollection) this.getModel().getEntryEntity("entryentity");

		// Sets collapse rows that share an org. Every selected row must carry an org, since it is
		// read without a null check.
		Set<Long> orgIds = new HashSet<>(16);
        Set<String> orgNums = new HashSet<>(16);
		for (final int row : selectedRows) {
			orgIds.add(dyncol.get(row).getDynamicObject("org").getLong("id"));
            orgNums.add(dyncol.get(row).getDynamicObject("org").getString("number"));
		}

		DynamicObject sceneObj = (DynamicObject) this.getModel().getValue("scenario");
		DynamicObject yearObj = (DynamicObject) this.getModel().getValue("year");
		DynamicObject periodObj = (DynamicObject) this.getModel().getValue("period");
		DynamicObject currencyObj = (DynamicObject) this.getModel().getValue("currency");

		FormShowParameter parameter = new FormShowParameter();

		Map<String, Object> fmap = new HashMap<>();

		dealWhileFilterData(fmap);
		// The filter data is added first, so the explicit parameters below overwrite any keys they
		// share with it.
		parameter.getCustomParams().putAll(fmap);
		parameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
		// Whole dimension objects are passed here, not ids.
		parameter.setCustomParam(DimTypesEnum.YEAR.getNumber(), yearObj);
		parameter.setCustomParam(DimTypesEnum.PERIOD.getNumber(), periodObj);
		parameter.setCustomParam(DimTypesEnum.SCENARIO.getNumber(), sceneObj);
		parameter.setCustomParam(DimTypesEnum.CURRENCY.getNumber(), currencyObj);
		parameter.setCustomParam("orgIds", orgIds);
        parameter.setCustomParam("orgNums", orgNums);

		Map<Integer, List<Object>> map = this.getlogMessageMap();
		parameter.setCustomParam("logMessageMap", map);

		parameter.setFormId("bcm_isbizrulesetting");
		parameter.getOpenStyle().setShowType(ShowType.Modal);

		this.getView().showForm(parameter);
	}

	private static final List<String> dimKeys = Arrays.asList("scenario", "year", "period", "currency");

	@Override
	public void propertyChanged(final PropertyChangedArgs e) {
		super.propertyChanged(e);
		final String key = e.getProperty().getName();
		// The f7 cache is parsed on every change. commonChange edits it and writes it back to the
		// page cache.
		final Map<String, Object> f7KeyMap = SerializationUtils
				.fromJsonString(this.getPageCache().get("f7Cache"), Map.class);
		switch (key) {
		case "model":
			DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
			if (newValue != null){
				// The thread cache keeps the previous model id when the model is cleared.
				ThreadCache.put("getModelId", newValue.getLong("id"));	
			}
			modelChange(f7KeyMap);
			break;
		case "period":
		case "year":
		case "scenario":
		case "currency":
			commonChange(e, key, f7KeyMap);
			break;
		case "cslscheme":
			saveUserChangedCslscheme((DynamicObject)e.getChangeSet()[0].getNewValue());
			refreshLeftTree(this.getModelId());
			this.refreshEntryEntity();
			break;
		case "allsub":
			changeAllSub(e.getChangeSet()[0].getNewValue());
			break;
		case "showorgtype":
			String showType = (String)this.getModel().getValue("showorgtype");
			this.getPageCache().put("showorgtype", showType);
			refreshLeftTree(this.getModelId());
			this.refreshEntryEntity();
			break;
		case "showscheduletype":
			String showScheduleType = (String)this.getModel().getValue("showscheduletype");
			this.getPageCache().put("showscheduletype", showScheduleType);
			refreshLeftTree(this.getModelId());
			this.refreshEntryEntity();
			break;
		default:
			break;
		}
	}

	/**
	 * The new value is not used; any change to allsub just reloads the entries.
	 */
	private void changeAllSub(Object newValue) {
		this.refreshEntryEntity();
	}

	private void commonChange(final PropertyChangedArgs e, final String key, final Map<String, Object> f7KeyMap) {
		final DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
		// The OC and DC currencies are rejected. The field is cleared, and the method returns
		// before the f7 cache or tree is touched.
		if ("currency".equals(key) && newValue != null
				&& ("OC".equals(newValue.getString("number")) || "DC".equals(newValue.getString("number")))) {
			this.getModel().setValue("currency", null);
			this.getView().showTipNotification(ResManager.loadKDString("暂不支持选择DC和OC。", "ISSchemeDataCollectPlugin2_58", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		final DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
		// Picking the same member again changes nothing, so the cache, tree and entries are not
		// rebuilt.
		if ((newValue != null) && (oldValue != null) && (newValue.getPkValue().equals(oldValue.getPkValue()))) {
			return;
		}
		final Boolean isSureReturn = this.propertyChangedDimUse(key, newValue, false, false);// 判断公共维度（场景、年、期间、币种）联动
		if (!isSureReturn) {
			return;
		}

		// The f7 cache keeps one member id per dimension key. A cleared field removes its key.
		if (newValue != null) {
			f7KeyMap.put(key, newValue.getLong("id"));
		} else {
			f7KeyMap.remove(key);
		}
		this.getPageCache().put("f7Cache", SerializationUtils.toJsonString(f7KeyMap));
		DynamicObject modelDyn = (DynamicObject)this.getModel().getValue("model");
		// This assumes a model is selected; the model value is read without a null check.
		refreshLeftTree(modelDyn.getLong("id"));
		this.refreshEntryEntity();
	}

	private void actionCheckTable() {
		DynamicObject sceneObj = (DynamicObject) this.getModel().getValue("scenario");
		DynamicObject yearObj = (DynamicObject) this.getModel().getValue("year");
		DynamicObject periodObj = (DynamicObject) this.getModel().getValue("period");
		DynamicObject currencyObj = (DynamicObject) this.getModel().getValue("currency");
		IFormView mainPageView = this.getView().getMainView();
		if (mainPageView == null) {
			mainPageView = this.getView();
		}
		// The page id is derived from the main view's page id, so each main page holds at most one
		// such list. A second call activates the existing one.
		String pageId = "dismbidata" + mainPageView.getPageId();
		IFormView childView = mainPageView.getView(pageId);
		
		if(childView==null){
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("bcm_dismbidatalist");
			parameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
			// Only member ids, or null for an empty field, are passed to the list.
			parameter.setCustomParam(DimTypesEnum.YEAR.getNumber(), yearObj == null ? null : yearObj.getLong("id"));
			parameter.setCustomParam(DimTypesEnum.PERIOD.getNumber(), periodObj == null ? null : periodObj.getLong("id"));
			parameter.setCustomParam(DimTypesEnum.SCENARIO.getNumber(), sceneObj == null ? null : sceneObj.getLong("id"));
			parameter.setCustomParam(DimTypesEnum.CURRENCY.getNumber(), currencyObj == null ? null : currencyObj.getLong("id"));
			parameter.setPageId(pageId);
			parameter.setStatus(OperationStatus.EDIT);
			IFormView appPageView = this.getView().getParentView();
			if (appPageView == null) {
				appPageView = this.getView();
			}
			XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), appPageView, parameter);
			appPageView.showForm(parameter);
			XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), this.getView(), parameter);
			this.getView().showForm(parameter);
			this.getView().sendFormAction(appPageView);
		}else{
			IFormView childFormView = mainPageView.getView(pageId);
			childFormView.activate();
			this.getView().sendFormAction(childFormView);
		}
	}

	private void modelChange(Map<String, Object> f7KeyMap){
		propertyChangedModelUse(dimKeys);
		initCslschemeValue(String.valueOf(getModelId()), false);
		// Cached dimension ids are dropped on a model change, because members are looked up per
		// model.
		f7KeyMap.clear();
		DynamicObject modelDyn = (DynamicObject) this.getModel().getValue("model");
		refreshLeftTree(modelDyn.getLong("id"));
		refreshCurrency();
	}

	/**
	 * 切模型后重新设置为新模型的默认币种
	 */
	private void refreshCurrency() {
		// The new model's EC member becomes the currency. If the model has none, the currency
		// field is not set here.
		QFilter modelFilter = new QFilter("model", "=", LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID")));
		QFilter currencyFilter = new QFilter("number", "=", CurrencyEnum.EC.getNumber());
		DynamicObject currencyDy = QueryServiceHelper.queryOne("bcm_currencymembertree", "id", new QFilter[]{modelFilter,currencyFilter});
		if (currencyDy != null){
			this.getModel().setValue("currency", currencyDy.getLong("id"));
		}
	}
	private void actionCollect() {
		doCollect(false, false, null);
	}

	private void actionCollectAsync() {
		final int[] selectedRows = this.getSelectedEntry();
		if (selectedRows == null || selectedRows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先勾选待执行记录，再进行采集。", "ISSchemeDataCollectPlugin2_18", "fi-bcm-formplugin", new Object[0]));
            return;
		}
		// 参数配置校验放在采集处
		if(ConfigServiceHelper.getGlobalBoolParam("P002")) {
			String modelType = HWModelParamUtil.getModelType(this.getModelId());
			if(HWModelTypeEnum.FIN.getNumber().equals(modelType) && this.existMiddleScheme()) {
				this.showForm();
			}else{
				this.doCollect(true, false, null);
			}
		}else {
			this.doCollect(true, false, null);
		}
	}

	private void actionCollectAsync(boolean isEntryIntegrate) {
		this.doCollect(true, isEntryIntegrate, null);
	}

    protected void doCollect(final boolean isSync, final boolean isEntryIntegrate, Set<String> batchName) {
		// 校验维度参数
		if (!validate()) {
			return;
		}
		final int[] selectedRows = this.getSelectedEntry();
		if (selectedRows == null || selectedRows.length == 0) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请先勾选待执行记录，再进行采集。", "ISSchemeDataCollectPlugin2_18", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		final DynamicObjectCollection dyncol = (DynamicObjectCollection) this.getModel()
				.getEntryEntity("entryentity");
		DynamicObjectCollection col = new DynamicObjectCollection();
		for (final int row : selectedRows) {
			col.add(dyncol.get(row));
		}

		// 按isetltask区分ETL任务行与普通方案行
		DynamicObjectCollection etlTaskRows = new DynamicObjectCollection();
		DynamicObjectCollection schemeRows = new DynamicObjectCollection();
		for (final DynamicObject row : col) {
			if (row.getBoolean("isetltask")) {
				etlTaskRows.add(row);
			} else {
				schemeRows.add(row);
			}
		}

		// Running ETL tasks are checked before any scheme row check, so one running ETL task
		// blocks the whole collection, scheme rows included.
		if (!etlTaskRows.isEmpty()) {
			boolean etlRepeatStatus = repeatVerificationForEtlTasks(etlTaskRows);
			if (etlRepeatStatus) {
				this.getView().showTipNotification(ResManager.loadKDString("所选采集任务中有采集状态为'执行中'，请稍后再试。", "ISSchemeDataCollectPlugin2_60", "fi-bcm-formplugin", new Object[0]));
				return;
			}
		}

		// The selection is not empty here, so when there are no scheme rows there is at least one
		// ETL row. ETL-only collections cache the parameters with the replace-import flag always
		// false.
		if (schemeRows.isEmpty()) {
			//仅有ETL任务：缓存参数并弹出采集方式
			if (!etlTaskRows.isEmpty()) {
				cacheCollectParam(isSync, isEntryIntegrate, batchName, false);
				showAcquisitionModeForm();
			}
			return;
		}
		// From here on only scheme rows are checked for base-data sync, running records, import
		// mode and template orgs.
		col = schemeRows;

		final boolean synstatus = this.sysnBase(col);
		if (!synstatus) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("有其它采集正在同步基础资料，请稍后再试。", "ISSchemeDataCollectPlugin2_44", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		final boolean repeatStatus = this.repeatVerification(col);
		if (repeatStatus) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("所选集成方案待执行记录中有采集状态为‘执行中’或‘排队中’，请稍后再试。", "ISSchemeDataCollectPlugin2_48", "fi-bcm-formplugin", new Object[0]));
			return;
		}

        Set<Long> schemeIds = col.stream().map(d -> d.getLong("schemename.id")).collect(Collectors.toSet());
        DynamicObjectCollection integrateimpmodes = QueryServiceHelper.query("bcm_isimportmode", "importmode", new QFilter("scheme", "in", schemeIds).toArray());
        // One scheme with a replace-import mode row is enough to switch the whole batch to replace
        // import.
        boolean isReplaceImport = integrateimpmodes.stream().anyMatch(s -> ISImpModeEnum.REPLACEIMPORT.getCode().equals(s.getString("importmode")));

		// 缓存采集参数
		cacheCollectParam(isSync, isEntryIntegrate, batchName, isReplaceImport);

        if (checkNeedFilterTemplate()) {
            Set<Long> orgIds = col.stream().map(d -> d.getLong("org.id")).collect(Collectors.toSet());
            showTemplateSelectForm(orgIds);
		} else {
			showAcquisitionModeForm();
		}
    }

	/**
	 * ETL任务采集的重复校验：按任务批量查询 bcm_etltaskrecord，
	 * 检查 (任务 + 组织 + 币种 + 场景 + 年 + 期间) 是否已有进行中的采集记录。
	 * 采集维度取自当前选定维度。
	 *
	 * @param etlTaskRows ETL任务行集合（isetltask=true）
	 * @return true=存在进行中记录，需提示用户稍后再试；false=可继续采集
	 */
	protected boolean repeatVerificationForEtlTasks(DynamicObjectCollection etlTaskRows) {
		Context ctx = getContext();
		Set<Long> orgIds = new HashSet<>();
		for (DynamicObject row : etlTaskRows) {
			DynamicObject orgObj = row.getDynamicObject("org");
			// Rows with no org, or org id 0, are ignored. If none remain, the check reports
			// nothing running.
			if (orgObj != null && orgObj.getLong("id") != 0) {
				orgIds.add(orgObj.getLong("id"));
			}
		}
		if (orgIds.isEmpty()) {
			return false;
		}
        // 组织ID -> 币种ID
        Map<Long, Long> orgCurrencyIdMap = buildOrgCurrencyMap(orgIds, ctx.currencyId, ctx.currencyNum);
        // 收集本次待采集项 (任务+组织+币种) 及任务ID集合
        Set<Long> taskIds = new HashSet<>();
        Set<String> taskOrgCurrencyKeys = new HashSet<>();
        for (DynamicObject row : etlTaskRows) {
            Long taskId = row.getLong("taskid");
            DynamicObject orgObj = row.getDynamicObject("org");
            Long orgId = orgObj != null ? orgObj.getLong("id") : 0;
            // Rows without a task id or an org cannot be matched to a record and are skipped.
            if (taskId == null || taskId == 0 || orgId == 0) {
                continue;
            }
            Long curId = orgCurrencyIdMap.get(orgId);
            // Key example: task 101, org 202, currency 303 gives "101_202_303". If the org has no
            // mapped currency the key ends in "_null", and it can never match, because the log
            // loop skips orgs without a mapped currency.
            taskOrgCurrencyKeys.add(taskId + "_" + orgId + "_" + curId);
            taskIds.add(taskId);
        }
        if (taskOrgCurrencyKeys.isEmpty()) {
            return false;
        }
        Set<Long> currencyIds = new HashSet<>(orgCurrencyIdMap.values());
        // 一次性查询ETL任务的采集记录（按模型+任务+组织+场景+年+期间+币种过滤）
        QFilter qf = new QFilter("model", "=", getModelId());
        qf.and("task", "in", taskIds)
                .and("org", "in", orgIds)
                .and("scenario", "=", ctx.scenarioId)
                .and(new QFilter("fy", "=", ctx.yearId))
                .and(new QFilter("period", "=", ctx.periodId))
                .and(new QFilter("currency", "in", currencyIds));
        // 抽取所有tasklog并批量查询 epdm_etl_running_status
        DynamicObjectCollection tasklogs = QueryServiceHelper.query("bcm_etltaskrecord", "tasklog,org,currency,task", qf.toArray());
        if (tasklogs == null || tasklogs.isEmpty()) {
            return false;
        }
        Set<Long> validLogIds = new HashSet<>(16);
        for (DynamicObject taskLog : tasklogs) {
            Long orgId = taskLog.getLong("org");
            // The query matches each field against a whole set, so it can return combinations that
            // were never selected, such as task A with the org of task B. This loop keeps only
            // records whose task, org and currency form one of the selected keys and whose
            // currency is the one mapped for that org.
            Long logCurrencyId = taskLog.getLong("currency");
            Long expectedCurrencyId = orgCurrencyIdMap.get(orgId);
            if (expectedCurrencyId == null || !expectedCurrencyId.equals(logCurrencyId)) {
                continue;
            }
            // 此处判断当前任务是否已进行采集
            String key = taskLog.getLong("task") + "_" + orgId + "_" + logCurrencyId;
            if (!taskOrgCurrencyKeys.contains(key)) {
                continue;
            }
            long logId = taskLog.getLong("tasklog");
            // Records with no task log id cannot be looked up in the running-status table and are
            // dropped.
            if (logId != 0) {
                validLogIds.add(logId);
            }
        }
        if (validLogIds.isEmpty()) {
            return false;
        }
        // 检查是否存在状态为 C / R / S1 的运行记录
        final QFilter taskFilter = new QFilter("deployid", "in", validLogIds);
        taskFilter.and("state", "in", Arrays.asList("C", "R", "S1"));
        return QueryServiceHelper.exists("epdm_etl_running_status", new QFilter[]{taskFilter});
    }

}
