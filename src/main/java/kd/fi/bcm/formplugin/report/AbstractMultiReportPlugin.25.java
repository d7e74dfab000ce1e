/*
 * Submits the current report, refreshes its spreadsheet and runs data collection for the page's
 * viewpoint. A commit builds a check from the page's year, period and scenario plus the entity and
 * template, and executeUpdateStatus loads the report record and runs that check. If it passes,
 * report status, descriptions and task status are updated in one transaction, then the tab,
 * buttons and main page are refreshed. Refresh first weighs unsaved edits against parameter CM012
 * and the period status. Data collection builds a map from dimension number to member number and
 * reads the one-shot "reData" page-cache entry to decide whether to clear data first.
 */
package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Lists;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.rule.ExecBizRuleActionEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.reportversion.helper.RptVerSnapshotHelper;
import kd.fi.bcm.formplugin.report.util.DataCollectUtil;
import kd.fi.bcm.spread.datacollect.OrgDCContext;
import kd.fi.bcm.spread.domain.Domain;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;
import kd.fi.bcm.spread.model.IDimMember;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements MainPage, IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

	protected Map<String, Map<String, Map<String, String>>> result = new HashMap<>(8);

	/**
	 * Each of year, period and scenario comes from the page model when its entity type declares
	 * that field; otherwise the id in the command filter is loaded from cache. itemkey and data
	 * are passed on unchanged to executeUpdateStatus.
	 */
	protected void actionCommitReport(String itemkey, Map<String, String> data) {
		DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
		DynamicObject yearDy;
		if (properties.containsKey("bcm_fymembertree")) {
			yearDy = (DynamicObject) getModel().getValue("bcm_fymembertree");
		} else {
			// The filter value must be a Long id, or the cast fails.
			Long yearId = (Long) this.getCommondQFilter().get("bcm_fymembertree").getValue();
			yearDy = BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree");
		}
		DynamicObject periodDy;
		if (properties.containsKey("bcm_periodmembertree")) {
			periodDy = (DynamicObject) getModel().getValue("bcm_periodmembertree");
		} else {
			Long periodId = (Long) this.getCommondQFilter().get("bcm_periodmembertree").getValue();
			periodDy = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bcm_periodmembertree");
		}
		DynamicObject scenarioDy;
		if (properties.containsKey("bcm_scenemembertree")) {
			scenarioDy = (DynamicObject) getModel().getValue("bcm_scenemembertree");
		} else {
			Long scenarioId = (Long) this.getCommondQFilter().get("bcm_scenemembertree").getValue();
			scenarioDy = BusinessDataServiceHelper
					.loadSingleFromCache(scenarioId, "bcm_scenemembertree");
		}

		Map<DimTypesEnum, Object> idMap = this.getCurrentReportCommonParam("id");
		Map<DimTypesEnum, Object> numberMap = this.getCurrentReportCommonParam("number");
		// The entity entry must be present in the number map, since toString is called on it
		// directly.
		String entityNumber = numberMap.get(DimTypesEnum.ENTITY).toString();

		Long templateId = this.getTemplateModel().getId();
		String templateNumber = this.getTemplateModel().getNumber();

		// The dotted keys of this map are what verifySubmitStatus receives as the entity and
		// template context of the submission.
		Map<String, Object> temp = getMap(idMap, entityNumber, templateId, templateNumber);

		// A null record means the report was never saved. Any non-empty warning shows a tip and
		// writes a failed list log under the page-cached opName. Returning false stops
		// executeUpdateStatus before the transaction.
		Predicate<DynamicObject> p = (record) -> {
			String warning = null;
			if (record == null) {
				warning = ResManager.loadKDString("报表未保存，请先进行保存。",
						"AbstractMultiReportPlugin_107", "fi-bcm-formplugin", new Object[0]);

			} else {
				// 进行校验
				// 根据币种id查询币种
				DynamicObject currencyDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", "id, name, number",
						new QFilter[] { new QFilter("id", "=", record.getLong("currency.id")) });
				// The currency is looked up from the record's currency.id, and the record's
				// current reportstatus is passed in so the helper can judge whether submitting
				// from that status is allowed.
				warning = ReportServiceHelper.verifySubmitStatus(temp, record.getString("reportstatus"), this.getModelId(),
						this.getModelNumber(), scenarioDy, yearDy, periodDy, currencyDy, null, true, null);
			}
			if (StringUtils.isNotEmpty(warning)) {
				this.getView().showTipNotification(warning);
				String opName = getPageCache().get("opName");
				writeReportListOpLog(opName, ResultStatusEnum.FAIL.getName());
				return false;
			} else {
				return true;
			}
		};

		this.executeUpdateStatus(p, ReportStatusEnum.COMMIT, itemkey, data);
	}

	private Map<String, Object> getMap(Map<DimTypesEnum, Object> idMap, String entityNumber, Long templateId, String templateNumber) {
		Map<String, Object> temp = new HashMap<>(4);
		temp.put("entity.id", idMap.get(DimTypesEnum.ENTITY));
		temp.put("entity.number", entityNumber);
		temp.put("template.id", templateId);
		temp.put("template.number", templateNumber);
		temp.put("template.name", getTemplateModel().getName());

		// 判断单位是否为末级
		DynamicObject dynamicObject = QueryMemberDetailsHelper.queryOrgMemberDateById(idMap.get(DimTypesEnum.ENTITY));
		temp.put("entity.isleaf", dynamicObject.getBoolean("isleaf"));
		return temp;
	}

	/**
	 * 执行更新状态的方法
	 *
	 * @param p
	 *            校验的函数接口
	 * @param status
	 *            校验成功后，执行的目标报表状态
	 */
	private void executeUpdateStatus(Predicate<DynamicObject> p, ReportStatusEnum status, String itemkey, Map<String, String> data) {
		// The page-cached task type decides which report record getReportRecord returns. That
		// record, possibly null, is what the predicate tests.
		String type = this.getPageCache().get("tasktype");
		DynamicObject record = this.getReportRecord(type);
		if (p.test(record)) { // 校验成功
			// 更新报表列表、任务中心状态，两个更新，采用一个事务，保证一致性
			try (TXHandle tx = TX.required()) {
				try {
					if (record != null) {
						ReportServiceHelper.updateReportStatus(status, new Object[] { record.get("id") });
						// Description text is saved only for the submit and return buttons, and
						// only when the caller supplied data.
						if (data != null && (itemkey.equals("btn_commit") || itemkey.equals("btn_back"))) {
							ReportServiceHelper.updateDescription(new Object[] { record.get("id") }, data);
							ReportServiceHelper.saveDescriptionData(this.getModelId(), new Object[] { record.get("id") }, data, itemkey);
						}
					}
					// Task status is synchronised even when record is null, inside the same
					// transaction as the status change.
					MyTaskStatusHelper.synchronizeTaskStatus(new DynamicObject[] { record }, false);
				} catch (Throwable e) {
					tx.markRollback();
					throw new KDBizException(e.getMessage());
				}
			}
			if (record != null) {
				// The in-memory record is updated only after the transaction closes.
				// execBtnDisplayStrategy and the commit follow-up below read the new status from
				// it without reloading.
				record.set("reportstatus", status.status());
			}

			// 更新报表页签状态
			this.getCurrentReportTabInfo().setReportListStatus(status.status());

			// 更新报表页签
			this.cacherReportTabManager();


			// 重新执行按钮显示策略
			execBtnDisplayStrategy(record);

			String opName = getPageCache().get("opName");
			String result = getPageCache().get("chkresult");
			// "REMIND" marks a weak check that failed without blocking the submit. This branch
			// writes a check-completed log built from year, period, entity and template number
			// instead of the list log. It then removes chkresult so a later operation does not
			// repeat the reminder.
			if (result != null && result.equals("REMIND")) {
				this.getView().showTipNotification(ResManager.loadKDString("存在弱校验不通过，不影响上报。",
						"AbstractMultiReportPlugin_190", "fi-bcm-formplugin", new Object[0]));
				Map<String, String> commonMap = this.getCommonMemberMap();
				OperationLogUtil.writeOperationLog(this.getView(),
						ResManager.loadKDString("勾稽检查",
								"AbstractMultiReportPlugin_176", "fi-bcm-formplugin", new Object[0]),
						String.format(
								ResManager.loadKDString("“%1$s”“%2$s”“%3$s”“%4$s”勾稽检查完成。",
										"AbstractMultiReportPlugin_181", "fi-bcm-formplugin", new Object[0]),
								commonMap.get(DimTypesEnum.YEAR.getNumber()), commonMap.get(DimTypesEnum.PERIOD.getNumber()), commonMap.get(DimTypesEnum.ENTITY.getNumber()), this.getTemplateModel().getNumber()),
						getModelId());
				removeCache("chkresult");
			} else {
				this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。",
						"AbstractMultiReportPlugin_90", "fi-bcm-formplugin", new Object[0]));
				this.writeReportListOpLog(opName, ResultStatusEnum.SUCCESS.getName());
			}

			this.updateReportStatusToMainPage();


		}

		// 若为上报，同步报表合并状态并更新报表快照
		if (record != null && ReportStatusEnum.COMMIT == status && ReportStatusEnum.COMMIT.status().equals(record.getString("reportstatus"))) {
			// Merge status is synchronised first, then the version snapshot task is started, both
			// for the single record id.
			ReportServiceHelper.synCommitMergeStatus(getModelId(), Lists.newArrayList(record.getLong("id")), getView());

			//更新报表快照数据
			RptVerSnapshotHelper.doRptVerSnapTask(Lists.newArrayList(record.getLong("id")), getModelId(), this, getView());
		}


	}


	/**
	 * 重新加载单元格
	 */
	protected void refreshCell() {
		// Reloads cell values into the spread model using the organisation and period
		// related-member suppliers.
		new ReportDataRefleshService().reflesh(this.getSpreadModel(), this.getModelNumber(), this.getOrgRelaMembSupplier(),
				(IRelaMembSupplier) this.getPeriodRelaMembSupplier());
	}

	/**
	 * 刷新
	 */
	protected void refresh() {

		// Edited data is checked before anything is reloaded. If CM012 is on and the period cannot
		// be saved, the cells are reloaded, a tip is shown and the method returns before business
		// rules or the full report refresh.
		if (this.isModified()) {
			if (ConfigServiceHelper.getBoolParam(this.getModelId(), "CM012")
					&& this.checkPeriodCanNotSave()) {
				this.refreshCell();
				this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。",
						"AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
				return;
			}

			// Returning after showConfirm leaves the refresh to whatever handles the
			// "change_confirm_refresh" answer. The prompt appears only when saving is allowed, the
			// template is not a work paper, no "extshowzero" thread-cache flag is set and the page
			// is not in compare-period view.
			if (!this.isReadOnlyByOrgVersioning()) {
				// 数据发生变化且只读模式为false 应该提示保存数据
				if (this.isCanSave() && !this.isWorkPaperTemplate() && ThreadCache.get("extshowzero") == null && !this.isInComparePeriodView()) {
					this.showConfirm(
							ResManager.loadKDString("数据已经发生变化,是否进行保存？",
									"AbstractMultiReportPlugin_16", "fi-bcm-formplugin", new Object[0]),
							"change_confirm_refresh");
					return;
				}
			}
		}

		// Open-action business rules run only outside view mode. The report is then reloaded, unit
		// display reapplied and values pushed to the client, in that order.
		if (!this.isView()) {
			// 业务规则执行
			this.execBizRule(ExecBizRuleActionEnum.OPEN.getValue(), false);
		}
		this.refreshReport();
		this.changeDataUnitDisplay();

		// 重新给客户端下发页面数值
		this.updateClientSpreadValues();

	}

	/**
	 * Compare-period view is recognised only by a "flex_label" entry in the page cache.
	 */
	public boolean isInComparePeriodView() {
		return getPageCache().get("flex_label") != null;
	}


	// 打开进度条并在后台线程执行数据采集
	private void actionDataCollect() {
		// All inputs are read here on the calling thread, so the background DataCollectThread
		// works from these captured values and the spread manager rather than the view.
		Long templateId = this.getTemplateId();
		Long orgId = this.getCurrentOrgInfo().p1;
		String modelnumber = this.getModelNumber();
		Long modelId = this.getModelId();
		Map<String, String> mapViewPoint = this.getMapViewPoint();
		boolean hasdim = this.getTemplateModel().isSaveByDim();
		SpreadManager sm = this.getSpreadModel();
		String pageId = this.getView().getPageId();

		// 打开进度条
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_datacollect_progress");
		param.setCustomParam("ppageId", pageId);
		param.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, "datacollect_callback");
		param.setCloseCallBack(closeCallBack);
		this.getView().showForm(param);

		// 确定是否清除数据后采集
		boolean isClearData = false;
		// reData is a JSON map whose isClearData must be a Boolean, since a missing value fails on
		// unboxing. The entry is removed after reading, so the next collection defaults to not
		// clearing.
		if (this.getPageCache().get("reData") != null) {
			Map<String, Object> reData = (Map<String, Object>) SerializationUtils.fromJsonString(this.getPageCache().get("reData"), Map.class);
			isClearData = (Boolean) reData.get("isClearData");
			// 确定完了之后移除缓存
			this.getPageCache().remove("reData");

		}

		DataCollectThread dt = new DataCollectThread(templateId, orgId, modelnumber, modelId, mapViewPoint, hasdim,
				sm, pageId, isClearData);
		// Collection runs on the formula-collect pool; this method returns while the progress form
		// is still open.
		ThreadPoolService.runFormularCollectThread(() -> dt.run());

	}


	/**
	 * View-point members are written first and page members second, so a page member overrides a
	 * view-point member of the same dimension. Year, period, entity, currency and scenario missing
	 * from both are filled from the report's common numbers.
	 */
	private Map<String, String> getMapViewPoint() {
		Map<String, String> mapViewPoint = new HashMap<>(16);
		genTuples(this.getSpreadModel().getFilter().getViewPointDomain(), mapViewPoint);
		genTuples(this.getSpreadModel().getFilter().getPageDomain(), mapViewPoint);

		Map<String, Object> numbers = this.getCurrentReportCommonParam4StringKey("number");
		if (!mapViewPoint.containsKey(DimTypesEnum.YEAR.getNumber())) {
			mapViewPoint.put(DimTypesEnum.YEAR.getNumber(), numbers.get(DimTypesEnum.YEAR.getNumber()).toString());
		}
		if (!mapViewPoint.containsKey(DimTypesEnum.PERIOD.getNumber())) {
			mapViewPoint.put(DimTypesEnum.PERIOD.getNumber(), numbers.get(DimTypesEnum.PERIOD.getNumber()).toString());
		}
		if (!mapViewPoint.containsKey(DimTypesEnum.ENTITY.getNumber())) {
			mapViewPoint.put(DimTypesEnum.ENTITY.getNumber(), numbers.get(DimTypesEnum.ENTITY.getNumber()).toString());
		}
		if (!mapViewPoint.containsKey(DimTypesEnum.CURRENCY.getNumber())) {
			mapViewPoint.put(DimTypesEnum.CURRENCY.getNumber(),
					numbers.get(DimTypesEnum.CURRENCY.getNumber()).toString());
		}
		if (!mapViewPoint.containsKey(DimTypesEnum.SCENARIO.getNumber())) {
			mapViewPoint.put(DimTypesEnum.SCENARIO.getNumber(),
					numbers.get(DimTypesEnum.SCENARIO.getNumber()).toString());
		}

		// Year and period are resolved against the report's own year and period. The get calls
		// throw NoSuchElementException when a conversion yields an empty Optional.
		Optional<String> specificFy = PeriodUtils.trans2SpecificFy(this.getModelNumber(),
				numbers.get(DimTypesEnum.YEAR.getNumber()).toString(),
				mapViewPoint.get(DimTypesEnum.YEAR.getNumber()));
		Optional<String> trans2SpecificPeriod = PeriodUtils.trans2SpecificPeriod(this.getModelNumber(),
				numbers.get(DimTypesEnum.PERIOD.getNumber()).toString(),
				mapViewPoint.get(DimTypesEnum.PERIOD.getNumber()), true);

		// 转为具体的年度和期间
		mapViewPoint.put(DimTypesEnum.YEAR.getNumber(), specificFy.get());
		mapViewPoint.put(DimTypesEnum.PERIOD.getNumber(), trans2SpecificPeriod.get());
		return mapViewPoint;
	}

	/**
	 * Builds the same viewpoint map as getMapViewPoint except that scenario is not filled from
	 * common params. It runs the collection synchronously on the calling thread and returns its
	 * context.
	 */
	private OrgDCContext doDataCollect() {
		Map<String, String> mapViewPoint = new HashMap<>(16);
		genTuples(this.getSpreadModel().getFilter().getViewPointDomain(), mapViewPoint);
		genTuples(this.getSpreadModel().getFilter().getPageDomain(), mapViewPoint);

		Map<String, Object> numbers = this.getCurrentReportCommonParam4StringKey("number");
		if (!mapViewPoint.containsKey(DimTypesEnum.YEAR.getNumber())) {
			mapViewPoint.put(DimTypesEnum.YEAR.getNumber(), numbers.get(DimTypesEnum.YEAR.getNumber()).toString());
		}
		if (!mapViewPoint.containsKey(DimTypesEnum.PERIOD.getNumber())) {
			mapViewPoint.put(DimTypesEnum.PERIOD.getNumber(), numbers.get(DimTypesEnum.PERIOD.getNumber()).toString());
		}
		if (!mapViewPoint.containsKey(DimTypesEnum.ENTITY.getNumber())) {
			mapViewPoint.put(DimTypesEnum.ENTITY.getNumber(), numbers.get(DimTypesEnum.ENTITY.getNumber()).toString());
		}
		if (!mapViewPoint.containsKey(DimTypesEnum.CURRENCY.getNumber())) {
			mapViewPoint.put(DimTypesEnum.CURRENCY.getNumber(),
					numbers.get(DimTypesEnum.CURRENCY.getNumber()).toString());
		}

		Optional<String> specificFy = PeriodUtils.trans2SpecificFy(this.getModelNumber(),
				numbers.get(DimTypesEnum.YEAR.getNumber()).toString(),
				mapViewPoint.get(DimTypesEnum.YEAR.getNumber()));
		Optional<String> trans2SpecificPeriod = PeriodUtils.trans2SpecificPeriod(this.getModelNumber(),
				numbers.get(DimTypesEnum.PERIOD.getNumber()).toString(),
				mapViewPoint.get(DimTypesEnum.PERIOD.getNumber()), true);

		// 转为具体的年度和期间
		mapViewPoint.put(DimTypesEnum.YEAR.getNumber(), specificFy.get());
		mapViewPoint.put(DimTypesEnum.PERIOD.getNumber(), trans2SpecificPeriod.get());

		// 确定是否清除数据后采集
		boolean isClearData = false;
		// The same one-shot reData handling as in actionDataCollect: the flag is consumed and the
		// cache entry removed.
		if (this.getPageCache().get("reData") != null) {
			Map<String, Object> reData = (Map<String, Object>) SerializationUtils.fromJsonString(this.getPageCache().get("reData"), Map.class);
			isClearData = (Boolean) reData.get("isClearData");
			// 确定完了之后移除缓存
			this.getPageCache().remove("reData");

		}

		OrgDCContext con = DataCollectUtil.doCollectWithClearData(this.getTemplateId(),
				this.getCurrentOrgInfo().p1, this.getModelNumber(), this.getModelId(), mapViewPoint,
				this.getTemplateModel().isSaveByDim(), this.getSpreadModel(), isClearData);
		return con;
	}

	// 获取 多维 维度代表的字段 及维度值
	private static void genTuples(Domain domain, Map<String, String> mapViewPoint) {
		if (domain == null)
			return;
		for (IDimMember m : domain.getAllMembers()) {
			if (m != null)
				mapViewPoint.put(m.getDimension().getNumber(), m.getNumber());
		}
		domain.resetCachedMemberList();
	}

	/**
	 * 检查数据期间是否不可保存
	 */
	protected boolean checkPeriodCanNotSave() {
		// Adjust mode never blocks saving, whatever CM012 or the period status say.
		if (this.isAdjust()) {
			return false;
		}
		Map<String, Pair<Long, String>> currentReportCommonParam4Pair = this.getCurrentReportCommonParam4Pair();
		String orgNumber = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber()).p2;
		Map<DimTypesEnum, Object> idMap = this.getCurrentReportCommonParam("id");
		// The id map entries are unboxed to long, so a missing year, period or scenario id fails
		// here.
		long yearid = (long) idMap.get(DimTypesEnum.YEAR);
		long periodid = (long) idMap.get(DimTypesEnum.PERIOD);
		long scenarioid = (long) idMap.get(DimTypesEnum.SCENARIO);
		boolean isEnable = ConfigServiceHelper.getBoolParam(this.getModelId(), "CM012");
		boolean isOpen = PeriodSettingHelper.checkPeriodStatus(this.getModelId(), orgNumber, scenarioid, yearid, periodid , "datastatus");
		// Saving is blocked only when CM012 is enabled and the entity's data period status for
		// this scenario, year and period is not open; with CM012 off the period status does not
		// matter.
		return isEnable && !isOpen;
	}

	/**
	 * When periodCanNotSave is true, the save is skipped and the closed-period tip is shown;
	 * otherwise the save event runs.
	 */
	protected void callBackChangeConfrim(boolean periodCanNotSave) {
		if (periodCanNotSave) {
			this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。",
					"AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		this.invokeSaveEvent();
	}
}
