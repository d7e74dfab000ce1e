package kd.fi.bcm.formplugin.report;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Table;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.zip.ZipOutputStream;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.util.TemplateUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.enums.integration.ExportFileRuleEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ISupportGZip;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.export.ExportGCExcelCache;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.FileInfo;
import kd.fi.bcm.formplugin.report.export.FloatAreaInfo;
import kd.fi.bcm.formplugin.report.export.ReportExportInfo;
import kd.fi.bcm.formplugin.report.export.SheetInfo;
import kd.fi.bcm.formplugin.report.export.TempReportInfo;
import kd.fi.bcm.formplugin.report.util.ReportDataSchemeUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.IDimMember;
import kd.sdk.annotation.SdkDeprecated;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 报表多文件导出服务
 *
 */
@SdkDeprecated
public class ReportMultiExportService implements Serializable, ISupportGZip {

	public static final String RF = "rf";
	public int timeOut = 21600;
	protected AtomicInteger completeSheet = new AtomicInteger(0);
	private static final long serialVersionUID = 5837583443464601633L;
	protected static final String MODEL = "model";
	protected static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
	protected static final String FORMULA = "formula";
	protected static final String VALUE = "value";
	protected static final String ORG_ENTRY = "orgentry";
	protected static final String REPORT_ENTRY = "reportentry";
	
	protected List<String> dimNums = new ArrayList<>(16); //所有维度集合
	protected List<String> rNumbers = new ArrayList<>(16);
	protected volatile HashMultimap<String, String> sheetName2Name = HashMultimap.create();
	protected Set<String> numbers;// 公式编号
	protected DynamicObject audittrial;// 审核方案
	protected DynamicObject process; // 提交流程
	public DynamicObject scene; // 场景
	protected DynamicObject cslscheme_view; // 合并方案视图
	protected DynamicObject cyDy;// 币别
	protected DynamicObject scene_view;// 场景视图
	protected Map<String, DynamicObject> cyNumber2Dy = new HashMap<>(16);// 币别
	protected List<String> reportStatus;
	protected List<String> mcStatus;
	protected DynamicObject startYear, endYear; // 开始、结束年
	public DynamicObject startPeriod;// 开始期间
	protected DynamicObject endPeriod;// 结束期间
	public DynamicObjectCollection tempDoc;
	protected DynamicObjectCollection orgDoc;
	protected Table<String, Long, Long> srcTmp2RightId = HashBasedTable.create(); //原模板与版本化后模板key:原模板ID   <表关键字,被引用的模板ID, 版本模板ID>
	protected String excelfiletype;
	protected List<FYPeriodPair> fyPeriodPairs;
	protected Map<String, DynamicObject> auditMap = new HashMap<>(16);
	protected Map<String, DynamicObject> processMap = new HashMap<>(16);
	/**
	 * Synchronized wrappers let these collections be appended to from several export threads.
	 */
	protected List<Long> unExportOrgs = Collections.synchronizedList(new ArrayList<>(16));
	public boolean isJQExport = false;// 钩稽导出
	public boolean isExportINI = false; // 导出ini
	protected boolean isExportAttachment = false; // 导出附件
	protected boolean isMergeINI = false; // 合并ini
	public boolean isExportXml = false; // 导出xml
	protected boolean isExportChkNote = false;
	protected boolean isFromRegularReport = false;// 是否来自定期报表
	protected boolean isFormatEnum = false;
	protected Long isSchemeId = 0L;
	/**
	 * Linked order keeps file names in the order they were added.
	 */
	protected Map<String, String> fileNm2OrgMap = Collections.synchronizedMap(new LinkedHashMap<>(16));
	protected Map<String, List<FloatAreaInfo>> nexusMap = Collections.synchronizedMap(new HashMap<>(16));
	protected String ISREPORT = "isReport";
	protected String fileAddress;
	protected List<String> fileList = Collections.synchronizedList(new ArrayList<>(16));
	protected Set<String> noEffectiveOrg = new HashSet<>(16);
	public Map<String, String> fileNm2UrlMap = new ConcurrentHashMap<>(16);
	protected Map<String, String> fileNm2aefkey = new ConcurrentHashMap<>(16);
	protected String zipFileName = "unname"; // 导出压缩包文件名称
	boolean unweave;
	protected boolean isPackDownload = false;
	protected boolean isFormula = false;// 是否导出公式（默认不导出）

	protected String sourcestyle = "1";
	protected String floatdispay = "1";
	protected String language = "";
	protected String filetype = "3";
	protected boolean keepSomeSetting;
	public Map<String, String> rptNum2Defined = new HashMap<>(16);
	public Map<String, String> rptName2Defined = new HashMap<>(16);
	public Map<String,Map<String,String>> jqOrgMappingsingleMap;
	public Map<String, Set<String>> reportData2OrgMap;
	protected Set<String> dataCells = new HashSet<>(16); //数据单元格集合

	// 尝试回传任务消息
	private Consumer<Integer> taskConsumer;
	private Supplier<Boolean> taskProgress;

	public String getIniRuleCode() {
		return iniRuleCode;
	}

	public void setIniRuleCode(String iniRuleCode) {
		this.iniRuleCode = iniRuleCode;
	}

	public void setJqOrgMappingsingleMap(Map<String, Map<String, String>> jqOrgMappingsingleMap) {
		// Swaps the report data type code in each mapping for its display name from scheme "2".
		// This changes the caller's inner maps in place, and codes with no name are left as they
		// are.
		ReportDataSelectScheme rdss = ReportDataSchemeUtil
				.getReportDataSelectScheme(new SchemeContext(this.getModelId()), "2");
		    Map<String, String> nameMap = rdss.getNames();
		    jqOrgMappingsingleMap.forEach((k,v)->{
		    	String name = nameMap.get(v.get(ExportFileRuleEnum.REPORTDATATYPE.getCode()));
		    	if(StringUtils.isNotEmpty(name)){
		    		v.put(ExportFileRuleEnum.REPORTDATATYPE.getCode(),name );
			    }
		    });
		this.jqOrgMappingsingleMap = jqOrgMappingsingleMap;
	}

	public void setReportData2OrgMap(Map<String, Set<String>> reportData2OrgMap) {
		this.reportData2OrgMap = reportData2OrgMap;
	}

	public void setTaskConsumer(Consumer<Integer> taskConsumer) {
		this.taskConsumer = taskConsumer;
	}

	public Supplier<Boolean> getTaskProgress() {
		return taskProgress;
	}

	public void setTaskProgress(Supplier<Boolean> taskProgress) {
		this.taskProgress = taskProgress;
	}

	public Consumer<Integer> getTaskConsumer() {
		return taskConsumer;
	}

	public boolean isFormulaDownload() {
		return isFormula;
	}
	public void setFormulaDownload(boolean formulaDownload) {
		isFormula = formulaDownload;
	}

	public static class FileContext implements Serializable {
		private static final long serialVersionUID = -2383316503062934186L;
		/**
		 * Unlike the other flags this one is per instance and defaults to true, so unweaving
		 * sheets are exported unless it is cleared.
		 */
		protected boolean unweave = true;

		public boolean isUnweave() {
			return unweave;
		}
		@SdkDeprecated
		public void setUnweave(boolean unweave) {
			this.unweave = unweave;
		}
		public boolean isReport() {
			// These flags live in the thread cache, not in this instance, so every FileContext on
			// a thread shares them; each defaults to false until set.
			return (Boolean) ThreadCache.get("FileContext.isReport", () -> false);
		}
		@SdkDeprecated
		public void setReport(boolean isReport) {
			ThreadCache.put("FileContext.isReport", isReport);
		}
		public boolean isFloat() {
			return (Boolean) ThreadCache.get("FileContext.isFloat", () -> false);
		}
		@SdkDeprecated
		public void setFloat(boolean isFloat) {
			ThreadCache.put("FileContext.isFloat", isFloat);
		}
		public boolean isSaveByDim() {
			return (Boolean) ThreadCache.get("FileContext.isSaveByDim", () -> false);
		}
		@SdkDeprecated
		public void setSaveByDim(boolean saveByDim) {
			ThreadCache.put("FileContext.isSaveByDim", saveByDim);
		}
	}

	public String CURRENTRPTID = "currentRptId";
	protected ExportGCExcelCache excelCache;

	public String REPORTEXPORTINFO = "thread_ReportExportInfo";
	public volatile ReportExportInfo currentFileInfo = null;
	protected String watermark;
	protected boolean isFilterEfftiveOrg = true;
	protected boolean needCheckOrgPerm = true;
	protected boolean fromAEF = false;
	protected boolean isConcretecy = false;
	protected AtomicReference<String> currentSheetMsg = new AtomicReference<>();
	int viewDataunit = 0;
	String iniRuleCode = "";
	public String TMPDATAUNIT = "tmpDataunit";
	BigDecimal divisor = BigDecimal.ONE;
	String scaleStr = "";
	String newscaleStr = "";
	int scale = 2;
	private Map<String, Object> jsonChange = new ConcurrentHashMap<>(16);
	private HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);
	Map<String, DynamicObject> dimNum2Items = new HashMap<>(16);
	protected Map<String, List<Map<String, DynamicObject>>> defDimNum2ItemsMap = new HashMap<>(16);
	protected Map<String, DynamicObject> defDimNum2Items = new HashMap<>(16);
	protected FileContext fileContext = new FileContext();
	protected static final String tracer_type = "rpt_export";
	protected static final String audit_name = "rpt_exportCount";
	public static final String SPLITSTR = "|";
	protected static final String NUMBER = "number";

	public boolean isKeepSomeSetting() {
		return keepSomeSetting;
	}
	@SdkDeprecated
	public void setKeepSomeSetting(boolean keepSomeSetting) {
		this.keepSomeSetting = keepSomeSetting;
	}
	protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportMultiExportTask.class);

	boolean isCsl = true;
	long modelId = 0;
	DynamicObject cyObj_view = null;
	String rptType = null;
	String fileruleStr = null;
	String sheetruleStr = null;
	String filetxt = null;
	String sheettxt = null;
	String schemeName = "";
	String cube = null;
	protected boolean hasTopSort = false;
	Integer[][] needChangeUnitCells_print = new Integer[16][16];
	public SheetInfo sheetInfo;
	Map<String, IDimMember> membCache = new HashMap<>(16);
	protected List<String> exceedReports = new ArrayList<>(16);
	protected String zipCharset = "UTF-8";
	protected Map<String, Pair<String, String>> jqSheetMappingMap = new ConcurrentHashMap<>(16);
	protected static final String ORG_NUMBER = "org_number";
	protected static final String DEFINEDPROP_NUMBER = "definedprop_number";
	public static final String s_props = "id,template.id,template.number,template.name,template.templatecatalog.name,reportstatus,reporttype,entity.id,entity.number,scene.id,scene.number,fyear.id,fyear.number,period.id,period.number,currency.id,currency.number";
	public static final String s_tprops = "id,number,name,templatecatalog.name,versionnumber,usage,templatetype,sequence,effectivedate,status,issavebydim";
	public static final String b_props = "id,spreadjson,data,modifytime";
	public TempReportInfo tempReportInfo;

	@SdkDeprecated
	public void initService() {
		// Replaces the default of 21600 with the model's tempFileTimeOut parameter.
		timeOut = ParamSettingServiceHelper.getInt(getModelId(), "tempFileTimeOut");
		
		// Versioning is looked up per fiscal year and period pair, for every template in tempDoc.
		Set<Long> tempIds = tempDoc.stream().map(t -> t.getLong("report_number_id")).collect(Collectors.toSet());
		// 版本化映射
		for (FYPeriodPair pair : fyPeriodPairs) {
			Map<Long, Long> source2Rights = new HashMap<>(16);
			// Workpaper exports skip versioning, so each template maps to itself.
			if (ExportPageSourceEnum.WORKPAPER.getIndex() == getPageSourceEnum().getIndex()){
				for (Long id : tempIds)
					source2Rights.put(id, id);
			} else {
				source2Rights = TemplateUtils.getRightTplIdByVersioned(modelId, pair.getFy().getLong("id"),
						pair.getPeriod().getLong("id"), tempIds);
			}
			
			for (Map.Entry<Long, Long> entry : source2Rights.entrySet()) {
				// Rows are keyed by the pair key, then the source template ID; the value is the
				// versioned template ID.
				srcTmp2RightId.put(pair.getKey(), entry.getKey(), entry.getValue());
			}
		}

		dimNums = Arrays.stream(DimTypesEnum.values()).map(d -> d.getNumber()).collect(Collectors.toList());
		// Every dimension type except MULTIGAAP.
		dimNums.remove(DimTypesEnum.MULTIGAAP.getNumber());
		tempReportInfo = getTempReportInfo(orgDoc, fyPeriodPairs);
		// When template numbers repeat, the first definednumber and the first definedname win.
		rptNum2Defined = tempDoc.stream().collect(Collectors.toMap(k -> k.getString("report_number.number"),
				v -> v.getString("definednumber"), (o1, o2) -> o1));
		rptName2Defined = tempDoc.stream().collect(Collectors.toMap(k -> k.getString("report_number.number"),
				v -> v.getString("definedname"), (o1, o2) -> o1));
		int pSheetSize = 0;
		for (ReportExportInfo exportInfo : tempReportInfo.getExportInfos()) {
			// The total sheet count is the sum of weaving and unweaving sizes over all export
			// infos.
			pSheetSize += exportInfo.getWeavingSize() + exportInfo.getUnWeavingSize();
			for (Map.Entry<String, DynamicObject> entry : exportInfo.getWeavings().entrySet()) {
				// 叠加穿透的引用模板，也需要进行替换.
				srcTmp2RightId.put(entry.getKey(), entry.getValue().getLong("template.id"),
						entry.getValue().getLong("template.id"));
			}
		}
		tempReportInfo.setSize(pSheetSize);
		numbers = FormulaConfig.getInstance().getFormulaNumberSet();
		// 金额精度设置
		if(scale>0){
			newscaleStr = ".";
			for(int i=0;i<scale;i++){
				newscaleStr = newscaleStr+"0";
			}
		}
		dealProgress(false);
	}
	
	/**
	 * 报表多文件导出
	 */
	public String doMultiExport() {
		ByteArrayOutputStream oo = new ByteArrayOutputStream();
		ZipOutputStream zipOutputStream = new ZipOutputStream(oo);
		// Keeps at most 10000 rows per sheet in memory; older rows are flushed to temporary
		// storage.
		SXSSFWorkbook workbook = new SXSSFWorkbook(10000);
		FileInfo fileInfo = null;
		try {
			// Set once any file has produced at least one sheet.
			boolean flag = false;
			int pSize = tempReportInfo.getExportInfos().size();
			int tag = 0;
			for (ReportExportInfo pair : tempReportInfo.getExportInfos()) {
				tag++;
				fileInfo = new FileInfo(null, 0);
				// The file's sheet order follows the iteration order of allTemps, keeping only
				// templates whose number is in the sorted list; the break stops one template from
				// being added twice.
				List<String> numSeqListSort = sortTemplateSeqByNumber(tempReportInfo.getAllTemps(), pair);
				for (DynamicObject obj : tempReportInfo.getAllTemps().values()) {
					for (String str : numSeqListSort) {
						if (obj.getString(NUMBER).equals(str)) {
							fileInfo.getNumSeqList().add(obj.getString(NUMBER));
							break;
						}
					}
				}
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					// For excelfiletype "1" or "2" each pass takes an org ID; any other value
					// takes a template number, so the meaning of number depends on this setting.
					for (String number : "2".equals(excelfiletype) ? tempReportInfo.getOrgIds()
							: "1".equals(excelfiletype) ? tempReportInfo.getOrgIds()
									: fileInfo.getNumSeqList()) {
						initUnWeavingReport(tempReportInfo, fileInfo, pair, out, number, workbook);
						initWeavingReport(tempReportInfo, fileInfo, pair, out, number, workbook);
					}
					// Files with no sheets are skipped silently until some file has produced
					// sheets; after that, empty files fall through without error.
					if (fileInfo.getSheetIndex() == 0 && !flag)
						continue;
					if (fileInfo.getSheetIndex() != 0) {
						flag = true;
						// 结束写出的报表内容
						out.write("}}".getBytes(StandardCharsets.UTF_8));
						refreshSpread(fileInfo.getFileName(), out.toByteArray(), zipOutputStream);
						continue;
					}
					// Thrown only on the last export info, and only when no file produced a sheet.
					if (!flag && tag == pSize)
						throw new KDBizException(ResManager.loadKDString("当前过滤条件无报表导出。",
								"ReportMultiExportService_0", "fi-bcm-formplugin", new Object[0]));
				} catch (IOException e) {
					log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
				}
			}
		} finally {
			try {
				if (zipOutputStream != null) {
					// The entry is closed before the stream; the closes run even when the
					// no-report exception is thrown.
					zipOutputStream.closeEntry();
					zipOutputStream.close();
				}
				if (oo != null)
					oo.close();
			} catch (IOException e) {
				log.error(ThrowableHelper.toString(e));
			}
		}
		// Uses the FileInfo of the last export info processed, or null when there were none.
		return downloadFile(oo, fileInfo);
	}

	public List<String> sortTemplateSeqByNumber(Map<Object, DynamicObject> allTemps, ReportExportInfo pair) {
		List<DynamicObject> templs = new ArrayList<>();
		// Unweaving keys count only while unweave is on; weaving keys always count.
		if (fileContext.isUnweave() && pair.getUnweavings() != null)
			for (String notExitReportkey : pair.getUnweavings()) {
				// Keys are split on a literal pipe; index 3 is the template ID and must parse as a
				// Long to match the allTemps keys.
				String[] strs = notExitReportkey.split("\\|");
				String tempid = strs[3];
				DynamicObject temp = allTemps.get(Long.valueOf(tempid));
				templs.add(temp);
			}
		if (pair.getWeavings() != null)
			for (Map.Entry<String, DynamicObject> entry : pair.getWeavings().entrySet()) {
				String[] strs = entry.getKey().split("\\|");
				String tempid = strs[3];
				DynamicObject temp = allTemps.get(Long.valueOf(tempid));
				templs.add(temp);
			}
		List<String> numSeqList;
		// A non-empty rNumbers overrides the per-file sequence and is returned as the same list,
		// not a copy.
		if (this.rNumbers.isEmpty())
			numSeqList = templs.stream().sorted(Comparator.comparing(t -> t.getInt("sequence")))
					.map(t -> t.getString(NUMBER)).collect(Collectors.toList());
		else
			numSeqList = this.rNumbers;
		return numSeqList;
	}

	/**
	 * 按“|”分隔的报表键，第3段为组织ID，第4段为模板ID
	 */
	public static class KeyParamProvider implements Serializable {
		private static final long serialVersionUID = -6371189860212598473L;
		String key;
		String[] strs;

		/**
		 * The key needs at least four pipe-separated segments, or getTempId and getOrgId throw.
		 */
		public KeyParamProvider(String key) {
			this.key = key;
			this.strs = key.split("\\|");
		}

		public String getKey() {
			return key;
		}

		public String getTempId() {
			return strs[3];
		}

		public String getOrgId() {
			return strs[2];
		}

		public String[] getStrs() {
			return this.strs;
		}
	}

	/**
	 * 未浮动区域报表
	 */
	public SXSSFWorkbook initUnWeavingReport(TempReportInfo tempReportInfo, FileInfo fileInfo,
			ReportExportInfo reportExportInfo, ByteArrayOutputStream out, String number, SXSSFWorkbook workbook) {
		return initUnWeavingReport(tempReportInfo, fileInfo, reportExportInfo, out, number, workbook, new ArrayList(20));
	}

	public SXSSFWorkbook initUnWeavingReport(TempReportInfo tempReportInfo, FileInfo fileInfo,
			ReportExportInfo reportExportInfo, ByteArrayOutputStream out, String number, SXSSFWorkbook workbook,
			List<SpreadManager> spreadModels) {
		// When unweave is off, or there are no unweaving keys, the workbook comes back unchanged.
		if (fileContext.isUnweave() && reportExportInfo.getUnweavings() != null)
			for (String unweavingKey : reportExportInfo.getUnweavings()) {
				// Each sheet call may return a different workbook, and the next call must be given
				// that one.
				workbook = initUnWeavingReportSheet(tempReportInfo, fileInfo, reportExportInfo, out, number, workbook,
						spreadModels, unweavingKey);
			}
		return workbook;
	}
}
