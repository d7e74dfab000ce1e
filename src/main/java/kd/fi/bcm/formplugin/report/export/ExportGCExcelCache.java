/*
 * Pre-builds and caches the SpreadJS export models for the templates and reports in a multi-report
 * export. getExportGCExcelCache copies the export settings from the export service. cacheGCExcel
 * then walks each report group and sorts its template numbers into a FileInfo. For each org id or
 * template number it submits a task to the report export thread pool. Each task resolves the
 * fiscal-period pair through getFyPeriodPair and the rights-mapped template id through
 * srcTmp2RightId. It parses the spread JSON and stores the model in cacheRptTmpJSURL, a concurrent
 * map keyed by the report or template id as a string, which callers read through
 * getCacheRptTmpJSURL.
 */
package kd.fi.bcm.formplugin.report.export;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.report.NewReportMultiExportService;
import kd.fi.bcm.formplugin.report.ReportMultiExportService;
import kd.fi.bcm.formplugin.report.ReportMultiExportTask;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;

public class ExportGCExcelCache implements Serializable {

	private static final long serialVersionUID = -5445557673804623857L;

	protected String excelfiletype;
	protected TempReportInfo tempReportInfo;
	protected List<String> rNumbers = new ArrayList<>(16);
	public ExportPageSourceEnum pageSourceEnum;
	protected List<FYPeriodPair> fyPeriodPairs;
	/**
	 * Rows are fiscal-period keys (year|period), columns are source template ids, and values are
	 * the template ids to use in their place.
	 */
	protected Table<String, Long, Long> srcTmp2RightId = HashBasedTable.create();
	protected String sourcestyle = "1";
	protected boolean hasTopSort = false;
	protected String floatdispay = "1";
	protected Map<String, SpreadJSExportModel> cacheRptTmpJSURL;

	protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportMultiExportTask.class);

	public ExportGCExcelCache() {
		super();
		this.cacheRptTmpJSURL = new ConcurrentHashMap<>(16);
	}

	/**
	 * hasTopSort is not copied here, so a cache built this way keeps hasTopSort false.
	 */
	public static ExportGCExcelCache getExportGCExcelCache(NewReportMultiExportService newReportMultiExportService) {
		ExportGCExcelCache cache = new ExportGCExcelCache();
		cache.excelfiletype=newReportMultiExportService.getExcelfiletype();
		cache.tempReportInfo=newReportMultiExportService.getTempReportInfo();
		cache.rNumbers=newReportMultiExportService.getrNumbers();
		cache.pageSourceEnum=newReportMultiExportService.getPageSourceEnum();
		cache.fyPeriodPairs=newReportMultiExportService.getFyPeriodPairs();
		cache.srcTmp2RightId=newReportMultiExportService.getSrcTmp2RightId();
		cache.sourcestyle=newReportMultiExportService.getSourcestyle();
		cache.floatdispay=newReportMultiExportService.getFloatdispay();
		return cache;
	}

	public void cacheGCExcel() {
		List<String> numSeqListSort;
		for (ReportExportInfo reportExportInfo : tempReportInfo.getExportInfos()) {
			// Skips groups that have neither unwoven nor woven reports, because there is nothing
			// to cache.
			if(reportExportInfo.getUnWeavingSize()==0&&reportExportInfo.getWeavingSize()==0) {continue;}
			FileInfo fileInfo = new FileInfo(null, 0);
			fileInfo.setReportDataType(reportExportInfo.getReportDataType());
			numSeqListSort = sortTemplateSeqByNumber(tempReportInfo.getAllTemps(), reportExportInfo);
			// Keeps only the sorted numbers that match a template in allTemps. When rNumbers is
			// used, its numbers without a matching template are dropped.
			for (String str : numSeqListSort) {
				for (DynamicObject obj : tempReportInfo.getAllTemps().values()) {
					if (obj.getString("number").equals(str)) {
						fileInfo.getNumSeqList().add(obj.getString("number"));
						break;
					}
				}
			}

			// Export file types 2 and 1 iterate over org ids, and any other type iterates over the
			// sorted template numbers. getFyPeriodPair matches each key against strs[2] or against
			// the template number to suit.
			for (String number : "2".equals(excelfiletype) ? tempReportInfo.getOrgIds()
					: "1".equals(excelfiletype) ? tempReportInfo.getOrgIds() : fileInfo.getNumSeqList()) {
				// The task body runs through ThreadPoolService, and the tasks share
				// cacheRptTmpJSURL and fileInfo.
				ThreadPoolService.runInReportExportThread2(() -> {
					if (reportExportInfo.getUnweavings() != null) {

						for (String notExitReportkey : reportExportInfo.getUnweavings()) {
							ReportMultiExportService.KeyParamProvider keyProvider = new ReportMultiExportService.KeyParamProvider(notExitReportkey);
							String tempid = keyProvider.getTempId();
							DynamicObject tempDy = tempReportInfo.getAllTemps().get(Long.valueOf(tempid));
							FYPeriodPair currenctfp = getFyPeriodPair(this.fyPeriodPairs, this.tempReportInfo, fileInfo, number,keyProvider.getStrs(), tempDy);
							if(currenctfp==null) {continue;}
							// Looks up the replacement template for this period and template. When
							// there is none, the template id itself is used only if it already
							// appears as a value in that period's row. Otherwise the entry is
							// skipped.
							Long l = this.srcTmp2RightId.get(currenctfp.getKey(), Long.valueOf(tempid));
							if (l == null) {
								if (this.srcTmp2RightId.row(currenctfp.getKey()).containsValue(Long.valueOf(tempid))) {
									l = Long.valueOf(tempid);
								} else {
									continue;
								}
							}
							if (this.cacheRptTmpJSURL.containsKey(l+"")) {
								continue;
							}
							// 获取rptTempModel
							TemplateModel temp = ModelDataProvider.getTemplateModel(l);
							// Drops the first six characters of the stored spread JSON before
							// parsing.
							String spreadjson = temp.getRptSpreadJson().substring(6);
							SpreadJSExportModel jsExportModel = SpreadJSExportModel.getJSExportModel(l, l, spreadjson);

							// 缓存信息
							if (jsExportModel != null) {
								this.cacheRptTmpJSURL.put(jsExportModel.rptId + "", jsExportModel);
							}
						}
					}
					if (reportExportInfo.getWeavings() != null) {

						for (Map.Entry<String, DynamicObject> entry : reportExportInfo.getWeavings().entrySet()) {
							ReportMultiExportService.KeyParamProvider keyProvider = new ReportMultiExportService.KeyParamProvider(entry.getKey());
							String tempid = keyProvider.getTempId();
							DynamicObject tempDy = tempReportInfo.getAllTemps().get(Long.valueOf(tempid));
							FYPeriodPair currenctfp = getFyPeriodPair(this.fyPeriodPairs, this.tempReportInfo, fileInfo, number,keyProvider.getStrs(), tempDy);
							if(currenctfp==null) {continue;}
							Long l = this.srcTmp2RightId.get(currenctfp.getKey(), Long.valueOf(tempid));
							if (l == null) {
								if (this.srcTmp2RightId.row(currenctfp.getKey()).containsValue(Long.valueOf(tempid))) {
									l = Long.valueOf(tempid);
								} else {
									continue;
								}
							}
							// 获取rptTempModel
							TemplateModel temp = ModelDataProvider.getTemplateModel(l);
							DynamicObject currentreport = BusinessDataServiceHelper.loadSingle(Long.valueOf(entry.getValue().getLong("id")), "bcm_reportentity","id,spreadjson,data,modifytime");

							DynamicObject report = currentreport;
							// Unless sourcestyle is 1, the saved report is ignored and the
							// template's JSON is used.
							if(!"1".equals(sourcestyle)) {
								report = null;
							}
							if (this.cacheRptTmpJSURL.containsKey(report!=null?report.getString("id"):temp.getId()+"")) {
								continue;
							}
							try {
								String reportSpreadjson = report!=null?report.getString("spreadjson"):temp.getRptSpreadJson();
								boolean isTran2Temp = false;
								// Falls back to the template JSON when the report JSON is empty,
								// when hasTopSort is set, or when floatdispay is not 3.
								// isTran2Temp records this so the cache key below becomes the
								// template id.
								if (StringUtils.isEmpty(reportSpreadjson) || hasTopSort || !floatdispay.equals("3")) {
									reportSpreadjson = temp.getRptSpreadJson();
									isTran2Temp = true;
								}
								String spreadjson = reportSpreadjson.substring(6);
								SpreadJSExportModel jsExportModel = SpreadJSExportModel
										.getJSExportModel(report!=null?report.getLong("id"):temp.getId(), l, spreadjson);

								// 缓存信息
								if (jsExportModel != null) {
									// The key matches the id checked at the containsKey test above
									// only when no fallback occurred.
									this.cacheRptTmpJSURL.put(isTran2Temp ? jsExportModel.tmpId+"" : jsExportModel.rptId+"",jsExportModel);
								}
							} catch (Exception e) {
								log.error(e);
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Collects the templates of all unwoven and woven keys, whose fourth '|' segment is the
	 * template id. For example, 2001|3001|4001|5001 gives template 5001. When rNumbers is not
	 * empty it is returned as is, and the collected templates are not used.
	 */
	public List<String> sortTemplateSeqByNumber(Map<Object, DynamicObject> allTemps, ReportExportInfo pair) {
		List<DynamicObject> templs = new ArrayList<>();
		// 添加未编织和已编织的模板
		if (pair.getUnweavings() != null) {
			for (String notExitReportkey : pair.getUnweavings()) {
				String[] strs = notExitReportkey.split("\\|");
				String tempid = strs[3];
				DynamicObject temp = allTemps.get(Long.valueOf(tempid));
				templs.add(temp);
			}
		}

		if (pair.getWeavings() != null) {
			for (Map.Entry<String, DynamicObject> entry : pair.getWeavings().entrySet()) {
				String[] strs = entry.getKey().split("\\|");
				String tempid = strs[3];
				DynamicObject temp = allTemps.get(Long.valueOf(tempid));
				templs.add(temp);
			}
		}
		List<String> numSeqList;
		if (rNumbers.isEmpty()) {
			numSeqList = templs.stream().sorted(Comparator.comparing(t -> t.getInt("sequence")))
					.map(t -> t.getString("number")).collect(Collectors.toList());
		} else {
			numSeqList = rNumbers;
		}
		return numSeqList;
	}

	protected FYPeriodPair getFyPeriodPair(List<FYPeriodPair> fyPeriodPairs, TempReportInfo tempReportInfo,
										 FileInfo fileInfo, String number, String[] strs, DynamicObject temp) {
		int index = pageSourceEnum.getIndex();
		// For DEFAULT and RPA page sources, a template not allocated to org strs[2] yields null.
		if ((index == ExportPageSourceEnum.DEFAULT.getIndex()
				|| index == ExportPageSourceEnum.RPA.getIndex())
				&& !isAllocaTpl(Long.parseLong(strs[2]), temp.getString("id"), tempReportInfo.getAllocaMap())) {
			return null;
		}
		String tempNum = temp.getString("number");
		// File type 0 matches by template number, and all other types match by org id in strs[2].
		if ("0".equals(this.excelfiletype)) {
			if (!tempNum.equals(number)) {
				return null;
			}
		} else if (!String.valueOf(strs[2]).equals(number)) {
			return null;
		}

		// Side effect: registers the number with a count of 0 if it is absent, even when no period
		// pair is found below.
		fileInfo.getNum2IndexCounts().putIfAbsent(number, 0);

		FYPeriodPair currenctfp = null;
		// Finds the first pair whose key equals strs[0]|strs[1], for example 2001|3001. It returns
		// null if none matches.
		for (FYPeriodPair fyPeriodPair : fyPeriodPairs) {
			if (fyPeriodPair.getKey()
					.equals(strs[0] + "|" + strs[1])) {
				currenctfp = fyPeriodPair;
				break;
			}
		}
		return currenctfp;
	}

	public boolean isAllocaTpl(Long orgId, String tempId, Map<Long, Set<Long>> map) {
		Set<Long> orgIds = map.get(Long.valueOf(tempId));
		// A template with no allocation entry, or an empty one, counts as allocated to no org.
		if (orgIds == null || orgIds.isEmpty()) {
			return false;
		}
		return orgIds.contains(orgId);
	}

	public Map<String, SpreadJSExportModel> getCacheRptTmpJSURL() {
		return cacheRptTmpJSURL;
	}
}
