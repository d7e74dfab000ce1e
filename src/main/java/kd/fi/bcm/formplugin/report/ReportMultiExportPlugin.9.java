package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Lists;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.FileInfo;

/**
 * desc: 报表数据导出
 * 检查组织、查询期间
 */

public class ReportMultiExportPlugin extends AbstractBaseFormPlugin {


    protected String periodKey = "startperiod";
    protected DynamicObject audittrial;
    protected DynamicObject process;
    protected DynamicObject scene;
    protected Map<String, DynamicObject> cyNumber2Dy = new HashMap<>(16);

    protected boolean isFloat = false;                                      //是否浮动映射
    protected boolean isSaveByDim = false;                                  //是否按维度数据源保存

    protected List<String> sheetDefaultRuleNumbers = Lists.newArrayList("reportname");   //导出工作表名默认规则
    protected List<String> fileDefaultRuleNumbers = Lists.newArrayList("yearname", "periodname", "orgnumber");   //导出文件名默认规则


    int viewDataunit = 0;
    BigDecimal divisor = BigDecimal.ONE;
    String scaleStr = "";     //去除浮点后的精度
    int scale = 2;             //精度
    String rptType = null;

    protected DynamicObjectCollection orgDoc;


    /**
     * Fails the export when none of the selected orgs, as base-data ids, is both mapped in the
     * integration scheme and assigned to it. Passing requires at least one org to meet both
     * conditions. The method only validates and changes no state.
     */
    private void checkOrgForJQ(final DynamicObjectCollection orgs) {
        final Long isSchemeId = getIsSchemeId();
        final Set<Long> mappingOrgs = new HashSet<>(10);  //从集成方案组织维映射取组织
        final Set<Long> assignIds = new HashSet<>(10);     //从方案分配取出的组织
        final Set<Long> selectOrgs = new HashSet<>(10);    //用户选的组织

        QueryServiceHelper.query("bcm_issinglemap", "targmembid",
                new QFilter[]{new QFilter("schemeid", "=", isSchemeId)}).forEach(dyn1 -> mappingOrgs.add(dyn1.getLong("targmembid")));
        //选择了集成方案 获取方案分配
        final DynamicObjectCollection assignOrgs = QueryServiceHelper.query("bcm_isschemeassignentity", "entity.id,entity.number,range,applytype",
                new QFilter[]{new QFilter("model", "=", getModelId()),
                        new QFilter("scheme", "=", isSchemeId)}, "scheme, applytype desc");

        // Rows arrive sorted by applytype descending, so additions are applied before applytype
        // "0" removals. An org that is both added and removed therefore ends up excluded.
        for (final DynamicObject dyn : assignOrgs) {
            final String applytype = dyn.getString("applytype");
            final MembRangeItem membRangeItem = new MembRangeItem("bcm_entitymembertree", dyn.getLong("entity.id"), dyn.getString("entity.number"), dyn.getInt("range"), false, getModelId());
            membRangeItem.matchItems(item -> {
                final Long orgId = LongUtil.toLong(item.id);
                Set<Long> orgIds = new HashSet<>(16);
                orgIds.add(orgId);
                // Assignments are converted to base ids here, so they compare with the base-id
                // sets built below.
                orgIds = getBaseIdSet(orgIds);
                if ("0".equals(applytype)) {
                    assignIds.removeAll(orgIds);
                } else {
                    assignIds.addAll(orgIds);
                }
            });
        }


        for (final DynamicObject orgentry : orgs) {
            final DynamicObject org = orgentry.getDynamicObject("org_number");
            final MembRangeItem membRangeItem = new MembRangeItem("bcm_entitymembertree", Long.valueOf(org.getLong("id")), org.getString("number"), orgentry.getInt("membrange"), false, getModelId());

            membRangeItem.matchItems(item -> selectOrgs.add(LongUtil.toLong(item.id)));
        }
        final Set<Long> newSelectOrgs = getBaseIdSet(selectOrgs);
        final Set<Long> newMappingOrgs = getBaseIdSet(mappingOrgs);
        // Keeps a selected org only if it appears in the mapping set and the assignment set. The
        // empty check below then decides whether to throw.
        newSelectOrgs.removeIf(e -> !newMappingOrgs.contains(e) || !assignIds.contains(e));
        if (newSelectOrgs.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("所选组织全部未分配集成方案或者未在集成方案维度组合映射中维护，请检查。",
                    "ReportMultiExportPlugin_39", "fi-bcm-formplugin", new Object[0]));
        }


    }

    /**
     * 将entity 节点转换为 basedata 节点 ,并去重
     *
     * @return 转换后的id
     */
    public Set<Long> getBaseIdSet(Set<Long> selectOrgs) {
        // Entity nodes are converted to base nodes. Several entity nodes can share one base node,
        // so the result may be smaller than the input.
        final String modelCube = MemberReader.findModelNumberById(getModelId());
        final Set<Long> newSet = new HashSet<>(10);
        if (selectOrgs.isEmpty())
            return newSet;
        for (final Long id : selectOrgs) {
            final IDNumberTreeNode entityMemberById = MemberReader.findEntityMemberById(modelCube, id);
            // An id of -1 means the member was not found in this model, so that id is dropped
            // silently.
            if (entityMemberById.getId() != -1L) {
                newSet.add(entityMemberById.getBaseTreeNode().getId());
            }
        }
        return newSet;
    }

    boolean unweave = false;


    protected List<String> rNumbers = new ArrayList<>(16);


    /**
     * 返回给前台zip
     */
    public void downloadFile(final ByteArrayOutputStream outputStream, final FileInfo fileInfo) {
        final TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // The bytes are copied out of the stream, and ".zip" is appended to the file name.
        final String zipUrl = cache.saveAsUrl(fileInfo.getFileName() + ".zip", outputStream.toByteArray(), 100);
        downloadFile(zipUrl, "bcm_report_list", "47150e89000000ac");
    }


    public DynamicObjectCollection checkCommonFilterNullValue() {

        if (getModel().getValue("startyear") == null ||
                getModel().getValue("endyear") == null ||
                getModel().getValue("startperiod") == null ||
                getModel().getValue("endperiod") == null ||
                getModel().getValue("currency") == null) {
            // The loading mask is hidden before throwing, so the page does not stay blocked.
            getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("财年期间不可为空。", "ReportMultiExportPlugin_15", "fi-bcm-formplugin", new Object[0]));
        }


        // 取组织到在DynamicObjectCollection 里面
        final DynamicObjectCollection orgDoc_entry = getModel().getEntryEntity("orgentry");

        // The entries are copied into a new collection, so later changes to the result leave the
        // model's entry list untouched.
        final DynamicObjectCollection orgDoc = new DynamicObjectCollection();

        for (final DynamicObject org : orgDoc_entry) {
            orgDoc.add(org);
        }


        if (orgDoc.isEmpty()) {
            // The loading mask is hidden for the same reason on this error path.
            getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("组织不可为空。", "ReportMultiExportPlugin_16", "fi-bcm-formplugin", new Object[0]));
        }
        return orgDoc;
    }

    private final HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);

    public void initAuditMember(final Map<String, DynamicObject> map) {

        String number;

        final String reportdata = (String) getModel().getValue("reportdata");
        // reportdata must be non-null, because a switch on a null String throws. "0" maps to
        // EntityInput, "1" to ADJE, and anything else to ATTotal.
        switch (reportdata) {
            case "0":
                number = "EntityInput";
                break;
            case "1":
                number = "ADJE";
                break;
            case "2":
                number = "ATTotal";
                break;
            default:
                number = "ATTotal";
        }

        final DynamicObject dy = map.get(number);

        // The map caches members across calls. A miss loads the member, or creates an unsaved
        // placeholder holding only the number when the model has no audit-trail dimension.
        if (dy == null) {
            final boolean existAuditTrailDimension = MemberReader.isExistAuditTrailDimension(getModelId());
            if (existAuditTrailDimension) {
                final QFilter filter1 = new QFilter("model", "=", getModelId());
                final QFilter filter2 = new QFilter("number", "=", number);
                final DynamicObject memDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree", new QFilter[]{filter1, filter2});
                audittrial = memDy;
            } else {
                audittrial = BusinessDataServiceHelper.newDynamicObject("bcm_audittrialmembertree");
                audittrial.set("number", number);

            }
            map.put(number, audittrial);
        } else {
            audittrial = dy;
        }
        final ReportDataSelectScheme rdss = ReportDataSelectScheme.getReportDataSelectScheme(getPageCache());
        final Map<String, DynamicObject> dimNum2Items = rdss.searchSchemeByNumber(getModel().getValue("reportdata").toString());

        // A null result means there is no scheme entry for the chosen report data.
        if (dimNum2Items == null) {
            throw new KDBizException(ResManager.loadKDString("请选择报表数据。", "ReportMultiExportPlugin_50", "fi-bcm-formplugin", new Object[0]));
        }

        // The scheme's audit-trail member overrides the one chosen above. The map still keeps the
        // default under its number.
        if (dimNum2Items.get(DimTypesEnum.AUDITTRIAL.getNumber()) != null) {
            audittrial = dimNum2Items.get(DimTypesEnum.AUDITTRIAL.getNumber());
        }
    }

    boolean isCsl = true;

    public void initProcessMember(final Map<String, DynamicObject> map) {

        String number;
        // isCsl defaults to true, so CSTE is used unless a caller clears the flag.
        if (isCsl) {
            number = "CSTE";
        } else {
            number = getRealProcess();
        }


        final DynamicObject dy = map.get(number);

        if (dy == null) {
            final QFilter filter1 = new QFilter("model", "=", getModelId());
            final QFilter filter2 = new QFilter("number", "=", number);

            final DynamicObject memDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_processmembertree", new QFilter[]{filter1, filter2});

            map.put(number, memDy);
            process = memDy;
        } else {
            process = dy;
        }
    }


    DynamicObject cyObj_view = null;
    private static final NumberFormat format;

    private String getRealProcess() {
        String processNumber = null;
        // cyObj_view must be set before this call. "EC" and "DC" pick dedicated process members,
        // and any other currency number uses the default.
        final String cyNum = cyObj_view.getString("number");

        // rptType must be set before this call, because a switch on a null String throws
        // NullPointerException. An unmatched value leaves processNumber null unless the scheme
        // supplies a process.
        switch (rptType) {
            case "0":
                if ("EC".equals(cyNum)) {
                    processNumber = "EIRpt";
                } else if ("DC".equals(cyNum)) {
                    processNumber = "ERpt";
                } else {
                    processNumber = "IRpt";
                }
                break;
            case "1":
                if ("EC".equals(cyNum)) {
                    processNumber = "ERAdj";
                } else if ("DC".equals(cyNum)) {
                    processNumber = "ERpt";
                } else {
                    processNumber = "RAdj";
                }
                break;
            case "2":
                if ("EC".equals(cyNum)) {
                    processNumber = "ERpt";
                } else if ("DC".equals(cyNum)) {
                    processNumber = "ERpt";
                } else {
                    processNumber = "Rpt";
                }
                break;
        }

        final ReportDataSelectScheme reportDataSelectScheme = ReportDataSelectScheme.getReportDataSelectScheme(getPageCache());
        final Map<String, DynamicObject> dimNum2Items = reportDataSelectScheme.searchSchemeByNumber(getModel().getValue("reportdata").toString());
        // A process member configured in the report-data scheme overrides the one derived from
        // rptType and currency.
        if (dimNum2Items.get(DimTypesEnum.PROCESS.getNumber()) != null) {
            return dimNum2Items.get(DimTypesEnum.PROCESS.getNumber()).getString("number");
        }
        return processNumber;
    }

    public boolean isCsl(final String formBcmCslreportList, final String parentFormId) {
        // formBcmCslreportList must be non-null. A null parentFormId returns false.
        return formBcmCslreportList.equals(parentFormId);
    }


    public void refreshSpread(final String fileName, final byte[] bytes) {

    }


    String fileruleStr = null;
    String sheetruleStr = null;
    String filetxt = null;
    String sheettxt = null;
    DynamicObject scene_view;
    DynamicObject cslScheme_view;


    private List<DynamicObject> getEffectiveYear() {
        final String selectProperties = "id,number,name,dimension.membermodel";
        final DynamicObject startYear = (DynamicObject) getModel().getValue("startyear");     //起止年度
        final DynamicObject endYear = (DynamicObject) getModel().getValue("endyear");
        final QFilter filter3 = new QFilter("model", "=", getModelId());
        // Year bounds compare number text, so the range is lexical and not numeric.
        final QFilter filter1 = new QFilter("number", ">=", startYear.getString("number"));
        final QFilter filter2 = new QFilter("number", "<=", endYear.getString("number"));
        final Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bcm_fymembertree", selectProperties, new QFilter[]{filter3, filter1, filter2});
        return Lists.newArrayList(map.values());
    }

    public List<DynamicObject> getEffectivePeriod() {
        final String selectProperties = "id,number,name,dimension.membermodel,effmonth,effday,expmonth,expday";
        final DynamicObject scenarioDy = (DynamicObject) getModel().getValue("scenario");
        final DynamicObjectCollection coll = DimensionServiceHelper.getScenePeriod(getModelId(), scenarioDy.getLong("id"));
        // Only periods linked to the selected scenario are considered.
        final Long[] periodIds = DynamicObjectCollectionUtil.getFieldPKArray(coll, "fbasedataid");
        final QFilter filter3 = new QFilter("model", "=", getModelId());
        final QFilter filter0 = new QFilter("id", "in", periodIds);

        final Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bcm_periodmembertree", selectProperties,
                new QFilter[]{filter3, filter0}, "dseq");
        return Lists.newArrayList(map.values());
    }


    public List<DynamicObject> getLargeEffectivePeriod(final Collection<DynamicObject> dys) {
        final DynamicObject startPeriod = (DynamicObject) getModel().getValue("startperiod");
        final String startPNumber = startPeriod.getString("number");
        final List<DynamicObject> speriods = new ArrayList<>(dys.size());
        for (final DynamicObject dy : dys) {
            // The comparison is lexical on period numbers, so ordering is correct only when the
            // numbers sort as text.
            if (startPNumber.compareTo(dy.getString("number")) <= 0) {
                speriods.add(dy);
            }
        }
        return speriods;
    }

    public List<DynamicObject> getLessEffectivePeriod(final Collection<DynamicObject> dys) {
        final DynamicObject endPeriod = (DynamicObject) getModel().getValue("endperiod");
        final String endPNumber = endPeriod.getString("number");
        final List<DynamicObject> endperiods = new ArrayList<>(dys.size());
        for (final DynamicObject dy : dys) {
            if (endPNumber.compareTo(dy.getString("number")) >= 0) {
                endperiods.add(dy);
            }
        }
        return endperiods;
    }


    /**
     * 批量获取全版本的WorkSheet Mapping
     */
    private Pair<Map<String, List<String>>, Map<String, Set<String>>> queryMapTemplateVersion(final Set<String> exportTemplates) {
        // Only mappings whose mapping status and effect status are both "1" are considered. The
        // schemename value must parse as a long.
        final QFilter qf = new QFilter("scheme", "=", Long.parseLong(getModel().getValue("schemename").toString()));
        qf.and("mappingstatus", "=", "1");
        qf.and("effectstatus", "=", "1");

        final DynamicObject[] sheetMapping = BusinessDataServiceHelper.load("bcm_issheetmapping", "id,sheetname,mappingstatus,effectstatus,template,floatmapping", new QFilter[]{qf});
        final Map<String, List<String>> sheetMap = new HashMap<>(sheetMapping.length);

        final Map<String, Set<String>> sheetTemplate = new HashMap<String, Set<String>>(16);
        for (final DynamicObject object : sheetMapping) {
            final String templateNum = object.getString("template.number");
            final String sheetNum = object.getString("sheetname");
            // Every mapping adds its version to the template's list, whether or not that template
            // is being exported.
            sheetMap.computeIfAbsent(templateNum, l -> new ArrayList<>());
            final List<String> verions = sheetMap.get(templateNum);
            final String versionNum = object.getString("template.versionnumber");
            verions.add(versionNum);
            // The sheet entry is created even when no exported template uses it. An empty set then
            // means the sheet maps only to templates that are not exported.
            sheetTemplate.computeIfAbsent(sheetNum, s -> new HashSet<>());
            final Set<String> templates = sheetTemplate.get(sheetNum);
            // 存在一对多的情况
            if (exportTemplates.contains(templateNum)) {
                // The key joins template number and version number with no separator, and one
                // sheet can collect several such keys.
                templates.add(templateNum + versionNum);
            }

        }
        return Pair.onePair(sheetMap, sheetTemplate);
    }

    /**
     * 获取勾选的报表状态值(编制、完成、提交、打回)
     */
    public List<String> getReportStatus() {
        final List<String> status = new ArrayList<>(10);
        // Each checkbox value is unboxed to boolean, and the statuses are added in a fixed order:
        // weaving, complete, commit, back.
        if ((boolean) this.getModel().getValue("box_weaving")) {
            status.add(ReportStatusEnum.WEAVING.status());
        }
        if ((boolean) this.getModel().getValue("box_complete")) {
            status.add(ReportStatusEnum.COMPLETE.status());
        }
        if ((boolean) this.getModel().getValue("box_commit")) {
            status.add(ReportStatusEnum.COMMIT.status());
        }
        if ((boolean) this.getModel().getValue("box_back")) {
            status.add(ReportStatusEnum.BACK.status());
        }
        return status;
    }

    /**
     * 获取全部生效的FY Period key,格式为财年|期间
     */
    public List<FYPeriodPair> initAllFYPeriodPair() {
        final List<DynamicObject> years = getEffectiveYear();
        final List<DynamicObject> periods = getEffectivePeriod();

        final DynamicObject startYear = (DynamicObject) getModel().getValue("startyear");
        final String startYearNumber = startYear.getString("number");
        final DynamicObject endYear = (DynamicObject) getModel().getValue("endyear");
        final String endYearNumber = endYear.getString("number");

        final boolean isOneYear = startYearNumber.equals(endYearNumber);


        final DynamicObject endPeriod = (DynamicObject) getModel().getValue("endperiod");
        final String endPeriodNumber = endPeriod.getString("number");

        final DynamicObject startPeriod = (DynamicObject) getModel().getValue("startperiod");
        final String startPeriodNumber = startPeriod.getString("number");

        //按起止期间双向过滤
        final List<DynamicObject> lessPs = getLessEffectivePeriod(periods);
        final List<DynamicObject> largePs = getLargeEffectivePeriod(periods);


        final List<FYPeriodPair> fyPeriodKeys = new ArrayList<>(10);
        for (final DynamicObject year : years) {

            final String yearStr = year.getString("number");
            // The start-year check runs first, so when start and end years match, only this branch
            // applies and both period bounds are enforced.
            if (startYearNumber.equals(yearStr)) {
                for (final DynamicObject largeP : largePs) {
                    final String periodNumber = largeP.getString("number");
                    // 查询的起始财年和结束财年为一个
                    if (isOneYear && periodNumber.compareTo(startPeriodNumber) >= 0 && periodNumber.compareTo(endPeriodNumber) <= 0) {
                        final FYPeriodPair fyPeriodPair = new FYPeriodPair(startYearNumber + "|" + largeP.getString("number"), year, largeP);
                        fyPeriodKeys.add(fyPeriodPair);
                    } else if (!isOneYear && periodNumber.compareTo(startPeriodNumber) >= 0) {
                        // 不一致先展示起始期间到末尾
                        final FYPeriodPair fyPeriodPair = new FYPeriodPair(startYearNumber + "|" + largeP.getString("number"), year, largeP);
                        fyPeriodKeys.add(fyPeriodPair);
                    }
                }
            } else if (endYearNumber.equals(yearStr)) {
                for (final DynamicObject lessP : lessPs) {
                    final String periodNumber = lessP.getString("number");
                    if (periodNumber.compareTo(endPeriodNumber) <= 0) {
                        final FYPeriodPair fyPeriodPair = new FYPeriodPair(endYearNumber + "|" + lessP.getString("number"), year, lessP);
                        fyPeriodKeys.add(fyPeriodPair);
                    }
                }
            } else {
                // Years strictly between start and end take every period of the scenario. Example:
                // start FY2022/P10 and end FY2024/P02 give FY2022 P10–P12, all of FY2023, then
                // FY2024 P01–P02, each keyed "year|period".
                for (final DynamicObject period : periods) {
                    final FYPeriodPair fyPeriodPair = new FYPeriodPair(yearStr + "|" + period.getString("number"), year, period);
                    fyPeriodKeys.add(fyPeriodPair);
                }
            }
        }
        return fyPeriodKeys;
    }

    protected void initCurrencyDy() {
        final String selectProperties = "id,number,name,dimension,dimension.membermodel";
        final QFilter f = new QFilter("model", "=", getModelId());
        final Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bcm_currencymembertree", selectProperties, new QFilter[]{f});
        // Currencies are keyed by number. If two members share a number, the later one replaces
        // the earlier.
        for (final DynamicObject value : map.values()) {
            cyNumber2Dy.put(value.getString("number"), value);
        }
    }

    protected void initSceneDy() {
        final String selectProperties = "id,number,name,dimension,dimension.membermodel";

        // The scene is loaded from scene_view only once. If the scheme then overrides it, later
        // calls keep the override because scene is no longer null.
        if (scene == null) {
            scene = BusinessDataServiceHelper.loadSingleFromCache(scene_view.getLong("id"), "bcm_scenemembertree",
                    selectProperties);
        }

        final ReportDataSelectScheme rdss = ReportDataSelectScheme.getReportDataSelectScheme(getPageCache());
        final Map<String, DynamicObject> dimNum2Items = rdss.searchSchemeByNumber(getModel().getValue("reportdata").toString());

        if (dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber()) != null) {
            scene = dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber());
        }

    }

    @Override
    public void destory() {
        // The loading mask is hidden when the form closes, in case an export was still running.
        getView().hideLoading();
        super.destory();
    }

    public String getPeriodKey() {
        return periodKey;
    }

    public DynamicObject getAudittrial() {
        return audittrial;
    }

    public DynamicObject getProcess() {
        return process;
    }

    public DynamicObject getScene() {
        return scene;
    }

    public Map<String, DynamicObject> getCyNumber2Dy() {
        return cyNumber2Dy;
    }

    public boolean isFloat() {
        return isFloat;
    }

    public boolean isSaveByDim() {
        return isSaveByDim;
    }

    public List<String> getSheetDefaultRuleNumbers() {
        return sheetDefaultRuleNumbers;
    }

    public List<String> getFileDefaultRuleNumbers() {
        return fileDefaultRuleNumbers;
    }

    public int getViewDataunit() {
        return viewDataunit;
    }

    public BigDecimal getDivisor() {
        return divisor;
    }

    public String getScaleStr() {
        return scaleStr;
    }

    public int getScale() {
        return scale;
    }
}
