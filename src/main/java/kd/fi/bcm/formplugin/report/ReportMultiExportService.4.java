package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ISupportGZip;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.report.export.BuildSheetContext;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.FileInfo;
import kd.fi.bcm.formplugin.report.export.ReportExportInfo;
import kd.fi.bcm.formplugin.report.export.SheetInfo;
import kd.fi.bcm.formplugin.report.export.TempReportInfo;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.util.SpreadUtils;
import kd.sdk.annotation.SdkDeprecated;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * 报表多维导出
 *
 */
@SdkDeprecated
public class ReportMultiExportService implements Serializable, ISupportGZip {

    public int timeOut = 21600; // 6小时

    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportMultiExportTask.class);
    protected DynamicObject process;
    // 生成excel文件类型：[1:按组织导 0:按实体导 2:按日期导]
    protected String excelfiletype;
    // 选择的年和期间
    protected List<FYPeriodPair> fyPeriodPairs;
    protected Map<String, DynamicObject> processMap = new HashMap<>(16);// 流程
    public boolean isJQExport = false;
    // 组织、年、期间、报表数据类型到文件名的映射
    protected Map<String, String> fileNm2OrgMap = Collections.synchronizedMap(new LinkedHashMap<>(16));
    protected Map<String, String> fileNm2aefkey = new ConcurrentHashMap<>(16);
    protected boolean fromAEF = false;
    // 文件上下文
    protected FileContext fileContext = new FileContext();
    boolean isCsl = true;
    long modelId = 0L;

    protected boolean hasTopSort = false;
    public SheetInfo sheetInfo;

    /**
     * 构造Excel Book
     *
     */

    private HSSFWorkbook getWorkBookForHsffWReport(TempReportInfo tempReportInfo, FileInfo fileInfo, ReportExportInfo reportExportInfo, ByteArrayOutputStream out, String number, HSSFWorkbook workbook, List<SpreadManager> spreadModels, FYPeriodPair currenctfp, TemplateModel temp, DynamicObject currentreport, DynamicObject report, DynamicObject currentOrg) {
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
                // An analyzer is skipped only when both its template id and its template number
                // differ, so a match on either one is enough.
                if (filterAnalyier.getTemplateid() != temp.getId()
                        && !filterAnalyier.getTempNum().equals(temp.getNumber())) {
                    continue;
                }
                // Each filter set becomes its own sheet with a fresh spread manager. All of these
                // sheets share the SheetInfo built above.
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
            // The real sheet name drops the first "filterdim". It is set only after any filter
            // sheets have been added.
            sheetInfo.setReal_sheetName(sheetInfo.getSheetName().replaceFirst("filterdim", ""));
            // When no analyzer matched this template, one plain sheet is built instead.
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
            // When several filter sheets were built, only the last spread manager is kept.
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

    public String downloadFile(ByteArrayOutputStream oo, FileInfo fileInfo) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // The cached zip URL lives for timeOut seconds, and 21600 / 3600 = 6 hours.
        String zipUrl = cache.saveAsUrl(fileInfo.getFileName() + ".zip", oo.toByteArray(), timeOut);
        return zipUrl;
    }

    protected FYPeriodPair getFyPeriodPair(List<FYPeriodPair> fyPeriodPairs, TempReportInfo tempReportInfo, FileInfo fileInfo, String number, String[] strs, DynamicObject temp) {
        int index = getPageSourceEnum().getIndex();
        if (index == ExportPageSourceEnum.DEFAULT.getIndex() || index == ExportPageSourceEnum.RPA.getIndex()) {
            // 分配功能要过滤出有效的组织和模板
            // 是否在有效任务中
            if (!this.isAllocaTpl(Long.parseLong(strs[2]), temp.getString("id"), tempReportInfo.getAllocaMap())) {
                // For the default and RPA sources, a template not allocated to this org yields no
                // sheet.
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
            // strs holds year, period and org id. Exports by organization or by date group by org
            // id, so a different id means this entry belongs to another file.
            if (!String.valueOf(strs[2]).equals(number)) {
                log.error("getFyPeriodPair:strs[2]:" + strs[2] + ";number:" + number);
                return null;
            }
        }
        // The counter must exist before getSheetInfo reads it and before each sheet adds 1 to it,
        // or unboxing the missing value throws.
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
        String number;
        if (isCsl) {
            // Consolidation always uses the fixed process number "CSTE".
            number = "CSTE";
        } else {
            // This needs this.process to be set already, because the number comes from it.
            number = getRealProcess();
        }
        DynamicObject dy = map.get(number);
        // A null lookup result is stored too, but get still returns null, so the query runs again
        // on the next call.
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

    public SheetInfo getSheetInfo(TempReportInfo tempReportInfo, FileInfo fileInfo, BuildSheetContext buildSheetContext) {
        Pair<String, String> p = getFileSheetName(getSheetKey(buildSheetContext.getTemp(), buildSheetContext.getCurrenctfp(), buildSheetContext.getCurrentOrg()), fileInfo.getReportDataType());
        // The file name comes only from the first sheet of a file.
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
            // An export by date places sheets in write order.
            index1 = fileInfo.getSheetIndex();
        } else if ("1".equals(excelfiletype)) {//按组织导出
            //每个组织里面排第几个
            index2 = tempReportInfo.getOrgIds().indexOf(buildSheetContext.getCurrentOrg().getString("id"));
            // For an export by organization, the position is the org's index in orgIds plus the
            // sheets already written for this number. An org at index 2 with one earlier sheet
            // gives 3. indexOf returns -1 when the org is absent.
            index1 = index2 + fileInfo.getNum2IndexCounts().get(buildSheetContext.getNumber());
        } else {//按实体编码导出
            // An export by entity places the sheet by its template number's position in numSeqList
            // plus the sheets already written.
            index2 = fileInfo.getNumSeqList().indexOf(buildSheetContext.getTemp().getString("number"));
            index1 = index2 + fileInfo.getNum2IndexCounts().get(buildSheetContext.getNumber());
        }
        SheetInfo sheetInfo = new SheetInfo(index1, p.p2, fileInfo.getFileName());
        ReportMultiExportService.extFileSheetNameRule(fileInfo, sheetInfo, buildSheetContext);

        if (fileInfo.getSheetNameMap().containsKey(sheetInfo.getSheetName())) {
            fileInfo.getSheetNameMap().put(sheetInfo.getSheetName(), fileInfo.getSheetNameMap().get(sheetInfo.getSheetName()) + 1);
        } else {
            fileInfo.getSheetNameMap().put(sheetInfo.getSheetName(), 0);
        }
        // Repeated sheet names get a counter suffix. The first "BS" stays "BS", the second becomes
        // "BS(1)" and the third "BS(2)".
        String addr = (fileInfo.getSheetNameMap().get(sheetInfo.getSheetName()) == 0) ? "" : ("(" + fileInfo.getSheetNameMap().get(sheetInfo.getSheetName()) + ")");
        String sheetName = sheetInfo.getSheetName() + addr;
        if (fileInfo.getFileName() != null && isJQExport) {
            // The key is "orgId@fyNumber@periodNumber@reportDataType". It is only recorded for JQ
            // exports.
            fileNm2OrgMap.put(buildSheetContext.getCurrentOrg().getLong("id") + "@" + buildSheetContext.getCurrenctfp().getFy().getString("number") + "@" + buildSheetContext.getCurrenctfp().getPeriod().getString("number") + "@" + fileInfo.getReportDataType(), fileInfo.getFileName());
        }
        sheetInfo.setSheetName(sheetName);
        return sheetInfo;
    }

}
