/*
 * Produces printable output for consolidation reports. getPrintUrls takes model, year, scenario,
 * period, currency, a map of organizations to range ids and template ids. It narrows the
 * organizations by range expansion, period close or submission status, permission and versioning.
 * It then either hands org and template numbers to an export service that writes Excel files, or
 * rebuilds each report's spreadsheet in memory, refreshes its data, patches cell values into the
 * spread JSON and turns that into a PDF temp-file URL. Every result goes back in one string map
 * keyed org_template_report, with reserved keys msg_0, date_0, type_0 and attach_0. initParam must
 * run first, because almost every other method reads the dimension objects it stores in instance
 * fields.
 */
package kd.fi.bcm.formplugin.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.export.model.ReportExportParam;
import kd.fi.bcm.business.export.util.ExportUtils;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.olap.PeriodRelaMembSupplier;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.WeaveInfoEnum;
import kd.fi.bcm.common.enums.integration.ExportFileRuleEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.api.dto.PrintInfoDTO;
import kd.fi.bcm.formplugin.report.NewReportMultiExportService;
import kd.fi.bcm.formplugin.report.ReportMultiExportService;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.FixRangeAdjustService;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatWithoutViewHandle;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.common.util.CellDimFilterUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.util.GZIPUtils;
import kd.fi.bcm.spread.util.SpreadUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * Instance fields hold the resolved request (ids plus their DynamicObjects), caches filled during
 * the run and the ReportMultiExportService configured by initParam; getOlapValue also rewrites
 * divisor and tmpDataunit for each report, so these values change as a request is processed.
 */
public class ReflectionReportPrintMsServiceImpl {
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, ReflectionReportPrintMsServiceImpl.class);
    /**
     * Joins and splits every composite key in this class: orgId_templateId groups reports,
     * orgId_templateId_reportId keys results, and orgId_templateId_currencyNumber finds report ids
     * for exported files.
     */
    private final static String SEPARATOR = "_";
    /**
     * Lifetime handed to TempFileCache.saveAsUrl for each generated PDF: 2 * 60 * 60 = 7200.
     */
    private int timeout = 2 * 60 * 60;
    private Long modelId;
    private String modelNumber;
    private Long fyId;
    private DynamicObject fyDy;
    private Long scenarioId;
    private DynamicObject scene;
    private Long periodId;
    private DynamicObject periodDy;
    private Long currencyId;
    private DynamicObject currencyDy;
    /**
     * Every currency member of the model keyed by number, loaded in initCurrencyDy;
     * getCommonFilter adds entries on demand, and isEffectReport, getOlapValue and printReports
     * use it to turn currency numbers into members or ids.
     */
    private Map<String, DynamicObject> cyNumber2Dy = new HashMap<>(16);
    /**
     * Filled by getEffectOrgMap with org id → {number, name, simplename}; printReports reads it
     * for file-name placeholders and falls back to three empty strings for an id it does not hold.
     */
    private Map<Long, String[]> orgId2orgNumAndnameAndSingleNum = new HashMap<>(16);
    private DynamicObject audittrial;
    private DynamicObject process;
    /**
     * viewDataunit is the request's dataUnit; tmpDataunit is reset to it for each report in
     * getOlapValue and may then be replaced by the sheet's own dataunit.
     */
    int viewDataunit = 0;
    int tmpDataunit = 0;
    /**
     * Set by initDealScale to 10^viewDataunit (dataUnit 4 gives 10000); getOlapValue replaces it
     * with 10^sheet dataunit when the service's view data unit is 1, and buildService passes on
     * whatever value it holds at that moment.
     */
    private BigDecimal divisor = BigDecimal.ONE;
    /**
     * initDealScale overwrites this with the request's scale, or -1 when scale handling is not
     * requested.
     */
    private Integer scale = 2;//小数位默认2

    /**
     * Built in initParam and used only by the PDF path for period/year cells, report-info
     * formulas, dynamic currency text and data-unit conversion; the Excel path creates its own
     * service.
     */
    ReportMultiExportService reportMultiExportService;
    private static final String ID = "id";
    private static final String MODEL = "model";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String LONG_NUMBER = "longnumber";
    private static final String FORMULA = "formula";
    private static final String VALUE = "value";
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    /**
     * Columns read for year, scene, currency and member lookups; dimension.membermodel later
     * becomes the key of collectDimensionInfo's map.
     */
    private static final String commonSelectProperties = "id,number,name,dimension,dimension.membermodel";
    /**
     * CHECK_PERIOD and EXCEL are compared with the datatype and filetype entries of the CM061
     * setting in getPrintUrls.
     */
    private static final String CHECK_PERIOD = "2";
    private static final String EXCEL = "1";
    // 消息
    private static final String MSG = "msg_0";
    // 日期
    private static final String DATE = "date_0";

    public Map<String, String> getPrintUrls(Map<String, Object> reportParamObject) {
        // 初始化入参--必传参数
        initParam(reportParamObject);
        // orgs maps each requested org id to a range id expanded by getAllOrgByIdsAndRange;
        // templateIds must really be an ArrayList because of the cast, and isOnlyReport is unboxed
        // later in getReports.
        Map<Long, Integer> orgs = (Map<Long, Integer>) reportParamObject.get("orgs");
        List<Long> templateIds = (ArrayList<Long>) reportParamObject.get("templateIds");
        Boolean isOnlyReport = (Boolean) reportParamObject.get("isOnlyReport");
        Map<String, String> urlMap = Maps.newHashMap();
        Object needAttach = reportParamObject.get("needAttach");
        // needAttach counts only as a Boolean true; absent or any other value means attach_0 is
        // not produced.
        boolean needAttachBool = needAttach instanceof Boolean && (boolean) needAttach;
        Object isCheck = reportParamObject.get("isCheck");
        // isCheck defaults the other way: when absent the checks run, so only an explicit false or
        // a non-Boolean value skips the period, permission and submission checks.
        boolean needCheck = isCheck == null || (isCheck instanceof Boolean && (boolean) isCheck);
        // 获取组织
        logger.debug("打印接口 " + getLogInitParam());
        // The log line reads the members initParam loaded, so it fails if any of them is missing;
        // initParam already throws in that case.
        List<Pair<Long, String>> orgPairs = getAllOrgByIdsAndRange(modelId, orgs);
        if (CollectionUtils.isEmpty(orgPairs)) {
            logger.debug("打印接口 -- 未找到任何有效组织");
            urlMap.put(MSG, ResManager.loadKDString("未找到任何有效组织。", "ReflectionReportPrintMsServiceImpl_0", FI_BCM_FORMPLUGIN));
            return urlMap;
        }

        //根据 CM061 判断组织打印设置
        JSONObject json = ParamSettingServiceHelper.getJSON(modelId, "CM061");
        // Without a CM061 setting both flags stay false, which means no period check and the PDF
        // path.
        boolean needcheckPeriod = false;
        boolean isExcel = false;
        if (json != null) {
            String datatype = json.getString("datatype");
            needcheckPeriod = CHECK_PERIOD.equals(datatype);
            isExcel = EXCEL.equals(json.getString("filetype"));
        }

        // Only orgs whose number is a key of the map returned for the datastatus field stay; an
        // org absent from that map is dropped, and if none stay msg_0 explains why and nothing is
        // printed.
        if (needcheckPeriod && needCheck) {
            // 过滤组织期间
            Set<String> orgNums = orgPairs.stream().map(p -> p.p2).collect(Collectors.toSet());
            Map<String, Boolean> datastatus = PeriodSettingHelper.batchQueryOrgPeriodStatusOnlyClose(modelId, orgNums, scenarioId, fyId, periodId, "datastatus");
            orgPairs = orgPairs.stream().filter(org -> datastatus.containsKey(org.p2)).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(orgPairs)) {
                logger.debug("打印接口 -- 组织数据期间未关闭，无法进行操作。");
                urlMap.put(MSG, ResManager.loadKDString("组织数据期间未关闭，无法进行操作。", "ReflectionReportPrintMsServiceImpl_1", FI_BCM_FORMPLUGIN));
                return urlMap;
            }
        }
        // 检查权限
        Object permCheck = reportParamObject.get("permCheck");
        // Only an explicit Boolean true enables the org permission check, and admins skip it. Orgs
        // without permission are removed and listed in msg_0, but processing goes on with the
        // rest; when none remain, msg_0 is replaced by the combined message and the method
        // returns.
        boolean needCheckOrgPerm = permCheck instanceof Boolean && (boolean) permCheck;
        if(needCheckOrgPerm && needCheck) {
            PermissionService permissionService = PermissionServiceImpl.getInstance(modelId);
            boolean admin = permissionService.isAdmin();
            if (!admin) {
                Long dimensionIdByNum = MemberReader.getDimensionIdByNum(modelId, "Entity");
                Set<String> orgNums = orgPairs.stream().map(p -> p.p2).collect(Collectors.toSet());
                Set<String> noPermMembers = PermissionServiceImpl.getInstance(modelId).matchNoPermMembersByNum(dimensionIdByNum, "bcm_entitymembertree", orgNums);
                if (CollectionUtils.isNotEmpty(noPermMembers)) {
                    String orgNumStr = String.join(",", noPermMembers);
                    String msg = String.format(ResManager.loadKDString("无权组织: %s", "ReflectionReportPrintMsServiceImpl_9", FI_BCM_FORMPLUGIN), orgNumStr);
                    urlMap.put(MSG, msg);
                    //剔除无权组织
                    orgPairs = orgPairs.stream().filter(org -> !noPermMembers.contains(org.p2)).collect(Collectors.toList());

                    if (CollectionUtils.isEmpty(orgPairs)) {
                        urlMap.put(MSG, ResManager.loadKDString("期间数据期间已关闭或未开启或者组织无权，无法进行操作。", "ReflectionReportPrintMsServiceImpl_2", FI_BCM_FORMPLUGIN));
                        logger.debug("打印接口 -- 期间数据期间已关闭或未开启或者组织无权，无法进行操作。");
                        return urlMap;
                    }
                }
            }
        }

        // 组织有效性
        Map<Object, DynamicObject> effectOrgMap = getEffectOrgMap(orgPairs);
        // Versioning can drop orgs, so from here on ids come from effectOrgMap rather than from
        // orgPairs.
        if (MapUtils.isEmpty(effectOrgMap)) {
            logger.info("打印接口 -- 组织版本化后未找到任何有效组织");
            urlMap.put(MSG, ResManager.loadKDString("组织版本化后未找到任何有效组织。", "ReflectionReportPrintMsServiceImpl_3", FI_BCM_FORMPLUGIN));
            return urlMap;
        }
        // Keys were stored as Long by getEffectOrgMap; LongUtil.toLong turns the Object keys back
        // into a Long set.
        Set<Long> effectOrgIds = effectOrgMap.keySet().stream().map(LongUtil::toLong).collect(Collectors.toSet());

        //未开启数据期间情况下，需要待办为已提交(有效组织已验证)
        if(needCheck && !needcheckPeriod) {
            // When checks are on but the period check is off, only orgs whose consolidation flow
            // is submitted stay; with the period check on, the period status already did the
            // filtering.
            effectOrgIds = getOrgIdsFromMergeCommit(effectOrgIds);
        }
        if(CollectionUtils.isEmpty(effectOrgIds)){
            logger.debug("打印接口 -- 组织流程状态未提交");
            urlMap.put(MSG, ResManager.loadKDString("组织流程状态未提交。","ReflectionReportPrintMsServiceImpl_10", FI_BCM_FORMPLUGIN));
            return urlMap;
        }
        //期间
        int year = Integer.parseInt(fyDy.getString("number").substring(2));
        String expmonth = periodDy.getString("expmonth");
        int endMonth = Integer.parseInt(expmonth);
        int startYear = PeriodUtils.getRealYear(modelId, year, endMonth);
        String month = expmonth.length() == 1 ? (expmonth = "0" + expmonth) : expmonth;

        String date = startYear + "-" + month;
        urlMap.put(DATE, date);


        // The Excel branch ends here: templates are not run through versioning or distribution,
        // and attachments are gathered from the keys buildResult wrote.
        if(isExcel) {
            exportExcel(templateIds, urlMap, effectOrgMap, effectOrgIds, needCheckOrgPerm);
            collectReportAttach(urlMap,needAttachBool);
            return urlMap;
        }

        //获取支持版本的模板
        Map<Long, Long> templateIdsVersion = TemplateUtil.getRightTplIdByVersioned(modelId, fyId, periodId,
                templateIds.stream().collect(Collectors.toSet()), true);
        // Only the values of the versioned map are used below as template ids; an empty map means
        // no template is valid for this year and period.
        if (MapUtils.isEmpty(templateIdsVersion)) {
            logger.debug("打印接口 -- 模板版本化后未找到任何有效模板");
            urlMap.put(MSG, ResManager.loadKDString("模板版本化后未找到任何有效模板。", "ReflectionReportPrintMsServiceImpl_4", FI_BCM_FORMPLUGIN));
            return urlMap;
        }
        //涉及到共享组织，需要按照源头组织过滤待办和过滤报表
        Map<Object, DynamicObject> baseEffectOrgMap = new HashMap<>(16);
        // Shared orgs are replaced by the org they copy from, so distribution, report lookup and
        // the result keys use the source id while keeping the shared org's DynamicObject. A shared
        // node whose copyfrom id is 0 is dropped, and when two orgs resolve to the same source id
        // the later entry overwrites the earlier one.
        long copyFromId = 0L;
        for (Map.Entry<Object, DynamicObject> id2dy : effectOrgMap.entrySet()) {
            Long id = LongUtil.toLong(id2dy.getKey());
            //判断组织是否是共享
            IDNumberTreeNode node = MemberReader.findMemberById(modelId, "bcm_entitymembertree", id);
            if (node.isShare()) {
                copyFromId = node.getCopyfromId();
                if (copyFromId != 0) {
                    baseEffectOrgMap.put(copyFromId, id2dy.getValue());
                }
            } else {
                baseEffectOrgMap.put(id, id2dy.getValue());
            }
        }
        Set<Long> baseOrgIds = baseEffectOrgMap.keySet().stream().map(LongUtil::toLong).collect(Collectors.toSet());
        //根据模板、组织分配设置过滤组织
        Map<Long, Set<Long>> template2OrgMapOfDispense = TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(LongUtil.toLong(modelId), Sets.newHashSet(templateIdsVersion.values()), baseOrgIds);
        // Distribution settings decide which template/org pairs may print; each allowed pair
        // becomes (orgId, templateId) for getReports.
        List<Long> effectTemplateIds = template2OrgMapOfDispense.keySet().stream().collect(Collectors.toList());
        List<Pair<Long, Long>> orgTemplatePairs = Lists.newArrayList();
        template2OrgMapOfDispense.forEach((templateId, orgIds) -> orgIds.forEach(orgId -> orgTemplatePairs.add(Pair.onePair(orgId, templateId))));
        if (CollectionUtils.isEmpty(orgTemplatePairs)) {
            logger.debug("打印接口 -- 未找到有效模板分配组织记录");
            urlMap.put(MSG, ResManager.loadKDString("未找到有效模板分配组织记录。", "ReflectionReportPrintMsServiceImpl_5", FI_BCM_FORMPLUGIN));
            return urlMap;
        }

        //查询所有有效报表
        Map<String, List<DynamicObject>> queryReports = queryReports(modelId, fyId, scenarioId, periodId, baseOrgIds,effectTemplateIds, isOnlyReport);
        //查询所有有效模板
        Map<Long, DynamicObject> queryTemplates = queryTemplates(effectTemplateIds);
        // Reports are grouped by orgId_templateId; templates are loaded in full with
        // BusinessDataServiceHelper.load because TemplateModel.genImmutableModel is built from
        // them.
        if (MapUtils.isEmpty(queryTemplates)) {
            logger.debug("打印接口 -- 未找到任何有效模板或报表");
            urlMap.put(MSG, ResManager.loadKDString("未找到任何有效模板或报表。", "ReflectionReportPrintMsServiceImpl_6", FI_BCM_FORMPLUGIN));
            return urlMap;
        }

        //查询需要打印数据的对象
        List<PrintInfoDTO> printInfoDTOS = getReports(baseEffectOrgMap,orgTemplatePairs, queryReports, queryTemplates, isOnlyReport);
        // An empty DTO list means no pair has a report in the right currency and, with
        // isOnlyReport true, no template-only printing is allowed either.
        if (CollectionUtils.isEmpty(printInfoDTOS)) {
            logger.debug("打印接口 -- 未生成需要打印的有效对象DTOs");
            urlMap.put(MSG, ResManager.loadKDString("未生成需要打印的有效报表对象。", "ReflectionReportPrintMsServiceImpl_7", FI_BCM_FORMPLUGIN));
            return urlMap;
        }

        //构造打印入参，获取url并返回
        urlMap.putAll(printReports(queryTemplates, printInfoDTOS, baseEffectOrgMap));
        // printReports adds URLs under each DTO key plus type_0 when at least one URL was
        // produced; date_0 is set again afterwards.
        logger.debug("打印接口 -- 出参：" + urlMap.toString());
        collectReportAttach(urlMap,needAttachBool);
        urlMap.put(DATE, date);
        return urlMap;
    }


    /**
     * Adds attach_0, a JSON map from result key to attachment list. Keys are parsed back into
     * report ids: only three-part keys count, so 1001_2002_3003 gives report id 3003, while msg_0,
     * date_0 and type_0 split into two parts and are skipped; report id 0 (no stored report) is
     * ignored. Reports lead to check notes with the same template, currency and entity in the
     * request's scene, year and period, and notes lead to attachments. Any exception is logged and
     * the map returned without attach_0.
     */
    private Map<String, String> collectReportAttach(Map<String, String> urlMap,boolean needAttachBool) {
        if(!needAttachBool) return urlMap;
        try {
            //key: reportid, value org_tem
            HashMap<Long, String> reportid2key = new HashMap<>(16);
            List<Long> reportids = new ArrayList<>(16);
            //urlmap 中的key 转化为key:reportid val:key
            for(Map.Entry<String,String> entry:urlMap.entrySet()){
                String key = entry.getKey();
                if (StringUtil.isEmptyString(key)) continue;
                String[] split = key.split(SEPARATOR);
                if (key.split(SEPARATOR).length == 3) {
                    String reportId = split[2];
                    Long id = LongUtil.toLong(reportId);
                    if (id != 0) {
                        reportid2key.put(id, key);
                        reportids.add(id);
                    }
                }
            }
            if (CollectionUtil.isEmpty(reportids)) return urlMap;
            QFilter qFilter = new QFilter("id", QCP.in,reportids);
            DynamicObjectCollection reports = QueryServiceHelper.query("bcm_reportentity", "id, entity, template, currency", qFilter.toArray());
            Map<String,Long> reportInfo2reportid = new HashMap<>(16);
            List<Long> orgIds = new ArrayList<>(16);
            List<Long> curencyIds = new ArrayList<>(16);
            List<Long> templates = new ArrayList<>(16);
            for (DynamicObject report : reports) {
                long org = report.getLong("entity");
                orgIds.add(org);
                long templateId = report.getLong("template");
                long currencyId = report.getLong("currency");
                templates.add(templateId);
                curencyIds.add(currencyId);
                // Report identity is entity, template and currency ids concatenated without a
                // separator; noteId2reportInfo builds the same concatenation from the note's
                // fields so the two can be matched.
                reportInfo2reportid.put("" + org + templateId + currencyId, report.getLong("id"));

            }
            QFilter qf = new QFilter("template", QCP.in, templates).and(new QFilter("scene", QCP.equals, scenarioId))
                    .and(new QFilter("year", QCP.equals, fyId)).and(new QFilter("period",QCP.equals, periodId))
                    .and(new QFilter("currency", QCP.in, curencyIds)).and(new QFilter("entity", QCP.in, orgIds));
            DynamicObjectCollection noteInfos  = QueryServiceHelper.query("bcm_chknoteinfo", "id, entity, template, currency", qf.toArray());
            // A repeated note id keeps its first entry.
            Map<Long,String> noteId2reportInfo = noteInfos.stream().collect(Collectors.toMap(e -> e.getLong("id"), e-> e.getString("entity")+e.getString("template")+e.getString("currency"), (v1,v2) -> v1));
            if (CollectionUtil.isEmpty(noteInfos)) return urlMap;
            List<Long> noteIds = noteInfos.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
            QFilter idQf = new QFilter("noteinfo", QCP.in, noteIds);
            DynamicObjectCollection attachments = QueryServiceHelper.query("bcm_chkattachment",
                    "id,noteinfo,name,url, size, type", new QFilter[]{idQf});
            if (CollectionUtil.isEmpty(attachments)) return urlMap;
            Map<String, List<Map<String, String>>> reportKey2attachs = new HashMap<>(16);
            //遍历附件, 经 noteinfo 找到对应报表的 key, 按 key 归集附件
            for(DynamicObject attachment : attachments){
                long noteInfoId = attachment.getLong("noteinfo");
                // Chains attachment → note → report identity → report id → result key; when any
                // link is missing the lookups return null and the attachment is grouped under a
                // null key.
                List<Map<String,String>> attachs = reportKey2attachs.computeIfAbsent(reportid2key.get(reportInfo2reportid.get( noteId2reportInfo.get(noteInfoId))), e -> new ArrayList<>());
                HashMap<String,String> attach = new HashMap<>(16);
                attach.put("name", attachment.getString("name"));
                attach.put("url", attachment.getString("url"));
                attach.put("size", attachment.getString("size"));
                attach.put("type", attachment.getString("type"));
                attachs.add(attach);
            }
            // Each attachment is a map of name, url, size and type, all taken as strings from
            // bcm_chkattachment.
            urlMap.put("attach_0", JSONUtils.toString(reportKey2attachs));
            return urlMap;

        }catch (Exception e){
            logger.error(e);
            return  urlMap;
        }
    }

    /**
     * Excel path: keeps the effectOrgMap entries whose id passed the checks, maps org and template
     * numbers to ids, and hands the numbers to a NewReportMultiExportService set up by
     * buildService with fromAEF true. The exported file names are mapped back to
     * orgId_templateId_reportId keys by buildResult, which reports names it cannot parse in msg_0.
     */
    private Map<String, String> exportExcel(List<Long> templateIds, Map<String, String> urlMap, Map<Object, DynamicObject> effectOrgMap, Set<Long> effectOrgIds, boolean needCheckOrgPerm) {
        Map<String, Long> orgNum2Id = new HashMap<>(16);
        for (DynamicObject org : effectOrgMap.values()) {
            if (effectOrgIds.contains(org.getLong("id"))) {
                orgNum2Id.put(org.getString("number"), org.getLong("id"));
            }
        }
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", "id,number", new QFBuilder("id", QCP.in, templateIds).toArray());
        // Returns with only msg_0 added when none of the requested template ids exist in
        // bcm_templateentity.
        if (templates.isEmpty()) {
            String msg = ResManager.loadKDString("未找到任何有效模板，无法进行操作。","ReflectionReportPrintMsServiceImpl_11", FI_BCM_FORMPLUGIN);
            urlMap.put(MSG, msg);
            return urlMap;
        }
        Map<String, Long> templateNum2Id = new HashMap<>(16);
        for (DynamicObject template : templates) {
            templateNum2Id.put(template.getString("number"), template.getLong("id"));
        }
        ReportMultiExportService service = createNewReportMultiExportService();
        ReportExportParam param = buildReportExportParam(orgNum2Id, templateNum2Id);
        // buildService also reads the divisor and scale fields set by initParam; after it,
        // initService runs and then doExport_Excels, and the URL and aef-key maps are read only
        // once the export is done.
        buildService(service, param, viewDataunit, modelNumber, modelId, needCheckOrgPerm, true);
        service.initService();
        service.doExport_Excels();
        Map<String, String> fileNameMap = service.getFileNm2UrlMap();
        logger.debug("打印接口 --excel：" + fileNameMap.toString());
        buildResult(urlMap, fileNameMap, service.getFileNm2aefkey());
        // When called from getPrintUrls the map already holds date_0, so type_0 is set to xlsx
        // whenever the export has run.
        if (!urlMap.isEmpty()) {
            urlMap.put("type_0", "xlsx");
        }
        logger.debug("打印接口 -- 出参：" + urlMap.toString());
        return urlMap;
    }

    /**
     * For each exported file the aef key replaces the file name when the service recorded one; the
     * text before the first dot is split on '_' and must give exactly two parts, org id and
     * template id, e.g. 1001_2002.xlsx → 1001 and 2002. Their report id comes from
     * collectOrgTem2Report under org_template_currency, defaulting to 0, and the URL is stored
     * under org_template_reportId. Any other shape writes an invalid-value message to msg_0; with
     * several, the last one wins.
     */
    private void buildResult(Map<String, String> urlMap, Map<String, String> fileNameMap, Map<String, String> fileNm2aefkey) {
        Map<String, String> orgTemcurrency2Report = collectOrgTem2Report(fileNameMap, fileNm2aefkey);
        HashBasedTable<Long/*orgid*/, String/*currency#number*/, String/*currency#number*/> orgCurrency2target = HashBasedTable.create();
        for (Map.Entry<String, String> entry : fileNameMap.entrySet()) {
            String org2tem = entry.getKey();
            org2tem = fileNm2aefkey.get(org2tem) != null ? fileNm2aefkey.get(org2tem) : org2tem;
            String[] orgtem = new String[]{};
            if (org2tem.contains(".")) {
                orgtem = org2tem.substring(0, org2tem.indexOf(".")).split(SEPARATOR);
            } else {
                orgtem = org2tem.split(SEPARATOR);
            }
            if (orgtem.length == 2) {
                Long org = LongUtil.toLong(orgtem[0]);
                String cyNumberStr = currencyDy.getString(NUMBER);
                // For DC and EC the currency of each org is converted with TransMemberUtil for the
                // process member; orgCurrency2target memoizes that result per org and source
                // currency so repeated files of one org query once.
                if ("DC".equals(cyNumberStr) || "EC".equals(cyNumberStr)) {
                    if (!orgCurrency2target.contains(org, cyNumberStr)) {
                        Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(modelId, org, process.getString(NUMBER), cyNumberStr, 0, 0);
                        orgCurrency2target.put(org, cyNumberStr, pair.p2);
                        // cyNumberStr is read from currencyDy again at the top of each iteration,
                        // so one org's converted currency never carries over to the next file.
                        cyNumberStr = pair.p2;
                    } else {
                        cyNumberStr = orgCurrency2target.get(org, cyNumberStr);
                    }
                }
                String template = orgtem[1];
                String orgStr = orgtem[0];
                String key = String.join(SEPARATOR, orgStr, template, cyNumberStr);
                // Example: org 1001, template 2002 and converted currency CNY look up
                // 1001_2002_CNY; a missing report gives the key 1001_2002_0.
                String reportId = orgTemcurrency2Report.containsKey(key) ? orgTemcurrency2Report.get(key) : "0";
                urlMap.put(String.join(SEPARATOR, orgStr, template, reportId), entry.getValue());
            } else {
                String msg = ResManager.loadKDString("无效返回值 %s", "ReflectionReportPrintMsServiceImpl_12", FI_BCM_FORMPLUGIN);
                String formatMsg = String.format(msg, org2tem);
                urlMap.put(MSG, formatMsg);
                logger.debug("打印接口 -- 无效返回值："+org2tem);
            }
        }
    }

    /**
     * Parses the same file names as buildResult to collect org and template ids, then loads the
     * reports of the request's model, scene, year and period for those ids and keys each report id
     * by entity_template_currencyNumber, e.g. 1001_2002_CNY. Names that do not split into two
     * parts are ignored; when several reports share one key the last one read wins.
     */
    private Map<String, String> collectOrgTem2Report(Map<String, String> fileNameMap, Map<String, String> fileNm2aefkey) {
        ArrayList<Long> orgIds = new ArrayList<>(16);
        ArrayList<Long> temIds = new ArrayList<>(16);
        for (String key : fileNameMap.keySet()) {
            key = fileNm2aefkey.get(key) != null ? fileNm2aefkey.get(key) : key;
            String[] orgtem = new String[]{};
            if (key.contains(".")) {
                orgtem = key.substring(0, key.indexOf(".")).split(SEPARATOR);
            } else {
                orgtem = key.split(SEPARATOR);
            }
            if (orgtem.length == 2) {
                orgIds.add(LongUtil.toLong(orgtem[0]));
                temIds.add(LongUtil.toLong(orgtem[1]));
            }
        }
        QFilter qFilter = new QFilter("model", QCP.equals, modelId).and(new QFilter("scene",QCP.equals, scenarioId)).and(new QFilter("fyear", QCP.equals, fyId)).and(new QFilter("period", QCP.equals, periodId))
                .and(new QFilter("entity.id", QCP.in, orgIds)).and(new QFilter("template.id", QCP.in, temIds));
        DynamicObjectCollection reports = QueryServiceHelper.query("bcm_reportentity", "id,entity.id,template.id,currency.number", qFilter.toArray());
        Map<String, String> orgtemcurrency2report = new HashMap<>(16);
        for (DynamicObject report : reports) {
            orgtemcurrency2report.put(String.join(SEPARATOR, report.getString("entity.id"), report.getString("template.id"), report.getString("currency.number")), report.getString("id"));
        }
        return orgtemcurrency2report;
    }

    /**
     * Expresses the export request in member numbers: the request's scene, year, period and
     * currency, the filtered org and template numbers, and the process and audit-trail members
     * from initParam as fixed dimension members that buildService reads back by dimension number.
     */
    private ReportExportParam buildReportExportParam(Map<String, Long> orgNum2Id, Map<String, Long> templateNum2Id) {
        ReportExportParam param = new ReportExportParam();
        param.setModelNum(modelNumber);
        param.setSceneNum(scene.getString("number"));
        param.setYear(fyDy.getString("number"));
        param.setPeriod(periodDy.getString("number"));
        param.setCurrency(currencyDy.getString("number"));
        param.setOrgs(new ArrayList<>(orgNum2Id.keySet()));
        param.setTmps(new ArrayList<>(templateNum2Id.keySet()));
        Map<String,String> dim2mems = new HashMap<>(16);
        dim2mems.put(DimTypesEnum.PROCESS.getNumber(), process.getString("number"));
        dim2mems.put(DimTypesEnum.AUDITTRIAL.getNumber(), audittrial.getString("number"));
        param.setDim2Mems(dim2mems);
        return param;
    }

    /**
     * True when the model's reporttype equals the index of ApplicationTypeEnum.CM.
     */
    private boolean isCM(Long modelId) {
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_model", "id,reporttype", new QFilter("id", QCP.equals, modelId).toArray());
        return ApplicationTypeEnum.CM.getOIndex().equals(dynamicObject.getString("reporttype"));
    }

    /**
     * Loads the request into fields in a fixed order: ids first, then members that depend on them.
     * initProcessMember reads currencyDy, so initCurrencyDy must precede it, and initDealScale
     * needs viewDataunit before computing divisor, which initReportMultiExportService then passes
     * on. Each member loader throws KDBizException through isParamNotNull when its lookup finds
     * nothing.
     */
    private void initParam(Map<String, Object> reportParamObject) {
        modelId = LongUtil.toLong(reportParamObject.get("modelId"));
        modelNumber = MemberReader.findModelNumberById(modelId);
        fyId = LongUtil.toLong(reportParamObject.get("fyId"));
        scenarioId = LongUtil.toLong(reportParamObject.get("scenarioId"));
        periodId = LongUtil.toLong(reportParamObject.get("periodId"));
        currencyId = LongUtil.toLong(reportParamObject.get("currencyId"));
        // dataUnit must be present: String.valueOf(null) is "null", and Integer.parseInt would
        // then throw NumberFormatException.
        viewDataunit = Integer.parseInt(String.valueOf(reportParamObject.get("dataUnit")));

        Map<Long, Integer> orgs = (Map<Long, Integer>) reportParamObject.get("orgs");
        List<Long> templateIds = (ArrayList<Long>) reportParamObject.get("templateIds");
        Boolean isOnlyReport = (Boolean) reportParamObject.get("isOnlyReport");
        logger.debug("打印接口 " + getLogEnterParam(orgs, templateIds, isOnlyReport));
        initYear();
        initSceneDy();
        initPeriod();
        initCurrencyDy();
        initAuditMember();
        initProcessMember();

        initDealScale(reportParamObject);
        // 实例化reportMultiExportService
        initReportMultiExportService();
    }

    /**
     * The year must belong to the model; the scene lookup below filters by id only.
     */
    private void initYear() {
        QFilter filter1 = new QFilter(MODEL, QCP.equals, modelId);
        QFilter filter2 = new QFilter(ID, QCP.equals, fyId);
        fyDy = QueryServiceHelper.queryOne("bcm_fymembertree", commonSelectProperties, new QFilter[]{filter1, filter2});
        isParamNotNull(fyDy, DimTypesEnum.YEAR.getName());
    }

    /**
     * Also loads effective and expiry month and day; expmonth later feeds date_0.
     */
    public void initPeriod() {
        String selectProperties = commonSelectProperties + ",effmonth,effday,expmonth,expday";
        QFilter filter1 = new QFilter(MODEL, QCP.equals, modelId);
        QFilter filter2 = new QFilter(ID, QCP.equals, periodId);
        periodDy = QueryServiceHelper.queryOne("bcm_periodmembertree", selectProperties, new QFilter[]{filter1, filter2});
        isParamNotNull(periodDy, DimTypesEnum.PERIOD.getName());
    }

    private void initSceneDy() {
        scene = QueryServiceHelper.queryOne("bcm_scenemembertree", commonSelectProperties, new QFilter[]{new QFilter(ID, QCP.equals, scenarioId)});
        isParamNotNull(scene, DimTypesEnum.SCENARIO.getName());
    }

    /**
     * Loads every currency member of the model, indexes them by number and picks the one whose id
     * equals currencyId; if none matches, currencyDy stays null and isParamNotNull throws.
     */
    private void initCurrencyDy() {
        QFilter filter1 = new QFilter(MODEL, QCP.equals, modelId);
        QueryServiceHelper.query("bcm_currencymembertree", commonSelectProperties, new QFilter[]{filter1}).forEach(value -> {
            cyNumber2Dy.put(value.getString(NUMBER), value);
            if (value.getLong(ID) == currencyId) {
                currencyDy = value;
            }
        });
        isParamNotNull(currencyDy, DimTypesEnum.CURRENCY.getName());
    }

    /**
     * The audit-trail member is always the model's ATTotal member, whatever the request contains.
     */
    public void initAuditMember() {
        String number = "ATTotal";
        QFilter filter1 = new QFilter(MODEL, QCP.equals, modelId);
        QFilter filter2 = new QFilter(NUMBER, QCP.equals, number);
        DynamicObject memDy = QueryServiceHelper.queryOne("bcm_audittrialmembertree", commonSelectProperties, new QFilter[]{filter1, filter2});
        isParamNotNull(memDy, DimTypesEnum.AUDITTRIAL.getName());
        audittrial = memDy;
    }

    /**
     * The process member follows the requested currency: EC and DC both select ERpt, any other
     * currency selects Rpt.
     */
    private void initProcessMember() {
        String cyNum = currencyDy.getString(NUMBER);
        String number;
        if ("EC".equals(cyNum)) {
            number = "ERpt";
        } else if ("DC".equals(cyNum)) {
            number = "ERpt";
        } else {
            number = "Rpt";
        }
        QFilter filter1 = new QFilter(MODEL, QCP.equals, modelId);
        QFilter filter2 = new QFilter(NUMBER, QCP.equals, number);
        DynamicObject memDy = QueryServiceHelper.queryOne("bcm_processmembertree", commonSelectProperties, new QFilter[]{filter1, filter2});
        isParamNotNull(memDy, DimTypesEnum.PROCESS.getName());
        process = memDy;
    }

    /**
     * Scale comes from the request only when isDealScale is true, and the value must then be an
     * Integer for the cast; otherwise scale is -1. divisor is 10^viewDataunit, e.g. 2 gives 100
     * and 0 gives 1.
     */
    private void initDealScale(Map<String, Object> reportParamObject) {
        Boolean isDealScale = (Boolean) reportParamObject.get("isDealScale");
        scale = isDealScale != null && isDealScale ? (int) reportParamObject.get("scale") : -1;
        divisor = BigDecimal.valueOf(Math.pow(10D, viewDataunit));
    }


    /**
     * Guard for required members: throws a localized KDBizException naming the dimension when the
     * lookup returned null, otherwise returns true, which callers ignore.
     */
    private boolean isParamNotNull(DynamicObject object, String paramName) {
        if (object == null) {
            throw new KDBizException(
                    String.format(
                            ResManager.loadKDString("请求维度参数 %1$s 未匹配到记录，请确认参数是否正确。",
                                    "ReportPrintMsServiceImpl_0",
                                    FI_BCM_FORMPLUGIN),
                            paramName));
        }
        return true;
    }

    /**
     * Configures the PDF-path service with the request's model, cube number, view data unit,
     * scale, divisor and view currency, so it must run after initDealScale and initCurrencyDy.
     */
    private void initReportMultiExportService() {
        reportMultiExportService = createReportMultiExportService();
        reportMultiExportService.setModelId(modelId);
        reportMultiExportService.setCube(modelNumber);
        reportMultiExportService.setViewDataunit(viewDataunit);
        reportMultiExportService.setScale(scale);
        reportMultiExportService.setDivisor(divisor);
        reportMultiExportService.setCyObj_view(currencyDy);
    }


    /**
     * Factory for the PDF-path service; being public, a subclass can override it to return another
     * ReportMultiExportService.
     */
    public ReportMultiExportService createReportMultiExportService() {
        return new ReportMultiExportService();
    }

    /**
     * Factory for the Excel-path service, returning the NewReportMultiExportService subclass.
     */
    public ReportMultiExportService createNewReportMultiExportService() {
        return new NewReportMultiExportService();
    }


    /**
     * Expands each requested org with its range id into (id, number) pairs through
     * MembRangeItem.matchItems; ids not found in the entity tree are logged and skipped.
     * Overlapping ranges can yield the same org more than once, and getEffectOrgMap then keeps the
     * first.
     */
    private List<Pair<Long, String>> getAllOrgByIdsAndRange(Long modelId, Map<Long, Integer> orgs) {
        List<Pair<Long, String>> orgPairs = Lists.newArrayList();
        orgs.forEach((orgId, rangeId) -> {
            IDNumberTreeNode member = MemberReader.findMemberById(modelId, "bcm_entitymembertree", orgId);
            if (member != null) {
                new MembRangeItem("bcm_entitymembertree", orgId, member.getNumber(), rangeId, false, modelId).matchItems(c -> {
                    orgPairs.add(Pair.onePair(LongUtil.toLong(c.id), c.number));
                });
            } else {
                logger.debug("未找到组织:"+orgId);
            }
        });

        return orgPairs;
    }

    // 组织归属版本有效性
    private List<DynamicObject> getOrgThree(Long modelId, Collection<String> orgNumbers) {
        QFBuilder qb = new QFBuilder();
        qb.add(new QFilter(MODEL, QCP.equals, modelId));
        qb.and(new QFilter(NUMBER, QCP.in, orgNumbers));
        DynamicObjectCollection orgThree = QueryServiceHelper.query("bcm_entitymembertree",
                "id,number,orgcode,name,isleaf,currency.number,simplename", qb.toArray());
        return Lists.newArrayList(orgThree);
    }

    /**
     * Builds one DTO per item to print. For each allowed (org, template) pair, reports stored
     * under orgId_templateId (e.g. 1001_2002) become report DTOs when isEffectReport accepts their
     * currency; a pair with no stored report becomes a template-only DTO unless isOnlyReport is
     * true. A pair whose reports all fail the currency test adds nothing, and isOnlyReport is
     * unboxed only when that second branch is tested.
     */
    private List<PrintInfoDTO> getReports(Map<Object, DynamicObject> effectOrgMap, List<Pair<Long, Long>> orgTemplatePairs, Map<String, List<DynamicObject>> queryReports,
                                          Map<Long, DynamicObject> queryTemplates, Boolean isOnlyReport) {
        List<PrintInfoDTO> reports = Lists.newArrayList();
        orgTemplatePairs.forEach(pair -> {
            String key = pair.p1 + SEPARATOR + pair.p2;
            if(MapUtils.isNotEmpty(queryReports) && queryReports.containsKey(key)) {
                queryReports.get(key).forEach(dynamicObject -> {
                    if (isEffectReport(dynamicObject, effectOrgMap)!=null) {
                        reports.add(new PrintInfoDTO(pair.p1, pair.p2, dynamicObject.getLong(ID), true, dynamicObject));
                    }
                });
            } else if(!isOnlyReport && queryTemplates.containsKey(pair.p2)) {
                reports.add(new PrintInfoDTO(pair.p1,  pair.p2, false, queryTemplates.get(pair.p2)));
            }
        });

        return reports;
    }

    /**
     * Returns the report when its currency is the one the request implies for its org, else null.
     * EC uses the org's own currency from effectOrgMap (null when the org is absent); DC uses the
     * target currency TransMemberUtil gives for the org and process; any other currency must equal
     * the requested currency id. For EC and DC the number is turned into an id through
     * cyNumber2Dy.
     */
    private DynamicObject isEffectReport(DynamicObject exitReport, Map<Object, DynamicObject> effectOrgMap) {
        String cyNumberStr = currencyDy.getString(NUMBER);
        long cyId;
        if("EC".equals(cyNumberStr)) {
            DynamicObject orgObject = effectOrgMap.get(exitReport.getLong("entity.id"));
            if(orgObject == null) {
                return null;
            }
            String cynumber =  orgObject.getString("currency.number");
            cyId = cyNumber2Dy.get(cynumber).getLong(ID);
            if(exitReport.getLong("currency.id") == cyId) return exitReport;
        } else if("DC".equals(cyNumberStr)) {
            Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(modelId, exitReport.getLong("entity.id"), process.getString(NUMBER), cyNumberStr, 0, 0);
            cyId = cyNumber2Dy.get(pair.p2).getLong(ID);
            if(exitReport.getLong("currency.id") == cyId) return exitReport;
        } else if(exitReport.getLong("currency.id") == currencyId) {
            return exitReport;
        }
        return null;
    }

    /**
     * The map is built from the list after EntityVersioningUtil.filterVersionOrgTree has been
     * given it, keyed by Long id; duplicate ids keep the first object. The same pass records
     * number, name and simplename per org for file naming.
     */
    private Map<Object, DynamicObject> getEffectOrgMap(List<Pair<Long, String>> orgPairs) {
        List<Long> orgIds = orgPairs.stream().map(p -> p.p1).collect(Collectors.toList());
        List<DynamicObject> orgThree = getOrgThree(modelId, orgPairs.stream().map(p -> p.p2).collect(Collectors.toList()));
        EntityVersioningUtil.filterVersionOrgTree(orgThree, modelId, fyId, periodId, scenarioId);
        Map<Object, DynamicObject> effectOrgMap = orgThree.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e,(e1,e2) -> e1));
        for (DynamicObject org : orgThree) {
            orgId2orgNumAndnameAndSingleNum.put(org.getLong("id"), new String[]{org.getString(NUMBER), org.getString(NAME),org.getString("simplename")});
        }
        return effectOrgMap;
    }

    /**
     * Keeps ids whose McStatus flow is submitted; ids without a status entry are dropped, and
     * empty input gives an empty set without querying.
     */
    private Set<Long> getOrgIdsFromMergeCommit(Set<Long> effectOrgIds) {
        Set<Long> orgIds = Sets.newHashSet();
        if(CollectionUtils.isNotEmpty(effectOrgIds)){
            Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(modelId, effectOrgIds, scenarioId, fyId, periodId);
            for (Map.Entry<Long, McStatus> entry : mcStatusMap.entrySet()) {
                if(entry.getValue().getFlow().isSubmit()){
                    orgIds.add(entry.getKey());
                }
            }
        }
        return orgIds;
    }

    /**
     * Loads reports of the request's model, scene, year and period among the given orgs and
     * templates, including their data and spreadjson, and groups them by entity.id_template.id,
     * e.g. 1001_2002, which getReports builds from each pair.
     */
    private Map<String, List<DynamicObject>> queryReports(Long modelId, Long fyId, Long scenarioId, Long periodId,
                                                          Set<Long> orgIds, List<Long> templateIds, Boolean isOnlyReport) {
        QFilter qFilter = new QFilter("model", QCP.equals, modelId).and(new QFilter("scene",QCP.equals,  scenarioId)).and(new QFilter("fyear", QCP.equals, fyId)).and(new QFilter("period", QCP.equals, periodId)).and(new QFilter("entity", QCP.in, orgIds)).and(new QFilter("template", QCP.in, templateIds));
        DynamicObjectCollection reports = QueryServiceHelper.query("bcm_reportentity", "id,entity.id,template.id,currency.id,modifier,modifytime,data,spreadjson", qFilter.toArray());
        logger.debug("打印接口 -- 查询报表记录数： "+ reports.size());
        //key org_template   value 报表列表
        return reports.stream().collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getLong("entity.id") + SEPARATOR + dynamicObject.getLong("template.id")));
    }
    /**
     * Loads full template objects by id and indexes them by id for TemplateModel construction and
     * template-only DTOs.
     */
    private Map<Long, DynamicObject> queryTemplates(List<Long> templateIds) {
        DynamicObject[] templates = BusinessDataServiceHelper.load(templateIds.toArray(), EntityMetadataCache.getDataEntityType("bcm_templateentity"));
        logger.debug("打印接口 -- 查询报表模板记录数： "+ templates.length);
        //key templateid  value 模板
        return Lists.newArrayList(templates).stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"), Function.identity()));
    }

    // =======================   生成PDF ================================
    private Map<String, String> printReports(Map<Long, DynamicObject> queryTemplates, List<PrintInfoDTO> printInfoDTOS, Map<Object, DynamicObject> effectOrgMap) {
        Map<String, String> urlMap = Maps.newHashMap();
        Pair<Boolean, Pair<String,String>>  cm072Config = ConfigServiceHelper.getCM072Config(modelId);
        String fileruleStr = "";String fixValue = "";
        if(cm072Config != null && cm072Config.p1 instanceof Boolean && (boolean)cm072Config.p1  && !StringUtil.isEmptyString(cm072Config.p2.p2)) {
            //文件命名规则
            fileruleStr = cm072Config.p2.p2;
            fixValue =  cm072Config.p2.p1;
        }

        for (PrintInfoDTO printInfoDTO : printInfoDTOS) {
            String key = printInfoDTO.getKey();
            long effectTemplateId = printInfoDTO.getTemplateId();
            DynamicObject effectTemplate = queryTemplates.get(effectTemplateId);
            TemplateModel templateModel = TemplateModel.genImmutableModel(effectTemplate);
            // Must be set before getReportsBytes, because clearMdDataDomainValue,
            // createClientValuesConfig and setSheetValue all branch on it.
            printInfoDTO.setIsSaveByDim(templateModel.isSaveByDim());
            byte[] bytes = getReportsBytes(printInfoDTO, templateModel, effectOrgMap);
            if (bytes != null && bytes.length != 0) {
                String fileName = key;
                // Each placeholder code from ExportFileRuleEnum is replaced in turn by template,
                // org, year, period, currency, fixed text, template catalog and scene values; an
                // org missing from the cache contributes empty strings.
                if(!StringUtil.isEmptyString(fileruleStr)) {
                    String[] numAndNumAndSingle = orgId2orgNumAndnameAndSingleNum.getOrDefault(printInfoDTO.getOrgId(), new String[]{"", "",""});
                    fileName = fileruleStr.replace(ExportFileRuleEnum.REPORT_NUMBER.getCode(), templateModel.getNumber());
                    fileName = fileName.replace(ExportFileRuleEnum.REPORT_NAME.getCode(), templateModel.getName());
                    fileName = fileName.replace(ExportFileRuleEnum.ORG_NUMBER.getCode(), numAndNumAndSingle[0]);
                    fileName = fileName.replace(ExportFileRuleEnum.ORG_NAME.getCode(),  numAndNumAndSingle[1]);
                    fileName = fileName.replace(ExportFileRuleEnum.ORG_SIMPLENAME.getCode(), numAndNumAndSingle[2]);
                    fileName = fileName.replace(ExportFileRuleEnum.YEAR_NUMBER.getCode(), fyDy.getString("number"));
                    fileName = fileName.replace(ExportFileRuleEnum.YEAR_NAME.getCode(), fyDy.getString(NAME));
                    fileName = fileName.replace(ExportFileRuleEnum.PERIOD_NUMBER.getCode(), periodDy.getString("number"));
                    fileName = fileName.replace(ExportFileRuleEnum.PERIOD_NAME.getCode(),  periodDy.getString(NAME));
                    // Prefers the cached currency object for the request's number and falls back
                    // to currencyDy itself.
                    DynamicObject cy = cyNumber2Dy.get(currencyDy.getString("number")) == null ? currencyDy:cyNumber2Dy.get(currencyDy.getString(NUMBER));
                    fileName = fileName.replace(ExportFileRuleEnum.CURRENCY_NUMBER.getCode(), cy.getString(NUMBER));
                    fileName = fileName.replace(ExportFileRuleEnum.CURRENCY_NAME.getCode(),  cy.getString(NAME));
                    fileName = fileName.replace(ExportFileRuleEnum.TXT.getCode(), StringUtils.isEmpty(fixValue)?"":fixValue);
                    fileName = fileName.replace(ExportFileRuleEnum.TEMPCATALOG.getCode(), templateModel.getTemplateCatalog().getName());
                    fileName = fileName.replace(ExportFileRuleEnum.SCENE_NUMBER.getCode(), scene.getString("number"));
                    fileName = fileName.replace(ExportFileRuleEnum.SCENE_NAME.getCode(), scene.getString("name"));
                }
                String url = generatePDFUrl(fileName, bytes);
                if (!StringUtil.isEmptyString(url)) {
                    urlMap.put(key, url);
                }
            }
        }
        // Both inputs are cleared after use, so callers cannot reuse printInfoDTOS or
        // queryTemplates afterwards.
        printInfoDTOS.clear();
        queryTemplates.clear();
        // type_0 is set to pdf only when at least one URL was produced.
        if(!urlMap.isEmpty()){
            urlMap.put("type_0", "pdf");
        }
        return urlMap;
    }

    /**
     * Uses the report's spreadjson, or the template's when it is null or empty, as the layout;
     * getOlapValue supplies the cell values that addSheet2JSONWorkBook writes into it.
     */
    private byte[] getReportsBytes(PrintInfoDTO printInfoDTO, TemplateModel templateModel, Map<Object, DynamicObject> effectOrgMap) {
        IDNumberTreeNode entityMember = MemberReader.findEntityMemberById(modelNumber, printInfoDTO.getOrgId());
        DynamicObject effectOrg = effectOrgMap.get(printInfoDTO.getOrgId());
        DynamicObject report = printInfoDTO.getDynamicObject();
        String spreadjson = report.getString("spreadjson");
        if(spreadjson == null || StringUtils.isEmpty(spreadjson)) {
            spreadjson = templateModel.getRptSpreadJson();
        }
        Pair<List<Map<String, Object>>, List<Map<String, Object>>> olapValue = getOlapValue(printInfoDTO,templateModel, report, effectOrg, entityMember);
        return addSheet2JSONWorkBook(printInfoDTO, spreadjson, olapValue);
    }

    protected Pair<List<Map<String, Object>>, List<Map<String, Object>>> getOlapValue(PrintInfoDTO printInfoDTO, TemplateModel templateModel, DynamicObject report, DynamicObject effectOrg, IDNumberTreeNode entityMember) {
        // JSON转SpreadManager
        SpreadManager spreadModel = null;
        // Saved report data takes precedence; template-only DTOs and reports with empty data start
        // from the template's data.
        if(printInfoDTO.isReport() && report.getString("data") != null && !StringUtils.isEmpty(report.getString("data"))) {
            spreadModel = JsonSerializerUtil.toSpreadManager(report.getString("data"));
        } else {
            spreadModel = JsonSerializerUtil.toSpreadManager(templateModel.getRptData());
        }
        // 过滤转换成bcm的SpreadManager
        initSpreadFilter(spreadModel, templateModel, effectOrg);
        // Order on the spread model: initSpreadFilter sets the viewpoint and page members (org,
        // scene, year, period, currency, process, audit trail), period and year cells follow, old
        // sequence info is cleared, automatic floating runs, and only then are the null writes for
        // detail data-domain cells and empty rows collected.
        reportMultiExportService.initCellPeriod(spreadModel, periodDy.getString("number"));
        reportMultiExportService.initCellYear(spreadModel, fyDy.getString("number"));
        // 清除浮动信息
        AutoFloatUtil.clearOldSeqInfo(spreadModel);
        //处理模板浮动
        autoFloat(printInfoDTO,entityMember.getNumber(),spreadModel,templateModel);
        //清除SpreadManager非删除行浮动影响项数据的内存数据
        List<Map<String,Object>> clearValues = clearMdDataDomainValue(printInfoDTO, spreadModel);

        //  处理单位转换
        tmpDataunit = viewDataunit;
        // tmpDataunit and divisor are fields: with a view data unit of 1 the sheet's dataunit (an
        // Integer user object) takes over, e.g. sheet unit 3 makes divisor 1000, and that value
        // stays for later reports.
        if (reportMultiExportService.getViewDataunit() == 1) {
            tmpDataunit = (int) spreadModel.getBook().getSheet(0).getUserObject("dataunit");
            divisor = BigDecimal.valueOf(Math.pow(10D, tmpDataunit));
        }
        // 处理单元格维度过滤
        CellDimFilterUtil.cellDimFilterBuild(spreadModel);

        //执行刷新
        new ReportDataRefleshService().reflesh(spreadModel, modelNumber, getOrgRelaMembSupplier(printInfoDTO.getOrgId(), entityMember.getNumber(),modelId),
                new PeriodRelaMembSupplier(modelNumber, fyDy.getString("number"), periodDy.getString("number"), scene.getString("number")));
        // 清除浮动行无数据行列
        TemplateFloatUtil.clearNoDataRC(spreadModel);
        // 重新生成浮动行列
        AutoFloatUtil.reGenerateSeqCol(spreadModel);
        // Values are taken from sheet 0 only, after the data refresh, the removal of float rows
        // and columns without data, and regeneration of the sequence columns.
        Sheet effectiveSheet = spreadModel.getBook().getSheet(0);
        // Formula currency starts as the org's currency number mapped through cyNumber2Dy
        // (currencyDy when unknown) and is replaced by the report's own currency member when
        // MemberReader finds it.
        String currency = cyNumber2Dy.getOrDefault(effectOrg.getString("currency.number"),currencyDy).getString("number");

        if(report != null) {
            long currencyId = report.getLong("currency.id");
            IDNumberTreeNode currencyMemberById = MemberReader.findCurrencyMemberById(modelNumber, currencyId);
            if(IDNumberTreeNode.NotFoundTreeNode != currencyMemberById) {
                currency = currencyMemberById.getNumber();
            }
        }

        ICalContext ctx = new CalContext(modelNumber, entityMember.getNumber(), fyDy.getString("number"), periodDy.getString("number"),
                scene.getString("number"), currency);
        // The report id is set before initRptInfoFormulaV2Model so report-info formulas on the
        // sheet are resolved for this report; template-only DTOs pass whatever id their DTO
        // carries.
        reportMultiExportService.setCurrentRptId(printInfoDTO.getReportId());
        reportMultiExportService.initRptInfoFormulaV2Model(effectiveSheet, ctx, tmpDataunit);
        //  获取动态文本 #单位  #日期
        Pair<List<Map<String, Object>>, List<Map<String, Object>>> pair = createClientValuesConfig(printInfoDTO,templateModel,effectiveSheet, fyDy, periodDy, report, effectOrg);
        // All client values plus the dynamic text form the value list; the null writes plus
        // acct-formula cells form the clearing list. They are returned as (clearing, values):
        // setSheetValue applies the first only to existing cells and creates cells for the second.
        List<Map<String, Object>> cellValues = effectiveSheet.createClientValues_All(true);
        cellValues.addAll(pair.p1);
        clearValues.addAll(pair.p2);
        //处理数据单位
        Integer[][] needChangeUnitCells = reportMultiExportService.getNeedChangeUnitCells(spreadModel, effectiveSheet);
        // Data-unit conversion is applied to the value list only, at the cells
        // getNeedChangeUnitCells reports.
        reportMultiExportService.dealDataUnit(cellValues, needChangeUnitCells);
        return Pair.onePair(clearValues,cellValues);
    }

    /**
     * Runs automatic float expansion for the org: marks the DTO as floating when any area has base
     * points, passes each base point's direction to the static cacheFloatType, then expands with
     * org and period suppliers. isFloat later makes setSheetValue rebuild the float rows of the
     * JSON.
     */
    protected void autoFloat(PrintInfoDTO printInfoDTO,String orgNum,SpreadManager sm,TemplateModel templateModel) {
        AutoFloatWithoutViewHandle impl = new AutoFloatWithoutViewHandle(sm,templateModel);
        impl.setModelId(modelId);
        impl.setRelaMembSupplier(getOrgRelaMembSupplier(printInfoDTO.getOrgId(),orgNum,modelId));
        for(PositionInfo positionInfo:sm.getAreaManager().getPostionInfoSet()) {
            if (positionInfo.getBasePoints() != null && positionInfo.getBasePoints().size() > 0) {
                for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
                    printInfoDTO.setFloat(true);
                    AutoFloatWithoutViewHandle.cacheFloatType(basePointInfo.isDirectHoriz());
                }
            }
        }
        impl.setPeriodSupplier(new PeriodRelaMembSupplier(modelNumber, fyDy.getString("number"), periodDy.getString("number"), scene.getString("number")));
        impl.autoFloat(false,orgNum);
    }

    /**
     * Walks every cell that has a formula and returns (dynamic values, acct cells). Formulas are
     * matched case-insensitively in a fixed order: rpt, unit, date, currency, then any formula
     * containing acct; a formula already matched earlier is never treated as acct. Acct cells
     * carry a value only for detail data-domain cells.
     */
    private Pair<List<Map<String, Object>>, List<Map<String, Object>>> createClientValuesConfig(PrintInfoDTO printInfoDTO,
            TemplateModel tmplModel,Sheet sheet, DynamicObject year, DynamicObject period, DynamicObject report, DynamicObject currentOrg) {
        // 创建传递给前端的 单元格数据
        List<Map<String, Object>> cellValues = new ArrayList<>(10);
        List<Map<String, Object>> cellFValues = new ArrayList<>(10);
        sheet.iteratorCells(cell -> {
            //封装数据
            if (cell.getFormula() != null) {
                Map<String, Object> e = new HashMap<>(3);
                e.put("r", cell.getRow());
                e.put("c", cell.getCol());
                String cellValue = "";
                if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("rpt")) {
                    cellValue = reportMultiExportService.dealRPTFormula(tmplModel, year, period, report, currentOrg, cell, cellValue);
                } else if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith(WeaveInfoEnum.UNIT.getFormlua())) {
                    // Keeps the formula text between its fifth character and its last one,
                    // dropping the prefix and the final character, and appends the org name; the
                    // date branch appends year and period names the same way.
                    String ss = cell.getFormula().substring(5, cell.getFormula().length() - 1);
                    cellValue = ss + " " + currentOrg.getString(NAME);
                } else if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith(WeaveInfoEnum.DATE.getFormlua())) {
                    String ss = cell.getFormula().substring(5, cell.getFormula().length() - 1);
                    cellValue = ss + " " + year.getString(NAME) + period.getString(NAME);
                } else if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
                    cellValue = reportMultiExportService.dealCurrencyFormula(year, period, currentOrg, cell);
                } else if (cell.getFormula().toLowerCase(Locale.ENGLISH).contains("acct")) {
                    cellFValues.add(e);
                    if(cell.isMdDataDomain()) {
                        e.put("v", cell.getValue());
                    }
                }
                // A map without dynamic text is not added here; for acct formulas it is already in
                // the acct list.
                if (!cellValue.isEmpty()) {
                    e.put("v", cellValue);
                    cellValues.add(e);
                }
                // When not saving by dimension every formula cell also gets a second entry with
                // its computed value after any dynamic-text entry, and the later write to the same
                // cell replaces the earlier one.
                if (!printInfoDTO.isSaveByDim()) {
                    e = new HashMap<>(3);
                    e.put("r", cell.getRow());
                    e.put("c", cell.getCol());
                    e.put("v", cell.getValue());
                    cellValues.add(e);
                }
            }
        });
        return Pair.onePair(cellValues,cellFValues);
    }

    /**
     * Collects null writes: detail data-domain cells of every sheet when saving by dimension, and
     * every column of each empty row. The empty-row scan reads sheet 0 on each pass, e.g. an empty
     * row 4 in a ten-column sheet gives entries (4,0) to (4,9).
     */
    private List<Map<String,Object>> clearMdDataDomainValue(PrintInfoDTO printInfoDTO,SpreadManager spreadModel) {
        List<Map<String, Object>> eValues = new ArrayList<>(10);
        for (int i = 0; i < spreadModel.getBook().getSheetCount(); i++) {
            spreadModel.getBook().getSheet(i).iteratorCells(cell -> {
                //按维度保存时置空明细数据域单元格
                if (printInfoDTO.isSaveByDim() && cell.isMdDataDomain()) {
                    Map<String, Object> e = new HashMap<>(3);
                    e.put("r", cell.getRow());
                    e.put("c", cell.getCol());
                    e.put("v", null);
                    eValues.add(e);
                }
            });
            Sheet sheet = spreadModel.getBook().getSheet(0);
            for(int row=0;row<sheet.getMaxRowCount();row++){//空行的单元格统一置空
                // Only rows that exist and are empty are cleared; rows that return null are left
                // out.
                if(sheet.getRow(row) != null  && sheet.getRow(row).isEmpty()){
                    for(int col=0;col<sheet.getMaxColumnCount();col++){
                        Map<String, Object> e = new HashMap<>(3);
                        e.put("r", row);
                        e.put("c", col);
                        e.put("v", null);
                        eValues.add(e);
                    }
                }
            }
        }
        return eValues;
    }

    /**
     * Description: page 组装本期组织的解析值
     */
    protected IRelaMembSupplier<String, String> getOrgRelaMembSupplier(long orgId, String orgNum, Long modelId) {
        return new OrgRelaMembSupplier(orgId, orgNum,modelId);
    }

    /**
     * Returns null when there is no spread JSON or no values. Otherwise decodes the JSON, keeps
     * its field order with Feature.OrderedField, writes the values into each sheet with
     * setSheetValue and returns the result as UTF-8 bytes; any exception is rethrown as a
     * KDException with a system error code.
     */
    public byte[] addSheet2JSONWorkBook(PrintInfoDTO printInfoDTO, String spreadjson, Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues) {
        try {
            if(spreadjson == null || StringUtils.isEmpty(spreadjson) || cellValues == null) return null;
            spreadjson = correctSpreadJson(spreadjson);
            JSONObject reportObject = JSON.parseObject(spreadjson, Feature.OrderedField);
            JSONObject sheets = (JSONObject) reportObject.get("sheets");
            for (Map.Entry<String, Object> k : sheets.entrySet()) {
                JSONObject sheet = (JSONObject) k.getValue();
                setSheetValue(printInfoDTO, sheet, cellValues);
            }
            return reportObject.toJSONString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.systemError);
        }
    }

    /**
     * Drops the first six characters, Base64-decodes and GZIP-uncompresses the rest, and builds
     * the text with the platform default charset. Unless the model's isRemoveFilter parameter is
     * true, rowFilter is removed from every sheet when the text contains it.
     */
    private String correctSpreadJson(String json) {
        String spreadjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(json.substring(6))));
        if(!ConfigServiceHelper.getBoolParam(modelId,"isRemoveFilter") && spreadjson.contains("rowFilter")){
            JSONObject obj = JSONObject.parseObject(spreadjson, Feature.OrderedField);
            JSONObject sheets = (JSONObject) obj.get("sheets");
            for(Map.Entry<String,Object> k :sheets.entrySet()){
                JSONObject sheet = (JSONObject)k.getValue();
                sheet.remove("rowFilter");
            }
            spreadjson = obj.toJSONString();
        }
        return spreadjson;
    }

    /**
     * Writes values into one sheet's data.dataTable, whose rows and cells are keyed by index
     * strings; a sheet without a dataTable is left as is. Float rows are rebuilt first, then the
     * clearing list and the value list are applied, then formulas are stripped.
     */
    private void setSheetValue(PrintInfoDTO printInfoDTO,JSONObject sheet,Pair<List<Map<String,Object>>,List<Map<String,Object>>> values){
        JSONObject data = sheet.getJSONObject("data");
        JSONObject dataTable = data.getJSONObject("dataTable");
        if(dataTable == null) return;
        //处理浮动行
        if(printInfoDTO.isFloat()) {
            // When any float area has deletion indices, every cell of the rebuilt table loses its
            // value, so only the lists below fill values back in.
            Map<String, List<String>> deleteData = floatSpreadJson(dataTable,sheet);
            //清除删除行多余数据
            if(deleteData != null && !deleteData.isEmpty()) {
                for (Map.Entry<String, Object> rowEntry : dataTable.entrySet()) {
                    for (Map.Entry<String, Object> cellEntry : ((JSONObject) rowEntry.getValue()).entrySet()) {
                        ((JSONObject) cellEntry.getValue()).remove(VALUE);
                    }
                }
            }
        }
        // With the ADJE audit trail and save by dimension, clearing entries are written even
        // without a v key, which stores null.
        boolean isADJE = audittrial.getString(NUMBER).equals("ADJE");
        // Clearing list: entries for rows or cells missing from the JSON are skipped. Save by
        // dimension writes v for ADJE or when the entry has a v key; otherwise v is written
        // unconditionally, null included.
        for (Map<String, Object> val : values.p1) {
            int rowIndex = (int) val.get("r");
            int colIndex = (int) val.get("c");
            String rowKey = String.valueOf(rowIndex);
            JSONObject row = dataTable.getJSONObject(rowKey);
            if (row == null) continue;
            String colKey = String.valueOf(colIndex);
            JSONObject cell = row.getJSONObject(colKey);
            if (cell == null) continue;
            if (printInfoDTO.isSaveByDim()) {
                if (isADJE) {
                    cell.put(VALUE, val.get("v"));
                } else if (val.containsKey("v")) {
                    cell.put(VALUE, val.get("v"));
                }
            } else {
                cell.put(VALUE, val.get("v"));
            }
        }
        // Value list: missing rows and cells are created. An entry whose string value equals the
        // cell's string value after trimming is skipped; save by dimension writes even null,
        // otherwise only non-null values are written.
        for (Map<String, Object> val : values.p2) {
            int rowIndex = (int) val.get("r");
            int colIndex = (int) val.get("c");
            String rowKey = String.valueOf(rowIndex);
            JSONObject row = dataTable.getJSONObject(rowKey);
            if (row == null) {
                row = new JSONObject();
                dataTable.put(rowKey, row);
            }
            String colKey = String.valueOf(colIndex);
            JSONObject cell = row.getJSONObject(colKey);
            if (cell == null) {
                cell = new JSONObject();
                row.put(colKey, cell);
            }
            //值相同则跳过
            if (val.get("v") != null && cell.get(VALUE) instanceof String && val.get("v") instanceof String && cell.get(VALUE).toString().trim().equals(val.get("v").toString().trim()) )
                continue;
            if (printInfoDTO.isSaveByDim()) {
                cell.put(VALUE, val.get("v"));
            } else if (val.get("v") != null) {
                cell.put(VALUE, val.get("v"));
            }
        }
        //去除公式
        Set<String> numbers = FormulaConfig.getInstance().getFormulaNumberSet();
        // A formula is stripped when its lowercase text contains any formula number registered in
        // FormulaConfig.
        Predicate<String> testIsFormula = s -> {
            for(String number : numbers){
                if (s.contains(number)) {
                    return true;
                }
            }
            return false;
        };
        dataTable.forEach((r, p) -> {
            if(p != null) {
                ((JSONObject)p).forEach((c, v) -> {
                    if (v != null) {
                        Object formula = ((JSONObject) v).get(FORMULA);
                        Object value = ((JSONObject)v).get(VALUE);
                        if(formula != null && testIsFormula.test(formula.toString().toLowerCase(Locale.ENGLISH))){
                            ((JSONObject)v).remove(FORMULA);
                        }
                        // In this lambda return moves on to the next cell: report DTOs keep their
                        // values, while template-only DTOs lose Integer zero values.
                        if(printInfoDTO.isReport()) return;
                        if(value instanceof Integer && ((Integer) value) == 0){
                            ((JSONObject)v).remove(VALUE);
                        }
                    }
                });
            }
        });
        // floatSpreadJson already rewrote this same dataTable object in place; the put stores it
        // back under data.
        if(printInfoDTO.isFloat()){
            data.put("dataTable",dataTable);
        }
        // Float areas are cached per thread; removing them here keeps the next report from
        // rebuilding with this report's areas.
        ThreadCache.remove("floatarea");
    }

    /**
     * 删除多余行和重新生成json字符串
     *
     */
    protected Map<String,List<String>> floatSpreadJson(JSONObject dataTable, JSONObject sheet) {
        Object serialStr = ThreadCache.get("floatarea");
        Map<String, List<String>> deleteDatas = new HashMap<>(16);
        // Without cached areas the table is left untouched and an empty map is returned.
        if (serialStr == null) {return deleteDatas;}
        List<AutoFloatLogicImpl.FloatArea> floatAreas = (List<AutoFloatLogicImpl.FloatArea>) serialStr;
        //处理列浮动
        dataTable = transposeTable(dataTable, floatAreas);//列浮动转行浮动
        // 创建新的表格数据
        JSONObject copydataTable = new JSONObject(new LinkedHashMap<>(2000));
        //处理浮动行
        int allFloatSize = 0;int anti_lastEndIndex = 0;int lastEndIndex = 0;
        for (AutoFloatLogicImpl.FloatArea floatArea : floatAreas) {
            if (floatArea.isHasFloat()) {
                List<String> deleteData = new ArrayList<>(16);
                for (Integer index : floatArea.getDeledata()) {
                    deleteData.add(String.valueOf(index));
                }
                String key = floatArea.isCol() ? "c" : "r";
                if (deleteDatas.get(key) != null) {
                    deleteDatas.get(key).addAll(deleteData);
                } else {
                    deleteDatas.put(key, deleteData);
                }
            } else {
                // The last original row is the template for new float rows; when it is missing the
                // method stops and returns the deletion map collected so far.
                JSONObject copyRow = dataTable.getJSONObject(String.valueOf(floatArea.getOriginalendIndex()));
                if(copyRow == null){
                    return deleteDatas;
                }
                String copyRowJson = copyRow.toJSONString();
                int floatfixIndex = 0;int fixIndex = 0;
                for (Map.Entry<String, Object> entry : dataTable.entrySet()) {
                    int anti_row = Integer.parseInt(entry.getKey());
                    // Row 0 qualifies only before the first expansion, because the range test
                    // needs a row above anti_lastEndIndex and anti_lastEndIndex starts at 0.
                    if ((anti_row < floatArea.getOriginalStartIndex() && anti_row > anti_lastEndIndex) || (anti_row == 0 && anti_lastEndIndex == 0)) {
                        copydataTable.put(String.valueOf(lastEndIndex + fixIndex), entry.getValue());
                        fixIndex++;
                    } else if (anti_row == floatArea.getOriginalStartIndex()) {
                        // Example: start 5, end 6, floatSize 4, with rows 0 to 4 already at 0 to
                        // 4: original rows 5 and 6 go to indexes 5 and 6, and copies of row 6 go
                        // to 7 and 8. lastEndIndex then becomes 0 + 5 + 4 = 9.
                        for (int i = 0; i < floatArea.getFloatSize(); i++) {
                            int index = lastEndIndex + fixIndex + floatfixIndex + i;
                            if (anti_row >= floatArea.getOriginalStartIndex() && anti_row <= floatArea.getOriginalendIndex()) {
                                copydataTable.put(String.valueOf(index), dataTable.get(anti_row));
                                anti_row ++;
                            } else {//new float
                                JSONObject value = JSON.parseObject(copyRowJson, Feature.OrderedField);
                                copydataTable.put(String.valueOf(index), value);
                            }
                        }
                    }
                }
                anti_lastEndIndex = floatArea.getOriginalendIndex();
                allFloatSize += floatArea.getFloatSize();
                lastEndIndex = lastEndIndex + fixIndex + floatArea.getFloatSize() + floatfixIndex;
            }
        }
        //浮动固定单元格位置处理
        FixRangeAdjustService fservice = new FixRangeAdjustService(floatAreas);
        // FixRangeAdjustService shifts merged-cell spans for the float areas; the sheet may have
        // no spans entry, so null can be passed.
        Object spansObj = sheet.get("spans");//不一定存在
        fservice.doAdjust(spansObj);
        //兼容originalendindex之后到表格最后行间的行
        int endFixIndex = 0;
        // Rows after the last expanded area follow in order: continuing the example, original rows
        // 7 to 10 land at 9 to 12. With no expanded area (anti_lastEndIndex 0) every row is copied
        // from index 0.
        for (Map.Entry<String, Object> entry : dataTable.entrySet()) {
            int anti_row = Integer.parseInt(entry.getKey());
            if (anti_row > anti_lastEndIndex || anti_lastEndIndex == 0) {
                copydataTable.put(String.valueOf(lastEndIndex+endFixIndex),entry.getValue());
                endFixIndex++;
            }
        }
        copydataTable = transposeTable(copydataTable,floatAreas);//变换回列
        // Clearing and refilling keeps the caller's JSONObject, the one sheet.data still
        // references.
        dataTable.clear();
        dataTable.putAll(copydataTable);
        return deleteDatas;
    }

    /**
     * 行列转化
     *
     * @param dataTable
     * @param floatAreas
     * @return
     */
    private JSONObject transposeTable(JSONObject dataTable, List<AutoFloatLogicImpl.FloatArea> floatAreas) {
        // Transposes only when the first float area is a column float: keys of cells become row
        // keys and row keys become cell keys, e.g. {"0":{"2":a}} becomes {"2":{"0":a}}. The
        // contents of the given object are replaced and the same object returned; otherwise it is
        // returned unchanged.
        if (floatAreas != null && !floatAreas.isEmpty() && floatAreas.get(0).isCol()) {
            JSONObject transPoseTable = new JSONObject(new LinkedHashMap<>(2000));
            // 转置数据
            for (Map.Entry<String, Object> rowEntry : dataTable.entrySet()) {
                for (Map.Entry<String, Object> colEntry : ((JSONObject) rowEntry.getValue()).entrySet()) {
                    Object o = transPoseTable.get(colEntry.getKey());
                    if (o != null) {
                        ((JSONObject) o).put(rowEntry.getKey(), colEntry.getValue());
                    } else {
                        JSONObject transPoseRowTable = new JSONObject(new LinkedHashMap<>(2000));
                        transPoseRowTable.put(rowEntry.getKey(), colEntry.getValue());
                        transPoseTable.put(colEntry.getKey(), transPoseRowTable);
                    }
                }
            }
            // 对key进行排序
            List<String> keys = new ArrayList<>(16);
            keys.addAll(transPoseTable.keySet());
            // Outer keys are sorted numerically so "10" follows "9"; inner keys keep the order in
            // which they were met.
            keys.sort(Comparator.comparing(Integer::valueOf));
            JSONObject sortdataTable = new JSONObject(true);
            // 根据排序后的key重新构建JSONObject
            for (String key : keys) {
                sortdataTable.put(key, transPoseTable.get(key));
            }
            dataTable.clear();
            dataTable.putAll(sortdataTable);
        }
        return dataTable;
    }


    /**
     * Reads the spread JSON back as UTF-8 text, converts it with
     * SpreadUtils.getByteArrayOutputStream and saves the bytes as fileName.pdf in the temp file
     * cache for timeout. Failure of the conversion or save is logged and yields an empty URL; the
     * streams are closed either way.
     */
    private String generatePDFUrl(String fileName, byte[] bytes) {
        InputStream excelStream = new ByteArrayInputStream(bytes);
        //生成pdf
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String json = SpreadUtils.getStrFromInsByCode(excelStream, StandardCharsets.UTF_8);
        ByteArrayOutputStream out = null;
        String pdfURL = "";
        try {
            out = SpreadUtils.getByteArrayOutputStream(json);
            pdfURL = cache.saveAsUrl(fileName +".pdf", out.toByteArray(), timeout);
        } catch (Exception e) {
            logger.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
        }finally {
            try {
                if (out != null) {
                    out.close();
                }
                excelStream.close();
            } catch (IOException e) {
                logger.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
            }
        }
        return pdfURL;
    }



    /**
     * Converts each non-empty byte array to a PDF URL under its key and adds type_0 pdf when any
     * entry was produced; unlike printReports, an empty URL is still stored.
     */
    private Map<String, String> getPDFUrls(Map<String, byte[]> outMaps) {
        Map<String, String> urlMap = Maps.newHashMap();
        outMaps.forEach((key, bytes) -> {
            if (bytes.length == 0) {
                return;
            }
            String url = generatePDFUrl(key, bytes);
            urlMap.put(key, url);
        });
        if(!urlMap.isEmpty()){
            urlMap.put("type_0", "pdf");
        }
        return urlMap;
    }

    /**
     * Members resolved for page dimensions, keyed memberId#scope; initSpreadFilter fills it and
     * getMember reads it, and it lives as long as this instance.
     */
    Map<String, IDimMember> membCache = new HashMap<>(16);


    /**
     * When the spread has no filter, builds one from the template: viewpoint dimensions take their
     * configured member, page dimensions take the request's scene, year, period, currency or org
     * when available, else the first configured member resolved by scope, and page property
     * dimensions take the first member matching their properties. When a filter exists, only its
     * audit-trail and process members are replaced with initParam's.
     */
    protected void initSpreadFilter(SpreadManager spm, TemplateModel template, DynamicObject orgDy) {
        FilterView spmFilter = spm.getFilter();
        if (spmFilter == null) {
            ViewPointDimDomain view = new ViewPointDimDomain();
            PageDimDomain page = new PageDimDomain();
            IDimension dim = null;
            IDimMember member = null;
            boolean isViewEntity = false;
            // isViewEntity is true when the entity dimension appears among viewpoint, page or
            // page-property entries; getCommonFilter then takes EC and DC currencies from the org.
            Predicate<String> testEntity = s -> s.equals("bcm_entitymembertree");
            for (ViewPointDimensionEntry v : template.getViewPointDimensionEntries()) {
                String entityNumber = v.getDimension().getMemberEntityNumber();
                if (testEntity.test(entityNumber)) {
                    isViewEntity = true;
                }
            }
            for (PageDimensionEntry v : template.getPageDimensionEntries()) {
                String entityNumber = v.getDimension().getMemberEntityNumber();
                if (testEntity.test(entityNumber)) {
                    isViewEntity = true;
                }
            }
            for (PageDimPropEntry v : template.getPagePropEntries()) {
                String entityNumber = v.getDimension().getMemberEntityNumber();
                if (testEntity.test(entityNumber)) {
                    isViewEntity = true;
                }
            }
            for (ViewPointDimensionEntry v : template.getViewPointDimensionEntries()) {
                //浏览维度默认第1个成员
                dim = ObjectConvertUtils.toIDimension(v.getDimension());
                // Viewpoint dimensions keep the template's configured member without any request
                // override.
                member = ObjectConvertUtils.toDimMember(v.getMember(), dim);
                logger.debug("initSpreadFilter: ViewPointDimensionEntry for: " + member);

                dim.addMember(member);
                view.addDimension(dim);
            }
            // Keyed by each member's dimension.membermodel plus bcm_entitymembertree for the org,
            // so a page dimension whose member entity number matches uses the request's member.
            JSONObject dims = collectDimensionInfo(orgDy, isViewEntity);
            for (PageDimensionEntry v : template.getPageDimensionEntries()) {
                dim = ObjectConvertUtils.toIDimension(v.getDimension());
                String entityNumber = v.getDimension().getMemberEntityNumber();
                if (dims.containsKey(entityNumber)) {
                    JSONObject item = dims.getJSONObject(entityNumber);
                    Member m = new Member();
                    m.setName(item.getString(NAME));
                    m.setNumber(item.getString(NUMBER));
                    member = ObjectConvertUtils.toDimMember(m, dim);
                } else {
                    // An entity page dimension without a configured member stops the print with a
                    // localized error.
                    if (v.getMembers().isEmpty()) {
                        if ("bcm_entitymembertree".equals(entityNumber)) {
                            throw new KDBizException(
                                    ResManager.loadKDString("组织成员默认成员未设置。",
                                            "ReportPrintMsServiceImpl_1",
                                            FI_BCM_FORMPLUGIN));
                        }
                    }
                    Member vMemb = v.getMembers().get(0);
                    // Process and audit-trail page members keep the scope-resolved member object
                    // but take their number from initParam's members.
                    if ("bcm_processmembertree".equals(entityNumber)) {
                        member = getMember(vMemb, dim);
                        member.setNumber(process.getString(NUMBER));
                        logger.debug("initSpreadFilter: ViewPointDimensionEntry for: " + member);
                    } else if ("bcm_audittrialmembertree".equals(entityNumber)) {
                        member = getMember(vMemb, dim);
                        member.setNumber(audittrial.getString(NUMBER));
                    } else {
                        member = getMember(vMemb, dim);
                    }

                    // Cached under the configured member's id and scope, the key getMember checks
                    // first on later calls.
                    membCache.put(vMemb.getId() + "#" + vMemb.getScope(), member);
                }
                dim.addMember(member);
                page.addDimension(dim);
            }
            // Property-based page dimensions without a request member use the first member the
            // property query returns; none leaves the dimension without members.
            for (PageDimPropEntry v : template.getPagePropEntries()) {
                dim = ObjectConvertUtils.toIDimension(v.getDimension());
                if (dims.containsKey(v.getDimension().getMemberEntityNumber())) {
                    JSONObject item = dims.getJSONObject(v.getDimension().getMemberEntityNumber());
                    Member m = new Member();
                    m.setName(item.getString(NAME));
                    m.setNumber(item.getString(NUMBER));
                    member = ObjectConvertUtils.toDimMember(m, dim);
                    dim.addMember(member);
                } else {
                    DynamicObjectCollection members = kd.fi.bcm.formplugin.spread.SpreadUtils.queryMemberByMembProperty(v.getCustomProperties(), v.getAllMembProperties(), v.getDimension());
                    if (members != null && members.size() > 0) {
                        Member m = new Member();
                        m.setName(members.get(0).getString(NAME));
                        m.setNumber(members.get(0).getString(NUMBER));
                        member = ObjectConvertUtils.toDimMember(m, dim);
                        dim.addMember(member);
                    }
                }
                page.addDimension(dim);
            }

            spm.setFilter(new FilterView(view, page));
        } else {
            //已有过滤时替换审计线索和过程成员
            for (IDimension dimension : spmFilter.getPageDomain().getDimensions()) {
                // Existing filters keep all other members; only audit trail and process are reset
                // to one member each, built from initParam's name and number.
                if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dimension.getNumber())) {
                    dimension.getMembers().clear();
                    DimMember dimMember = new DimMember(audittrial.getString(NAME), audittrial.getString(NUMBER), null, dimension);
                    dimension.addMember(dimMember);
                } else if (DimTypesEnum.PROCESS.getNumber().equals(dimension.getNumber())) {
                    dimension.getMembers().clear();
                    DimMember dimMember = new DimMember(process.getString(NAME), process.getString(NUMBER), null, dimension);
                    dimension.addMember(dimMember);
                }
            }
        }
    }

    /**
     * Resolves a configured member by its scope. VALUE_20 and VALUE_40 take the first child;
     * VALUE_60 takes the first sibling other than itself; VALUE_90 and VALUE_110 take the first
     * leaf or non-leaf among the member and its descendants; any other scope uses the member as
     * configured. First means lowest level then dseq through queryOne; nothing found returns null.
     */
    protected IDimMember getMember(Member m, IDimension dim) {
        int scope = m.getScope();
        long memberid = m.getId();
        IDimMember member = null;
        String key = memberid + "#" + scope;
        if (membCache.containsKey(key)) {
            return membCache.get(key);
        }
        if (scope == RangeEnum.VALUE_20.getValue() || scope == RangeEnum.VALUE_40.getValue()) {
            // 取子项
            QFilter qf = new QFilter("parent", "=", memberid);
            // The child case passes the name as the third DimMember argument, while the other
            // cases pass simpleName.
            DynamicObject dot = queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", new QFilter[]{qf});
            if (dot != null) {
                member = new DimMember(dot.getString(NAME), dot.getString(NUMBER), dot.getString(NAME), dim);
            }
        } else if (scope == RangeEnum.VALUE_60.getValue()) {
            // 同级 取第一项
            QFilter qf = new QFilter(ID, "=", memberid);
            // Reads the parent id first, then searches that parent's children excluding the member
            // itself.
            DynamicObject dot = queryOne(m.getDataEntityNumber(), "parent", new QFilter[]{qf});
            if (dot != null) {
                long parentid = dot.getLong("parent");
                QFilter qf1 = new QFilter("parent", "=", parentid);
                QFilter qf2 = new QFilter(ID, "!=", memberid);
                dot = queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", new QFilter[]{qf1, qf2});
            }
            if (dot != null) {
                member = new DimMember(dot.getString(NAME), dot.getString(NUMBER), dot.getString("simpleName"), dim);
            }
        } else if (scope == RangeEnum.VALUE_90.getValue() || scope == RangeEnum.VALUE_110.getValue()) {
            // The member's long number is the prefix for descendants: longnumber like pLongNum!%
            // matches A!B!C when pLongNum is A!B, and the or-clause includes A!B itself. isleaf is
            // true for VALUE_90 and false for VALUE_110.
            String pLongNum = QueryServiceHelper.queryOne(m.getDataEntityNumber(), LONG_NUMBER,
                            new QFilter[]{new QFilter(ID, QCP.equals, m.getId())})
                    .getString("longnumber");
            DynamicObject dot = queryOne(
                    m.getDataEntityNumber(),
                    "id,name,number,simpleName",
                    new QFilter[]{
                            new QFilter(LONG_NUMBER, QCP.like, pLongNum + '!' + "%")
                                    .or(LONG_NUMBER, QCP.equals, pLongNum),
                            new QFilter(MODEL, QCP.equals, modelId),
                            new QFilter("isleaf", QCP.equals, (scope == RangeEnum.VALUE_90.getValue()))});
            if (dot != null) {
                member = new DimMember(dot.getString(NAME), dot.getString(NUMBER), dot.getString("simpleName"), dim);
            }
        } else {
            // Other scopes use the configured name and number, with the name also as third
            // argument.
            member = new DimMember(m.getName(), m.getNumber(), m.getName(), dim);
        }
        return member;
    }

    /**
     * tool method query dynamicobject
     *
     * @param entityName
     * @param selectFields
     * @param filters
     * @return
     */
    private DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        // Fetches at most one row ordered by level then dseq, using the class name as the query
        // name; returns null when nothing matches.
        DynamicObjectCollection list = QueryServiceHelper.query(this.getClass().getName(), entityName, selectFields, filters, "level, dseq", 1);

        return list.size() == 0 ? null : list.get(0);
    }


    /**
     * Builds a JSON map from dimension.membermodel to {name, number, id} for scene, year, period
     * and currency, then adds the org under bcm_entitymembertree so page dimensions can take the
     * request's values.
     */
    private JSONObject collectDimensionInfo(DynamicObject orgDy, boolean isViewEntity) {
        List<DynamicObject> dims = getCommonFilter(orgDy, isViewEntity);
        JSONObject dimInfoMap = new JSONObject();
        for (DynamicObject dy : dims) {
            Map<String, Object> dimItem = new HashMap(16);
            dimItem.put(NAME, dy.getString(NAME));
            dimItem.put(NUMBER, dy.getString(NUMBER));
            dimItem.put(ID, dy.getLong(ID));
            dimInfoMap.put(dy.getString("dimension.membermodel"), JSON.toJSON(dimItem));

        }
        //组织维
        String orgName = orgDy.getString(NAME);
        String orgNumber = orgDy.getString(NUMBER);
        long orgId = orgDy.getLong(ID);
        Map<String, Object> dimItem = new HashMap(16);
        dimItem.put(NAME, orgName);
        dimItem.put(NUMBER, orgNumber);
        dimItem.put(ID, orgId);
        dimInfoMap.put("bcm_entitymembertree", JSON.toJSON(dimItem));
        return dimInfoMap;
    }

    /**
     * Description: 获取公共过滤成员（情景、年、期间、币种）
     * 币种为 EC、DC 且组织为浏览维时, 币种从组织上取值
     *
     * @return
     */
    private List<DynamicObject> getCommonFilter(DynamicObject orgDy, boolean isViewEntity) {
        DynamicObject year = fyDy, period = periodDy, currency;
        // EC and DC take the org's currency when the entity is a filter dimension, and the
        // requested currency otherwise; the number is resolved through cyNumber2Dy or, when
        // absent, queried by number within the model and cached.
        if (currencyDy.getString(NUMBER).equals("EC") ||
                currencyDy.getString(NUMBER).equals("DC")) {
            String cyNumber = isViewEntity ? orgDy.getString("currency.number") :
                    currencyDy.getString(NUMBER);
            if (cyNumber2Dy.get(cyNumber) == null){
                QFilter f = new QFilter(NUMBER, QCP.equals, cyNumber);
                f.and(new QFilter(MODEL, QCP.equals, modelId));
                currency = QueryServiceHelper
                        .queryOne(
                                "bcm_currencymembertree",
                                commonSelectProperties,
                                new QFilter[] {f});
                cyNumber2Dy.put(cyNumber, currency);
            } else {
                currency = cyNumber2Dy.get(cyNumber);
            }
        } else {
            // Any other currency is queried by currencyDy's id when its number is not yet cached,
            // and cached under that number.
            String cyNumber = currencyDy.getString(NUMBER);
            if (cyNumber2Dy.get(cyNumber) == null) {
                currency = QueryServiceHelper.queryOne("bcm_currencymembertree", commonSelectProperties, new QFilter[]{new QFilter(ID, QCP.equals, currencyDy.getLong(ID))});
                cyNumber2Dy.put(cyNumber, currency);
            } else {
                currency = cyNumber2Dy.get(cyNumber);
            }
        }
        // The order is scene, year, period, currency; collectDimensionInfo keys each by its member
        // model, so the order does not matter to it.
        List<DynamicObject> dys = new ArrayList<>(10);
        dys.add(scene);
        dys.add(year);
        dys.add(period);
        dys.add(currency);
        return dys;
    }

    /**
     * Reads ids from the loaded members, so it can only be called after initParam succeeded.
     */
    private String getLogInitParam() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("--- initParam ---").append(System.lineSeparator())
                .append("fyId:").append(fyDy.getLong(ID)).append(" ")
                .append("scenarioId:").append(scene.getLong(ID)).append(" ")
                .append("periodId:").append(periodDy.getLong(ID)).append(" ")
                .append("currencyId").append(currencyDy.getLong(ID)).append(" ")
                .append("audittrial").append(audittrial.getLong(ID)).append(" ")
                .append("process").append(process.getLong(ID));
        return stringBuilder.toString();
    }

    private String getLogEnterParam(Map<Long, Integer> orgs, List<Long> templateIds, Boolean isOnlyReport) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("--- enterParam ---").append(System.lineSeparator())
                .append("modelId:" ).append(modelId).append(" ")
                .append("fyId:").append(fyId).append(" ")
                .append("scenarioId:").append(scenarioId).append(" ")
                .append("periodId:").append(periodId).append(" ")
                .append("currencyId").append(currencyId).append(" ")
                .append("viewDataunit").append(viewDataunit).append(" ")
                .append("isOnlyReport").append(isOnlyReport).append(" ")
                .append("templateIds").append(templateIds.toArray())
                .append("orgs").append(orgs.toString());
        return stringBuilder.toString();
    }

    /**
     * Configures an export service for one year and period from param: audit trail, process,
     * scene, currency and dimension members are looked up by number, org and template documents
     * come from ExportUtils, and most display and file options are set to fixed values. The
     * current divisor and scale fields, plus the CM072 file-name rule, are passed on; the file
     * rule defaults to ORGID_TEMID, matching the two-part names buildResult expects.
     */
    public void buildService(ReportMultiExportService service, ReportExportParam param, int viewDataunit, String cube, Long modelId, boolean needCheckOrgPerm, boolean fromAEF) {
        //other param uses the default ExportServiceConstructor instead of front-end setting
        //维度调整数
        service.setKeepSomeSetting(false);
        //调整数转换
        String atNum = param.getDim2Mems().get(DimTypesEnum.AUDITTRIAL.getNumber());
        // The audit-trail member is looked up again by number in the model and passed both as the
        // single entry of the audit map and as the audit trail itself.
        DynamicObject atDy = ExportUtils.getMemberDy(modelId, atNum, "bcm_audittrialmembertree");
        Map<String, DynamicObject> auditMap = new HashMap(16);
        auditMap.put(atNum, atDy);
        service.setAuditMap(auditMap);
        service.setAudittrial(atDy);
        service.setCube(cube);
        service.setCyNumber2Dy(ExportUtils.getModelCyDys(modelId));
        //币种
        String cyNum = param.getCurrency();
        // The view currency is taken from the model's currency map just set on the service, keyed
        // by the requested currency number.
        DynamicObject cyDy = service.getCyNumber2Dy().get(cyNum);
        service.setCyObj_view(cyDy);
        service.setViewDataunit(viewDataunit);
        service.setDivisor(divisor);
        //归集为报表
        //单报表导出 导出文件类型=excel 不支持pdf
        //支持excel多Sheet作为固定的excelfiletype显示
        service.setExcelfiletype("2");
        //不支持PDF 但筛选方案
        service.setSchemeName("");
        //默认 ORGID_TEMID
        Pair<Boolean, Pair<String,String > > cm072Config = ConfigServiceHelper.getCM072Config(modelId);
        service.setFileruleStr("ORGID_TEMID");
        // CM072's rule replaces the default only when enabled and non-empty; its fixed text
        // (p2.p1) is set in every case, which requires a non-null config here.
        if(cm072Config.p1 && !StringUtil.isEmptyString(cm072Config.p2.p2)) {
            service.setFileruleStr(cm072Config.p2.p2);
        }
        service.setFiletxt(cm072Config.p2.p1);
        service.setFloat(false);
        service.setScale(scale);
        String fyNum = param.getYear();
        String periodNum = param.getPeriod();
        DynamicObject fyDy = ExportUtils.getMemberDy(modelId, fyNum, "bcm_fymembertree");
        DynamicObject periodDy = ExportUtils.getMemberDy4Period(modelId, periodNum, "bcm_periodmembertree");
        // Start and end year and period below are the same members, so the export covers exactly
        // the requested period; the pair key is yearNumber|periodNumber.
        FYPeriodPair fyPeriodPair = new FYPeriodPair(fyNum + "|" + periodNum, fyDy, periodDy);
        //fyperiod
        service.setFyPeriodPairs(Lists.newArrayList(fyPeriodPair));
        service.setModelId(modelId);
        String bpNum = param.getDim2Mems().get(DimTypesEnum.PROCESS.getNumber());
        DynamicObject bpDy = ExportUtils.getMemberDy(modelId, bpNum, "bcm_processmembertree");
        Map<String, DynamicObject> bpMap = new HashMap(16);
        bpMap.put(bpNum, bpDy);
        service.setProcess(bpDy);
        service.setProcessMap(bpMap);
        //默认高版本导出 部分写死
        service.setReport(false);
        // Report mode and save by dimension are off, and scale ends up -1 because this call
        // replaces the scale set earlier.
        service.setSaveByDim(false);
        service.setScale(-1);
        //默认None
        service.setScaleStr("");
        String sceneNum = param.getSceneNum();
        DynamicObject sceneDy = ExportUtils.getMemberDy(modelId, sceneNum, "bcm_scenemembertree");
        service.setScene(sceneDy);
        service.setScene_view(sceneDy);
        service.setCslscheme_view(null);
        //非归集到父级默认
        service.setSheetruleStr("reportname");
        //None
        service.setSheettxt("");
        //忽略浏览未勾选 全维度导出
        service.setUnweave(true);
        //默认
        service.setReportStatus(Lists.newArrayList("B","C","D","E"));
        // Report statuses B, C, D and E are passed as fixed values.
        service.setStartYear(fyDy);
        service.setStartPeriod(periodDy);
        service.setEndYear(fyDy);
        service.setEndPeriod(periodDy);
        service.setFilterEfftiveOrg(false);

        DynamicObjectCollection tempDoc = ExportUtils.getTempDoc4AEF(param.getTmps(), modelId);
        service.setTempDoc(tempDoc);
        DynamicObjectCollection orgDoc = ExportUtils.getOrgDoc(param.getOrgs(), modelId);
        service.setOrgDoc(orgDoc);


        service.setPageSourceEnum(ExportPageSourceEnum.DEFAULT);
        service.setSchemeId(0L);
        service.setPackDownload(false);
        //公式
        service.setSourcestyle("1");
        service.setFloatdispay("3");
        service.setFiletype("3");

        service.setCsl(false);
        //维值是原始过滤数据
        Map<String, DynamicObject> dimNum2Items =  ExportUtils.getDimNum2Items(param.getDim2Mems(), modelId);
        service.setDimNum2Items(dimNum2Items);
        // The zip name carries a yyyyMMddHHmmss timestamp of the call; pack download is off, so
        // each file is returned separately.
        service.setZipFileName(String.format(ResManager.loadKDString("批量导出报表文件%s", "ExportServiceConstructor_0", FI_BCM_FORMPLUGIN), (new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date())));

        service.setrNumbers(param.getTmps());
        service.setNeedCheckOrgPerm(needCheckOrgPerm);
        // Template numbers also serve as report numbers, and the permission flag is the request's
        // permCheck value.
        service.setFromAEF(fromAEF);
    }



}
