/*
 * Runs a scheduled background job that rebuilds a multi-report export service from its serialized
 * parameters, runs the export, and reports where the produced files can be downloaded. execute
 * restores the service, either from a bcm_exportparam row that is deleted after reading or from an
 * inline string. It then attaches progress and cancel callbacks and, when a size limit is
 * configured, waits while another large export holds the shared "exportReport_Max" cache flag.
 * Next it exports Excel files and, for JQ exports, zips INI, XML and JSON output. Unless the
 * service is a NewReportMultiPrintService, the resulting URLs are saved as bcm_exporturllist rows,
 * and they are always sent back through feedbackCustomdata.
 */
package kd.fi.bcm.formplugin.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.AbstractJobHandler;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.server.realtime.RealtimeJobHandler;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.export.ReportExportInfo;
import kd.fi.bcm.formplugin.report.export.SpreadJSExportModel;
import kd.fi.bcm.formplugin.report.export.UnSupportSpreadJsonException;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Extends the scheduler's AbstractTask, so the platform calls execute and supplies the stop state
 * and the feedback channels used below.
 */
public class ReportMultiExportTask extends AbstractTask {

	protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportMultiExportTask.class);
	/**
	 * Holds the sheet message last read by getExportShowMsg; it starts empty and is exposed
	 * through the accessors at the end.
	 */
	private String feedBackMsg = "";

	/**
	 * Passes straight through to the scheduler; the progress lambda in execute reports both
	 * percentages and text through it.
	 */
	@Override
	public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
		super.feedbackProgress(progress, desc, customData);
	}

	public void execute(RequestContext reqCtx, Map<String, Object> param) throws KDException {
		// Will hold the total report count, so the failure path can mark every sheet complete.
		Recorder<Integer> times = new Recorder(0);
		// Wrapped in a Recorder so the lambdas and waitForBigTaskBefore can reach the service once
		// it has been deserialized.
		Recorder<ReportMultiExportService> serviceRecord = new Recorder(null);
		String msg_0 = ResManager.loadKDString("已经进入任务执行环节，开始执行任务。", "ReportMultiExportTask_0", "fi-bcm-formplugin");
		feedbackProgress(0, msg_0, null);
		// URLs of the produced files; they are returned to the caller and, for non-print services,
		// saved one row each.
		List<String> data = new ArrayList(16);
		String message = "";
		Date beginTime = TimeServiceHelper.now();
		try {
			// Cancellation is checked before any parameters are read.
			if (isStop()) {
				stop();
			}
			if (param.containsKey("service")) {
				// A Long is the id of a stored bcm_exportparam row; if that row is missing, the
				// task returns without sending any feedback.
				if (param.get("service") instanceof Long) {
					Long serviceId = (Long) param.get("service");
					QFilter filter = new QFilter("id", "=", serviceId);
					DynamicObject dy = QueryServiceHelper.queryOne("bcm_exportparam", "param", filter.toArray());
					if (dy == null) {
						return;
					}
					serviceRecord.setRecord((ReportMultiExportService) ObjectSerialUtil.deSerializedBytes(dy.getString("param")));

					// The row is deleted right after being read, so each stored parameter set is
					// consumed once.
					DeleteServiceHelper.delete("bcm_exportparam", filter.toArray());
				} else {
					String serviceStr = (String) param.get("service");
					serviceRecord.setRecord((ReportMultiExportService) ObjectSerialUtil.deSerializedBytes(serviceStr));
				}

				// The service calls this with a percentage. Progress is sent only at 100 or when
				// getExportShowMsg returns text, so throttled null results are dropped. On
				// cancellation it reports 100 and then stops.
				Consumer<Integer> fillback_consumer = (r) -> {

					String exportShowMsg = getExportShowMsg(serviceRecord.getRecord());
					if (r == 100 || StringUtils.isNotEmpty(exportShowMsg)) {
						if (isStop()) {
							feedbackProgress(100, exportShowMsg, null);
							stop();
						} else {
							feedbackProgress(r, exportShowMsg, null);
						}
					}
				};
				// Lets the service poll for cancellation while it exports.
				Supplier<Boolean> taskProgressSupplier = () -> {
					return isStop();
				};
				serviceRecord.getRecord().setTaskConsumer(fillback_consumer);
				serviceRecord.getRecord().setTaskProgress(taskProgressSupplier);
				serviceRecord.getRecord().initService();
				try {

					// Failures while waiting for the big-task flag are only logged, and the export
					// goes ahead.
					waitForBigTaskBefore(serviceRecord);
				} catch (Exception e1) {
					log.error(e1);
				}

				// The report count is captured before exporting, so the catch block can set the
				// completed count to it.
				times.setRecord(serviceRecord.getRecord().tempReportInfo.getSize());

				// For a pack download the list from doExport_Excels is discarded and every file in
				// fileNm2UrlMap is zipped into a single URL.
				if (serviceRecord.getRecord().isPackDownload) {
					serviceRecord.getRecord().doExport_Excels();
					data.add(serviceRecord.getRecord().zipFile("", serviceRecord.getRecord().fileNm2UrlMap));
				} else {
					data = serviceRecord.getRecord().doExport_Excels();
				}

				// In JQ mode the INI and XML steps each replace data with the zipFiles result, so
				// when both flags are set the XML zip is the one returned. For INI, the JSON file
				// is written unless the export comes from a regular report without check notes.
				// For XML, it is written only for a regular report with check notes.
				if (serviceRecord.getRecord().isJQExport) {
					if (serviceRecord.getRecord().isExportINI) {
						serviceRecord.getRecord().doMultiExport_IniFile();
						if (serviceRecord.getRecord().isFromRegularReport()) {
							if (serviceRecord.getRecord().isExportChkNote()) {
								serviceRecord.getRecord().doMultiExport_jsonFile();
							}
						} else {
							serviceRecord.getRecord().doMultiExport_jsonFile();
						}
						data.clear();
						data.addAll(serviceRecord.getRecord().zipFiles(""));
					}
					if (serviceRecord.getRecord().isExportXml) {
						serviceRecord.getRecord().doExport_Xml();
						if (serviceRecord.getRecord().isFromRegularReport()) {
							if (serviceRecord.getRecord().isExportChkNote()) {
								serviceRecord.getRecord().doMultiExport_jsonFile();
							}
						}
						data.clear();
						data.addAll(serviceRecord.getRecord().zipFiles(""));
					}
				}
				// 导出后清理临时文件缓存
				if (serviceRecord.getRecord().excelCache != null) {
					TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
					for (Map.Entry<String, SpreadJSExportModel> entry : serviceRecord.getRecord().excelCache
							.getCacheRptTmpJSURL().entrySet()) {
						// Entries without a URL are skipped; once cached files are removed, the
						// map is cleared.
						if (StringUtils.isEmpty(entry.getValue().url)) {
							continue;
						}
						cache.remove(entry.getValue().url);
					}
					serviceRecord.getRecord().excelCache.getCacheRptTmpJSURL().clear();
				}
			}
		} catch (Exception e) {
			// On failure the completed count is forced to the total, so progress reads as
			// finished, and the failure's message goes to the user.
			if (serviceRecord.getRecord() == null) {
				// Service not restored yet, for example because deserialization failed: the task
				// reports success "false" and returns before any rows are saved or the flag is
				// released.
				log.error(e);
				Map<String, Object> failResult = new HashMap();
				failResult.put("success", "false");
				failResult.put("data", data);
				failResult.put("message", e.getMessage());
				feedbackCustomdata(failResult);
				return;
			}
			serviceRecord.getRecord().setCompleteSheet(new AtomicInteger(times.getRecord()));

			// An UnSupportSpreadJsonException wrapped as the cause shows its own message. Any
			// other error is formatted by DataCollectUtil.getErrorMsg.
			if (e.getCause() instanceof UnSupportSpreadJsonException) {
				message = (e.getCause()).getMessage();
			} else {
				message = DataCollectUtil.getErrorMsg(e);
			}
			log.error(e);
		}

		// Print services produce no bcm_exporturllist rows.
		if (!(serviceRecord.getRecord() instanceof NewReportMultiPrintService)) {
			List<DynamicObject> urlDys = new ArrayList(16);
			Map<String, String> fileNameMap = serviceRecord.getRecord().getFileNm2UrlMap();
			// Each URL becomes one row, and every row carries the same log message, including a
			// failure message.
			for (String url : data) {
				DynamicObject urlDy = BusinessDataServiceHelper.newDynamicObject("bcm_exporturllist");
				urlDy.set("url", url);
				// Zipped output is named zipFileName plus ".zip", whatever the URL.
				if (serviceRecord.getRecord().isPackDownload || serviceRecord.getRecord().isJQExport) {
					urlDy.set("filename", serviceRecord.getRecord().getZipFileName() + ".zip");
				} else {
					// Otherwise the name comes from a reverse lookup of the URL, with a timestamp
					// inserted before every dot: "a.xlsx" becomes "a" plus the formatted
					// "_yyyy_MM_dd_mm_ss" stamp plus ".xlsx".
					if (getKey(fileNameMap, url) != null) {
						urlDy.set("filename", getKey(fileNameMap, url).replace(".", DateTimeUtils.format(new Date(), "_yyyy_MM_dd_mm_ss") + "."));
					} else {
						urlDy.set("filename", getKey(fileNameMap, url));
					}
				}
				urlDy.set("creater", Long.parseLong(RequestContext.get().getUserId()));
				urlDy.set("createdate", beginTime);
				urlDy.set("modifydate", TimeServiceHelper.now());
				// The page source enum index is stored as a string.
				urlDy.set("type", Integer.toString(serviceRecord.getRecord().getPageSourceEnum().getIndex()));
				urlDy.set("log", message);

				urlDy.set("model", serviceRecord.getRecord().getModelId());

				urlDys.add(urlDy);
			}

			SaveServiceHelper.save(urlDys.toArray(new DynamicObject[0]));
		}

		// Success is "true" even when an exception was caught above; the error then travels in
		// message.
		Map<String, Object> result = new HashMap();
		result.put("success", "true");
		result.put("data", data);
		result.put("message", message);
		result.put("fileNm2OrgMap", serviceRecord.getRecord().fileNm2OrgMap);
		result.put("zipName", serviceRecord.getRecord().getZipFileName());
		// File names and the orgs that are not in effect are each joined with commas into one
		// string.
		result.put("fileList", serviceRecord.getRecord().getFileList().stream().collect(Collectors.joining(",")));
		result.put("noEffOrgs", serviceRecord.getRecord().getNoEffectiveOrg().stream().collect(Collectors.joining(",")));
		log.warn("multiexport---------task----------" + String.join(",", data) + TimeServiceHelper.now());
		feedbackCustomdata(result);

		try {
			// The "exportReport_Max" flag is cleared only if it holds this job's id, so a flag
			// owned by another job stays.
			String taskIdKey = (String) GlobalCacheServiceHelper.getCommonCache()
					.getIfPresent("exportReport_Max");

			String jobid = "";
			// If the handler is not an AbstractJobHandler, jobid stays empty and a non-empty flag
			// is left alone.
			if ((Object) getMessageHandler() instanceof AbstractJobHandler) {
				jobid = ((AbstractJobHandler) (Object) getMessageHandler()).convertMessage(new MessageInfo()).getId();
			}
			if (taskIdKey != null && taskIdKey.equals(jobid)) {
				GlobalCacheServiceHelper.getCommonCache().invalidateByKey("exportReport_Max");
			}
		} catch (Exception e2) {
			// Errors while releasing the flag are only logged, after the result has already been
			// sent.
			log.error("multiexporttask_end" + e2);
		}
	}

	@Override
	public void feedbackCustomdata(Map<String, Object> customData) {
		super.feedbackCustomdata(customData);
	}

	/**
	 * Builds the "X exported, Y remaining" text plus the member names of the current sheet.
	 * Returns null when there is no current file or sheet message, or when the update is
	 * throttled, and "" on any exception.
	 */
	private String getExportShowMsg(ReportMultiExportService exportService) {
		try {
			ReportExportInfo exportInfo = exportService.getCurrentFileInfo();
			if (exportInfo == null || exportService.getCurrentSheetMsg().get() == null)
				return null;
			// Because feedBackMsg is set here from the same source it is compared against below,
			// that test normally passes only counts not divisible by 5. For example, 7 completed
			// sheets gives null and 10 gives a message.
			feedBackMsg = exportService.getCurrentSheetMsg().get();
			int totalReportNum = exportService.getTempReportInfo().getExportInfos().size();
			int sheetNumPerReport = 0;
			if (exportService.getCurrentFileInfo() != null) {
				sheetNumPerReport = exportService.getCurrentFileInfo().getSheetSize();
			} else {
				sheetNumPerReport = exportService.getTempReportInfo().getExportInfos().get(0).getSheetSize();
			}

			int complementSheet = exportService.getCompleteSheet().get();

			if (StringUtils.equals(feedBackMsg, exportService.getCurrentSheetMsg().get()) && complementSheet % 5 != 0
					&& exportService.getTempReportInfo() != null) {
				return null;
			}
			// Example: 25 completed sheets at 5 sheets per report gives 5 reports done, and with
			// 12 in total, 7 remaining. Zero sheets per report yields 0 to avoid dividing by zero.
			int complementReportNum = sheetNumPerReport == 0 ? 0 :complementSheet / sheetNumPerReport;
			String exportShowMsg = String.format(
					ResManager.loadKDString("已经导出%1$s份，还剩余%2$s份。", "ReportMultiExportTask_1", "fi-bcm-formplugin"), complementReportNum,
					totalReportNum - complementReportNum);

			// The first unweaving string that starts with the current sheet message wins. Its "|"
			// parts are read as fiscal-year number, period number and entity id.
			for (Iterator iterator = exportInfo.getUnweavings().iterator(); iterator.hasNext();) {
				String unweaving = (String) iterator.next();
				if (unweaving.startsWith(exportService.getCurrentSheetMsg().get())) {
					String[] unweavingArray = unweaving.split("\\|");
					String fyName = MemberReader
							.findFyMemberByNum(exportService.getCube(), unweavingArray[0]).getName();
					String periodName = MemberReader
							.findPeriodMemberByNum(exportService.getCube(), unweavingArray[1]).getName();
					String orgName = MemberReader
							.findEntityMemberById(exportService.getCube(), Long.valueOf(unweavingArray[2])).getName();
					exportShowMsg = exportShowMsg
							+ String.format(ResManager.loadKDString("当前在执行%s的表。", "ReportMultiExportTask_2", "fi-bcm-formplugin"),
									orgName + fyName + periodName);
					return exportShowMsg;
				}
			}

			// Weaving keys are matched the same way; the row's fields 7, 11, 13 and 15 are read as
			// entity, year, period and currency ids.
			for (Iterator iterator2 = exportInfo.getWeavings().keySet().iterator(); iterator2.hasNext();) {
				String weaving = (String) iterator2.next();
				if (weaving.startsWith(exportService.getCurrentSheetMsg().get())) {
					DynamicObject dynamicObject = exportInfo.getWeavings().get(weaving);
					String orgName = MemberReader.findEntityMemberById(exportService.getCube(),
							Long.valueOf(dynamicObject.getLong(7))).getName();
					String fyName = MemberReader.findFyMemberById(exportService.getCube(), Long.valueOf(dynamicObject.getLong(11))).getName();

					String periodName = MemberReader.findPeriodMemberById(exportService.getCube(),
									Long.valueOf(dynamicObject.getLong(13)))
							.getName();
					String curencyName = MemberReader.findCurrencyMemberById(exportService.getCube(), dynamicObject.getLong(15)).getName();
					exportShowMsg = exportShowMsg
							+ String.format(ResManager.loadKDString("当前在执行%s的表。", "ReportMultiExportTask_2", "fi-bcm-formplugin"), orgName + fyName
									+ periodName + curencyName);
					return exportShowMsg;
				}
			}
			// No match: only the count text is returned.
			return exportShowMsg;
		} catch (Exception e) {
			// Any exception during the lookups is logged, and the consumer treats the resulting ""
			// as having no message.
			log.error(e);
		}
		return "";
	}

	// 报表数量超过配置上限时，等待占用大任务标识的其他导出任务结束
	private void waitForBigTaskBefore(Recorder<ReportMultiExportService> serviceRecord) {
		// An empty "exportReport_Max" setting means no limit and no waiting.
		String maxStr = ConfigServiceHelper.getStringParamNoModel("exportReport_Max");
		if (StringUtils.isNotEmpty(maxStr)) {

			int maxValue = Integer.parseInt(maxStr);
			// Assumes a RealtimeJobHandler; if the cast fails, the exception reaches the caller's
			// catch, which logs it.
			String jobid = ((RealtimeJobHandler) (Object) getMessageHandler()).convertMessage(new MessageInfo()).getId();
			// A job over the limit tries to claim the flag. getOrLoadFromCommonCache stores the
			// job id only when no value exists, so an existing holder keeps the flag.
			if (serviceRecord.getRecord().tempReportInfo.getSize() > maxValue) {
				GlobalCacheServiceHelper.getOrLoadFromCommonCache("exportReport_Max", () -> {
					return jobid;
				});
			}
			// The calling thread blocks on this latch until the poller finishes; extra countDown
			// calls have no effect.
			CountDownLatch latch = new CountDownLatch(1);
			ThreadPoolService.runInReportExportThread2(() -> {
				try {
					boolean isHasRunning = true;
					// Polls every 3 seconds until the flag is empty or equals this job's id. Each
					// pass re-runs the claim, so a flag freed by another job is taken on a later
					// read.
					while (serviceRecord.getRecord().tempReportInfo.getSize() > maxValue && isHasRunning) {
						// 标识为空或属于当前任务时结束等待
						String taskIdKey = GlobalCacheServiceHelper.getOrLoadFromCommonCache("exportReport_Max",
								() -> {
									return jobid;
								});
						if (StringUtils.isEmpty(taskIdKey) || jobid.equals(taskIdKey)) {
							isHasRunning = false;
							break;
						}
						if (isHasRunning) {
							ThreadCache.remove("local-cache");
							Thread.sleep(3000);
							GlobalCacheServiceHelper.getOrLoadFromCommonCache("exportReport_Max", () -> {
								return jobid;
							});
						}
					}
					if (!isHasRunning) {
						latch.countDown();
					}
					// A job within the limit skips the loop and releases the latch at once.
					if (serviceRecord.getRecord().tempReportInfo.getSize() <= maxValue) {
						latch.countDown();
					}
				} catch (InterruptedException e1) {
					log.error(e1);
				} finally {
					// Releasing in finally also frees the caller when the poller is interrupted or
					// throws.
					latch.countDown();
				}
			});

			if (serviceRecord.getRecord().tempReportInfo.getSize() > maxValue) {
				GlobalCacheServiceHelper.getOrLoadFromCommonCache("exportReport_Max", () -> {
					return jobid;
				});
			}
			try {
				// There is no timeout, so a large job waits for as long as another job holds the
				// flag.
				latch.await();
			} catch (Exception e) {
				log.error(e);
			}
		}
	}

	/**
	 * isStop, stop and checkIsStop only delegate to the scheduler's implementation.
	 */
	@Override
	public boolean isStop() {
		return super.isStop();
	}

	@Override
	public void stop() throws KDException {
		super.stop();
	}

	@Override
	protected void checkIsStop() {
		super.checkIsStop();
	}

	/**
	 * Reverse lookup that returns the last key in iteration order whose value equals the argument,
	 * or "" when none matches.
	 */
	public static String getKey(Map<String, String> map, String value) {
		String mapKey = "";
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (entry.getValue().equals(value)) {
				mapKey = entry.getKey();
			}
		}
		return mapKey;
	}

	/**
	 * Returns the message last recorded by getExportShowMsg.
	 */
	public String getFeedBackMsg() {
		return feedBackMsg;
	}

	public void setFeedBackMsg(String feedBackMsg) {
		this.feedBackMsg = feedBackMsg;
	}
}
