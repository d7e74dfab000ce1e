package kd.fi.bcm.formplugin.report;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.enums.report.ReportType;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ISupportGZip;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.ReportExportInfo;
import kd.fi.bcm.formplugin.report.export.TempReportInfo;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Holds the settings of a multi-report export and turns the selected reports into export infos
 * grouped by the chosen file split mode.
 */
@SdkDeprecated
public class ReportMultiExportService implements Serializable, ISupportGZip {
    /**
     * Shared counter of finished sheets. setCompleteSheet replaces the instance, so holders of the
     * old counter stop seeing updates.
     */
    protected  AtomicInteger completeSheet = new AtomicInteger(0);
    /**
     * The logger is registered under ReportMultiExportTask, not this class.
     */
    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportMultiExportTask.class);
    /**
     * 表单页签的报表单据编号 *
     */
    protected List<String> rNumbers = new ArrayList<>(16);
    /** 审计调整 */
    protected DynamicObject audittrial;
    /**
     * 流程状态
     */
    protected DynamicObject process;
    /** 方案 */
    public DynamicObject scene;
    /** 合并方案 */
    protected DynamicObject cslscheme_view;
    /** 场景 */
    protected DynamicObject scene_view;
    /** f7币种编号映射object */
    protected Map<String, DynamicObject> cyNumber2Dy = new HashMap<>(16);
    /** 汇总状态 */
    protected List<String> reportStatus;
    /** 开始年 */
    protected DynamicObject startYear;
    /** 结束年 */
    protected DynamicObject endYear;
    /** 开始会计期间 */
    public DynamicObject startPeriod;
    /** 结束会计期间 */
    protected DynamicObject endPeriod;
    /** 业务模板文档库 */
    public DynamicObjectCollection tempDoc;
    /** 组织文档库 */
    protected DynamicObjectCollection orgDoc;
    /** 导出文件拆分方式：0 按年期间和组织，1 按年期间和模板，其他按组织和模板 */
    protected String excelfiletype;
    // 年期间数据集
    protected List<FYPeriodPair> fyPeriodPairs;
    /** 审计调整集合 */
    protected Map<String, DynamicObject> auditMap = new HashMap<>(16);
    /** 流程状态集合 */
    protected Map<String, DynamicObject> processMap = new HashMap<>(16);
    /** 是否是间取导出 */
    public boolean isJQExport = false;
    /**是否是导出INI包*/
    public boolean isExportINI = false;
    /** 显示单位 */
    int viewDataunit = 0;
    /** 商 */
    BigDecimal divisor = BigDecimal.ONE;
    /** 缩放字符 例：通用为空，千为*10E-3 */
    String scaleStr = "";
    /** 小数位数 */
    int scale = 2;
    /** 导出用的数据类型缓存 */
    private HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);
    /** 导出时的filecontext参数*/
    protected FileContext fileContext = new FileContext();
    /***
     *  是否为合并
     */
    boolean isCsl = true;
    /**
     * 模型id
     */
    long modelId = 0;
    /** 当前币种对象 */
    DynamicObject cyObj_view = null;
    /** 报表类型*/
    String rptType = null;
    /** 文件夹-文件-sheet规则 命名规则 */
    String fileruleStr = null;
    String sheetruleStr = null;
    String filetxt = null;
    String sheettxt = null;
    String cube = null;
    //任务状态和总任务量
    public TempReportInfo tempReportInfo;

    /**
     * 按导出文件拆分方式将报表分组为导出信息
     */
    public List<ReportExportInfo> classifySheet2JsonObject(List<FYPeriodPair> fyPeriodPairs, List<String> notExitReports, Map<String, DynamicObject> exitReports, Map<Long, DynamicObject> id2OrgDys) {

        List<ReportExportInfo> reInfos = new ArrayList<>(10);
        // Both analyzer lists are built once and the same lists are shared by every export info of
        // this call.
        List<ReportExportInfo.FilterDomainAnalyier> filterAnalyiers = getFilterAnalyier();
        List<ReportExportInfo.FilterDomainAnalyier> pageFilterAnalyiers = getPageFilterAnalyier();
        // 按年期间和组织分组
        if ("0".equals(excelfiletype)) {
            for (FYPeriodPair fyPeriodPair : fyPeriodPairs) {
                for (Long aLong : id2OrgDys.keySet()) {
                    // Keys are compared by reference, not by equals. Each key comes from one entry
                    // of exitReports, so no two entries share an instance.
                    Map<String, DynamicObject> map = new IdentityHashMap<>(exitReports.size());
                    for (Map.Entry<String, DynamicObject> entry : exitReports.entrySet()) {
                        String[] strs = entry.getKey().split("\\|");
                        // Keys of exitReports and notExitReports are split on "|" and need at
                        // least four parts: parts 0 and 1 must equal the year-period pair key,
                        // part 2 is the organization id and part 3 the template id. A key with
                        // fewer parts throws ArrayIndexOutOfBoundsException here and in the other
                        // branches.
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
                    // One export info is added for every year-period pair and organization, even
                    // when both the map and the key list are empty.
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
                    // maps.get returns null when the template has only unwoven reports in this
                    // year-period pair, and that null goes to the export info.
                    ReportExportInfo exportInfo = new ReportExportInfo(entry.getValue(), maps.get(entry.getKey()), filterAnalyiers);
                    exportInfo.setPageFilterAnalyiers(pageFilterAnalyiers);
                    // Removing the matched key lets the next loop add only templates that have
                    // woven reports but no unwoven keys, so each template gets one export info per
                    // year-period pair.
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
                        // Only the organization and template parts are compared, so one group
                        // holds all year-period pairs of that organization and template.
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
                    // maps.get returns null when the template has only unwoven reports for this
                    // organization, and that null goes to the export info.
                    ReportExportInfo exportInfo = new ReportExportInfo(entry.getValue(), maps.get(entry.getKey()), filterAnalyiers);
                    exportInfo.setPageFilterAnalyiers(pageFilterAnalyiers);
                    // Same dedup as the year-period and template branch: templates already
                    // exported with their unwoven keys are not added again below.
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
        DynamicObjectCollection tempDyDoc = new DynamicObjectCollection();
        // Every row of tempDoc must carry a report_number reference. Its primary keys are the
        // template ids looked up below.
        for (DynamicObject dy : tempDoc) {
            tempDyDoc.add(dy.getDynamicObject("report_number"));
        }
        Long[] tempIds = DynamicObjectCollectionUtil.getPKArray(tempDyDoc);
        // Reports are matched by template group, so reports from every template in a group of a
        // chosen template are included.
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity", "id,group", new QFilter[]{new QFilter("id", "in", tempIds)});
        Set<Object> groupIds = DynamicObjectCollectionUtil.getFieldSet(doc, "group");
        QFilter filter = new QFilter("model", "=", getModelId());
        // Without a scene view the filter asks for scene id 0.
        filter.and(new QFilter("scene.id", "=", scene_view != null ? scene_view.getLong("id") : 0L));
        filter.and(new QFilter("entity.id", "in", orgIds));
        // A blank report type is accepted along with the consolidated or normal type picked by
        // isCsl.
        filter.and(new QFilter("reporttype", "in", new String[]{isCsl ? ReportType.CSTE.index : ReportType.NORMAL.index, " "}));
        filter.and(new QFilter("template.group", "in", groupIds));
        // onlyUnweave turns the status list into an exclusion, so the same reportStatus selects
        // the reports outside it.
        filter.and(new QFilter("reportstatus", onlyUnweave ? "not in" : "in", reportStatus));
        // Year and period numbers are compared as strings, so the range follows the lexicographic
        // order of their number codes.
        QFilter filter11 = new QFilter("fyear.number", "=", startYear.getString("number"))
                .and(new QFilter("period.number", ">=", startPeriod.getString("number")));
        QFilter filter21 = new QFilter("fyear.number", ">", startYear.getString("number"))
                .and(new QFilter("fyear.number", "<", endYear.getString("number")));
        QFilter filter31 = new QFilter("fyear.number", "=", endYear.getString("number"))
                .and(new QFilter("period.number", "<=", endPeriod.getString("number")));
        // When both years are equal, both bounds apply to the one year, so only periods from the
        // start period to the end period are selected.
        if (startYear.equals(endYear)) {
            filter.and(filter11.and(filter31));
        } else {
            // The year range is split in three parts, the start year from the start period on, the
            // years strictly between, and the end year up to the end period. For example, start
            // year Y1 period 10 and end year Y3 period 03 select Y1 periods 10 and after, all of
            // Y2, and Y3 periods up to 03.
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

    /**
     * A missing page source falls back to DEFAULT and is stored, so later calls return that same
     * value.
     */
    public ExportPageSourceEnum getPageSourceEnum() {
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
        // The unweave flag lives in fileContext, so replacing fileContext also changes this value.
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

    public ReportMultiExportService(TempReportInfo tempReportInfo) {
        this.tempReportInfo = tempReportInfo;
        // Needs a non-null tempReportInfo with at least one export info.
        int excelSize = this.tempReportInfo.getExportInfos().size();
        // The sheet count of the first export info is used for every file, so the total is exact
        // only when all infos have equal sizes. For example, 3 infos whose first has 4 woven and 2
        // unwoven sheets give a size of 18. An empty export info list throws
        // IndexOutOfBoundsException.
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
}
