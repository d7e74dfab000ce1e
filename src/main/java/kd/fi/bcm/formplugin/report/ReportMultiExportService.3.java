package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ISupportGZip;
import kd.fi.bcm.formplugin.analytics.MDQADataQueryHelper;
import kd.fi.bcm.formplugin.report.export.BuildSheetContext;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.FileInfo;
import kd.fi.bcm.formplugin.report.export.ReportExportInfo;
import kd.fi.bcm.formplugin.report.export.SheetInfo;
import kd.fi.bcm.formplugin.report.export.TempReportInfo;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.report.linkreport.LinkReportUtil;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.workingpaper.util.WorkPaperQueryHelper;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.sdk.annotation.SdkDeprecated;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Builds export workbooks from report templates, one sheet per org, period and filter combination.
 * Sheet state is kept in fields between calls.
 */
@SdkDeprecated
public class ReportMultiExportService implements Serializable, ISupportGZip {

    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportMultiExportTask.class);

    protected List<String> dimNums = new ArrayList<>(16);
    protected DynamicObject process;
    public DynamicObject scene;
    protected List<FYPeriodPair> fyPeriodPairs;
    protected Map<String, DynamicObject> processMap = new HashMap<>(16);
    protected String floatdispay = "1";
    protected AtomicReference<String> currentSheetMsg = new AtomicReference<>();

    /**
     * The value 1 makes the sheet's own data unit apply. See getWpOlapValue.
     */
    int viewDataunit = 0;             //界面数据单位

    //单位系数
    BigDecimal divisor = BigDecimal.ONE;

    private Map<String, Object> jsonChange = new ConcurrentHashMap<>(16);
    protected Map<String, List<Map<String, DynamicObject>>> defDimNum2ItemsMap = new HashMap<>(16);

    protected FileContext fileContext = new FileContext();

    long modelId = 0;
    DynamicObject cyObj_view = null;

    String cube = null;

    /**
     * Wraps an export key of the form currency|period|orgId|templateId, split once at
     * construction.
     */
    public static class KeyParamProvider implements Serializable {

        private static final long serialVersionUID = -6371189860212598473L;
        String key;
        String[] strs;


        public KeyParamProvider(String key) {
            super();
            this.key = key;
            // The key is split on a literal "|" (escaped because split takes a regex). The getters
            // read fixed positions: org id at index 2 and template id at index 3. A key with fewer
            // than four parts throws ArrayIndexOutOfBoundsException.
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
            return strs;
        }

    }


    protected boolean hasTopSort = false;

    public SheetInfo sheetInfo;


    private SpreadManager dealSpreadMangeForWp(TemplateModel temp, FYPeriodPair currenctfp, DynamicObject currentOrg) {

        //加载报表数据
        SpreadManager spm = JsonSerializerUtil.toSpreadManager(temp.getRptData());//转换成SpreadManager
        initSpreadFilter(spm, temp, currentOrg, currenctfp);
        WorkPaperQueryHelper workPaperQueryHelper = new WorkPaperQueryHelper(null, null, ModelDataProvider.getTemplateModel(temp.getId()), spm);
        workPaperQueryHelper.initCommonFilterMap(this.getCommonFilterMap(currentOrg, currenctfp));
        workPaperQueryHelper.initSMForWp();

        spm = workPaperQueryHelper.getSm();
        // The change map is replaced, not merged, with the helper's map.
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
        SpreadManager spreadModel = dealSpreadMangeForWp(temp, currenctfp, currentOrg);
        // Only the first sheet of the book is read.
        Sheet effectiveSheet = spreadModel.getBook().getSheet(0);
        sheetInfo.setMaxRow(effectiveSheet.getMaxRowCount());
        sheetInfo.setMaxCol(effectiveSheet.getMaxColumnCount());
        // p2 of the returned pair holds the currency number.
        String cyNum = (String) TransMemberUtil.transOrgAndCurbyOrgId(modelId, currentOrg.getLong("id"),
                process.getString("number"), (cyObj_view.getString("number")), 0, 0).p2;
        ICalContext ctx = new CalContext(cube, currentOrg.getString("number"), currenctfp.getFy().getString("number"), currenctfp.getPeriod().getString("number"),
                scene.getString("number"), cyNum);
        this.initRptInfoFormulaV2Model(effectiveSheet, ctx);
        List<Map<String, Object>> cellValues = effectiveSheet.getCellValuesForWp();//表样公式值

        // The temporary unit defaults to the view unit. View unit 1 switches to the sheet's own
        // "dataunit", and divisor becomes 10^unit (unit 4 gives 10000). Otherwise divisor keeps
        // its previous value.
        setTmpDataunit(viewDataunit);
        if (getViewDataunit() == 1) {
            // A sheet without a "dataunit" user object fails here when the value is unboxed.
            setTmpDataunit((Integer) spreadModel.getBook().getSheet(0).getUserObject("dataunit"));
            divisor = BigDecimal.valueOf(Math.pow(10, getTmpDataunit()));//单位系数
        }
        Integer[][] needChangeUnitCells = this.getNeedChangeUnitCells(spreadModel, effectiveSheet);
        this.dealDataUnit(cellValues, needChangeUnitCells);

        List<Map<String, Object>> formulaValues = getFormulaList(spreadModel);
        return Pair.onePair(formulaValues, cellValues);
    }

    private List<Map<String, Object>> getFormulaList(SpreadManager spreadModel) {
        List<Map<String, Object>> formulaValues = new ArrayList(16);
        spreadModel.getBook().getSheet(0).iteratorCells(cell -> {
            // Only formulas accepted by checkIsOnlyExcel are collected, each stored under keys
            // "r", "c" and "f".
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

        // The collected spread models go into a list the caller never sees.
        return initWeavingReport(tempReportInfo, fileInfo, reportExportInfo, out, number, workbook, new ArrayList(20));
    }

    public SXSSFWorkbook initWeavingReport(TempReportInfo tempReportInfo, FileInfo fileInfo, ReportExportInfo reportExportInfo
            , ByteArrayOutputStream out, String number, SXSSFWorkbook workbook, List<SpreadManager> spreadModels) {
        if (reportExportInfo.getWeavings() != null) {
            // The TreeMap orders sheets by the string order of their keys, so "10" comes before
            // "9". Null keys are rejected.
            TreeMap<String, DynamicObject> sortWeavings = new TreeMap<>(reportExportInfo.getWeavings());

            for (Map.Entry<String, DynamicObject> entry : sortWeavings.entrySet()) {
                workbook = initWeavingReportSheet(tempReportInfo, fileInfo, reportExportInfo, out, number, workbook, spreadModels, entry);
            }
        }
        return workbook;
    }

    public SXSSFWorkbook initWeavingReportSheet(TempReportInfo tempReportInfo, FileInfo fileInfo, ReportExportInfo reportExportInfo
            , ByteArrayOutputStream out, String number, SXSSFWorkbook workbook, List<SpreadManager> spreadModels, Map.Entry<String, DynamicObject> entry) {
        dealProgress(false);
        KeyParamProvider keyProvider = new KeyParamProvider(entry.getKey());

        // 暂定key=  币种|期间|组织ID|报表模板ID
        String tempid = keyProvider.getTempId();
        // A non-numeric org segment throws NumberFormatException.
        long orgid = Long.parseLong(keyProvider.getOrgId());//加载组织
        DynamicObject tempDy = tempReportInfo.getAllTemps().get(Long.valueOf(tempid));
        //当前的财年期间
        FYPeriodPair currenctfp = getFyPeriodPair(fyPeriodPairs, tempReportInfo, fileInfo, number, keyProvider.getStrs(), tempDy);
        // Entries with no period pair or no template id return the workbook unchanged, and no
        // closing progress call is made.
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
        // The sheet key is the period-pair key plus "|" plus the org id. It is set before the
        // sheet is built so progress can report it.
        currentSheetMsg.set(currenctfp.getKey() + "|" + currentOrg.getString("id"));//当前sheet 立即生成key

        workbook = getWorkBookForWReport(tempReportInfo, fileInfo, reportExportInfo, out, number, workbook, spreadModels, currenctfp, temp, currentreport, report, currentOrg);
        return workbook;
    }

    private SXSSFWorkbook getWorkBookForWReport(TempReportInfo tempReportInfo, FileInfo fileInfo, ReportExportInfo reportExportInfo, ByteArrayOutputStream out, String number, SXSSFWorkbook workbook, List<SpreadManager> spreadModels, FYPeriodPair currenctfp, TemplateModel temp, DynamicObject currentreport, DynamicObject report, DynamicObject currentOrg) {
        // Process members must be initialised before the sheet context is built.
        initProcessMember(currentOrg, processMap);
        BuildSheetContext buildSheetContext = new BuildSheetContext(fileInfo, number,
                temp.genAbsoluteDynamicObject(), currenctfp, currentOrg);
        SheetInfo sheetInfo = getSheetInfo(tempReportInfo, fileInfo, buildSheetContext);
        sheetInfo.setOrgId(currentOrg.getLong("id"));
        sheetInfo.setTmpId(temp.getId());
        // The field keeps the last sheet built for later reads.
        this.sheetInfo = sheetInfo;

        // Any failure is only logged, and the entry gets no sheet. Counters already advanced by
        // earlier filter sheets stay advanced.
        try {

            SpreadManager spreadModel = null;
            String spreadjson = getSpreadjson(report, temp);
            //是否按筛选维分别导出
            boolean isFilterTemp = false;
            // When any page-filter analyzer exists, the plain filter analyzers are ignored
            // completely, and the reverse also holds.
            if (reportExportInfo.getPageFilterAnalyiers().isEmpty()) {
                for (ReportExportInfo.FilterDomainAnalyier filterAnalyier : reportExportInfo.getFilterAnalyiers()) {

                    // Skipped only when both the id and the number differ, so a match on either
                    // one is enough.
                    if (filterAnalyier.getTemplateid() != temp.getId()
                            && !filterAnalyier.getTempNum().equals(temp.getNumber())) {
                        continue;
                    }

                    // Each filter combination gets a freshly loaded spread model, because the
                    // filters mutate it. Each combination produces its own sheet.
                    for (List<JSONObject> filters : filterAnalyier.fitlers) {
                        spreadModel = getSpreadManager(temp, currenctfp, currentOrg, report);
                        Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues = getOlapCellValues(currenctfp, temp, currentreport, report, currentOrg, sheetInfo, spreadModel, filters, new ArrayList<>());
                        isFilterTemp = true;
                        sheetInfo.setSheet(spreadModel.getBook().getSheet(0));
                        sheetInfo.setHasExtArea(spreadModel.hasExtArea());
                        sheetInfo.setHasMDArea(spreadModel.hasMDDataArea());
                        sheetInfo.setSaveByDim(temp.isSaveByDim());
                        workbook = addSheet2JSONWorkBook(sheetInfo, spreadjson, cellValues, out, workbook);
                        // The map must already hold an entry for number. A missing entry fails
                        // when the null count is unboxed.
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

            // "pagefilterdim" must be stripped before "filterdim". Otherwise the "filterdim"
            // inside "pagefilterdim" would be removed first and leave "page" in the name.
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

            // In the filter loops only the model of the last combination is kept here.
            if (spreadModel != null)
                spreadModels.add(spreadModel);
        } catch (Exception e) {
            log.error(e);
        }

        // The report flag and the sort flag are reset per sheet, so they never carry over to the
        // next entry.
        fileContext.setReport(false);
        hasTopSort = false;
        dealProgress(true);
        return workbook;
    }

    private Pair<List<Map<String, Object>>, List<Map<String, Object>>> getOlapCellValues(FYPeriodPair currenctfp, TemplateModel temp, DynamicObject currentreport, DynamicObject report, DynamicObject currentOrg, SheetInfo sheetInfo, SpreadManager spreadModel, List<JSONObject> filters, List<JSONObject> pageFilters) {
        StringBuilder sb = new StringBuilder();

        for (JSONObject membObj : pageFilters) {
            JSONObject dimObj = membObj.getJSONObject("dim");
            Dimension dim = new Dimension(dimObj.getString("name"), dimObj.getString("number"), "");
            DimMember dimMember = new DimMember(membObj.getString("name"), membObj.getString("number"), "", dim);
            dimMember.setId(membObj.getLong("id"));
            dim.addMember(dimMember);
            // Page dimensions already listed in dimNums get no label in the sheet name. Filter
            // dimensions below are always labelled. For example, dimension "Account" with member
            // "Cash" adds "Account:Cash;".
            if (!dimNums.contains(dim.getNumber())) {
                sb.append(dimObj.getString("name"));
                sb.append(":");
                sb.append(membObj.getString("name"));
                sb.append(";");
            }
            // The page dimension is switched only when the page domain already holds it. Other
            // page members still appear in the name.
            if (spreadModel.getFilter().getPageDomain().containsDimension(dim.getNumber())) {
                spreadModel.getFilter().changePageDim(dim);
            }
        }
        // Page-filter labels go into the "pagefilterdim" placeholder first. The filter step below
        // then works on that result, so the two placeholders never clash.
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

    private String getSpreadjson(DynamicObject report, TemplateModel temp) {
        String reportSpreadjson = report != null ? report.getString("spreadjson") : temp.getRptSpreadJson();
        setCurrentRptId(report != null ? report.getLong("id") : temp.getId());

        // The template json is used when the report json is empty, when sorting is active, or when
        // floatdispay is not "3". With the default "1" this is always the case. The report flags
        // are cleared to match.
        if (StringUtils.isEmpty(reportSpreadjson) || hasTopSort//升序、降序都是模板中导出的
                || !"3".equals(floatdispay)
        ) {
            reportSpreadjson = temp.getRptSpreadJson();
            setCurrentRptId(temp.getId());
            fileContext.setReport(false);
            setIsReport(false);
        }
        // A 6-character prefix is stripped, so the json must be at least 6 characters long.
        String spreadjson = reportSpreadjson.substring(6);//去掉前6位前缀
        return spreadjson;
    }

    // region 特色Excel导出
    public HSSFWorkbook initHsffWeavingReportSheet(TempReportInfo tempReportInfo, FileInfo fileInfo, ReportExportInfo reportExportInfo
            , ByteArrayOutputStream out, String number, HSSFWorkbook workbook, List<SpreadManager> spreadModels, Map.Entry<String, DynamicObject> entry) {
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

    // endregion 特色Excel导出

}
