/*
 * Exports consolidation report sheets to Excel and builds the INI, JSON and ZIP files that go with
 * them. For each sheet, addSheet2JSONWorkBook hands the Base64, gzip-compressed SpreadJS JSON to
 * getXssfWorkbook. That method either reuses an xlsx cached per report id or converts the JSON
 * through the GrapeCity workbook (getGcBookUrl), then reopens the file with POI. It applies sizes,
 * freeze panes, workpaper insertions, floating rows or columns, values and formulas, and writeJson
 * copies the result into the shared output workbook. doExport_Excels runs one
 * ReportExportOneFileTaskService per export info, and doMultiExport_IniFile,
 * doMultiExport_jsonFile and zipFiles produce the side files. The lazily created temp cache and
 * fileUrls are shared by all steps.
 */
package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;
import com.grapecity.documents.excel.SaveFileFormat;
import com.grapecity.documents.excel.Workbook;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ConfigurationUtil;
import kd.fi.bcm.business.chkcheck.model.VTFormula;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.integration.JqChkTypeEnum;
import kd.fi.bcm.common.enums.integration.RpaIniFileEnum;
import kd.fi.bcm.common.metrics.BcmBizMetricsServiceHelper;
import kd.fi.bcm.common.metrics.BcmMetricsEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.intergration.util.TurnSystem26Util;
import kd.fi.bcm.formplugin.intergration.vo.MergeIniFileModel;
import kd.fi.bcm.formplugin.report.export.ExportGCExcelCache;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.FloatAreaInfo;
import kd.fi.bcm.formplugin.report.export.JqExportChkNoteInfo;
import kd.fi.bcm.formplugin.report.export.JqExportHelper;
import kd.fi.bcm.formplugin.report.export.JqExportModel;
import kd.fi.bcm.formplugin.report.export.ReportExportInfo;
import kd.fi.bcm.formplugin.report.export.ReportExportOneFileTaskService;
import kd.fi.bcm.formplugin.report.export.SheetInfo;
import kd.fi.bcm.formplugin.report.export.SpreadJSExportModel;
import kd.fi.bcm.formplugin.report.export.TempReportInfo;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.CTMOTService;
import kd.fi.bcm.formplugin.report.querydata.ReportRowDataQueryParam;
import kd.fi.bcm.formplugin.report.util.ExcutorAdjustHelper;
import kd.fi.bcm.formplugin.report.util.ReportDataSchemeUtil;
import kd.fi.bcm.formplugin.report.util.SXSSFUtil;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.util.POIUtil;
import kd.fi.bcm.formplugin.util.POIUtilNew;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.util.GZIPUtils;
import kd.fi.bcm.spread.util.SpreadUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.formula.FormulaParseException;
import org.apache.poi.ss.usermodel.CellCopyPolicy;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbookType;

/**
 * Extends ReportMultiExportService and overrides the per-sheet workbook build, the file export
 * entry points and zipping. It relies on inherited state such as excelCache, fileContext, scale,
 * divisor, newscaleStr, isFormula, sheetName2Name, fileNm2UrlMap, fileList and timeOut.
 */
public class NewReportMultiExportService extends ReportMultiExportService {

    /**
     * Key names looked up in the spread JSON text. SIZE is the width or height entry of each item
     * in the columns and rows arrays that getGcBookUrl stores on SheetInfo.
     */
    public final static String TAB_STRIP_VISIBLE = "tabStripVisible";
    public final static String SHEETS = "sheets";
    public final static String ROW_FILTER = "rowFilter";
    public final static String VALIDATIONS = "validations";
    public final static String COLUMNS = "columns";
    public final static String ROWS = "rows";
    public final static String PRINT_INFO = "printInfo";
    public static final String SIZE = "size";

    private static final long serialVersionUID = 8003828668923361501L;

    /**
     * 所有生成的文件相关路径 合并导出到zip
     */
    protected List<String> fileUrls = Collections.synchronizedList(new ArrayList<>(16));


    /**
     * Temp file cache that holds converted xlsx files, INI and JSON files and zips. Each entry
     * point creates it on first use when it is still null, so any of them may be called first.
     */
    TempFileCache cache;

    /**
     * Style index map passed to POIUtilNew.copySheet so styles already copied into the shared
     * output workbook can be reused by later sheets. It is a concurrent map, matching the
     * synchronized writeJson that uses it, and is not passed when the ISUSEINWORKBOOK parameter is
     * set.
     */
    Map<Object, Short> stylesByWB = new ConcurrentHashMap<>(16);

    /**
     * Leaves cache and numbers unset; initService fills both before exporting.
     */
    public NewReportMultiExportService() {
        super();
    }

    /**
     * 构造器使用
     *
     * @param tempReportInfo
     */
    public NewReportMultiExportService(TempReportInfo tempReportInfo) {
        // Loads the registered formula number set at construction; initService loads it again
        // after the parent has initialised.
        super(tempReportInfo);
        numbers = FormulaConfig.getInstance().getFormulaNumberSet();
    }

    @Override
    public void initService() {
        // The cache is created before super.initService() so parent initialisation can already use
        // it.
        if (cache == null) {
            cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        }
        super.initService();
        // excelCache is built only after the parent is initialised, because ExportGCExcelCache
        // receives this service and reads its state.
        excelCache = ExportGCExcelCache.getExportGCExcelCache(this);
        // When the spread library offers the version 7 method, the GC Excel cache is filled up
        // front.
        if (SpreadUtils.hasVer7Method()) {
            excelCache.cacheGCExcel();
        }
        numbers = FormulaConfig.getInstance().getFormulaNumberSet();
    }


    /**
     * Builds the POI workbook for one sheet and appends its sheet to allsheetbook. The build time
     * is reported to the metrics service under the sheet name. Any exception is logged and the
     * output workbook is returned unchanged, so one failing sheet does not stop the rest of the
     * file.
     */
    @Override
    public SXSSFWorkbook addSheet2JSONWorkBook(SheetInfo sheetInfo, String spreadjson, Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues, OutputStream out, SXSSFWorkbook allsheetbook) {
        dealProgress(false);
        if (cache == null) {
            cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        }
        XSSFWorkbook xssfWorkbook = null;
        try {
            long start = System.currentTimeMillis();
            xssfWorkbook = getXssfWorkbook(sheetInfo, spreadjson, cellValues);
            long cost = System.currentTimeMillis() - start;
            BcmBizMetricsServiceHelper.bizMetrics(BcmMetricsEnum.DATA_EXPORT, ImmutableMap.of("tempNum", sheetInfo.getSheetName()), cost);
            // A null workbook means the JSON could not be converted, so this sheet is left out.
            if (xssfWorkbook == null) {
                return allsheetbook;
            }
            allsheetbook = writeJson(xssfWorkbook, allsheetbook, sheetInfo);
        } catch (Exception e) {
            log.error(sheetInfo.getFileName() + ":" + sheetInfo.getSheetName() + ":dealWorkBook:" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        } finally {
            // The intermediate workbook is closed whether or not copying succeeded; by then
            // writeJson has copied everything it needs into allsheetbook.
            if (xssfWorkbook != null) {
                try {
                    xssfWorkbook.close();
                } catch (IOException e) {
                    log.warn("导出2003版本Excel文件关闭xssfWorkbook输出流失败" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
                }
            }
        }
        return allsheetbook;
    }

    /**
     * Follows the same flow as the SXSSF overload but writes into an xls HSSFWorkbook and reports
     * no metrics.
     */
    @Override
    public HSSFWorkbook addSheet2JSONWorkBook(SheetInfo sheetInfo, String spreadjson, Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues, OutputStream out, HSSFWorkbook allsheetbook) {
        dealProgress(false);
        if (cache == null) {
            cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        }
        XSSFWorkbook xssfWorkbook = null;
        try {
            xssfWorkbook = getXssfWorkbook(sheetInfo, spreadjson, cellValues);
            if (xssfWorkbook == null) {
                return allsheetbook;
            }
            allsheetbook = writeJson(xssfWorkbook, allsheetbook, sheetInfo);
        } catch (Exception e) {
            log.error(sheetInfo.getFileName() + ":" + sheetInfo.getSheetName() + ":dealWorkBook:" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        } finally {
            if (xssfWorkbook != null) {
                try {
                    xssfWorkbook.close();
                } catch (IOException e) {
                    log.warn("导出2003版本Excel文件关闭xssfWorkbook输出流失败" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
                }
            }
        }
        return allsheetbook;
    }

    /**
     * Returns a single-sheet POI workbook for the sheet, or null when conversion failed. The
     * converted xlsx comes from the cache entry for the current report id or is regenerated. POI
     * then applies column widths, row heights, freeze panes, workpaper insertions and values. If
     * setSheetValue_old returns a rebuilt workbook (row floating), the original is closed and the
     * rebuilt one is returned.
     */
    private XSSFWorkbook getXssfWorkbook(SheetInfo sheetInfo, String spreadjson, Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues) throws Exception {
        String gcbookURL = null;
        //是否只处理json 不处理值 用于非维度表格
        boolean isDealOnlyJson = !sheetInfo.isHasMDArea() && sheetInfo.isSaveByDim();
        // The cache is keyed by the report id as a string, so every sheet of the same report can
        // share one converted file.
        SpreadJSExportModel cachejsExportModel = excelCache.getCacheRptTmpJSURL().get(getCurrentRptId() + "");
        // 不存在模板Json缓存 || 模板Json缓存中不存在临时文件缓存 || 需要处理json时无论缓存中是否存在都重新生成
        boolean noneCache = (cachejsExportModel == null) || StringUtils.isEmpty(cachejsExportModel.url)
                || (cache != null && !cache.exists(cachejsExportModel.url));
        //处理json的条件：(只处理json || 不保存值) && 非JQ导出
        boolean isDealJson = (isDealOnlyJson || !sheetInfo.isSaveByDim()) && !isJQExport();
        // Regenerates when no usable cache entry exists or when this sheet's JSON must be edited.
        // Otherwise the cached URL is reused and the sheet's sizes and freeze settings are
        // restored from the cached model. Example: a JQ export with a valid cache entry always
        // takes the reuse branch, because isDealJson is false for JQ exports.
        if (noneCache || (!noneCache && isDealJson)) {
            gcbookURL = getGcBookUrl(sheetInfo, spreadjson, cellValues, isDealOnlyJson);
            dealProgress(false);
            if (!StringUtils.isEmpty(gcbookURL)) {
                // Stores the new URL with the sizes just read so that later sheets of the same
                // report can skip conversion.
                SpreadJSExportModel jsExportModel = new SpreadJSExportModel(getCurrentRptId(), 0L, gcbookURL, sheetInfo.getColumns(), sheetInfo.getRows(), sheetInfo.getFreeRow(), sheetInfo.getFreecol());
                excelCache.getCacheRptTmpJSURL().put(getCurrentRptId() + "", jsExportModel);
            }
        } else {
            sheetInfo.initMsgFromJsModel(cachejsExportModel);
            gcbookURL = cachejsExportModel.url;
        }
        if (StringUtils.isEmpty(gcbookURL)) {
            log.error(sheetInfo.getFileName() + ":" + sheetInfo.getSheetName() + ": gcbookURL is null, SpreadJSON to Excel conversion failed, skip this sheet.");
            return null;
        }
        //poi转换
        XSSFWorkbook xssfWorkbook = new XSSFWorkbook(cache.getInputStream(gcbookURL));
        xssfWorkbook.setForceFormulaRecalculation(false);
        XSSFSheet sheet = xssfWorkbook.getSheetAt(0);
        try {
            //处理列宽 与Excel单位不同 单位需要乘以 33
            if (sheetInfo.getColumns() != null && !sheetInfo.getColumns().isEmpty()) {
                boolean isAutoSizeColumn = ConfigServiceHelper.getBoolParam(getModelId(), "isExportAutoSizeColum");
                for (int i = 0; i < sheetInfo.getColumns().size(); i++) {
                    if (sheetInfo.getColumns().getJSONObject(i) != null && sheetInfo.getColumns().getJSONObject(i).get(SIZE) != null) {
                        // Parsing through Double accepts fractional sizes and truncates them; for
                        // example 64.7 becomes 64.
                        int size = Double.valueOf(sheetInfo.getColumns().getJSONObject(i).get(SIZE).toString()).intValue();
                        sheet.setColumnWidth(i, size * 33);
                        if (isAutoSizeColumn) {
                            sheet.autoSizeColumn(i);
                        }
                    }
                }
            }
            //处理行高 与Excel单位不同 单位需要乘以 15
            if (sheetInfo.getRows() != null && !sheetInfo.getRows().isEmpty()) {
                for (int i = 0; i < sheetInfo.getRows().size(); i++) {
                    if (sheetInfo.getRows().getJSONObject(i) != null && sheetInfo.getRows().getJSONObject(i).get(SIZE) != null) {
                        // Example: a row of 20 pixels becomes 20 * 15 = 300, and POI reads row
                        // heights in twentieths of a point. Rows that do not exist in the sheet
                        // are skipped.
                        int size = Double.valueOf(sheetInfo.getRows().getJSONObject(i).get(SIZE).toString()).intValue();
                        if (sheet.getRow(i) != null) {
                            sheet.getRow(i).setHeight((short) (size * 15));
                        }
                    }
                }
            }
            // POI takes the column count first and the row count second, the reverse of the getter
            // order on SheetInfo.
            sheet.createFreezePane(sheetInfo.getFreecol(), sheetInfo.getFreeRow());
            dealSheetForWp(sheet, cellValues);
            // For workpaper exports, the p1 list (values with formulas) is emptied, so later steps
            // write only p2 values.
            if (ExportPageSourceEnum.WORKPAPER.getIndex() == getPageSourceEnum().getIndex()) {
                cellValues = Pair.onePair(new ArrayList<>(16), cellValues.p2);
            }
            // Creates each missing row up to the last row, with blank cells up to maxCol, so that
            // value writing and sheet copying find real cells instead of gaps.
            for (int i = 0; i <= sheet.getLastRowNum(); i++) {
                if (sheet.getRow(i) == null) {
                    XSSFRow row = sheet.createRow(i);
                    for (int c = 0; c < sheetInfo.getMaxCol(); c++) {
                        row.getCell(c, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
                    }
                }
            }
        } catch (Exception e) {
            //处理列宽行高 防止出现异常 退回原功能
            log.error(e);
        }
        // The sheet is unprotected before values are written, because writes into a protected
        // sheet would otherwise be refused.
        POIUtil.unProtectSheet(sheet);
        XSSFWorkbook cache_wb = null;
        //存在维度区域且保存值 || JQ导出 || 存在json变更 时设置值
        if (!isDealOnlyJson && sheetInfo.isSaveByDim() || isJQExport() || !getJsonChange().isEmpty()) {
            cache_wb = setSheetValue_old(xssfWorkbook, cellValues, sheetInfo);
        }
        // Runs after values are set, so merged cells created from SETSPAN take the style of the
        // cell that already holds its final value.
        dealOrgRowStyle(xssfWorkbook);
        // When floating produced a new workbook, the original is no longer needed and is closed
        // here.
        if (cache_wb != null && xssfWorkbook != null) {
            try {
                xssfWorkbook.close();
            } catch (IOException e) {
                log.warn("导出2003版本Excel文件关闭xssfWorkbook输出流失败" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            }
        }

        return cache_wb == null ? xssfWorkbook : cache_wb;
    }

    /**
     * Decodes the spread JSON, removes row filters and validations when needed, and writes values
     * into it. It converts the JSON with the GrapeCity workbook to xlsx bytes, records freeze
     * panes and pixel sizes on sheetInfo, and saves the bytes in the temp cache. Returns the cache
     * URL, or null when conversion throws; callers then skip the sheet.
     */
    private String getGcBookUrl(SheetInfo sheetInfo, String spreadjson, Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues, boolean isDealOnlyJson) {
        String gcbookURL = null;
        ByteArrayOutputStream spreadJsonOut = null;
        try {
            String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(spreadjson)));
            // Every tabStripVisible false flag is switched to true by text replacement before any
            // parsing.
            ssjson = ssjson.replaceAll("\"tabStripVisible\":false", "\"tabStripVisible\":true");
            // rowFilter and validations mark JSON that the converter may reject. Without the
            // version 7 method, such JSON is edited even for sheets saved by dimension.
            boolean isHasErrorVerJson = ssjson.contains(ROW_FILTER) || ssjson.contains(VALIDATIONS);
            boolean isDealJson = isDealOnlyJson || !sheetInfo.isSaveByDim()
                    || (isHasErrorVerJson && !SpreadUtils.hasVer7Method());
            boolean isChange = false;
            String s = "";
            if (isDealJson) {
                // OrderedField keeps key order, so re-serialising the edited JSON preserves the
                // original layout of sheets and cells.
                JSONObject jsonMap = JSONObject.parseObject(ssjson, Feature.OrderedField);
                JSONObject sheets2 = JSONObject.class.cast(jsonMap.getJSONObject(SHEETS));
                if (sheets2 != null) {
                    String sheetName = sheetInfo.getSheetName();
                    JSONObject sheetObj = sheets2.getJSONObject(sheetName);
                    // Falls back to the first sheet when no sheet is stored under the expected
                    // name.
                    if (sheetObj == null) {
                        sheetObj = (JSONObject) sheets2.values().iterator().next();
                    }
                    if (sheetObj != null) {
                        if (sheetObj.containsKey(ROW_FILTER)) {
                            isChange = true;
                            sheetObj.remove(ROW_FILTER);
                        }
                        if (sheetObj.containsKey(VALIDATIONS)) {
                            isChange = true;
                            sheetObj.remove(VALIDATIONS);
                        }
                        // Values are written into the sheet's data.dataTable, the part that the
                        // converter turns into cell contents.
                        JSONObject table = sheetObj.getJSONObject("data").getJSONObject("dataTable");
                        //处理特殊json(只处理json或不保存值) 处理值或者公式
                        dealSpecialTmpJson(sheetInfo, cellValues, isDealOnlyJson, table);
                    }
                }
                s = jsonMap.toString();
            }
            try {
                // The edited text s is converted only when isChange is true, meaning a rowFilter
                // or validations entry was removed; otherwise the original ssjson is converted.
                Workbook gcbook = SpreadUtils.getWorkbook(isChange ? s : ssjson);
                if (gcbook.getActiveSheet() != null) {
                    sheetInfo.setFreeRow(gcbook.getActiveSheet().getFreezeRow());
                    sheetInfo.setFreecol(gcbook.getActiveSheet().getFreezeColumn());
                    // Reads the rendered pixel width of each column 0..maxCol-1 and the height of
                    // each row 0..maxRow-1, rounded to int. getXssfWorkbook later scales these by
                    // 33 and 15.
                    JSONArray columns = new JSONArray(sheetInfo.getMaxCol());
                    JSONArray rows = new JSONArray(sheetInfo.getMaxRow());
                    for (int c = 0; c < sheetInfo.getMaxCol(); c++) {
                        int columnWidth = (int) Math.round(gcbook.getActiveSheet().getRange(0, c).getColumnWidthInPixel());
                        columns.set(c, new JSONObject(MapInitHelper.ofMap(SIZE, columnWidth)));
                    }
                    sheetInfo.setColumns(columns);
                    for (int r = 0; r < sheetInfo.getMaxRow(); r++) {
                        int rowHeight = (int) Math.round(gcbook.getActiveSheet().getRange(r, 0).getRowHeightInPixel());
                        rows.set(r, new JSONObject(MapInitHelper.ofMap(SIZE, rowHeight)));
                    }
                    sheetInfo.setRows(rows);
                }
                spreadJsonOut = SpreadUtils.getByteArrayOutputStream(gcbook, SaveFileFormat.Xlsx);
            } catch (IllegalArgumentException e) {
                JSONObject jsonMap = JSONObject.parseObject(ssjson, Feature.OrderedField);
                JSONObject sheets2 = JSONObject.class.cast(jsonMap.getJSONObject(SHEETS));
                if (sheets2 != null) {
                    String sheetName = sheetInfo.getSheetName();
                    try {
                        JSONObject.class.cast(sheets2.get(sheetName)).remove(PRINT_INFO);
                    } catch (NullPointerException ne) {
                        for (Map.Entry<String, Object> entry : sheets2.entrySet()) {
                            JSONObject.class.cast(entry.getValue()).remove(PRINT_INFO);
                        }
                    }
                }
                Workbook gcbook = SpreadUtils.getWorkbook(jsonMap.toString());
                if (gcbook.getActiveSheet() != null) {
                    sheetInfo.setFreeRow(gcbook.getActiveSheet().getFreezeRow());
                    sheetInfo.setFreecol(gcbook.getActiveSheet().getFreezeColumn());
                }
                spreadJsonOut = SpreadUtils.getByteArrayOutputStream(gcbook, SaveFileFormat.Xlsx);

            }
            if (spreadJsonOut == null) {
                return null;

            }
            // The file is saved as <sheetName>.xlsx using the inherited timeOut.
            gcbookURL = cache.saveAsUrl(sheetInfo.getSheetName() + "." + XSSFWorkbookType.XLSX.getExtension(), spreadJsonOut.toByteArray(), timeOut);
        } catch (IllegalArgumentException e) {
            //不支持样式转换 跳过 该sheet
            log.warn(sheetInfo.getFileName() + ":" + sheetInfo.getSheetName() + ":Style conversion is not supported" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        } catch (Exception e) {
            log.warn(sheetInfo.getFileName() + ":" + sheetInfo.getSheetName() + ":Style conversion is not supported" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        } finally {
            try {
                if (spreadJsonOut != null) {
                    spreadJsonOut.close();
                }
            } catch (IOException e) {
                log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            }
        }
        return gcbookURL;
    }

    /**
     * 处理特殊json(只处理json或不保存值) 将值与公式写入json
     *
     * @param sheetInfo
     * @param cellValues
     * @param isDealOnlyJson
     * @param table
     */
    private void dealSpecialTmpJson(SheetInfo sheetInfo, Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues, boolean isDealOnlyJson, JSONObject table) {
        // Writes values and formulas into the dataTable JSON, keyed first by row string and then
        // by column string, and creates missing row and cell objects. p1 entries carry a value
        // plus an optional formula; p2 entries carry values only. When not saving by dimension,
        // numeric values whose cell formatter needs unit conversion are divided by divisor before
        // they are written.
        if (isDealOnlyJson || !sheetInfo.isSaveByDim()) {
            for (Map<String, Object> val : cellValues.p1) {
                int r = (int) val.get("r");
                int c = (int) val.get("c");
                JSONObject row = table.getJSONObject(String.valueOf(r));
                if (row == null) {
                    row = new JSONObject();
                    table.put(String.valueOf(r), row);
                }
                JSONObject cell = row.getJSONObject(String.valueOf(c));
                if (cell == null) {
                    cell = new JSONObject();
                    row.put(String.valueOf(c), cell);
                }
                // The p1 loop branches on the file-level save-by-dimension flag, while the p2 loop
                // below uses the sheet's own flag.
                if (fileContext.isSaveByDim()) {
                    if (val.containsKey("v")) {
                        cell.put("value", val.get("v"));
                    }
                    // An f key with a null value means the formula was cleared; getFormula then
                    // returns empty and nothing is written. An empty f string fails the check, so
                    // no formula is added either.
                    if (val.containsKey("f") && (val.get("f") == null || StringUtils.isNotEmpty((String) val.get("f")))) {
                        String resultField = getFormula(val);
                        if (StringUtils.isNotEmpty(resultField)) {
                            cell.put("formula", resultField);
                        }
                    }
                } else {
                    // Conversion applies only when the cell style has a formatter that
                    // POIUtil.isNeedUnitChange accepts; cells without a style or formatter keep
                    // their raw value.
                    boolean isHasFormat = cell.containsKey("style") && cell.getJSONObject("style").containsKey("formatter");
                    String dataFormatString = isHasFormat ? cell.getJSONObject("style").getString("formatter") : null;
                    boolean isNeedChange = POIUtil.isNeedUnitChange(dataFormatString);
                    if (isNeedChange) {
                        Object v = val.get("v");
                        if (v instanceof Number) {
                            BigDecimal srcval = new BigDecimal(val.get("v").toString());
                            BigDecimal newval;
                            // A scale of -1 means no fixed scale, so the quotient keeps the
                            // dividend's scale. Example: 12345.67 divided by 1000 gives 12.35
                            // because the dividend has two decimals; with scale 4 it gives
                            // 12.3457.
                            if (scale == -1) {
                                newval = srcval.divide(divisor, RoundingMode.HALF_UP);
                            } else {
                                newval = srcval.divide(divisor, scale, RoundingMode.HALF_UP);
                            }
                            cell.put("value", newval);
                        } else {
                            cell.put("value", val.get("v"));
                        }
                    } else {
                        cell.put("value", val.get("v"));
                    }
                    if (val.containsKey("f") && (val.get("f") == null || StringUtils.isNotEmpty((String) val.get("f")))) {
                        String resultField = getFormula(val);
                        if (StringUtils.isNotEmpty(resultField)) {
                            cell.put("formula", resultField);
                        }
                    }
                }

            }
            // p2 values are written as they are when the sheet saves by dimension, and are
            // unit-converted under a matching formatter otherwise.
            for (Map<String, Object> val : cellValues.p2) {
                int r = (int) val.get("r");
                int c = (int) val.get("c");
                JSONObject row = table.getJSONObject(String.valueOf(r));
                if (row == null) {
                    row = new JSONObject();
                    table.put(String.valueOf(r), row);
                }
                JSONObject cell = row.getJSONObject(String.valueOf(c));
                if (cell == null) {
                    cell = new JSONObject();
                    row.put(String.valueOf(c), cell);
                }
                if (sheetInfo.isSaveByDim()) {
                    cell.put("value", val.get("v"));
                } else {
                    Object v = val.get("v");
                    boolean isHasFormat = cell.containsKey("style") && cell.getJSONObject("style").containsKey("formatter");
                    String dataFormatString = isHasFormat ? cell.getJSONObject("style").getString("formatter") : null;
                    boolean isNeedChange = POIUtil.isNeedUnitChange(dataFormatString);
                    if (v instanceof Number && isNeedChange) {
                        BigDecimal srcval = new BigDecimal(val.get("v").toString());
                        BigDecimal newval;
                        if (scale == -1) {
                            // Unlike the p1 branch, a scale of -1 here uses nine decimals.
                            // Example: 1 divided by a divisor of 3 gives 0.333333333.
                            newval = srcval.divide(divisor, 9, RoundingMode.HALF_UP);
                        } else {
                            newval = srcval.divide(divisor, scale, RoundingMode.HALF_UP);
                        }
                        cell.put("value", newval);
                    } else {
                        cell.put("value", val.get("v"));
                    }
                }
            }
        }
    }

    /**
     * Applies workpaper structure changes from getJsonChange to the POI sheet. Inserted columns
     * are added with their per-index counts, one row is inserted at the insertRows index, merged
     * regions for inserted columns are added, and p1 formulas are adjusted through
     * SXSSFUtil.updateFormula.
     */
    private void dealSheetForWp(XSSFSheet sheet, Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues) {
        if (!getJsonChange().isEmpty()) {
            Map<String, Object> jsonChange = getJsonChange();
            List<Integer> cols = new ArrayList<>(16);
            // Runs when either insertColumns or insertRows is present in the change map.
            if (jsonChange.containsKey(SpreadProperties.ContextMenuItemNamesEnum.insertColumns.name()) || jsonChange.containsKey(SpreadProperties.ContextMenuItemNamesEnum.insertRows.name())) {
                cols = (List<Integer>) jsonChange.get(SpreadProperties.ContextMenuItemNamesEnum.insertColumns.name());
                AtomicInteger atomicInteger = new AtomicInteger(0);
                Map<Integer, Integer> insertCols = getInsertCols(cols);
                Integer maxcol = (Integer) jsonChange.get("maxcol");
                Integer maxRow = (Integer) jsonChange.get("maxRow");
                // Widens the row bound to the sheet's last row when the recorded maxRow is more
                // than one below it. Example: maxRow 10 with last row 15 becomes 15.
                if (maxRow + 1 < sheet.getLastRowNum()) {
                    maxRow = sheet.getLastRowNum();
                }
                int col = 0;
                // Takes the column width of the sheet from the first non-null row's cell count, so
                // that merged headers wider than maxcol are covered.
                for (int j = 0; j < sheet.getLastRowNum(); j++) {
                    if (sheet.getRow(j) != null) {
                        col = sheet.getRow(j).getLastCellNum();
                        break;
                    }
                }
                //获取合并单元格的最大列最大行
                if (maxcol < col) {
                    maxcol = col;
                }
                Integer finalMaxRow = maxRow;
                Integer finalMaxcol = maxcol;
                Map<Object, Short> styles = new HashMap<>(16);
                CellCopyPolicy copyPolicy = new CellCopyPolicy();
                copyPolicy.setCopyCellValue(false);
                copyPolicy.setCopyMergedRegions(false);
                if (insertCols != null && !insertCols.isEmpty()) {
                    // insertCols iterates from the highest column down, so each insertion leaves
                    // the positions of the insertions still to come unchanged.
                    insertCols.forEach((k, v) -> {
                        SXSSFUtil.insertCol(sheet, k, v, finalMaxRow, finalMaxcol, styles);
                    });
                }
                Integer inserRows = (Integer) jsonChange.get(SpreadProperties.ContextMenuItemNamesEnum.insertRows.name());
                //只插入一行
                SXSSFUtil.insertRows(sheet, inserRows, 1, finalMaxRow, finalMaxcol, styles);
                if (insertCols != null && !insertCols.isEmpty()) {
                    // Merged regions for inserted columns are added only after the row insert, so
                    // their positions already include the new row.
                    SXSSFUtil.addMergedRegion(sheet, insertCols, inserRows);
                }
            }
            List<Map<String, Object>> p1 = cellValues.p1;
            // Formula references in p1 are adjusted for the inserted rows and columns on the sheet
            // itself.
            SXSSFUtil.updateFormula(p1, sheet);
            cellValues = Pair.onePair(new ArrayList<>(16), cellValues.p2);
        }
    }

    /**
     * Applies the merged ranges stored under the SETSPAN key of the change map. Template merges
     * that overlap any requested range are removed first. Each requested range is then added, and
     * its top-left cell gets a copied style that is wrapped and centred. Finally, rows from
     * insertRows + 1 onward receive the org row style.
     */
    private void dealOrgRowStyle(XSSFWorkbook xssfWorkbook) {
        if (!getJsonChange().isEmpty()) {
            Map<String, Object> jsonChange = getJsonChange();
            Integer insertRows = (Integer) jsonChange.get(SpreadProperties.ContextMenuItemNamesEnum.insertRows.name());
            Integer startRow = insertRows == null ? null : insertRows + 1;
            XSSFSheet sheet = xssfWorkbook.getSheetAt(0);
            List<CellRangeAddress> cellRangeAddresses = (List<CellRangeAddress>) jsonChange.get(SpreadProperties.SetSpanMethod.SETSPAN.k());
            if (cellRangeAddresses != null && !cellRangeAddresses.isEmpty()) {
                List<CellRangeAddress> templateMergedRegions = sheet.getMergedRegions();
                if (!templateMergedRegions.isEmpty()) {
                    List<Integer> indices = new ArrayList<>(16);
                    templateMergedRegions.forEach(tmpMr -> {
                        String tempMergeRange = getRangeStr(tmpMr);
                        // A template merge is dropped when ExcelUtils.isOverlap reports an overlap
                        // with any requested range, as text ranges built by getRangeStr.
                        if (cellRangeAddresses.stream().anyMatch(new Predicate<CellRangeAddress>() {
                            @Override
                            public boolean test(CellRangeAddress cellRangeAddress) {
                                String mergeRange = getRangeStr(cellRangeAddress);
                                //判断重叠 不合并
                                if (ExcelUtils.isOverlap(tempMergeRange, mergeRange)) {
                                    return true;
                                }
                                return false;
                            }
                        })) {
                            indices.add(templateMergedRegions.indexOf(tmpMr));
                        }
                    });
                    if (!indices.isEmpty()) {
                        sheet.removeMergedRegions(indices);
                    }
                }
                cellRangeAddresses.forEach(cellAddresses -> {
                    // addMergedRegionUnsafe skips POI's overlap checks, which is why overlapping
                    // template merges were removed before this loop.
                    sheet.addMergedRegionUnsafe(cellAddresses);
                    XSSFCell xssfCell = sheet.getRow(cellAddresses.getFirstRow()).getCell(cellAddresses.getFirstColumn());
                    //获取第一个单元格的样式设置给合并单元格
                    XSSFCellStyle cellStyle = xssfWorkbook.createCellStyle();
                    if (xssfCell != null) {
                        if (xssfCell.getCellStyle() != null) {
                            POIUtil.copyCellStyle(xssfCell.getCellStyle(), cellStyle);
                        }
                        cellStyle.setWrapText(true);
                        cellStyle.setAlignment(HorizontalAlignment.CENTER);
                        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
                        xssfCell.setCellStyle(cellStyle);
                    }
                });
            }
            // startRow is one below the inserted row; with no insertRows entry the org row style
            // step is skipped.
            if (startRow != null) {
                SXSSFUtil.setOrgRowStyle(xssfWorkbook, startRow);
            }
        }
    }

    /**
     * Builds a start:end range text with ExcelUtils.xy2Pos, passing the column first and the row
     * second, in the form that ExcelUtils.isOverlap receives.
     */
    private String getRangeStr(CellRangeAddress cellAddresses) {
        String start = ExcelUtils.xy2Pos(cellAddresses.getFirstColumn(), cellAddresses.getFirstRow());
        String end = ExcelUtils.xy2Pos(cellAddresses.getLastColumn(), cellAddresses.getLastRow());
        return start + ":" + end;
    }

    /**
     * Counts how many columns to insert at each index. Indices are sorted in descending order into
     * a LinkedHashMap, so iteration runs from the rightmost insertion point leftward. Example: [2,
     * 5, 2] sorts to [5, 2, 2] and gives {5=1, 2=2}. Returns null for a null or empty list.
     */
    private Map<Integer, Integer> getInsertCols(List<Integer> cols) {
        if (cols != null && !cols.isEmpty()) {
            Map<Integer, Integer> mergeRegions = new LinkedHashMap<>(cols.size());
            cols = cols.stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList());
            int count = 1;
            for (int i = 0; i < cols.size(); i++) {
                Integer integer = cols.get(i);
                if (mergeRegions.containsKey(integer)) {
                    count++;
                    mergeRegions.put(integer, count);

                } else {
                    count = 1;
                    mergeRegions.put(integer, count);
                }
            }
            return mergeRegions;
        }
        return null;
    }

    /**
     * Exports every file described by tempReportInfo. Each file runs through its own
     * ReportExportOneFileTaskService, built from this service, with a fresh FileContext and sheet
     * name map so per-file state does not carry over. For JQ exports, each report data type in
     * reportData2OrgMap gets its own pass using that type's scheme members.
     */
    @Override
    public List<String> doExport_Excels() {
        try {
            if (isJQExport) {
                // The report data selection scheme is loaded with the type argument "2" and then
                // searched per report data type number.
                ReportDataSelectScheme rdss = ReportDataSchemeUtil.getReportDataSelectScheme(new SchemeContext(getModelId()), "2");
                for (Map.Entry<String, Set<String>> entry2 : reportData2OrgMap.entrySet()) {
                    String reportDataType = entry2.getKey();
                    Map<String, DynamicObject> reportData = rdss.searchSchemeByNumber(reportDataType);
                    Set<String> orgIds = entry2.getValue();
                    for (ReportExportInfo pair : tempReportInfo.getExportInfos()) {
                        // Copies the unweaving list and the weaving map, so removing orgs for one
                        // data type leaves the shared export info intact for the next type.
                        ReportExportInfo newPair = new ReportExportInfo(new ArrayList<>(pair.getUnweavings()), new HashMap<>(pair.getWeavings()), pair.getFilterAnalyiers());
                        //只保留指定报送数据类型的组织
                        if (newPair.getUnweavings() != null) {
                            Iterator<String> iterator = newPair.getUnweavings().iterator();
                            while (iterator.hasNext()) {
                                String v = iterator.next();
                                // Keys are pipe-separated with the org id in the third part, in
                                // the form year|period|orgId|templateId that classifyAttachment
                                // also builds.
                                String[] info = v.split("\\|");
                                if (!orgIds.contains(info[2])) {
                                    iterator.remove();
                                }
                            }
                        }
                        if (newPair.getWeavings() != null) {
                            Iterator<String> iterator = newPair.getWeavings().keySet().iterator();
                            while (iterator.hasNext()) {
                                String v = iterator.next();
                                String[] info = v.split("\\|");
                                if (!orgIds.contains(info[2])) {
                                    iterator.remove();
                                }
                            }
                        }
                        // A file left with no orgs for this data type is skipped entirely.
                        if (newPair.getUnWeavingSize() == 0 && newPair.getWeavingSize() == 0) {
                            continue;
                        }
                        newPair.setReportDataType(reportDataType);
                        ReportExportOneFileTaskService fileTaskService = new ReportExportOneFileTaskService();
                        ExportServiceConstructor.buildService(this, fileTaskService);
                        //应用报送数据类型
                        fileTaskService.setDimNum2Items(reportData);
                        fileTaskService.processMap.clear();
                        DynamicObject process = reportData.get("Process");
                        fileTaskService.processMap.put(process.getString("number"), process);
                        fileTaskService.process = process;
                        fileTaskService.audittrial = reportData.get("AuditTrail");
                        if (reportData.get("Currency") != null) {
                            fileTaskService.cyDy = reportData.get("Currency");
                            fileTaskService.setCyObj_view(reportData.get("Currency"));
                        }
                        fileTaskService.fileContext = new FileContext();
                        fileTaskService.sheetName2Name = HashMultimap.create();
                        fileTaskService.doExport_Excel(newPair);
                    }
                }
            } else {
                for (ReportExportInfo pair : tempReportInfo.getExportInfos()) {
                    if (pair.getUnWeavingSize() == 0 && pair.getWeavingSize() == 0) {
                        continue;
                    }
                    setCurrentFileInfo(pair);
                    ReportExportOneFileTaskService fileTaskService = new ReportExportOneFileTaskService();
                    ExportServiceConstructor.buildService(this, fileTaskService);
                    fileTaskService.fileContext = new FileContext();
                    fileTaskService.sheetName2Name = HashMultimap.create();
                    fileTaskService.doExport_Excel(pair);
                }
            }
        } catch (Exception e) {
            log.warn(this.getClass().toString() + ":" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        } finally {
            // Progress is pushed to 100 in every case. With export info present, the completed
            // sheet count is also set to the total size.
            if (tempReportInfo == null) {
                if (getTaskConsumer() != null) {
                    getTaskConsumer().accept(100);
                }
            } else {
                setCompleteSheet(new AtomicInteger(tempReportInfo.getSize()));
            }
            if (getTaskConsumer() != null) {
                getTaskConsumer().accept(100);
            }
        }
        return fileUrls;
    }

    /**
     * Streaming variant: exports only the first export info that has orgs and returns its sheet
     * info with the unsaved SXSSF workbook. Writing and disposing of that workbook is left to the
     * caller. Returns null when no export info has content or an error occurs, and progress is
     * still completed in the finally block.
     */
    public Pair<SheetInfo, SXSSFWorkbook> doExport_ExcelsStream() {
        OutputStream outputStream = null;

        try {
            for (ReportExportInfo pair : tempReportInfo.getExportInfos()) {
                if (pair.getUnWeavingSize() == 0 && pair.getWeavingSize() == 0) {
                    continue;
                }
                setCurrentFileInfo(pair);
                ReportExportOneFileTaskService fileTaskService = new ReportExportOneFileTaskService();
                ExportServiceConstructor.buildService(this, fileTaskService);
                fileTaskService.fileContext = new FileContext();
                fileTaskService.sheetName2Name = HashMultimap.create();
                SXSSFWorkbook workbook = fileTaskService.doExport_ExcelStream(pair);

                return Pair.onePair(fileTaskService.sheetInfo, workbook);
            }

        } catch (Exception e) {
            log.warn(this.getClass().toString() + ":" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        } finally {


            if (tempReportInfo == null) {
                if (getTaskConsumer() != null) {
                    getTaskConsumer().accept(100);
                }
            } else {
                setCompleteSheet(new AtomicInteger(tempReportInfo.getSize()));
            }
            if (getTaskConsumer() != null) {
                getTaskConsumer().accept(100);
            }
        }
        return null;
    }

    /**
     * Writes one INI per entry of fileNm2OrgMap, whose key is the file key and whose value is the
     * file name. When isMergeINI is set, it then writes one merged INI named after zipFileName,
     * built from the MergeIniFileModel filled during those calls.
     */
    @Override
    public List<String> doMultiExport_IniFile() throws UnsupportedEncodingException {
        MergeIniFileModel mergeModel = new MergeIniFileModel();
        fileNm2OrgMap.forEach((k, v) -> {
            try {
                String url1 = exportINIFile(k, v, isSchemeId, mergeModel);
                // A null URL means the org has no mapping or merge mode is on; in both cases
                // nothing is registered for the zip.
                if (url1 == null) {
                    return;
                }
                fileUrls.add(url1);
                fileNm2UrlMap.put(v + ".ini", url1);
            } catch (UnsupportedEncodingException e) {
                log.info(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            }
        });
        // In merge mode the individual INI files are never saved, so the merged file is the only
        // INI in the zip.
        if (isMergeINI) {
            String name = zipFileName;
            String url = mergeIniFile(name, mergeModel);
            fileUrls.add(url);
            fileNm2UrlMap.put(name + ".ini", url);
        }
        return fileUrls;
    }

    /**
     * Collects the check-note entries of every org in orgDoc into a single UTF-8 chkNote.json. The
     * file is saved with a timeout argument of 5000 and registered in fileList, fileUrls and
     * fileNm2UrlMap. No file is produced when no org yields entries.
     */
    @Override
    public void doMultiExport_jsonFile() {
        try {
            JSONArray content = new JSONArray();
            for (DynamicObject orgentry : orgDoc) {
                JSONArray array = buildJQJsonContent(isSchemeId, orgentry);
                if (array != null) {
                    content.addAll(array);
                }
            }
            if (!content.isEmpty()) {
                if (cache == null) {
                    cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                }
                String url = cache.saveAsUrl("chkNote.json", content.toJSONString().getBytes("UTF-8"), 5000);
                fileList.add("chkNote.json");
                fileUrls.add(url);
                fileNm2UrlMap.put("chkNote.json", url);
            }
        } catch (UnsupportedEncodingException e) {
            log.info(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
    }

    /**
     * Builds JQ check-note records for one org. It loads the integration scheme's formula
     * mappings, active sheet mappings for the exported templates, cell and float mappings, and the
     * noted check reports for the org's scenario, year and period. For each report, the template
     * spread is initialised and auto-floated, the formula's dimension members are parsed, and each
     * data cell whose members match becomes a JqExportChkNoteInfo. Returns null when nothing
     * applies or any report fails.
     */
    private JSONArray buildJQJsonContent(Long isSchemeId, DynamicObject orgentry) {
        DynamicObjectCollection formulaSchemes = QueryServiceHelper.query("bcm_isformulascheme", "id,number", new QFilter("scheme", "=", isSchemeId).toArray());
        // Without formula schemes for the integration scheme there is nothing to map, so the org
        // contributes nothing.
        if (formulaSchemes.isEmpty()) {
            return null;
        }
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode realOrgNode = MemberReader.findEntityMemberByNum(modelNum, orgentry.getString("org_number.number"));
        DynamicObject dimMappingDyn = QueryServiceHelper.queryOne("bcm_issinglemap", "srcmembname,srcmembnumber,srcreporttype,targmembname,targmembnumber,targmembid",
                new QFilter[]{new QFilter("schemeid", "=", isSchemeId), new QFilter("targmembid", "=", orgentry.getLong("org_number_id"))});
        List<Long> formulaSchemeIds = formulaSchemes.stream().map(s -> s.getLong("id")).collect(Collectors.toList());
        DynamicObjectCollection formulaMappings = QueryServiceHelper.query("bcm_isformulamappingent", "id,scheme,scheme.number,scheme.name,template.id,template.number,entryentity.check.number,entryentity.jiuqi,entryentity.jqchktype",
                new QFilter[]{new QFilter("scheme", "in", formulaSchemeIds)});
        // 用于判断让查询出来的勾稽批注公式是表内还是关联公式
        Map<String, DynamicObject> chkNumber2FormulaMapping = new HashMap<>(16);
        Map<String, Map<String, DynamicObject>> tmpl2ChkNumber2Mapping = new HashMap<>(formulaMappings.size());
        // chkNumber2FormulaMapping keeps the last mapping per check number; tmpl2ChkNumber2Mapping
        // groups the same mappings by template number.
        formulaMappings.forEach(m -> {
            chkNumber2FormulaMapping.put(m.getString("entryentity.check.number"), m);
            tmpl2ChkNumber2Mapping.computeIfAbsent(m.getString("template.number"), v -> new HashMap<>()).put(m.getString("entryentity.check.number"), m);
        });
        DynamicObjectCollection sheetMappings = QueryServiceHelper.query("bcm_issheetmapping", "id,sheetname,template.id,template.number,template.name,isfloat",
                new QFilter[]{
                        new QFilter("scheme", "=", isSchemeId),
                        new QFilter("mappingstatus", "=", "1"),
                        new QFilter("effectstatus", "=", "1"),
                        new QFilter("template", "in", tempDoc.stream().map(dyn -> dyn.get("report_number.id")).collect(Collectors.toList()))}, "seqnum");
        List<Long> sheetMappingIds = new ArrayList<>(sheetMappings.size());
        sheetMappings.forEach(dyn -> sheetMappingIds.add(dyn.getLong("id")));
        DynamicObjectCollection cellMappings = QueryServiceHelper.query("bcm_iscellmappingdata", "sheetmappingid,mappingjson",
                new QFilter[]{new QFilter("sheetmappingid", "in", sheetMappingIds)});
        DynamicObjectCollection floatMappings = QueryServiceHelper.query("bcm_isfloatmapping", "id,sheetmapping.template.number,floatarea,floatareaflag,dbfname",
                new QFilter[]{new QFilter("scheme", "=", isSchemeId),
                        new QFilter("sheetmapping", "in", sheetMappingIds),});
        Map<String, Map<String, String>> tmp2FloatArea = new HashMap<>(16);
        // Maps template number to float area to dbf file name; it later names the float data file
        // of a cell inside a float area.
        floatMappings.forEach(f -> tmp2FloatArea.computeIfAbsent(f.getString("sheetmapping.template.number"), k -> new HashMap<>(16)).put(f.getString("floatarea"), f.getString("dbfname")));
        // 查询有批注的勾稽结果

        Set<String> chkNumbers = new HashSet<>(10);
        formulaMappings.forEach(d -> chkNumbers.add(d.getString("entryentity.check.number")));
        // Only check reports whose note is not empty are loaded, limited to the check numbers
        // found in the formula mappings.
        DynamicObjectCollection chkReports = QueryServiceHelper.query("bcm_chkreport", "id,chkformula.id,chkformula.number,note,fulllformula,fullrformula",
                new QFilter[]{new QFilter("model", "=", modelId),
                        new QFilter("scenario", "=", scene.getLong("id")),
                        new QFilter("year", "=", startYear.getLong("id")),
                        new QFilter("period", "=", startPeriod.getLong("id")),
                        new QFilter("org", "in", realOrgNode.getId()),
                        new QFilter("chkformula.number", "in", chkNumbers),
                        new QFilter("note", "!=", "")});
        if (chkReports.isEmpty()) {
            log.info(String.format("组织[%s]没有需要导出的勾稽批注。", realOrgNode.getNumber()));
            return null;
        }
        // 按维度类型，以维度成员编码 映射
        Map<String, String> dim2Mems = new HashMap<>(16);
        // Starts from the service's dimension members, then overrides Entity, Scenario, FY and
        // Period with this org and the export's scenario, year and period before initialising the
        // spread.
        dimNum2Items.forEach((k, v) -> {
            String s = dim2Mems.put(k, v.getString("number"));
        });
        dim2Mems.put("Entity", orgentry.getString("org_number.number"));
        dim2Mems.put("Scenario", this.scene.getString("number"));
        dim2Mems.put("FY", this.startYear.getString("number"));
        dim2Mems.put("Period", this.startPeriod.getString("number"));
        ReportRowDataQueryParam param = new ReportRowDataQueryParam();
        param.setModelNum(modelNum);
        param.setSceneNum(this.scene.getString("number"));
        param.setYear(this.startYear.getString("number"));
        param.setPeriod(this.startPeriod.getString("number"));
        // 币种默认DC
        param.setCurrency("DC");
        param.setOrgs(Lists.newArrayList(orgentry.getString("org_number.number")));
        // 填充其他维度的值
        Map<String, String> paramDim2Mems = new HashMap<>(16);
        // Process and audit trail are fixed to ERpt and EntityInput for the auto-float data query,
        // in addition to the DC currency.
        paramDim2Mems.put(DimTypesEnum.PROCESS.getNumber(), "ERpt");
        paramDim2Mems.put(DimTypesEnum.AUDITTRIAL.getNumber(), "EntityInput");
        param.setDim2Mems(paramDim2Mems);
        JSONArray exportJsonArray = new JSONArray();
        for (DynamicObject chkReport : chkReports) {
            // 获取勾稽批注的模板，确定浮动数据；拼接维度成员编码的条件，确认单元格
            DynamicObject formulaMapping = chkNumber2FormulaMapping.get(chkReport.getString("chkformula.number"));
            // 1. 初始化，自动浮动
            String templateNumber = formulaMapping.getString("template.number");
            // Each check report re-initialises its template's spread with the dimension members
            // and auto-floats it with this org's data, so cell positions reflect the floated
            // layout.
            Pair<SpreadManager, TemplateModel> sm2TmpModel = CTMOTService.getAndInitSpread(formulaMapping.getLong("template.id"), dim2Mems);
            param.setTmps(Lists.newArrayList(formulaMapping.getString("template.number")));
            CTMOTService.autoFloat(modelNum, modelId, false, orgentry.getLong("org_number.id"), orgentry.getString("org_number.number"), sm2TmpModel.p1, sm2TmpModel.p2, param);
            // 2.取九其公式编码
            String jqFormulaNumber = formulaMapping.getString("entryentity.jiuqi");
            // 勾稽批注所在的模板
            DynamicObject sheetMapping = sheetMappings.stream().filter(s -> templateNumber.equals(s.getString("template.number"))).findFirst().get();
            // 获取 chkreport的全公式，将公式中各维度的成员，确定浮动后待解析的单元格的维度成员，不同，则勾稽批注不在解析坐标中，导出时，过滤掉
            String fullLFormula = chkReport.getString("fulllformula");
            String fullRFormula = chkReport.getString("fullrformula");
            Map<String,String> dim2MemberNum = new HashMap<>(16);
            Map<String, String> shortNumber2NumberMap = MemberReader.getDimensionShortNumber2NumberMap(modelNum);
            try {
                // The formula side that references this template (@TMP.<templateNumber>) is
                // parsed; the left side is used when both sides do. Short dimension numbers are
                // converted to full numbers, and keys without a known short number are dropped.
                if (fullLFormula.contains("@TMP." + templateNumber)) {
                    VTFormula vtFormula = new VTFormula(fullLFormula);
                    Map<String, String> dimToMem_num = vtFormula.getFormulaToMemStr(fullLFormula).getDimToMem_Num();
                    dimToMem_num.forEach((k, v) -> {
                        if (shortNumber2NumberMap.containsKey(k)) {
                            dim2MemberNum.put(shortNumber2NumberMap.get(k), v);
                        }
                    });
                } else if (fullRFormula.contains("@TMP." + templateNumber)) {
                    VTFormula vtFormula = new VTFormula(fullRFormula);
                    Map<String, String> dimToMem_num = vtFormula.getFormulaToMemStr(fullRFormula).getDimToMem_Num();
                    dimToMem_num.forEach((k, v) -> {
                        if (shortNumber2NumberMap.containsKey(k)) {
                            dim2MemberNum.put(shortNumber2NumberMap.get(k), v);
                        }
                    });
                } else {
                    // Returning here abandons the whole org, not just this report.
                    log.info(String.format("模板编码[%s] ,勾稽公式[%s]的全公式[%s],[%s]解析后维度成员为空，导出json文件失败：", templateNumber, chkReport.getString("chkformula.number"), fullLFormula, fullRFormula));
                    return null;
                }
                if (dim2MemberNum.isEmpty()) {
                    log.info(String.format("模板编码[%s] ,勾稽公式[%s]的全公式[%s],[%s]解析后维度成员为空，导出json文件失败：", templateNumber, chkReport.getString("chkformula.number"), fullLFormula, fullRFormula));
                    return null;
                }
                // 3. 生成exportJsonArray内容
                sm2TmpModel.p1.getBook().getSheet(0).iteratorCells(c -> {
                    // 通过勾稽批注的维度成员信息，判断当前单元格是否是目标单元格
                    boolean flag = true;
                    if (!c.isMdDataDomain()){
                        return;
                    }
                    for (IDimMember dimMember : c.getMemberFromUserObject()){
                        for (Map.Entry<String, String> entry : dim2MemberNum.entrySet()) {
                            if (entry.getKey().equals(dimMember.getDimension().getNumber())){
                                if (!entry.getValue().equals(dimMember.getNumber())){
                                    flag = false;
                                }
                            }
                        }
                    }
                    if (!flag){
                        return;
                    }
                    JqExportChkNoteInfo info = new JqExportChkNoteInfo();
                    // The org code is the source member number followed by its source report type.
                    info.setOrgNumber(dimMappingDyn.getString("srcmembnumber") + dimMappingDyn.getString("srcreporttype"));
                    info.setTableNumber(sheetMapping.getString("sheetname"));
                    // 默认公式方案为空，其他公式方案设置对应的公式方案名称
                    info.setFormulaScheme("default".equals(formulaMapping.getString("scheme.number")) ? "" : formulaMapping.getString("scheme.name"));
                    info.setFormulaNumber(chkReport.getString("chkformula.number"));
                    info.setFormulaNumber(jqFormulaNumber);
                    info.setErrorHint(chkReport.getString("note"));
                    // For a cell inside a float area, the names of its floated line members are
                    // collected at their offsets, and the float's dbf file name is looked up by
                    // the area's original range.
                    PositionInfo inAreaPosition = sm2TmpModel.p1.getInAreaPositionByRow(c.getRow(), c.getCol());
                    BasePointInfo basePoint = inAreaPosition.getBasePoint(c);
                    if (basePoint != null) {
                        List<FloatAreaInfo> floatAreaInfos = nexusMap.get(orgentry.getString("org_number.number") + "|" + sheetMapping.get("template.name"));
                        if (floatAreaInfos != null) {
                            Optional<FloatAreaInfo> optional = floatAreaInfos.stream().filter(f -> f.getDynRange().equals(basePoint.getOriginalDynaRange())).findFirst();
                            if (optional.isPresent() && tmp2FloatArea.containsKey(templateNumber)) {
                                List<String> floatMembers = new LinkedList<>();
                                basePoint.getBasePointInnerLineInfo().forEach(l -> {
                                    if (l.isFloated()) {
                                        int index = l.getOffset();
                                        String dimNumber = l.getDimension().getNumber();
                                        DimMember dimMember = c.getMemb4UserObject(dimNumber);
                                        // LinkedList.add(index) requires each offset to be at most
                                        // the current list size when it arrives.
                                        floatMembers.add(index, dimMember.getName());
                                    }
                                });
                                info.setFloatMembers(floatMembers);
                                Map<String, String> floatArea2DbfFile = tmp2FloatArea.get(templateNumber);
                                info.setFloatDbfFileName(floatArea2DbfFile.get(optional.get().getOrginDynRange()));
                            }
                        }
                    }

                    // Row-type formulas record the JQ row and column-type formulas the JQ column,
                    // both read from the sheet's cell mapping JSON; other types record neither.
                    if (formulaMapping.getInt("entryentity.jqchktype") == JqChkTypeEnum.ROW.getCode()) {
                        // 获取单元格映射信息
                        DynamicObject cellMapping = cellMappings.stream().filter(s -> s.getLong("sheetmappingid") == sheetMapping.getLong("id")).findFirst().get();
                        findJqRowOrColIndex(0, c, cellMapping, info);
                    } else if (formulaMapping.getInt("entryentity.jqchktype") == JqChkTypeEnum.COLUMN.getCode()) {
                        // 获取单元格映射信息
                        DynamicObject cellMapping = cellMappings.stream().filter(s -> s.getLong("sheetmappingid") == sheetMapping.getLong("id")).findFirst().get();
                        findJqRowOrColIndex(1, c, cellMapping, info);
                    }
                    Object infoJson = JSONObject.toJSON(info);
                    exportJsonArray.add(infoJson);
                });
            } catch (Exception e) {
                log.error(String.format("勾稽公式[%s]的全公式[%s],[%s]解析失败，导出json文件失败：", chkReport.getString("chkformula.number"), fullLFormula, fullRFormula), e);
                return null;
            }
        }
        String resultJson = exportJsonArray.toJSONString();
        if (exportJsonArray.isEmpty()) {
            return null;
        }
        return exportJsonArray;
    }

    /**
     * Looks up the key row#col in the mapping JSON, whose data array holds objects with
     * g_-prefixed entries listing {excelKey: [jqIndex, ...]} maps. The first element of the
     * matching list is split on # and its row part (type 0) or column part (type 1) is stored on
     * info. Example: key 3#2 mapped to ["12#5"] sets row 12 or column 5. A later match overwrites
     * an earlier one.
     */
    private void findJqRowOrColIndex(int type, Cell c, DynamicObject cellMapping, JqExportChkNoteInfo info) {
        // 锁定指标行
        String cellIndexKey = c.getRow() + "#" + c.getCol();
        JSONObject jsonMap = JSONObject.parseObject(cellMapping.getString("mappingjson"));
        JSONArray dataList = jsonMap.getJSONArray("data");
        for (int i = 0; i < dataList.size(); i++) {
            JSONObject data = (JSONObject) dataList.get(i);
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                JSONArray cellIndexList = JSONArray.parseArray(entry.getValue().toString());
                if (entry.getKey().startsWith("g_")) {
                    Optional<Object> matchObj = cellIndexList.stream().filter(p -> ((JSONObject) p).containsKey(cellIndexKey)).findAny();
                    if (matchObj.isPresent()) {
                        String jqCellIndex = (String) ((JSONObject) matchObj.get()).getJSONArray(cellIndexKey).get(0);
                        String[] split = jqCellIndex.split("#");
                        if (type == 0) {
                            info.setRow(Integer.valueOf(split[0]));
                        } else {
                            info.setColumn(Integer.valueOf(split[1]));
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps each target org number of the current integration scheme to its source member number
     * and report type; a duplicate target keeps the last row read.
     */
    public Map<String, Pair<String, String>> getSrcOrg2JQCodeType() {
        Map<String, Pair<String, String>> src2JQCodeTypes = new HashMap<>(16);
        QFBuilder qfBuilder = new QFBuilder("schemeid", "=", getIsSchemeId());
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_issinglemap",
                "srcmembnumber,targmembnumber,srcreporttype", qfBuilder.toArray());
        for (DynamicObject dy : doc) {
            src2JQCodeTypes.put(dy.getString("targmembnumber"),
                    Pair.onePair(dy.getString("srcmembnumber"), dy.getString("srcreporttype")));
        }
        return src2JQCodeTypes;
    }

    /**
     * @param attachments
     * @return org_number, <filenname,fileUrl>
     */
    public Table<String, String, List<Pair<String, String>>> classifyAttachment(DynamicObjectCollection attachments) {
        //org , tmp , List<name,url>
        Table<String, String, List<Pair<String, String>>> org2Tmp2URLs = HashBasedTable.create();
        // Allowed fiscal year and period pairs, stored as FY number_period number.
        Set<String> fy_Periods = new HashSet<>(16);
        for (FYPeriodPair pair : fyPeriodPairs) {
            fy_Periods.add(pair.getFy().getString("number") + "_" + pair.getPeriod().getString("number"));
        }
        // Collects every weaving and unweaving key (year|period|orgId|templateId) of the export,
        // so that only attachments of exported sheets pass the filter.
        Set<String> filterKeys = new HashSet<>(16);
        for (ReportExportInfo exportInfo : tempReportInfo.getExportInfos()) {
            if (exportInfo.getWeavings() != null) {
                filterKeys.addAll(exportInfo.getWeavings().keySet());
            }
            filterKeys.addAll(exportInfo.getUnweavings());
        }

        for (DynamicObject attachment : attachments) {
            String orgNumber = attachment.getString("noteinfo.entity.number");
            String sceneNumber = attachment.getString("noteinfo.scene.number");
            String yearNumber = attachment.getString("noteinfo.year.number");
            String periodNumber = attachment.getString("noteinfo.period.number");
            String tmpId = attachment.getString("noteinfo.template.id");
            String tmpNumber = attachment.getString("noteinfo.template.number");
            String dimensionstr = attachment.getString("noteinfo.dimensionstr");
            // 实体为空时从维度串中解析，格式为: Entity|组织number,Scenario|场景number,FY|年次number,Period|期间number,...
            if (orgNumber == null) {
                // Example in the stated format: for Entity|E1,Scenario|S1,FY|Y1,Period|P1,
                // splitting on the Entity dimension number plus | leaves E1,Scenario|... and the
                // text before the first comma is E1.
                String str = dimensionstr.split(DimTypesEnum.ENTITY.getNumber() + "\\|")[1];
                orgNumber = str.split(",")[0];
                str = dimensionstr.split(DimTypesEnum.SCENARIO.getNumber() + "\\|")[1];
                sceneNumber = str.split(",")[0];
                str = dimensionstr.split(DimTypesEnum.YEAR.getNumber() + "\\|")[1];
                yearNumber = str.split(",")[0];
                str = dimensionstr.split(DimTypesEnum.PERIOD.getNumber() + "\\|")[1];
                periodNumber = str.split(",")[0];
            }
            // Maps org number to org id so the filter key can be rebuilt with the id. Two orgs
            // sharing a number would make toMap throw.
            Map<String, Long> orgNum2Ids = getTempReportInfo().getId2OrgDys().entrySet().stream().collect(Collectors.toMap(v -> v.getValue().getString("number"), k -> k.getKey()));
            // An attachment must match an exported year|period|orgId|templateId key and an
            // exported year and period pair.
            if (!filterKeys.contains(yearNumber + "|" + periodNumber + "|" + orgNum2Ids.get(orgNumber) + "|" + tmpId)) {
                continue;
            }
            if (!fy_Periods.contains(yearNumber + "_" + periodNumber)) {
                continue;
            }
            // Groups attachments by org number (row key) and scene&year&period&template (column
            // key); zipFiles later splits this column key on &.
            if (org2Tmp2URLs.get(orgNumber, sceneNumber + "&" + yearNumber + "&" + periodNumber + "&" + tmpNumber) != null) {
                org2Tmp2URLs.get(orgNumber, sceneNumber + "&" + yearNumber + "&" + periodNumber + "&" + tmpNumber).add(Pair.onePair(attachment.getString("name"), attachment.getString("url")));
            } else {
                List<Pair<String, String>> urls = new ArrayList<>(8);
                urls.add(Pair.onePair(attachment.getString("name"), attachment.getString("url")));
                org2Tmp2URLs.put(orgNumber, sceneNumber + "&" + yearNumber + "&" + periodNumber + "&" + tmpNumber, urls);
            }
        }
        return org2Tmp2URLs;
    }

    /**
     * Queries check-note attachments in two groups combined by OR. Type 2 notes are limited to
     * this model, scenario, the export's years, periods, orgs and templates. Type 1 notes are
     * limited only by model and template. Returns an empty collection when there is no export
     * info.
     */
    public DynamicObjectCollection getAttachments() {
        List<Long> yearIds = new ArrayList<>(16);
        List<Long> periodIds = new ArrayList<>(16);
        List<Long> entityIds = new ArrayList<>(16);

        for (FYPeriodPair pair : fyPeriodPairs) {
            yearIds.add(pair.getFy().getLong("id"));
            periodIds.add(pair.getPeriod().getLong("id"));
        }
        if (tempReportInfo == null) {
            return new DynamicObjectCollection();
        }
        for (ReportExportInfo exportInfo : tempReportInfo.getExportInfos()) {
            if (exportInfo.getWeavings() != null) {
                for (Map.Entry<String, DynamicObject> entry : exportInfo.getWeavings().entrySet()) {
                    String orgKey = entry.getKey().split("\\|")[2];
                    entityIds.add(Long.valueOf(orgKey));
                }
            }
            for (String entry : exportInfo.getUnweavings()) {
                String orgKey = entry.split("\\|")[2];
                entityIds.add(Long.valueOf(orgKey));
            }
        }
        Set<String> tmpNums = tempReportInfo.getAllTemps().values().stream().map(d -> d.getString("number")).collect(Collectors.toSet());
        QFilter type2Filter = new QFilter("model", "=", modelId);
        type2Filter.and(new QFilter("scene", "=", scene_view.getLong("id")));
        // Years and periods are filtered as separate lists, so year and period combinations that
        // were not exported can also match; classifyAttachment filters those pairs out afterwards.
        type2Filter.and(new QFilter("year", "in", yearIds));
        type2Filter.and(new QFilter("period", "in", periodIds));
        type2Filter.and(new QFilter("entity", "in", entityIds));
        type2Filter.and(new QFilter("template.number", "in", tmpNums));
        type2Filter.and(new QFilter("attachmenttype", "=", "2"));
        QFilter type1Filter = new QFilter("model", "=", modelId);
        type1Filter.and(new QFilter("attachmenttype", "=", "1"));
        type1Filter.and(new QFilter("template.number", "in", tmpNums));
        // type1Filter carries no org, year or period condition, so type 1 attachments come back
        // for every org and are narrowed in classifyAttachment.
        type2Filter.or(type1Filter);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_chknoteinfo", "id", type2Filter.toArray());
        List<Long> noteInfoIds = doc.stream().map(d -> d.getLong("id")).collect(Collectors.toList());

        return QueryServiceHelper.query("bcm_chkattachment",
                "id,noteinfo.dimensionstr,noteinfo.scene.id,noteinfo.scene.number,noteinfo.year.id,noteinfo.year.number,noteinfo.year.name,noteinfo.period.id,noteinfo.period.number,noteinfo.period.name,noteinfo.entity.id,noteinfo.entity.number,noteinfo.entity.name,noteinfo.template.id,noteinfo.template.number,noteinfo.template.name,url,name",
                new QFilter[]{new QFilter("noteinfo", "in", noteInfoIds)});
    }

    /**
     * Builds the INI text for one org file. In merge mode the text only feeds mergeModel and
     * nothing is saved, so the result is null. Otherwise the text is saved as <fileNm>.ini in GBK
     * encoding and the name is added to fileList.
     */
    public String exportINIFile(String fileKey, String fileNm, Long isSchemeId, MergeIniFileModel mergeModel) throws UnsupportedEncodingException {
        if (cache == null) {
            cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        }
        String content = writeINIContent(fileKey, fileNm, isSchemeId, mergeModel);
        if (content == null) {
            return null;
        }
        if (!isMergeINI) {
            fileList.add(fileNm + ".ini");
            return cache.saveAsUrl(fileNm + ".ini", content.getBytes("GBK"), 5000);
        }
        return null;
    }

    /**
     * Saves the merged INI as <name>.ini in GBK encoding with a timeout argument of 5000 and adds
     * the name to fileList.
     */
    private String mergeIniFile(String name, MergeIniFileModel mergeModel) throws UnsupportedEncodingException {
        if (cache == null) {
            cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        }
        String content = mergeINIContent(mergeModel);
        fileList.add(name + ".ini");
        return cache.saveAsUrl(name + ".ini", content.getBytes("GBK"), 5000);
    }


    /**
     * Assembles the [Set] Dir line, the [File] lines collected per org, and the [Sheet] and
     * [Nexus] lines of non-floating sheets gathered by writeINIContent. Lines end with the
     * configured line.separator, defaulting to \n.
     */
    private String mergeINIContent(MergeIniFileModel mergeModel) {
        StringBuilder sb = new StringBuilder();
        String sp = ConfigurationUtil.getString("line.separator", "\n");
        sb.append("[Set]").append(sp);
        sb.append("Dir=").append(fileAddress).append(sp);
        sb.append(sp).append("[File]").append(sp);
        mergeModel.getFileList().forEach(k -> sb.append(k).append(sp));
        sb.append(sp).append("[Sheet]").append(sp);
        for (Map.Entry<String, String> entry : mergeModel.getSheetMap().entrySet()) {
            sb.append(entry.getKey()).append("=").append(entry.getValue()).append(sp);
        }
        sb.append(sp).append("[Nexus]").append(sp);
        for (Map.Entry<String, String> entry : mergeModel.getNexusMap().entrySet()) {
            sb.append(entry.getKey()).append("=").append(entry.getValue());
            sb.append(sp);
        }
        return sb.toString();
    }

    /**
     * The fileKey parts are separated by @: the org id comes first, and the report data type is
     * the text after the last @. The INI holds a [Set] Dir line, a [File] line naming the xls,
     * [Sheet] lines mapping sheet name to template name, and [Nexus] lines mapping JQ cell indices
     * to Excel cells. Example: key 123@Y1@P1@R1 gives org id 123 and report data R1.
     */
    private String writeINIContent(String fileKey, String fileNm, Long isSchemeId, MergeIniFileModel mergeModel) {
        long orgId = Long.parseLong(fileKey.substring(0, fileKey.indexOf('@')));
        String orgNumber = MemberReader.findEntityMemberById(getModelId(), orgId).getNumber();
        String reportData = fileKey.substring(fileKey.lastIndexOf('@') + 1);
        StringBuilder sb = new StringBuilder();
        String sp = ConfigurationUtil.getString("line.separator", "\n");

        // 根据orgId查询组织编码
        DynamicObject orgDyn = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number", new QFilter[]{new QFilter("id", "=", orgId)});

        // 该组织对应的分表
        DynamicObject dimMappingDyn = QueryServiceHelper.queryOne("bcm_issinglemap", "srcmembname,srcmembnumber,srcreporttype,targmembname,targmembnumber,targmembid",
                new QFilter[]{new QFilter("schemeid", "=", isSchemeId), new QFilter("targmembnumber", "=", orgNumber), new QFilter("reportdatatype", "=", reportData)});
        // Without a mapping for this org and report data type, no INI is produced.
        if (dimMappingDyn == null) {
            return null;
        }
        // 获取指标映射分表
        DynamicObjectCollection sheetMappingDyns = QueryServiceHelper.query("bcm_issheetmapping", "id,sheetname, template.name,isfloat",
                new QFilter[]{
                        new QFilter("scheme", "=", isSchemeId),
                        new QFilter("mappingstatus", "=", "1"),
                        new QFilter("effectstatus", "=", "1"),
                        new QFilter("template", "in", tempDoc.stream().map(dyn -> dyn.get("report_number.id")).collect(Collectors.toList()))}, "seqnum");
        List<Long> sheetMappingIds = new ArrayList<>(sheetMappingDyns.size());
        sheetMappingDyns.forEach(dyn -> sheetMappingIds.add(dyn.getLong("id")));
        // 根据指标映射分表获取指标映射单元格数据
        DynamicObjectCollection cellMappings = QueryServiceHelper.query("bcm_iscellmappingdata", "sheetmappingid,mappingjson",
                new QFilter[]{new QFilter("sheetmappingid", "in", sheetMappingIds)});

        // 根据组织编码，分表，指标映射单元格数据写到ini文件
        sb.append("[Set]").append(sp);
        sb.append("Dir=").append(fileAddress).append(sp);
        sb.append(sp).append("[File]").append(sp);
        String fileYearMonth = getFileNameYearMonth(dimMappingDyn.getString("srcmembnumber"), dimMappingDyn.getString("srcreporttype"), isSchemeId, fileKey);
        // The File line has the form <name code>=<source member name>&<dir>\<fileNm>.xls, and the
        // same line is added to the merged model.
        sb.append(fileYearMonth).append("=").append(dimMappingDyn.getString("srcmembname")).append("&").append(fileAddress).append('\\').append(fileNm).append(".xls").append(sp);
        StringBuilder filesb = new StringBuilder();
        mergeModel.getFileList().add(filesb.append(fileYearMonth).append("=").append(dimMappingDyn.getString("srcmembname")).append("&").append(fileAddress).append('\\').append(fileNm).append(".xls").toString());
        sb.append(sp).append("[Sheet]").append(sp);
        sheetMappingDyns.forEach(dyn -> sb.append(dyn.getString("sheetname")).append("=").append(dyn.getString("template.name")).append(sp));
        // Only non-floating sheets (isfloat "0") go into the merged model's [Sheet] section.
        sheetMappingDyns.forEach(dyn -> {
            // 非浮动表内和表内取数取配置
            if ("0".equals(dyn.getString("isfloat"))) {
                mergeModel.getSheetMap().put(dyn.getString("sheetname"), dyn.getString("template.name"));
            }
        });
        sb.append(sp).append("[Nexus]").append(sp);
        HashMap<Long, DynamicObject> cellMappingMap = new HashMap<>(cellMappings.size());
        // One cell mapping per sheet mapping; a later row for the same sheet mapping replaces the
        // earlier one.
        cellMappings.forEach(dyn -> {
            DynamicObject object = cellMappingMap.put(dyn.getLong("sheetmappingid"), dyn);
        });

        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "exportbyrange", new QFilter[]{new QFilter("id", "=", isSchemeId)});
        // With exportbyrange, fixed cells are collected as JqExportModel items and written through
        // JqExportHelper.mergeIniFile instead of one pair per cell.
        boolean exportByRange = scheme != null && scheme.getBoolean("exportbyrange");

        for (DynamicObject sheetmapping : sheetMappingDyns) {
            sb.append(sheetmapping.getString("sheetname")).append("=");
            Long sheetMappingId = sheetmapping.getLong("id");
            if (cellMappingMap.containsKey(sheetMappingId)) {
                JSONObject jsonMap = JSONObject.parseObject(cellMappingMap.get(sheetMappingId).getString("mappingjson"));
                JSONArray dataList = jsonMap.getJSONArray("data");
                // 浮动区域序号与累计浮动行数
                int floatSeq = 1;
                int floatRowCount = 0;
                for (int i = 0; i < dataList.size(); i++) {
                    JSONObject data = (JSONObject) dataList.get(i);
                    for (Map.Entry<String, Object> entry : data.entrySet()) {
                        // Float area infos are looked up by org number|template name, in the order
                        // the areas occur.
                        List<FloatAreaInfo> floatAreaInfos = nexusMap.get(orgDyn.get("number") + "|" + sheetmapping.get("template.name"));

                        JSONArray cellIndexList = JSONArray.parseArray(entry.getValue().toString());
                        // 只处理 group节点 和 origin节点
                        List<JqExportModel> jqModels = new ArrayList<>(16);
                        // g_ entries are fixed cells. Each {row#col: [.., "[jqRow,jqCol]"]}
                        // becomes {jqRow}{jqCol}={row+1+floatRowCount}{col+1 as
                        // ToNumberSystem26};. Example: key 4#2 mapped to [7,3] with floatRowCount
                        // 5 writes {7}{3}={10}{ToNumberSystem26(3)};.
                        if (entry.getKey().startsWith("g_")) {
                            // 取行列位数
                            StringBuilder nexusSb = new StringBuilder();
                            for (int j = 0; j < cellIndexList.size(); j++) {
                                HashMap<String, Object> cellIndex = JSONObject.parseObject(cellIndexList.get(j).toString(), HashMap.class);
                                for (Map.Entry<String, Object> indexEntry : cellIndex.entrySet()) {
                                    List<String> value = (List<String>) indexEntry.getValue();
                                    // 无效的
                                    if (value.isEmpty() || StringUtils.isEmpty(value.get(1))) {
                                        continue;
                                    }

                                    String[] jqIndexArray = value.get(1).replaceAll("\\[|\\]", "").split(",");
                                    String[] excelIndexArray = indexEntry.getKey().split("#");

                                    if (exportByRange) {
                                        jqModels.add(new JqExportModel(Integer.parseInt(excelIndexArray[0]) + 1 + floatRowCount, Integer.parseInt(excelIndexArray[1]) + 1, jqIndexArray[0], jqIndexArray[1]));
                                    } else {
                                        String jqIndex = "{" + jqIndexArray[0] + "}" + "{" + jqIndexArray[1] + "}";
                                        nexusSb.append(jqIndex).append("=");
                                        sb.append(jqIndex).append("=");
                                        String excelIndex = "{" + (Integer.parseInt(excelIndexArray[0]) + 1 + floatRowCount) + "}" + "{" + TurnSystem26Util.ToNumberSystem26(Integer.parseInt(excelIndexArray[1]) + 1) + "}";
                                        sb.append(excelIndex).append(";");
                                        nexusSb.append(excelIndex).append(";");
                                    }
                                }
                            }
                            if (exportByRange) {
                                String content = JqExportHelper.mergeIniFile(jqModels);
                                sb.append(content);
                                // 非浮动表内和表内取数取配置
                                if ("0".equals(sheetmapping.getString("isfloat"))) {
                                    mergeModel.getNexusMap().put(sheetmapping.getString("sheetname"), content);
                                }
                            } else {
                                // Map put keeps one text per sheet name, so a later g_ entry for
                                // the same sheet replaces the earlier text in the merged model.
                                if ("0".equals(sheetmapping.getString("isfloat"))) {
                                    mergeModel.getNexusMap().put(sheetmapping.getString("sheetname"), nexusSb.toString());
                                }
                            }
                        } else {
                            // 浮动区域内的节点，origin
                            StringBuilder nexusSb = new StringBuilder();
                            Set<String> rowSet = new LinkedHashSet<>(16);
                            Set<String> colSet = new LinkedHashSet<>(16);
                            Set<String> excelRowSet = new LinkedHashSet<>(16);
                            Set<String> excelColSet = new LinkedHashSet<>(16);
                            // When fewer float infos exist than float entries, the extra entries
                            // are skipped.
                            if (floatAreaInfos == null || floatAreaInfos.size() < floatSeq) {
                                continue;
                            }
                            FloatAreaInfo floatAreaInfo = floatAreaInfos.get(floatSeq - 1);
                            floatSeq++;
                            int countFRows = floatAreaInfo.getFloatRowCount();

                            for (int j = 0; j < cellIndexList.size(); j++) {
                                HashMap<String, Object> cellIndex = JSONObject.parseObject(cellIndexList.get(j).toString(), HashMap.class);
                                for (Map.Entry<String, Object> indexEntry : cellIndex.entrySet()) {
                                    List<String> value = (List<String>) indexEntry.getValue();
                                    if (value.isEmpty() || StringUtils.isEmpty(value.get(1))) {
                                        continue;
                                    }
                                    String[] jqIndexArray = value.get(1).replaceAll("\\[|\\]", "").split(",");
                                    rowSet.add(jqIndexArray[0]);
                                    colSet.add(jqIndexArray[1]);
                                    // 单元格在Excel表中的坐标
                                    String[] excelIndexArray = indexEntry.getKey().split("#");
                                    excelRowSet.add(String.valueOf(Integer.parseInt(excelIndexArray[0]) + 1 + floatRowCount));
                                    excelRowSet.add(String.valueOf(Integer.parseInt(excelIndexArray[0]) + floatRowCount + countFRows));
                                    excelColSet.add(TurnSystem26Util.ToNumberSystem26(Integer.parseInt(excelIndexArray[1]) + 1));
                                }
                            }
                            // 累计浮动新增的行数，用于后续区域的行偏移
                            floatRowCount += floatAreaInfo.getOrgFloatRowCount() >= countFRows ? 0 : countFRows - floatAreaInfo.getOrgFloatRowCount();
                            sb.append("{");
                            sb.append(rowSet.stream().collect(Collectors.joining(",")));
                            sb.append("}").append("{");
                            sb.append(colSet.stream().collect(Collectors.joining(",")));
                            sb.append("}").append("=");
                            sb.append("{");
                            sb.append(String.join("~", excelRowSet));
                            sb.append("}").append("{");
                            sb.append(String.join(",", excelColSet));
                            sb.append("}").append(";");

                            nexusSb.append("{");
                            nexusSb.append(rowSet.stream().collect(Collectors.joining(",")));
                            nexusSb.append("}").append("{");
                            nexusSb.append(colSet.stream().collect(Collectors.joining(",")));
                            nexusSb.append("}").append("=");
                            nexusSb.append("{");
                            nexusSb.append(String.join("~", excelRowSet));
                            nexusSb.append("}").append("{");
                            nexusSb.append(String.join(",", excelColSet));
                            nexusSb.append("}").append(";");

                            // 非浮动表内和表内取数取配置
                            if ("0".equals(sheetmapping.getString("isfloat"))) {
                                mergeModel.getNexusMap().put(sheetmapping.getString("sheetname"), nexusSb.toString());
                            }
                        }
                    }
                }
                // Each sheet's Nexus line ends with the separator, including sheets without a cell
                // mapping.
                sb.append(sp);
            } else {
                sb.append(sp);
            }
        }
        return sb.toString();
    }

    /**
     * Builds the file name code. Without INI rule rows for the scheme, it is the source member
     * number followed by the report type. Otherwise the rule values, in ordernum order, append the
     * enterprise code, report type, year or period, where the period prefers the scheme's period
     * mapping over the one parsed from fileKey. Other rule kinds append nothing.
     */
    public String getFileNameYearMonth(String srcmembnumber, String srcreporttype, Long isSchemeId, String fileKey) {
        StringBuilder sb = new StringBuilder();
        QFilter pf = new QFilter("scheme", "=", isSchemeId);
        DynamicObjectCollection datas = QueryServiceHelper.query("bcm_iniruledata", "value", new QFilter[]{pf}, "ordernum asc");

        if (datas == null || datas.isEmpty()) {
            sb.append(srcmembnumber).append(srcreporttype);
        } else {
            Pair<String, String> ymPair = getYmPair(fileKey);
            String periodNumber = getPeriodMapping(isSchemeId, fileKey);
            String value = null;
            for (DynamicObject data : datas) {
                value = data.getString("value");
                switch (RpaIniFileEnum.getRpaIniFileEnumByNumber(value)) {
                    case ENTERPRISECODE:
                        sb.append(srcmembnumber);
                        break;
                    case REPORTTYPECODE:
                        sb.append(srcreporttype);
                        break;
                    case YEAR:
                        sb.append(ymPair.p1);
                        break;
                    case PERIOD:
                        sb.append(Objects.isNull(periodNumber) ? ymPair.p2 : periodNumber);
                        break;
                }
            }
        }

        return sb.toString();
    }

    /**
     * 查询期间映射，得到源期间
     *
     * @param isSchemeId
     * @param fileKey    以@分隔，第三段为期间编码
     * @return
     */
    private String getPeriodMapping(Long isSchemeId, String fileKey) {
        // Loads the same id as a bcm_regrscheme. Returns null when it is absent or has no period
        // rows; otherwise returns the srcperiod of the row whose period number equals the third
        // fileKey part, or null when no row matches.
        DynamicObject regScheme = BusinessDataServiceHelper.loadSingle(isSchemeId, "bcm_regrscheme");
        if (Objects.isNull(regScheme)) {
            return null;
        }
        DynamicObjectCollection periodentity = regScheme.getDynamicObjectCollection("periodentity");
        if (CollectionUtils.isEmpty(periodentity)) return null;

        String periodNumber = fileKey.split("@")[2];
        for (DynamicObject entity : periodentity) {
            if (periodNumber.equals(entity.getString("period.number"))) {
                return entity.getString("srcperiod");
            }
        }
        return null;
    }

    private Pair<String, String> getYmPair(String fileKey) {
        // The year is the second fileKey part with FY removed; the period is the third part with
        // every occurrence of each listed code removed. Example: x@FY21@M_M03@y gives (21, 03).
        String[] fileNmArr = fileKey.split("@");
        List<String> mcodeList = new ArrayList<>();
        mcodeList.add("M_M");
        mcodeList.add("M_HF");
        mcodeList.add("M_Q");
        mcodeList.add("HF_HF");
        mcodeList.add("Q_Q");
        mcodeList.add("Q_HF");
        for (String str : mcodeList) {
            fileNmArr[2] = fileNmArr[2].replace(str, "");
        }
        return Pair.onePair(fileNmArr[1].replace("FY", ""), fileNmArr[2]);
    }

    /**
     * Saves the bytes as fileName + suffix with the inherited timeOut; the suffix must include the
     * dot.
     */
    public String downloadFile(ByteArrayOutputStream oo, String fileName, String suffix) {
        if (cache == null) {
            cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        }
        return cache.saveAsUrl(fileName + suffix, oo.toByteArray(), timeOut);
    }

    protected String getFileSuffix() {
        // Maps filetype 0 to xls, 1 to doc, 2 to pdf and 3 to xlsx; any other value also gives
        // xlsx.
        switch (getFiletype()) {
            case "0":
                return "xls";
            case "1":
                return "doc";
            case "2":
                return "pdf";
            case "3":
                return "xlsx";
            default:
                return "xlsx";

        }

    }

    /**
     * Writes the workbook to memory and stores it in the temp cache, returning the URL or an empty
     * string when writing fails. The workbook is disposed, which removes SXSSF's temporary files,
     * and closed in every case, so callers must not use it afterwards.
     */
    public String upLoadFileTemp(String fileName, SXSSFWorkbook workbook) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            workbook.write(out);
            return downloadFile(out, fileName, "." + getFileSuffix());
        } catch (IOException e) {
            log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
            return "";
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (workbook != null) {
                    try {
                        workbook.dispose();
                        workbook.close();
                        workbook = null;
                    } catch (IOException e) {
                        log.warn("导出Excel文件关闭输出流失败" + e);
                    } finally {
                        workbook = null;
                    }
                }
            } catch (IOException e) {
                log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));

            }

        }

    }

    /**
     * xls counterpart of the method above; the workbook is closed in every case, and an empty
     * string signals a write failure.
     */
    public String upLoadFileTemp(String fileName, HSSFWorkbook workbook) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            workbook.write(out);
            return downloadFile(out, fileName, "." + getFileSuffix());
        } catch (IOException e) {
            log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
            return "";
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (workbook != null) {
                    try {
                        workbook.close();
                        workbook = null;
                    } catch (IOException e) {
                        log.warn("导出Excel文件关闭输出流失败" + e);
                    } finally {
                        workbook = null;
                    }
                }
            } catch (IOException e) {
                log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));

            }

        }

    }


    protected void setSheetValue(XSSFWorkbook workbook, Pair<List<Map<String, Object>>, List<Map<String, Object>>> values, SheetInfo sheetInfo) throws ParseException {
        setSheetValue_old(workbook, values, sheetInfo);
    }

    /**
     * Writes values into the POI sheet. Float areas from ThreadCache are expanded first, and a
     * non-null result from dealFloatArea replaces the workbook that receives the values and is
     * returned; otherwise the given workbook is edited in place and null is returned. Number
     * formats are rescaled, p1 values with formulas and p2 values are applied, and the float state
     * is cleared at the end.
     */
    public XSSFWorkbook setSheetValue_old(XSSFWorkbook workbook, Pair<List<Map<String, Object>>, List<Map<String, Object>>> values, SheetInfo sheetInfo) throws ParseException {
        Map<Short, Short> fmtStyles = new HashMap<>(16);
        Set<Short> formatedStyles = new HashSet<>(16);
        CellCopyPolicy copyPolicy = new CellCopyPolicy();
        copyPolicy.setCopyCellValue(false);
        copyPolicy.setCopyMergedRegions(false);
        XSSFWorkbook cache_wb = null;
        if (fileContext.isFloat()) {
            cache_wb = dealFloatArea(workbook, sheetInfo);

        }
        if (cache_wb != null) {
            workbook = cache_wb;

        }
        XSSFSheet sheet = workbook.getSheetAt(0);
        // If the sheet lookup gives null, the floated workbook (or null) is returned without
        // writing any values.
        if (sheet == null) {
            return cache_wb;
        }
        List<String> keys = new ArrayList<>(16);
        //收集需要单位换算的单元格并处理数字格式
        if (!fileContext.isSaveByDim()) {
            Iterator<Row> rowIt = sheet.rowIterator();
            List<String> failCells = new ArrayList<>(16);
            IllegalStateException error = null;
            while (rowIt.hasNext()) {
                Row row = rowIt.next();
                Iterator<org.apache.poi.ss.usermodel.Cell> cellIt = row.cellIterator();
                while (cellIt.hasNext()) {
                    org.apache.poi.ss.usermodel.Cell cell = cellIt.next();

                    try {
                        //获取单元格设置
                        if (cell.getCellType() != CellType.BLANK && POIUtil.isNeedUnitChange(cell.getCellStyle().getDataFormatString())) {
                            keys.add(cell.getRowIndex() + "@" + cell.getColumnIndex());
                        }
                        dealforceValueFont(workbook, fmtStyles, formatedStyles, (XSSFCell) cell);
                    } catch (IllegalStateException e) {
                        if (error == null) {
                            error = e;
                        }
                        failCells.add(cell.getRowIndex() + "-" + cell.getColumnIndex());
                    }
                }
            }
            if (error != null) {
                log.error("cell:" + String.join(",", failCells) + ThrowableHelper.generateFirstThreadCauseMessageInfo(error, 30));
            }
        }
        Iterator<Row> iterator = sheet.rowIterator();
        List<String> failCells = new ArrayList<>(16);
        Exception error = null;
        //值设置
        for (Map<String, Object> val : values.p1) {
            int r = (int) val.get("r");
            int c = (int) val.get("c");
            XSSFRow row = sheet.getRow(r);
            if (row == null) {
                row = sheet.createRow(r);
            }
            XSSFCell cell = row.getCell(c, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
            // 不导出公式 && 原单元格有公式 && 公式被清除 移除公式
            if (!isFormula && cell.getCellType() == CellType.FORMULA && val.containsKey("rf")) {
                cell.removeFormula();
            }
            // Saving by dimension writes values through setModelValue2Cell, which leaves template
            // Excel-only formula cells alone.
            if (fileContext.isSaveByDim()) {
                if (val.containsKey("v")) {
                    setModelValue2Cell(val.get("v"), cell, sheetInfo);
                }
                // The same formula rule as dealSpecialTmpJson: a null f clears the formula and
                // nothing is set, while a non-empty f is rewritten by getFormula.
                if (val.containsKey("f") && (val.get("f") == null || StringUtils.isNotEmpty((String) val.get("f")))) {
                    String resultField = getFormula(val);
                    if (StringUtils.isNotEmpty(resultField)) {
                        cell.setCellFormula(resultField);
                    }
                }
            } else {
                // Unit conversion applies only to cells recorded in keys by the format scan above,
                // and only to numeric values; other values are written unchanged.
                if (keys.contains(cell.getRowIndex() + "@" + cell.getColumnIndex())) {
                    Object value = val.get("v");
                    if (value instanceof Number) {
                        BigDecimal srcval = new BigDecimal(val.get("v").toString());
                        BigDecimal newval;
                        if (scale == -1) {
                            newval = srcval.divide(divisor, RoundingMode.HALF_UP);

                        } else {
                            newval = srcval.divide(divisor, scale, RoundingMode.HALF_UP);
                        }
                        SXSSFUtil.setCellValue(cell, newval);
                    } else {
                        SXSSFUtil.setCellValue(cell, val.get("v"));
                    }

                } else {
                    SXSSFUtil.setCellValue(cell, val.get("v"));
                }
                if (val.containsKey("f") && (val.get("f") == null || StringUtils.isNotEmpty((String) val.get("f")))) {
                    String resultField = getFormula(val);
                    if (StringUtils.isNotEmpty(resultField)) {
                        cell.setCellFormula(resultField);
                    }
                }
            }
        }
        for (Map<String, Object> val : values.p2) {
            int r = (int) val.get("r");
            int c = (int) val.get("c");
            XSSFRow row = sheet.getRow(r);
            if (row == null) {
                row = sheet.createRow(r);
            }
            XSSFCell cell = row.getCell(c, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
            // Formats are rescaled for p2 cells with an s entry, or for every p2 cell when the
            // service does not save by dimension.
            if (val.containsKey("s") || !isSaveByDim()) {
                dealforceValueFont(workbook, fmtStyles, formatedStyles, cell);
            }
            try {
                // 不导出公式 && 原单元格有公式 && 公式被清除 移除公式
                if (!isFormula && cell.getCellType() == CellType.FORMULA && val.containsKey("rf")) {
                    cell.removeFormula();
                }
                if (fileContext.isSaveByDim()) {
                    setModelValue2Cell(val.get("v"), cell, sheetInfo);
                } else {
                    Object value = val.get("v");
                    String dataFormatString = cell.getCellStyle().getDataFormatString();
                    // Here the format is read from the cell's current style, so p2 cells convert
                    // even if the earlier scan did not record them.
                    if (value instanceof Number && POIUtil.isNeedUnitChange(dataFormatString)) {
                        BigDecimal srcval = new BigDecimal(val.get("v").toString());
                        BigDecimal newval;
                        if (scale == -1) {
                            newval = srcval.divide(divisor, 9, RoundingMode.HALF_UP);
                        } else {
                            newval = srcval.divide(divisor, scale, RoundingMode.HALF_UP);
                        }
                        setModelValue2Cell(newval, cell, sheetInfo);
                    } else {
                        setModelValue2Cell(value, cell, sheetInfo);
                    }
                }
            } catch (FormulaParseException f) {
                if (cell.getCellType() == CellType.FORMULA) {
                    String fval = cell.getCTCell().getF().getStringValue();
                    cell.getCTCell().unsetF();
                    cell.setCellValue(fval);
                }
                if (error == null) {
                    error = f;
                }
                failCells.add(cell.getRowIndex() + "-" + cell.getColumnIndex());
            } catch (Exception e) {
                log.error("setSheetValue cell:" + cell.getRowIndex() + "-" + cell.getColumnIndex() + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
            }

        }
        if (error != null) {
            log.error("FormulaParseException:" + String.join(",", failCells) + ThrowableHelper.generateFirstThreadCauseMessageInfo(error, 30));

        }
        // Clears the float entries in ThreadCache and the float flag, so the next sheet handled on
        // this thread does not apply this sheet's floating again.
        ThreadCache.remove("floattype");
        ThreadCache.remove("floatarea");
        fileContext.setFloat(false);

        return cache_wb;
    }

    /**
     * Without a model sheet the value is always written. Otherwise the value is skipped for cells
     * whose template formula TempFormulaUtil.checkIsOnlyExcel accepts, leaving that cell to its
     * Excel formula. Errors are logged per cell and not rethrown.
     */
    private static void setModelValue2Cell(Object val, XSSFCell cell, SheetInfo sheetInfo) {
        try {
            if (sheetInfo.getSheet() == null) {
                SXSSFUtil.setCellValue(cell, val);
                return;
            }
            Cell cellModel = sheetInfo.getSheet().getCell(cell.getRowIndex(), cell.getColumnIndex());
            boolean isOnlyExcel = cellModel.hasFormula() && TempFormulaUtil.checkIsOnlyExcel(cellModel.getFormula().toLowerCase(Locale.ENGLISH));
            if (!isOnlyExcel) {
                SXSSFUtil.setCellValue(cell, val);
            }
        } catch (Exception e) {
            log.error("setModelValue2Cell cell:" + cell.getRowIndex() + "-" + cell.getColumnIndex() + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
        }
    }

    /**
     * Returns an empty string for a cleared formula (f null), and the raw formula when formulas
     * are not exported. With isFormula set, it returns MID("formula"&"_@_"&"value", len+4,
     * len(value)), which evaluates to the value while the formula text stays in the cell. Example:
     * formula ABC and value 12 give MID("ABC"&"_@_"&"12",7,2), which yields "12" and is wrapped as
     * Value(...) to give 12.
     */
    private String getFormula(Map<String, Object> val) {
        if (val.get("f") == null) { //清除公式
            return "";
        } else {
            if (!isFormula) {
                return val.get("f").toString();
            }
            String resultField;
            String formula = (String) val.get("f");

            //替换公式英文双引号 避免计算不识别
            String newFormula = replaceDoubleQuotesWithSingle(formula);
            int length = newFormula.length();
            // Excel limits a string literal in a formula to 255 characters, so long text is split
            // by insertAmpersands. The length is taken before splitting, and the added "&" pieces
            // only split the literal, so the evaluated text keeps that length.
            if (length >= 255) {
                newFormula = insertAmpersands(newFormula);
            }
            // A null value is written as 0, so the MID start still points past the _@_ marker.
            String v = val.get("v") == null ? "0" : val.get("v").toString();
            String result = escapeDoubleQuotes(v);
            //使用mid函数拼接公式与计算结果值,用于数据重新计算
            resultField = ("MID(\"" + newFormula + "\"&\"_@_\"&" + "\"" + result + "\"," + (length + 4) + "," + result.length() + ")");
            // Numeric results are wrapped in Value so the cell holds a number rather than text.
            if (isPureDigit(result)) {
                resultField = "Value(" + resultField + ")";
            }
            return resultField;
        }
    }

    private boolean isPureDigit(String str) {
        if (StringUtils.isEmpty(str)) {
            return false;
        }
        // Accepts optionally negative integers and decimals such as -12.5; forms such as 1e5,
        // 1,000 or .5 do not match.
        String numberRegex = "^-?\\d+(\\.\\d+)?$";
        return str.trim().matches(numberRegex);
    }

    private String escapeDoubleQuotes(String input) {
        if (StringUtils.isEmpty(input)) {
            return "0";
        }
        // Doubles each quote so the value can sit inside a quoted formula literal; an empty value
        // becomes 0.
        return input.replace("\"", "\"\"");
    }

    private String replaceDoubleQuotesWithSingle(String input) {
        if (StringUtils.isEmpty(input)) {
            return "";
        }
        return input.replace("\"", "'");
    }

    private String insertAmpersands(String original) {
        // Text of 200 characters or fewer is returned unchanged. Example: 450 characters become
        // 200 + "&" + 200 + "&" + 50.
        if (original == null || original.length() <= 200) return original;
        StringBuilder sb = new StringBuilder();
        int length = original.length();
        int start = 0;
        while (start < length) {
            int end = Math.min(start + 200, length);
            sb.append(original.substring(start, end));
            start = end;
            if (start < length) {
                sb.append("\"&\"");
            }
        }
        return sb.toString();
    }

    /**
     * Hook for float handling; delegates to floatSheet so subclasses can change it.
     */
    public XSSFWorkbook dealFloatArea(XSSFWorkbook workbook, SheetInfo sheetInfo) {
        return floatSheet(workbook, sheetInfo);
    }

    /**
     * 按原单元格格式 转 excel单元格格式
     *
     * @param workbook
     * @param fmtStyles
     * @param formatedStyles
     * @param cell
     */
    private void dealforceValueFont(XSSFWorkbook workbook, Map<Short, Short> fmtStyles, Set<Short> formatedStyles, XSSFCell cell) {
        if (formatedStyles.add(cell.getCellStyle().getIndex())) {
            String formatStr = cell.getCellStyle().getDataFormatString();
            String newformat = getNewFormatString(formatStr);
            int formatIndex = workbook.getStylesSource().putNumberFormat(newformat);
            if (scale > -1) {
                if (fmtStyles.containsKey(cell.getCellStyle().getIndex())) {
                    cell.setCellStyle(workbook.getCellStyleAt(fmtStyles.get(cell.getCellStyle().getIndex())));
                } else {
                    XSSFCellStyle copyStyle = cell.getCellStyle().copy();
                    copyStyle.setDataFormat(formatIndex);
                    fmtStyles.put(cell.getCellStyle().getIndex(), copyStyle.getIndex());
                    cell.setCellStyle(copyStyle);
                }
            }
        } else {
            if (fmtStyles.get(cell.getCellStyle().getIndex()) != null) {
                cell.setCellStyle(workbook.getCellStyleAt(fmtStyles.get(cell.getCellStyle().getIndex())));
            }
        }
    }

    /**
     * Rebuilds a number format with the decimal pattern newscaleStr. The part before the first dot
     * is kept, and newscaleStr plus the suffix from POIUtil.getCellDataFontAddr is appended; for
     * percent formats the first 00 is removed from newscaleStr. Example: 0.00% with newscaleStr
     * .0000 gives 0 + .00 + % = 0.00%. An empty newscaleStr keeps the original format.
     */
    private String getNewFormatString(String formatStr) {
        Pair<String, String> addr = POIUtil.getCellDataFontAddr(formatStr);
        String[] fs = formatStr.split("\\.");
        String prex = fs.length > 0 ? fs[0] : formatStr;
        String newformat;
        if (addr.p2.equals("%")) {
            if (newscaleStr.isEmpty()) {
                newformat = formatStr;
            } else {
                String scaleStr = newscaleStr.replaceFirst("00", "");
                String cyFormat = prex + scaleStr + addr.p2;
                newformat = cyFormat;

            }
        } else {
            if (newscaleStr.isEmpty()) {
                newformat = formatStr;
            } else {
                String cyFormat = prex + newscaleStr + addr.p2;
                newformat = cyFormat;
            }
        }
        // Formats starting with ¥ get an explicit negative section. Example: ¥#,##0.00 becomes
        // ¥#,##0.00;¥-#,##0.00.
        if (formatStr.startsWith("¥")) {
            String cyFormat = "¥" + newformat.substring(1) + ";¥-" + newformat.substring(1);
            newformat = cyFormat;
        } else if (formatStr.endsWith("$") && !newscaleStr.isEmpty()) {
            newformat = POIUtil.getDollarFormat(formatStr, newscaleStr);
        }
        // General has no decimal part, so it is replaced by 0 followed by the decimal pattern.
        if (formatStr.startsWith("General")) {
            String cyFormat = "0" + newscaleStr;
            newformat = cyFormat;

        }
        return newformat;
    }

    /**
     * 处理浮动区域（列浮动或行浮动）
     *
     * @param workbook
     * @param sheetInfo 避免列的浮动数据写错列
     * @return
     */
    protected XSSFWorkbook floatSheet(XSSFWorkbook workbook, SheetInfo sheetInfo) {
        // Reads the float areas that the data step left in ThreadCache under floatarea; when there
        // are none, the workbook is returned as it is. Column floating edits the sheet in place
        // and returns null, while row floating returns a new workbook. The entry is removed in
        // both cases so it is applied only once.
        Object floatAreasObj = ThreadCache.get("floatarea");
        if (floatAreasObj == null) {
            return workbook;
        }
        List<AutoFloatLogicImpl.FloatArea> floatAreas = (List<AutoFloatLogicImpl.FloatArea>) floatAreasObj;
        // The first area decides the direction for the whole sheet.
        if (floatAreas != null && !floatAreas.isEmpty() && floatAreas.get(0).isCol()) {
            floatColSheet(workbook, floatAreas, sheetInfo);
            ThreadCache.remove("floatarea");
            return null;
        }
        XSSFWorkbook cache_wb = floatRowSheet(workbook, floatAreas);
        ThreadCache.remove("floatarea");
        return cache_wb;
    }

    /**
     * Expands row float areas into a new workbook. For each area, rows below it in the source are
     * shifted down by the float size, rows up to the area end are copied into copy2cache, and
     * empty rows are added and styled from the area's first row. Deleted rows are removed before
     * or after this according to isDel_pre. Remaining rows are copied after the loop, and merged
     * regions are recomputed through index2fixRegions.
     */
    private XSSFWorkbook floatRowSheet(XSSFWorkbook workbook, List<AutoFloatLogicImpl.FloatArea> floatAreas) {
        XSSFSheet sheet = workbook.getSheetAt(0);
        CellCopyPolicy copyPolicy = new CellCopyPolicy();
        copyPolicy.setCopyCellValue(false);
        //删除只有一个单元格的合并区域
        deleteOneCellMerge(sheet);
        List<Pair<Integer, CellRangeAddress>> index2Ranges = new ArrayList<>(16);
        List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();
        // Sorts merged regions by first row, then by last row. The indices in index2fixRegions
        // refer to this sorted list.
        mergedRegions.sort((r1, r2) -> {
            Integer firstRow1 = r1.getFirstRow();
            Integer firstRow2 = r2.getFirstRow();
            Integer lastRow1 = r1.getLastRow();
            Integer lastRow2 = r2.getLastRow();
            if (firstRow1 < firstRow2) {
                return -1;
            } else if (firstRow1.equals(firstRow2)) {
                return lastRow1.compareTo(lastRow2);
            }
            return 1;
        });
        Map<Integer, CellRangeAddress> index2fixRegions = new HashMap<>(16);
        Map<Object, Short> styles = new HashMap<>(16);


        XSSFWorkbook cache_wb = new XSSFWorkbook();
        XSSFSheet copy2cache_sheet = cache_wb.createSheet("copy2cache");
        int firstRowNum = sheet.getFirstRowNum();
        // Column widths are taken from the first row's cells, so the rebuilt sheet keeps the
        // template widths.
        if (firstRowNum >= 0) {
            for (int i = 0; i <= sheet.getRow(firstRowNum).getLastCellNum(); i++) {
                copy2cache_sheet.setColumnWidth(i, sheet.getColumnWidth(i));
            }
        }
        int needfloatSum = 0;
        for (AutoFloatLogicImpl.FloatArea floatArea : floatAreas) {
            int needFloatSize = floatArea.getRowMapSize(); //获取需要浮动的行总数 (比如预算5家，明细7家，合计多占一行，需浮动4行)
            int floatAreaEndIndex = floatArea.getOriginalendIndex_report();//浮动最底行
            int floatAreaStartIndex = floatArea.getOriginalStartIndex_report();//最顶行
            log.error(floatArea.getAreaSimpleInfo());

            if (floatArea.isDel_pre()) {
                dealCollectDelMerge(sheet, mergedRegions, index2fixRegions, floatArea);
                dealCollectDelMerge_NoMerge(cache_wb.getSheetAt(0), floatArea);
            }
            if (needFloatSize < 1) {
                continue;
            }
            needfloatSum++;
            //判断是否是一行浮动
            boolean isOneLineFloat = false;
            if (floatAreaEndIndex == floatAreaStartIndex) {
                isOneLineFloat = true;
            }
            // The shift starts at the area's last row, or at the sheet's last row when the area
            // reaches the bottom.
            int srcStartRow = floatAreaEndIndex + 1 > sheet.getLastRowNum() ? sheet.getLastRowNum() : floatAreaEndIndex;

            //先删除数据后新增数据
            if (!floatArea.getDeledata().isEmpty()) {
                // When deletions ran first, the area end moves up by the number of deleted rows.
                // Example: original end 20 with 3 deleted rows gives srcStartRow 18. Report
                // indices are used only for report pages without top sorting and with source style
                // 1.
                int del_size = floatArea.isDel_pre() ? floatArea.getDeledata().size() : 0; //先删除时统计删除行数
                floatAreaEndIndex = (isReport() && !hasTopSort && (getSourcestyle().equals("1"))) ? floatArea.getOriginalendIndex_report() - (del_size) : floatArea.getOriginalendIndex();//浮动最底行
                floatAreaStartIndex = (isReport() && !hasTopSort && (getSourcestyle().equals("1"))) ? floatArea.getOriginalStartIndex_report() : floatArea.getOriginalStartIndex();//最顶行
                srcStartRow = floatArea.getOriginalendIndex_report() - del_size + 1; //删除后无数据的行 不往下位移
                // For a one-row area the shift starts below that row, so the template row itself
                // stays in place.
                if (isOneLineFloat) {
                    srcStartRow++;
                }
                srcStartRow = srcStartRow > sheet.getLastRowNum() ? sheet.getLastRowNum() : srcStartRow;
                if (srcStartRow < sheet.getLastRowNum()) {
                    sheet.shiftRows(srcStartRow, sheet.getLastRowNum(), needFloatSize); //(起始行，终止行，位移个数)
                } else {
                    sheet.shiftRows(sheet.getLastRowNum(), sheet.getLastRowNum(), needFloatSize); //(起始行，终止行，位移个数)

                }
                // 向下复制数据
                for (int i = copy2cache_sheet.getPhysicalNumberOfRows(); i <= floatAreaEndIndex; i++) {
                    XSSFRow row = copy2cache_sheet.createRow(i);//空sheet
                    XSSFRow oldRow = sheet.getRow(i);
                    if (oldRow == null) {
                        int lastNotNullRow = i; //防止到中间出现空行，找上一行不为空的行
                        do {
                            lastNotNullRow--;
                            oldRow = sheet.getRow(lastNotNullRow);
                            if (oldRow != null) {
                                POIUtil.copyRowByIndex(cache_wb, oldRow, row, oldRow.getLastCellNum(), styles);
                            }
                        } while (oldRow == null && lastNotNullRow >= 0);
                    } else {
                        POIUtil.copyRowByIndex(cache_wb, oldRow, row, oldRow.getLastCellNum(), styles);
                    }
                }
                // Creates empty rows for the floated lines in the cache sheet; they are styled
                // just below.
                for (int i = 0; i < needFloatSize; i++) {
                    copy2cache_sheet.createRow(floatAreaEndIndex + i + 1);
                }

                // If the area's first row is absent in the cache sheet, the workbook built so far
                // is returned as it is.
                boolean b = copy2cache_sheet.getRow(floatAreaStartIndex) == null;
                if (b) {
                    return cache_wb;
                }
                //需要按模板格式 比如数字格式往下copy 确定每行复制的列数
                for (Integer j = 0; j < needFloatSize; j++) {
                    POIUtil.copyRowByIndex(cache_wb, sheet.getRow(floatAreaStartIndex), copy2cache_sheet.getRow(floatAreaEndIndex + j + 1), copy2cache_sheet.getRow(floatAreaStartIndex).getLastCellNum(), styles);
                }
                // Stretches merges that cover the area and moves the ones below it by the float
                // size.
                collectFloatedMergeRegion(mergedRegions, index2fixRegions, needFloatSize, floatAreaEndIndex, floatAreaStartIndex);
            } else {
                if (isOneLineFloat) {
                    srcStartRow++;
                }
                srcStartRow = srcStartRow > sheet.getLastRowNum() ? sheet.getLastRowNum() : srcStartRow;
                if (srcStartRow < sheet.getLastRowNum()) {
                    sheet.shiftRows(srcStartRow, sheet.getLastRowNum(), needFloatSize); //(起始行，终止行，位移个数)
                } else {
                    sheet.shiftRows(sheet.getLastRowNum(), sheet.getLastRowNum(), needFloatSize); //(起始行，终止行，位移个数)
                }
                // 向下复制数据
                for (int i = copy2cache_sheet.getPhysicalNumberOfRows(); i <= floatAreaEndIndex; i++) {
                    XSSFRow row = copy2cache_sheet.createRow(i);//空sheet
                    XSSFRow oldRow = sheet.getRow(i);
                    if (oldRow != null) {
                        POIUtil.copyRowByIndex(cache_wb, oldRow, row, oldRow.getLastCellNum(), styles);
                    } else {
                        // A missing source row is filled from the area's first row in this branch,
                        // not from the row above.
                        oldRow = sheet.getRow(floatAreaStartIndex);
                        if (oldRow != null) {
                            POIUtil.copyRowByIndex(cache_wb, oldRow, row, oldRow.getLastCellNum(), styles);

                        }
                    }
                }
                for (int i = 0; i < needFloatSize; i++) {
                    copy2cache_sheet.createRow(floatAreaEndIndex + i + 1);
                }
                boolean b = copy2cache_sheet.getRow(floatAreaStartIndex) == null;
                if (b) {
                    return cache_wb;
                }
                for (Integer j = 0; j < needFloatSize; j++) {
                    POIUtil.copyRowByIndex(cache_wb, sheet.getRow(floatAreaStartIndex), copy2cache_sheet.getRow(floatAreaEndIndex + j + 1), copy2cache_sheet.getRow(floatAreaStartIndex).getLastCellNum(), styles);
                }
                collectFloatedMergeRegion(mergedRegions, index2fixRegions, needFloatSize, floatAreaEndIndex, floatAreaStartIndex);

            }
            //先新增数据后删除数据
            if (!floatArea.isDel_pre()) {
                // With isDel_pre false, deletions run after the area has grown, both on the source
                // sheet and on the cache sheet.
                dealCollectDelMerge(sheet, mergedRegions, index2fixRegions, floatArea);
                dealCollectDelMerge_NoMerge(cache_wb.getSheetAt(0), floatArea);
            }
        }

        // Copies the rows below the last floated area, which now sit at their shifted positions in
        // the source.
        for (int i = copy2cache_sheet.getLastRowNum() + 1; i <= sheet.getLastRowNum(); i++) {
            XSSFRow row = copy2cache_sheet.createRow(i);
            XSSFRow oldRow = sheet.getRow(i);
            if (oldRow != null) {
                POIUtil.copyRowByIndex(cache_wb, oldRow, row, oldRow.getLastCellNum(), styles);
            }
        }
        if (needfloatSum > 1) { //重复浮动 重新设置公式
            copyExcelFormula(sheet, copy2cache_sheet);
        }
        // Regions that no float step touched are passed on unchanged to be re-added.
        for (int i = 0; i < mergedRegions.size(); i++) {
            if (!index2fixRegions.containsKey(i)) {
                index2Ranges.add(Pair.onePair(i, mergedRegions.get(i)));
            }
        }
        // Merges are recomputed on the source sheet and then copied to the cache sheet in one
        // pass.
        dealSheetMergeRange(sheet, index2Ranges, index2fixRegions);
        List<CellRangeAddress> mergeds = sheet.getMergedRegions();
        //只合并一次 防止出现重叠提示
        for (CellRangeAddress merged : mergeds) {
            copy2cache_sheet.addMergedRegion(merged);
        }
        return cache_wb;
    }

    /**
     * Copies formula text cell by cell from the shifted source sheet onto matching existing cells
     * of the cache sheet; cells absent from the cache sheet are skipped.
     */
    private static void copyExcelFormula(XSSFSheet sheet, XSSFSheet copy2cache_sheet) {
        Iterator<Row> rowIt = sheet.rowIterator();
        Row row;
        while (rowIt.hasNext()) {
            row = rowIt.next();
            if (row == null) {
                continue;
            }
            //遍历一行的每个单元格
            Iterator<org.apache.poi.ss.usermodel.Cell> cellIt = row.cellIterator();
            while (cellIt.hasNext()) {
                org.apache.poi.ss.usermodel.Cell cell = cellIt.next();
                if (cell == null || CellType.FORMULA != cell.getCellType()) {
                    continue;
                }
                XSSFRow cacherow = copy2cache_sheet.getRow(cell.getRowIndex());
                if (cacherow == null) {
                    continue;
                }
                XSSFCell cachecell = cacherow.getCell(cell.getColumnIndex());
                if (cachecell == null) {
                    continue;
                }
                cachecell.setCellFormula(cell.getCellFormula());

            }
        }
    }

    /**
     * Removes the area's deleted rows from the source sheet by shifting rows up. By default,
     * consecutive deleted rows are handled per entry of getContinuousRow2Sum, whose key is the
     * start row and whose value is the row count. All merged regions are cleared first, since row
     * shifting fails across merges. With isCollectDelMergeContinous2, rows are removed one by one.
     * Merge positions are tracked in index2fixRegions in both modes.
     */
    private void dealCollectDelMerge(XSSFSheet sheet, List<CellRangeAddress> mergedRegions, Map<Integer, CellRangeAddress> index2fixRegions, AutoFloatLogicImpl.FloatArea floatArea) {
        List<Integer> deledata = floatArea.getDeledata();
        if (!deledata.isEmpty()) {
            deledata.sort(Comparator.naturalOrder());
            if (!ConfigServiceHelper.getBoolParam(this.modelId, "isCollectDelMergeContinous2")) {
                Map<Integer, Integer> delIndex2Sums = ExcutorAdjustHelper.getContinuousRow2Sum(deledata);
                for (Map.Entry<Integer, Integer> entry : delIndex2Sums.entrySet()) {
                    try {
                        //移除合并 不然删除会报错
                        List<Integer> mergeIdxs = IntStream.range(0, sheet.getMergedRegions().size()).boxed().collect(Collectors.toList());
                        sheet.removeMergedRegions(mergeIdxs);
                        // Rows below the run start at key + count and move up by count. Example:
                        // key 5, count 2 shifts rows from 7 up by 2. The start is clamped to the
                        // last row.
                        int startRow = entry.getKey() > sheet.getLastRowNum() || entry.getKey() + entry.getValue() > sheet.getLastRowNum() ? sheet.getLastRowNum() : entry.getKey() + entry.getValue();
                        if (floatArea.getFloatSize() > 2 && !ConfigServiceHelper.getBoolParam(this.modelId, "isCollectDelMergeContinous2")) {
                            sheet.shiftRows(startRow - 1, sheet.getLastRowNum(), (-1) * entry.getValue()); //(起始行，终止行，位移个数 ，小于零向上位移，大于零向下位移)
                        } else {
                            sheet.shiftRows(startRow, sheet.getLastRowNum(), (-1) * entry.getValue()); //(起始行，终止行，位移个数 ，小于零向上位移，大于零向下位移)
                        }
                    } catch (Exception e) {
                        log.error(e);
                    }
                    collectFloatedMergeRegion(mergedRegions, index2fixRegions, entry.getValue() * -1, floatArea.getOriginalendIndex_report(), floatArea.getOriginalStartIndex_report());
                }
            } else {
                //逐行删除
                int delSum = 0;
                // One-by-one mode: each removal moves later rows up by one, so delSum compensates
                // for earlier removals. Example: deleting [5, 6] shifts from row 6 up twice.
                for (Integer r : deledata) {
                    if (r < 0 || r + 1 - delSum > sheet.getLastRowNum()) {
                        continue;
                    }
                    try {
                        sheet.shiftRows(r + 1 - delSum, sheet.getLastRowNum(), -1); //(起始行，终止行，位移个数 ，小于零向上位移，大于零向下位移)
                    } catch (Exception e) {
                        log.error(e);
                    }
                    collectFloatedMergeRegion(mergedRegions, index2fixRegions, -1, floatArea.getOriginalendIndex_report(), floatArea.getOriginalStartIndex_report());
                    delSum++;
                }
            }
        }
    }

    /**
     * Performs the same row deletions on the cache sheet without tracking merges; every exception
     * is logged and swallowed.
     */
    private void dealCollectDelMerge_NoMerge(XSSFSheet sheet, AutoFloatLogicImpl.FloatArea floatArea) {
        try {
            List<Integer> deledata = floatArea.getDeledata();
            if (!deledata.isEmpty()) {

                deledata.sort(Comparator.naturalOrder());
                if (!ConfigServiceHelper.getBoolParam(this.modelId, "isCollectDelMergeContinous2")) {

                    Map<Integer, Integer> delIndex2Sums = ExcutorAdjustHelper.getContinuousRow2Sum(deledata);
                    for (Map.Entry<Integer, Integer> entry : delIndex2Sums.entrySet()) {
                        try {

                            //移除合并 不然删除会报错
                            List<Integer> mergeIdxs = IntStream.range(0, sheet.getMergedRegions().size()).boxed().collect(Collectors.toList());
                            sheet.removeMergedRegions(mergeIdxs);
                            int startRow = entry.getKey() > sheet.getLastRowNum() ? sheet.getLastRowNum() : entry.getKey() + entry.getValue();
                            if (floatArea.getFloatSize() > 2 && !ConfigServiceHelper.getBoolParam(this.modelId, "isCollectDelMergeContinous2")) {
                                sheet.shiftRows(startRow - 1, sheet.getLastRowNum(), (-1) * entry.getValue()); //(起始行，终止行，位移个数 ，小于零向上位移，大于零向下位移)
                            } else {
                                sheet.shiftRows(startRow, sheet.getLastRowNum(), (-1) * entry.getValue()); //(起始行，终止行，位移个数 ，小于零向上位移，大于零向下位移)
                            }
                        } catch (IllegalStateException e) {
                            log.error(e);
                        }
                    }
                } else {
                    int delSum = 0;
                    int lastRowNum = sheet.getLastRowNum();
                    for (Integer r : deledata) {
                        int row = r + 1 - delSum;
                        // lastRowNum is read once before the loop, so a row index beyond the
                        // starting last row is skipped.
                        if (r + 0 < 0 || row > lastRowNum) {
                            continue;
                        }
                        try {
                            sheet.shiftRows(row > sheet.getLastRowNum() ? deledata.get(0) + 1 : row, sheet.getLastRowNum(), -1); //(起始行，终止行，位移个数 ，小于零向上位移，大于零向下位移)
                        } catch (IllegalStateException e) {
                            log.error(e);
                        }
                        delSum++;
                    }
                }
            }
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * 将浮动后的合并区域,收集到一起,最后再重新设置到sheet.
     *
     * @param mergedRegions       原合并
     * @param index2fixRegions    修改后的合并
     * @param needFloatSize       变更行数
     * @param floatAreaEndIndex   当前判断的浮动区域终止行
     * @param floatAreaStartIndex 变更开始行
     */
    private void collectFloatedMergeRegion(List<CellRangeAddress> mergedRegions, Map<Integer, CellRangeAddress> index2fixRegions, int needFloatSize, int floatAreaEndIndex, int floatAreaStartIndex) {


        // For each region, its adjusted copy is used when one exists. Growing stretches regions
        // that contain the area start or lie inside the area, and moves regions starting at or
        // below the area end. Example: growing by 3 at area 5..5 turns a merge over rows 4..6 into
        // 4..9 and a merge at 8..9 into 11..12.
        for (int i = 0; i < mergedRegions.size(); i++) {
            CellRangeAddress mr = mergedRegions.get(i);
            CellRangeAddress ra = index2fixRegions.get(i);
            int firstRow = ra == null ? mr.getFirstRow() : ra.getFirstRow();
            int lastRow = ra == null ? mr.getLastRow() : ra.getLastRow();


            if (needFloatSize > 0) { //向下浮动
                //更新浮动区域所在合并区域大小
                boolean isOriInMerge = (firstRow <= floatAreaStartIndex && lastRow >= floatAreaStartIndex) || (firstRow >= floatAreaStartIndex && lastRow <= floatAreaEndIndex);
                //更新之后合并区域位移
                boolean isOriAfterMerge = (firstRow >= floatAreaStartIndex && firstRow >= floatAreaEndIndex);
                if (isOriInMerge) {
                    CellRangeAddress p2;
                    if (ra != null) {
                        p2 = new CellRangeAddress(ra.getFirstRow(), ra.getLastRow() + needFloatSize, ra.getFirstColumn(), ra.getLastColumn());
                    } else {
                        p2 = new CellRangeAddress(firstRow, mr.getLastRow() + needFloatSize, mr.getFirstColumn(), mr.getLastColumn());
                    }
                    index2fixRegions.put(i, p2);
                } else if (isOriAfterMerge) {
                    CellRangeAddress fixRange;
                    if (ra != null) {
                        fixRange = ra;
                        // An already adjusted range is moved in place, so its entry in
                        // index2fixRegions changes without a new put being needed.
                        fixRange.setFirstRow(fixRange.getFirstRow() + needFloatSize);
                        fixRange.setLastRow(fixRange.getLastRow() + needFloatSize);

                    } else {
                        fixRange = new CellRangeAddress(firstRow + needFloatSize, mr.getLastRow() + needFloatSize,
                                mr.getFirstColumn(), mr.getLastColumn());

                    }
                    index2fixRegions.put(i, fixRange);
                }
            } else if (needFloatSize < 0) { //向上浮动
                // Shrinking moves regions that start below the start row up, and shortens regions
                // spanning the start row. Example: with -2 at start 5, a merge 7..8 becomes 5..6
                // and a merge 3..6 becomes 3..4.
                boolean isFirstRowAfterSrcRow = firstRow > floatAreaStartIndex;
                boolean isEndRowAfterSrcRow = lastRow >= floatAreaStartIndex;

                if (isFirstRowAfterSrcRow && isEndRowAfterSrcRow) { //更新之后合并区域位移
                    CellRangeAddress p2;
                    if (ra != null) {
                        p2 = new CellRangeAddress(ra.getFirstRow() + needFloatSize, ra.getLastRow() + needFloatSize, ra.getFirstColumn(), ra.getLastColumn());
                    } else {
                        p2 = new CellRangeAddress(firstRow + needFloatSize, mr.getLastRow() + needFloatSize, mr.getFirstColumn(), mr.getLastColumn());

                    }
                    index2fixRegions.put(i, p2);
                } else if (!isFirstRowAfterSrcRow && isEndRowAfterSrcRow) { //更新浮动区域所在合并区域大小

                    CellRangeAddress fixRange;
                    if (ra != null) {
                        fixRange = ra;
                        fixRange.setLastRow(fixRange.getLastRow() + needFloatSize);

                    } else {
                        fixRange = new CellRangeAddress(firstRow, mr.getLastRow() + needFloatSize,
                                mr.getFirstColumn(), mr.getLastColumn());
                    }
                    index2fixRegions.put(i, fixRange);
                }
            }
        }

    }

    /**
     * 合并单元格重新设置
     *
     * @param sheet
     * @param index2Ranges     未变化的合并区域
     * @param index2fixRegions 变化后的合并区域
     */
    private void dealSheetMergeRange(XSSFSheet sheet, List<Pair<Integer, CellRangeAddress>> index2Ranges, Map<Integer, CellRangeAddress> index2fixRegions) {
        // Indices listed in index2Ranges are dropped from index2fixRegions, and the union of
        // indices is removed from the sheet. Unchanged and adjusted regions with at least two
        // cells are then re-added with addMergedRegionUnsafe, whose failures are logged per range.
        List<Integer> delOldRanges = index2Ranges.stream().map(r -> r.p1).collect(Collectors.toList());
        for (Integer delInt : delOldRanges) {
            index2fixRegions.remove(delInt);
        }
        delOldRanges.addAll(index2fixRegions.keySet());
        sheet.removeMergedRegions(delOldRanges);
        for (Pair<Integer, CellRangeAddress> index2Range : index2Ranges) {
            if (index2Range.p2.getNumberOfCells() < 2) {
                continue;
            }
            sheet.addMergedRegionUnsafe(index2Range.p2);
        }
        for (CellRangeAddress range : index2fixRegions.values()) {
            try {
                if (range.getNumberOfCells() < 2) {
                    continue;
                }
                sheet.addMergedRegionUnsafe(range);
            } catch (Exception e) {
                log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
            }

        }
    }

    /**
     * 删除只包含一个单元格的合并区域
     *
     * @param sheet
     */
    private static void deleteOneCellMerge(XSSFSheet sheet) {
        // Finds merges whose first and last row and column coincide, meaning one cell, and removes
        // them by index in one call.
        List<Integer> deleteIndexs = new ArrayList<>(16);
        for (int i = 0; i < sheet.getMergedRegions().size(); i++) {
            CellRangeAddress mergedRegion = sheet.getMergedRegions().get(i);
            if (mergedRegion.getFirstRow() == mergedRegion.getLastRow() && mergedRegion.getFirstColumn() == mergedRegion.getLastColumn()) {
                deleteIndexs.add(i);
            }
        }
        sheet.removeMergedRegions(deleteIndexs);
    }

    /**
     * Floats columns in place. For each area that floats, deleted columns have their cells
     * removed, and when they lie within the first row's physical cell count, later columns shift
     * left. needFloatSize new columns are then opened near the area end and styled from the area's
     * first column, and merges are adjusted. Widths are tracked through deletions and insertions
     * in sourceIndex2Widths and applied at the end.
     */
    public void floatColSheet(XSSFWorkbook workbook, List<AutoFloatLogicImpl.FloatArea> floatAreas, SheetInfo sheetInfo) {
        XSSFSheet sheet = workbook.getSheetAt(0);
        CellCopyPolicy copyPolicy = new CellCopyPolicy();
        copyPolicy.setCopyCellValue(false);
        List<Pair<Integer, CellRangeAddress>> index2Ranges = new ArrayList<>(16);
        List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();
        mergedRegions.sort((r1, r2) -> {
            int firstRow1 = r1.getFirstRow();
            int firstRow2 = r2.getFirstRow();
            int lastRow1 = r1.getLastRow();
            int lastRow2 = r2.getLastRow();
            if (firstRow1 < firstRow2) {
                return -1;
            } else if (firstRow1 == firstRow2) {
                if (lastRow1 < lastRow2) {
                    return -1;

                }
                return 1;
            }
            return 1;
        });

        Map<Integer, CellRangeAddress> index2fixRegions = new HashMap<>(16);
        //需按模板格式 比如数字格式往下copy 确定每行复制的列数
        Map<Object, Short> styles = new HashMap<>(16);

        Map<Integer, Integer> copy2fromIndexs = new HashMap<>(16);
        //列宽 有删除 有插入 先设置删除后的列宽 再设置浮动后的列宽
        Map<Integer, Integer> floatIndex2Widths = new HashMap<>(16);
        Map<Integer, Integer> sourceIndex2Widths = new HashMap<>(16);
        // Captures the widths of columns 0..maxCol-1 before any change, since shifting columns
        // does not carry widths in this flow.
        for (int i = 0; i < sheetInfo.getMaxCol(); i++) {
            sourceIndex2Widths.put(i, sheet.getColumnWidth(i));
        }

        for (AutoFloatLogicImpl.FloatArea floatArea : floatAreas) {
            int needFloatSize = floatArea.getRowMapSize(); //获取需要浮动的总数
            int floatAreaEndIndex = floatArea.getOriginalendIndex_report();//浮动最后列
            int floatAreaStartIndex = floatArea.getOriginalStartIndex_report();//浮动起始列
            List<Integer> deledata = floatArea.getDeledata();


            if (floatArea.isHasFloat() && !deledata.isEmpty()) {
                // 删除列
                deledata.sort(Comparator.naturalOrder());
                // The column bound for deletions comes from the first row's physical cell count.
                int physicalNumberOfCells = sheet.getRow(sheet.getFirstRowNum()).getPhysicalNumberOfCells();
                for (Integer c : deledata) {
                    if (c >= 0 && c <= physicalNumberOfCells) {

                        Iterator<Row> rowIt = sheet.rowIterator();
                        while (rowIt.hasNext()) {
                            Row row = rowIt.next();
                            List<org.apache.poi.ss.usermodel.Cell> del_cells = new ArrayList<>(16);

                            Iterator<org.apache.poi.ss.usermodel.Cell> cellIt = row.cellIterator();
                            //遍历一行的每个单元格
                            while (cellIt.hasNext()) {
                                org.apache.poi.ss.usermodel.Cell cell = cellIt.next();
                                if (c == cell.getColumnIndex()) {
                                    del_cells.add(cell);
                                }
                            }
                            for (org.apache.poi.ss.usermodel.Cell del_cell : del_cells) {
                                row.removeCell(del_cell);
                            }
                        }
                        // 后续列向左移动一列

                        sheet.shiftColumns(c + 1, physicalNumberOfCells, -1);
                        dealColSheetMergeRange(mergedRegions, index2fixRegions, -1, c, c);

                    } else {
                        Iterator<Row> rowIt = sheet.rowIterator();
                        while (rowIt.hasNext()) {
                            Row row = rowIt.next();
                            List<org.apache.poi.ss.usermodel.Cell> del_cells = new ArrayList<>(16);
                            // 删除指定列
                            Iterator<org.apache.poi.ss.usermodel.Cell> cellIt = row.cellIterator();
                            //遍历一行的每个单元格
                            while (cellIt.hasNext()) {
                                org.apache.poi.ss.usermodel.Cell cell = cellIt.next();
                                if (c == cell.getColumnIndex()) {
                                    del_cells.add(cell);
                                }
                            }
                            for (org.apache.poi.ss.usermodel.Cell del_cell : del_cells) {
                                row.removeCell(del_cell);
                            }
                        }
                    }
                }

                Map<Integer, Integer> delIndex2Sums = ExcutorAdjustHelper.getContinuousRow2Sum(deledata);

                // For each deleted run, widths of later columns move left by the run length, and
                // earlier columns keep their widths.
                for (Map.Entry<Integer, Integer> delIndex2SumEntry : delIndex2Sums.entrySet()) {
                    for (Map.Entry<Integer, Integer> entry : sourceIndex2Widths.entrySet()) {
                        if (entry.getKey() > delIndex2SumEntry.getKey()) {
                            floatIndex2Widths.put((entry.getKey() - delIndex2SumEntry.getValue()), entry.getValue());
                        } else {
                            floatIndex2Widths.put(entry.getKey(), entry.getValue());
                        }
                    }
                }
                sourceIndex2Widths.clear();
                sourceIndex2Widths.putAll(floatIndex2Widths);
                floatIndex2Widths.clear();
            }
            if (needFloatSize < 1) {
                continue;
            }
            int lastCellNum = POIUtil.getMaxColumnCount(sheet);
            // Insertion starts at the area's last column, one further right for a one-column area,
            // clamped to the last used column. Example: a one-column area at 3 opens new columns
            // from 4.
            int startColNum = floatAreaEndIndex > lastCellNum ? lastCellNum : floatAreaEndIndex;
            boolean isOneFloat = floatAreaEndIndex == floatAreaStartIndex;
            if (isOneFloat) {
                startColNum++;
            }
            startColNum = startColNum > lastCellNum ? lastCellNum : startColNum;


            // 记录插入位置之后的列宽并位移
            for (Map.Entry<Integer, Integer> entry : sourceIndex2Widths.entrySet()) {
                if (entry.getKey() >= startColNum) {
                    floatIndex2Widths.put((entry.getKey() + needFloatSize), entry.getValue());
                } else {
                    floatIndex2Widths.put(entry.getKey(), entry.getValue());
                }
            }

            // 更新避免下次使用错误位置的列宽
            sourceIndex2Widths.clear();
            sourceIndex2Widths.putAll(floatIndex2Widths);


            sheet.shiftColumns(startColNum, lastCellNum, needFloatSize);
            Iterator<Row> rowIt = sheet.rowIterator();
            while (rowIt.hasNext()) {
                Row row = rowIt.next();
                // Rows too short for the shift are left as they are.
                if (!POIUtil.validateRowShiftParameters(startColNum, row.getLastCellNum(), needFloatSize)) {
                    continue;
                }
                for (int i = 0; i < needFloatSize; i++) {
                    // Records which template column each new column was copied from, so it can
                    // take that column's width later.
                    copy2fromIndexs.put(startColNum + i, floatAreaStartIndex);
                    row.createCell(startColNum + i);
                    XSSFCell fromCell = (XSSFCell) row.getCell(floatAreaStartIndex);
                    XSSFCell toCell = (XSSFCell) row.getCell(startColNum + i);
                    if (fromCell == null || toCell == null) {
                        continue;
                    }
                    POIUtil.copyCellWithoutValue(workbook, fromCell, toCell, styles);
                }


            }

            dealColSheetMergeRange(mergedRegions, index2fixRegions, needFloatSize, floatAreaEndIndex, floatAreaStartIndex);


        }
        for (Map.Entry<Integer, Integer> entry : sourceIndex2Widths.entrySet()) {
            // autoSizeColumn runs first, but the recorded width set right after it decides the
            // final width.
            sheet.autoSizeColumn(entry.getKey());
            sheet.setColumnWidth(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<Integer, Integer> entry : copy2fromIndexs.entrySet()) {
            sheet.autoSizeColumn(entry.getKey());
            // New columns take the width of their source column.
            sheet.setColumnWidth(entry.getKey(), sourceIndex2Widths.get(entry.getValue()));
        }


        for (int i = 0; i < mergedRegions.size(); i++) {
            if (!index2fixRegions.containsKey(i)) {
                index2Ranges.add(Pair.onePair(i, mergedRegions.get(i)));
            }
        }
        dealSheetMergeRange(sheet, index2Ranges, index2fixRegions);

    }

    /**
     * Column counterpart of collectFloatedMergeRegion; needFloatSize is negative for deletions.
     * Example: inserting 2 at area 3..3 turns a merge over columns 2..4 into 2..6 and a merge 5..6
     * into 7..8. Deleting column 3 (size -1) turns 2..4 into 2..3.
     */
    private static void dealColSheetMergeRange(List<CellRangeAddress> mergedRegions, Map<Integer, CellRangeAddress> index2fixRegions, int needFloatSize, int floatAreaEndIndex, int floatAreaStartIndex) {
        for (int i = 0; i < mergedRegions.size(); i++) {
            CellRangeAddress mr = mergedRegions.get(i);
            CellRangeAddress ra = index2fixRegions.get(i);
            int firstCol = ra == null ? mr.getFirstColumn() : ra.getFirstColumn();
            int lastCol = ra == null ? mr.getLastColumn() : ra.getLastColumn();

            //更新浮动区域所在合并区域大小
            boolean isOriInMerge = (firstCol <= floatAreaStartIndex && lastCol >= floatAreaStartIndex) || (firstCol >= floatAreaStartIndex && lastCol <= floatAreaEndIndex);
            //更新之后合并区域位移
            boolean isOriAfterMerge = (firstCol >= floatAreaStartIndex && firstCol >= floatAreaEndIndex);
            if (isOriInMerge) {
                CellRangeAddress p2;
                if (ra != null) {
                    p2 = new CellRangeAddress(ra.getFirstRow(), ra.getLastRow(), ra.getFirstColumn(), ra.getLastColumn() + needFloatSize);
                } else {
                    p2 = new CellRangeAddress(mr.getFirstRow(), mr.getLastRow(), mr.getFirstColumn(), mr.getLastColumn() + needFloatSize);
                }
                index2fixRegions.put(i, p2);
            } else if (isOriAfterMerge) {
                CellRangeAddress fixRange;
                if (ra != null) {
                    fixRange = ra;
                    fixRange.setFirstColumn(fixRange.getFirstColumn() + needFloatSize);
                    fixRange.setLastColumn(fixRange.getLastColumn() + needFloatSize);
                } else {
                    fixRange = new CellRangeAddress(mr.getFirstRow(), mr.getLastRow(),
                            mr.getFirstColumn() + needFloatSize, mr.getLastColumn() + needFloatSize);
                }
                index2fixRegions.put(i, fixRange);
            }
        }
    }


    /**
     * Copies the finished single-sheet workbook into the shared output as a new sheet. The name
     * passes through createSafeSheetName and, when earlier sheets already used it, gets a (n)
     * suffix where n is the number of sheets created from it so far. Example: a second Balance
     * sheet becomes Balance(1). The method is synchronized because all sheets share one output
     * workbook and one name map.
     */
    private synchronized SXSSFWorkbook writeJson(XSSFWorkbook workbook, SXSSFWorkbook allsheetbook, SheetInfo sheetInfo) {
        XSSFSheet sheet = workbook.getSheetAt(0);
        String safeSheetName = createSafeSheetName(sheetInfo.getReal_sheetName(), '_');
        sheetInfo.setReal_sheetName(safeSheetName);
        sheetInfo.setExportFormula(isFormula);
        String addr = "";
        if (!sheetName2Name.get(sheetInfo.getReal_sheetName()).isEmpty()) {
            addr = "(" + sheetName2Name.get(sheetInfo.getReal_sheetName()).size() + ")";
        }
        if (!StringUtils.isEmpty(addr)) {
            int length = safeSheetName.length();
            int addrLength = addr.length();
            // Names of 29 or more characters are cut so the name plus suffix fits Excel's
            // 31-character limit. Example: a 31-character name with (1) keeps 28 characters.
            if (length >= 29) {
                safeSheetName = safeSheetName.substring(0, 31 - addrLength);
            }
        }
        int sheetLastRowNum = sheet.getLastRowNum();

        SXSSFSheet newSheet = allsheetbook.createSheet(safeSheetName + addr);
        // Zero values are hidden when the CM015 parameter is set.
        newSheet.setDisplayZeros(!ConfigServiceHelper.getBoolParam(getModelId(), ConfigEnum.CM015.getNumber()));
        newSheet.setForceFormulaRecalculation(false);

        sheetName2Name.put(sheetInfo.getReal_sheetName(), safeSheetName + addr);

        // Styles are shared across sheets through stylesByWB unless ISUSEINWORKBOOK is set, in
        // which case copySheet gets null.
        if (!ConfigServiceHelper.getBoolParam(modelId, "ISUSEINWORKBOOK")) {
            POIUtilNew.copySheet(allsheetbook.getXSSFWorkbook(), sheet, newSheet, sheetInfo, stylesByWB);
        } else {
            POIUtilNew.copySheet(allsheetbook.getXSSFWorkbook(), sheet, newSheet, sheetInfo, null);
        }
        POIUtilNew.unProtectSheet(newSheet);
        return allsheetbook;
    }


    /**
     * xls counterpart of writeJson. Before copying, it also removes rows from maxRow to the last
     * row, unless maxRow equals the last row index.
     */
    private HSSFWorkbook writeJson(XSSFWorkbook workbook, HSSFWorkbook allsheetbook, SheetInfo sheetInfo) {
        XSSFSheet sheet = workbook.getSheetAt(0);
        String safeSheetName = createSafeSheetName(sheetInfo.getReal_sheetName(), '_');
        sheetInfo.setReal_sheetName(safeSheetName);
        String addr = "";
        if (!sheetName2Name.get(sheetInfo.getReal_sheetName()).isEmpty()) {
            addr = "(" + sheetName2Name.get(sheetInfo.getReal_sheetName()).size() + ")";
        }
        if (!StringUtils.isEmpty(addr)) {
            int length = safeSheetName.length();
            int addrLength = addr.length();
            if (length >= 29) {
                safeSheetName = safeSheetName.substring(0, 31 - addrLength);
            }
        }
        int sheetLastRowNum = sheet.getLastRowNum();
        HSSFSheet newSheet = allsheetbook.createSheet(safeSheetName + addr);
        newSheet.setDisplayZeros(!ConfigServiceHelper.getBoolParam(getModelId(), ConfigEnum.CM015.getNumber()));
        newSheet.setForceFormulaRecalculation(false);

        sheetName2Name.put(sheetInfo.getReal_sheetName(), safeSheetName + addr);
        //删除行
        for (int row = sheetInfo.getMaxRow(); row <= sheetLastRowNum; row++) {
            try {
                if (sheet.getRow(row) != null && sheetInfo.getMaxRow() != sheetLastRowNum) {
                    sheet.removeRow(sheet.getRow(row));
                }
            } catch (Exception e) {
                log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
            }
        }
        if (!ConfigServiceHelper.getBoolParam(modelId, "ISUSEINWORKBOOK")) {
            POIUtil.copySheet(allsheetbook, workbook, sheet, newSheet, sheetInfo, stylesByWB);
        } else {
            POIUtil.copySheet(allsheetbook, workbook, sheet, newSheet, sheetInfo, null);
        }
        return allsheetbook;
    }

    /**
     * 替换sheet名称中的非法字符
     *
     * @param nameProposal
     * @param replaceChar
     * @return modified string
     */
    public static String createSafeSheetName(String nameProposal, char replaceChar) {
        // Returns "null" for null and "empty" for an empty name. Otherwise it removes newlines,
        // cuts the name to Excel's 31-character sheet limit, and replaces forbidden characters
        // plus the full-width colon with replaceChar; an apostrophe is replaced only in the first
        // or last position. Example: Q1/Q2:Plan becomes Q1_Q2_Plan.
        if (nameProposal == null) {
            return "null";
        }
        if (nameProposal.length() < 1) {
            return "empty";
        }
        nameProposal = nameProposal.replaceAll("\n", "");
        int length = Math.min(31, nameProposal.length());
        String shortenname = nameProposal.substring(0, length);
        StringBuilder result = new StringBuilder(shortenname);
        for (int i = 0; i < length; i++) {
            char ch = result.charAt(i);
            switch (ch) {
                case 0x0003: // Ctrl-C (\cC)
                case 0x0000: // 0x00
                case '/':    // 0x2f
                case '\\':   // 0x5c
                case '?':    // 0x3f
                case '*':    // 0x2a
                case ':':    // 0x3a
                case '：':
                case '[':    // 0x5b
                case ']':    // 0x5d
                    result.setCharAt(i, replaceChar);
                    break;
                case '\'':   // 0x27
                    if (i == 0 || i == length - 1) {
                        result.setCharAt(i, replaceChar);
                    }
                    break;
            }
        }
        return result.toString();
    }

    @Override
    public List<String> zipFiles(String fileNm) {

        // Packs every file in fileNm2UrlMap into <fileNm>.zip with GBK entry names. When
        // isExportAttachment is set, it adds one nested zip of check-note attachments per org and
        // template. Returns a one-element list holding the zip URL, or an empty string when there
        // was nothing to zip or an IO error occurred.
        if (StringUtils.isEmpty(fileNm)) {
            fileNm = zipFileName;
        }
        byte[] buffer = new byte[512];
        ByteArrayOutputStream oo = new ByteArrayOutputStream();
        InputStream inputStream = null;
        String zipUrl = "";
        if (cache == null) {
            cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        }
        Map<String, Pair<String, String>> src2JQCodeTypes = getSrcOrg2JQCodeType();

        if (!fileNm2UrlMap.isEmpty()) {
            try {

                ZipOutputStream zipOutputStream = new ZipOutputStream(oo, Charset.forName("GBK"));
                try {
                    for (Map.Entry<String, String> entry : fileNm2UrlMap.entrySet()) {
                        // 实例化ZipEntry类和指定在zip文件中的文件名称
                        ZipEntry z = new ZipEntry(entry.getKey());
                        zipOutputStream.putNextEntry(z);
                        inputStream = cache.getInputStream(entry.getValue());
                        readValue(inputStream, buffer, zipOutputStream);
                        inputStream.close();
                        zipOutputStream.closeEntry();
                    }

                    DynamicObjectCollection attachments = isExportAttachment ? getAttachments() : new DynamicObjectCollection();
                    // Attachments of orgs outside the exported org set are skipped.
                    Set<String> orgNums = getTempReportInfo().getId2OrgDys().values().stream().map(v -> v.getString("number")).collect(Collectors.toSet());
                    Table<String, String, List<Pair<String, String>>> org2Tmp2URLs = classifyAttachment(attachments);
                    for (Map.Entry<String, Map<String, List<Pair<String, String>>>> entry : org2Tmp2URLs.rowMap().entrySet()) {
                        //过滤不在导出工作区的组织
                        if (!orgNums.contains(entry.getKey())) {
                            continue;
                        }
                        if (cache == null) {
                            cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                        }
                        for (Map.Entry<String, List<Pair<String, String>>> tmpAttsEntry : entry.getValue().entrySet()) {
                            // The template file name prefers the rptNum2Defined name for the
                            // template number (fourth part of the key) and falls back to the
                            // number itself.
                            String tmpNum = StringUtils.isEmpty(rptNum2Defined.get(tmpAttsEntry.getKey().split("&")[3])) ? tmpAttsEntry.getKey().split("&")[3] :
                                    rptNum2Defined.get(tmpAttsEntry.getKey().split("&")[3]);
                            String fyNum = tmpAttsEntry.getKey().split("&")[1];
                            //去掉年度编码前两位，如FY2025取2025
                            fyNum = fyNum.substring(2, fyNum.length());
                            String periodNum = tmpAttsEntry.getKey().split("&")[2];
                            //去掉期间编码前三位，如M_02取2
                            periodNum = periodNum.substring(3, periodNum.length());

                            try (ByteArrayOutputStream tempOStream = new ByteArrayOutputStream();
                                 ZipOutputStream tempZipOStream = new ZipOutputStream(tempOStream, Charset.forName("GBK"))) {
                                for (Pair<String, String> attUrl : tmpAttsEntry.getValue()) {
                                    ZipEntry tmpAttachmentEntry = new ZipEntry(new String(attUrl.p1.getBytes(Charset.forName("GBK")), Charset.forName("GBK")));
                                    tempZipOStream.putNextEntry(tmpAttachmentEntry);
                                    try (InputStream attStream = FileServiceFactory.getAttachmentFileService().getInputStream(attUrl.p2)) {
                                        readValue(attStream, buffer, tempZipOStream);
                                    } catch (IOException e) {
                                        log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));

                                    }
                                    tempZipOStream.closeEntry();
                                }
                                tempZipOStream.finish();
                                // Each org and template group is first zipped on its own and
                                // cached as <org>.ZIP, then streamed into the outer zip.
                                String tempZipUrl = cache.saveAsUrl(entry.getKey() + ".ZIP", tempOStream.toByteArray(), 5000);

                                Pair<String, String> pair = src2JQCodeTypes.get(entry.getKey());
                                String orgFolderName;

                                // An org without a source mapping is placed under its own number
                                // as <org>/<template>.ZIP.
                                if (pair == null) {
                                    orgFolderName = pair == null ? entry.getKey() + "/" + tmpNum + ".ZIP" : pair.p1 + pair.p2 + "/" + tmpNum + ".ZIP";
                                } else {
                                    // A mapped org uses the INI rule code with & removed,
                                    // replacing enterpriseCode, reportTypeCode, year and period
                                    // with the source code, report type, year digits and period
                                    // digits. Example: enterpriseCode&reportTypeCode with source
                                    // (C01, T) gives C01T/<template>.ZIP.
                                    orgFolderName = getIniRuleCode().replaceAll("&", "");
                                    orgFolderName = orgFolderName.replaceAll("enterpriseCode", pair.p1);
                                    orgFolderName = orgFolderName.replaceAll("reportTypeCode", pair.p2);
                                    orgFolderName = orgFolderName.replaceAll("year", fyNum);
                                    orgFolderName = orgFolderName.replaceAll("period", periodNum);
                                    orgFolderName = orgFolderName + "/" + tmpNum + ".ZIP";
                                }

                                ZipEntry z = new ZipEntry(orgFolderName);


                                zipOutputStream.putNextEntry(z);
                                inputStream = cache.getInputStream(tempZipUrl);
                                readValue(inputStream, buffer, zipOutputStream);
                                inputStream.close();
                                zipOutputStream.closeEntry();
                            } catch (IOException e) {
                                log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));

                            }
                        }
                    }
                    zipOutputStream.finish();
                    zipUrl = cache.saveAsUrl(fileNm + ".zip", oo.toByteArray(), 5000);

                } finally {
                    if (zipOutputStream != null) {
                        zipOutputStream.close();

                    }
                }
            } catch (IOException e) {
                log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            } finally {
                try {
                    if (oo != null) {
                        oo.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
                }
            }
        }
        // JQ exports register the zip name in fileList.
        if (isJQExport) {
            fileList.add(fileNm + ".zip");

        }
        return Collections.singletonList(zipUrl);
    }

    /**
     * Copies the stream into the current zip entry in 512-byte chunks until read returns -1; the
     * buffer must hold at least 512 bytes.
     */
    public void readValue(InputStream inputStream, byte[] buffer, ZipOutputStream zipOutputStream) throws IOException {
        int readLength = 0;
        // 循环读取输入流写入zip输出流，读取到-1时停止
        while ((readLength = inputStream.read(buffer, 0, 512)) != -1) {
            zipOutputStream.write(buffer, 0, readLength);
        }
    }

    /**
     * 压缩多文件并返回文件地址
     *
     * @param fileNm       压缩文件名称，不加.zip后缀
     * @param fileNmUrlMap 要压缩的文件名称和文件url集合
     * @return 压缩文件的url
     */
    @Override
    public String zipFile(String fileNm, Map<String, String> fileNmUrlMap) {
        // Entries whose URL no longer exists in the temp cache are skipped. Returns null when the
        // map is empty or none of its files exists; entry names use getZipCharset.
        if (StringUtils.isEmpty(fileNm)) {
            fileNm = zipFileName;
        }
        byte[] buffer = new byte[512];
        int readLength = 0;
        int exists = 0;
        ByteArrayOutputStream oo = new ByteArrayOutputStream();
        InputStream inputStream = null;
        if (cache == null) {
            cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        }
        if (fileNmUrlMap.isEmpty()) {
            return null;
        }
        try {

            ZipOutputStream zipOutputStream = new ZipOutputStream(oo, Charset.forName(getZipCharset()));
            try {
                for (Map.Entry<String, String> entry : fileNmUrlMap.entrySet()) {
                    if (cache.exists(entry.getValue())) {
                        exists++;
                        // 实例化ZipEntry类和指定在zip文件中的文件名称
                        ZipEntry z = new ZipEntry(entry.getKey());
                        zipOutputStream.putNextEntry(z);
                        inputStream = cache.getInputStream(entry.getValue());
                        // 循环读取输入流写入zip输出流，读取到-1时停止
                        while ((readLength = inputStream.read(buffer, 0, 512)) != -1) {
                            zipOutputStream.write(buffer, 0, readLength);
                        }
                        inputStream.close();
                        zipOutputStream.closeEntry();
                    }
                }
            } finally {
                if (zipOutputStream != null) {
                    zipOutputStream.close();

                }
            }
        } catch (IOException e) {
            log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        } finally {
            try {
                if (oo != null) {
                    oo.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
            }
        }
        if (exists > 0) {
            return cache.saveAsUrl(fileNm + ".zip", oo.toByteArray(), timeOut);
        }
        return null;
    }


    @Override
    protected Object clone() throws CloneNotSupportedException {
        // The copy gets its own FileContext so per-file flags such as float and save-by-dimension
        // are not shared with the original; other fields come from super.clone().
        NewReportMultiExportService copyObj = (NewReportMultiExportService) super.clone();
        copyObj.fileContext = new FileContext();
        return copyObj;
    }

    public Set<String> getNumbers() {
        return numbers;
    }

    public void setNumbers(Set<String> numbers) {
        this.numbers = numbers;
    }

    public HashMultimap<String, String> getSheetName2Name() {
        return sheetName2Name;
    }

    public void setSheetName2Name(HashMultimap<String, String> sheetName2Name) {
        this.sheetName2Name = sheetName2Name;
    }

    public List<String> getFileUrls() {
        return fileUrls;
    }

    /**
     * A replacement list is used as given, without the synchronized wrapper the field starts with.
     */
    public void setFileUrls(List<String> fileUrls) {
        this.fileUrls = fileUrls;
    }

    public TempFileCache getCache() {
        return cache;
    }

    public void setCache(TempFileCache cache) {
        this.cache = cache;
    }
}
