package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.convert.ReportConvertParam;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.merge.ReportMergeTaskHelper;
import kd.fi.bcm.formplugin.report.util.DataCollectUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * List plugin for the report list. It handles the returns of child pages and background tasks,
 * dispatching on the action id.
 */
@SdkDeprecated
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage {
	private static final String entity = "entity";

	@Override
	@SdkDeprecated
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		Object data = evt.getReturnData();
		DynamicObject modelDy = (DynamicObject) this.getModel().getValue("model");
		DynamicObject sceneDy = (DynamicObject) this.getModel().getValue("scenario");
		DynamicObject yearDy = (DynamicObject) this.getModel().getValue("year");
		DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");
		switch (actionId) {
			case "convert_confirm":
				if (data != null) {
					ReportConvertParam convertParam = (ReportConvertParam) data;
					List<Pair<Long, String>> cvtPaths = convertParam.getCvtPath();
					DynamicObject selectorg = getSelectedEntity();
					// If no entity is selected, the callback returns before any convert context is
					// built or any task is created.
					if (selectorg == null) {
						return;
					}
					Long yearId = yearDy.getLong("id");
					Long periodId = periodDy.getLong("id");
					Pair<Long, String> entity = Pair.onePair(selectorg.getLong("id"), selectorg.getString("number"));
					// The convert paths are narrowed to the selected entity, year and period
					// before they go into the context.
					List<Pair<Long, String>> nowPaths = ConvertServiceHelper.getCurrectCvtPath(cvtPaths, entity.p1, yearId, periodId);
					ExecuteContext covertCtx = ReportMergeTaskHelper.getReportCovertContext(Pair.onePair(modelDy.getLong("id"), modelDy.getString("number")),
							Pair.onePair(sceneDy.getLong("id"), sceneDy.getString("number")), Pair.onePair(yearId, yearDy.getString("number")),
							Pair.onePair(periodId, periodDy.getString("number")), entity);
					covertCtx.setNowPaths(nowPaths);
					covertCtx.setCvtScope(convertParam.getCvtScope());
					// 单节点角度执行业务规则时，检查没有维护折算前币种到折算币种的汇率
					if (ConvertServiceHelper.isSingleOrgConvert(convertParam.getCvtScope())) {
						if (ConvertUtil.checkFromReportAndNoExchange(covertCtx)) {
							this.getView().showConfirm(ResManager.loadKDString("没有维护折算前币种到折算币种的汇率，确认继续执行折算(业务规则)？", "ReportConvertPlugin_4", "fi-bcm-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirm_continuebizrule", this));
							// The convert context is serialized into the page cache under
							// "covertctx" because the user's answer to the confirm box arrives
							// later, in the "confirm_continuebizrule" callback, after this request
							// has ended.
							getPageCache().putBigObject("covertctx", ObjectSerialUtil.toByteSerialized(covertCtx));
							// Leaving the switch here means createTask is not called yet. The task
							// is started only after the user answers the confirm box.
							break;
						}
					}
					ReportMergeTaskHelper.createTask(this, covertCtx, "2");
				}
				break;
			case "quit_process":
				if (data != null) {
					Map<Long, Map<String, Object>> refleshRecords = (Map<Long, Map<String, Object>>) data;
					Set<Long> ids = new HashSet<>(refleshRecords.size());
					refleshRecords.keySet().forEach(id -> {
						ids.add(id);
					});
					if (!ids.isEmpty()) {
						try {
							// If the first id in the set is 0, the list is only refreshed. Nothing
							// is loaded, updated or saved.
							if (ids.iterator().next() == 0L) {
								refreshList();
								break;
							}
							Map<Object, DynamicObject> reportlists = BusinessDataServiceHelper.loadFromCache(ids.toArray(), "bcm_reportlistentity");
							// 用返回的字段值更新缓存中加载的报表记录后保存
							reportlists.entrySet().forEach(entry -> {
								refleshRecords.get(entry.getKey()).entrySet().forEach(field -> {
									entry.getValue().set(field.getKey(), field.getValue());
								});
							});
							// This new object is created only to supply the entity type for
							// BusinessDataWriter.save. It is not saved itself.
							DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");
							BusinessDataWriter.save(dynamicObject.getDataEntityType(), reportlists.values().toArray());
							this.doRefreshBillList(new QFilter("groupid", "=", gainGroupId()));
						} catch (Exception e) {
							this.refreshList();
						}
					}
				}
				break;
			case "bcm_confirm_copyhis":
				callbackCopyHis(evt);
				break;
			case "copy_data":
				if (data != null) {
					this.getView().showSuccessNotification(data.toString(), 3000);
				}
				break;
			case "openMultiPeriodReport":
				if (data != null) {
					ListSelectedRowCollection rows = (ListSelectedRowCollection) data;
					// Lists.transform gives a lazy view. Each row's primary key is cast to Long
					// when it is read.
					List<Long> periods = Lists.transform(rows, (ListSelectedRow row) -> (Long) row.getPrimaryKeyValue());
					openMultiPeriodReport(periods);
				}
				break;

			case "commit_callback":
				if (data != null) {
					this.templatesStatusClickEvent("baritemap_submit", (Map<String, String>) data);
				}
				break;
			case "sendback_callback":
				if (data != null) {
					this.templatesStatusClickEvent("baritemap_return", (Map<String, String>) data);
				}
				break;
			case "mergeTaskCloseBack":
				if (data != null) {
					String yearNum = yearDy.getString("number");
					String periodNum = periodDy.getString("number");
					// The task result arrives as JSON under "taskinfo". All fields read below sit
					// under its "data" object.
					String taskInfoJson = (String) ((Map) data).get("taskinfo");
					JSONObject taskInfo = JSONObjectUtil.parseObjectOrder(taskInfoJson);
					String orgName = taskInfo.getJSONObject("data").getString("orgName");
					boolean isContainNotMergeMember = taskInfo.getJSONObject("data").getBoolean("isContainNotMergeMember");
					JSONArray successTmpArray = taskInfo.getJSONObject("data").getJSONArray("successTmp");
					// The successful template numbers are joined with single spaces and used as
					// the fourth log argument.
					String successTmpNumberJoin = String.join(" ", successTmpArray.toJavaList(String.class));

					if (taskInfo.getJSONObject("data").getBoolean("success")) {
						this.getView().showSuccessNotification(ResManager.loadKDString("按报表合并汇总完成。", "ReportListPlugin_106", "fi-bcm-formplugin"));
						if (isContainNotMergeMember) {
							this.writeMultiLangLog(
									new OpNameMultiLangEnumBridge("按表合并汇总", "ReportListPlugin_127", "fi-bcm-formplugin", "reportmerge"),
									new OPDescMultiLangEnumBridge("%1$s %2$s %3$s模板：%4$s 按表合并汇总失败, 包含不参与合并的数据。",
											"ReportListPlugin_167", "fi-bcm-formplugin",
											new String[] { yearNum, periodNum, orgName, successTmpNumberJoin }));
						} else {
							this.writeMultiLangLog(
									new OpNameMultiLangEnumBridge("按表合并汇总", "ReportListPlugin_127", "fi-bcm-formplugin", "reportmerge"),
									new OPDescMultiLangEnumBridge("%1$s %2$s %3$s 模板：%4$s 按表合并汇总成功。", "ReportListPlugin_128",
											"fi-bcm-formplugin", new String[] { yearNum, periodNum, orgName, successTmpNumberJoin }));
						}
					} else {
						JSONArray numberArray = taskInfo.getJSONObject("data").getJSONArray("number");
						StringBuilder allErrorMsg = new StringBuilder();
						// Each template number gets one line holding the same reason text, and
						// lines are separated by CRLF.
						numberArray.forEach(num -> allErrorMsg.append(num).append(":")
								.append(ResManager.loadKDString("编制状态为“编制完成”或“已上报”，不可合并。", "ReportListPlugin_109", "fi-bcm-formplugin"))
								.append("\r\n"));
						String msg = ResManager.loadKDString("按报表合并汇总，存在未汇总的模板详情。", "ReportListPlugin_108", "fi-bcm-formplugin");
						this.getView().showMessage(msg, allErrorMsg.toString(), MessageTypes.Default);
						String errorTmpNumberJoin = String.join(" ", numberArray.toJavaList(String.class));

						if (isContainNotMergeMember) {
							this.writeMultiLangLog(
									new OpNameMultiLangEnumBridge("按表合并汇总", "ReportListPlugin_127", "fi-bcm-formplugin", "reportmerge"),
									new OPDescMultiLangEnumBridge("%1$s %2$s %3$s模板：%4$s 按表合并汇总成功, 包含不参与合并的数据。",
											"ReportListPlugin_166", "fi-bcm-formplugin",
											new String[] { yearNum, periodNum, orgName, errorTmpNumberJoin }));
						} else {
							this.writeMultiLangLog(
									new OpNameMultiLangEnumBridge("按表合并汇总", "ReportListPlugin_127", "fi-bcm-formplugin", "reportmerge"),
									new OPDescMultiLangEnumBridge("%1$s %2$s %3$s 模板：%4$s 按表合并汇总失败。", "ReportListPlugin_129",
											"fi-bcm-formplugin", new String[] { yearNum, periodNum, orgName, errorTmpNumberJoin }));
						}
					}
				}
				break;
			case "calculateTaskCloseBack":
            case "convertTaskCloseBack":
				if (data != null) {
					// One branch serves both calculate and convert. The action id selects the
					// display name and, below, the log entry.
					String opName = actionId.equals("convertTaskCloseBack") ? ResManager.loadKDString("折算", "ReportListPlugin_65", "fi-bcm-formplugin") : ResManager.loadKDString("计算", "ReportListPlugin_66", "fi-bcm-formplugin");
					String taskInfoJson = (String) ((Map) data).get("taskinfo");
					JSONObject taskInfo = JSONObjectUtil.parseObjectOrder(taskInfoJson);
					Map<String, String> param = getCurrentFilterParam(Lists.newArrayList("scenario", "year", "period"), "number");
					// With no selected entity the org part stays empty, giving a prefix such as
					// "S1|Y1|P1|： ".
					String orgNum = "";
					DynamicObject selectedEntity = this.getSelectedEntity();
					if (selectedEntity != null)
						orgNum = selectedEntity.getString("number");
					// The prefix joins scenario, year and period numbers and the org number with
					// "|". For example, "S1|Y1|P1|E01： ".
					StringBuilder tips = new StringBuilder(String.format("%1$s|%2$s|%3$s|%4$s： ", param.get("scenario"), param.get("year"), param.get("period"), orgNum));

					if (taskInfo.getJSONObject("data").getBoolean("success")) {
						tips.append(String.format(ResManager.loadKDString("报表%s成功。", "ReportListPlugin_67", "fi-bcm-formplugin"), opName));
						this.getView().showSuccessNotification(tips.toString());
						// The English operation keys are "covert" and "calculate", spelled as they
						// stand.
						String opName_En = actionId.equals("convertTaskCloseBack") ? "covert" : "calculate";
						if (actionId.equals("convertTaskCloseBack")) {
							this.writeMultiLangLog(
									new OpNameMultiLangEnumBridge("折算", "ReportListPlugin_65", "fi-bcm-formplugin", opName_En),
									new OPDescMultiLangEnumBridge("%1$s|%2$s|%3$s|%4$s： 报表%5$s成功。", "ReportListPlugin_671",
											"fi-bcm-formplugin", new String[] { param.get("scenario"), param.get("year"),
													param.get("period"), orgNum, opName }));
						} else {
							this.writeMultiLangLog(
									new OpNameMultiLangEnumBridge("计算", "ReportListPlugin_66", "fi-bcm-formplugin", opName_En),
									new OPDescMultiLangEnumBridge("%1$s|%2$s|%3$s|%4$s： 报表%5$s成功。", "ReportListPlugin_671",
											"fi-bcm-formplugin", new String[] { param.get("scenario"), param.get("year"),
													param.get("period"), orgNum, opName }));
						}
					} else {
						String msg = taskInfo.getJSONObject("data").getString("msg");
						tips.append(String.format(ResManager.loadKDString("报表%s失败。", "ReportListPlugin_69", "fi-bcm-formplugin"), opName));
						this.getView().showMessage(tips.toString(), msg, MessageTypes.Default);
						String opName_En = actionId.equals("convertTaskCloseBack") ? "covert" : "calculate";
						if (actionId.equals("convertTaskCloseBack")) {
							this.writeMultiLangLog(
									new OpNameMultiLangEnumBridge("折算", "ReportListPlugin_65", "fi-bcm-formplugin", opName_En),
									new OPDescMultiLangEnumBridge("%1$s|%2$s|%3$s|%4$s： 报表%5$s失败。", "ReportListPlugin_691",
											"fi-bcm-formplugin", new String[] { param.get("scenario"), param.get("year"),
													param.get("period"), orgNum, opName }));
						} else {
							this.writeMultiLangLog(
									new OpNameMultiLangEnumBridge("计算", "ReportListPlugin_66", "fi-bcm-formplugin", opName_En),
									new OPDescMultiLangEnumBridge("%1$s|%2$s|%3$s|%4$s： 报表%5$s失败。", "ReportListPlugin_691",
											"fi-bcm-formplugin", new String[] { param.get("scenario"), param.get("year"),
													param.get("period"), orgNum, opName }));
						}
					}
				}
				break;
			case "chkTask":
				if (data != null) {
					String taskInfoJson = (String) ((Map) data).get("taskinfo");
					JSONObject taskInfo = JSONObjectUtil.parseObjectOrder(taskInfoJson);
					JSONObject custData = taskInfo.getJSONObject("data");
					// Keys have the form "p1|p2", matching the result pairs. Each value lists the
					// org name, number and name at indexes 0, 1 and 2.
					Map<String, List<String>> map = getChklogMessageMap();
					String yearNum = ((DynamicObject) this.getModel().getValue("year")).getString("number");
					String periodNum = ((DynamicObject) this.getModel().getValue("period")).getString("number");
					this.getView().showSuccessNotification(ResManager.loadKDString("勾稽检查完成。", "ReportListPlugin_25", "fi-bcm-formplugin"));
					String chkResult = custData.getString("result");
					Map<Pair<Long, Long>, CheckResultenum> result = null;
					// An empty result skips deserialization, so every report in the map is logged
					// as failed below.
					if (StringUtils.isNotEmpty(chkResult)) {
						try {
							result = (Map<Pair<Long, Long>, CheckResultenum>) ObjectSerialUtil.deSerializedBytes(chkResult);
							result.forEach((k, v) -> {
								if (v.getIndex() == CheckResultenum.FAIL.getIndex() || v.getIndex() == CheckResultenum.SUCCESS.getIndex()
										|| v.getIndex() == CheckResultenum.NOFORMULA.getIndex()) {
									List<String> msgList = map.get(k.p1 + "|" + k.p2);
									if (msgList != null) {
										String orgName = msgList.get(0);
										String number = msgList.get(1);
										String name = msgList.get(2);
										if (v.getIndex() == CheckResultenum.FAIL.getIndex()) {
											this.writeMultiLangLog(
													new OpNameMultiLangEnumBridge("勾稽检查", "ReportListPlugin_26", "fi-bcm-formplugin", "chcheck"),
													new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s，勾稽检查失败。",
															"ReportListPlugin_159", "fi-bcm-formplugin", OPDescMultiLangEnumBridge
																	.genBridgeArgs(new String[] { yearNum, periodNum, orgName, number, name })));
										}
										// NOFORMULA is logged the same way as SUCCESS.
										if (v.getIndex() == CheckResultenum.SUCCESS.getIndex()
												|| v.getIndex() == CheckResultenum.NOFORMULA.getIndex()) {
											this.writeMultiLangLog(
													new OpNameMultiLangEnumBridge("勾稽检查", "ReportListPlugin_26", "fi-bcm-formplugin", "checkup"),
													new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s，勾稽检查成功。",
															"ReportListPlugin_160", "fi-bcm-formplugin", OPDescMultiLangEnumBridge
																	.genBridgeArgs(new String[] { yearNum, periodNum, orgName, number, name })));
										}
										// Each report that gets a log entry here is removed from
										// the map, so the loop after this one logs only the
										// reports that were not handled here.
										map.remove(k.p1 + "|" + k.p2);
									}
								}
							});
						} catch (Exception e) {
						}
					}
					// Every entry still in the map is logged as a failed check. This covers
					// reports with no result, reports whose result is not FAIL, SUCCESS or
					// NOFORMULA, and all reports when the result is empty or cannot be
					// deserialized. Entries removed before an exception stay removed.
					map.forEach((k, v) -> {
						String orgName = v.get(0);
						String number = v.get(1);
						String name = v.get(2);
						this.writeMultiLangLog(
								new OpNameMultiLangEnumBridge("勾稽检查", "ReportListPlugin_26", "fi-bcm-formplugin", "checkup"), new OPDescMultiLangEnumBridge(
										"%1$s %2$s %3$s %4$s %5$s，勾稽检查失败。", "ReportListPlugin_159", "fi-bcm-formplugin",
										OPDescMultiLangEnumBridge.genBridgeArgs(new String[] { yearNum, periodNum, orgName, number, name })));
					});
					refreshBillListWithSelectRows("chkTask");
				}
				break;
			case "rpaexecuteparam": {
				// A notification is shown only when the returned value equals "Start_RPA_OK"
				// exactly.
				if (data != null && "Start_RPA_OK".equals(data))
    			    this.getView().showSuccessNotification(ResManager.loadKDString("报表机器人启动成功。", "ISRpaExecuteParamPlugin_9", "fi-bcm-formplugin"));
				break;
			}
			case "mergeByTemplate": {
				if (data != null) {
                    execMergeByTemplate((Pair<Boolean, Boolean>) data);
				}

				break;
			}
			case "stageop":
				stageOp(evt);
				break;
			case "olap_import": {
				// Only the "btnlog" return opens the import log view. Any other return does
				// nothing.
				if ("btnlog".equals(data)) {
					showOlapImportLogView();
				}

				break;
			}
			case "completetaskcloseback":
				taskCompleteCallback(evt);
				break;
			case "bcm_confirm_getdata":
				DataCollectUtil.datacollectAfterConfirmClearData(evt.getReturnData(),
						this.getPageCache(), () -> { // 确认框需要执行的操作
							// The primary keys are kept in the page cache as serialized bytes.
							// Data collection runs only if they are present when the clear-data
							// confirmation completes.
							if (this.getPageCache().get("PKS") != null) {
								Object[] PKS = (Object[]) ObjectSerialUtil
										.deSerializedBytes(this.getPageCache().get("PKS"));
								dataCollect(PKS);
							}
						});
				break;
		}
	} // end closedCallBack

}
