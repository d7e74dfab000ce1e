package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.extplugin.ExtPluginHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ISupportGZip;
import kd.fi.bcm.formplugin.report.export.BuildSheetContext;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.FileInfo;
import kd.fi.bcm.formplugin.report.export.ReportExportInfo;
import kd.fi.bcm.formplugin.report.export.SheetInfo;
import kd.fi.bcm.formplugin.report.export.TempReportInfo;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.sdk.annotation.SdkDeprecated;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

@SdkDeprecated
public class ReportMultiExportService implements Serializable, ISupportGZip{
    /**
     * Shared count of completed sheets, used as the numerator of the progress percentage.
     */
    protected AtomicInteger completeSheet=new AtomicInteger(0);
    protected static final WatchLogger log=BcmLogFactory.getWatchLogInstance(true,ReportMultiExportTask.class);
    /**
     * Rows are FY-period keys, columns are source template ids, and values are the template ids
     * actually exported.
     */
    protected Table<String,Long,Long> srcTmp2RightId=HashBasedTable.create();
    protected List<FYPeriodPair> fyPeriodPairs;
    protected Map<String, DynamicObject> processMap=new HashMap<>(16);
    public boolean isJQExport=false;
    private Consumer<Integer> taskConsumer;
    protected AtomicReference<String> currentSheetMsg=new AtomicReference<>();
    private Map<String,Object> jsonChange=new ConcurrentHashMap<>(16);
    protected Map<String,List<Map<String,DynamicObject>>> defDimNum2ItemsMap=new HashMap<>(16);
    protected FileContext fileContext=new FileContext();
    public SheetInfo sheetInfo;
    public TempReportInfo tempReportInfo;
    public static class KeyParamProvider implements Serializable{
        private static final long serialVersionUID=-6371189860212598473L;
        String key;
        String[] strs;
        public KeyParamProvider(String key){
            this.key=key;
            // The key is split on a literal '|', escaped because '|' is regex alternation. It
            // needs at least four segments: "a|b|101|202" gives org "101" and template "202".
            strs=key.split("\\|");
        }
        public String getKey(){
            return key;
        }
        public String getTempId(){
            return strs[3];
        }
        public String getOrgId(){
            return strs[2];
        }

        public String[] getStrs(){
            return strs;
        }
    }

    public SXSSFWorkbook initUnWeavingReportSheet(TempReportInfo tempReportInfo, FileInfo fileInfo,
                                                  ReportExportInfo reportExportInfo, ByteArrayOutputStream out,
                                                  String number, SXSSFWorkbook workbook,
                                                  List<SpreadManager> spreadModels,String reportKey){
        // Reports progress without counting a sheet. The early returns below never increment the
        // counter, so skipped templates do not advance the percentage.
        dealProgress(false);
        KeyParamProvider keyProvider=new KeyParamProvider(reportKey);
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
        // The org id from the key must be present in getId2OrgDys; a null org fails on getString
        // below.
        DynamicObject currentOrg=tempReportInfo.getId2OrgDys().get(orgid);
        //processor id
        initProcessMember(currentOrg,processMap);
        // The stored JSON carries a 6-character prefix, so a shorter value throws
        // StringIndexOutOfBoundsException.
        String spreadjson=temp.getRptSpreadJson().substring(6);//去掉前缀标志符
        setCurrentRptId(lTempid);
        fileContext.setSaveByDim(temp.isSaveByDim());
        // Records the sheet being built as "<period key>|<org id>".
        currentSheetMsg.set(currenctfp.getKey()+"|"+currentOrg.getString("id"));


        workbook=getWorkBookForUnWReport(tempReportInfo, fileInfo, reportExportInfo, out, number, workbook,
                spreadModels, currenctfp, temp, currentOrg, spreadjson);
        dealProgress(true);
        return workbook;
    }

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
                // Page filter analyzers take precedence. When any exist, the plain filter
                // analyzers are ignored entirely, and the reverse.
                if(reportExportInfo.getPageFilterAnalyiers().isEmpty()){
                    for (ReportExportInfo.FilterDomainAnalyier filterAnalyier : reportExportInfo.getFilterAnalyiers()) {
                        // An analyzer applies to this template when either its id or its number
                        // matches.
                        if (filterAnalyier.getTemplateid() != temp.getId() && !filterAnalyier.getTempNum().equals(temp.getNumber())) {
                            continue;
                        }
                        for (List<JSONObject> fitlers : filterAnalyier.fitlers) {
                            // Each filter combination gets a fresh SpreadManager and produces its
                            // own sheet, so one template can yield several sheets.
                            spreadModel = getSpreadManager(temp, currenctfp, currentOrg, null);
                            fileContext.setReport(false);
                            this.setIsReport(false);
                            cellValues = this.getOlapCellValues(currenctfp, temp, null, null, currentOrg, sheetInfo, spreadModel, fitlers, new ArrayList<>());
                            isFilterTemp = true;
                            sheetInfo.setSheet(spreadModel.getBook().getSheet(0));
                            sheetInfo.setHasExtArea(spreadModel.hasExtArea());
                            sheetInfo.setHasMDArea(spreadModel.hasMDDataArea());
                            sheetInfo.setSaveByDim(temp.isSaveByDim());
                            workbook = addSheet2JSONWorkBook(sheetInfo, spreadjson, cellValues, out, workbook);
                            // The sheet index advances per filtered sheet, so consecutive filter
                            // sets do not reuse an index.
                            sheetInfo.setIndex(sheetInfo.getIndex() + 1);
                            // The file number must already have an entry in num2IndexCounts; a
                            // missing key fails on unboxing null.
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
                            // Page filters go in the last argument, while plain filters go in the
                            // one before it, so the two loops differ only in that position.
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
                // "pagefilterdim" must be stripped before "filterdim", because it contains
                // "filterdim"; stripping the shorter marker first from "Apagefilterdim" would
                // leave "Apage" instead of "A".
                sheetInfo.setReal_sheetName(sheetInfo.getSheetName().replaceFirst("pagefilterdim", ""));
                sheetInfo.setReal_sheetName(sheetInfo.getReal_sheetName().replaceFirst("filterdim", ""));

                // The template is exported once unfiltered only when no analyzer matched it.
                if (!isFilterTemp) {
                    spreadModel = getSpreadManager(temp, currenctfp, currentOrg, null);
                    if (this.isKeepSomeSetting()) {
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

                // Only the last SpreadManager built for this template is kept, including when
                // several filtered sheets were produced.
                if (spreadModel != null) {
                    spreadModels.add(spreadModel);
                }
            } else {
                // The workpaper path clears jsonChange so that values from the previous sheet do
                // not carry into this one.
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
        // The ext plugin receives the org and template ids and returns placeholder-to-text pairs.
        Map<String, Object> extParams = new HashMap<>(16);
        extParams.put("org", buildSheetContext.getCurrentOrg().getLong("id"));
        extParams.put("tmp", buildSheetContext.getTemp().getLong("id"));
        Map<String, String> result =  ExtPluginHelper.extExportNameRule(extParams);
        String fileName = fileInfo.getFileName();
        String sheetName = sheetInfo.getSheetName();
        for (Map.Entry<String, String> entry :result.entrySet()) {
            // String.replace is literal, not regex. When keys overlap, the map's iteration order
            // decides the result.
            fileName = fileName.replace(entry.getKey(), entry.getValue());
            sheetName = sheetName.replace(entry.getKey(), entry.getValue());
        }
        // The rewritten file name is written to both fileInfo and sheetInfo so that the two stay
        // consistent.
        fileInfo.setFileName(fileName);
        sheetInfo.setFileName(fileName);
        sheetInfo.setSheetName(sheetName);
    }

    /**
     * Lookup order is: the mapped target id for (period key, source template id); then the id
     * itself if it already appears as a target in that period's row; then the same check in the
     * entry's row. If none match, the failure is logged and null is returned.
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
        // Outside JQ export, the resolved template must also be valid for the current scenario,
        // year and period; otherwise the sheet is skipped by returning null.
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
        // Default dimension combinations are looked up by the source template id, not the resolved
        // one. Each combination sets process and audit trail and builds a separate pass.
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
                // This SpreadManager is used for the unfiltered case; the filter loop replaces it
                // with a new one per filter set.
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

                // Only plain filter analyzers are considered on this path, so only the "filterdim"
                // marker is stripped.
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
                // Workpaper sheets are always flagged as having extension and multi-dimension
                // areas.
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
        // The progress increment happens here, once per pass, so a template with three default
        // dimension combinations advances the counter three times.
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
        // With no consumer attached, the counter is not advanced either, so sheets finished before
        // a consumer is set are never counted.
        if (taskConsumer == null){
            return;
        }
        if( isAdd){
            completeSheet.incrementAndGet();
        }
        // Multiplying before dividing keeps integer precision, so 3 finished sheets out of 8
        // report 37 rather than 0. getSize() must be non-zero, and tempReportInfo must be set,
        // before a consumer is attached.
        taskConsumer.accept(100 * completeSheet.get() / this.tempReportInfo.getSize());
    }

    protected Map<String,Object> getJsonChange() {
        return this.jsonChange;
    }
}
