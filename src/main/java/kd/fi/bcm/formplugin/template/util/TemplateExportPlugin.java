/*
 * Builds downloadable export files for report templates, stores each in the platform's temporary
 * file cache and returns the URL the cache gives back. One path turns template records into a YAML
 * list of their cell formulas, or into a serialized TemplateModel array that also carries
 * report-data schemes and multi-language cell data; both end in createJsonFile under a dated file
 * name. A second path, exportMemCombin, converts each template's stored spread JSON into an XLSX
 * sheet, replaces dimension-member cells with readable member text, and copies every sheet into
 * one combined workbook. That path keeps its working state in instance fields (cache, fileName,
 * modelId, stylesByWB). loadTemplatesById also reads modelId, so setModelId must run before the
 * non-formula JSON export.
 */
package kd.fi.bcm.formplugin.template.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.grapecity.documents.excel.SaveFileFormat;
import com.grapecity.documents.excel.Workbook;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.report.NewReportMultiExportService;
import kd.fi.bcm.formplugin.report.export.SheetInfo;
import kd.fi.bcm.formplugin.report.util.ReportDataSchemeUtil;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.language.SpreadLanguageService;
import kd.fi.bcm.formplugin.util.POIUtil;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.util.DataAndJsonTranslator;
import kd.fi.bcm.spread.util.SpreadUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbookType;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class TemplateExportPlugin {
    /**
     * Keys of each per-template entry in the formula YAML. The entries are LinkedHashMaps, so
     * these keys always appear in this order: code, name, version, formulas.
     */
    public static String TC_SIGN = "TemplateCode";
    public static String TN_SIGN = "TemplateName";
    public static String V_SIGN = "Version";
    public static String F_SIGN = "Formulas";

    /**
     * Creates a throwaway object of formId only to get its entity type, which both branches use to
     * query or load the rows. With isExportFormula set, the result is YAML text of formulas;
     * otherwise it is the serialized TemplateModel array. The file name extension follows the same
     * flag (.yaml or .json), and the method returns the temp-cache URL.
     */
    public String export(String formId, Object[] pkids,String filename, boolean isExportFormula) throws IOException {
        DynamicObjectType type = BusinessDataServiceHelper.newDynamicObject(formId).getDynamicObjectType();
        String jsonString;
        if (isExportFormula) {
            jsonString = getFormulasJson(pkids, type);
        } else {
            TemplateModel[] tempalteModels = loadTemplatesById(pkids, type);
            jsonString = ObjectSerialUtil.toByteSerialized(tempalteModels);
        }
        String fileName = getFileName(filename, isExportFormula);
        return createJsonFile(jsonString, fileName);
    }

    /**
     * Exports one template's formulas without a database query. Wrapping the map in a list makes
     * the YAML a one-item sequence, the same shape getFormulasJson produces for many templates.
     */
    public String exportFormulas(TemplateModel template, String filename, SpreadManager orgDataSm) throws Exception {
        Map<String, Object> singleTemplateFormuls = getSingleTemplateFormuls(template, orgDataSm);
        String fileName = getFileName(filename, true);
        return createJsonFile(paseYaml(Collections.singletonList(singleTemplateFormuls)), fileName);
    }

    /**
     * A null version number defaults to "V1.0"; otherwise one decimal is kept, so 2 becomes "V2.0"
     * and 1.5 becomes "V1.5". When orgDataSm is given, that in-memory spread is used in place of
     * the spread parsed from the template's stored data.
     */
    private Map<String, Object> getSingleTemplateFormuls(TemplateModel template, SpreadManager orgDataSm) {
        Map<String, Object> formulas = new LinkedHashMap<>(16);
        formulas.put(TC_SIGN, template.getNumber());
        formulas.put(TN_SIGN, template.getName());
        BigDecimal versionNumber = template.getVersionNumber();
        String version = "V1.0";
        if (versionNumber != null) {
            version = String.format("V%.1f", versionNumber.floatValue());
        }
        formulas.put(V_SIGN, version);
        formulas.put(F_SIGN, getFormulasMap(
                orgDataSm != null ? orgDataSm : JsonSerializerUtil.toSpreadManager(template.getData())));
        return formulas;
    }

    /**
     * Queries only the columns the YAML needs. Rows whose data is empty are skipped, so the list
     * can be shorter than templateIds; if no row has data, the dump is an empty list.
     */
    private String getFormulasJson(Object[] templateIds, DynamicObjectType type) {
        List<Map<String, Object>> formualJson = new ArrayList<>(16);
        DynamicObjectCollection templates = QueryServiceHelper.query(type.getName(),
                "id,number,name,versionnumber,data", new QFilter("id", "in", templateIds).toArray());
        for (DynamicObject template : templates) {
            String data = template.getString("data");
            if (StringUtils.isNotEmpty(data)) {
                Map<String, Object> formulas = new LinkedHashMap<>(16);
                formulas.put(TC_SIGN, template.getString("number"));
                formulas.put(TN_SIGN, template.getString("name"));

                BigDecimal versionNumber = (BigDecimal)template.get("versionnumber");
                String version = String.format("V%.1f", versionNumber.floatValue());
                formulas.put(V_SIGN, version);
                formulas.put(F_SIGN, getFormulasMap(JsonSerializerUtil.toSpreadManager(data)));
                formualJson.add(formulas);
            }
        }
        return paseYaml(formualJson);
    }

    /**
     * BLOCK flow style writes each map as indented "key: value" lines and each list item on its
     * own "- " line. PLAIN scalar style avoids quoting wherever YAML allows it.
     */
    private String paseYaml(Object obj) {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setDefaultScalarStyle(DumperOptions.ScalarStyle.PLAIN);
        Yaml yaml = new Yaml(options);
        return yaml.dump(obj);
    }

    /**
     * Only the first sheet is scanned. Every cell with a non-empty formula is recorded under the
     * position string ExcelUtils.xy2Pos builds from its column and row, in the order iteratorCells
     * visits the cells.
     */
    private Map<String, String> getFormulasMap(SpreadManager sm) {
        Map<String, String> formulaMap = new LinkedHashMap<String, String>(16);
        sm.getBook().getSheet(0).iteratorCells(cell -> {
            String formula = cell.getFormula();
            if (StringUtils.isNotEmpty(formula)) {
                formulaMap.put(ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()), formula);
            }
        });
        return formulaMap;
    }

    /**
     * Reads the modelId field for both the model number lookup and the batch scheme load, so
     * setModelId must be called first. Each loaded record becomes a TemplateModel with extra
     * entries: "reportdataschemes" only when the template has schemes, and "langdata" on every
     * template, built from SpreadLanguageService.
     */
    private TemplateModel[] loadTemplatesById(Object[] templateIds, DynamicObjectType type) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        DynamicObject[] templates = BusinessDataServiceHelper.load(templateIds, type);
        Map<Long, List<DynamicObject>> reportDataSchemeTable =
                ReportDataSchemeUtil.batchLoadReportDataSelectSchemes(modelId, templateIds);
        TemplateModel[] tempalteModels = new TemplateModel[templates.length];
        for (int i = 0; i < templates.length; i++) {
            TemplateModel template = new TemplateModel();
            template.loadDynaObj2Model(templates[i]);
            List<DynamicObject> reportDataList;
            // Schemes are looked up by template id in the single batch result, so there is no
            // query per template.
            if (CollectionUtils.isNotEmpty(reportDataList = reportDataSchemeTable.get(template.getId()))) {
                JSONArray jsonArray = new JSONArray(reportDataList.size());
                for (DynamicObject reportData : reportDataList) {
                    JSONObject jo = new JSONObject();
                    jo.put("number", reportData.getString("number"));
                    jo.put("name", reportData.getString("name"));
                    jo.put("issystem", reportData.getBoolean("issystem"));
                    jo.put("schemetype", reportData.getString("schemetype"));
                    jo.put("applymenu", reportData.getString("applymenu"));
                    jo.put("sequence", reportData.getString("sequence"));
                    jo.put("useorg", reportData.getString("useorg"));
                    JSONObject detailJo = new JSONObject(16);
                    // The detail object maps dimension number to member number. A member id the
                    // model cache cannot resolve is dropped, so the detail can hold fewer entries
                    // than the source rows; a repeated dimension keeps its last member.
                    for (DynamicObject detail : reportData.getDynamicObjectCollection("detail")) {
                        String dimNum = detail.getString("dimension.number");
                        IDNumberTreeNode memeNode =
                                BcmThreadCache.findNodeById(modelNum, dimNum, detail.getLong("dimensionmember"));
                        if (memeNode == IDNumberTreeNode.NotFoundTreeNode) {
                            continue;
                        }
                        detailJo.put(dimNum, memeNode.getNumber());
                    }
                    jo.put("detail", detailJo);
                    jsonArray.add(jo);
                }
                template.put("reportdataschemes", jsonArray);
            }
            // 增加多语导出
            List<DynamicObject> cellDys = SpreadLanguageService.getTempMultiLangCellDatas(template.getId());
            List<Map<String, Object>> datas = SpreadLanguageService.buildTempMultiSimpleLangDatas(cellDys);
            template.put("langdata", datas);
            tempalteModels[i] = template;
        }
        return tempalteModels;
    }

    /**
     * Encodes the text as UTF-8 and hands the stream to the temp file cache. The stream is closed
     * in finally whether or not saveAsUrl throws.
     */
    public String createJsonFile(String jsonString, String fileName) throws IOException {
        ByteArrayInputStream inStream = null;
        try {
            inStream = new ByteArrayInputStream(jsonString.getBytes(Charset.forName("UTF-8")));
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);
        } finally {
            if (inStream != null) {
                inStream.close();
            }
        }
    }

    /**
     * Appends an underscore, the four-digit year, the two-digit month and the two-digit day, then
     * the extension. For example, "rpt" becomes "rpt_yyyyMMdd.json" filled with today's values, or
     * ends in .yaml for a formula export.
     */
    private String getFileName(String filename, boolean isExportFormula) {
        String fileName = filename;
        LocalDate now = LocalDate.now();
        fileName += String.format("_%02d%02d%02d", now.getYear(), now.getMonthValue(), now.getDayOfMonth())
                + (isExportFormula ? ".yaml" : ".json");
        return fileName;
    }

    /**
     * The file name is the template number, name and version joined by underscores, plus ".txt".
     * The content is the row's reportdetails text, encoded with the platform default charset.
     */
    public String export(DynamicObject dyna) throws IOException {
        String fileName =
                dyna.getString("template.number") + "_" + dyna.getString("template.name") + "_" + dyna.getString("template.versionnumber");
        String jsonString = dyna.getString("reportdetails");
        ByteArrayInputStream inStream = new ByteArrayInputStream(jsonString.getBytes());
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        return tempFileCache.saveAsUrl(fileName + ".txt", inStream, 100);
    }

    /**
     * Saves the error text as fileName plus ".log" and returns its URL; the text is encoded with
     * the platform default charset.
     */
    public String exportFailLog(String errorDetail, String fileName) {
        ByteArrayInputStream inStream = new ByteArrayInputStream(errorDetail.getBytes());
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        return tempFileCache.saveAsUrl(fileName + ".log", inStream, 100);
    }

    /**
     * Returns the same underscore-prefixed date suffix that getFileName appends, without the
     * extension.
     */
    public String getTimeStamp() {
        LocalDate now = LocalDate.now();
        return String.format("_%02d%02d%02d", now.getYear(), now.getMonthValue(), now.getDayOfMonth());
    }

    /**
     * Watch logger used for timing: startWatch begins the measurement that infoEnd reports when
     * exportMemCombin finishes.
     */
    protected final static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, TemplateExportPlugin.class);
    /**
     * State for exportMemCombin. cache is assigned at its start. fileName, once set, is returned
     * by getFileName on later calls. modelId comes from the first row or from setModelId.
     * stylesByWB is passed to every POIUtil.copySheet call on this instance.
     */
    TempFileCache cache;
    private String fileName;
    private long modelId;
    Map<Object, Short> stylesByWB = new HashMap<>(16);

    /**
     * Builds one XLSX with a sheet per template row. Each row's compressed rptspreadjson is
     * converted to XLSX through the SpreadUtils Workbook, then saved to and reread from the temp
     * cache as a POI workbook. That workbook gets column widths, freeze panes and member text, and
     * is then copied into allSheetBook. A row whose spread conversion throws
     * IllegalArgumentException is logged and skipped; any other exception aborts the whole export.
     */
    public String exportMemCombin(List<DynamicObject> dynamicObjects) throws Exception {
        log.startWatch();
        log.info(ResManager.loadKDString("成员组合导出开始，开始时间--->", "TemplateExportPlugin_0", "fi-bcm-formplugin"));
        cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        fileName = getFileName();
        // 10000 is the streaming row window of the combined workbook.
        SXSSFWorkbook allSheetBook = new SXSSFWorkbook(10000);
        XSSFWorkbook xssfWorkbook = null;
        String url = "";
        // The model is taken from the first row and applies to all rows; an empty list throws here
        // before anything is written.
        modelId = dynamicObjects.get(0).getLong("model");
        try {
            for (DynamicObject obj : dynamicObjects) {
                String ssjson = JsonSerializerUtil.uncompress(obj.getString("rptspreadjson"));
                ByteArrayOutputStream spreadJsonOut = null;
                int freeRow = 0, freecol = 0;
                JSONArray columns = new JSONArray();
                try {
                    try {
                        // OrderedField keeps the JSON key order, so re-serializing with toString
                        // after edits does not reorder properties.
                        JSONObject jsonMap = JSONObject.parseObject(ssjson, Feature.OrderedField);
                        boolean isChange = false;
                        JSONObject sheetObj = DataAndJsonTranslator.getSheetInfo(jsonMap);
                        // A rowFilter is removed before conversion, and isChange then makes the
                        // conversion use the edited JSON instead of the original string.
                        if (sheetObj != null && sheetObj.containsKey("rowFilter")) {
                            isChange = true;
                            sheetObj.remove("rowFilter");
                        }
                        if (sheetObj != null) {
                            // Column definitions are kept so widths can be restored on the POI
                            // sheet later. They stay an empty array when the sheet info is
                            // missing.
                            columns = sheetObj.getJSONArray("columns");
                        }
                        try {
                            Workbook gcbook = SpreadUtils.getWorkbook(isChange ? jsonMap.toString() : ssjson);
                            if (gcbook.getActiveSheet() != null) {
                                freeRow = gcbook.getActiveSheet().getFreezeRow();
                                freecol = gcbook.getActiveSheet().getFreezeColumn();
                            }
                            spreadJsonOut = SpreadUtils.getByteArrayOutputStream(gcbook, SaveFileFormat.Xlsx);
                        } catch (IllegalArgumentException e) {
                            DataAndJsonTranslator.getSheetInfo(jsonMap).remove("printInfo");
                            Workbook gcbook = SpreadUtils.getWorkbook(jsonMap.toString());
                            if (gcbook.getActiveSheet() != null) {
                                freeRow = gcbook.getActiveSheet().getFreezeRow();
                                freecol = gcbook.getActiveSheet().getFreezeColumn();
                            }
                            spreadJsonOut = SpreadUtils.getByteArrayOutputStream(gcbook, SaveFileFormat.Xlsx);
                        }
                    } catch (IllegalArgumentException e) {
                        log.warn(obj.getString("number") + ":" + obj.getString("name") + ":" + "Style conversion is not supported"
                                + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
                    }
                    if (spreadJsonOut != null) {
                        String sheetName = getSheetName(obj.getString("number"), obj.getBigDecimal("versionnumber"));
                        // The XLSX bytes go through the temp cache so POI can read them back as an
                        // XSSFWorkbook; formula recalculation is switched off on that copy.
                        String pdfURL = cache.saveAsUrl(sheetName + "." + XSSFWorkbookType.XLSX.getExtension(), spreadJsonOut.toByteArray(), 1000);
                        xssfWorkbook = new XSSFWorkbook(cache.getInputStream(pdfURL));
                        xssfWorkbook.setForceFormulaRecalculation(false);
                        XSSFSheet sheet = xssfWorkbook.getSheetAt(0);
                        if (!(columns == null || columns.isEmpty())) {
                            for (int i = 0; i < columns.size(); i++) {
                                if (columns.getJSONObject(i) != null && columns.getJSONObject(i).get("size") != null) {
                                    // size comes from the spread column definition, and
                                    // setColumnWidth takes units of 1/256 of a character. A size
                                    // of 64 therefore gives 64 * 35 = 2240, about 8.75 characters.
                                    int size = Double.valueOf(columns.getJSONObject(i).get("size").toString()).intValue();
                                    sheet.autoSizeColumn(i);
                                    sheet.setColumnWidth(i, size * 35);
                                }
                            }
                        }
                        // 冻结行列
                        sheet.createFreezePane(freecol, freeRow);
                        // The rptdata spread supplies the areas and cells for the member text and
                        // the counts for the sheet info. Its first sheet's column count bounds the
                        // blank cells created below.
                        SpreadManager sm = JsonSerializerUtil.toSpreadManager(obj.getString("rptdata"));
                        int maxColumnCount = sm.getBook().getSheet(0).getMaxColumnCount();
                        // Every missing row up to the last one is created with blank cells across
                        // that column count, so no row index in that range is null when later
                        // steps read the sheet.
                        for (int i = 0; i <= sheet.getLastRowNum(); i++) {
                            if (sheet.getRow(i) == null) {
                                XSSFRow row = sheet.createRow(i);
                                for (int c = 0; c < maxColumnCount; c++) {
                                    row.getCell(c, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
                                }
                            }
                        }
                        // Member text is written into this per-template workbook before writeJson
                        // copies it, so the combined sheet receives the replaced values.
                        setCrossMemberInfos(xssfWorkbook, getCrossMemberInfos(modelId, sm));
                        writeJson(xssfWorkbook, allSheetBook, getSheetInfo(sm, sheetName));
                    }
                } catch (Exception e) {
                    throw e;
                } finally {
                    // Per-row cleanup closes the conversion stream and the POI workbook even when
                    // the row failed. A close error is only logged, so it cannot replace the
                    // original exception.
                    try {
                        if (spreadJsonOut != null) {
                            spreadJsonOut.close();
                        }
                        if (xssfWorkbook != null) {
                            xssfWorkbook.close();
                        }
                    } catch (IOException e) {
                        log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
                    }
                }
            }
            // The combined workbook is written and uploaded only after every row has been copied.
            // upLoadFileTemp disposes it, and the finally below closes and disposes it again.
            url = upLoadFileTemp(fileName, allSheetBook);
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (allSheetBook != null) {
                    allSheetBook.close();
                    allSheetBook.dispose();
                }
            } catch (IOException e) {
                log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
            }
        }
        log.infoEnd(ResManager.loadKDString("成员组合导出结束，执行耗时--->", "TemplateExportPlugin_1", "fi-bcm-formplugin"));
        return url;
    }

    /**
     * Passes sheet index 0, the sheet name and the export file name, plus the spread's maximum row
     * and column counts, which copySheet receives through this object.
     */
    private SheetInfo getSheetInfo(SpreadManager sm, String sheetName) {
        SheetInfo sheetInfo = new SheetInfo(0, sheetName, fileName);
        sheetInfo.setMaxRow(sm.getBook().getSheet(0).getMaxRowCount());
        sheetInfo.setMaxCol(sm.getBook().getSheet(0).getMaxColumnCount());
        return sheetInfo;
    }

    /**
     * Writes the whole workbook into memory and saves it under fileName plus ".xlsx". A write
     * failure is logged and rethrown; the stream and workbook are released in finally either way.
     */
    private String upLoadFileTemp(String fileName, SXSSFWorkbook wb) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String zipUrl = "";
        try {
            wb.write(out);
            String key = fileName + "." + XSSFWorkbookType.XLSX.getExtension();
            zipUrl = cache.saveAsUrl(key, out.toByteArray(), 5000);
        } catch (Exception e) {
            log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            throw e;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (wb != null) {
                    wb.dispose();
                    wb.close();
                }
            } catch (IOException e) {
                log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            }
        }
        return zipUrl;
    }

    /**
     * Creates the target sheet on the XSSFWorkbook wrapped by allSheetBook, using the name from
     * sheetInfo. POI rejects a duplicate sheet name, so two rows with the same number and version
     * make createSheet throw. The source workbook is closed after the copy.
     */
    private void writeJson(XSSFWorkbook workbook, SXSSFWorkbook allSheetBook, SheetInfo sheetInfo) {
        XSSFSheet sheet = workbook.getSheetAt(0);
        XSSFSheet newSheet = allSheetBook.getXSSFWorkbook().createSheet(sheetInfo.getSheetName());
        newSheet.setForceFormulaRecalculation(false);
        POIUtil.copySheet(allSheetBook.getXSSFWorkbook(), sheet, newSheet, sheetInfo, stylesByWB);
        if (workbook != null) {
            try {
                workbook.close();
                workbook = null;
            } catch (IOException e) {
                log.warn(String.format(ResManager.loadKDString("导出Excel文件关闭输出流失败%s。", "TemplateExportPlugin_2", "fi-bcm-formplugin"),
                        ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30)));
                workbook = null;
            } finally {
                workbook = null;
            }
        }
    }

    /**
     * Applies the maps from getCrossMemberInfos, which carry "r", "c", "v" and, optionally, the
     * formula key. A cell whose map has the formula key loses its formula first. v is written as
     * text, and a null v clears the cell.
     */
    private void setCrossMemberInfos(XSSFWorkbook workbook, List<Map<String, Object>> values) {
        XSSFSheet sheet = workbook.getSheetAt(0);
        if (sheet == null || CollectionUtils.isEmpty(values)) {
            return;
        }
        XSSFCellStyle cellStyle = workbook.createCellStyle();
        cellStyle.setAlignment(HorizontalAlignment.LEFT);
        Map<Short, XSSFCellStyle> leftStyles = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(values)) {
            for (Map<String, Object> value : values) {
                int r = (int)value.get("r");
                int c = (int)value.get("c");
                XSSFRow row = sheet.getRow(r);
                if (row == null) {
                    row = sheet.createRow(r);
                }
                XSSFCell cell = row.getCell(c, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
                if (value.containsKey(SpreadProperties.SetFormulaMethod.F.k())) {
                    cell.removeFormula();
                }
                Object v = value.get("v");
                cell.setCellValue(v != null ? v.toString() : null);
                // Every written cell is left-aligned while keeping its other formatting. The first
                // time a style index is seen, that style is cloned with left alignment; later
                // cells with the same index reuse the clone, so each distinct source style adds
                // only one new style. Cells without a style share the plain left-aligned style
                // made above.
                XSSFCellStyle style = cell.getCellStyle();
                if (style != null) {
                    XSSFCellStyle leftStyle = leftStyles.get(style.getIndex());
                    if (leftStyle == null) {
                        leftStyle = workbook.createCellStyle();
                        leftStyle.cloneStyleFrom(style);
                        leftStyle.setAlignment(HorizontalAlignment.LEFT);
                        leftStyles.put(style.getIndex(), leftStyle);
                    }
                    cell.setCellStyle(leftStyle);
                } else {
                    cell.setCellStyle(cellStyle);
                }
            }
        }
    }

    /**
     * Collects the first-sheet cells to rewrite. Inside any area, a dimension-member data cell
     * flagged not_cross gets its cross_name (or a localized not-found text); any other such cell
     * gets TemplateUtil's member text, or null when that returns null. A cell with a non-empty
     * variant is cleared to null. Any cell with a formula, inside an area or not, also gets the
     * formula key with an empty value. Cells needing neither produce no entry.
     */
    private List<Map<String, Object>> getCrossMemberInfos(long modelId, SpreadManager sm) {
        List<Map<String, Object>> values = new ArrayList<>(16);
        Set<RangeModel> rangeModels = new HashSet<>(16);
        sm.getAreaManager().forEach(e -> {
            rangeModels.add(new RangeModel(e.getKey().getAreaRange()));
        });
        sm.getBook().getSheet(0).iteratorCells(cell -> {
            Map<String, Object> valMap = new HashMap<>();
            Object val = null;
            boolean isNeedClear = false;
            // Each cell is tested against every distinct area range collected above; the set drops
            // ranges that are equal as RangeModel.
            if (rangeModels.stream().anyMatch(e -> e.checkIsInArea(cell))) {
                if (cell.isMdDataDomain()) {
                    if ((boolean)cell.getUserObject("not_cross", false)) {
                        val = cell.getUserObject("cross_name",
                                ResManager.loadKDString("组合名称未找到。", "TemplateExportPlugin_3", "fi-bcm-formplugin"));
                    } else {
                        String message = TemplateUtil.getMemberMessage(modelId, cell);
                        if (message != null) {
                            val = message;
                        }
                    }
                    isNeedClear = true;
                } else if (cell.getVariant() != null && !cell.getVariant().isEmpty()) {
                    isNeedClear = true;
                }
            }
            if (isNeedClear) {
                valMap = SpreadEasyInvoker.packedUpdateCellMap(cell.getRow(), cell.getCol(), val);
            }
            // 公式单元格,如果清空了值，则必须清空公式，并且保证行列位置属性在 valMap里 如果在上面已经处理了row col则无需，如果没有则 进行赋值
            if (cell.hasFormula()) {
                if (valMap.isEmpty()) {
                    valMap = SpreadEasyInvoker.packedUpdateCellMap(cell.getRow(), cell.getCol(), val);
                }
                valMap.put(SpreadProperties.SetFormulaMethod.F.k(), "");
            }
            if (!valMap.isEmpty()) {
                values.add(valMap);
            }
        });
        return values;
    }

    /**
     * Passes the number through NewReportMultiExportService.createSafeSheetName with '_' and
     * appends the version to one decimal. For example, a resulting name N with version 1 gives "N
     * V1.0".
     */
    private String getSheetName(String name, BigDecimal versionNumber) {
        name = NewReportMultiExportService.createSafeSheetName(name, '_');
        String version = String.format("V%.1f", versionNumber.floatValue());
        return String.format("%s %s", name, version);
    }

    /**
     * Must be called before export without formulas, because loadTemplatesById reads this field;
     * exportMemCombin overwrites it from its first row.
     */
    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    /**
     * Returns the existing name when one is set, so repeated exportMemCombin calls on one instance
     * reuse the first name. Otherwise it fills the localized pattern with a yyyyMMddHHmmss
     * timestamp.
     */
    private String getFileName() {
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(fileName)) {
            return fileName;
        }
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        return String.format(ResManager.loadKDString("报表成员组合_%s", "TemplateExportPlugin_4", "fi-bcm-formplugin"), timeStamp);
    }
}
