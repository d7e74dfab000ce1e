/*
 * Builds multi-file exports of consolidation report data: each selected template, organisation and
 * year/period pair becomes a sheet, and sheets are grouped into files by excelfiletype. Callers
 * fill the fields through the setters and then call initService, which maps templates to their
 * versioned ids and calls getTempReportInfo to resolve organisations, existing reports and the
 * per-file ReportExportInfo groups. doMultiExport walks those groups. Each sheet passes through
 * getSpreadManager, then getOlapValue (floating, data refresh, formulas, unit scaling), then
 * addSheet2JSONWorkBook, which merges values into the template's spread JSON and hands it to
 * writeJson. Per-sheet state such as the current report id, data unit and
 * float/report/save-by-dimension flags lives in ThreadCache, and progress goes through
 * dealProgress.
 */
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
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.extplugin.ExtPluginHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.formplugin.report.export.BuildSheetContext;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import java.util.TreeMap;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.formplugin.analytics.MDQADataQueryHelper;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.report.linkreport.LinkReportUtil;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.workingpaper.util.WorkPaperQueryHelper;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.spread.util.SpreadUtils;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Sets;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.function.Predicate;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.formplugin.report.context.ReportListContextProvider;
import kd.fi.bcm.spread.util.GZIPUtils;
import org.apache.commons.collections.MapUtils;
import kd.fi.bcm.business.bizstatus.access.NoPermAccess;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.olap.PeriodRelaMembSupplier;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.export.FixRangeAdjustService;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatWithoutViewHandle;
import kd.fi.bcm.formplugin.report.formula.ReportFormulaUtil;
import kd.fi.bcm.formplugin.template.language.SpreadLanguageService;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.spread.common.util.CellDimFilterUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.datacollect.EDFormulaUtil;
import kd.fi.bcm.spread.datacollect.ReportCalculateHelper;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.IExpressionHandler;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgECTranSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.template.model.FilterDimMember;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.formplugin.report.util.ReportAdapter;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.model.IDimension;
import java.util.Iterator;
import java.util.Optional;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.common.enums.WeaveInfoEnum;
import kd.fi.bcm.formplugin.report.extreport.ExtReportModelHandle;
import kd.fi.bcm.formplugin.report.extreport.ExtReportViewHandle;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.model.dao.Tuple;
import java.io.UnsupportedEncodingException;
import kd.bos.context.RequestContext;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.formula.rptformula.RptFormulaContext;
import kd.fi.bcm.business.permission.perm.PermPackageList;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.util.DimMemberSortUtil;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import com.alibaba.fastjson.JSONArray;
import java.util.LinkedList;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.util.CartesianUtil;
import kd.fi.bcm.common.util.LongUtil;
import java.util.IdentityHashMap;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.common.enums.report.ReportType;


/**
 * 报表多文件导出服务
 *
 */
@SdkDeprecated
public class ReportMultiExportService implements Serializable, ISupportGZip {

	/**
	 * Literal used as a cell-entry key: createClientValuesConfig puts "rf"="1" on cell entries
	 * when the CM075 parameter is on.
	 */
	public static final String RF = "rf";
	/**
	 * Lifetime handed to the temp file cache when the zip is saved; initService replaces it with
	 * the model's tempFileTimeOut parameter.
	 */
	public int timeOut = 21600;
	/**
	 * Count of finished sheets; dealProgress turns it into a percentage of tempReportInfo's size,
	 * e.g. 3 of 8 sheets reports 100*3/8 = 37 by integer division.
	 */
	protected AtomicInteger completeSheet = new AtomicInteger(0);
	private static final long serialVersionUID = 5837583443464601633L;
	protected static final String MODEL = "model";
	protected static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
	protected static final String FORMULA = "formula";
	protected static final String VALUE = "value";
	protected static final String ORG_ENTRY = "orgentry";
	protected static final String REPORT_ENTRY = "reportentry";
	
	/**
	 * Filled by initService with every DimTypesEnum number except MULTIGAAP; getOlapCellValues
	 * names a page-filter dimension in the sheet name only when its number is not in this list.
	 */
	protected List<String> dimNums = new ArrayList<>(16); //所有维度集合
	/**
	 * Template numbers whose order, when the list is non-empty, replaces the sequence-sorted order
	 * computed in sortTemplateSeqByNumber.
	 */
	protected List<String> rNumbers = new ArrayList<>(16);
	protected volatile HashMultimap<String, String> sheetName2Name = HashMultimap.create();
	/**
	 * Formula number set loaded once in initService from FormulaConfig.
	 */
	protected Set<String> numbers;// 公式编号
	/**
	 * Its number is compared with "ADJE" in setSheetValue to choose how clear entries overwrite
	 * cells, and it fills the audit-trial page dimension in initSpreadFilter.
	 */
	protected DynamicObject audittrial;// 审核方案
	/**
	 * Replaced per sheet by initProcessMember and, in the HSSF paths, by each dimension
	 * combination; its number feeds currency conversion and the process page dimension.
	 */
	protected DynamicObject process; // 提交流程
	/**
	 * Loaded lazily from scene_view by initSceneDy when null, and overridden there by a scenario
	 * member from dimNum2Items.
	 */
	public DynamicObject scene; // 场景
	protected DynamicObject cslscheme_view; // 合并方案视图
	protected DynamicObject cyDy;// 币别
	protected DynamicObject scene_view;// 场景视图
	/**
	 * Currency member cache keyed by currency number; getCommonFilter fills it and
	 * getExitReportMap reads it for EC and DC currencies.
	 */
	protected Map<String, DynamicObject> cyNumber2Dy = new HashMap<>(16);// 币别
	/**
	 * Status values used by getReportQFilter: reports in these statuses become weavings, reports
	 * in other statuses are only removed from the uncompiled keys.
	 */
	protected List<String> reportStatus;
	/**
	 * Status codes checked in JQExport: "B" keeps organisations whose flow is needed, "C"
	 * submitted ones, "D" archived ones; all others are dropped.
	 */
	protected List<String> mcStatus;
	/**
	 * Bounds of the year/period range that getReportQFilter turns into a report query filter.
	 */
	protected DynamicObject startYear, endYear; // 开始、结束年
	public DynamicObject startPeriod;// 开始期间
	protected DynamicObject endPeriod;// 结束期间
	/**
	 * Selected template rows; initService and the filter analysers read report_number,
	 * definednumber, definedname, filterdimdata and filtercommdimdata from them.
	 */
	public DynamicObjectCollection tempDoc;
	/**
	 * Selected organisation rows, each with org_number or definedprop_number and a membrange;
	 * getTempReportInfo sorts and expands them.
	 */
	protected DynamicObjectCollection orgDoc;
	/**
	 * Rows are also keyed by weaving report keys, which initService fills with a template id
	 * mapped to itself; getLongTempid searches both kinds of row.
	 */
	protected Table<String, Long, Long> srcTmp2RightId = HashBasedTable.create(); //原模板与版本化后模板key:原模板ID   <表关键字,被引用的模板ID, 版本模板ID>
	/**
	 * File split mode: "0" one file per year/period and organisation, "1" one file per year/period
	 * and template, any other value one file per organisation and template across all periods.
	 */
	protected String excelfiletype;
	/**
	 * Year/period pairs selected for export; a pair's key equals the first two "|" parts of every
	 * report key.
	 */
	protected List<FYPeriodPair> fyPeriodPairs;
	protected Map<String, DynamicObject> auditMap = new HashMap<>(16);
	/**
	 * Process member cache keyed by process number, filled by initProcessMember.
	 */
	protected Map<String, DynamicObject> processMap = new HashMap<>(16);
	/**
	 * Organisation ids that JQExport removes from the export lists.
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
	 * Filled in getSheetInfo during JQ export: key orgId@fyNumber@periodNumber@reportDataType,
	 * value the file name.
	 */
	protected Map<String, String> fileNm2OrgMap = Collections.synchronizedMap(new LinkedHashMap<>(16));
	/**
	 * Float area ranges stored under orgNumber|sheetName, filled by addNexusData for INI export.
	 */
	protected Map<String, List<FloatAreaInfo>> nexusMap = Collections.synchronizedMap(new HashMap<>(16));
	protected String ISREPORT = "isReport";
	protected String fileAddress;
	protected List<String> fileList = Collections.synchronizedList(new ArrayList<>(16));
	/**
	 * Names of organisations JQExport dropped because they were not mapped or not assigned.
	 */
	protected Set<String> noEffectiveOrg = new HashSet<>(16);
	public Map<String, String> fileNm2UrlMap = new ConcurrentHashMap<>(16);
	/**
	 * Filled in getSheetInfo when fromAEF is set: the file name plus ".xlsx" maps to
	 * "orgId_templateId".
	 */
	protected Map<String, String> fileNm2aefkey = new ConcurrentHashMap<>(16);
	protected String zipFileName = "unname"; // 导出压缩包文件名称
	boolean unweave;
	protected boolean isPackDownload = false;
	/**
	 * When true, createClientValuesConfig emits the formula text ("f") and the value of non-Excel
	 * formula cells.
	 */
	protected boolean isFormula = false;// 是否导出公式（默认不导出）

	/**
	 * Source of the layout for existing reports: "1" uses the selected report record, any other
	 * value the template.
	 */
	protected String sourcestyle = "1";
	/**
	 * Float member display: "0" name, "1" number, "2" name and number, "4" simple name; "3" keeps
	 * the saved report's spread and layout (see getSpreadManager and getSpreadjson); other values
	 * set no pattern.
	 */
	protected String floatdispay = "1";
	/**
	 * Language applied to sheet 0 in getOlapValue.
	 */
	protected String language = "";
	protected String filetype = "3";
	/**
	 * When true, getOlapValue takes the data unit of a weaving sheet from the saved report instead
	 * of the freshly built model.
	 */
	protected boolean keepSomeSetting;
	/**
	 * Template number to user-defined number or name, built in initService; an empty value makes
	 * getFileSheetName fall back to the template's own number or name.
	 */
	public Map<String, String> rptNum2Defined = new HashMap<>(16);
	public Map<String, String> rptName2Defined = new HashMap<>(16);
	/**
	 * Keyed by orgNumber@reportDataType; each value holds the enterprise code, company name,
	 * report type code and data type used as file and sheet name placeholders.
	 */
	public Map<String,Map<String,String>> jqOrgMappingsingleMap;
	public Map<String, Set<String>> reportData2OrgMap;
	/**
	 * Cell keys "row@col" of currency and non-currency data cells collected by
	 * buildCellDataTypeSet during JQ export.
	 */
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

	/**
	 * Rewrites each inner map in place before storing it: the REPORTDATATYPE value is used as a
	 * key into the names of data-selection scheme "2" and replaced by that name when one exists,
	 * so the placeholder later shows the name. The caller's maps are changed.
	 */
	public void setJqOrgMappingsingleMap(Map<String, Map<String, String>> jqOrgMappingsingleMap) {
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

	/**
	 * Per-export flags: unweave is a plain field shared by every thread, while the report, float
	 * and save-by-dimension flags live in ThreadCache, so each thread sees its own values,
	 * defaulting to false.
	 */
	public static class FileContext implements Serializable {
		private static final long serialVersionUID = -2383316503062934186L;
		/**
		 * When true, templates without a compiled report are exported too; their keys become
		 * unweavings.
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

	/**
	 * ThreadCache key holding the id of the report or template whose sheet this thread is
	 * building.
	 */
	public String CURRENTRPTID = "currentRptId";
	protected ExportGCExcelCache excelCache;

	public String REPORTEXPORTINFO = "thread_ReportExportInfo";
	public volatile ReportExportInfo currentFileInfo = null;
	protected String watermark;
	/**
	 * When true, getTempReportInfo keeps only organisations inside the merge structure of each
	 * year/period.
	 */
	protected boolean isFilterEfftiveOrg = true;
	/**
	 * When false, getTempReportInfo skips both permission filters.
	 */
	protected boolean needCheckOrgPerm = true;
	/**
	 * When set, getTempReportInfo keeps only compiled reports and queries organisations by id
	 * without scheme mapping, and getSheetInfo records file-to-key pairs.
	 */
	protected boolean fromAEF = false;
	/**
	 * When true, currency placeholders in file and sheet names use each organisation's converted
	 * currency instead of the selected one.
	 */
	protected boolean isConcretecy = false;
	/**
	 * Set to "fyPeriodKey|orgId" as each sheet starts, so the sheet being built can be read from
	 * outside.
	 */
	protected AtomicReference<String> currentSheetMsg = new AtomicReference<>();
	/**
	 * 1 means each sheet's own "dataunit" value decides the power-of-ten unit; any other value is
	 * used as the unit itself.
	 */
	int viewDataunit = 0;
	String iniRuleCode = "";
	public String TMPDATAUNIT = "tmpDataunit";
	/**
	 * 10 raised to the data unit, e.g. unit 4 gives 10000, so 123456 becomes 12.35 at scale 2.
	 */
	BigDecimal divisor = BigDecimal.ONE;
	String scaleStr = "";
	String newscaleStr = "";
	/**
	 * Decimal places after dividing by the unit; -1 switches dealDataUnit to currency and account
	 * scales.
	 */
	int scale = 2;
	/**
	 * Spread JSON changes produced by the work-paper helper; cleared before each work-paper sheet.
	 */
	private Map<String, Object> jsonChange = new ConcurrentHashMap<>(16);
	/**
	 * Cache handed to CellDataTypeUtil for data type lookups of cells.
	 */
	private HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);
	/**
	 * Dimension number to member from the data scheme; initSpreadFilter uses it for other page
	 * dimensions and initSceneDy for the scenario.
	 */
	Map<String, DynamicObject> dimNum2Items = new HashMap<>(16);
	/**
	 * Template id to a list of dimension-member combinations; the HSSF sheet methods export the
	 * template once per combination.
	 */
	protected Map<String, List<Map<String, DynamicObject>>> defDimNum2ItemsMap = new HashMap<>(16);
	/**
	 * The combination being exported; its members win over dimNum2Items in initSpreadFilter, and
	 * its Currency member wins in getCommonFilter.
	 */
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

	/**
	 * True makes initProcessMember use the CSTE process and getReportQFilter query CSTE reports;
	 * false uses the current process and NORMAL reports.
	 */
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
	/**
	 * Set when a saved report has a top sort order on a base point; getSpreadManager and
	 * getSpreadjson then fall back to the template, and the weaving sheet builders reset it after
	 * each sheet.
	 */
	protected boolean hasTopSort = false;
	/**
	 * Unit flags of the last sheet, kept for the print subclass.
	 */
	Integer[][] needChangeUnitCells_print = new Integer[16][16];
	public SheetInfo sheetInfo;
	/**
	 * Member cache keyed "memberId#scope", filled by initSpreadFilter and read by getMember.
	 */
	Map<String, IDimMember> membCache = new HashMap<>(16);
	/**
	 * Entries org_fy_period_template for sheets built while the "recordMax" ThreadCache key
	 * exists.
	 */
	protected List<String> exceedReports = new ArrayList<>(16);
	protected String zipCharset = "UTF-8";
	/**
	 * Template number to JQ report number and name used by the JQ placeholders in file and sheet
	 * names.
	 */
	protected Map<String, Pair<String, String>> jqSheetMappingMap = new ConcurrentHashMap<>(16);
	protected static final String ORG_NUMBER = "org_number";
	protected static final String DEFINEDPROP_NUMBER = "definedprop_number";
	public static final String s_props = "id,template.id,template.number,template.name,template.templatecatalog.name,reportstatus,reporttype,entity.id,entity.number,scene.id,scene.number,fyear.id,fyear.number,period.id,period.number,currency.id,currency.number";
	public static final String s_tprops = "id,number,name,templatecatalog.name,versionnumber,usage,templatetype,sequence,effectivedate,status,issavebydim";
	public static final String b_props = "id,spreadjson,data,modifytime";
	public TempReportInfo tempReportInfo;

	/**
	 * Prepares the export and must run before doMultiExport, since it builds tempReportInfo, whose
	 * size dealProgress divides by. It maps every selected template to its versioned id for each
	 * year/period, fills dimNums, the export plan and the defined number/name maps, and counts the
	 * sheets.
	 */
	@SdkDeprecated
	public void initService() {
		timeOut = ParamSettingServiceHelper.getInt(getModelId(), "tempFileTimeOut");
		
		// Selected template ids; they become the column keys of srcTmp2RightId.
		Set<Long> tempIds = tempDoc.stream().map(t -> t.getLong("report_number_id")).collect(Collectors.toSet());
		// 版本化映射
		for (FYPeriodPair pair : fyPeriodPairs) {
			Map<Long, Long> source2Rights = new HashMap<>(16);
			// Work papers are not versioned, so each id maps to itself; otherwise TemplateUtils
			// picks the template version valid for this year and period.
			if (ExportPageSourceEnum.WORKPAPER.getIndex() == getPageSourceEnum().getIndex()){
				for (Long id : tempIds)
					source2Rights.put(id, id);
			} else {
				source2Rights = TemplateUtils.getRightTplIdByVersioned(modelId, pair.getFy().getLong("id"),
						pair.getPeriod().getLong("id"), tempIds);
			}
			
			for (Map.Entry<Long, Long> entry : source2Rights.entrySet()) {
				srcTmp2RightId.put(pair.getKey(), entry.getKey(), entry.getValue());
			}
		}

		// MULTIGAAP is removed, so a MULTIGAAP page filter is named in sheet names like any
		// dimension outside this list.
		dimNums = Arrays.stream(DimTypesEnum.values()).map(d -> d.getNumber()).collect(Collectors.toList());
		dimNums.remove(DimTypesEnum.MULTIGAAP.getNumber());
		tempReportInfo = getTempReportInfo(orgDoc, fyPeriodPairs);
		// Duplicate template numbers keep the first row's defined number and name.
		rptNum2Defined = tempDoc.stream().collect(Collectors.toMap(k -> k.getString("report_number.number"),
				v -> v.getString("definednumber"), (o1, o2) -> o1));
		rptName2Defined = tempDoc.stream().collect(Collectors.toMap(k -> k.getString("report_number.number"),
				v -> v.getString("definedname"), (o1, o2) -> o1));
		// Total sheets: each export info adds its weavings plus unweavings, e.g. infos with 2+1,
		// 0+4 and 1+0 give 8.
		int pSheetSize = 0;
		for (ReportExportInfo exportInfo : tempReportInfo.getExportInfos()) {
			pSheetSize += exportInfo.getWeavingSize() + exportInfo.getUnWeavingSize();
			// Each weaving key becomes its own row mapping the report's template id to itself, so
			// getLongTempid can accept that id through entry.getKey().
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
		// Reports the starting percentage without counting a sheet.
		dealProgress(false);
	}
	
	/**
	 * 报表多文件导出
	 */
	public String doMultiExport() {
		// Writes every file into an in-memory zip: for each export info it builds the sheets into
		// out, closes the JSON, converts it into an Excel entry, and at the end stores the zip in
		// the temp file cache and returns its URL.
		ByteArrayOutputStream oo = new ByteArrayOutputStream();
		ZipOutputStream zipOutputStream = new ZipOutputStream(oo);
		// The workbook is passed through the sheet builders, which return it unchanged; sheet
		// content goes to out.
		SXSSFWorkbook workbook = new SXSSFWorkbook(10000);
		FileInfo fileInfo = null;
		try {
			boolean flag = false;
			int pSize = tempReportInfo.getExportInfos().size();
			int tag = 0;
			for (ReportExportInfo pair : tempReportInfo.getExportInfos()) {
				tag++;
				// Each export info gets a fresh FileInfo, so sheet indices and name counters
				// restart per file.
				fileInfo = new FileInfo(null, 0);
				// Templates are taken in allTemps iteration order, each added once when its number
				// appears in the sorted list.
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
					// The loop value must match how getFyPeriodPair filters: types "1" and "2"
					// iterate organisation ids, type "0" iterates template numbers, so each key is
					// built only under its own organisation or template.
					for (String number : "2".equals(excelfiletype) ? tempReportInfo.getOrgIds()
							: "1".equals(excelfiletype) ? tempReportInfo.getOrgIds()
									: fileInfo.getNumSeqList()) {
						initUnWeavingReport(tempReportInfo, fileInfo, pair, out, number, workbook);
						initWeavingReport(tempReportInfo, fileInfo, pair, out, number, workbook);
					}
					// A file with no sheets is skipped while nothing has been exported yet.
					if (fileInfo.getSheetIndex() == 0 && !flag)
						continue;
					// Appends closing braces to the JSON written by writeJson and adds the result
					// to the zip as one .xls entry named after the file.
					if (fileInfo.getSheetIndex() != 0) {
						flag = true;
						// 结束写出的报表内容
						out.write("}}".getBytes(StandardCharsets.UTF_8));
						refreshSpread(fileInfo.getFileName(), out.toByteArray(), zipOutputStream);
						continue;
					}
					if (!flag && tag == pSize)
						throw new KDBizException(ResManager.loadKDString("当前过滤条件无报表导出。",
								"ReportMultiExportService_0", "fi-bcm-formplugin", new Object[0]));
				} catch (IOException e) {
					// An I/O failure on one file is logged and the loop goes on with the next
					// file.
					log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
				}
			}
		} finally {
			try {
				if (zipOutputStream != null) {
					// Closing here finishes the last entry, so oo holds a complete zip before
					// downloadFile reads it.
					zipOutputStream.closeEntry();
					zipOutputStream.close();
				}
				if (oo != null)
					oo.close();
			} catch (IOException e) {
				log.error(ThrowableHelper.toString(e));
			}
		}
		// The zip is named after the last FileInfo's file name.
		return downloadFile(oo, fileInfo);
	}

	/**
	 * Collects the templates referenced by this export info (unweaving keys only when unweave is
	 * on, plus all weaving keys; part 3 of each key is the template id) and sorts their numbers by
	 * template sequence. A non-empty rNumbers replaces the sorted list. A template referenced by
	 * several keys appears several times.
	 */
	public List<String> sortTemplateSeqByNumber(Map<Object, DynamicObject> allTemps, ReportExportInfo pair) {
		List<DynamicObject> templs = new ArrayList<>();
		if (fileContext.isUnweave() && pair.getUnweavings() != null)
			for (String notExitReportkey : pair.getUnweavings()) {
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
		/**
		 * Parts of the key; e.g. "Y1|P1|1001|2002" is year/period pair "Y1|P1", organisation 1001
		 * and template 2002.
		 */
		String[] strs;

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
		// Convenience form that collects spread models into a list nobody keeps.
		return initUnWeavingReport(tempReportInfo, fileInfo, reportExportInfo, out, number, workbook, new ArrayList(20));
	}

	public SXSSFWorkbook initUnWeavingReport(TempReportInfo tempReportInfo, FileInfo fileInfo,
			ReportExportInfo reportExportInfo, ByteArrayOutputStream out, String number, SXSSFWorkbook workbook,
			List<SpreadManager> spreadModels) {
		// Unweavings are exported only when unweave is enabled.
		if (fileContext.isUnweave() && reportExportInfo.getUnweavings() != null)
			for (String unweavingKey : reportExportInfo.getUnweavings()) {
				workbook = initUnWeavingReportSheet(tempReportInfo, fileInfo, reportExportInfo, out, number, workbook,
						spreadModels, unweavingKey);
			}
		return workbook;
	}


    public SXSSFWorkbook initUnWeavingReportSheet(TempReportInfo tempReportInfo, FileInfo fileInfo,
                                                  ReportExportInfo reportExportInfo, ByteArrayOutputStream out,
                                                  String number, SXSSFWorkbook workbook,
                                                  List<SpreadManager> spreadModels,String reportKey){
        // Publishes the current percentage before work starts; the sheet is counted once it
        // finishes.
        dealProgress(false);
        KeyParamProvider keyProvider=new KeyParamProvider(reportKey);
        String tempid=keyProvider.getTempId();
        long orgid=Long.parseLong(keyProvider.getOrgId());
        DynamicObject tempDy=tempReportInfo.getAllTemps().get(Long.valueOf(tempid));
        // Null when the template is not allocated to the organisation, does not belong to this
        // file's loop value, or its year/period was not selected; the sheet is then skipped
        // without counting progress.
        FYPeriodPair currenctfp=getFyPeriodPair(fyPeriodPairs, tempReportInfo, fileInfo, number, keyProvider.strs, tempDy);
        if(currenctfp==null){
            return workbook;
        }
        // Null means no version applies or the template is out of range for the scene, year and
        // period, and the sheet is skipped.
        Long lTempid=getLongTempid(currenctfp, tempid, null);
        if(lTempid==null){
            return workbook;
        }
        TemplateModel temp=ModelDataProvider.getTemplateModel(lTempid);
        DynamicObject currentOrg=tempReportInfo.getId2OrgDys().get(orgid);
        //processor id
        initProcessMember(currentOrg,processMap);
        // The first six characters are a prefix; the rest is the Base64 gzip JSON that
        // addSheet2JSONWorkBook decodes.
        String spreadjson=temp.getRptSpreadJson().substring(6);//去掉前缀标志符
        // The current report id is read by the newrptinfo formula context in
        // initRptInfoFormulaV2Model.
        setCurrentRptId(lTempid);
        fileContext.setSaveByDim(temp.isSaveByDim());
        currentSheetMsg.set(currenctfp.getKey()+"|"+currentOrg.getString("id"));


        workbook=getWorkBookForUnWReport(tempReportInfo, fileInfo, reportExportInfo, out, number, workbook,
                spreadModels, currenctfp, temp, currentOrg, spreadjson);
        dealProgress(true);
        return workbook;
    }

    /**
     * Builds one or more sheets for a template without a compiled report. Page-filter combinations
     * take precedence over plain filter combinations; each combination gets a freshly built spread
     * model and its own sheet. If no combination matched the template, one sheet is built with the
     * default filters. Work-paper exports go through getWpOlapValue. Any exception is logged and
     * the rest of this call is skipped.
     */
    private SXSSFWorkbook getWorkBookForUnWReport(TempReportInfo tempReportInfo, FileInfo fileInfo, ReportExportInfo reportExportInfo, ByteArrayOutputStream out, String number, SXSSFWorkbook workbook, List<SpreadManager> spreadModels, FYPeriodPair currenctfp, TemplateModel temp, DynamicObject currentOrg, String spreadjson) {
        // 构建sheet
        BuildSheetContext buildSheetContext = new BuildSheetContext(fileInfo, number, temp.genAbsoluteDynamicObject(), currenctfp, currentOrg);
        SheetInfo sheetInfo = this.getSheetInfo(tempReportInfo, fileInfo, buildSheetContext);
        this.sheetInfo=sheetInfo;
        //组装每个sheet数据
        try {
            Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues = null;
            if (ExportPageSourceEnum.WORKPAPER.getIndex() != this.getPageSourceEnum().getIndex()) {
                SpreadManager spreadModel = null;
                boolean isFilterTemp = false;
                if(reportExportInfo.getPageFilterAnalyiers().isEmpty()){
                    for (ReportExportInfo.FilterDomainAnalyier filterAnalyier : reportExportInfo.getFilterAnalyiers()) {
                        // An analyser applies when either its template id or its template number
                        // matches, so a re-versioned template still matches by number.
                        if (filterAnalyier.getTemplateid() != temp.getId() && !filterAnalyier.getTempNum().equals(temp.getNumber())) {
                            continue;
                        }
                        for (List<JSONObject> fitlers : filterAnalyier.fitlers) {
                            spreadModel = getSpreadManager(temp, currenctfp, currentOrg, null);
                            // A filtered sheet is built from the template, so the report flag is
                            // cleared; setSheetValue then drops integer zero values.
                            fileContext.setReport(false);
                            this.setIsReport(false);
                            cellValues = this.getOlapCellValues(currenctfp, temp, null, null, currentOrg, sheetInfo, spreadModel, fitlers, new ArrayList<>());
                            isFilterTemp = true;
                            sheetInfo.setSheet(spreadModel.getBook().getSheet(0));
                            sheetInfo.setHasExtArea(spreadModel.hasExtArea());
                            sheetInfo.setHasMDArea(spreadModel.hasMDDataArea());
                            sheetInfo.setSaveByDim(temp.isSaveByDim());
                            workbook = addSheet2JSONWorkBook(sheetInfo, spreadjson, cellValues, out, workbook);
                            // Each combination moves the sheet index on by one.
                            sheetInfo.setIndex(sheetInfo.getIndex() + 1);
                            // The per-number count feeds the index that getSheetInfo computes for
                            // the next sheet of this loop value.
                            fileInfo.getNum2IndexCounts().put(number, fileInfo.getNum2IndexCounts().get(number) + 1);
                            fileInfo.setSheetIndex(fileInfo.getSheetIndex() + 1);
                        }
                    }
                }else{
                    for (ReportExportInfo.FilterDomainAnalyier filterAnalyier : reportExportInfo.getPageFilterAnalyiers()) {
                        if (filterAnalyier.getTemplateid() != temp.getId() && !filterAnalyier.getTempNum().equals(temp.getNumber())) {
                            continue;
                        }
                        for (List<JSONObject> fitlers : filterAnalyier.fitlers) {
                            spreadModel = getSpreadManager(temp, currenctfp, currentOrg, null);
                            fileContext.setReport(false);
                            this.setIsReport(false);
                            cellValues = this.getOlapCellValues(currenctfp, temp, null, null, currentOrg, sheetInfo, spreadModel, new ArrayList<>(),fitlers);
                            isFilterTemp = true;
                            sheetInfo.setSheet(spreadModel.getBook().getSheet(0));
                            sheetInfo.setHasExtArea(spreadModel.hasExtArea());
                            sheetInfo.setHasMDArea(spreadModel.hasMDDataArea());
                            sheetInfo.setSaveByDim(temp.isSaveByDim());
                            workbook = addSheet2JSONWorkBook(sheetInfo, spreadjson, cellValues, out, workbook);
                            sheetInfo.setIndex(sheetInfo.getIndex() + 1);
                            fileInfo.getNum2IndexCounts().put(number, fileInfo.getNum2IndexCounts().get(number) + 1);
                            fileInfo.setSheetIndex(fileInfo.getSheetIndex() + 1);
                        }
                    }
                }
                // Resets the real sheet name to the base name with the first "pagefilterdim" and
                // then "filterdim" removed; this also runs after the filter loops.
                sheetInfo.setReal_sheetName(sheetInfo.getSheetName().replaceFirst("pagefilterdim", ""));
                sheetInfo.setReal_sheetName(sheetInfo.getReal_sheetName().replaceFirst("filterdim", ""));

                if (!isFilterTemp) {
                    spreadModel = getSpreadManager(temp, currenctfp, currentOrg, null);
                    if (this.isKeepSomeSetting()) {
                        // keepSomeSetting passes no saved report here, so the data unit still
                        // comes from the template model.
                        cellValues = getOlapValue(spreadModel, temp, currenctfp, currentOrg, null, sheetInfo,null);
                    } else {
                        cellValues = getOlapValue(spreadModel, temp, currenctfp, currentOrg, null, sheetInfo);
                    }
                    sheetInfo.setSheet(spreadModel.getBook().getSheet(0));
                    sheetInfo.setHasExtArea(spreadModel.hasExtArea());
                    sheetInfo.setHasMDArea(spreadModel.hasMDDataArea());
                    sheetInfo.setSaveByDim(temp.isSaveByDim());
                    workbook = addSheet2JSONWorkBook(sheetInfo, spreadjson, cellValues, out, workbook);
                    fileInfo.getNum2IndexCounts().put(number, fileInfo.getNum2IndexCounts().get(number) + 1);
                    fileInfo.setSheetIndex(fileInfo.getSheetIndex() + 1);
                }

                // Only the last spread model built in this call is handed back.
                if (spreadModel != null) {
                    spreadModels.add(spreadModel);
                }
            } else {
                // Clears work-paper JSON changes left from the previous sheet.
                jsonChange.clear();
                cellValues = this.getWpOlapValue(temp, currenctfp, currentOrg, sheetInfo);
                workbook = addSheet2JSONWorkBook(sheetInfo, spreadjson, cellValues, out, workbook);
                fileInfo.getNum2IndexCounts().put(number, fileInfo.getNum2IndexCounts().get(number) + 1);
                fileInfo.setSheetIndex(fileInfo.getSheetIndex() + 1);
            }
        } catch (Exception e) {
            log.error(e);
        }
        return workbook;
    }

    /**
     * 扩展
     */
    private static void extFileSheetNameRule(FileInfo fileInfo, SheetInfo sheetInfo, BuildSheetContext buildSheetContext) {
        // Lets extension plugins rewrite names: the plugin receives the organisation and template
        // ids and returns text-to-replacement pairs, applied to the file name and the sheet name;
        // the new file name is set on both FileInfo and SheetInfo.
        Map<String, Object> extParams = new HashMap<>(16);
        extParams.put("org", buildSheetContext.getCurrentOrg().getLong("id"));
        extParams.put("tmp", buildSheetContext.getTemp().getLong("id"));
        Map<String, String> result =  ExtPluginHelper.extExportNameRule(extParams);
        String fileName = fileInfo.getFileName();
        String sheetName = sheetInfo.getSheetName();
        for (Map.Entry<String, String> entry :result.entrySet()) {
            fileName = fileName.replace(entry.getKey(), entry.getValue());
            sheetName = sheetName.replace(entry.getKey(), entry.getValue());
        }
        fileInfo.setFileName(fileName);
        sheetInfo.setFileName(fileName);
        sheetInfo.setSheetName(sheetName);
    }

    /**
     * Finds the template id to load for a year/period: the versioned id mapped from tempid;
     * failing that, tempid itself if it already appears as a versioned id for that pair or in the
     * weaving key's own row; otherwise it logs and returns null. Outside JQ export the template
     * must also be within its effective range for the view scene, year and period, else null.
     */
    private Long getLongTempid(FYPeriodPair currenctfp, String tempid,Map.Entry<String,DynamicObject> entry) {
        Long lTempid=srcTmp2RightId.get(currenctfp.getKey(),Long.valueOf(tempid));
        if(lTempid==null){
            if(srcTmp2RightId.row(currenctfp.getKey()).containsValue(Long.valueOf(tempid))){
                lTempid=Long.valueOf(tempid);
            }else if(entry!=null&&srcTmp2RightId.row(entry.getKey()).containsValue(Long.valueOf(tempid))){
                lTempid=Long.valueOf(tempid);
            }else{
                String key=entry==null?"":entry.getKey();
                log.error("getLongTempid-srcTmp2RightId："+srcTmp2RightId+";entry.getKey():"+key+";tempid:"+tempid);
                return null;
            }
        }
        if(!isJQExport()){
            // 过滤出符合条件的模板
            TemplateModel tempModel = ModelDataProvider.getTemplateModel(lTempid);
            long scenarioId = getScene_view().getLong("id");
            long yearId = currenctfp.getFy().getLong("id");
            long periodId = currenctfp.getPeriod().getLong("id");
            List<TemplateModel> tmpModels=TemplateUtil.isContextInnerRange( Lists.newArrayList(tempModel), scenarioId, yearId, periodId);
            if(tmpModels.isEmpty()){
                log.error("getLongTempid-TemplateUtil.isContextInnerRange-lTempid："+lTempid);
                return null;
            }
        }
        return lTempid;
    }


    /**
     * HSSF variant of initUnWeavingReportSheet. When defDimNum2ItemsMap lists dimension
     * combinations for this template, each combination sets defDimNum2Items, process and audit
     * trial and runs its own pass, so one template can yield several sheets; progress counts each
     * pass.
     */
    public HSSFWorkbook initHssfUnWeavingReportSheet(TempReportInfo tempReportInfo, FileInfo fileInfo,
                                                     ReportExportInfo reportExportInfo, ByteArrayOutputStream out,
                                                     String number, HSSFWorkbook workbook,
                                                     List<SpreadManager> spreadModels, String reportSheetKey){
        dealProgress(false);
        KeyParamProvider keyProvider=new KeyParamProvider(reportSheetKey);
        String tempid=keyProvider.getTempId();
        long orgid=Long.parseLong(keyProvider.getOrgId());
        DynamicObject tempDy=tempReportInfo.getAllTemps().get(Long.valueOf(tempid));
        FYPeriodPair currenctfp=getFyPeriodPair(fyPeriodPairs, tempReportInfo, fileInfo, number, keyProvider.strs, tempDy);
        if(currenctfp==null){
            return workbook;
        }
        Long lTempid=getLongTempid(currenctfp, tempid, null);
        if(lTempid==null){
            return workbook;
        }
        TemplateModel temp=ModelDataProvider.getTemplateModel(lTempid);
        DynamicObject currentOrg=tempReportInfo.getId2OrgDys().get(orgid);
        String spreadjson=temp.getRptSpreadJson().substring(6);//去掉前缀标志符
        setCurrentRptId(lTempid);
        fileContext.setSaveByDim(temp.isSaveByDim());
        currentSheetMsg.set(currenctfp.getKey()+"|"+currentOrg.getString("id"));
        // Looked up by the original template id string, not the versioned one.
        List<Map<String,DynamicObject>> list=defDimNum2ItemsMap.get(tempid);
        if(!CollectionUtils.isEmpty(list)){
            int len=list.size();
            for(int i=0;i<len;i++){
                Map<String, DynamicObject> map=list.get(i);
                setDefDimNum2Items(map);
                setProcess(map.get(DimTypesEnum.PROCESS.getNumber()));
                setAudittrial(map.get(DimTypesEnum.AUDITTRIAL.getNumber()));
                workbook=getWorkBookForHsffUnWReport(tempReportInfo, fileInfo, reportExportInfo, out, number, workbook,
                        spreadModels, currenctfp, temp, currentOrg, spreadjson);
            }
        }else{
            workbook=getWorkBookForHsffUnWReport(tempReportInfo, fileInfo, reportExportInfo, out, number, workbook,
                    spreadModels, currenctfp, temp, currentOrg, spreadjson);
        }

        return workbook;
    }

    /**
     * HSSF builder for uncompiled templates: like getWorkBookForUnWReport but it ignores page
     * filters, reuses the first spread model for the unfiltered sheet, and marks work-paper sheets
     * as having extension and data-set areas.
     */
    private HSSFWorkbook getWorkBookForHsffUnWReport(TempReportInfo tempReportInfo, FileInfo fileInfo, ReportExportInfo reportExportInfo, ByteArrayOutputStream out, String number, HSSFWorkbook workbook, List<SpreadManager> spreadModels, FYPeriodPair currenctfp, TemplateModel temp, DynamicObject currentOrg, String spreadjson) {
        //处理维度
        initProcessMember(currentOrg,processMap);
        // 构建sheet
        BuildSheetContext buildSheetContext = new BuildSheetContext(fileInfo, number, temp.genAbsoluteDynamicObject(), currenctfp, currentOrg);
        SheetInfo sheetInfo = this.getSheetInfo(tempReportInfo, fileInfo, buildSheetContext);
        this.sheetInfo=sheetInfo;
        //组装每个sheet数据
        try {
            Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues = null;
            if (ExportPageSourceEnum.WORKPAPER.getIndex() != this.getPageSourceEnum().getIndex()) {
                // Built once up front; the unfiltered sheet reuses it, while each filtered sheet
                // builds its own.
                SpreadManager spreadModel = getSpreadManager(temp, currenctfp, currentOrg, null);

                boolean isFilterTemp = false;
                for (ReportExportInfo.FilterDomainAnalyier filterAnalyier : reportExportInfo.getFilterAnalyiers()) {
                    if (filterAnalyier.getTemplateid() != temp.getId() && !filterAnalyier.getTempNum().equals(temp.getNumber())) {
                        continue;
                    }
                    for (List<JSONObject> fitlers : filterAnalyier.fitlers) {
                        spreadModel = getSpreadManager(temp, currenctfp, currentOrg, null);
                        fileContext.setReport(false);
                        this.setIsReport(false);
                        cellValues = this.getOlapCellValues(currenctfp, temp, null, null, currentOrg, sheetInfo, spreadModel, fitlers, new ArrayList<>());
                        isFilterTemp = true;
                        sheetInfo.setHasExtArea(spreadModel.hasExtArea());
                        sheetInfo.setHasMDArea(spreadModel.hasMDDataArea());
                        sheetInfo.setSaveByDim(temp.isSaveByDim());
                        workbook = addSheet2JSONWorkBook(sheetInfo, spreadjson, cellValues, out, workbook);
                        sheetInfo.setIndex(sheetInfo.getIndex() + 1);
                        fileInfo.getNum2IndexCounts().put(number, fileInfo.getNum2IndexCounts().get(number) + 1);
                        fileInfo.setSheetIndex(fileInfo.getSheetIndex() + 1);
                    }
                }

                sheetInfo.setReal_sheetName(sheetInfo.getSheetName().replaceFirst("filterdim", ""));

                if (!isFilterTemp) {
                    if (this.isKeepSomeSetting()) {
                        cellValues = getOlapValue(spreadModel, temp, currenctfp, currentOrg, null, sheetInfo,null);
                    } else {
                        cellValues = getOlapValue(spreadModel, temp, currenctfp, currentOrg, null, sheetInfo);
                    }

                    sheetInfo.setHasExtArea(spreadModel.hasExtArea());
                    sheetInfo.setHasMDArea(spreadModel.hasMDDataArea());
                    sheetInfo.setSaveByDim(temp.isSaveByDim());
                    workbook = addSheet2JSONWorkBook(sheetInfo, spreadjson, cellValues, out, workbook);
                    fileInfo.getNum2IndexCounts().put(number, fileInfo.getNum2IndexCounts().get(number) + 1);
                    fileInfo.setSheetIndex(fileInfo.getSheetIndex() + 1);
                }

                if (spreadModel != null) {
                    spreadModels.add(spreadModel);
                }
            } else {
                jsonChange.clear();
                cellValues = this.getWpOlapValue(temp, currenctfp, currentOrg, sheetInfo);
                // Work-paper sheets are treated as having both extension and data-set areas.
                sheetInfo.setHasExtArea(true);
                sheetInfo.setHasMDArea(true);
                sheetInfo.setSaveByDim(temp.isSaveByDim());
                workbook = addSheet2JSONWorkBook(sheetInfo, spreadjson, cellValues, out, workbook);
                fileInfo.getNum2IndexCounts().put(number, fileInfo.getNum2IndexCounts().get(number) + 1);
                fileInfo.setSheetIndex(fileInfo.getSheetIndex() + 1);
            }
        } catch (Exception e) {
            log.error(e);
        }
        // Progress is counted once per pass, even when an exception was logged.
        dealProgress(true);
        return workbook;
    }



    /**
     * 更新状态
     */
    public void dealProgress() {
        // Counts one finished sheet and reports progress.
        dealProgress(true);
    }

    /**
     * 更新状态
     */
    public void dealProgress(boolean isAdd) {
        // Without a consumer neither the counter nor any report changes. isAdd false reports the
        // current percentage only; true counts a finished sheet first, e.g. 8 sheets with 4 done
        // then gives 50.
        if (taskConsumer == null){
            return;
        }
        if( isAdd){
            completeSheet.incrementAndGet();
        }
        taskConsumer.accept(100 * completeSheet.get() / this.tempReportInfo.getSize());
    }

    protected Map<String,Object> getJsonChange() {
        return this.jsonChange;
    }


    /**
     * Builds a work-paper spread: deserialises the template data, sets its filters, lets
     * WorkPaperQueryHelper apply the common filters (scene, year, period, currency, organisation,
     * model), keeps the JSON changes it produced, refreshes data for the organisation on the model
     * the helper returns, and then adjusts the debit/credit columns.
     */
    private SpreadManager dealSpreadMangeForWp(TemplateModel temp, FYPeriodPair currenctfp, DynamicObject currentOrg) {

        //加载报表数据
        SpreadManager spm = JsonSerializerUtil.toSpreadManager(temp.getRptData());//转换成SpreadManager
        initSpreadFilter(spm, temp, currentOrg, currenctfp);
        WorkPaperQueryHelper workPaperQueryHelper = new WorkPaperQueryHelper(null, null, ModelDataProvider.getTemplateModel(temp.getId()), spm);
        workPaperQueryHelper.initCommonFilterMap(this.getCommonFilterMap(currentOrg, currenctfp));
        workPaperQueryHelper.initSMForWp();

        spm = workPaperQueryHelper.getSm();
        this.jsonChange = workPaperQueryHelper.getSpreadJsonChange();
        MDQADataQueryHelper.refreshData(spm, cube, this.getOrgRelaMembSupplier(currentOrg.getLong("id"), currentOrg.getString("number")));
        workPaperQueryHelper.handleDebitCreditColum();
        return spm;
    }

    /***
     * 加载工作底稿数据
     * @param temp
     * @param currenctfp
     * @param currentOrg
     * @param sheetInfo
     * @return
     */
    protected Pair<List<Map<String, Object>>, List<Map<String, Object>>> getWpOlapValue(TemplateModel temp, FYPeriodPair currenctfp,
                                                                       DynamicObject currentOrg, SheetInfo sheetInfo) {
        // Returns (Excel-only formulas, computed values) for a work-paper sheet; newrptinfo
        // formulas are evaluated first, then values are read and divided by the data unit where
        // flagged.
        SpreadManager spreadModel = dealSpreadMangeForWp(temp, currenctfp, currentOrg);
        Sheet effectiveSheet = spreadModel.getBook().getSheet(0);
        sheetInfo.setMaxRow(effectiveSheet.getMaxRowCount());
        sheetInfo.setMaxCol(effectiveSheet.getMaxColumnCount());
        String cyNum = TransMemberUtil.transOrgAndCurbyOrgId(modelId, currentOrg.getLong("id"),
                process.getString("number"), (cyObj_view.getString("number")), 0, 0).p2;
        ICalContext ctx = new CalContext(cube, currentOrg.getString("number"), currenctfp.getFy().getString("number"), currenctfp.getPeriod().getString("number"),
                scene.getString("number"), cyNum);
        this.initRptInfoFormulaV2Model(effectiveSheet, ctx);
        List<Map<String, Object>> cellValues = effectiveSheet.getCellValuesForWp();//表样公式值

        // Unless the view unit is 1, the configured value becomes the unit and divisor keeps
        // whatever it already held.
        setTmpDataunit(viewDataunit);
        if (getViewDataunit() == 1) {
            // A view unit of 1 means the sheet's own dataunit, e.g. 3 makes divisor 1000.
            setTmpDataunit((Integer) spreadModel.getBook().getSheet(0).getUserObject("dataunit"));
            divisor = BigDecimal.valueOf(Math.pow(10, getTmpDataunit()));//单位系数
        }
        Integer[][] needChangeUnitCells = this.getNeedChangeUnitCells(spreadModel, effectiveSheet);
        this.dealDataUnit(cellValues, needChangeUnitCells);

        // Only pure Excel formulas are returned, as row/column/formula entries without a value.
        List<Map<String, Object>> formulaValues = getFormulaList(spreadModel);
        return Pair.onePair(formulaValues, cellValues);
    }

    /**
     * Collects cells whose formula TempFormulaUtil deems Excel-only. The entries carry no "v", so
     * setSheetValue puts a null value on those existing cells unless save-by-dimension applies
     * outside ADJE.
     */
    private List<Map<String, Object>> getFormulaList(SpreadManager spreadModel) {
        List<Map<String, Object>> formulaValues = new ArrayList(16);
        spreadModel.getBook().getSheet(0).iteratorCells(cell -> {
            if (cell.hasFormula() && TempFormulaUtil.checkIsOnlyExcel(cell.getFormula())) {
                Map<String, Object> e = new HashMap<>(3);
                e.put("r", cell.getRow());
                e.put("c", cell.getCol());
                e.put("f", cell.getFormula());
                formulaValues.add(e);
            }
        });
        return formulaValues;
    }


    public SXSSFWorkbook initWeavingReport(TempReportInfo tempReportInfo, FileInfo fileInfo, ReportExportInfo reportExportInfo
            , ByteArrayOutputStream out, String number, SXSSFWorkbook workbook) {

        return initWeavingReport(tempReportInfo, fileInfo, reportExportInfo, out, number, workbook, new ArrayList(20));
    }

    public SXSSFWorkbook initWeavingReport(TempReportInfo tempReportInfo, FileInfo fileInfo, ReportExportInfo reportExportInfo
            , ByteArrayOutputStream out, String number, SXSSFWorkbook workbook, List<SpreadManager> spreadModels) {
        if (reportExportInfo.getWeavings() != null) {
            // Sorting the keys as strings fixes sheet order, e.g. "Y|P|1001|10" comes before
            // "Y|P|1001|9".
            TreeMap<String, DynamicObject> sortWeavings = new TreeMap<>(reportExportInfo.getWeavings());

            for (Map.Entry<String, DynamicObject> entry : sortWeavings.entrySet()) {
                workbook = initWeavingReportSheet(tempReportInfo, fileInfo, reportExportInfo, out, number, workbook, spreadModels, entry);
            }
        }
        return workbook;
    }

    /**
     * Builds the sheets for one compiled report: the key gives organisation, template and
     * year/period, AutoFloatUtil fetches the float record for the report id, and the report serves
     * as data source only when sourcestyle is "1". The report flag is set before building and
     * cleared afterwards by getWorkBookForWReport.
     */
    public SXSSFWorkbook initWeavingReportSheet(TempReportInfo tempReportInfo, FileInfo fileInfo, ReportExportInfo reportExportInfo
            , ByteArrayOutputStream out, String number, SXSSFWorkbook workbook, List<SpreadManager> spreadModels, Map.Entry<String, DynamicObject> entry) {
        dealProgress(false);
        KeyParamProvider keyProvider = new KeyParamProvider(entry.getKey());

        // 暂定key=  币种|期间|组织ID|报表模板ID
        String tempid = keyProvider.getTempId();
        long orgid = Long.parseLong(keyProvider.getOrgId());//加载组织
        DynamicObject tempDy = tempReportInfo.getAllTemps().get(Long.valueOf(tempid));
        //当前的财年期间
        FYPeriodPair currenctfp = getFyPeriodPair(fyPeriodPairs, tempReportInfo, fileInfo, number, keyProvider.getStrs(), tempDy);
        if (currenctfp == null)
            return workbook;
        // Passing the entry lets a template id be accepted through the weaving key's own row.
        Long lTempid = getLongTempid(currenctfp, tempid, entry);
        if (lTempid == null) return workbook;
        TemplateModel temp = ModelDataProvider.getTemplateModel(lTempid);


        //选择的浮动表记录
        DynamicObject currentreport = AutoFloatUtil.getAlternateFloatRecord(temp, entry.getValue().getLong("id"), "id,spreadjson,data,modifytime");
        // currentreport stays the saved record even when report is cleared below, so
        // keepSomeSetting can still read its data unit.
        DynamicObject report = currentreport;

        //1=取选择的报表,其它=取表样
        if (!"1".equals(getSourcestyle()))
            report = null;

        //查询当前组织
        DynamicObject currentOrg = tempReportInfo.getId2OrgDys().get(orgid);
        fileContext.setReport(true);
        setIsReport(true);
        fileContext.setSaveByDim(temp.isSaveByDim());
        currentSheetMsg.set(currenctfp.getKey() + "|" + currentOrg.getString("id"));//当前sheet 立即生成key

        workbook = getWorkBookForWReport(tempReportInfo, fileInfo, reportExportInfo, out, number, workbook, spreadModels, currenctfp, temp, currentreport, report, currentOrg);
        return workbook;
    }

    /**
     * Same sheet loop as the uncompiled case but with the saved report: spreadjson comes from
     * getSpreadjson and each spread model from getSpreadManager with the report. The sheet also
     * records the organisation and template ids. Afterwards the report flag and hasTopSort are
     * reset and one sheet is counted, even if an exception was logged.
     */
    private SXSSFWorkbook getWorkBookForWReport(TempReportInfo tempReportInfo, FileInfo fileInfo, ReportExportInfo reportExportInfo, ByteArrayOutputStream out, String number, SXSSFWorkbook workbook, List<SpreadManager> spreadModels, FYPeriodPair currenctfp, TemplateModel temp, DynamicObject currentreport, DynamicObject report, DynamicObject currentOrg) {
        initProcessMember(currentOrg, processMap);
        BuildSheetContext buildSheetContext = new BuildSheetContext(fileInfo, number,
                temp.genAbsoluteDynamicObject(), currenctfp, currentOrg);
        SheetInfo sheetInfo = getSheetInfo(tempReportInfo, fileInfo, buildSheetContext);
        sheetInfo.setOrgId(currentOrg.getLong("id"));
        sheetInfo.setTmpId(temp.getId());
        this.sheetInfo = sheetInfo;

        try {

            SpreadManager spreadModel = null;
            // Chosen once for all combinations; getSpreadjson may clear the report flag and switch
            // to the template layout.
            String spreadjson = getSpreadjson(report, temp);
            //是否按筛选维分别导出
            boolean isFilterTemp = false;
            if (reportExportInfo.getPageFilterAnalyiers().isEmpty()) {
                for (ReportExportInfo.FilterDomainAnalyier filterAnalyier : reportExportInfo.getFilterAnalyiers()) {

                    if (filterAnalyier.getTemplateid() != temp.getId()
                            && !filterAnalyier.getTempNum().equals(temp.getNumber())) {
                        continue;
                    }

                    for (List<JSONObject> filters : filterAnalyier.fitlers) {
                        spreadModel = getSpreadManager(temp, currenctfp, currentOrg, report);
                        Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues = getOlapCellValues(currenctfp, temp, currentreport, report, currentOrg, sheetInfo, spreadModel, filters, new ArrayList<>());
                        isFilterTemp = true;
                        sheetInfo.setSheet(spreadModel.getBook().getSheet(0));
                        sheetInfo.setHasExtArea(spreadModel.hasExtArea());
                        sheetInfo.setHasMDArea(spreadModel.hasMDDataArea());
                        sheetInfo.setSaveByDim(temp.isSaveByDim());
                        workbook = addSheet2JSONWorkBook(sheetInfo, spreadjson, cellValues, out, workbook);
                        fileInfo.getNum2IndexCounts().put(number, fileInfo.getNum2IndexCounts().get(number) + 1);

                        fileInfo.setSheetIndex(fileInfo.getSheetIndex() + 1);
                    }

                }
            } else {
                for (ReportExportInfo.FilterDomainAnalyier filterAnalyier : reportExportInfo.getPageFilterAnalyiers()) {
                    if (filterAnalyier.getTemplateid() != temp.getId()
                            && !filterAnalyier.getTempNum().equals(temp.getNumber())) {
                        continue;
                    }
                    for (List<JSONObject> filters : filterAnalyier.fitlers) {
                        spreadModel = getSpreadManager(temp, currenctfp, currentOrg, report);
                        Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues = getOlapCellValues(currenctfp, temp, currentreport, report, currentOrg, sheetInfo, spreadModel, new ArrayList<>(), filters);
                        isFilterTemp = true;
                        sheetInfo.setSheet(spreadModel.getBook().getSheet(0));
                        sheetInfo.setHasExtArea(spreadModel.hasExtArea());
                        sheetInfo.setHasMDArea(spreadModel.hasMDDataArea());
                        sheetInfo.setSaveByDim(temp.isSaveByDim());
                        workbook = addSheet2JSONWorkBook(sheetInfo, spreadjson, cellValues, out, workbook);
                        fileInfo.getNum2IndexCounts().put(number, fileInfo.getNum2IndexCounts().get(number) + 1);
                        fileInfo.setSheetIndex(fileInfo.getSheetIndex() + 1);
                    }

                }
            }

            sheetInfo.setReal_sheetName(sheetInfo.getSheetName().replaceFirst("pagefilterdim", ""));
            sheetInfo.setReal_sheetName(sheetInfo.getReal_sheetName().replaceFirst("filterdim", ""));

            if (!isFilterTemp) {
                spreadModel = getSpreadManager(temp, currenctfp, currentOrg, report);
                Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues;
                if (isKeepSomeSetting()) {
                    cellValues = getOlapValue(spreadModel, temp, currenctfp, currentOrg, report, sheetInfo, currentreport);
                } else {
                    cellValues = getOlapValue(spreadModel, temp, currenctfp, currentOrg, report, sheetInfo);
                }

                sheetInfo.setSheet(spreadModel.getBook().getSheet(0));
                sheetInfo.setHasExtArea(spreadModel.hasExtArea());
                sheetInfo.setHasMDArea(spreadModel.hasMDDataArea());
                sheetInfo.setSaveByDim(temp.isSaveByDim());
                workbook = addSheet2JSONWorkBook(sheetInfo, spreadjson, cellValues, out, workbook);
                fileInfo.getNum2IndexCounts().put(number, fileInfo.getNum2IndexCounts().get(number) + 1);
                fileInfo.setSheetIndex(fileInfo.getSheetIndex() + 1);
            }

            if (spreadModel != null)
                spreadModels.add(spreadModel);
        } catch (Exception e) {
            log.error(e);
        }

        fileContext.setReport(false);
        hasTopSort = false;
        dealProgress(true);
        return workbook;
    }

    /**
     * Applies one filter combination and builds its values. Each JSON entry is {dim:{name,number},
     * name, number, id}. Page filters change the page dimension only if the page domain has it,
     * and only dimensions outside dimNums are named; filter dimensions are all named and applied.
     * E.g. filters D1=M1 and D2=M2 replace the first "filterdim" with "D1:M1;D2:M2;".
     */
    private Pair<List<Map<String, Object>>, List<Map<String, Object>>> getOlapCellValues(FYPeriodPair currenctfp, TemplateModel temp, DynamicObject currentreport, DynamicObject report, DynamicObject currentOrg, SheetInfo sheetInfo, SpreadManager spreadModel, List<JSONObject> filters, List<JSONObject> pageFilters) {
        StringBuilder sb = new StringBuilder();

        for (JSONObject membObj : pageFilters) {
            JSONObject dimObj = membObj.getJSONObject("dim");
            Dimension dim = new Dimension(dimObj.getString("name"), dimObj.getString("number"), "");
            DimMember dimMember = new DimMember(membObj.getString("name"), membObj.getString("number"), "", dim);
            dimMember.setId(membObj.getLong("id"));
            dim.addMember(dimMember);
            if (!dimNums.contains(dim.getNumber())) {
                sb.append(dimObj.getString("name"));
                sb.append(":");
                sb.append(membObj.getString("name"));
                sb.append(";");
            }
            if (spreadModel.getFilter().getPageDomain().containsDimension(dim.getNumber())) {
                spreadModel.getFilter().changePageDim(dim);
            }
        }
        // Replaces the first placeholder in the base sheet name; the filterdim step below starts
        // from this result.
        sheetInfo.setReal_sheetName(sheetInfo.getSheetName().replaceFirst("pagefilterdim", sb.toString()));

        sb = new StringBuilder();
        for (JSONObject membObj : filters) {
            JSONObject dimObj = membObj.getJSONObject("dim");
            sb.append(dimObj.getString("name"));
            sb.append(":");
            Dimension dim = new Dimension(dimObj.getString("name"), dimObj.getString("number"), "");
            DimMember dimMember = new DimMember(membObj.getString("name"), membObj.getString("number"), "", dim);
            dimMember.setId(membObj.getLong("id"));
            dim.addMember(dimMember);
            sb.append(membObj.getString("name"));
            sb.append(";");

            spreadModel.getFilter().changeFilterDim(dim, spreadModel);
            LinkReportUtil.changeRCSysValue(dim, spreadModel);
        }
        sheetInfo.setReal_sheetName(sheetInfo.getReal_sheetName().replaceFirst("filterdim", sb.toString()));

        Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues;
        if (isKeepSomeSetting()) {
            cellValues = getOlapValue(spreadModel, temp, currenctfp, currentOrg, report, sheetInfo, currentreport);
        } else {
            cellValues = getOlapValue(spreadModel, temp, currenctfp, currentOrg, report, sheetInfo);
        }
        return cellValues;
    }

    /**
     * Picks the layout: the report's spreadjson when a report is given, else the template's. The
     * template is forced when the report layout is empty, a top sort was found, or floatdispay is
     * not "3"; the current report id then points at the template and the report flag is cleared.
     * The first six characters are dropped before decoding.
     */
    private String getSpreadjson(DynamicObject report, TemplateModel temp) {
        String reportSpreadjson = report != null ? report.getString("spreadjson") : temp.getRptSpreadJson();
        setCurrentRptId(report != null ? report.getLong("id") : temp.getId());

        if (StringUtils.isEmpty(reportSpreadjson) || hasTopSort//升序、降序都是模板中导出的
                || !"3".equals(floatdispay)
        ) {
            reportSpreadjson = temp.getRptSpreadJson();
            setCurrentRptId(temp.getId());
            fileContext.setReport(false);
            setIsReport(false);
        }
        String spreadjson = reportSpreadjson.substring(6);//去掉前6位前缀
        return spreadjson;
    }

    // region 特色Excel导出
    public HSSFWorkbook initHsffWeavingReportSheet(TempReportInfo tempReportInfo, FileInfo fileInfo, ReportExportInfo reportExportInfo
            , ByteArrayOutputStream out, String number, HSSFWorkbook workbook, List<SpreadManager> spreadModels, Map.Entry<String, DynamicObject> entry) {
        // HSSF variant of initWeavingReportSheet; it repeats the sheet for every dimension
        // combination listed for the template.
        dealProgress(false);
        KeyParamProvider keyProvider = new KeyParamProvider(entry.getKey());

        // 暂定key=  币种|期间|组织ID|报表模板ID
        String tempid = keyProvider.getTempId();
        long orgid = Long.parseLong(keyProvider.getOrgId());//加载组织
        DynamicObject tempDy = tempReportInfo.getAllTemps().get(Long.valueOf(tempid));
        //当前的财年期间
        FYPeriodPair currenctfp = getFyPeriodPair(fyPeriodPairs, tempReportInfo, fileInfo, number, keyProvider.getStrs(), tempDy);
        if (currenctfp == null)
            return workbook;
        Long lTempid = getLongTempid(currenctfp, tempid, entry);
        if (lTempid == null) return workbook;
        TemplateModel temp = ModelDataProvider.getTemplateModel(lTempid);

        //选择的浮动表记录
        DynamicObject currentreport = AutoFloatUtil.getAlternateFloatRecord(temp, entry.getValue().getLong("id"), "id,spreadjson,data,modifytime");
        DynamicObject report = currentreport;

        //1=取选择的报表,其它=取表样
        if (!"1".equals(getSourcestyle()))
            report = null;

        //查询当前组织
        DynamicObject currentOrg = tempReportInfo.getId2OrgDys().get(orgid);
        fileContext.setReport(true);
        setIsReport(true);
        fileContext.setSaveByDim(temp.isSaveByDim());
        currentSheetMsg.set(currenctfp.getKey() + "|" + currentOrg.getString("id"));//当前sheet 立即生成key

        //是否按影响因素导出
        List<Map<String, DynamicObject>> list = defDimNum2ItemsMap.get(tempid);
        if (!CollectionUtils.isEmpty(list)) {
            int len = list.size();
            for (int i = 0; i < len; i++) {
                Map<String, DynamicObject> map = list.get(i);
                //影响因素、流程、审批过程
                this.setDefDimNum2Items(map);
                this.setProcess(map.get(DimTypesEnum.PROCESS.getNumber()));
                this.setAudittrial(map.get(DimTypesEnum.AUDITTRIAL.getNumber()));

                workbook = getWorkBookForHsffWReport(tempReportInfo, fileInfo, reportExportInfo, out, number, workbook, spreadModels, currenctfp, temp, currentreport, report, currentOrg);
            }
        } else {
            workbook = getWorkBookForHsffWReport(tempReportInfo, fileInfo, reportExportInfo, out, number, workbook, spreadModels, currenctfp, temp, currentreport, report, currentOrg);
        }
        return workbook;
    }

    /**
     * 构造Excel Book
     *
     */

    private HSSFWorkbook getWorkBookForHsffWReport(TempReportInfo tempReportInfo, FileInfo fileInfo, ReportExportInfo reportExportInfo, ByteArrayOutputStream out, String number, HSSFWorkbook workbook, List<SpreadManager> spreadModels, FYPeriodPair currenctfp, TemplateModel temp, DynamicObject currentreport, DynamicObject report, DynamicObject currentOrg) {
        // Like getWorkBookForWReport, but only plain filter combinations are used, page filters
        // are ignored, and the template is converted with genDynamicObject.
        initProcessMember(currentOrg, processMap);

        BuildSheetContext buildSheetContext = new BuildSheetContext(fileInfo, number, temp.genDynamicObject(), currenctfp, currentOrg);
        SheetInfo sheetInfo = getSheetInfo(tempReportInfo, fileInfo, buildSheetContext);
        this.sheetInfo = sheetInfo;
        try {
            SpreadManager spreadModel = null;
            String spreadjson = getSpreadjson(report, temp);

            // 是否过滤页面生成多个Sheet页
            boolean isFilterTemp = false;
            for (ReportExportInfo.FilterDomainAnalyier filterAnalyier : reportExportInfo.getFilterAnalyiers()) {
                if (filterAnalyier.getTemplateid() != temp.getId()
                        && !filterAnalyier.getTempNum().equals(temp.getNumber())) {
                    continue;
                }
                for (List<JSONObject> filters : filterAnalyier.fitlers) {
                    spreadModel = getSpreadManager(temp, currenctfp, currentOrg, report);

                    Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues = getOlapCellValues(currenctfp, temp, currentreport, report, currentOrg, sheetInfo, spreadModel, filters, new ArrayList<>());

                    isFilterTemp = true;
                    sheetInfo.setHasExtArea(spreadModel.hasExtArea());
                    sheetInfo.setHasMDArea(spreadModel.hasMDDataArea());
                    sheetInfo.setSaveByDim(temp.isSaveByDim());
                    workbook = addSheet2JSONWorkBook(sheetInfo, spreadjson, cellValues, out, workbook);
                    fileInfo.getNum2IndexCounts().put(number, fileInfo.getNum2IndexCounts().get(number) + 1);
                    fileInfo.setSheetIndex(fileInfo.getSheetIndex() + 1);
                }
            }
            sheetInfo.setReal_sheetName(sheetInfo.getSheetName().replaceFirst("filterdim", ""));
            if (!isFilterTemp) {
                spreadModel = getSpreadManager(temp, currenctfp, currentOrg, report);
                Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues;
                 if (isKeepSomeSetting()) {//是否保留部分导出设置不导出：明细和自定义
                    cellValues = getOlapValue(spreadModel, temp, currenctfp, currentOrg, report, sheetInfo, currentreport);
                } else {
                    cellValues = getOlapValue(spreadModel, temp, currenctfp, currentOrg, report, sheetInfo);
                }
                sheetInfo.setHasExtArea(spreadModel.hasExtArea());
                sheetInfo.setHasMDArea(spreadModel.hasMDDataArea());
                sheetInfo.setSaveByDim(temp.isSaveByDim());
                workbook = addSheet2JSONWorkBook(sheetInfo, spreadjson, cellValues, out, workbook);
                fileInfo.getNum2IndexCounts().put(number, fileInfo.getNum2IndexCounts().get(number) + 1);
                fileInfo.setSheetIndex(fileInfo.getSheetIndex() + 1);
            }
            if (spreadModel != null) {
                spreadModels.add(spreadModel);
            }
        } catch (Exception e) {
            log.error( e);
        }
        fileContext.setReport(false);
        hasTopSort = false;
        dealProgress(true);
        return workbook;
    }

    /**
     * Converts one file's spread JSON into Excel bytes with SpreadUtils.fromJson and writes them
     * as a zip entry named fileName.xls; opening the next entry closes this one. Write failures
     * are logged, not thrown.
     */
    public void refreshSpread(String fileName, byte[] bytes, ZipOutputStream zipOutputStream) {
        InputStream excelStream = new ByteArrayInputStream(bytes);
        byte[] excelBytes = SpreadUtils.fromJson(excelStream);
        try {
            ZipEntry z = new ZipEntry(fileName + ".xls");
            zipOutputStream.putNextEntry(z);
            zipOutputStream.write(excelBytes);
        }catch(IOException e) {
            log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e,20));
        }
        finally {
            try {
                if (excelStream != null) {
                    excelStream.close();
                }
            }
            catch(IOException e) {
                log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e,20));
            }
        }
    }

    /**
     * Stores the whole zip in the temp file cache under fileName.zip for timeOut and returns the
     * download URL.
     */
    public String downloadFile(ByteArrayOutputStream oo, FileInfo fileInfo) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        return cache.saveAsUrl(fileInfo.getFileName() + ".zip", oo.toByteArray(), timeOut);
    }

    /**
     * Returns the year/period pair of a report key, or null to skip it. Default and RPA exports
     * first require the template to be allocated to the organisation. The key must belong to the
     * current loop value: template number for type "0", organisation id otherwise. The per-number
     * sheet count starts at 0, and the pair is found by matching key parts 0 and 1.
     */
    protected FYPeriodPair getFyPeriodPair(List<FYPeriodPair> fyPeriodPairs, TempReportInfo tempReportInfo, FileInfo fileInfo, String number, String[] strs, DynamicObject temp) {
        int index = getPageSourceEnum().getIndex();
        if (index == ExportPageSourceEnum.DEFAULT.getIndex() || index == ExportPageSourceEnum.RPA.getIndex()) {
            // 分配功能要过滤出有效的组织和模板
            // 是否在有效任务中
            if (!this.isAllocaTpl(Long.parseLong(strs[2]), temp.getString("id"), tempReportInfo.getAllocaMap())) {
                return null;
            }
        }

        // 按实体导出用报表编码分组,按其他两个类型导出用组织id分组
        String tempNum = temp.getString("number");
        if ("0".equals(excelfiletype)) {
            if (!tempNum.equals(number)) {
                log.error("getFyPeriodPair:" + number + ";tempNum:" + tempNum);
                return null;
            }
        } else {
            if (!String.valueOf(strs[2]).equals(number)) {
                log.error("getFyPeriodPair:strs[2]:" + strs[2] + ";number:" + number);
                return null;
            }
        }
        fileInfo.getNum2IndexCounts().putIfAbsent(number, 0);
        FYPeriodPair currenctfp = null;
        for (FYPeriodPair fyPeriodPair : fyPeriodPairs) {
            // 只有所选的年期才生成Sheet
            if (fyPeriodPair.getKey().equals(strs[0] + '|' + strs[1])) {
                currenctfp = fyPeriodPair;
                break;
            }
        }
        return currenctfp;
    }

    /**
     * True only when the template has allocated organisations and the given organisation is among
     * them; templates without allocation are excluded.
     */
    public boolean isAllocaTpl(Long orgId, String tempId, Map<Long, Set<Long>> map) {
        // 获取模板下所有的组织
        Set<Long> orgIds = map.get(Long.valueOf(tempId));
        //无分配组织，该模板不纳入分配
        if (orgIds == null || orgIds.isEmpty()) {
            return false;
        }
        // 判断组织是否在模板分配的组织内
        return orgIds.contains(orgId);
    }

    /**
     * 流程信息
     *
     * @param org
     * @param map 流程缓存
     */
    public void initProcessMember(DynamicObject org, Map<String, DynamicObject> map) {
        // Sets process for the sheet: CSTE in consolidation mode, otherwise the number of the
        // process already set, so process must be non-null then. A miss loads the member from
        // cache by model and number and stores it in map, even when none is found.
        String number;
        if (isCsl) {
            number = "CSTE";
        } else {
            number = getRealProcess();
        }
        DynamicObject dy = map.get(number);
        if (dy == null) {
            QFilter filter1 = new QFilter("model", "=", this.modelId);
            QFilter filter2 = new QFilter("number", "=", number);
            DynamicObject memDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_processmembertree", new QFilter[]{
                    filter1, filter2
            });
            map.put(number, memDy);
            this.process = memDy;
        } else {
            this.process = dy;
        }
    }

    private String getRealProcess() {
        return this.process.getString("number");
    }

    /**
     * Names the sheet and computes its index; the first sheet of a file also names the file. Type
     * "2" uses the file's sheet count; type "1" the organisation's position in orgIds plus sheets
     * already built for this loop value; type "0" the template's position in numSeqList plus that
     * count. E.g. an organisation at position 2 with one sheet built gives index 3.
     */
    public SheetInfo getSheetInfo(TempReportInfo tempReportInfo, FileInfo fileInfo, BuildSheetContext buildSheetContext) {
        Pair<String, String> p = getFileSheetName(getSheetKey(buildSheetContext.getTemp(), buildSheetContext.getCurrenctfp(), buildSheetContext.getCurrentOrg()), fileInfo.getReportDataType());
        if (fileInfo.getSheetIndex() == 0) {
            fileInfo.setFileName(p.p1);
            if (this.fromAEF) {
                // 文件名与aef key 映射
                this.fileNm2aefkey.put(p.p1 + ".xlsx", buildSheetContext.getCurrentOrg().getString("id") + "_" + buildSheetContext.getTemp().getString("id"));
            }
        }
        int index1 = 0;
        int index2 = 0;
        //按日期导出
        if ("2".equals(excelfiletype)) {
            index1 = fileInfo.getSheetIndex();
        } else if ("1".equals(excelfiletype)) {//按组织导出
            //每个组织里面排第几个
            index2 = tempReportInfo.getOrgIds().indexOf(buildSheetContext.getCurrentOrg().getString("id"));
            index1 = index2 + fileInfo.getNum2IndexCounts().get(buildSheetContext.getNumber());
        } else {//按实体编码导出
            index2 = fileInfo.getNumSeqList().indexOf(buildSheetContext.getTemp().getString("number"));
            index1 = index2 + fileInfo.getNum2IndexCounts().get(buildSheetContext.getNumber());
        }
        SheetInfo sheetInfo = new SheetInfo(index1, p.p2, fileInfo.getFileName());
        ReportMultiExportService.extFileSheetNameRule(fileInfo, sheetInfo, buildSheetContext);

        // The counter is keyed by the unsuffixed name: the first use stores 0 and adds no suffix,
        // later uses add "(1)", "(2)" and so on.
        if (fileInfo.getSheetNameMap().containsKey(sheetInfo.getSheetName())) {
            fileInfo.getSheetNameMap().put(sheetInfo.getSheetName(), fileInfo.getSheetNameMap().get(sheetInfo.getSheetName()) + 1);
        } else {
            fileInfo.getSheetNameMap().put(sheetInfo.getSheetName(), 0);
        }
        String addr = (fileInfo.getSheetNameMap().get(sheetInfo.getSheetName()) == 0) ? "" : ("(" + fileInfo.getSheetNameMap().get(sheetInfo.getSheetName()) + ")");
        String sheetName = sheetInfo.getSheetName() + addr;
        if (fileInfo.getFileName() != null && isJQExport) {
            fileNm2OrgMap.put(buildSheetContext.getCurrentOrg().getLong("id") + "@" + buildSheetContext.getCurrenctfp().getFy().getString("number") + "@" + buildSheetContext.getCurrenctfp().getPeriod().getString("number") + "@" + fileInfo.getReportDataType(), fileInfo.getFileName());
        }
        sheetInfo.setSheetName(sheetName);
        return sheetInfo;
    }


	/**
	 * Builds the file and sheet names from the 13-part key of getSheetKey: 0 template number, 1
	 * template name, 2 org number, 3 org name, 4 org code, 5 simple name, 6 and 7 year number and
	 * name, 8 and 9 period number and name, 10 catalog name, 11 org id, 12 template id. Without a
	 * rule, defaults depend on excelfiletype; with a rule, each placeholder code is replaced in
	 * turn.
	 */
	public Pair<String, String> getFileSheetName(String key,String reportDataType) {
		String sheetName = "";
		String fileName = "";
		String[] keys = key.split("\\|");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		if(StringUtils.isEmpty(fileruleStr)) {
			// Default file names: type "2" org number_template name; type "1" year name_period
			// name_template name; others year name_period name_org number.
			if("2".equals(excelfiletype)) {
				fileName = keys[2] + "_" + keys[1];//组织编码_报表名称
			}else if("1".equals(excelfiletype)) {
				fileName = keys[7] + "_" + keys[9] + "_" + keys[1];//年_期间_报表名称
			}else {
				fileName = keys[7] + "_" + keys[9] + "_" + keys[2];//年_期间_组织编码
			}
		}else {
			// A non-empty user-defined number or name wins over the template's own.
			String rptNumber = rptNum2Defined.get(keys[0]).isEmpty() ? keys[0] : rptNum2Defined.get(keys[0]);
			fileName = fileruleStr.replace(ExportFileRuleEnum.REPORT_NUMBER.getCode(), rptNumber);
			fileName = fileName.replace(ExportFileRuleEnum.REPORT_NAME.getCode(), rptName2Defined.get(keys[0]).isEmpty() ? keys[1] : rptName2Defined.get(keys[0]));
			fileName = fileName.replace(ExportFileRuleEnum.ORG_NUMBER.getCode(), keys[2]);
			fileName = fileName.replace(ExportFileRuleEnum.ORG_NAME.getCode(), keys[3]);
			fileName = fileName.replace(ExportFileRuleEnum.ORG_CODE.getCode(), keys[4]);
			fileName = fileName.replace(ExportFileRuleEnum.ORG_SIMPLENAME.getCode(), keys[5]);
			fileName = fileName.replace(ExportFileRuleEnum.YEAR_NUMBER.getCode(), keys[6]);
			fileName = fileName.replace(ExportFileRuleEnum.YEAR_NAME.getCode(), keys[7]);
			fileName = fileName.replace(ExportFileRuleEnum.PERIOD_NUMBER.getCode(), keys[8]);
			fileName = fileName.replace(ExportFileRuleEnum.PERIOD_NAME.getCode(), keys[9]);
			// System time is the current date as yyyyMMdd.
			fileName = fileName.replace(ExportFileRuleEnum.SYSTEM_TIME.getCode(), sdf.format(new Date()));
			// With per-organisation currency the placeholders are filled first, so the generic
			// currency replacement below finds nothing left.
			if (isConcretecy()) {
				String cyNum = TransMemberUtil.transOrgAndCurbyOrgId(modelId, Long.parseLong(keys[11]),
						process.getString("number"), cyObj_view.getString("number"), 0L, 0L).p2;
				String cyName = MemberReader.findCurrencyMemberByNum(
						MemberReader.findModelNumberById(modelId), cyNum).getName();
				fileName = fileName.replace(ExportFileRuleEnum.CURRENCY_NUMBER.getCode(),cyNum);
				fileName = fileName.replace(ExportFileRuleEnum.CURRENCY_NAME.getCode(), cyName);
			}
			fileName = fileName.replace(ExportFileRuleEnum.CURRENCY_NUMBER.getCode(), cyObj_view.getString("number"));
			fileName = fileName.replace(ExportFileRuleEnum.CURRENCY_NAME.getCode(), cyObj_view.getString("name"));
			fileName = fileName.replace(ExportFileRuleEnum.TXT.getCode(), StringUtils.isEmpty(filetxt) ? "" : filetxt);
			fileName = fileName.replace(ExportFileRuleEnum.TEMPCATALOG.getCode(), keys[10]);
			fileName = fileName.replace(ExportFileRuleEnum.SCHEMENAME.getCode(), this.schemeName);
			fileName = fileName.replace(ExportFileRuleEnum.SCENE_NUMBER.getCode(), getScene() != null ? getScene().getString("number") : "");
			fileName = fileName.replace(ExportFileRuleEnum.SCENE_NAME.getCode(), getScene() != null ? getScene().getString("name") : "");
			// Raw ids can be inserted with the literal tokens ORGID and TEMID; this applies to
			// file names only.
			fileName = fileName.replace("ORGID", keys[11]);
			fileName = fileName.replace("TEMID", keys[12]);
			if(MapUtils.isNotEmpty(jqOrgMappingsingleMap)) {
				String orgNumber = keys[2];
				// JQ placeholders come from the map entry for orgNumber@reportDataType; without an
				// entry they stay as written.
				Map<String,String> map = jqOrgMappingsingleMap.get(orgNumber+"@"+reportDataType);
				if(map != null) {
					fileName = fileName.replace(ExportFileRuleEnum.ENTERPRISECODE.getCode(), map.get(ExportFileRuleEnum.ENTERPRISECODE.getCode()));
					fileName = fileName.replace(ExportFileRuleEnum.COMPANY_NAME.getCode(), map.get(ExportFileRuleEnum.COMPANY_NAME.getCode()));
					fileName = fileName.replace(ExportFileRuleEnum.REPORTTYPECODE.getCode(), map.get(ExportFileRuleEnum.REPORTTYPECODE.getCode()));
					fileName = fileName.replace(ExportFileRuleEnum.REPORTDATATYPE.getCode(), map.get(ExportFileRuleEnum.REPORTDATATYPE.getCode()));
				}
			}
			// JQ report number and name placeholders are replaced only when the template's
			// effective number has a sheet mapping.
			Map<String, Pair<String, String>> sheetMapping = getJqSheetMappingMap();
			if (MapUtils.isNotEmpty(sheetMapping)) {
				if (sheetMapping.containsKey(rptNumber)) {
					fileName = fileName.replace(ExportFileRuleEnum.JQ_REPORT_NUMBER.getCode(), sheetMapping.get(rptNumber).p1);
					fileName = fileName.replace(ExportFileRuleEnum.JQ_REPORT_NAME.getCode(), sheetMapping.get(rptNumber).p2);
				}
			}
		}

		// Default sheet names: type "2" year name plus period name; type "1" org number; others
		// the defined or template name.
		if(StringUtils.isEmpty(sheetruleStr)) {
			if("2".equals(excelfiletype)) {
				sheetName = keys[7] + keys[9];//年期间
			}else if("1".equals(excelfiletype)) {
				sheetName = keys[2];//组织编码
			}else {
				sheetName = rptName2Defined.get(keys[0]).isEmpty() ? keys[1] : rptName2Defined.get(keys[0]);//报表名称
			}
		}else {
			String rptNumber = rptNum2Defined.get(keys[0]).isEmpty() ? keys[0] : rptNum2Defined.get(keys[0]);
			sheetName = sheetruleStr.replace(ExportFileRuleEnum.REPORT_NUMBER.getCode(), rptNumber);
			sheetName = sheetName.replace(ExportFileRuleEnum.REPORT_NAME.getCode(), rptName2Defined.get(keys[0]).isEmpty() ? keys[1] : rptName2Defined.get(keys[0]));
			sheetName = sheetName.replace(ExportFileRuleEnum.ORG_NUMBER.getCode(), keys[2]);
			sheetName = sheetName.replace(ExportFileRuleEnum.ORG_NAME.getCode(), keys[3]);
			sheetName = sheetName.replace(ExportFileRuleEnum.ORG_CODE.getCode(), keys[4]);
			sheetName = sheetName.replace(ExportFileRuleEnum.ORG_SIMPLENAME.getCode(), keys[5]);
			sheetName = sheetName.replace(ExportFileRuleEnum.YEAR_NUMBER.getCode(), keys[6]);
			sheetName = sheetName.replace(ExportFileRuleEnum.YEAR_NAME.getCode(), keys[7]);
			sheetName = sheetName.replace(ExportFileRuleEnum.PERIOD_NUMBER.getCode(), keys[8]);
			sheetName = sheetName.replace(ExportFileRuleEnum.PERIOD_NAME.getCode(), keys[9]);
			sheetName = sheetName.replace(ExportFileRuleEnum.SYSTEM_TIME.getCode(), sdf.format(new Date()));
			if (isConcretecy()) {
				String cyNum = TransMemberUtil.transOrgAndCurbyOrgId(modelId, Long.parseLong(keys[11]),
						process.getString("number"), cyObj_view.getString("number"), 0L, 0L).p2;
				String cyName = MemberReader.findCurrencyMemberByNum(
						MemberReader.findModelNumberById(modelId), cyNum).getName();
				sheetName = sheetName.replace(ExportFileRuleEnum.CURRENCY_NUMBER.getCode(), cyNum);
				sheetName = sheetName.replace(ExportFileRuleEnum.CURRENCY_NAME.getCode(), cyName);
			}
			sheetName = sheetName.replace(ExportFileRuleEnum.CURRENCY_NUMBER.getCode(),cyObj_view.getString("number"));
			sheetName = sheetName.replace(ExportFileRuleEnum.CURRENCY_NAME.getCode(), cyObj_view.getString("name"));
			sheetName = sheetName.replace(ExportFileRuleEnum.TXT.getCode(), StringUtils.isEmpty(sheettxt) ? "" : sheettxt);
			sheetName = sheetName.replace(ExportFileRuleEnum.TEMPCATALOG.getCode(), keys[10]);
			if(MapUtils.isNotEmpty(jqOrgMappingsingleMap)) {
				String orgNumber = keys[2];
				Map<String,String> map = jqOrgMappingsingleMap.get(orgNumber+"@"+reportDataType);
				if(map != null) {
					sheetName = sheetName.replace(ExportFileRuleEnum.ENTERPRISECODE.getCode(), map.get(ExportFileRuleEnum.ENTERPRISECODE.getCode()));
					sheetName = sheetName.replace(ExportFileRuleEnum.COMPANY_NAME.getCode(), map.get(ExportFileRuleEnum.COMPANY_NAME.getCode()));
					sheetName = sheetName.replace(ExportFileRuleEnum.REPORTTYPECODE.getCode(), map.get(ExportFileRuleEnum.REPORTTYPECODE.getCode()));
					sheetName = sheetName.replace(ExportFileRuleEnum.REPORTDATATYPE.getCode(), map.get(ExportFileRuleEnum.REPORTDATATYPE.getCode()));
				}
			}
			Map<String, Pair<String, String>> sheetMapping = getJqSheetMappingMap();
			if (MapUtils.isNotEmpty(sheetMapping)) {
				if (sheetMapping.containsKey(rptNumber)) {
					sheetName = sheetName.replace(ExportFileRuleEnum.JQ_REPORT_NUMBER.getCode(), sheetMapping.get(rptNumber).p1);
					sheetName = sheetName.replace(ExportFileRuleEnum.JQ_REPORT_NAME.getCode(), sheetMapping.get(rptNumber).p2);
				}
			}
		}
		return Pair.onePair(fileName, sheetName);
	}

	/**
	 * Builds the 13-part key that getFileSheetName splits. The organisation name gets the
	 * localized disposed label when its source id is among the decreased organisations for the
	 * scene, year and period.
	 */
	protected String getSheetKey(DynamicObject temp, FYPeriodPair currenctfp, DynamicObject currentOrg) {
		// 计算已处置组织
		FilterOrgStructParam param = new FilterOrgStructParam(this.getModelId(), this.getCurrentScene().getLong("id"),
				currenctfp.getFy().getLong("id"), currenctfp.getPeriod().getLong("id"));
		// The organisation's source id comes from the storage-to-source map of tempReportInfo.
		Set<Long> orgIds = Sets.newHashSet(getTempReportInfo().getOrgInfo().getStorageIds2sID().get(currentOrg.getLong("id")));
		Set<Long> result = ReportListContextProvider.getDecreaseOrgIds(param, orgIds, getModelId());
		String orgName = currentOrg.getString("name");
		String disposedLabel = ResManager.loadKDString("（已处置）", "ReportListPlugin_disposed_0", "fi-bcm-formplugin", new Object[0]);
		if (result.contains(getTempReportInfo().getOrgInfo().storageIds2sID.get(currentOrg.getLong("id")))) {
			orgName = orgName + disposedLabel;
		}
		return temp.getString("number") + "|" + temp.getString("name") + "|" + currentOrg.getString("number") + "|"
				+ orgName + "|" + currentOrg.getString("orgcode") + "|" + currentOrg.getString("simplename") + "|"
				+ currenctfp.getFy().getString("number") + "|" + currenctfp.getFy().getString("name") + "|"
				+ currenctfp.getPeriod().getString("number") + "|" + currenctfp.getPeriod().getString("name") + "|"
				+ temp.getString("templatecatalog.name") + "|" + currentOrg.getString("id") + "|" + temp.getString("id");
	}
	
	
	/**
	 * Decodes the Base64 gzip template JSON with field order kept, shifts each sheet's index,
	 * renames it, merges the values and passes the result to writeJson, which does nothing in this
	 * class. Synchronized, so threads sharing this instance write to out one at a time. Errors are
	 * only logged, and the workbook is returned untouched.
	 */
	public synchronized SXSSFWorkbook addSheet2JSONWorkBook(SheetInfo sheetInfo, String spreadjson, Pair<List<Map<String, Object>>,List<Map<String, Object>>> cellValues, OutputStream out,SXSSFWorkbook workbook) {
		try {
			String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(spreadjson)));
			JSONObject obj = JSONObject.parseObject(ssjson, new Feature[] { Feature.OrderedField });
			JSONObject sheets = (JSONObject) obj.get("sheets");
			for (Map.Entry<String, Object> k : sheets.entrySet()) {
				// E.g. at sheetInfo index 3, a template sheet with index 0 gets index 3 and one
				// with index 1 gets 4; every template sheet gets the same name.
				JSONObject sheet = (JSONObject) k.getValue();
				// 修改表名 
				sheet.put("index", sheetInfo.getIndex() + sheet.getIntValue("index"));
				sheet.put("name", sheetInfo.getSheetName());
				// 添加值
				setSheetValue(sheet, cellValues);
			}

			this.writeJson(obj, out,sheetInfo.getIndex());
		} catch (Exception e) {
			log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
		}
		return workbook;
	}
	
	/**
	 * Same as the SXSSF version but not synchronized.
	 */
	public HSSFWorkbook addSheet2JSONWorkBook(SheetInfo sheetInfo, String spreadjson, Pair<List<Map<String, Object>>,List<Map<String, Object>>> cellValues, OutputStream out,HSSFWorkbook workbook) {
		try {
			String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(spreadjson)));
			JSONObject obj = JSONObject.parseObject(ssjson, new Feature[] { Feature.OrderedField });
			JSONObject sheets = (JSONObject) obj.get("sheets");
			for (Map.Entry<String, Object> k : sheets.entrySet()) {
				JSONObject sheet = (JSONObject) k.getValue();
				// 修改表名 
				sheet.put("index", sheetInfo.getIndex() + sheet.getIntValue("index"));
				sheet.put("name", sheetInfo.getSheetName());
				// 添加值
				setSheetValue(sheet, cellValues);
			}

			this.writeJson(obj, out,sheetInfo.getIndex());
		} catch (Exception e) {

			log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
		}
		return workbook;
	}

	/**
	 * Merges values into the sheet's dataTable. values.p1 (clear entries and formulas) only
	 * touches cells that exist; values.p2 (computed values) creates missing rows and cells. Then
	 * formulas containing any registered formula number are removed, and outside report mode
	 * integer zeros are dropped. The float cache and flag are cleared at the end so the next sheet
	 * starts non-float.
	 */
	private void setSheetValue(JSONObject sheet, Pair<List<Map<String, Object>>,List<Map<String, Object>>> values) {
		JSONObject data = sheet.getJSONObject("data");
		JSONObject dataTable = data.getJSONObject("dataTable");
		// A sheet without a data table is left unchanged and its float state is not cleared.
		if (dataTable == null) {
			return;
		}

		if(fileContext.isFloat()) {
			Map<String, List<String>> deleteData = floatSpreadJson(dataTable, sheet);
			// 浮动区域有待删除数据时，清除所有单元格的值
			if(deleteData != null && !deleteData.isEmpty()) {
			    dataTable.forEach((rk,rowjson)-> {
		    	((JSONObject)rowjson).forEach((ck,cob)->{
		    		((JSONObject)cob).remove("value");
	    		});
			});
		    }
		}

		// ADJE decides the save-by-dimension rule below: with it every clear entry is written,
		// without it only entries carrying "v".
		boolean isADJE = this.audittrial.getString("number").equals("ADJE");

		for (Map<String, Object> val : values.p1) {
			int rIdx = (int) val.get("r");
			int cIdx = (int) val.get("c");
			String r = String.valueOf(rIdx);
			JSONObject row = dataTable.getJSONObject(r);
			if (row == null) {
				continue;
			}
			String c = String.valueOf(cIdx);
			JSONObject cobj = row.getJSONObject(c);
			if (cobj == null) {
				continue;
			}
			if (fileContext.isSaveByDim()) {
				if (isADJE) {
					cobj.put("value", val.get("v"));
				} else {
					if (val.containsKey("v")) {
						cobj.put("value", val.get("v"));
					}
				}
			} else {
				cobj.put("value", val.get("v"));
			}
		}

		for (Map<String, Object> val : values.p2) {
			int rIdx = (int) val.get("r");
			int cIdx = (int) val.get("c");
			String r = String.valueOf(rIdx);
			JSONObject row = dataTable.getJSONObject(r);
			if (row == null) {
				row = new JSONObject();
				dataTable.put(r, row);
			}
			String c = String.valueOf(cIdx);
			JSONObject cobj = row.getJSONObject(c);
			if (cobj == null) {
				cobj = new JSONObject();
				row.put(c, cobj);
			}
			// Equal strings after trimming leave the cell untouched.
			if(val.get("v") != null && cobj.get("value") instanceof String && val.get("v") instanceof String) {
	               if(cobj.get("value").toString().trim().equals(val.get("v").toString().trim())) {
	                   continue;
	               }
			}
			// Save-by-dimension writes nulls too; otherwise only non-null values overwrite.
			if (fileContext.isSaveByDim()) {
				cobj.put("value", val.get("v"));
			} else {
				if (val.get("v") != null) {
					cobj.put("value", val.get("v"));
				}
			}
		}
		Set<String> numbers = FormulaConfig.getInstance().getFormulaNumberSet();
		Predicate<String> testIsFormula=(s)->{
            for (String number : numbers){
                if (s.contains(number)){
                    return true;
                }
            }
            return false;
        };
		dataTable.forEach((r,p)->{
			if(p!=null){
				((JSONObject)p).forEach((c,v)->{
					if(v!=null){
						Object formula = ((JSONObject)v).get("formula");
						Object value = ((JSONObject)v).get("value");
						// Formulas are lowercased before matching, so registered numbers are
						// compared against lower-case text.
						if(formula!=null&&testIsFormula.test(formula.toString().toLowerCase(Locale.ENGLISH))){
                                ((JSONObject)v).remove("formula");
						}
						// 当数据为0时,删除value,以excel公式为准
						if (!fileContext.isReport() && (value instanceof Integer) && ((int)value==0))
								((JSONObject)v).remove("value");
					}

				});

			}
		});

		// dataTable was rebuilt in place; putting it back keeps data pointing at that object.
		if (fileContext.isFloat()) {
			data.put("dataTable", dataTable);
		}
		ThreadCache.remove("floatarea");
		fileContext.setFloat(false);
	}

	/**
	 * 按浮动区域重排数据表（横向浮动时先转置），返回被删除的行/列序号
	 */
	protected Map<String, List<String>> floatSpreadJson(JSONObject dataTable, JSONObject sheet) {
		// Reorganises a floating sheet. Float areas come from the "floatarea" ThreadCache entry;
		// column floats are transposed so rows stand for columns. Areas are sorted by position;
		// for each one the deleted indexes are recorded and blanked, then rows are copied into a
		// new table where rows before the area shift by the growth so far and the area is expanded
		// to its float size. Remaining rows are appended, spans adjusted, the table transposed
		// back and copied into dataTable.
		Object serStr = ThreadCache.get("floatarea");
		Map<String, List<String>> deleteDatas = new HashMap<String, List<String>>(16);
		if (serStr == null){
			return deleteDatas;
		}
		List<AutoFloatLogicImpl.FloatArea> floatAreas = (List<AutoFloatLogicImpl.FloatArea>) serStr;
		dataTable = transposeTable(dataTable, floatAreas);
		JSONObject copydataTable = new JSONObject(new LinkedHashMap<>(2000));
		int anti_lastEndIndex = 0;
		int lastEndIndex = 0;
		int newFloatSize = 0;
		// Orders areas top to bottom, or left to right for column floats: o1 comes first when o2
		// starts after o1 ends.
		floatAreas.sort((o1, o2) -> {
			RangeModel r1 = new RangeModel(o1.getOriginalDynaRange());
			RangeModel r2 = new RangeModel(o2.getOriginalDynaRange());
			if (o1.isCol()){
				if ((r2.getX_start() - r1.getX_end()) > 0){
					return -1;
				}else if ((r2.getX_start() - r1.getX_end()) < 0){
					return 1;
				}
				return 0;
			}else {
				if ((r2.getY_start() - r1.getY_end()) > 0){
					return -1;
				}else if ((r2.getY_start() - r1.getY_end()) < 0){
					return 1;
				}
				return 0;
			}
		});
		for(AutoFloatLogicImpl.FloatArea floatArea : floatAreas){
			if (floatArea.isHasFloat()){
				List<String> deleteData = new ArrayList<>(16);
				for (Integer index : floatArea.getDeledata()){
					deleteData.add(String.valueOf(index));
				}
				String key = floatArea.isCol() ? "c" : "r";
				if (deleteDatas.get(key) != null){
					deleteDatas.get(key).addAll(deleteData);
				}else{
					deleteDatas.put(key, deleteData);
				}
				// Blanks the values of every row or column deleted so far before rows are copied.
				dealDeleteData(dataTable, deleteDatas);
				int needFloatSize = floatArea.getRowMapSize();
				// A float with no rows left adds nothing beyond the blanking.
				if (needFloatSize<1){
					continue;
				}
			}
			int float_oriendIndex = floatArea.getOriginalendIndex_report();
			int float_oristartIndex = floatArea.getOriginalStartIndex_report();
			// Template height of the area, e.g. original rows 5 to 6 give 2.
			int rptFloatSize = float_oriendIndex - float_oristartIndex + 1;
			// The last template row, adjusted by the growth so far, is the pattern for added rows;
			// the first row is used when it is missing, and with neither the method returns early.
			JSONObject copyRow = dataTable.getJSONObject(String.valueOf(float_oriendIndex - newFloatSize));
			if(copyRow == null){
				copyRow = dataTable.getJSONObject(String.valueOf(float_oristartIndex - newFloatSize));
				if(copyRow == null){
					return deleteDatas;
				}
			}
			String copyRowJson = copyRow.toJSONString();
			int fixIndex = 0;
			int lastati_row = 0;
			for(Map.Entry<String, Object> entry : dataTable.entrySet()){
				int anti_row = Integer.parseInt(entry.getKey());
				// Keeps gaps between sparse row keys, e.g. keys 3 then 6 give a gap of 2.
				int diff_sum = (anti_row - lastati_row -1) > 0 ? (anti_row - lastati_row -1) : 0;
				lastati_row = anti_row;
				// Rows between the previous area and this one are copied at the running output
				// index.
				if((anti_row < float_oristartIndex - newFloatSize && anti_row > anti_lastEndIndex) || (anti_row == 0 && anti_lastEndIndex == 0)){
					copydataTable.put(String.valueOf(lastEndIndex + fixIndex + diff_sum), entry.getValue());
					fixIndex = fixIndex + 1 + diff_sum;
				}else if(anti_row == float_oristartIndex - newFloatSize ){
					fixIndex = fixIndex + diff_sum;
					int index = lastEndIndex + fixIndex;
					for(int i =0;i< floatArea.getFloatSize();i++){
						if(anti_row < float_oristartIndex - newFloatSize || anti_row > float_oriendIndex - newFloatSize){
							JSONObject value = JSONObject.parseObject(copyRowJson, Feature.OrderedField);
							copydataTable.put(String.valueOf(index), value);
						}else if(dataTable.get(anti_row) == null){
							Integer j = anti_row;
							while(j >= 0){
								if(dataTable.get(j) != null){
									copydataTable.put(String.valueOf(index), JSONObject.parseObject(dataTable.get(j).toString(), Feature.OrderedField));
									break;
								}
								j--;
							}
						}else{
							copydataTable.put(String.valueOf(index), dataTable.get(anti_row));
						}
						index ++;anti_row ++;
					}
				}
			}
			// Growth so far: e.g. a 2-row area expanded to 5 rows adds 3, which later areas
			// subtract from their original indexes.
			newFloatSize = newFloatSize + floatArea.getFloatSize() - rptFloatSize;
			anti_lastEndIndex = floatArea.getDynaEndindex() - newFloatSize;
			// The next output index starts after the copied rows and this area's expansion.
			lastEndIndex = lastEndIndex + fixIndex + floatArea.getFloatSize();
		}
		FixRangeAdjustService fservice = new FixRangeAdjustService(floatAreas);
		Object spansObj = sheet.get("spans");
		// Merged cell spans are shifted to match the moved rows.
		fservice.doAdjust(spansObj);
		int endFixIndex = 0;
		int lastati_row = 0;
		for(Map.Entry<String, Object> entry : dataTable.entrySet()){
			int anti_row = Integer.parseInt(entry.getKey());
			int diff_sum = (anti_row - lastati_row -1) > 0 ? (anti_row - lastati_row -1) : 0;
			lastati_row=anti_row;
			// Rows after the last area, or all rows when that end is 0, are appended after the
			// expanded areas.
			if(anti_row > anti_lastEndIndex || anti_lastEndIndex == 0 ){
				copydataTable.put(String.valueOf((lastEndIndex + endFixIndex + diff_sum)), JSONObject.parseObject(entry.getValue().toString(), Feature.OrderedField));
				endFixIndex = endFixIndex + 1 + diff_sum;
			}
		}
		// Transposes back for column floats before replacing the caller's table contents in place.
		copydataTable = transposeTable(copydataTable, floatAreas);
		dataTable.clear();
		dataTable.putAll(copydataTable);
		return deleteDatas;
	}

	/**
	 * Removes "value" from every cell of deleted rows; deleted columns are handled only when there
	 * are no row deletions. Indexes are compared as strings.
	 */
	private static void dealDeleteData(JSONObject dataTable, Map<String, List<String>> deleteData){
		if (deleteData != null && !deleteData.isEmpty()){
			if (deleteData.containsKey("r")){
				for(Map.Entry<String, Object> entry : dataTable.entrySet()){
					if (deleteData.get("r").contains(entry.getKey())){
						for(Map.Entry<String, Object> cell : ((JSONObject) entry.getValue()).entrySet()){
							((JSONObject) cell.getValue()).remove("value");
						}
					}
				}
			}else if (deleteData.containsKey("c")){
				for(Map.Entry<String, Object> entry : dataTable.entrySet()){
					for(Map.Entry<String, Object> cell : ((JSONObject) entry.getValue()).entrySet()){
						if (deleteData.get("c").contains(cell.getKey())){
							((JSONObject) cell.getValue()).remove("value");
						}
					}
				}
			}
		}
	}

	/**
	 * Only when the first float area is a column float: swaps row and column keys (e.g.
	 * {"2":{"5":a}} becomes {"5":{"2":a}}), sorts the new row keys numerically and replaces
	 * dataTable's contents in place; otherwise dataTable is returned unchanged.
	 */
	private JSONObject transposeTable(JSONObject dataTable, List<AutoFloatLogicImpl.FloatArea> floatAreas){
		if(floatAreas != null && !floatAreas.isEmpty() && floatAreas.get(0).isCol()){
			JSONObject transPoseTable = new JSONObject(new LinkedHashMap<>(2000));
			//横向浮动,表转置
			for(Map.Entry<String, Object> entry : dataTable.entrySet()){
				for(Map.Entry<String, Object> centry : ((JSONObject) entry.getValue()).entrySet()){
					Object o = transPoseTable.get(centry.getKey());
					if(o != null){
						//该列已存在record，添加该行数据
						((JSONObject) o).put(entry.getKey(), centry.getValue());
					}else{
						JSONObject transPoseRowTable = new JSONObject(new LinkedHashMap<>(2000));
						transPoseRowTable.put(entry.getKey(),centry.getValue());
						//新增该列数据
						transPoseTable.put(centry.getKey(), transPoseRowTable);
					}
				}
			}
			//记录排序
			ArrayList<String> keys = new ArrayList<>(16);
			keys.addAll(transPoseTable.keySet());
			keys.sort(Comparator.comparing(Integer::valueOf));
			JSONObject sortdataTable = new JSONObject(true);
			for(String key : keys){
				sortdataTable.put(key,transPoseTable.get(key));
			}
			dataTable.clear();
			dataTable.putAll(sortdataTable);
		}
		return dataTable;
	}

	/**
	 * 写入输出流，默认不写入任何内容
	 */
	protected void writeJson(JSONObject allSheetObj, OutputStream out, int index) throws IOException {
	}

	/**
	 * 获取一个sheet数据
	 */
	protected Pair<List<Map<String, Object>>, List<Map<String, Object>>> getOlapValue(SpreadManager spreadModel,
			TemplateModel temp, FYPeriodPair currenctfp, DynamicObject currentOrg, DynamicObject report,
			SheetInfo sheetInfo) {
		// No saved report is passed, so keepSomeSetting cannot take the unit from one.
		return getOlapValue(spreadModel, temp, currenctfp, currentOrg, report, sheetInfo, null);
	}

	/**
	 * 获取一个sheet数据
	 */
	protected Pair<List<Map<String, Object>>, List<Map<String, Object>>> getOlapValue(SpreadManager spreadModel,
			TemplateModel temp, FYPeriodPair currenctfp, DynamicObject currentOrg, DynamicObject report,
			SheetInfo sheetInfo, DynamicObject curreport) {
		// Builds one sheet's values in a fixed order: data unit, scene, language, auto float,
		// capture of cells to clear, cell filters, data refresh, no-data cleanup, permission
		// masking, newrptinfo formulas, Excel formula copy, sequence column, client values, unit
		// scaling and JQ formatting; the values are then written back into the sheet. Returns
		// (clear and formula entries, value entries) for setSheetValue.
		setTmpDataunit(viewDataunit);
		if (getViewDataunit() == 1) {
			// A view unit of 1 takes the unit stored on the sheet; with keepSomeSetting the saved
			// report's unit wins, read from its data or, when that is empty, from a rebuilt
			// template model.
			setTmpDataunit((Integer) spreadModel.getBook().getSheet(0).getUserObject("dataunit"));
			if (isKeepSomeSetting() && curreport != null) {
				SpreadManager old;
				if (curreport.getString("data").isEmpty()) {
					old = getSpreadModel(temp, currentOrg, currenctfp);
				} else {
					old = JsonSerializerUtil.toSpreadManager(curreport.getString("data"));
				}
				setTmpDataunit((Integer) old.getBook().getSheet(0).getUserObject("dataunit"));
			}
			// E.g. unit 3 gives divisor 1000; with other view units the divisor keeps its previous
			// value.
			divisor = BigDecimal.valueOf(Math.pow(10, getTmpDataunit()));
		}
		initSceneDy();
		spreadModel.getBook().getSheet(0).setLanguage(getLanguage());
		SpreadLanguageService.buildTempMultiLanguage(spreadModel, temp.getId(), getModelId(), "1");
		// Expands floating areas for the organisation and period; the float flag set there governs
		// setSheetValue later.
		AutoFloatWithoutViewHandle impl = autoFloat(currentOrg.getLong("id"), currentOrg.getString("number"),
				spreadModel, temp, currenctfp);
		// 清理数据集域值
		List<Map<String, Object>> clearValues = clearMdDataDomainValue(spreadModel);
		CellDimFilterUtil.cellDimFilterBuild(spreadModel);
		// 刷新数据
		new ReportDataRefleshService().refleshPart(spreadModel, cube, getOrgRelaMembSupplier(currentOrg.getLong("id"), currentOrg.getString("number")),
				new PeriodRelaMembSupplier(cube, currenctfp.getFy().getString("number"),
						currenctfp.getPeriod().getString("number"), scene.getString("number")));
		// Rows and columns without data are cleared only when the model parameter isClearNoDataRC
		// is false.
		if (!ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), "isClearNoDataRC")) {
			impl.clearNoDataRC(spreadModel);
		}
		// When the recordMax key is present in ThreadCache, this sheet's org_fy_period_template
		// key is kept in exceedReports.
		if (ThreadCache.exists("recordMax")) {
			exceedReports.add(currentOrg.getString("number") + "_" + currenctfp.getFy().getString("number") + "_" + currenctfp.getPeriod().getString("number") + "_" + temp.getNumber());
		}
		Sheet effectiveSheet = spreadModel.getBook().getSheet(0);
		QueryStatusCommandInfo queryInfo = new QueryStatusCommandInfo(cube);
		queryInfo.setQuerySourcePage("bcm_cslreportprocess");
		addCommonDims(queryInfo, currenctfp, currentOrg);
		BizStatusContext bsCTX = new BizStatusContext(queryInfo);
		NoPermAccess noPermAccess = new NoPermAccess(bsCTX);
		// NoPermAccess processes the spread model for the entity, scenario, year and period before
		// values are read.
		noPermAccess.encryptedSpreadModel(spreadModel);
		// Currency for formula evaluation: the selected currency converted for this organisation
		// and process.
		String cyNum = TransMemberUtil.transOrgAndCurbyOrgId(modelId, currentOrg.getLong("id"),
				process.getString("number"), cyObj_view.getString("number"), 0L, 0L).p2;
		ICalContext ctx = new CalContext(cube, currentOrg.getString("number"), currenctfp.getFy().getString("number"),
				currenctfp.getPeriod().getString("number"), scene.getString("number"), cyNum);
		ctx.setProperty("templateId", temp.getId());
		initRptInfoFormulaV2Model(effectiveSheet, ctx);// 生成公式
		if (!ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), "isClearNoDataRC")) {
			TemplateFloatUtil.clearNoDataRC(spreadModel);
		}
		ReportFormulaUtil.copyExcel(spreadModel, null, null);
		AutoFloatUtil.reGenerateSeqCol(spreadModel);
		// Only the NewReportMultiExportService subclass clears zero values, and only when CM015 is
		// on.
		if (this instanceof NewReportMultiExportService) {
			// 开启CM015参数时，清除值为0的单元格
			clearZeroValue_CM015(effectiveSheet);
		}
		sheetInfo.setMaxRow(effectiveSheet.getMaxRowCount());
		sheetInfo.setMaxCol(effectiveSheet.getMaxColumnCount());
		Pair<List<Map<String, Object>>, List<Map<String, Object>>> pair = createClientValuesConfig(temp, spreadModel,
				currenctfp.getFy(), currenctfp.getPeriod(), report, currentOrg);
		Integer[][] needChangeUnitCells = getNeedChangeUnitCells(spreadModel, effectiveSheet);
		List<Map<String, Object>> cellValues;
		// The print subclass asks createClientValues_All for its variant with true.
		if (this instanceof NewReportMultiPrintService ) {
			cellValues = effectiveSheet.createClientValues_All(true);
		} else {
			cellValues = effectiveSheet.createClientValues_All(false);
		}
		cellValues.addAll(pair.p1);
		clearValues.addAll(pair.p2);
		// With scale -1, cells of accounts with a configured scale are divided at the account
		// scale and their flag set to 0, so the generic pass below skips them.
		if (scale == -1) {
			Table<Integer, Integer, Integer> needAccountUnitCells = getNeedAccountChangeUnitCells(spreadModel);
			for (Map.Entry<Integer, Map<Integer, Integer>> rowMap : needAccountUnitCells.rowMap().entrySet()) {
				for (Map.Entry<Integer, Integer> colMap : rowMap.getValue().entrySet()) {
					needChangeUnitCells[rowMap.getKey()][colMap.getKey()] = 0;
				}
			}
			dealDataUnit(cellValues, needAccountUnitCells);
		}
		dealDataUnit(cellValues, needChangeUnitCells);
		if (this instanceof NewReportMultiPrintService) {
			this.needChangeUnitCells_print = needChangeUnitCells;
		}

		// JQ export: INI exports record float areas in nexusMap, and enum cells are reformatted as
		// "number | name" when isFormatEnum is on.
		if (isJQExport) {
			if (this.isExportINI && !nexusMap.containsKey(sheetInfo.getSheetName())) {
				addNexusData(currentOrg.getString("number"), sheetInfo.getSheetName(), spreadModel);
			}
			Set<String> enumCells = new HashSet<>(16);
			buildCellDataTypeSet(spreadModel, effectiveSheet, enumCells, dataCells);
			dealDataUnit4JQ(cellValues, enumCells);
		}
		// 设置值
		for (Map<String, Object> cellValue : cellValues) {
			// Scaled values are also written into the model cells, so the spread model the caller
			// keeps shows the same numbers.
			int rowIndex = (int) cellValue.get("r");
			int colIndex = (int) cellValue.get("c");
			effectiveSheet.getCell(rowIndex, colIndex).setValue(cellValue.get("v"));
		}
		return Pair.onePair(clearValues, cellValues);
	}

	/**
	 * 初始化公共的维度和维度成员
	 */
	private void addCommonDims(QueryStatusCommandInfo queryInfo, FYPeriodPair currenctfp, DynamicObject currentOrg) {
		// Entity, scenario, year and period for the status query; initSceneDy makes sure scene is
		// loaded first.
		queryInfo.addCommonDims(DimTypesEnum.ENTITY.getNumber(), currentOrg.getLong("id"),
				currentOrg.getString("number"));
		initSceneDy();
		queryInfo.addCommonDims(DimTypesEnum.SCENARIO.getNumber(), scene.getLong("id"), scene.getString("number"));
		queryInfo.addCommonDims(DimTypesEnum.YEAR.getNumber(), currenctfp.getFy().getLong("id"),
				currenctfp.getFy().getString("number"));
		queryInfo.addCommonDims(DimTypesEnum.PERIOD.getNumber(), currenctfp.getPeriod().getLong("id"),
				currenctfp.getPeriod().getString("number"));
	}

	/**
	 * 获取当前模型编码
	 */
	private String getModelNumber() {
		return MemberReader.findModelNumberById(this.getModelId());
	}

	/**
	 * 获取SpreadManager
	 */
	protected SpreadManager getSpreadManager(TemplateModel temp, FYPeriodPair currenctfp, DynamicObject currentOrg,
			DynamicObject report) {
		// Picks the spread model for a sheet. Without saved report data the template model is
		// built. With data, the saved model is kept only when no base point has a top sort order
		// and floatdispay is "3"; its filter is then reset and rebuilt for this organisation and
		// period. Otherwise the template is used.
		SpreadManager spreadModel;
		ThreadCache.remove("alreadydeserperiodsupplier");
		if (report == null || !StringUtils.isNotEmpty(report.getString("data"))) {
			setIsReport(false);
			spreadModel = getSpreadModel(temp, currentOrg, currenctfp);
		} else {
			spreadModel = JsonSerializerUtil.toSpreadManager(report.getString("data"));
			for (PositionInfo ps : spreadModel.getAreaManager().getPostionInfoSet()) {
				for (BasePointInfo basePoint : ps.getBasePoints()) {
					if (!basePoint.getTopSettingOrder().isEmpty()) {
						// The flag stays set until a weaving sheet builder resets it, and
						// getSpreadjson reads it.
						hasTopSort = true;
						break;
					}
				}
			}
			if (!hasTopSort && "3".equals(floatdispay)) {
				setIsReport(true);
				spreadModel.setFilter(null);
				initSpreadFilter(spreadModel, temp, currentOrg, currenctfp);
			} else {
				spreadModel = getSpreadModel(temp, currentOrg, currenctfp);
			}
		}
		return spreadModel;
	}
	private void clearZeroValue_CM015(Sheet effectiveSheet) {
		// When CM015 is on, every BigDecimal value equal to zero (by compareTo, so 0.00 too) is
		// removed from its cell.
		if (ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), ConfigEnum.CM015.getNumber())) {
			effectiveSheet.iteratorCells(cell -> {
				Variant v = cell.getVariant();
				if (v.getValue() instanceof BigDecimal && ((BigDecimal) v.getValue()).compareTo(BigDecimal.ZERO) == 0) {
					cell.setValue(null);
				}
			});
		}
	}

	private void addNexusData(String orgNumber, String sheetName, SpreadManager spreadModel) {
		// Extension areas record their area range once; other areas record each base point's
		// dynamic and original range. The list is sorted before being stored under
		// orgNumber|sheetName.
		Set<PositionInfo> postionInfoSet = spreadModel.getAreaManager().getPostionInfoSet();
		List<FloatAreaInfo> floatAreaInfos = new ArrayList<>();
		for (PositionInfo positionInfo : postionInfoSet){
			if(positionInfo.getExtendInfo() != null){
				String dynaRange = positionInfo.getAreaRange();
				String originalDynaRange = positionInfo.getOriginalAreaRange();
				floatAreaInfos.add(new FloatAreaInfo(dynaRange, originalDynaRange));
				continue;
			}
			for(BasePointInfo basePointInfo : positionInfo.getBasePoints()){
				String dynaRange = basePointInfo.getDynaRange();
				String originalDynaRange = basePointInfo.getOriginalDynaRange();
				floatAreaInfos.add(new FloatAreaInfo(dynaRange, originalDynaRange));
			}
		}
		Collections.sort(floatAreaInfos);
		nexusMap.put(orgNumber +"|"+ sheetName, floatAreaInfos);
	}

	/**
	 * Only default and currency data types are divided by the unit; the spread model is not
	 * consulted.
	 */
	private boolean isChangeUnitType(SpreadManager spreadModel, DataTypeEnum dataType) {
		// 仅默认的数字类型和币种才转单位
        return DataTypeEnum.DEFAULT == dataType
                || DataTypeEnum.CURRENCY == dataType;
    }

    /**
     * Marks cells (value 1) whose numbers are divided by the data unit, in a grid sized to the
     * sheet. Data-set cells of default or currency type are marked, as are xgetcolsum/xgetrowsum
     * cells whose source cell has such a type and cells whose formula starts with xgetcolsum. Date
     * cells are converted: data-set dates from OA date strings (print keeps the value), extension
     * dates into OA dates. In extension areas numeric default cells and all currency cells are
     * marked.
     */
    public Integer[][] getNeedChangeUnitCells(SpreadManager spreadModel, Sheet effectiveSheet) {
        Integer[][] rcRecords = new Integer[effectiveSheet.getMaxRowCount()][effectiveSheet.getMaxColumnCount()];

        effectiveSheet.iteratorCells(cell -> {
			// 如果该单元格是xgetcolsum或者xgetrowsum函数，要单独判断是否为变化单位
        	Cell xSumcell = EDFormulaUtil.getXSumCellUnitCell(spreadModel, cell);
        	boolean isXSumChange = false;
			if (xSumcell!=null) {
				DataTypeEnum xdataType = CellDataTypeUtil.getCellDataTypeThreadCache(modelId, xSumcell, spreadModel, dataTypeMap, !isJQExport);
				isXSumChange = isChangeUnitType(spreadModel, xdataType);
			}
            // 动态域的数据，仅金额单位
            if (cell.isMdDataDomain() || isXSumChange) {
                DataTypeEnum dataType = CellDataTypeUtil.getCellDataTypeThreadCache(modelId, cell, spreadModel, dataTypeMap, !isJQExport);
                if (isChangeUnitType(spreadModel, dataType) || isXSumChange) {
                    rcRecords[cell.getRow()][cell.getCol()] = 1;
                } else if (DataTypeEnum.DATETP == dataType && cell.getValue() != null) {
                    try {
                        if (this instanceof NewReportMultiPrintService) {
                            // 打印服务保留原值
                            cell.setValue(cell.getValue());
                        } else {
                            // A date that fails to parse is logged and the cell keeps its value.
                            cell.setValue(DateTimeUtils.parseOADate((String) cell.getValue()));
                        }
                    } catch (Exception e) {
                        log.error(e);
                    }
                }
            } else if(StringUtils.isNotEmpty(cell.getFormula()) &&
                    cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("xgetcolsum")){
                rcRecords[cell.getRow()][cell.getCol()] = 1;
            }
        });

        Set<PositionInfo> postionInfos = spreadModel.getAreaManager().getPostionInfoSet();
        for (PositionInfo posinfo : postionInfos) {
            if (posinfo.getExtendInfo() != null) {
                RangeModel rangeModel = new RangeModel(posinfo.getAreaRange());
                int startRowIndex = rangeModel.getY_start();
                int endRowIndex = rangeModel.getY_end();
                boolean isLog = false;
                for (int i = startRowIndex; i <= endRowIndex; i++) {
                    for (Cell cell : effectiveSheet.getRow(i)) {
                        Variant value = cell.getVariant();
                        DataTypeEnum dataType = CellDataTypeUtil.getCellDataTypeThreadCache(modelId, cell, spreadModel, dataTypeMap, !isJQExport);
                        if (value.isNumeric() && DataTypeEnum.DEFAULT == dataType || DataTypeEnum.CURRENCY == dataType) {
                            rcRecords[cell.getRow()][cell.getCol()] = 1;
                        } else if (DataTypeEnum.DATETP == dataType && cell.getValue() != null) {
                            try {
                                cell.setValue(DateTimeUtils.convertToOADate((Date) cell.getValue()));
                            } catch (Exception e) {
                                // Only the first date conversion failure per area is logged.
                                if (!isLog) {
                                    isLog = true;
                                    log.error(cell.getRow()+"@"+ cell.getCol(), e);
                                }
                            }
                        }
                    }
                }
            }
        }

        ThreadCache.remove("getSpreadModelAllFilterDimNumbers");

        return rcRecords;
    }

    /**
     * Maps row and column to an account's configured scale, for data-set cells of default or
     * currency type whose members include an Account member listed in CurrencyScaleHandler's
     * account scales.
     */
    public Table<Integer, Integer, Integer> getNeedAccountChangeUnitCells(SpreadManager spreadModel) {
        Sheet effectiveSheet = spreadModel.getBook().getSheet(0);
        Table<Integer, Integer, Integer> rc2Scales = HashBasedTable.create();
        Map<String, Integer> account2Scales = CurrencyScaleHandler.getAccountScale(modelId);
        effectiveSheet.iteratorCells(cell -> {
			if(!cell.isMdDataDomain()||cell.getMemberFromUserObject()==null){
				return;
			}
			DataTypeEnum dataType = CellDataTypeUtil.getCellDataTypeThreadCache(modelId, cell, spreadModel, dataTypeMap, !isJQExport);
			if(!isChangeUnitType(spreadModel, dataType)) {
				return;
		    }
			for(IDimMember member:cell.getMemberFromUserObject()){
				if(member.getDimension().getNumber().equals(DimTypesEnum.ACCOUNT.getNumber()) && account2Scales.get(member.getNumber())!=null){
					rc2Scales.put(cell.getRow(), cell.getCol(),account2Scales.get(member.getNumber()));
				}
			}
		});

		return rc2Scales;
	}

	/**
	 * Collects "row@col" keys of enum cells and of currency or non-currency cells: first over all
	 * data-set cells, then per area. In extension areas the extension model's field types decide
	 * per column: the i-th extension column sits at the area's start column plus i, and every cell
	 * of that sheet column is marked.
	 */
	protected void buildCellDataTypeSet(SpreadManager spreadModel, Sheet sheet, Set<String> enumCells, Set<String> dataCells) {
		sheet.iteratorCells(cell -> {
			if (!cell.isMdDataDomain())
				return;
			DataTypeEnum dataType = CellDataTypeUtil.getCellDataTypeThreadCache(modelId, cell, spreadModel, dataTypeMap, !isJQExport);
			if (DataTypeEnum.ENUMTP == dataType) {
				enumCells.add(cell.getRow()+"@"+cell.getCol());
			} else if (DataTypeEnum.UNCURRENCY == dataType || DataTypeEnum.CURRENCY == dataType) {
				dataCells.add(cell.getRow()+"@"+cell.getCol());
			}
		});
        Set<PositionInfo> postionInfoSet = spreadModel.getAreaManager().getPostionInfoSet();
        for (PositionInfo positionInfo : postionInfoSet) {
            ExtendInfo extendInfo = positionInfo.getExtendInfo();
			RangeModel rangeModel = new RangeModel(positionInfo.getAreaRange());
			int startRow = rangeModel.getY_start();
			int endRow = rangeModel.getY_end();
			int startCol = rangeModel.getX_start();
			int endCol = rangeModel.getX_end();
            if (extendInfo == null) {
                for (int i = startRow; i <= endRow; i++) {
                    for (Cell cell : sheet.getRow(i)) {
						if (!cell.isMdDataDomain()) {
							continue;
						}
                        DataTypeEnum dataType = CellDataTypeUtil.getCellDataTypeThreadCache(modelId, cell, spreadModel, dataTypeMap, !isJQExport);
						if (DataTypeEnum.ENUMTP == dataType) {
							enumCells.add(cell.getRow()+"@"+cell.getCol());
						} else if (DataTypeEnum.UNCURRENCY == dataType || DataTypeEnum.CURRENCY == dataType) {
							dataCells.add(cell.getRow()+"@"+cell.getCol());
						}
                    }
                }
            } else {
                String extModelNum = extendInfo.getExtModelNumber();
                QFBuilder builder = new QFBuilder("model", "=", getModelId());
                builder.add("number", "=", extModelNum);
                // Extension model looked up by number within this model; without one the area adds
                // nothing.
                DynamicObject extModel = QueryServiceHelper.queryOne("bcm_extendsmodel", "id", builder.toArray());
                if (extModel != null) {
                    List<String> enumCol = new ArrayList<>(10);
                    List<String> dataCol = new ArrayList<>(10);
                    ExtendsModel extendsModel = new ExtendsModel(extModel.getLong("id"));
                    extendsModel.getExtFieldEntry().forEach((e) -> {
                        if (DataTypeEnum.ENUMTP.getOIndex().equals((e.getExtField().getDataType()))) {
                            enumCol.add(e.getExtField().getNumber());
						} else if (DataTypeEnum.UNCURRENCY.getOIndex().equals((e.getExtField().getDataType()))
								|| DataTypeEnum.CURRENCY.getOIndex().equals((e.getExtField().getDataType()))) {
							dataCol.add(e.getExtField().getNumber());
						}
                    });
                    List<String> colNums = extendInfo.getCols();
                    List<Integer> enumIndex = new ArrayList<>(10);
                    List<Integer> dataIndex = new ArrayList<>(10);

                    for (int i = 0; i < colNums.size(); i++) {
                        if (enumCol.contains(colNums.get(i))) {
                            enumIndex.add(rangeModel.getX_start() + i);
                        } else if (dataCol.contains(colNums.get(i))) {
							dataIndex.add(rangeModel.getX_start() + i);
                        }
                    }
                    // 按列标记扩展区域的枚举和数据单元格
                    for (int i = startCol; i <= endCol; i++) {
                        if (enumIndex.contains(i)) {
                            sheet.getCol(i).forEach((cell) -> {
                                enumCells.add(cell.getRow()+"@"+cell.getCol());
							});
						} else if (dataIndex.contains(i)) {
							sheet.getCol(i).forEach((cell) -> {
								dataCells.add(cell.getRow()+"@"+cell.getCol());
							});
                        }
                    }
                }
            }

        }

		ThreadCache.remove("getSpreadModelAllFilterDimNumbers");
    }

    /**
     * 处理导出单元格NewRptInfo 带单位的函数
     */
    public void initRptInfoFormulaV2Model(Sheet effectiveSheet, ICalContext ctx) {
		// Evaluates only newrptinfo formulas, ignoring errors, with the current report id in the
		// context. Then for newrptinfo cells referring to template.data, the unit label is
		// inserted after the first argument's text in the value; e.g. first argument "Unit:" with
		// unit 4 turns "Unit:" into "Unit:万".
		ctx.setProperty("currentRptId", getCurrentRptId());
		ReportCalculateHelper.calculateSheet(effectiveSheet, ctx, cell -> {
		   return cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("newrptinfo");
		}, error -> {
			// 忽略计算错误
		});
		String unitName = getDataUnitStr();

		effectiveSheet.iteratorCells(cell -> {
			String formula = cell.getFormula();
			if(StringUtils.isNotEmpty(formula) && formula.toLowerCase(Locale.ENGLISH).startsWith("newrptinfo") && formula.contains("template.data")) {
		    	Expression exp =null;
		    	try {
		    		exp = ExcelFormulaPaserHelper.parse(formula);
					ExcelFormulaPaserHelper.walk(exp, (IExpressionHandler) e -> {
						if(e instanceof FunctionExpr) {
							Object value = cell.getValue();//newRptinfo(“模板标识”,”template.data”,”报表类型”,”D3”)
							if(((FunctionExpr) e).getFuncionName().equalsIgnoreCase("newrptinfo") && ((FunctionExpr) e).getParameters().get(1).toString().contains("template.data")) {
								String showText =  ((FunctionExpr) e).getParameters().get(0).toString().replaceAll("\"", "");
								// replaceFirst treats the text as a regular expression and changes
								// only its first occurrence.
								String replace = value.toString().replaceFirst(showText, showText+unitName);
								cell.setValue(replace);
							}
						}
					});
				} catch (Exception e) {
					// A formula that fails to parse is logged and the cell keeps its value.
					log.error(ResManager.loadKDString("金额单位解析失败。", "AbstractMultiReportPlugin_840", "fi-bcm-formplugin", new Object[0]));
				}


			}
		});

    }

    /**
     * 处理导出单元格NewRptInfo 带单位的函数
     */
    public void initRptInfoFormulaV2Model(Sheet effectiveSheet, ICalContext ctx, int unit) {
        // Same as the other overload, but the unit label comes from the given unit instead of the
        // thread's tmpDataunit.
        ctx.setProperty("currentRptId", getCurrentRptId());
        ReportCalculateHelper.calculateSheet(effectiveSheet, ctx, cell -> {
            return cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("newrptinfo");
        }, error -> {
            // 忽略计算错误
        });
        String unitName = getDataUnitStr(unit);

        effectiveSheet.iteratorCells(cell -> {
            String formula = cell.getFormula();
            if(StringUtils.isNotEmpty(formula) && formula.toLowerCase(Locale.ENGLISH).startsWith("newrptinfo") && formula.contains("template.data")) {
                Expression exp =null;
                try {
                    exp = ExcelFormulaPaserHelper.parse(formula);
                    ExcelFormulaPaserHelper.walk(exp, (IExpressionHandler) e -> {
                        if(e instanceof FunctionExpr) {
                            Object value = cell.getValue();//newRptinfo(“模板标识”,”template.data”,”报表类型”,”D3”)
                            if(((FunctionExpr) e).getFuncionName().equalsIgnoreCase("newrptinfo") && ((FunctionExpr) e).getParameters().get(1).toString().contains("template.data")) {
                                String showText =  ((FunctionExpr) e).getParameters().get(0).toString().replaceAll("\"", "");
                                String replace = value.toString().replaceFirst(showText, showText+unitName);
                                cell.setValue(replace);
                            }
                        }
                    });
                } catch (Exception e) {
                    log.error(ResManager.loadKDString("金额单位解析失败。", "AbstractMultiReportPlugin_840", "fi-bcm-formplugin", new Object[0]));
                }


            }
        });

    }

    /**
     * 枚举单元格的值格式化为"编码 | 名称"
     */
    protected void dealDataUnit4JQ(List<Map<String, Object>> cellValues, Set<String> enumCells) {
        // Only with isFormatEnum: an enum cell string "A|Name" becomes "A | Name"; a leading "|"
        // (index 0) or no "|" leaves it unchanged.
        if (!isFormatEnum()) {
            return;
        }
        for (Map<String, Object> cell : cellValues) {
            Object value = cell.get("v");
            String key = cell.get("r").toString() + "@" + cell.get("c").toString();
            if (value instanceof String && enumCells.contains(key)) {
                String v = String.valueOf(value);
                int index = v.indexOf("|");
                if (index > 0) {
                    String number = v.substring(0, index).trim();
                    String name = v.substring(index + 1).trim();
                    cell.put("v", number + " | " + name);
                }
            }
        }
    }

    public void dealDataUnit(List<Map<String, Object>> cellValues, Integer[][] needChangeUnitCells) {
    	// Places used when scale is -1: the scene/currency scale plus the data unit, e.g. currency
    	// scale 2 with unit 4 gives 6; if that lookup fails, 2.
    	int defaultScale = 2;
    	if(scale==-1 ){
    		try {
				defaultScale = CurrencyScaleHandler.getCurrencyScale(scene.getString("number"), cyDy.getString("number"), cube);
				defaultScale = defaultScale + getTmpDataunit();
			} catch (Exception e) {
				log.error("getSceneCYSacle");
			}
    	}
        try {
            for (Map<String, Object> cell : cellValues) {
                Object value = cell.get("v");
                // Numeric cells flagged 1 are divided with HALF_UP rounding, e.g. 123456 with
                // divisor 1000 at scale 2 gives 123.46, and "s"=1 marks the scaled entry. Any
                // exception, such as a position outside the grid, stops the loop and leaves later
                // cells as they were.
                Integer flag = needChangeUnitCells[(Integer) cell.get("r")][(Integer) cell.get("c")];
                if (value instanceof Number && flag != null && 1 == flag) {
                    BigDecimal val = new BigDecimal(value.toString());
                    //处理会计科目的小数位，会计科目的小数位默认是2位，特殊情况下会置-1
                    if (scale == -1) {
                        BigDecimal newval = val.divide(divisor, defaultScale, BigDecimal.ROUND_HALF_UP);
                        cell.put("v", newval);
                    } else {
                        BigDecimal newval = val.divide(divisor, scale, BigDecimal.ROUND_HALF_UP);
                        cell.put("v", newval);
                        cell.put("s", 1);
                    }
                }
            }
        } catch (Exception e) {
            log.error("dealDataUnit");
        }
    }

	/**
	 * Account scale pass, used only when scale is -1: cells in the table are divided by the
	 * divisor at their account's scale; an account scale of -1 leaves the cell unchanged.
	 */
	public void dealDataUnit(List<Map<String, Object>> cellValues, Table<Integer, Integer, Integer> needChangeUnitCells) {
		if(scale==-1 ){
			try {
				for (Map<String, Object> cell : cellValues) {
					Object value = cell.get("v");
					if (value instanceof Number && needChangeUnitCells.contains(cell.get("r"), cell.get("c"))) {
						BigDecimal val = null;
						if (value instanceof BigDecimal) {
							val = (BigDecimal) value;
						} else {
							val = new BigDecimal(value.toString());
						}
						Integer ascale = needChangeUnitCells.get(cell.get("r"), cell.get("c"));
						//处理会计科目的小数位，会计科目的小数位默认是2位，特殊情况下会置-1
						if (scale == -1&&ascale!=-1) {
							BigDecimal newval = val.divide(divisor, ascale, BigDecimal.ROUND_HALF_UP);
							cell.put("v", newval);
						}
					}
				}
			} catch (Exception e) {
				log.error("setAccountScale");
			}
		}
	}

    /**
     * 清除数据域的单元格值，单元格的值标识为v
     *
     * @param spreadModel
     * @return
     */
    private List<Map<String, Object>> clearMdDataDomainValue(SpreadManager spreadModel) {
        // Lists null entries for cells whose stored value should be blanked. With
        // save-by-dimension every cell inside each area and base point range is listed; then every
        // slot of sheet 0 holding no cell, or every slot of an empty row, is listed.
        List<Map<String, Object>> eValues = new ArrayList<>(10);
        for (int i = 0; i < spreadModel.getBook().getSheetCount(); i++) {

            if (fileContext.isSaveByDim()) {
                for (PositionInfo pos : spreadModel.getAreaManager().getPostionInfoSet()) {
                    RangeModel posRange = new RangeModel(pos.getAreaRange());
                    spreadModel.getBook().getSheet(i).iteratorCells(cell -> {
                        if (posRange.checkIsInArea(cell)) {
                            Map<String, Object> e1 = new HashMap<>(3);
                            e1.put("r", cell.getRow());
                            e1.put("c", cell.getCol());
                            e1.put("v", null);
                            eValues.add(e1);
                        }
                    });

                    for (BasePointInfo basePos : pos.getBasePoints()) {
                        RangeModel basePosRange = new RangeModel(basePos.getDynaRange());

                        spreadModel.getBook().getSheet(i).iteratorCells(cell -> {
                            if (basePosRange.checkIsInArea(cell)) {
                                Map<String, Object> e1 = new HashMap<>(3);
                                e1.put("r", cell.getRow());
                                e1.put("c", cell.getCol());
                                e1.put("v", null);
                                eValues.add(e1);
                            }
                        });
                    }
                }
            }

            Sheet sheet = spreadModel.getBook().getSheet(0);
            for (int row = 0; row < sheet.getMaxRowCount(); row++) {
                List<Cell> tableRow = sheet.getTableRow(row);
                if (tableRow == null || tableRow.isEmpty()) {
                    for (int col = 0; col < sheet.getMaxColumnCount(); col++) {
                        Map<String, Object> e = new HashMap<>(3);
                        e.put("r", row);
                        e.put("c", col);
                        e.put("v", null);
                        eValues.add(e);
                    }
                } else if (tableRow != null) {
                    for (int col = 0; col < sheet.getMaxColumnCount(); col++) {
                        if (tableRow.get(col) == null) {
                            Map<String, Object> e = new HashMap<>(3);
                            e.put("r", row);
                            e.put("c", col);
                            e.put("v", null);
                            eValues.add(e);
                        }
                    }
                }
            }
        }

        return eValues;
    }

    /**
     * 获取组织和有依赖关系的维度的关系成员提供器
     *
     * @param orgId
     * @param orgNum
     * @return
     */
    protected IRelaMembSupplier<String, String> getOrgRelaMembSupplier(long orgId, String orgNum) {
        return (IRelaMembSupplier)
                new OrgRelaMembSupplier(orgId, orgNum, this.modelId);
    }

    /**
     * 获取公司间有依赖关系的维度的关系成员提供器
     *
     * @return
     */
    protected IRelaMembSupplier<String, String> getOrgTranECSupplier() {
        return (IRelaMembSupplier)
                new OrgECTranSupplier(this.modelId);
    }


    /**
     * 初始化模型默认界面维度
     *
     * @param temp          模板
     * @param currenctfp    年和期间
     */
    protected void initSpreadFilter(SpreadManager spm, TemplateModel temp, DynamicObject orgDy, FYPeriodPair currenctfp) {

        // Prepares filters on a freshly loaded spread. The model's current and last year are set
        // from the pair. A model without a filter gets view and page domains built from the
        // template; one with a filter only gets its audit-trial and process page members replaced.
        FilterView spmFilter = spm.getFilter();
        if (spm != null && currenctfp != null) {

            DynamicObject fy = currenctfp.getFy();
            if (fy != null && StringUtils.isNotEmpty(fy.getString("number"))) {
                String fyNumber = fy.getString("number");
                spm.setCurrentYear(fyNumber);
                spm.setLastYear(PeriodUtils.lastYear(getCube(), fyNumber));
            }
        }
        if (spmFilter == null) {
            ViewPointDimDomain view = new ViewPointDimDomain();
            PageDimDomain page = new PageDimDomain();
            IDimension dim = null;
            IDimMember member = null;

            // Set when any view, page or page-property dimension uses the entity tree; it makes
            // getCommonFilter convert EC and DC into the organisation's currency.
            boolean isViewEntity = false;

            Predicate<String> testEntity = s -> s.equals("bcm_entitymembertree");
            for (ViewPointDimensionEntry v : temp.getViewPointDimensionEntries()) {
                String entityNumber = v.getDimension().getMemberEntityNumber();
                if (testEntity.test(entityNumber)) {
                    isViewEntity = true;
                }
            }
            for (PageDimensionEntry v : temp.getPageDimensionEntries()) {
                String entityNumber = v.getDimension().getMemberEntityNumber();
                if (testEntity.test(entityNumber)) {
                    isViewEntity = true;
                }
            }

            for (PageDimPropEntry v : temp.getPagePropEntries()) {
                String entityNumber = v.getDimension().getMemberEntityNumber();
                if (testEntity.test(entityNumber)) {
                    isViewEntity = true;
                }
            }

            for (ViewPointDimensionEntry v : temp.getViewPointDimensionEntries()) {
                dim = ObjectConvertUtils.toIDimension(v.getDimension());
                member = ObjectConvertUtils.toDimMember(v.getMember(), dim);
                log.info("initSpreadFilter: ViewPointDimensionEntry for: " + member);
                dim.addMember(member);
                view.addDimension(dim);
            }

            // Scene, year, period, currency and organisation resolved for this sheet, keyed by
            // member entity number; these replace the template's page defaults.
            JSONObject dims = collectDimensionInfo(orgDy, currenctfp, isViewEntity);
            for (PageDimensionEntry v : temp.getPageDimensionEntries()) {
                dim = ObjectConvertUtils.toIDimension(v.getDimension());
                String entityNumber = v.getDimension().getMemberEntityNumber();
                if (dims.containsKey(entityNumber)) {
                    JSONObject item = (JSONObject) dims.get(entityNumber);
                    Member m = new Member();
                    m.setName(item.getString("name"));
                    m.setNumber(item.getString("number"));
                    member = ObjectConvertUtils.toDimMember(m, dim);
                } else {
                    // An organisation page dimension without a default member stops the export
                    // with an error.
                    if (v.getMembers().isEmpty() && "bcm_entitymembertree".equals(entityNumber)) {
                        throw new KDBizException(ResManager.loadKDString("组织成员默认成员未设置。",
                                "ReportMultiExportService_1", "fi-bcm-formplugin", new Object[0]));
                    }
                    Member vMemb = v.getMembers().get(0);
                    // Process and audit trial keep the template member's resolution but take the
                    // number of the current process or audit trial.
                    if ("bcm_processmembertree".equals(entityNumber)) {
                        Member m = vMemb;
                        member = getMember(m, dim);
                        member.setNumber(process.getString("number"));
                        log.info("initSpreadFilter: ViewPointDimensionEntry for: " + member);
                    } else if ("bcm_audittrialmembertree".equals(entityNumber)) {
                        Member m = vMemb;
                        member = this.getMember(m, dim);
                        member.setNumber(audittrial.getString("number"));
                    } else {
                        // 外部维度等
                        DynamicObject dataSchemeDy = dimNum2Items.get(v.getDimension().getNumber());
                        if (defDimNum2Items.get(v.getDimension().getNumber()) != null) {
                            dataSchemeDy = defDimNum2Items.get(v.getDimension().getNumber());
                        }
                        if (dataSchemeDy != null) {
                            Member m = new Member();
                            m.setId(dataSchemeDy.getLong("id"));
                            m.setName(dataSchemeDy.getString("name"));
                            m.setNumber(dataSchemeDy.getString("number"));

                            member = this.getMember(m, dim);
                        } else {
                            member = this.getMember(vMemb, dim);
                        }
                    }
                    // Caches the resolved member under the template member's id#scope.
                    this.membCache.put(vMemb.getId() + "#" + vMemb.getScope(), member);
                }

                dim.addMember(member);
                page.addDimension(dim);
            }
            for (PageDimPropEntry v : temp.getPagePropEntries()) {
                dim = ObjectConvertUtils.toIDimension(v.getDimension());
                if (dims.containsKey(v.getDimension().getMemberEntityNumber())) {
                    JSONObject item = (JSONObject) dims.get(v.getDimension().getMemberEntityNumber());
                    Member m = new Member();
                    m.setName(item.getString("name"));
                    m.setNumber(item.getString("number"));
                    member = ObjectConvertUtils.toDimMember(m, dim);
                    dim.addMember(member);
                } else {
                    // Without common dimension data, the first member matching the entry's
                    // properties is used; if none matches, the dimension is added without a
                    // member.
                    DynamicObjectCollection members = kd.fi.bcm.formplugin.spread.SpreadUtils.queryMemberByMembProperty(
                            v.getCustomProperties(), v.getAllMembProperties(), v.getDimension());
                    if (members != null && !members.isEmpty()) {
                        Member m = new Member();
                        m.setName(members.get(0).getString("name"));
                        m.setNumber(members.get(0).getString("number"));
                        member = ObjectConvertUtils.toDimMember(m, dim);
                        dim.addMember(member);
                    }
                }
                page.addDimension(dim);
            }
            spm.setFilter(new FilterView(view, page));
            // Default filter dimension members are applied once the filter view exists.
            this.initDefaultFirstFilterDomain(temp, spm, orgDy);


        } else {
            // For an existing filter only the audit-trial and process page members are replaced.
            for (IDimension dimension : spmFilter.getPageDomain().getDimensions()) {
                if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dimension.getNumber())) {
                    dimension.getMembers().clear();
                    DimMember dimMember = new DimMember(audittrial.getString("name"),
                            audittrial.getString("number"), null, dimension);
                    dimension.addMember(dimMember);
                } else if (DimTypesEnum.PROCESS.getNumber().equals(dimension.getNumber())) {
                    dimension.getMembers().clear();

                    DimMember dimMember = new DimMember(process.getString("name"), process.getString("number"), null,
                            dimension);
                    dimension.addMember(dimMember);
                }

            }

        }

    }

    /**
     * 初始化默认首次过滤维度
     *
     * @param tmpModel
     */
    @SuppressWarnings("unchecked")
    private void initDefaultFirstFilterDomain(TemplateModel tmpModel, SpreadManager sm, DynamicObject orgDy) {

        // Applies each filter dimension's first default member. The member is deep-copied through
        // serialisation, so setting id, name and number leaves the template's entry untouched.
        // Fixed members resolve through getMember, the entity becoming the current organisation's
        // source node; property-based members take the first match of the property query, and
        // unmatched ones are skipped.
        ORM orm = ORM.create();
        for (FilterDimensionEntry e : tmpModel.getFilterDimensionEntries()) {


            if (e.getMembers() == null || e.getMembers().isEmpty()) {
                continue;
            }

            String entityNum = e.getDimension().getMemberEntityNumber();
            DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
            DynamicObject memberDyna = new DynamicObject(dataEntiyType, null);


            FilterDimMember srcm = e.getMembers().get(0);

            FilterDimMember m = (FilterDimMember) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(srcm));


            if (!m.isCustom()) {

                if (entityNum.equals("bcm_entitymembertree")) {
                    // Uses the organisation's source id when it has one, else its own id.
                    Long id = this.tempReportInfo.getOrgInfo().storageIds2sID.getOrDefault(orgDy.getLong("id"), orgDy.getLong("id"));
                    IDNumberTreeNode node = MemberReader.findEntityMemberById(this.cube, id);
                    m.setId(node.getId());
                    m.setName(node.getName());
                    m.setNumber(node.getNumber());
                }

                IDimMember member = getMember(m, ObjectConvertUtils.toIDimension(e.getDimension()));
                // getMember may return a member with id 0, so the template member's id is kept.
                if (member.getId() == 0) {
                    member.setId(m.getId());
                }
                long id = member.getId();
                memberDyna.set("id", id);
                memberDyna.set("number", member.getNumber());
                memberDyna.set("name", member.getName());

                IDimension newVal = ReportAdapter.dyMemberToFilterDimHasId(e.getDimension(), memberDyna);
                sm.getFilter().changeFilterDim(newVal, sm);
                LinkReportUtil.changeRCSysValue(newVal, sm);

                continue;

            }
            MembProperty prop = m.getMembProperty();
            if (prop == null) {
                continue;
            }

            DynamicObjectCollection members = kd.fi.bcm.formplugin.spread.SpreadUtils
                    .queryMemberByMembProperty(prop.getCustomProperty(), Lists.newArrayList(prop), m.getDimension());
            if (members == null || members.isEmpty()) {
                continue;
            }
            entityNum = m.getDimension().getMemberEntityNumber();
            DynamicObjectType entiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
            memberDyna = new DynamicObject(entiyType, null);
            memberDyna.set("id", members.get(0).get("id"));
            memberDyna.set("number", members.get(0).get("number"));
            memberDyna.set("name", members.get(0).get("name"));
            sm.getFilter().changeFilterDim(ReportAdapter.DyMemberToFilterDim(m.getDimension(), memberDyna), sm);
            LinkReportUtil.changeRCSysValue(ReportAdapter.DyMemberToFilterDim(m.getDimension(), memberDyna), sm);
        }
    }

    /**
     * Resolves a template member by scope with one-row queries ordered by level and dseq: scopes
     * 20 and 40 take the first child of memberid, 60 the first other child of the same parent, 90
     * and 110 the first leaf (90) or non-leaf (110) at or below the member. Other scopes return a
     * member built from m's own name and number. The cache is only read here; a query that finds
     * nothing yields null.
     */
    protected IDimMember getMember(Member m, IDimension dim) {
        int scope = m.getScope();
        long memberid = m.getId();
        IDimMember member = null;
        String key = memberid + "#" + scope;
        if (this.membCache.containsKey(key)) {
            return this.membCache.get(key);
        }
        DynamicObject dot;
        if (scope == RangeEnum.VALUE_20.getValue() || scope == RangeEnum.VALUE_40.getValue()) {
            QFilter qf = new QFilter("parent", "=", memberid);
            dot = queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", new QFilter[] {qf});
            if (dot != null) {
                member = new DimMember(dot.getString("name"), dot.getString("number"), dot.getString("name"), dim);
                member.setId(dot.getLong("id"));
            }
        } else if (scope == RangeEnum.VALUE_60.getValue()) {
            QFilter qf = new QFilter("id", "=", memberid);
            dot = queryOne(m.getDataEntityNumber(), "parent", new QFilter[] {qf});
            if (dot != null) {
                long parentid = dot.getLong("parent");
                QFilter qf1 = new QFilter("parent", "=", parentid);
                QFilter qf2 = new QFilter("id", "!=", memberid);
                dot = queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", new QFilter[] {qf1, qf2});
            }
            if (dot != null) {
                member = new DimMember(dot.getString("name"), dot.getString("number"), dot.getString("simpleName"), dim);
                member.setId(dot.getLong("id"));
            }
        } else if (scope == RangeEnum.VALUE_90.getValue() || scope == RangeEnum.VALUE_110.getValue()) {
            String pLongNum = QueryServiceHelper.queryOne(m.getDataEntityNumber(), "longnumber",
                new QFilter[] {new QFilter("id", "=", m.getId())}).getString("longnumber");
            dot = queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", new QFilter[] {
                new QFilter("longnumber", "like", pLongNum + '!' + "%").or("longnumber", "=", pLongNum),
                new QFilter("model", "=", this.modelId),
                new QFilter("isleaf", "=", Boolean.valueOf(scope == RangeEnum.VALUE_90.getValue()))});
            List<String> items = new ArrayList<>();
            new MembRangeItem(m.getDataEntityNumber(), Long.valueOf(m.getId()), m.getNumber(),
                    RangeEnum.getRangeByVal(m.getScope()), false, Long.valueOf(this.modelId)).
                    matchItems(c -> items.add(c.number));
            if (dot != null) {
                member = new DimMember(dot.getString("name"), dot.getString("number"), dot.getString("simpleName"),
                        dim);
                member.setId(dot.getLong("id"));
            }
        } else {
            member = new DimMember(m.getName(), m.getNumber(), m.getName(), dim);
        }
        return member;
    }

    /**
     * Returns the first row ordered by level then dseq, or null when nothing matches.
     */
    private DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection list = QueryServiceHelper.query(getClass().getName(), entityName,
                selectFields, filters, "level, dseq", 1);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * 收集导出行所需的维度信息
     *
     * @param orgDy      表单的当前组织
     *
     * @return dimInfoMap
     */
    private JSONObject collectDimensionInfo(DynamicObject orgDy, FYPeriodPair currenctfp, boolean isViewEntity) {
        // Maps member entity number to {name, number, id} for scene, year, period and currency,
        // plus the current organisation under the entity tree.
        List<DynamicObject> dims = getCommonFilter(currenctfp, orgDy, isViewEntity);
        JSONObject dimInfoMap = new JSONObject();
        for (DynamicObject dy : dims) {
            Map<String, Object> dimItem = new HashMap<>(16);
            dimItem.put("name", dy.getString("name"));
            dimItem.put("number", dy.getString("number"));
            dimItem.put("id", dy.getLong("id"));
            dimInfoMap.put(dy.getString("dimension.membermodel"), JSONObject.toJSON(dimItem));
        }

        String orgName = orgDy.getString("name");
        String orgNumber = orgDy.getString("number");
        long orgId = orgDy.getLong("id");
        Map<String, Object> dimItem = new HashMap<>(16);
        dimItem.put("name", orgName);
        dimItem.put("number", orgNumber);
        dimItem.put("id", orgId);
        dimInfoMap.put("bcm_entitymembertree", JSONObject.toJSON(dimItem));

        return dimInfoMap;
    }

	/**
	 * 获取公共维度的显示筛选信息
	 *
	 * @param currenctfp
	 * @return
	 */
	private List<DynamicObject> getCommonFilter(FYPeriodPair currenctfp, DynamicObject orgDy, boolean isViewEntity) {
		// 填充公共维度筛选信息集合。
		DynamicObject currency;
		// Resolves this sheet's currency and returns scene, year, period and currency in that
		// order; it also sets cyDy, which dealDataUnit reads for scale -1. A combination's
		// Currency member wins. EC or DC is converted for the organisation when isViewEntity, else
		// kept. Loaded members are cached by number.
		final String selectProperties = "id,number,name,dimension,dimension.membermodel,dimension.number";
		initSceneDy();
		DynamicObject year = currenctfp.getFy();
		DynamicObject period = currenctfp.getPeriod();

		if (defDimNum2Items.get("Currency") != null) {
			currency = defDimNum2Items.get("Currency");
			final String cyNumber = cyObj_view.getString("number");
			cyNumber2Dy.put(cyNumber, currency);
		} else if (cyObj_view.getString("number").equals("EC") || cyObj_view.getString("number").equals("DC")) {
			// 条线转换
			long orgId = tempReportInfo.getOrgInfo().storageIds2sID.get(orgDy.getLong("id"));
			String cyNum = TransMemberUtil.transOrgAndCurbyOrgId(modelId, orgId, process.getString("number"),
					cyObj_view.getString("number"), 0L, 0L).p2;
			final String cyNumber = isViewEntity ? cyNum : cyObj_view.getString("number");
			if (cyNumber2Dy.get(cyNumber) == null) {
				QFilter f = new QFilter("number", "=", cyNumber);
				f.and(new QFilter("model", "=", modelId));
				currency = BusinessDataServiceHelper.loadSingle("bcm_currencymembertree", selectProperties,
						new QFilter[] { f });
				cyNumber2Dy.put(cyNumber, currency);
			} else {
				currency = cyNumber2Dy.get(cyNumber);
			}

		} else {
			final String cyNumber = cyObj_view.getString("number");
			if (cyNumber2Dy.get(cyNumber) == null) {
				currency = BusinessDataServiceHelper.loadSingle(cyObj_view.getLong("id"),
						"bcm_currencymembertree", selectProperties);
				cyNumber2Dy.put(cyNumber, currency);
			} else {
				currency = cyNumber2Dy.get(cyNumber);
			}
		}
		List<DynamicObject> dys = new ArrayList<DynamicObject>(10);
		// 获取币种的默认值
		cyDy = currency;
		dys.add(scene);
		dys.add(year);
		dys.add(period);
		dys.add(currency);
		return dys;
	}

	/**
	 * True for EC or DC, or when the selected currency number equals the organisation's currency;
	 * any exception is logged and gives false.
	 */
	public boolean isEC(DynamicObject orgDy) {
		try {
			if (cyObj_view.getString("number").equals("EC") || cyObj_view.getString("number").equals("DC")) {
				return true;
			} else if (!cyObj_view.getString("number").equals(orgDy.getString("currency.number"))) {
				return false;
			}
			return true;
		} catch (Exception e) {
			log.error(e);
			return false;
		}
	}

	/**
	 * 初始化Scene
	 */
	protected void initSceneDy() {
		// Loads scene once from scene_view; a scenario in dimNum2Items replaces it on every call.
		final String selectProperties = "id,number,name,dimension,dimension.membermodel";
		if (scene == null) {
			scene = BusinessDataServiceHelper.loadSingleFromCache(scene_view.getLong("id"),
					"bcm_scenemembertree", selectProperties);
		}
		if (dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber()) != null) {
			scene = dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber());
		}
	}

	/**
	 * Common filters as number/id pairs keyed by member entity number, built with isViewEntity
	 * true so EC and DC resolve per organisation, plus the model under bcm_model.
	 */
	public Map<String, Pair<String, Long>> getCommonFilterMap(DynamicObject orgDy, FYPeriodPair currenctfp) {
		Map<String, Pair<String, Long>> commonFilterMap = new HashMap<String, Pair<String, Long>>(16);
		JSONObject dims = collectDimensionInfo(orgDy, currenctfp, true);
		for (Map.Entry<String, Object> entry : dims.entrySet()) {
			JSONObject item = (JSONObject) entry.getValue();
			commonFilterMap.put(entry.getKey(), Pair.onePair(item.getString("number"), item.getLong("id")));
		}
		String modelNumber = MemberReader.findModelNumberById(modelId);
		commonFilterMap.put("bcm_model", Pair.onePair(modelNumber, modelId));
		return commonFilterMap;
	}

	/**
	 * Builds a fresh spread model from the template's data and prepares its filters for this
	 * organisation and period.
	 */
	public SpreadManager getSpreadModel(TemplateModel temp, DynamicObject orgDy, FYPeriodPair currenctfp) {
		SpreadManager spm = JsonSerializerUtil.toSpreadManager(temp.getRptData());
		initSpreadFilter(spm, temp, orgDy, currenctfp);
		return spm;
	}

	/**
	 * 自动扩展浮动维
	 *
	 * @return
	 */
	protected AutoFloatWithoutViewHandle autoFloat(long orgId, String orgNum, SpreadManager sm, TemplateModel templateModel,
			FYPeriodPair currenctfp) {
		// Expands floating areas. The sheet's cell limit comes from exportSheetCellMaxLimit, with
		// setUnCheckSize(true). The float flag is set when an extension area or any base point
		// exists, and each base point's direction is cached. floatdispay picks the member display
		// pattern. Extension reports are loaded directly when isextfloatsplit is on, otherwise
		// handed to the float handler.
		ExtReportViewHandle viewHandle = new ExtReportViewHandle();
		String modelShowNumber = MemberReader.findModelSNumberById(getModelId());
		AutoFloatUtil.clearOldSeqInfo(sm);
		ExtReportModelHandle modelHandle = new ExtReportModelHandle(getModelId(), modelShowNumber, sm, templateModel, viewHandle);

		Long exportSheetSize = ParamSettingServiceHelper.getInt(getModelId(), "exportSheetCellMaxLimit");
		sm.getBook().getSheet(0).setMaxCellSize(exportSheetSize.intValue());
		sm.getBook().getSheet(0).setUnCheckSize(true);
		AutoFloatWithoutViewHandle impl = new AutoFloatWithoutViewHandle(sm, templateModel);
		impl.setModelId(modelId);

		for (PositionInfo positionInfo : sm.getAreaManager().getPostionInfoSet()) {
			if (positionInfo.getExtendInfo() != null) {
				fileContext.setFloat(true);
				break;
			}
		}

		if ("0".equals(floatdispay)) {
			impl.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.NAME);
			modelHandle.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.NAME);
		} else if ("1".equals(floatdispay)) {
			impl.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.NUMBER);
			modelHandle.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.NUMBER);
		} else if ("2".equals(floatdispay)) {
			impl.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.NAMEANDNUMBER);
			modelHandle.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.NAMEANDNUMBER);
		} else if ("4".equals(floatdispay)) {
			// 智能简称
			impl.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.SIMPLENAME);
			modelHandle.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.SIMPLENAME);
		} else {
			impl.setFloatDisplayPattern(null);
			modelHandle.setFloatDisplayPattern(null);
		}
		impl.setRelaMembSupplier(getOrgRelaMembSupplier(orgId, orgNum));

		// 兼容日期浮动
		impl.setPeriodSupplier(new PeriodRelaMembSupplier(cube, currenctfp.getFy().getString("number"), currenctfp.getPeriod().getString("number"),
				scene.getString("number")));
		impl.setSceneNumber(getScene_view().getString("number"));

		// 判断是否为浮动表
		for (PositionInfo positionInfo : sm.getAreaManager().getPostionInfoSet()) {
			if (positionInfo.getBasePoints() == null || positionInfo.getBasePoints().isEmpty()) {
				continue;
			}
			for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
				fileContext.setFloat(true);
				// 判断是否为横向
				AutoFloatWithoutViewHandle.cacheFloatType(basePointInfo.isDirectHoriz());
			}
		}

		// The organisation must be among tempReportInfo's organisations; its consolidation scheme
		// id is passed on.
		impl.setOrgSchemeId(tempReportInfo.getId2OrgDys().get(orgId).getLong("cslscheme.id"));

		if (ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), "isextfloatsplit")) {
			modelHandle.autoLoadExtReport(sm, getOrgRelaMembSupplier(orgId, orgNum), null);
		} else {
			impl.setExtModelHandle(modelHandle);
		}
		impl.setCurrentOrgInfo(Pair.onePair(orgId, orgNum));
		impl.autoFloat(isCsl, orgNum);
		return impl;
	}

	/**
	 * 工作日下，查找本期和上期所在模板行列，并重新设置
	 *
	 * @param spreadModel
	 * @param currentPeriod
	 * @return
	 */
	public Boolean initCellPeriod(SpreadManager spreadModel, String currentPeriod) {
		// 获取上期
		String lastPeriod = ThreadCache.get(currentPeriod + "'s lastperiod", () -> {
			Optional<String> opt = PeriodUtils.getLastPeriod(cube, currentPeriod, false);
			if (opt.isPresent()) {
				return opt.get();
			}
			return null;
		});
		// Replaces CurrentPeriod and LastPeriod placeholders in row and column dimensions with
		// real period numbers; the previous period is cached per period in ThreadCache and
		// defaults to the current one when none exists. Returns true when LastPeriod is used while
		// the current period is the first period.
		if (lastPeriod == null) {
			lastPeriod = currentPeriod;
		}
		// 可能行或者列上有上期 期初数
		// 是否存在跨年上期的标识。
		Boolean isExistJanLastPeirod = Boolean.FALSE;
		Boolean isFirstPeriod = PeriodUtils.isFirstPeriod(getModelNumber(), currentPeriod);
		Iterator<Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> it = spreadModel.getAreaManager()
				.iterator();
		while (it.hasNext()) {
			Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> e = it.next();
			Tuple<RowDimDomain, ColumnDimDomain> value = e.getValue();
			if (value.v != null) {
				for (IDimension d : value.v.getDimensions()) {
					if (d.getNumber().equals("Period")) {
						for (IDimMember m : d.getMembers()) {
							if (m != null && m.getNumber().equals("CurrentPeriod")) {
								m.setNumber(currentPeriod);
							} else if (m != null && m.getNumber().equals("LastPeriod")) {
								if (!isExistJanLastPeirod && isFirstPeriod) {
									isExistJanLastPeirod = Boolean.TRUE;
								}
								m.setNumber(lastPeriod);
							}
						}
					}
				}
			}
			if (value.k != null) {
				for (IDimension d : value.k.getDimensions()) {
					if (d.getNumber().equals("Period")) {
						for (IDimMember m : d.getMembers()) {
							if (m != null && m.getNumber().equals("CurrentPeriod")) {
								m.setNumber(currentPeriod);
							} else if (m != null && m.getNumber().equals("LastPeriod")) {
								if (!isExistJanLastPeirod && isFirstPeriod) {
									isExistJanLastPeirod = Boolean.TRUE;
								}
								m.setNumber(lastPeriod);
							}
						}
					}
				}
			}
		}

		return isExistJanLastPeirod;
	}

	/**
	 * 日历模式下，查找本年和上年所在模板行列，并重新设置
	 *
	 * @param spreadModel
	 * @param currentYear
	 */
	public void initCellYear(SpreadManager spreadModel, String currentYear) {
		// 获取上年
		String lastYear = ThreadCache.get(currentYear + "'s last year", () -> {
			Optional<String> opt = PeriodUtils.getLastYear(cube, currentYear);
			if (opt.isPresent()) {
				return opt.get();
			}
			return null;
		});
		// Same as initCellPeriod for CurrentYear and LastYear; without a previous year both become
		// the current year.
		if (lastYear == null) {
			lastYear = currentYear;
		}

		Iterator<Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> it = spreadModel.getAreaManager()
				.iterator();
		while (it.hasNext()) {
			Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> e = it.next();
			Tuple<RowDimDomain, ColumnDimDomain> value = e.getValue();
			if (value.k != null) {
				for (IDimension d : value.k.getDimensions()) {
					if (d.getNumber().equals("Year")) {
						for (IDimMember m : d.getMembers()) {
							if (m != null && m.getNumber().equals("CurrentYear")) {
								m.setNumber(currentYear);
							} else if (m != null && m.getNumber().equals("LastYear")) {
								m.setNumber(lastYear);
							}
						}
					}
				}
			}
			if (value.v != null) {
				for (IDimension d : value.v.getDimensions()) {
					if (d.getNumber().equals("Year")) {
						for (IDimMember m : d.getMembers()) {
							if (m != null && m.getNumber().equals("CurrentYear")) {
								m.setNumber(currentYear);
							} else if (m != null && m.getNumber().equals("LastYear")) {
								m.setNumber(lastYear);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 动态客户端配置
	 *
	 * @param tmplModel
	 * @param spreadModel
	 * @param year
	 * @param period
	 * @param report
	 * @param currentOrg
	 * @return
	 */
	private Pair<List<Map<String, Object>>, List<Map<String, Object>>> createClientValuesConfig(TemplateModel tmplModel,
			SpreadManager spreadModel, DynamicObject year, DynamicObject period, DynamicObject report,
			DynamicObject currentOrg) {
		// Builds entries for formula cells and returns (value entries, formula entries). rpt,
		// unit, date and currency formulas are evaluated to text here; other platform formulas
		// keep their computed value for data-set cells, or for all cells when isFormula; pure
		// Excel formulas keep their text when inside a float range or not saved by dimension.
		// Cells marked onceuse get a null value entry.
		List<Map<String, Object>> cellValues = new ArrayList<Map<String, Object>>(10);
		List<Map<String, Object>> cellFValues = new ArrayList<Map<String, Object>>(10);

		// Float ranges: a horizontal base point spans its columns over the area's rows, a vertical
		// one its rows over the area's columns.
		List<RangeModel> floatRangeModels = new ArrayList<>(10);
		if (spreadModel.getAreaManager() != null) {
			for (PositionInfo positionInfo : spreadModel.getAreaManager().getPostionInfoSet()) {
				if (positionInfo.getExtendInfo() != null) {
					continue;
				}
				RangeModel posRangeModel = new RangeModel(positionInfo.getAreaRange());
				for (BasePointInfo basePoint : positionInfo.getBasePoints()) {
					RangeModel baseRangeModel = new RangeModel(basePoint.getDynaRange());
					if (basePoint.isDirectHoriz()) {
						floatRangeModels
								.add(new RangeModel(baseRangeModel.getX_start(), baseRangeModel.getX_end(),
										posRangeModel.getY_start(), posRangeModel.getY_end()));
					} else {
						floatRangeModels
								.add(new RangeModel(posRangeModel.getX_start(), posRangeModel.getX_end(),
										baseRangeModel.getY_start(), baseRangeModel.getY_end()));
					}
				}

			}
		}
		Predicate<Cell> testFloatCell = cell -> {
			for (RangeModel rangeModel : floatRangeModels) {
				if (cell.getRow() >= rangeModel.getY_start() && cell.getRow() <= rangeModel.getY_end()
						&& cell.getCol() >= rangeModel.getX_start() && cell.getCol() <= rangeModel.getX_end()) {
					return true;
				}
			}
			return false;
		};
		Sheet sheet = spreadModel.getBook().getSheet(0);
		boolean cm075 = ParamSettingServiceHelper.getBoolean(getModelId(), "CM075");
		sheet.iteratorCells(cell -> {
			if (cell.getFormula() != null) {
				boolean isOnlyExcel = cell.hasFormula() ? TempFormulaUtil.checkIsOnlyExcel(cell.getFormula().toLowerCase(Locale.ENGLISH)) : false;

				Map<String, Object> e = new HashMap<String, Object>(3);
				e.put("r", cell.getRow());
				e.put("c", cell.getCol());
				String cellValue = "";
				if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("rpt")) {
					cellValue = dealRPTFormula(tmplModel, year, period, report, currentOrg, cell, cellValue);
					cell.setValue(cellValue);
					if (cm075) {
						e.put("rf", "1");
					}
				} else if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith(WeaveInfoEnum.UNIT.getFormlua())) {
					// Drops the formula's first five characters and its last one, then appends the
					// organisation name.
					String ss = cell.getFormula().substring(5, cell.getFormula().length() - 1);
					cellValue = ss + " " + currentOrg.getString("name");
					cell.setValue(cellValue);
					if (cm075) {
						e.put("rf", "1");
					}
				} else if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith(WeaveInfoEnum.DATE.getFormlua())) {
					String ss = cell.getFormula().substring(5, cell.getFormula().length() - 1);
					cellValue = ss + " " + year.getString("name") + period.getString("name");
					cell.setValue(cellValue);
					if (cm075) {
						e.put("rf", "1");
					}
				} else if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
					cellValue = dealCurrencyFormula(year, period, currentOrg, cell);
					cell.setValue(cellValue);
					if (cm075) {
						e.put("rf", "1");
					}
				} else {
					if (!isOnlyExcel) {
						cellFValues.add(e);

						if (cell.isMdDataDomain() || isFormula) {
							e.put("v", cell.getValue());
						}
						if (cm075) {
							e.put("rf", "1");
						}
						if (isFormula) {
							e.put("f", cell.getFormula());
						}
					} else {
						cellFValues.add(e);

						// 针对excel公式表
						if (testFloatCell.test(cell) || !isSaveByDim()) {
							e.put("f", cell.getFormula());
						}
					}
				}
				// Only evaluated text goes into the value list; formula entries stay in the
				// separate list.
				if (!cellValue.isEmpty()) {
					e.put("v", cellValue);
					cellValues.add(e);
				}
			}
			// 根据具体情况清理单元格
			if ((cell.getUserObject("onceuse") != null)) {
				Map<String, Object> e = new HashMap<String, Object>(3);

				e.put("v", null);
				e.put("r", cell.getRow());
				e.put("c", cell.getCol());
				cellValues.add(e);
			}
		});

		return Pair.onePair(cellValues, cellFValues);
	}

	/**
	 * 处理货币公式
	 * 
	 * @param year
	 * @param period
	 * @param currentOrg
	 * @param cell
	 * @return
	 */
	public String dealCurrencyFormula(DynamicObject year, DynamicObject period, DynamicObject currentOrg, Cell cell) {
		// Text is the formula minus its first nine characters and its last one, then the currency
		// name: the localized default-currency name becomes the organisation's currency for the
		// year and period, and the localized RMB name becomes the localized yuan label.
		String ss = cell.getFormula().substring(9, cell.getFormula().length() - 1);
		String curname = cyObj_view.getString("name");
		if (ResManager.loadKDString("默认币", "ReportMultiExportService_2", "fi-bcm-formplugin", new Object[0]).equals(curname)) {
			DynamicObject cur = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(currentOrg.getLong("id"),
					year.getString("number"), period.getLong("id"));
			if (cur != null) {
				curname = cur.getString("name");
			}
		}
		if (ResManager.loadKDString("人民币", "ReportMultiExportService_3", "fi-bcm-formplugin", new Object[0]).equals(curname)) {
			curname = ResManager.loadKDString("元", "ReportMultiExportService_4", "fi-bcm-formplugin", new Object[0]);
		}
		return ss + " " + curname;
	}
    
    /**
     * Organisation mapping from transStorageOrg: storageIds2sID maps each organisation's source id
     * (its copyfrom id, or its own id) to its own id, and sOrgDys holds the organisations used for
     * the export.
     */
    public static class OrgInfo implements Serializable{
    	private static final long serialVersionUID = 1919734336533967258L;
    	
    	/**
    	 * 存储有效组织信息id和溯源组织id的映射
    	 */
		Map<Long, Long> storageIds2sID;
		
		/**
		 * 存储有效组织的信息容器
		 */
		DynamicObjectCollection sOrgDys;
		
		public OrgInfo(Map<Long, Long> storageIds2sID, DynamicObjectCollection sOrgDys) {
			this.storageIds2sID = storageIds2sID;
			this.sOrgDys = sOrgDys;
		}
		public Map<Long, Long> getStorageIds2sID() {
			return storageIds2sID;
		}
		
		
	}
    
    
    /**
     * 获取数据单位
     *
     * @return
     */
    public String getDataUnitStr() {
        // Localized label for the thread's data unit: powers of ten 1 to 10 have labels; anything
        // else gives a single space.
        switch (getTmpDataunit()) {
            case 1:
                return ResManager.loadKDString("十", "ReportMultiExportService_5", "fi-bcm-formplugin", new Object[0]);
            case 2:
                return ResManager.loadKDString("百", "ReportMultiExportService_6", "fi-bcm-formplugin", new Object[0]);
            case 3:
                return ResManager.loadKDString("千", "ReportMultiExportService_7", "fi-bcm-formplugin", new Object[0]);
            case 4:
                return ResManager.loadKDString("万", "ReportMultiExportService_8", "fi-bcm-formplugin", new Object[0]);
            case 5:
                return ResManager.loadKDString("十万", "ReportMultiExportService_9", "fi-bcm-formplugin", new Object[0]);
            case 6:
                return ResManager.loadKDString("百万", "ReportMultiExportService_10", "fi-bcm-formplugin", new Object[0]);
            case 7:
                return ResManager.loadKDString("千万", "ReportMultiExportService_11", "fi-bcm-formplugin", new Object[0]);
            case 8:
                return ResManager.loadKDString("亿", "ReportMultiExportService_12", "fi-bcm-formplugin", new Object[0]);
            case 9:
                return ResManager.loadKDString("十亿", "ReportMultiExportService_13", "fi-bcm-formplugin", new Object[0]);
            case 10:
                return ResManager.loadKDString("百亿", "ReportMultiExportService_14", "fi-bcm-formplugin", new Object[0]);
            default:
                return " ";
        }

    }

    /**
     * 获取数据单位
     *
     * @param tmpDataunit
     * @return
     */
    public String getDataUnitStr(int tmpDataunit) {
        switch (tmpDataunit) {
            case 1:
                return ResManager.loadKDString("十", "ReportMultiExportService_5", "fi-bcm-formplugin", new Object[0]);
            case 2:
                return ResManager.loadKDString("百", "ReportMultiExportService_6", "fi-bcm-formplugin", new Object[0]);
            case 3:
                return ResManager.loadKDString("千", "ReportMultiExportService_7", "fi-bcm-formplugin", new Object[0]);
            case 4:
                return ResManager.loadKDString("万", "ReportMultiExportService_8", "fi-bcm-formplugin", new Object[0]);
            case 5:
                return ResManager.loadKDString("十万", "ReportMultiExportService_9", "fi-bcm-formplugin", new Object[0]);
            case 6:
                return ResManager.loadKDString("百万", "ReportMultiExportService_10", "fi-bcm-formplugin", new Object[0]);
            case 7:
                return ResManager.loadKDString("千万", "ReportMultiExportService_11", "fi-bcm-formplugin", new Object[0]);
            case 8:
                return ResManager.loadKDString("亿", "ReportMultiExportService_12", "fi-bcm-formplugin", new Object[0]);
            case 9:
                return ResManager.loadKDString("十亿", "ReportMultiExportService_13", "fi-bcm-formplugin", new Object[0]);
            case 10:
                return ResManager.loadKDString("百亿", "ReportMultiExportService_14", "fi-bcm-formplugin", new Object[0]);
            default:
                return " ";
        }

    }


    /**
     * 处理rpt取数公式名称替换
     *
     * @param tmplModel
     * @param year
     * @param period
     * @param report
     * @param currentOrg
     * @param cell
     * @param cellValue
     * @return
     */
    public String dealRPTFormula(TemplateModel tmplModel, DynamicObject year, DynamicObject period, DynamicObject report,
                                 DynamicObject currentOrg, Cell cell, String cellValue) {
        // rptdate formulas go through RptFormulaContext, and a null result for modifier.name
        // becomes the user name. rptinfo formulas give a field, e.g. rptinfo("fyear.name") gives
        // fyear.name. Without a report, or for template.data, the field is answered from the
        // template, currency, year, period, organisation or user; scene.name and template.data
        // return cellValue unchanged. With a report the field is read from the report record.
        if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("rptdate")) {
            RptFormulaContext fcontext = new RptFormulaContext(cell.getFormula(), year, period, report);
            Object result = fcontext.getResult();
            if (result == null && cell.getFormula().contains("modifier.name")) {
                cellValue = RequestContext.get().getUserName();
            } else {
                cellValue = (String) result;
            }
        } else {
            String field = cell.getFormula().replace("rptinfo(\"", "").replace("\")", "");
            if (report == null || "template.data".equals(field)) {
                switch (field) {
                    case "template.name":
                        cellValue = tmplModel.getName();
                        break;
                    case "currency.name":
                        cellValue = cyObj_view.getString("name");
                        break;
                    case "fyear.name":
                        cellValue = year.getString("name");
                        break;
                    case "period.name":
                        cellValue = period.getString("name");
                        break;
                    case "entity.name":
                        cellValue = currentOrg.getString("name");
                        break;
                    case "modifier.name":
                        cellValue = RequestContext.get().getUserName();
                        break;
                    case "scene.name":
                        break;
                    case "template.data":
                        break;
                    default:
                        break;
                }
            } else {
                cellValue = report.getString(field);
            }
        }
        return cellValue;
    }
    
    /**
     * These export entry points return empty results here.
     */
    @SdkDeprecated
    public List<String> doExport_Excels() {
        return new ArrayList<>(16);
    }

    public List<String> zipFiles(String fileNm) {
        return new ArrayList<>(16);
    }
    public String zipFile(String fileNm, Map<String, String> fileNmUrlMap) {
        return "";
    }

    public List<String> doMultiExport_IniFile() throws UnsupportedEncodingException {
    	return new ArrayList<>(16);
    }


    public void doMultiExport_jsonFile() {
    }



    public List<String> doExport_Xml() {
        return new ArrayList<>(16);
    }
	
	/**
	 * Plans the export. Selected organisation rows are expanded into ids, filtered by
	 * consolidation scheme, permissions and the merge structure per year/period, and mapped to
	 * source organisations. Existing reports are split by status; every template, organisation and
	 * year/period key without a report in any status becomes an unweaving key.
	 * classifySheet2JsonObject groups the keys into export infos, which are then cut down to the
	 * effective year/period/organisation keys.
	 */
	public TempReportInfo getTempReportInfo(DynamicObjectCollection orgDoc,List<FYPeriodPair> fyPeriodPairs){
	
		List<Long> idls = new ArrayList<>(16);
        // Sorting by number fixes the order in which organisations are expanded.
        Collections.sort(orgDoc, Comparator.comparing(o1 -> {
            if (o1.getDynamicObject("org_number") == null) {
                return o1.getDynamicObject("definedprop_number").getString("number");
            } else {
                return o1.getDynamicObject("org_number").getString("number");
            }
        }));
        Long schemeId_view = cslscheme_view == null ? 0L : cslscheme_view.getLong("id");
        List<Long> idOnly = new ArrayList<>(16);
        for (DynamicObject dy : orgDoc) {
        	if (dy.get("org_number") != null) {
        		// Outside work papers, a single-member range (VALUE_10) is kept as chosen and
        		// later added for every year/period without scheme, permission or structure
        		// checks.
        		if(ExportPageSourceEnum.WORKPAPER.getIndex()!=getPageSourceEnum().getIndex() && dy.getInt("membrange") == RangeEnum.VALUE_10.getValue()) {
        			idOnly.add(dy.getDynamicObject("org_number").getLong("id"));
                    continue;
        		}
        		Set<Long> ids = QueryMemberDetailsHelper.queryMemberIdsByRange("bcm_entitymembertree",
                        dy.getDynamicObject("org_number").getLong("id"), dy.getInt("membrange"),
                        String.valueOf(getModelId()), DetailTypeEnum.OTHERS);
                // Outside JQ export with a scheme, expanded ids are limited to that scheme's
                // organisations.
                if (!isJQExport) {
                	if(schemeId_view == 0) {
                		idls.addAll(ids);
                	}else {
                		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_entitymembertree", "id",
                                new QFilter[] { new QFilter("id", "in", ids)
                                        .and(new QFilter("cslscheme", "=", schemeId_view)) });
                        Set<Long> filterIds = doc.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
                        idls.addAll(filterIds);
                	}
                }else {
                	idls.addAll(ids);
                }
                
            }else { // 属性
				DynamicObject prop = dy.getDynamicObject("definedprop_number");
				// Property rows add the organisations having that property within the range.
				Map<Long, Integer> id2Sums = QueryMemberDetailsHelper.getMemberIdsByRange("bcm_entitymembertree", prop.getLong("id"),  prop.getString("number"), dy.getInt("membrange"), getModelId(),schemeId_view);
				idls.addAll(id2Sums.keySet());
            }
        }

        boolean modelManager = MemberPermHelper.isModelManager(getModelId());
        boolean isEntityNewPermVersion = ConfigServiceHelper.getBoolParam(modelId, "isNewPermVersion");
        //校验组织权限过滤掉无权限的组织成员
		PermissionService permService = PermissionServiceImpl
				.getInstance(getModelId());
        // Old permission model: non-managers lose organisations they have no permission on; the
        // new model is applied per year/period below.
        if(!modelManager && needCheckOrgPerm && !isEntityNewPermVersion){
            //老版本权限解析
            Set<Long> noPermissionIds = permService
                    .matchNoPermMembers(
                            MemberReader
                                    .getDimensionIdByNum(getModelId(),
                                            DimTypesEnum.ENTITY.getNumber()),
                            "bcm_entitymembertree", idls);
            idls.removeAll(noPermissionIds);
        }

        DynamicObjectCollection sOrgDys = null;
        if (!isJQExport()) {
        	// With a scheme, organisations are matched by number to the scheme's members, and the
        	// matches replace the list only when none of them was already selected.
        	if(fromAEF || schemeId_view == 0) {
        		sOrgDys = QueryServiceHelper.query("bcm_entitymembertree", "id",
                        new QFilter[] { new QFilter("id", "in", idls) });
        	}else {
        		// 按编码映射到当前合并方案下的组织
                sOrgDys = QueryServiceHelper.query("bcm_entitymembertree", "id,number",
                                new QFilter[]{new QFilter("id", "in", idls)});
                List<String> orgNums = sOrgDys.stream().map(m -> m.getString("number")).collect(Collectors.toList());
                DynamicObjectCollection newOrgDy = QueryServiceHelper.query("bcm_entitymembertree", "id",
                        new QFilter[]{new QFilter("number", "in", orgNums).and(new QFilter("cslscheme", "=", schemeId_view))});
                if (newOrgDy.stream().noneMatch(dy -> idls.contains(dy.getLong("id")))) {
                    sOrgDys = newOrgDy;
                }
        	}
        }else {
        	sOrgDys = QueryServiceHelper.query("bcm_entitymembertree", "id",
                    new QFilter[] { new QFilter("id", "in", idls) });
        }

        DynamicObjectCollection allSchemeView = QueryServiceHelper.query("bcm_entitymembertree", "id",
                new QFilter[] { new QFilter("cslscheme", "=", schemeId_view) });
        Set<String> effectiveYPOSets = new HashSet<>(10); // 期间对key|组织id
        List<Long> effIds = new ArrayList<>(16);
        DynamicObjectCollection finalSOrgDys = sOrgDys;
        // Per year/period: new-model permission filter, merge-structure filter, then "fyKey|orgId"
        // entries in effectiveYPOSets; single-member selections are added unless already present.
        fyPeriodPairs.forEach(p -> {

            DynamicObjectCollection temOrgs = new DynamicObjectCollection();
            temOrgs.addAll(finalSOrgDys);
            // 权限
			DynamicObject sceneCur = getCurrentScene();
            if(!modelManager && needCheckOrgPerm && isEntityNewPermVersion){
            	PermPackageList orgPermByVersion = permService.getOrgPermByVersion(sceneCur.getLong("id"), p.getFy().getLong("id"),
            			p.getPeriod().getLong("id"));
            	temOrgs.removeIf(d -> 
            		orgPermByVersion.getPermEnum(d.getLong("id")) == null 
    				|| orgPermByVersion.getPermEnum(d.getLong("id")) == PermEnum.NOPERM
    				);
            }
            DynamicObjectCollection orgTree = new DynamicObjectCollection();
            orgTree.addAll(temOrgs);

            Set<Long> orgId = new HashSet<>();
            if (isFilterEfftiveOrg()) {
                FilterOrgStructParam param = new FilterOrgStructParam(getModelId(), sceneCur.getLong("id"), p.getFy().getString("number"),
                        p.getPeriod().getLong("id"));
                EntityVersioningUtil.filterOrgsByMergeStruct(param, allSchemeView);
                orgId.addAll(orgTree.stream().map(o -> o.getLong("id")).collect(Collectors.toSet()));
                Set<Long> effOrgIds = allSchemeView.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
                orgId.retainAll(effOrgIds);
            }
            orgTree.forEach(org -> {
            	if(isFilterEfftiveOrg() && !orgId.contains(org.getLong("id"))) {
            		return;
            	}
                effIds.add(org.getLong("id"));
                effectiveYPOSets.add(p.getKey() + "|" + org.getString("id"));
            });

            Set<Long> orgIds1 = orgTree.stream().filter(f -> orgId.contains(f.getLong("id"))).map(org -> org.getLong("id")).collect(Collectors.toSet());
			if (!isFilterEfftiveOrg()) {
				orgIds1 = orgTree.stream().map(org -> org.getLong("id")).collect(Collectors.toSet());
			}
			for (Long id : idOnly) {
				if (!orgIds1.contains(id)) {
					effIds.add(id);
					effectiveYPOSets.add(p.getKey() + "|" + id);
				}
			}
        });

        // 将有效组织转换为溯源组织信息
        OrgInfo orgInfo = transStorageOrg(effIds, effectiveYPOSets);
        // Work papers use the selected organisations directly; others use the storage
        // organisations found by transStorageOrg.
        if(ExportPageSourceEnum.WORKPAPER.getIndex()==getPageSourceEnum().getIndex()) {
        	sOrgDys = QueryServiceHelper.query("bcm_entitymembertree", "id,number,copyfrom.id",
                    new QFilter[] { new QFilter("id", "in", idls) });
        }else {
			sOrgDys = orgInfo.sOrgDys;
        }
        List<Long> ids = sOrgDys.stream().map(m -> m.getLong("id")).collect(Collectors.toList());
        List<String> orgIds = sOrgDys.stream().map(m -> m.getString("id")).collect(Collectors.toList());
        Map<String, Long> orgNum2Ids = sOrgDys.stream()
                .collect(Collectors.toMap(k -> k.getString("number"), v -> v.getLong("id"), (o1, o2) -> o1));
        if (!isJQExport()) {
        	// With a scheme, organisation ids are reordered by the scheme's member sort order;
        	// organisations not found by number are dropped from orgIds.
        	if (schemeId_view != 0) {
        		List<String> seqIds = new ArrayList<>(ids.size());
        		List<String> seqNums = DimMemberSortUtil.getMemberIds(getModelId(), DimTypesEnum.ENTITY.getNumber(), schemeId_view, effIds);
        		for (String orgNum : seqNums) {
        			if (orgNum2Ids.containsKey(orgNum)) {
        				seqIds.add(String.valueOf(orgNum2Ids.get(orgNum)));
        			}
        		}
				orgIds = seqIds;
        	}
        }
        // JQ export trims ids and orgIds in place.
        JQExport(ids, orgIds, idls);
        Map<Object, DynamicObject> id2Dys = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree",
                "id,number,orgcode,name,isleaf,currency.number,simplename,cslscheme.id",
                new QFilter[]{new QFilter("id", "in", ids)});
        Map<Long, DynamicObject> id2OrgDys = new LinkedHashMap<>(orgDoc.size());
        for (Map.Entry<Object, DynamicObject> entry : id2Dys.entrySet()) {
            id2OrgDys.put((Long) entry.getKey(), entry.getValue());
        }
        boolean isWorkPaper = ExportPageSourceEnum.WORKPAPER.getIndex() == getPageSourceEnum().getIndex();
        Map<String, DynamicObject> removeReports = new HashMap<>(16);
        Map<String, DynamicObject> exitReports = new HashMap<>(16);
        // Reports in the chosen statuses become weavings; reports in other statuses are only
        // removed from the uncompiled keys, so they are not exported.
        if (!isWorkPaper) {
            QFilter exitFilter = getReportQFilter(false, id2OrgDys.keySet());
            List<DynamicObject> exitReportls = getAllExitReport(exitFilter);
            QFilter otherExitFilter = getReportQFilter(true, id2OrgDys.keySet());
            List<DynamicObject> otherExitReports = getAllExitReport(otherExitFilter);
            exitReports = getExitReportMap(id2OrgDys, exitReportls, orgInfo);
            Map<String, DynamicObject> otherStatusReports = getExitReportMap(id2OrgDys, otherExitReports, orgInfo);
            removeReports.putAll(exitReports);
            removeReports.putAll(otherStatusReports);
        }
        // 获取所有模板
        Map<Object, DynamicObject> allTemps = getAllTemplate();
        // 获取不存在的报表key
        List<String> notExitReports = getNotExitReportKey(removeReports, allTemps, fyPeriodPairs, orgIds);
        // 根据数据库数据封装导出信息
        List<ReportExportInfo> reportExportInfos = classifySheet2JsonObject(fyPeriodPairs, notExitReports, exitReports,
                id2OrgDys);
        List<ReportExportInfo> effectiveReportExportInfos = new ArrayList<>(10);
        for (ReportExportInfo re : reportExportInfos) {
        	// AEF exports keep only compiled reports.
        	if(fromAEF) {
        		re.setUnweavings(new ArrayList<>());
        	}
            List<String> unweavings = re.getUnweavings();
            List<String> effectiveUnweavings = new ArrayList<>(10);
            unweavings.forEach(unweaving -> {
                // The key without its last part must be an effective "fyKey|orgId"; e.g.
                // "Y1|P1|1001|2002" needs "Y1|P1|1001".
                String effectiveUnweavingString = unweaving.substring(0, unweaving.lastIndexOf("|"));
                if (effectiveYPOSets.contains(effectiveUnweavingString)) {
                    effectiveUnweavings.add(unweaving);
                }
            });
            Map<String, DynamicObject> weavings = re.getWeavings();
            Map<String, DynamicObject> effectiveWeavings = new HashMap<>(16);
            if (weavings != null){
				for (Map.Entry<String, DynamicObject> weaving : weavings.entrySet()) {
					String effectiveWeavingString = weaving.getKey().substring(0, weaving.getKey().lastIndexOf("|"));
					if (effectiveYPOSets.contains(effectiveWeavingString)) {
						effectiveWeavings.put(weaving.getKey(), weaving.getValue());
					}
				}
            }
            re.setWeavings(effectiveWeavings);
            re.setUnweavings(effectiveUnweavings);
            effectiveReportExportInfos.add(re);
        }
        Set<Long> set = new HashSet<>();
        allTemps.keySet().forEach(k -> set.add(Long.valueOf(String.valueOf(k))));
        // Work papers skip the allocation check, so an empty map is enough.
        Map<Long, Set<Long>> allocaMap = isWorkPaper ? new HashMap<>(16) : getAllTemplateIdByModelAndOrg(getModelId(), set);
        TempReportInfo tempReportInfo =  new TempReportInfo(effectiveReportExportInfos, allocaMap, allTemps, id2OrgDys, orgIds,
                getPageSourceEnum());
        tempReportInfo.setOrgInfo(orgInfo);
        return tempReportInfo;
	}
	
	
	/**
	 * The view scene if set, otherwise scene.
	 */
	private DynamicObject getCurrentScene() {
		DynamicObject sceneCur = scene_view;
		if (sceneCur == null) {
			sceneCur = scene;
		}
		return sceneCur;
	}

	public List<ReportExportInfo.FilterDomainAnalyier> getFilterAnalyier() {
		// Builds filter combinations per selected template from filterdimdata, a JSON array of
		// dimensions with members. Each member gets its dimension under "dim", and the Cartesian
		// product gives one combination per sheet, e.g. 2 and 3 members make 6 sheets. The loop
		// stops at the first row whose entity has no such property.
		List<ReportExportInfo.FilterDomainAnalyier> filterAnalyiers = new ArrayList<>(16);
		for(DynamicObject temp : tempDoc) {
			if (!temp.getDataEntityType().getProperties().containsKey("filterdimdata")) {
				break;
			}
			String filterDimData = temp.getString("filterdimdata");
			if(!StringUtils.isEmpty(filterDimData)) {
				List<List<JSONObject>> result = new LinkedList<>();
				JSONArray dims = (JSONArray) JSONObject.parse(filterDimData);
				if(dims != null) {
					List<List<JSONObject>>  dims_Membs = new ArrayList<>(16);
					for(Object dim : dims) {
						JSONObject dimObj = (JSONObject)dim;
						JSONArray membs = dimObj.getJSONArray("members");
						if(membs!=null) {
							List<JSONObject> membls =  membs.toJavaList(JSONObject.class);
							// 增加对应的维度信息
							for(JSONObject membl:membls) {
								membl.put("dim", dimObj);
							}
							dims_Membs.add(membls);
						}
					}
					CartesianUtil.descarteObjs(dims_Membs,result,0,new ArrayList<JSONObject>(16));
				}
				filterAnalyiers.add(new ReportExportInfo.FilterDomainAnalyier(temp.getLong("report_number.id"),temp.getString("report_number.number"),result));
			}
		}
		return filterAnalyiers;
	}
	
	/** 获取上下文页面的过滤维度*/
	public List<ReportExportInfo.FilterDomainAnalyier> getPageFilterAnalyier() {
		// Same as getFilterAnalyier, reading filtercommdimdata for the page-context dimensions.
		List<ReportExportInfo.FilterDomainAnalyier> filterAnalyiers = new ArrayList<>(16);
		for(DynamicObject temp : tempDoc) {
			if(!temp.getDataEntityType().getProperties().containsKey("filtercommdimdata")) {
				break;
			}
			String filterDimData = temp.getString("filtercommdimdata");
			if(!StringUtils.isEmpty(filterDimData)) {
				List<List<JSONObject>> result = new LinkedList<>();
				JSONArray dims = (JSONArray) JSONObject.parse(filterDimData);
				if(dims != null) {
					List<List<JSONObject>>  dims_Membs = new ArrayList<>(16);
					for(Object dim : dims) {
						JSONObject dimObj = (JSONObject)dim;
						JSONArray membs = dimObj.getJSONArray("members");
						if(membs!=null) {
							List<JSONObject> membls =  membs.toJavaList(JSONObject.class);
							// 增加对应的维度信息
							for(JSONObject membl:membls) {
								membl.put("dim", dimObj);
							}
							dims_Membs.add(membls);
						}
					}
					CartesianUtil.descarteObjs(dims_Membs,result,0,new ArrayList<JSONObject>(16));
				}
				filterAnalyiers.add(new ReportExportInfo.FilterDomainAnalyier(temp.getLong("report_number.id"),temp.getString("report_number.number"),result));
			}
		}
		return filterAnalyiers;
	}
	
	/**
	 * JQ export only: keeps organisations that are mapping targets of the scheme and, unless from
	 * a regular report, assigned to it; dropped names go to noEffectiveOrg. It then drops
	 * unExportOrgs and, when mcStatus is set, organisations whose status matches none of the
	 * chosen codes, using the first year/period for the status.
	 */
	public void JQExport(List<Long> ids,List<String> orgIds,List<Long> idls) {
		if(isJQExport) {
			log.info("JQExport start ids: "+ids);
			List<Long> mapOrgIds = new ArrayList<Long>(16);
			//检查映射
			QueryServiceHelper.query("bcm_issinglemap", "targmembid", new QFilter[] {new QFilter("schemeid", "=", this.isSchemeId)})
				.forEach(dyn->{
					mapOrgIds.add(dyn.getLong("targmembid"));
				});
			
			/** 方案应用的对象 */
			DynamicObjectCollection assignOrgs = QueryServiceHelper.query("bcm_isschemeassignentity", 										
					"entity.id,entity.number,range,applytype",
					new QFilter[] { new QFilter("model", "=", this.modelId),
							new QFilter("scheme", "=", this.isSchemeId) },"scheme, applytype desc");
			
			Set<Long >assignIds = new HashSet<>(10);
			//近些方案应用的对象
			for (DynamicObject dyn : assignOrgs) {
				String applytype = dyn.getString("applytype");
				new MembRangeItem("bcm_entitymembertree", dyn.getLong("entity.id"),
						dyn.getString("entity.number"), dyn.getInt("range"), false, this.modelId)
						.matchItems(item -> {
							Long orgId = LongUtil.toLong(item.id);
							Set<Long> orgIdSet = new HashSet<>(16);
							orgIdSet.add(orgId);
							orgIdSet = getBaseIdSet(orgIdSet);
							if ("0".equals(applytype)) {
								assignIds.removeAll(orgIdSet);
							} else {
								assignIds.addAll(orgIdSet);
							}

						});

			}
			Set<Long> noEffOrgIds = new HashSet<Long>(10);
			// 取出所有参与关联方抵消的组织base
			List<Long> newMapOrgIds = getBaseIdList(mapOrgIds);
			// 取所有被选择的leaf组织base
			List<Long> newIdls = getBaseIdList(idls);

			Iterator<Long> it = newIdls.iterator();
			while (it.hasNext()) {
				Long id = it.next();
				if (isFromRegularReport()) {
					if (!newMapOrgIds.contains(id)) {
						it.remove();
						noEffOrgIds.add(id);
					}
				} else {
					if (!assignIds.contains(id) || !newMapOrgIds.contains(id)) {
						it.remove();
						noEffOrgIds.add(id);
					}
				}

			}
			if (!noEffOrgIds.isEmpty()) {
				DynamicObjectCollection noEffOrgs = QueryServiceHelper.query("bcm_entitymembertree",
						"id,name", new QFilter[] { new QFilter("id", "in", noEffOrgIds) });
				noEffOrgs.forEach(dyn -> {
					noEffectiveOrg.add(dyn.getString("name"));

				});
			}

			if(isFromRegularReport()) {
				orgIds.removeIf(id-> {
					return !newMapOrgIds.contains(Long.parseLong(id)) ;
				});
				ids.removeIf(id->{
					return !newMapOrgIds.contains(id);
				});
			}else {
				orgIds.removeIf(id-> {
					return !assignIds.contains(Long.parseLong(id)) || !newMapOrgIds.contains(Long.parseLong(id)) ;
				});
				ids.removeIf(id->{
					return !assignIds.contains(id) || !newMapOrgIds.contains(id);
				});
			}
			log.info("JQExport afterRemoveAssign ids: "+ids);
			if(unExportOrgs!=null && !unExportOrgs.isEmpty()) {
				orgIds.removeIf(id-> {
					return unExportOrgs.contains(Long.parseLong(id));
				});
				ids.removeIf(id->{
					return unExportOrgs.contains(id);
				});
			}
			log.info("JQExport afterUnExportOrg ids: "+ids);
			//组织状态
			if(mcStatus!=null && !mcStatus.isEmpty()) {//如果过滤组织状态
				FYPeriodPair pair = this.fyPeriodPairs.get(0);
				Map<Long, McStatus> orgStatus = McStatus.batchGetMcStatus(this.modelId, ids, this.scene_view.getLong("id"), pair.getFy().getLong("id"), pair.getPeriod().getLong("id"));
				Map<String,String> statusLog = new HashMap<>(16);
				orgStatus.forEach((k,v)-> {
					statusLog.put(String.valueOf(k), v.toString());
					// Returning keeps the organisation; only organisations matching no chosen
					// status reach the removal.
					if(mcStatus.contains("B") && v.getFlow().isNeeded()) {
						return ;
					}
					if(mcStatus.contains("C") && v.getFlow().isSubmit()) {
						return ;
					}
					if(mcStatus.contains("D") && v.getArchive().isArchive()) {
						return ;
					}
					ids.remove(k);
					orgIds.remove(String.valueOf(k));
				});
				log.info("JQExport orgStatus: "+JSONObject.toJSONString(statusLog)+":modelId:"+this.modelId+":ids:"+ids+":scene_view:"+this.scene_view.getLong("id")+":getFy:"+pair.getFy().getLong("id")+":getPeriod:"+pair.getPeriod().getLong("id"));
			log.info("JQExport afterMcStatus ids: "+ids);
			}
		}
	}

	/**
	 * Maps each id to its base tree node id, keeping order.
	 */
	public List<Long> getBaseIdList(List<Long> mapOrgIds) {
		String modelCube = MemberReader.findModelNumberById(getModelId());
		List<Long> newList = new ArrayList<Long>(10);
		if (mapOrgIds.isEmpty()) {
			return newList;
		}
		for (Long id : mapOrgIds) {
			newList.add(
					MemberReader.findEntityMemberById(modelCube, id).getBaseTreeNode().getId());
		}
		return newList;
	}

	/**
	 * Maps ids to base node ids, skipping ids whose node id is -1.
	 */
	private Set<Long> getBaseIdSet(Set<Long> selectOrgs) {
		String modelCube = MemberReader.findModelNumberById(getModelId());
		Set<Long> newSet = new HashSet<Long>(10);
		if (selectOrgs.isEmpty())
			return newSet;
		for (Long id : selectOrgs) {
			IDNumberTreeNode entityMemberById = MemberReader.findEntityMemberById(modelCube, id);
			if (entityMemberById.getId() != -1) {
				newSet.add(entityMemberById.getBaseTreeNode().getId());

			}
		}
		return newSet;
	}
	
	/**
	 * 获取填报组织属性的组织
	 */
	private OrgInfo transStorageOrg(List<Long> idls,Set<String> effectiveYPOSets) {
		// Builds the storage mapping. For work papers each id maps to itself. Otherwise
		// storageIds2sID maps source id (copyfrom id, or the own id when it is 0 or missing) to
		// id, and effectiveYPOSets get the organisation id replaced by its copyfrom id. The
		// returned organisations share those numbers, have storage type other than "3", belong to
		// this model, and are non-leaf when the process is DIF.
		DynamicObjectCollection memID2Dys = QueryServiceHelper.query("bcm_entitymembertree", "id,number,copyfrom.id", new QFilter[] {
				new QFilter("id", "in", idls)
		});
		Map<String, String> sourceID2storageIds = memID2Dys.stream().collect(Collectors.toMap(k->k.getString("id"), v->v.getString("copyfrom.id")));
		Map<Long, Long> storageIds2sID = memID2Dys.stream().collect(Collectors.toMap(k->{
			if(k.get("copyfrom.id") ==null || k.getLong("copyfrom.id")==0l) {
				return k.getLong("id");
			}
			return k.getLong("copyfrom.id");
		}, v->v.getLong("id"),(k1,k2)->k1));
		if(ExportPageSourceEnum.WORKPAPER.getIndex()==getPageSourceEnum().getIndex()) {
			Map<Long, Long> wpstorageIds2sID = memID2Dys.stream().collect(Collectors.toMap(k->k.getLong("id"), v->v.getLong("id"),(k1,k2)->k1));
			return new OrgInfo(wpstorageIds2sID, memID2Dys);
		}
		Set<String> newEffectiveYPOSets = new HashSet<>(16);
		for(String effectiveYPO : effectiveYPOSets) {
			String key = effectiveYPO.split("\\|")[2];
			//替换同步组织的组织id，为真实id
			if(sourceID2storageIds.containsKey(key) && !"0".equals(sourceID2storageIds.get(key))) {
				effectiveYPO = effectiveYPO.replace(key, sourceID2storageIds.get(key));
			}
			newEffectiveYPOSets.add(effectiveYPO);
		}
		effectiveYPOSets.clear();
		effectiveYPOSets.addAll(newEffectiveYPOSets);
		
		List<String> number = memID2Dys.stream().map(m->m.getString("number")).collect(Collectors.toList());
		QFilter numFilter = new QFilter("number", "in", number);
		QFilter sTypeF = new QFilter("storagetype", "!=", "3");
		if(process.getString("number").equals("DIF")) {
			sTypeF.and(new QFilter("isleaf", "=", "0"));
		}
		QFilter modelFilter = new QFilter("model", "=", this.modelId);
		DynamicObjectCollection sOrgDys = QueryServiceHelper.query("bcm_entitymembertree", "id,copyfrom.id,number", new QFilter[] {numFilter, sTypeF,modelFilter});
		return new OrgInfo(storageIds2sID, sOrgDys);
	}
	
	/**
	 * 从生成好的报表中获取这一组的报表key，EC、DC币种按组织换算出的币种匹配
	 */
	public Map<String,DynamicObject> getExitReportMap(Map<Long, DynamicObject> id2OrgDys,List<DynamicObject> exitReports,OrgInfo orgInfo) {
		// Keys existing reports as "fyNumber|periodNumber|entityId|templateId", keeping those in
		// the selected currency; for EC and DC the organisation's converted currency is used,
		// which must already be in cyNumber2Dy.
		Map<String,DynamicObject> key2Reports = new HashMap<String,DynamicObject>(16);
		String cyNumberStr = this.cyObj_view.getString("number");
		long currencyId = this.cyObj_view.getLong("id");
		for(DynamicObject exitReport : exitReports) {
			if("EC".equals(cyNumberStr) || "DC".equals(cyNumberStr)) {
				String cynumber = TransMemberUtil.transOrgAndCurbyOrgId(this.modelId,
						orgInfo.storageIds2sID.get(exitReport.getLong("entity.id")), this.process.getString("number"), this.cyObj_view.getString("number"), 0L, 0L).p2;
				long cyId = this.cyNumber2Dy.get(cynumber).getLong("id");
				if(exitReport.getLong("currency.id")==cyId) {
					String key = exitReport.getString("fyear.number")+"|"+exitReport.getString("period.number")+"|"+exitReport.getString("entity.id")+"|"+exitReport.getString("template.id");
					key2Reports.put(key, exitReport);
				}
			}else {
				if(exitReport.getLong("currency.id")==currencyId) {//币种
					String key = exitReport.getString("fyear.number")+"|"+exitReport.getString("period.number")+"|"+exitReport.getString("entity.id")+"|"+exitReport.getString("template.id");
					key2Reports.put(key, exitReport);
				}
			}
		}
		return key2Reports;
	}
	
	/**
	 * Every year/period × organisation × template key for which a versioned template exists, using
	 * the versioned id, without duplicates; e.g. 2 pairs, 3 organisations and 4 templates give at
	 * most 24 keys.
	 */
	public List<String> getAllReportKey(Map<Object,DynamicObject> temps,List<FYPeriodPair> fyPeriodPairs,List<String> orgIds) {
		List<String> keys = new ArrayList<String>(16);
		for(FYPeriodPair pair : fyPeriodPairs) {
			for(String orgId : orgIds) {
				for(Object o : temps.keySet()) {
					if(this.srcTmp2RightId.get(pair.getKey(), o)!=null) {
						String key = pair.getKey()+"|"+orgId+"|"+this.srcTmp2RightId.get(pair.getKey(), o);
						if(!keys.contains(key)) {
							keys.add(key);
						}
					}
				}
			}
		}
		return keys;
	}

	public List<String> getNotExitReportKey(Map<String,DynamicObject> exitReports, Map<Object, DynamicObject> temps, List<FYPeriodPair> fyPeriodPairs, List<String> orgIds) {
		List<String> allKeys = this.getAllReportKey(temps, fyPeriodPairs, orgIds);
		allKeys.removeAll(exitReports.keySet());
		return allKeys;
	}
	
	/**
	 * 获取所选模板及其同组的模板
	 */
	public  Map<Object,DynamicObject> getAllTemplate(){
		// Selected templates plus, outside work papers, every template of their groups, keyed by
		// id.
		Long[] tempIds = DynamicObjectCollectionUtil.getFieldPKArray(this.tempDoc, "report_number");
		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity", "id,group", new QFilter[] {new QFilter("id","in" ,tempIds)});
		Set<Long> groupids = doc.stream().map(d->d.getLong("group")).collect(Collectors.toSet());
		QFilter allFilter = new QFilter("id","in" ,tempIds);
		if( ExportPageSourceEnum.WORKPAPER.getIndex()!=getPageSourceEnum().getIndex()) {
			QFilter groupFilter = new QFilter("group","in" ,groupids);
			allFilter.or(groupFilter);
		}
		DynamicObjectCollection dys = QueryServiceHelper.query("bcm_templateentity","id,number,name,templatecatalog.name,versionnumber,usage,templatetype,sequence,effectivedate,status,issavebydim", new QFilter[] {allFilter});
		if(dys==null || dys.isEmpty()) {
			return new HashMap<Object, DynamicObject>();
		}
		return Lists.newArrayList(dys).stream().collect(Collectors.toMap(k->k.get("id"), v->v));
	}

    /**
     * 按导出文件拆分方式将报表分组为导出信息
     */
    public List<ReportExportInfo> classifySheet2JsonObject(List<FYPeriodPair> fyPeriodPairs, List<String> notExitReports, Map<String, DynamicObject> exitReports, Map<Long, DynamicObject> id2OrgDys) {

        // Groups report keys into export infos by excelfiletype. Type "0": one per year/period and
        // organisation. Type "1": one per year/period and template. Others: one per organisation
        // and template across all periods. Unweaving keys are included only when unweave is on.
        // Groups with both kinds share one info; groups with only compiled reports get an empty
        // unweaving list.
        List<ReportExportInfo> reInfos = new ArrayList<>(10);
        List<ReportExportInfo.FilterDomainAnalyier> filterAnalyiers = getFilterAnalyier();
        List<ReportExportInfo.FilterDomainAnalyier> pageFilterAnalyiers = getPageFilterAnalyier();
        // 按年期间和组织分组
        if ("0".equals(excelfiletype)) {
            for (FYPeriodPair fyPeriodPair : fyPeriodPairs) {
                for (Long aLong : id2OrgDys.keySet()) {
                    Map<String, DynamicObject> map = new IdentityHashMap<>(exitReports.size());
                    for (Map.Entry<String, DynamicObject> entry : exitReports.entrySet()) {
                        String[] strs = entry.getKey().split("\\|");
                        if ((strs[0] + "|" + strs[1] + "|" + strs[2]).equals(fyPeriodPair.getKey() + "|" + aLong)) {
                            map.put(entry.getKey(), entry.getValue());
                        }
                    }
                    List<String> notExitReportKeys = new ArrayList<>(notExitReports.size());
                    // 选中未编报生成模板时，模板也要导出
                    if (isUnweave()) {
                        for (String key : notExitReports) {
                            String[] strs = key.split("\\|");
                            if ((strs[0] + "|" + strs[1] + "|" + strs[2]).equals(fyPeriodPair.getKey() + "|" + aLong)) {
                                notExitReportKeys.add(key);
                            }
                        }
                    }
                    ReportExportInfo exportInfo = new ReportExportInfo(notExitReportKeys, map, filterAnalyiers);
                    exportInfo.setPageFilterAnalyiers(pageFilterAnalyiers);
                    reInfos.add(exportInfo);
                }
            }
        } else if ("1".equals(excelfiletype)) {
            // 每个模板作为一个excel
            Set<String> exitReportIds = Sets.newHashSetWithExpectedSize(exitReports.size());
            for (Map.Entry<String, DynamicObject> entry : exitReports.entrySet()) {
                String[] strs = entry.getKey().split("\\|");
                exitReportIds.add(strs[3]);
            }
            Set<String> notExitReportIds = Sets.newHashSetWithExpectedSize(notExitReports.size());
            // 选中未编报生成模板时，模板也要导出
            if (isUnweave()) {
                for (String key : notExitReports) {
                    String[] strs = key.split("\\|");
                    notExitReportIds.add(strs[3]);
                }
            }
            for (FYPeriodPair fyPeriodPair : fyPeriodPairs) {
                // 已编报exit属于这个时间点的数据
                Map<String, Map<String, DynamicObject>> maps = new HashMap<>(exitReportIds.size());
                for (String reportId : exitReportIds) {
                    Map<String, DynamicObject> map = new HashMap<>(exitReports.size());
                    for (Map.Entry<String, DynamicObject> entry : exitReports.entrySet()) {
                        String[] strs = entry.getKey().split("\\|");
                        if ((strs[0] + "|" + strs[1] + "|" + strs[3]).equals(fyPeriodPair.getKey() + "|" + reportId)) {
                            map.put(entry.getKey(), entry.getValue());
                        }
                    }
                    maps.put(fyPeriodPair.getKey() + "|" + reportId, map);
                }
                Map<String, List<String>> listmaps = new HashMap<>(notExitReportIds.size());
                // 未编报exit属于这个时间点的数据
                for (String tempId : notExitReportIds) {
                    List<String> notExitReportKeys = new ArrayList<>(notExitReports.size());
                    for (String key : notExitReports) {
                        String[] strs = key.split("\\|");
                        if ((strs[0] + "|" + strs[1] + "|" + strs[3]).equals(fyPeriodPair.getKey() + "|" + tempId)) {
                            notExitReportKeys.add(key);
                        }
                    }
                    listmaps.put(fyPeriodPair.getKey() + "|" + tempId, notExitReportKeys);
                }
                for (Map.Entry<String, List<String>> entry : listmaps.entrySet()) {
                    ReportExportInfo exportInfo = new ReportExportInfo(entry.getValue(), maps.get(entry.getKey()), filterAnalyiers);
                    exportInfo.setPageFilterAnalyiers(pageFilterAnalyiers);
                    maps.remove(entry.getKey());
                    reInfos.add(exportInfo);
                }
                for (Map.Entry<String, Map<String, DynamicObject>> mapEntry : maps.entrySet()) {
                    ReportExportInfo exportInfo = new ReportExportInfo(Lists.newArrayList(), mapEntry.getValue(), filterAnalyiers);
                    exportInfo.setPageFilterAnalyiers(pageFilterAnalyiers);
                    reInfos.add(exportInfo);
                }
            }
        } else {
            // 按组织和模板分组
            Set<String> exitReportIds = Sets.newHashSetWithExpectedSize(exitReports.size());
            for (Map.Entry<String, DynamicObject> entry : exitReports.entrySet()) {
                String[] strs = entry.getKey().split("\\|");
                exitReportIds.add(strs[3]);
            }
            Set<String> notExitReportIds = Sets.newHashSetWithExpectedSize(notExitReports.size());
            for (String key : notExitReports) {
                String[] strs = key.split("\\|");
                notExitReportIds.add(strs[3]);
            }
            for (Long aLong : id2OrgDys.keySet()) {
                // 已编报exit属于该组织的数据
                Map<String, Map<String, DynamicObject>> maps = new HashMap<>(exitReportIds.size());
                for (String reportId : exitReportIds) {
                    Map<String, DynamicObject> map = new HashMap<>(exitReports.size());
                    for (Map.Entry<String, DynamicObject> entry : exitReports.entrySet()) {
                        String[] strs = entry.getKey().split("\\|");
                        if ((strs[2] + "|" + strs[3]).equals(aLong + "|" + reportId)) {
                            map.put(entry.getKey(), entry.getValue());
                        }
                    }
                    maps.put(aLong + "|" + reportId, map);
                }
                Map<String, List<String>> listmaps = new HashMap<>(notExitReportIds.size());
                // 未编报exit属于该组织的数据
                if (isUnweave()) {
                    for (String notExitReportId : notExitReportIds) {
                        List<String> notExitReportKeys = new ArrayList<>(notExitReports.size());
                        for (String key : notExitReports) {
                            String[] strs = key.split("\\|");
                            if ((strs[2] + "|" + strs[3]).equals(aLong + "|" + notExitReportId)) {
                                notExitReportKeys.add(key);
                            }
                        }
                        listmaps.put(aLong + "|" + notExitReportId, notExitReportKeys);
                    }
                }
                for (Map.Entry<String, List<String>> entry : listmaps.entrySet()) {
                    ReportExportInfo exportInfo = new ReportExportInfo(entry.getValue(), maps.get(entry.getKey()), filterAnalyiers);
                    exportInfo.setPageFilterAnalyiers(pageFilterAnalyiers);
                    maps.remove(entry.getKey());
                    reInfos.add(exportInfo);
                }
                for (Map.Entry<String, Map<String, DynamicObject>> mapEntry : maps.entrySet()) {
                    ReportExportInfo exportInfo = new ReportExportInfo(Lists.newArrayList(), mapEntry.getValue(), filterAnalyiers);
                    exportInfo.setPageFilterAnalyiers(pageFilterAnalyiers);
                    reInfos.add(exportInfo);
                }
            }
        }
        return reInfos;
    }

    public static Map<Long, Set<Long>> getAllTemplateIdByModelAndOrg(long modelId, Set<Long> tplIdset) {
        return TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(modelId, tplIdset);
    }

    /**
     * 得到已编报的报表
     *
     * @param filter 编报报表的过滤器参数
     */
    public List<DynamicObject> getAllExitReport(QFilter filter) {
        // Existing reports matching filter, with the fields the export keys need.
        DynamicObjectCollection map = QueryServiceHelper.query("bcm_reportentity",
                "id,template.id,template.number,template.name,template.templatecatalog.name,reportstatus,reporttype,entity.id,entity.number,scene.id,scene.number,fyear.id,fyear.number,period.id,period.number,currency.id,currency.number",
                new QFilter[]{filter});
        return Lists.newArrayList(map);
    }

    /**
     * 返回report的filter
     *
     * @param onlyUnweave 是否只查询未编报的报表
     */
    public QFilter getReportQFilter(boolean onlyUnweave, Set<Long> orgIds) {
        // Filter for reports of this model, scene, organisations, report type (CSTE or NORMAL by
        // isCsl, or blank) and templates in the selected templates' groups; onlyUnweave switches
        // to statuses not in reportStatus. Years and periods compare as number strings: start
        // Y1/P10 and end Y2/P03 gives (Y1 and period >= P10) or (between the years) or (Y2 and
        // period <= P03); one year needs both bounds.
        DynamicObjectCollection tempDyDoc = new DynamicObjectCollection();
        for (DynamicObject dy : tempDoc) {
            tempDyDoc.add(dy.getDynamicObject("report_number"));
        }
        Long[] tempIds = DynamicObjectCollectionUtil.getPKArray(tempDyDoc);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity", "id,group", new QFilter[]{new QFilter("id", "in", tempIds)});
        Set<Object> groupIds = DynamicObjectCollectionUtil.getFieldSet(doc, "group");
        QFilter filter = new QFilter("model", "=", getModelId());
        filter.and(new QFilter("scene.id", "=", scene_view != null ? scene_view.getLong("id") : 0L));
        filter.and(new QFilter("entity.id", "in", orgIds));
        filter.and(new QFilter("reporttype", "in", new String[]{isCsl ? ReportType.CSTE.index : ReportType.NORMAL.index, " "}));
        filter.and(new QFilter("template.group", "in", groupIds));
        filter.and(new QFilter("reportstatus", onlyUnweave ? "not in" : "in", reportStatus));
        QFilter filter11 = new QFilter("fyear.number", "=", startYear.getString("number"))
                .and(new QFilter("period.number", ">=", startPeriod.getString("number")));
        QFilter filter21 = new QFilter("fyear.number", ">", startYear.getString("number"))
                .and(new QFilter("fyear.number", "<", endYear.getString("number")));
        QFilter filter31 = new QFilter("fyear.number", "=", endYear.getString("number"))
                .and(new QFilter("period.number", "<=", endPeriod.getString("number")));
        if (startYear.equals(endYear)) {
            filter.and(filter11.and(filter31));
        } else {
            filter.and(filter11.or(filter21).or(filter31));
        }
        return filter;
    }

    public Long schemeId = 0L;

    public ExportPageSourceEnum pageSourceEnum;

    public Long getSchemeId() {
        return schemeId;
    }

    @SdkDeprecated
    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public ExportPageSourceEnum getPageSourceEnum() {
        // Defaults to DEFAULT the first time it is read.
        if (pageSourceEnum == null) {
            pageSourceEnum = ExportPageSourceEnum.DEFAULT;
        }
        return pageSourceEnum;
    }

    @SdkDeprecated
    public void setPageSourceEnum(ExportPageSourceEnum pageSourceEnum) {
        this.pageSourceEnum = pageSourceEnum;
    }

    @SdkDeprecated
    public void setrNumbers(List<String> rNumbers) {
        this.rNumbers = rNumbers;
    }

    public List<String> getrNumbers() {
        return rNumbers;
    }

    public AtomicInteger getCompleteSheet() {
        return completeSheet;
    }

    public static WatchLogger getLog() {
        return log;
    }

    public DynamicObject getAudittrial() {
        return audittrial;
    }

    @SdkDeprecated
    public void setAudittrial(DynamicObject audittrial) {
        this.audittrial = audittrial;
    }

    public DynamicObject getProcess() {
        return process;
    }

    @SdkDeprecated
    public void setProcess(DynamicObject process) {
        this.process = process;
    }

    public DynamicObject getScene() {
        return scene;
    }

    @SdkDeprecated
    public void setScene(DynamicObject scene) {
        this.scene = scene;
    }

    public DynamicObject getScene_view() {
        return scene_view;
    }

    @SdkDeprecated
    public void setScene_view(DynamicObject scene_view) {
        this.scene_view = scene_view;
    }

    public DynamicObject getCslscheme_view() {
        return cslscheme_view;
    }

    @SdkDeprecated
    public void setCslscheme_view(DynamicObject cslscheme_view) {
        this.cslscheme_view = cslscheme_view;
    }

    @SdkDeprecated
    public Map<String, DynamicObject> getCyNumber2Dy() {
        return cyNumber2Dy;
    }

    @SdkDeprecated
    public void setCyNumber2Dy(Map<String, DynamicObject> cyNumber2Dy) {
        this.cyNumber2Dy = cyNumber2Dy;
    }

    public boolean isFloat() {
        return fileContext.isFloat();
    }

    @SdkDeprecated
    public void setFloat(boolean aFloat) {
        fileContext.setFloat(aFloat);
    }

    public boolean isSaveByDim() {
        return fileContext.isSaveByDim();
    }

    @SdkDeprecated
    public void setSaveByDim(boolean saveByDim) {
        fileContext.setSaveByDim(saveByDim);
    }

    @SdkDeprecated
    public void setReport(boolean report) {
        fileContext.setReport(report);
    }

    public String getExcelfiletype() {
        return excelfiletype;
    }

    @SdkDeprecated
    public void setExcelfiletype(String excelfiletype) {
        this.excelfiletype = excelfiletype;
    }

    public boolean isUnweave() {
        return fileContext.unweave;
    }

    @SdkDeprecated
    public void setUnweave(boolean unweave) {
        fileContext.unweave = unweave;
    }

    public List<FYPeriodPair> getFyPeriodPairs() {
        return fyPeriodPairs;
    }

    @SdkDeprecated
    public void setFyPeriodPairs(List<FYPeriodPair> fyPeriodPairs) {
        this.fyPeriodPairs = fyPeriodPairs;
    }

    public Map<String, DynamicObject> getAuditMap() {
        return auditMap;
    }

    @SdkDeprecated
    public void setAuditMap(Map<String, DynamicObject> auditMap) {
        this.auditMap = auditMap;
    }

    public Map<String, DynamicObject> getProcessMap() {
        return processMap;
    }

    @SdkDeprecated
    public void setProcessMap(Map<String, DynamicObject> processMap) {
        this.processMap = processMap;
    }

    public int getViewDataunit() {
        return viewDataunit;
    }

    @SdkDeprecated
    public void setViewDataunit(int viewDataunit) {
        this.viewDataunit = viewDataunit;
    }

    public BigDecimal getDivisor() {
        return divisor;
    }

    public void setDivisor(BigDecimal divisor) {
        this.divisor = divisor;
    }

    public String getScaleStr() {
        return scaleStr;
    }

    @SdkDeprecated
    public void setScaleStr(String scaleStr) {
        this.scaleStr = scaleStr;
    }

    public int getScale() {
        return scale;
    }

    @SdkDeprecated
    public void setScale(int scale) {
        this.scale = scale;
    }

    public HashMap<String, DataTypeAcctCacheInfo> getDataTypeMap() {
        return dataTypeMap;
    }

    public void setDataTypeMap(HashMap<String, DataTypeAcctCacheInfo> dataTypeMap) {
        this.dataTypeMap = dataTypeMap;
    }

    public boolean isCsl() {
        return isCsl;
    }

    @SdkDeprecated
    public void setCsl(boolean csl) {
        isCsl = csl;
    }

    public long getModelId() {
        return modelId;
    }

    @SdkDeprecated
    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public DynamicObject getCyObj_view() {
        return cyObj_view;
    }

    @SdkDeprecated
    public void setCyObj_view(DynamicObject cyObj_view) {
        this.cyObj_view = cyObj_view;
    }

    public String getRptType() {
        return rptType;
    }

    public void setRptType(String rptType) {
        this.rptType = rptType;
    }

    public String getFileruleStr() {
        return fileruleStr;
    }

    @SdkDeprecated
    public void setFileruleStr(String fileruleStr) {
        this.fileruleStr = fileruleStr;
    }

    public String getSheetruleStr() {
        return sheetruleStr;
    }

    @SdkDeprecated
    public void setSheetruleStr(String sheetruleStr) {
        this.sheetruleStr = sheetruleStr;
    }

    public String getFiletxt() {
        return filetxt;
    }

    @SdkDeprecated
    public void setFiletxt(String filetxt) {
        this.filetxt = filetxt;
    }

    public String getSheettxt() {
        return sheettxt;
    }

    @SdkDeprecated
    public void setSheettxt(String sheettxt) {
        this.sheettxt = sheettxt;
    }

    public String getCube() {
        return cube;
    }

    @SdkDeprecated
    public void setCube(String cube) {
        this.cube = cube;
    }

    public void setCompleteSheet(AtomicInteger completeSheet) {
        this.completeSheet = completeSheet;
    }

    /**
     * Sizes progress as export infos times the sheets of the first one, e.g. 4 infos whose first
     * has 3 sheets give 12.
     */
    public ReportMultiExportService(TempReportInfo tempReportInfo) {
        this.tempReportInfo = tempReportInfo;
        int excelSize = this.tempReportInfo.getExportInfos().size();
        int pSheetSize = this.tempReportInfo.getExportInfos().get(0).getWeavingSize() + this.tempReportInfo.getExportInfos().get(0).getUnWeavingSize();
        this.tempReportInfo.setSize(excelSize * pSheetSize);
    }

    public ReportMultiExportService() {
    }

    @SdkDeprecated
    public void setReportStatus(List<String> reportStatus) {
        this.reportStatus = reportStatus;
    }

    public DynamicObject getStartYear() {
        return startYear;
    }

    @SdkDeprecated
    public void setStartYear(DynamicObject startYear) {
        this.startYear = startYear;
    }

    public DynamicObject getEndYear() {
        return endYear;
    }

    @SdkDeprecated
    public void setEndYear(DynamicObject endYear) {
        this.endYear = endYear;
    }

    public DynamicObject getStartPeriod() {
        return startPeriod;
    }

    @SdkDeprecated
    public void setStartPeriod(DynamicObject startPeriod) {
        this.startPeriod = startPeriod;
    }

    public DynamicObject getEndPeriod() {
        return endPeriod;
    }

    @SdkDeprecated
    public void setEndPeriod(DynamicObject endPeriod) {
        this.endPeriod = endPeriod;
    }

    public DynamicObjectCollection getTempDoc() {
        return tempDoc;
    }

    @SdkDeprecated
    public void setTempDoc(DynamicObjectCollection tempDoc) {
        this.tempDoc = tempDoc;
    }

    public DynamicObjectCollection getOrgDoc() {
        return orgDoc;
    }

    @SdkDeprecated
    public void setOrgDoc(DynamicObjectCollection orgDoc) {
        this.orgDoc = orgDoc;
    }

    public List<String> getReportStatus() {
        return reportStatus;
    }

    public TempReportInfo getTempReportInfo() {
        return tempReportInfo;
    }

    public void setTempReportInfo(TempReportInfo tempReportInfo) {
        this.tempReportInfo = tempReportInfo;
    }

    public boolean isJQExport() {
        return isJQExport;
    }

    public void setJQExport(boolean JQExport) {
        isJQExport = JQExport;
    }

    public boolean isExportINI() {
        return isExportINI;
    }

    public void setExportINI(boolean exportINI) {
        isExportINI = exportINI;
    }

    /** The report (or template) being exported on this thread; kept per thread because sheets are built in parallel. */
    public Long getCurrentRptId() {
        return (Long) ThreadCache.get(CURRENTRPTID);
    }

    public void setCurrentRptId(Long currentRptId) {
        ThreadCache.put(CURRENTRPTID, currentRptId);
    }

    /** The data unit (power of ten) of the sheet built on this thread; 0 until one is set. */
    public int getTmpDataunit() {
        Integer unit = ThreadCache.get(TMPDATAUNIT);
        return unit == null ? 0 : unit;
    }

    public void setTmpDataunit(Integer tmpDataunit) {
        ThreadCache.put(TMPDATAUNIT, tmpDataunit);
    }

    public boolean isReport() {
        return fileContext.isReport();
    }

    public void setIsReport(boolean isReport) {
        fileContext.setReport(isReport);
    }

    public ReportExportInfo getCurrentFileInfo() {
        return currentFileInfo;
    }

    public void setCurrentFileInfo(ReportExportInfo currentFileInfo) {
        this.currentFileInfo = currentFileInfo;
    }

    public AtomicReference<String> getCurrentSheetMsg() {
        return currentSheetMsg;
    }

    public String getSourcestyle() {
        return sourcestyle;
    }

    public void setSourcestyle(String sourcestyle) {
        this.sourcestyle = sourcestyle;
    }

    public String getFloatdispay() {
        return floatdispay;
    }

    public void setFloatdispay(String floatdispay) {
        this.floatdispay = floatdispay;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getFiletype() {
        return filetype;
    }

    public void setFiletype(String filetype) {
        this.filetype = filetype;
    }

    public boolean isFormatEnum() {
        return isFormatEnum;
    }

    public void setFormatEnum(boolean formatEnum) {
        isFormatEnum = formatEnum;
    }

    public boolean isConcretecy() {
        return isConcretecy;
    }

    public void setConcretecy(boolean concretecy) {
        isConcretecy = concretecy;
    }

    public boolean isFilterEfftiveOrg() {
        return isFilterEfftiveOrg;
    }

    public void setFilterEfftiveOrg(boolean filterEfftiveOrg) {
        isFilterEfftiveOrg = filterEfftiveOrg;
    }

    public boolean isFromRegularReport() {
        return isFromRegularReport;
    }

    public void setFromRegularReport(boolean fromRegularReport) {
        isFromRegularReport = fromRegularReport;
    }

    public Map<String, Pair<String, String>> getJqSheetMappingMap() {
        return jqSheetMappingMap;
    }

    public void setJqSheetMappingMap(Map<String, Pair<String, String>> jqSheetMappingMap) {
        this.jqSheetMappingMap = jqSheetMappingMap;
    }

    public Map<String, String> getFileNm2UrlMap() {
        return fileNm2UrlMap;
    }

    public void setFileNm2UrlMap(Map<String, String> fileNm2UrlMap) {
        this.fileNm2UrlMap = fileNm2UrlMap;
    }

    public Map<String, String> getFileNm2aefkey() {
        return fileNm2aefkey;
    }

    public String getZipFileName() {
        return zipFileName;
    }

    public void setZipFileName(String zipFileName) {
        this.zipFileName = zipFileName;
    }

    public String getZipCharset() {
        return zipCharset;
    }

    public void setZipCharset(String zipCharset) {
        this.zipCharset = zipCharset;
    }

    public void setMergeINI(boolean mergeINI) {
        isMergeINI = mergeINI;
    }

    public void setExportAttachment(boolean exportAttachment) {
        isExportAttachment = exportAttachment;
    }

    public boolean isExportChkNote() {
        return isExportChkNote;
    }

    public void setExportChkNote(boolean exportChkNote) {
        isExportChkNote = exportChkNote;
    }

    public boolean isExportXml() {
        return isExportXml;
    }

    public void setExportXml(boolean exportXml) {
        isExportXml = exportXml;
    }

    public void setPackDownload(boolean packDownload) {
        isPackDownload = packDownload;
    }

    public void setMcStatus(List<String> mcStatus) {
        this.mcStatus = mcStatus;
    }

    public Long getIsSchemeId() {
        return isSchemeId;
    }

    public void setIsSchemeId(Long isSchemeId) {
        this.isSchemeId = isSchemeId;
    }

    public void setFileAddress(String fileAddress) {
        this.fileAddress = fileAddress;
    }

    public void setWatermark(String watermark) {
        this.watermark = watermark;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public void setDimNum2Items(Map<String, DynamicObject> dimNum2Items) {
        this.dimNum2Items = dimNum2Items;
    }

    public void setDefDimNum2Items(Map<String, DynamicObject> defDimNum2Items) {
        this.defDimNum2Items = defDimNum2Items;
    }

    public void setDefDimNum2ItemsMap(Map<String, List<Map<String, DynamicObject>>> defDimNum2ItemsMap) {
        this.defDimNum2ItemsMap = defDimNum2ItemsMap;
    }

    public Table<String, Long, Long> getSrcTmp2RightId() {
        return srcTmp2RightId;
    }

    public Set<String> getNoEffectiveOrg() {
        return noEffectiveOrg;
    }

    public List<String> getFileList() {
        return fileList;
    }

    public void setUnExportOrgs(List<Long> unExportOrgs) {
        this.unExportOrgs = unExportOrgs;
    }

    public void setFromAEF(boolean fromAEF) {
        this.fromAEF = fromAEF;
    }

    public void setNeedCheckOrgPerm(boolean needCheckOrgPerm) {
        this.needCheckOrgPerm = needCheckOrgPerm;
    }
}
