/*
 * Routes the results of child forms, confirm dialogs and background tasks back into a multi-tab
 * report page: closedCallBack switches on the action id and, for each case, refreshes the report,
 * pushes spread values to the client, writes operation logs or starts follow-up work. Cases share
 * state through the page cache; for example, the conversion path stored under "cvtPaths" by
 * convert_confirm is read and removed when the conversion task closes, and the data-collect
 * callback uses the spread model serialized under "sm". Every case that reaches the end of the
 * switch then redoes the data-unit display when a report unit is set, while the cases that return
 * early skip that step.
 */
package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Table;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.model.DataCollectModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.convert.ReportConvertParam;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.rule.ExecBizRuleActionEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.merge.ReportMergeTaskHelper;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.formplugin.report.util.DataCollectUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin
		implements MainPage, IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

	/**
	 * Per-dimension cache entries keyed by dimension, filled lazily from the page-cache entry
	 * "DataTypeAcctCacheKey" in the dimmemberadd case and written back there after each change, so
	 * the map survives between requests.
	 */
	public Map<String, DataTypeAcctCacheInfo> dimCacheInfo;

	protected Map<String, Map<String, Map<String, String>>> result = new HashMap<>(8);

	/**
	 * Page-cache key; the sendback_callback case stores "false" under it when it unlocks the
	 * effective sheet.
	 */
	public String NOT_UNIT_SHEET_LOCK = "notUnitSheetLock";

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		// Parent handling runs first for every action id, before any case below.
		super.closedCallBack(evt);

		String actionId = evt.getActionId();
		Object data = evt.getReturnData();
		// Stays false for cellF7 and is set true only for pasteFloat, so both cases share
		// f7CallBack and differ only in this flag.
		boolean byrowkey = false;
		String opName = "";
		switch (actionId) {
		case "bcm_confirm": {// 系统数据采集
			Object rdata = evt.getReturnData();
			// A null or empty return only queues the collection: one record is built from the
			// template, the model and the current dimension ids, then saved with status TOEXCUTE,
			// and nothing is recalculated on screen.
			if (rdata == null || !StringUtils.isNotEmpty(String.valueOf(rdata))) {
				List<DynamicObject> dataCollectList = new ArrayList<>();
				Map<String,Object> ids = getCurrentReportCommonParam4StringKey("id");
				dataCollectList.add(DataCollectUtil.assemDataCollect(getTemplateId(), getModelId(),ids,String.valueOf(DataCollectRecordEnum.TOEXCUTE.getIndex())));
				kd.fi.bcm.business.util.DataCollectUtil.saveDataCollects(dataCollectList);
				break;
			}
			// Any other return must be a DataCollectModel, otherwise this cast fails.
			DataCollectModel msg = (DataCollectModel) evt.getReturnData();
			// When the collection involved dimensions, the refresh business rule runs and the
			// whole report is reloaded; otherwise only formula values are patched into the spread
			// model and sent to the client.
			if (msg.isHasDim()) {
				execBizRule(ExecBizRuleActionEnum.REFRESH.getValue(), false);
				this.refreshReport();
				this.updateClientSpreadValues();
			}else{
				DataCollectUtil.updataFormulaValue(this.getSpreadModel(),msg,this.getClientViewProxy(),this.getSpreadKey(),this.getCurrentTabModel().getSpreadJson());
				refreshClientRptValue();
			}
			// Both branches end by showing the returned message and saving the spread JSON.
			this.showCalculateTips(msg.getMsg());
			this.invokeSaveSpreadJsonAfterCalculate();
			break;
		}
		case "convert_confirm": {
			if (data == null) {
				break;
			}

			// Model, entity, year, period and scenario are paired as (id, number) to build the
			// conversion context; id values are cast to Long and number values to String.
			Map<DimTypesEnum, Object> idparam = this.getCurrentReportCommonParam("id");
			Map<DimTypesEnum, Object> numparam = this.getCurrentReportCommonParam("number");

			Pair<Long, String> model = Pair.onePair(getModelId(), getModelNumber());
			Pair<Long, String> entity = Pair.onePair((Long) idparam.get(DimTypesEnum.ENTITY),
					(String) numparam.get(DimTypesEnum.ENTITY));
			Pair<Long, String> fy = Pair.onePair((Long) idparam.get(DimTypesEnum.YEAR),
					(String) numparam.get(DimTypesEnum.YEAR));
			Pair<Long, String> period = Pair.onePair((Long) idparam.get(DimTypesEnum.PERIOD),
					(String) numparam.get(DimTypesEnum.PERIOD));
			Pair<Long, String> scene = Pair.onePair((Long) idparam.get(DimTypesEnum.SCENARIO),
					(String) numparam.get(DimTypesEnum.SCENARIO));

			ReportConvertParam convertParam = (ReportConvertParam) data;
			List<Pair<Long, String>> cvtPaths = convertParam.getCvtPath();

			// The chosen conversion path is narrowed to the current entity, year and period before
			// use.
			cvtPaths = ConvertServiceHelper.getCurrectCvtPath(cvtPaths, (Long) entity.p1, (Long) fy.p1, (Long) period.p1);

			// A two-step path whose steps carry the same number leaves nothing to convert, so the
			// method returns and also skips the unit display at the end.
			if (cvtPaths.size() == 2 && ((String) cvtPaths.get(0).p2).equals(cvtPaths.get(1).p2)) {
				return;
			}
			// Saved for the convertTaskCloseBack case, which reads it once and removes it.
			getPageCache().put("cvtPaths", ObjectSerialUtil.toByteSerialized(cvtPaths));
			ExecuteContext covertCtx = ReportMergeTaskHelper.getReportCovertContext(model, scene, fy, period, entity);
			covertCtx.setNowPaths(cvtPaths);
			covertCtx.setCvtScope(convertParam.getCvtScope());

			// For a single-org conversion with no rate from the source to the target currency, the
			// user is asked to confirm; the context is parked under "covertctx" and no task is
			// created in this case.
			if (ConvertServiceHelper.isSingleOrgConvert(convertParam.getCvtScope())) {
				if (ConvertUtil.checkFromReportAndNoExchange(covertCtx)) {
					this.getView()
							.showConfirm(ResManager.loadKDString("没有维护折算前币种到折算币种的汇率，确认继续执行折算(业务规则)？",
									"ReportConvertPlugin_4", "fi-bcm-formplugin"), MessageBoxOptions.OKCancel,
									new ConfirmCallBackListener("confirm_continuebizrule", this));
					getPageCache().putBigObject("covertctx", ObjectSerialUtil.toByteSerialized(covertCtx));
					break;
				}
			}

			// In every other case the conversion task is created at once from the prepared
			// context.
			ReportMergeTaskHelper.createTask(this, covertCtx, "2");
			break;
		}
		case "convertTaskCloseBack": {
			if (data == null) {
				break;
			}
			// Read outside the try because the log title below needs the numbers even when the
			// refresh fails.
			Map<DimTypesEnum, Object> numparam1 = this.getCurrentReportCommonParam("number");
			try {
				Map<DimTypesEnum, Object> idparam1 = this.getCurrentReportCommonParam("id");

				// Any failure in this block, including a missing cached path, is logged and shown,
				// and the task result below is still reported.
				List<Pair<Long, String>> cvtPaths = (List<Pair<Long, String>>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("cvtPaths"));
				getPageCache().remove("cvtPaths");
				// 当前币种为空，或与折算源币种不同且不是EC时刷新报表
				if (idparam1.get(DimTypesEnum.CURRENCY) == null ||
						(idparam1.get(DimTypesEnum.CURRENCY) != null &&
						!idparam1.get(DimTypesEnum.CURRENCY).equals(cvtPaths.get(0).p1) &&
						!"EC".equals(numparam1.get(DimTypesEnum.CURRENCY)))){
					this.refreshReport();
					this.updateClientSpreadValues();
				}

			} catch (Exception e) {
				log.error(e);
				getView().showMessage(e.getMessage());
			}
			// The task reports back as a JSON string under "taskinfo", whose "data" object carries
			// "success" and "msg".
			String taskInfoJson = (String) ((Map<String, Object>) data).get("taskinfo");
			JSONObject taskInfo = JSONObjectUtil.parseObjectOrder(taskInfoJson);
			String msg = taskInfo.getJSONObject("data").getString("msg");
			// For scenario SC, year FY, period P1 and entity E1 the title reads SC|FY|P1|E1.
			StringBuilder logTitle = new StringBuilder(
					String.format("%1$s|%2$s|%3$s|%4$s", numparam1.get(DimTypesEnum.SCENARIO),
							numparam1.get(DimTypesEnum.YEAR), numparam1.get(DimTypesEnum.PERIOD),
							numparam1.get(DimTypesEnum.ENTITY)));
			// Success shows a notification, failure shows the task message in a dialog, and both
			// write an operation log with the same title.
			if (taskInfo.getJSONObject("data").getBoolean("success")) {
				this.getView().showSuccessNotification(
						ResManager.loadKDString("折算成功。", "AbstractMultiReportPlugin_157", "fi-bcm-formplugin"));
				this.writeMultiLangLog(
						new OpNameMultiLangEnumBridge("折算", "AbstractMultiReportPlugin_155", "fi-bcm-formplugin", "convert"),
						new OPDescMultiLangEnumBridge("%s折算成功。", "AbstractMultiReportPlugin_154", "fi-bcm-formplugin",
								new String[] { logTitle.toString() }));

			} else {
				this.getView().showMessage(
						ResManager.loadKDString("折算存在问题", "AbstractMultiReportPlugin_153", "fi-bcm-formplugin"), msg,
						MessageTypes.Default);
				this.writeMultiLangLog(
						new OpNameMultiLangEnumBridge("折算", "AbstractMultiReportPlugin_155", "fi-bcm-formplugin", "convert"),
						new OPDescMultiLangEnumBridge("%s折算失败。", "AbstractMultiReportPlugin_156", "fi-bcm-formplugin",
								new String[] { logTitle.toString() }));
			}
			break;
		}
		case "pasteFloat":
			// The "processing" entry is removed before the paste result is handled as an F7 return
			// with the row-key flag set.
			getPageCache().remove("processing");
			byrowkey = true;
			f7CallBack(evt, byrowkey);
			
			break;
		case "cellF7":
			f7CallBack(evt, byrowkey);
			break;
		case "dimmemberadd":
			// Runs only when user-defined dimensions are flagged in the page cache; if neither the
			// field nor the cache holds the map, the method returns and skips the unit display.
			if (getPageCache().get("userdefineddim") != null) {
				List<String> userdefined = CellDataTypeUtil.getUserDefined(getModelId(),getPageCache());
				if (dimCacheInfo == null) {
					String serial = getPageCache().get("DataTypeAcctCacheKey");
					if (StringUtils.isEmpty(serial)) {
						return;
					}
					dimCacheInfo = (Map<String, DataTypeAcctCacheInfo>) deSerializedBytes(serial);
				}

				for (String dim : userdefined) {
					// Each user-defined dimension's entry is reset to null, and the whole map is
					// serialized back into the page cache.
					dimCacheInfo.put(dim, null);
				}
				getPageCache().put("DataTypeAcctCacheKey", toByteSerialized(dimCacheInfo));
			}
			break;
		case "carry_confirm":
			// 结转特殊处理
			ThreadCache.put("needCheckPerm", true);
			this.refreshReport();
			ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
			reportStyleHandle.statusControl(false, isWithCwp());
			this.updateClientSpreadValues();
			// A returned value is a serialized string, deserialized here into the success message.
			if (evt.getReturnData() != null) {
				getView().showSuccessNotification((String) ObjectSerialUtil.deSerializedBytes(evt.getReturnData().toString()));
			}
			break;
		case "bcm_tempformula_view":
			if (evt.getReturnData() == null) {
				return;
			}
			// The return is a row/column table of formulas; each one is written into the matching
			// cell of the effective sheet, then the model is cached so the change persists.
			@SuppressWarnings("unchecked")
			Table<Integer, Integer, String> formulas = (Table<Integer, Integer, String>) evt.getReturnData();
			formulas.cellSet().forEach(c -> getEffectiveSheet().getCell(c.getRowKey(), c.getColumnKey()).setFormula(c.getValue()));
			cacheSpreadModel();
			break;
		case "datacollect_callback":// 数据采集回调，后台已计算好值并刷到后端模型。1.需要刷新数据；2.保存
			// isCalStaging switches to staging mode: the save rule and
			// generateDataOfCurrPeriodOrYDT are skipped, and afterwards the sheet's staging
			// markers are handled instead of saving the spread JSON.
			boolean isCalStaging = ConfigServiceHelper.getBoolParam(getModelId(), "isCalStaging");
			// Progress is reset to 0 even when the method returns early just below.
			this.getPageCache().put("datacollect_progress", "0");
			if (StringUtil.isEmptyString(this.getPageCache().get("sm"))) {
				return;
			}
			// The background-computed spread model replaces the current one and is removed from
			// the cache so it is applied only once.
			this.spread = JsonSerializerUtil.toSpreadManager(this.getPageCache().get("sm"));
			this.getPageCache().remove("sm");
			if (getTemplateModel().isSaveByDim()) {// 需要保存
				ThreadCache.put("needCheckPerm", true);
				//保存临时数据，无需执行保存相关操作
				if(!isCalStaging){
					execBizRule(ExecBizRuleActionEnum.SAVE.getValue(), false);
					this.generateDataOfCurrPeriodOrYDT();
				}
			} 
			this.refreshReport();
			this.updateClientSpreadValues();

			String succnums = this.getPageCache().get("succnums");
			String failnums = this.getPageCache().get("failnums");
			String tipnums  = this.getPageCache().get("tipnums");
			// Counts are joined with "!", so 5, 1 and 0 give "5!1!0"; a count absent from the
			// cache appears as "null".
			this.showCalculateTips(succnums + "!" + failnums + "!" + tipnums);
			this.writeDatacollectOpLog(succnums, failnums);
			this.setRefreshListFlag();
			
			if(isCalStaging){
				//写临时数据进缓存
				if(getEffectiveSheet().getUserObject().containsKey("cic")){
					this.setModified(true);
					getEffectiveSheet().getUserObject().remove("cic");
					cacheSpreadModel();
				}
				//临时数据页签显示
				if(getEffectiveSheet().getUserObject().containsKey("cri")){
					long reportid = (long) getEffectiveSheet().getUserObject().get("cri");
					Map<String,Long> filterMap = commonFilterMap();					
					DynamicObject record = queryReportRecord(filterMap, "modifytime");
					if (record != null) {
						this.getCurrentReportTabInfo().setReportListModifier(this.getUserId());
						this.getCurrentReportTabInfo().setReportListModifytime(record.getDate("modifytime"));
						this.getCurrentReportTabInfo().setReportListStatus(ReportStatusEnum.WEAVING.status());
						this.getCurrentReportTabInfo().setReportListInfo("report", reportid);
						this.getCurrentReportTabInfo().setReportId(reportid);
						cacherReportTabManager();
					}
					getEffectiveSheet().getUserObject().remove("cri");
					cacheSpreadModel();
				}
				// Staging mode stops here, so invokeSaveSpreadJsonAfterCalculate runs only on the
				// normal path.
				break;
			}
			this.invokeSaveSpreadJsonAfterCalculate();
			break;

		case "bcm_celldifference":// 单元格比较
			if (evt.getReturnData() != null) {
				// The return is a serialized tuple of cell maps with keys r, c and v, a spread
				// manager, and a direction string read from p3.
				Tuple<List<Map<String, Object>>, SpreadManager, String> result = (Tuple<List<Map<String, Object>>, SpreadManager, String>) ObjectSerialUtil
						.deSerializedBytes((String) evt.getReturnData());
				String p3 = result.p3;
				List<Map<String, Object>> maps = result.p1;
				String tips = null;
				// "newentry" writes the values into the server-side cells and clears each cell's
				// change flag; "option" pushes the values to the client under the "report" spread
				// key; any other value shows no tip.
				if ("newentry".equals(p3)) {
					for (Map<String, Object> map : maps) {
						Cell cell = getEffectiveSheet().getCell(Integer.parseInt(map.get("r").toString()), Integer.parseInt(map.get("c").toString()));
						cell.setValue(map.get("v"));
						cell.setChangeVal(false);
					}
					cacheSpreadModel();
					tips = ResManager.loadKDString("单元格值前端同步后台成功。", "MultiViewTemplateProcess_120", "fi-bcm-formplugin");
				}
				if ("option".equals(p3)) {
					SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(),"report",maps);
					tips = ResManager.loadKDString("单元格值后台同步前端成功。", "MultiViewTemplateProcess_119", "fi-bcm-formplugin");
				}
				if (StringUtils.isNotEmpty(tips)) {
					getView().showTipNotification(tips);
				}
			}
			break;
		case "commit_callback":
			if (data != null) {
				// The operation name is cached, then the report is committed, and the list flag,
				// status bar and spread style are refreshed.
				opName = ResManager.loadKDString("上报", "AbstractMultiReportPlugin_75", "fi-bcm-formplugin");
				getPageCache().put("opName", opName);
				actionCommitReport("btn_commit", (Map<String, Object>) data);
				setRefreshListFlag();
				setReportStausBar(null);
				controlSpreadStyle(null);
			}
			break;
		case "sendback_callback":
			if (data != null) {
				opName = ResManager.loadKDString("打回", "AbstractMultiReportPlugin_77", "fi-bcm-formplugin");
				getPageCache().put("opName", opName);
				actionBackReport("btn_back", (Map<String, Object>) data);
				setRefreshListFlag();
				setReportStausBar(null);
				// Sending back reopens the sheet: the lock flag becomes "false", the effective
				// sheet is unlocked on the client, and the data collect button is enabled.
				getPageCache().put(NOT_UNIT_SHEET_LOCK, "false");
				SpreadClientInvoker.invokeUnLockSheetMethod(getClientViewProxy(), "report", Collections.singletonList(getEffectiveSheet().getSheetName()));
				controlSpreadStyle(null);
				setRPTEnable(true, "btn_datacollect");
			}
			break;
		case "chkTask":
			try {
				if (data == null) {
					break;
				}
				Map<DimTypesEnum, Object> map = this.getCurrentReportCommonParam("number");
				Object yearNum = map.get(DimTypesEnum.YEAR);
				Object periodNum = map.get(DimTypesEnum.PERIOD);
				Object orgNum = map.get(DimTypesEnum.ENTITY);
				Object tempNum = this.getTemplateModel().getNumber();
				
				String taskInfoJson = (String) ((Map<String, Object>) data).get("taskinfo");
				JSONObject taskInfo = JSONObjectUtil.parseObjectOrder(taskInfoJson);
				JSONObject custData = taskInfo.getJSONObject("data");
				// An errorMsg in the task data is a serialized string shown as an error, and the
				// method returns without the unit display step.
				if (custData.get("errorMsg") != null) {
					this.getView().showErrorNotification(
							(String) ObjectSerialUtil.deSerializedBytes(custData.getString("errorMsg")));
					return;
				}
				// The result enum is serialized as well; its string form is cached under
				// "chkresult" for later reads.
				CheckResultenum rs = (CheckResultenum) ObjectSerialUtil.deSerializedBytes((String) custData.get("result"));
				this.getPageCache().put("chkresult", rs.toString());
				if (rs == CheckResultenum.SUCCESS) {
					this.getCurrentReportTabInfo().setReportListInfo("checkresult", CheckResultenum.SUCCESS.getIndex());
					this.getView().showSuccessNotification(
							ResManager.loadKDString("勾稽检查通过。", "AbstractMultiReportPlugin_175", "fi-bcm-formplugin"), 2000);
					this.writeMultiLangLog(new OpNameMultiLangEnumBridge("勾稽检查", "AbstractMultiReportPlugin_176","fi-bcm-formplugin","check"), 
							new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s 勾稽检查成功。","AbstractMultiReportPlugin_177","fi-bcm-formplugin", 
									OPDescMultiLangEnumBridge.genObjectBridgeArgs(new Object[] {yearNum,periodNum,orgNum,tempNum})));
				} else if (rs == CheckResultenum.FAIL) {
					this.getCurrentReportTabInfo().setReportListInfo("checkresult", CheckResultenum.FAIL.getIndex());
					this.getView().showTipNotification(ResManager.loadKDString("勾稽检查不通过，请查看检验报告。","AbstractMultiReportPlugin_178", "fi-bcm-formplugin"), 2000);
					OperationLogUtil.writeOperationLog(this.getView(), ResManager.loadKDString("勾稽检查", "AbstractMultiReportPlugin_176", "fi-bcm-formplugin"),
							String.format(ResManager.loadKDString("“%1$s %2$s”勾稽检查不通过。","AbstractMultiReportPlugin_179", "fi-bcm-formplugin"), yearNum, periodNum), getModelId());
				} else if(rs == CheckResultenum.REMIND){
					// REMIND stores the SUCCESS index in the list info, matching the tip that
					// weak-check failures do not block reporting.
					this.getCurrentReportTabInfo().setReportListInfo("checkresult", CheckResultenum.SUCCESS.getIndex());
					this.getView().showTipNotification(ResManager.loadKDString("存在弱校验不通过，不影响上报。","AbstractMultiReportPlugin_190", "fi-bcm-formplugin"), 2000);
					OperationLogUtil.writeOperationLog(this.getView(), ResManager.loadKDString("勾稽检查", "AbstractMultiReportPlugin_176", "fi-bcm-formplugin"),
							String.format(ResManager.loadKDString("“%1$s”“%2$s”“%3$s”“%4$s”勾稽检查完成。","AbstractMultiReportPlugin_181", "fi-bcm-formplugin"), yearNum, periodNum,orgNum,tempNum), getModelId());
				} else if(rs == CheckResultenum.NOFORMULA){
					this.getCurrentReportTabInfo().setReportListInfo("checkresult", CheckResultenum.NOFORMULA.getIndex());
					this.getView().showTipNotification(ResManager.loadKDString("请设置勾稽检查公式。","AbstractMultiReportPlugin_191", "fi-bcm-formplugin"), 2000);
					OperationLogUtil.writeOperationLog(this.getView(), ResManager.loadKDString("勾稽检查", "AbstractMultiReportPlugin_176", "fi-bcm-formplugin"),
							String.format(ResManager.loadKDString("“%1$s”“%2$s”“%3$s”“%4$s”勾稽检查完成。","AbstractMultiReportPlugin_181", "fi-bcm-formplugin"), yearNum, periodNum,orgNum,tempNum), getModelId());
				}
			} catch (Exception e) {
				// Any failure in the check callback is only logged, and no message is shown to the
				// user.
				log.error(e);
			}
			break;
		case "bcm_confirm_getdata":
			// Data clearing after the confirm is handed to DataCollectUtil, with
			// invokeDataCollectEvent passed as the follow-up action.
			DataCollectUtil.datacollectAfterConfirmClearData(evt.getReturnData(), getPageCache(), () -> invokeDataCollectEvent());
			break;
		default:
			break;
		}

		// A non-zero report unit triggers the unit display refresh, and the cases that returned
		// early never reach it.
		if (this.getReportUnitInfo() != 0) {
			changeDataUnitDisplay();
		}
	}

}
