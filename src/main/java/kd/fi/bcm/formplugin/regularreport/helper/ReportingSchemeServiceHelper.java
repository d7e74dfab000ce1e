/*
 * Builds the per-org, per-template data for a reporting-scheme export, all held in a ParamData. It
 * expands the chosen orgs by range, checks them for permission, structure version and flow status,
 * and gives each one a code, a currency and page members from the scheme mapping. It then opens
 * each report in a spreadsheet and reads its cells into target cell ids; getReportCheckResultHints
 * and getAttachments add check hints and note attachments to the same objects. The class keeps no
 * state besides a logger, so everything flows through ParamData, ParamOrgData and
 * ParamTemplateData. initParamOrgData must run before initParamTemplateData, which needs the
 * currency and page members that getOrgCodeMap sets, and both must run before getReportData and
 * getReportCheckResultHints, which need the spread managers and cell maps that initMapped builds.
 */
package kd.fi.bcm.formplugin.regularreport.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.chkcheck.model.VTFormula;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.integration.JqChkTypeEnum;
import kd.fi.bcm.common.enums.integration.RpaIniFileEnum;
import kd.fi.bcm.common.enums.report.AttachmentTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.regularreport.enums.EntityFlowStatusEnum;
import kd.fi.bcm.common.regularreport.enums.JqTypeEnum;
import kd.fi.bcm.common.regularreport.enums.ReportAttachmentTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.regularreport.helper.dto.JqAttachment;
import kd.fi.bcm.formplugin.regularreport.helper.dto.JqCheckResultHint;
import kd.fi.bcm.formplugin.regularreport.helper.model.ParamData;
import kd.fi.bcm.formplugin.regularreport.helper.model.ParamOrgData;
import kd.fi.bcm.formplugin.regularreport.helper.model.ParamTemplateData;
import kd.fi.bcm.formplugin.regularreport.helper.model.ParamTemplateFloatData;
import kd.fi.bcm.formplugin.report.ReportDataSelectScheme;
import kd.fi.bcm.formplugin.report.floatreport.CTMOTService;
import kd.fi.bcm.formplugin.report.util.ReportDataSchemeUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.model.IDimMember;

public class ReportingSchemeServiceHelper {

    /**
     * Shared logger for the exceptions swallowed while matching check hints and while parsing cell
     * indexes.
     */
    public final static WatchLogger log = BcmLogFactory.getWatchLogInstance(true,ReportingSchemeServiceHelper.class);

    /**
     * 初始化单位数据，并按权限、版本、流程状态过滤
     */
    public static void initParamOrgData(ParamData paramData, Map<Long, RangeEnum> orgs) {
        // The entity dimension id is needed only for the permission check further down.
        long dimOrgId = MemberReader.getDimensionIdByNum(paramData.getModelId(), PresetConstant.ENTITY_DIM);
        // The entity dimension number is used both by MembRangeItem to expand ranges and by the
        // permission lookup.
        String entityNumber = MemberReader.getEntityNumberByDim(paramData.getModelNumber(), PresetConstant.ENTITY_DIM);
        List<ParamOrgData> orgDatas = new ArrayList<>(16);
        // Each selected org is expanded by its RangeEnum through MembRangeItem.matchItems, which
        // calls back once per matched member. Overlapping ranges add the same org more than once,
        // because orgDatas is a plain list and nothing here removes repeats.
        orgs.forEach((orgId, range)->{
            // Each key of orgs must resolve to an entity member of the model, because the lookup
            // result is dereferenced straight away.
            IDNumberTreeNode org = MemberReader.findEntityMemberById(paramData.getModelId(), orgId);
            new MembRangeItem(entityNumber, org.getId(), org.getNumber(), range, false, paramData.getModelId())
                    .matchItems(c -> {
                        ParamOrgData orgData = new ParamOrgData();
                        IDNumberTreeNode node = MemberReader.findEntityMemberById(paramData.getModelId(), c.getId());
                        // Matched members whose node or base tree node is missing are dropped. The
                        // stored id comes from the base tree node, while the stored number comes
                        // from the matched member c.
                        if(node != null && node.getBaseTreeNode() != null){
                            orgData.setOrgId(node.getBaseTreeNode().getId());
                            orgData.setOrgNumber(c.getNumber());
                            orgDatas.add(orgData);
                        }
                    });
        });
        // The list is stored before any filtering, so getOrgIds below covers every expanded org.
        paramData.setOrgDatas(orgDatas);

        //过滤掉无权限的单位
        PermissionService permService = PermissionServiceImpl.getInstance(paramData.getModelId());
        // Only the orgs with read or write permission in the entity dimension remain in
        // permOrgIds.
        Set<Long> permOrgIds = permService.matchReadOrWritePermMembers(dimOrgId, entityNumber, paramData.getOrgIds());
        // Each filter hands setOrgMsg the ids that survived it together with a message key. The
        // next filter starts from those survivors, so the sets shrink in turn: permission, then
        // version, then status.
        paramData.setOrgMsg(permOrgIds, "no_perm");

        FilterOrgStructParam orgParam = new FilterOrgStructParam(paramData.getModelId(), paramData.getScenarioId(), paramData.getYearId(), paramData.getPeriodId());
        // Only the keys of the returned map are kept: the orgs effective in the merge structure
        // for this scenario, year and period.
        Set<Long> versionOrgIds = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(orgParam, permOrgIds).keySet();
        paramData.setOrgMsg(versionOrgIds, "no_version");

        //过滤掉未生成或不满足报报表状态过滤条件的单位
        Set<Long> statusIds = new HashSet<>(versionOrgIds.size());
        // Statuses are fetched in one batch for the version survivors. An org missing from the
        // returned map never reaches statusIds.
        Map<Long, McStatus> orgStatus = McStatus.batchGetMcStatus(paramData.getModelId(), versionOrgIds, paramData.getScenarioId(), paramData.getYearId(), paramData.getPeriodId());
        // The selected flow statuses are combined with OR. For example, with only UNDONE and
        // ARCHIVED selected, an archived org passes even if it is already submitted, and a
        // submitted org that is not archived passes only if its flow still reports isNeeded.
        for(Map.Entry<Long, McStatus> entry : orgStatus.entrySet()){
            //未提交
            if(paramData.getOrgFlowStatus().contains(EntityFlowStatusEnum.UNDONE.getValue()) && entry.getValue().getFlow().isNeeded()){
                statusIds.add(entry.getKey());
                continue;
            }
            //已提交
            if(paramData.getOrgFlowStatus().contains(EntityFlowStatusEnum.COMMITTED.getValue()) && entry.getValue().getFlow().isSubmit()){
                statusIds.add(entry.getKey());
                continue;
            }
            //已归档
            if(paramData.getOrgFlowStatus().contains(EntityFlowStatusEnum.ARCHIVED.getValue()) && entry.getValue().getArchive().isArchive()){
                statusIds.add(entry.getKey());
            }
        }
        // After this step, getOrgCodeMap sets each org's code, currency and page members, and
        // marks the orgs that have no source mapping.
        paramData.setOrgMsg(statusIds, "no_reportStatus");

        //获取单位的精确编码
        getOrgCodeMap(paramData);
    }

    /**
     * 功能描述: 获取任务方案下的所有模板
     *
     */
    public static void initParamTemplateData(ParamData paramData) {
        // Template ids come from the report entries of the task; the set is narrowed below to the
        // templates that have an active sheet mapping.
        Set<Long> templateIds = paramData.getTask().getDynamicObjectCollection("reportentry").stream()
                .map(t -> t.getLong("basedatafield.id"))
                .collect(Collectors.toSet());
        // Sheet mappings are kept on paramData because getReportCheckResultHints later looks up
        // sheet names in them by template number.
        DynamicObjectCollection dyTemplateMapped = getTemplates(paramData.getSchemeId());
        paramData.setTemplateMapped(dyTemplateMapped);

        // Collectors.toMap throws IllegalStateException if two active mapping rows share a
        // template id, so a scheme must map each template only once.
        Map<Long, DynamicObject> templateMapped = dyTemplateMapped.stream()
                .collect(Collectors.toMap(d->d.getLong("template.id"), d->d));
        // Templates that have no active, effective sheet mapping are removed here and are never
        // queried.
        templateIds.retainAll(templateMapped.keySet());

        // Maps each org to the templates distributed to it. Orgs with no entry get the no_template
        // message in the loop below.
        Map<Long, Set<Long>> orgTemplates = TemplateDistributionOrgUtil.getOrgDisTemplateMap(paramData.getModelId(),
                templateIds, paramData.getOrgIds());

        //获取报表单元格映射关系
        DynamicObjectCollection dyCellMapped = getCellMapped(paramData.getSchemeId());
        // Keyed by sheet mapping id, which initMapped looks up with the mapping row's own id.
        // Repeated sheetmappingid values also make toMap throw.
        Map<Long, JSONObject> cellMapped = dyCellMapped.stream()
                .collect(Collectors.toMap(d->d.getLong("sheetmappingid"), d-> JSONObject.parseObject(d.getString("mappingjson"))));

        // This one map is reused for every org and overwritten in place. A key put by an earlier
        // org's page members stays for later orgs that do not set it again.
        Map<String, String> dim2Members = new HashMap<>(16);
        dim2Members.put("Scenario", paramData.getScenarioNumber());
        dim2Members.put("Year", paramData.getYearNumber());
        dim2Members.put("Period", paramData.getPeriodNumber());

        //获取单位下的所有报表
        for(ParamOrgData orgData : paramData.getOrgDatas()){
            if(StringUtils.isNotEmpty(orgData.getMessage())){
                //前置校验未通过，不做查询
                continue;
            }
            // A valid org that received no distributed template is marked rather than skipped
            // silently, so the message can be reported.
            if(!orgTemplates.containsKey(orgData.getOrgId())){
                orgData.setMessage("no_template");
                continue;
            }
            // The page members of the org's data select scheme are laid over Scenario, Year and
            // Period and add any other dimensions they carry.
            orgData.getDimNum2Items().forEach((k, v) -> {
                        String s = dim2Members.put(k, v.getString("number"));
                    }
            );
            // The entity is always this org, whatever the page members hold.
            dim2Members.put("Entity",orgData.getOrgNumber() );
            // The sheet reads the org's own currency (EC or DC resolved by getOrgCodeMap), the one its report is kept in.
            dim2Members.computeIfPresent("Currency", (k, v) -> orgData.getCurrencyNumber());
            // The report query matches the org, its resolved currency, the selected report
            // statuses and only the templates distributed to this org.
            QFBuilder qfBuilder = new QFBuilder("model", "=", paramData.getModelId());
            qfBuilder.add("scene.id", QCP.equals, paramData.getScenarioId());
            qfBuilder.add("fyear.id", QCP.equals, paramData.getYearId());
            qfBuilder.add("period.id", QCP.equals, paramData.getPeriodId());
            qfBuilder.add("currency.id", QCP.equals, orgData.getCurrencyId());
            qfBuilder.add("reportstatus", QCP.in, paramData.getReportStatus());
            qfBuilder.add("entity.id", QCP.equals, orgData.getOrgId());
            qfBuilder.add("template.id", QCP.in, orgTemplates.get(orgData.getOrgId()));

            // The data column holds the saved report content, which getAndInitSpread loads into
            // the spreadsheet.
            DynamicObjectCollection reports = QueryServiceHelper.query("bcm_reportentity",
                    "id,data,template.id,template.number", qfBuilder.toArray());
            List<ParamTemplateData> templateDatas = new ArrayList<>(reports.size());
            reports.forEach(report -> {
                ParamTemplateData templateData = new ParamTemplateData();
                templateData.setReportId(report.getLong("id"));
                templateData.setTemplateId(report.getLong("template.id"));
                templateData.setTemplateNumber(report.getString("template.number"));
                // A report whose template has no sheet mapping is still listed, but without a
                // spread manager or cell maps. Later steps test getTemplateMapped before using it.
                if(templateMapped.containsKey(templateData.getTemplateId())){
                    templateData.setTemplateMapped(templateMapped.get(templateData.getTemplateId()));
                    // The spreadsheet is rebuilt from the stored report data under the current
                    // dimension members; p1 is the spread manager and p2 the template model.
                    Pair<SpreadManager, TemplateModel> sm2TmpModel = CTMOTService.getAndInitSpread(templateData.getTemplateId(), report.getString("data"), dim2Members);
                    templateData.setSpreadManager(sm2TmpModel.p1);
                    templateData.setTemplateModel(sm2TmpModel.p2);
                    // The cell mapping JSON is picked by the sheet mapping row's id, not by the
                    // template id.
                    initMapped(paramData, templateData, cellMapped.get(templateData.getTemplateMapped().getLong("id")));
                }
                templateDatas.add(templateData);
            });
            orgData.setTemplateDatas(templateDatas);

            //若查询方案包含未编制，则要补齐未编制的模板
            if(paramData.getReportStatus().stream().anyMatch(s -> s.equals(ReportStatusEnum.UNWEAVE.status()))) {
                // The unprepared templates are found as distributed template ids with no matching
                // report. For example, if the distributed set is {1, 2, 3} and reports exist for 1
                // and 3, unWeaveIds is {2}.
                Set<Long> unWeaveIds = orgTemplates.get(orgData.getOrgId()).stream()
                        .filter(id -> orgData.getTemplateDatas().stream().noneMatch(t -> t.getTemplateId() == id))
                        .collect(Collectors.toSet());
                // Only the id and number are needed, because these templates have no report row.
                QFBuilder qfBuilder1 = new QFBuilder("model", "=", paramData.getModelId());
                qfBuilder1.add("id", QCP.in, unWeaveIds);
                DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", "id,number", qfBuilder1.toArray());

                templates.forEach(t -> {
                    ParamTemplateData templateData = new ParamTemplateData();
                    templateData.setTemplateId(t.getLong("id"));
                    templateData.setTemplateNumber(t.getString("number"));
                    if (templateMapped.containsKey(templateData.getTemplateId())) {
                        templateData.setTemplateMapped(templateMapped.get(templateData.getTemplateId()));
                        // This overload builds the spreadsheet from the template alone, with no
                        // saved report data.
                        Pair<SpreadManager, TemplateModel> sm2TmpModel = CTMOTService.getAndInitSpread(templateData.getTemplateId(), dim2Members);
                        templateData.setSpreadManager(sm2TmpModel.p1);
                        templateData.setTemplateModel(sm2TmpModel.p2);
                        initMapped(paramData, templateData, cellMapped.get(templateData.getTemplateMapped().getLong("id")));
                    }
                    // The added entries carry no report id, which distinguishes them from saved
                    // reports.
                    orgData.getTemplateDatas().add(templateData);
                });
            }
        }
    }

    /**
     * Fills the fixed and float cell maps of one template from its sheet mapping row and the
     * parsed cell mapping JSON. It throws when the cell mapping is missing or has no data key.
     */
    private static void initMapped(ParamData paramData, ParamTemplateData templateData, JSONObject cellMapped) {
        // For job types accepted by isWebOrNvWare, no maps are built, so getReportData and the
        // hint matching find no cell map and skip the template.
        if(JqTypeEnum.isWebOrNvWare(paramData.getJqType())){
            return;
        }
        //获取浮动区mapping关系
        Map<String, Pair<String, String>> floatMapped = new HashMap<>(16);
        // floatMapped pairs each float area range of the template with its target range and DBF
        // file.
        if(templateData.getTemplateMapped() != null){
            String floatMapping = templateData.getTemplateMapped().getString("floatmapping");
            String jqRange = templateData.getTemplateMapped().getString("jqrange");
            String jqDbfFile = templateData.getTemplateMapped().getString("jqdbffile");

            //非动态区内的DBF文件
            if(StringUtils.isEmpty(floatMapping)) {
                // With no float areas, the whole DBF file name of the mapping is used for the
                // fixed area.
                templateData.setJqDbfFile(jqDbfFile);
            }
            else{
                // The three settings are parallel lists split on ";". For example, floatmapping
                // "A5:D9;A12:D15", jqrange "R1;R2" and jqdbffile "T_1;T_2" give A5:D9→(R1,T_1) and
                // A12:D15→(R2,T_2). Positions whose range or file is missing or blank are skipped.
                // When floatmapping is set, jqrange and jqdbffile must be non-null.
                String[] floatMappings = floatMapping.split(";");
                String[] jqRanges = jqRange.split(";");
                String[] jqDbfFiles = jqDbfFile.split(";");
                for(int i = 0; i < floatMappings.length; i++){
                    if(jqRanges.length > i && jqDbfFiles.length > i && !StringUtils.isBlank(jqRanges[i]) && !StringUtils.isBlank(jqDbfFiles[i])){
                        floatMapped.put(floatMappings[i].trim(), Pair.onePair(jqRanges[i].trim(), jqDbfFiles[i].trim()));
                    }
                }
                //取第一个浮动区对应的DBF文件名称，去掉最后一个 _ 及之后的部分，得到固定区对应的DBF文件
                String fixAreaDbfFileName = jqDbfFiles[0].contains("_") ? jqDbfFiles[0].substring(0, jqDbfFiles[0].lastIndexOf("_")) : jqDbfFiles[0];
                // For example, the first file name "T_1" gives "T", "A_B_2" gives "A_B", and a
                // name without "_" is used whole.
                templateData.setJqDbfFile(fixAreaDbfFileName);
            }
        }

        //获取报表单元格mapping关系
        Map<String, Map<String, String>> cellMap = new HashMap<>(16);
        // A mapping that is missing or has no data key ends in the KDBizException at the bottom of
        // this method.
        if(cellMapped != null && cellMapped.containsKey("data")){
            // The data value is an array of objects, and each key in them is an area id whose
            // value is an array of objects. Those objects map a cell key "row#col" to a list whose
            // second item is a bracketed pair; the part after its first comma becomes the target
            // cell id. For example, {"5#3": ["x", "[a, F12]"]} gives cellValue "5#3"→"F12".
            JSONArray data = cellMapped.getJSONArray("data");
            for(Object obj : data){
                JSONObject dataList = (JSONObject)obj;
                for(Map.Entry<String, Object> area : dataList.entrySet()){
                    Map<String, String> cellValue = new HashMap<>(16);
                    JSONArray cellIndexList = JSONArray.parseArray(area.getValue().toString());
                    for(Object c : cellIndexList){
                        // The unchecked cast relies on fastjson reading nested JSON objects as
                        // maps and nested arrays as lists.
                        Map<String, List<String>> cell = (Map<String, List<String>>)c;
                        for(Map.Entry<String, List<String>> entry : cell.entrySet()){
                            // Entries with fewer than two list items, or whose second item holds
                            // no comma, add nothing.
                            if(entry.getValue().size() > 1){
                                String[] split = entry.getValue().get(1).replace("[","").replace("]","").split(",");
                                if(split.length > 1){
                                    cellValue.put(entry.getKey(), split[1].trim());
                                }
                            }
                        }
                    }
                    // Area keys are lowercased so that the lookups by jqRange.toLowerCase() below
                    // and the case-insensitive match in findJqRowOrColIndex_Float find them.
                    cellMap.put(area.getKey().toLowerCase(), cellValue);
                }
            }
            templateData.setCellMapped(cellMap);

            List<ParamTemplateFloatData> floatDatas = new ArrayList<>(16);
            // The spreadsheet's areas are either dynamic areas with base points or extend areas.
            // Each one named in floatmapping yields one float entry.
            for(PositionInfo positionInfo : templateData.getSpreadManager().getAreaManager().getPostionInfoSet()){
                //动态区
                if(positionInfo.getBasePoints() != null && !positionInfo.getBasePoints().isEmpty()){
                    for(BasePointInfo basePointInfo : positionInfo.getBasePoints()){
                        // Dynamic areas are matched by their original, unexpanded range text,
                        // which is what the floatmapping setting lists.
                        if(!floatMapped.containsKey(basePointInfo.getOriginalDynaRange())){
                            continue;
                        }
                        Pair<String, String> jqFloat = floatMapped.get(basePointInfo.getOriginalDynaRange());
                        ParamTemplateFloatData floatData = new ParamTemplateFloatData();
                        floatData.setFloatMapping(basePointInfo.getOriginalDynaRange());
                        floatData.setJqRange(jqFloat.p1);
                        floatData.setJqDbfFile(jqFloat.p2);
                        // The float entry's cell map is the area keyed by its target range. It is
                        // null when the JSON has no such area, and mapFloatCellValue then returns
                        // no rows.
                        floatData.setCellMapped(cellMap.get(jqFloat.p1.toLowerCase()));
                        floatDatas.add(floatData);
                    }
                }
                //扩行区
                else if(positionInfo.getExtendInfo() != null){
                    // An extend area is matched by its original area range.
                    if(!floatMapped.containsKey(positionInfo.getOriginalAreaRange())){
                        continue;
                    }
                    Pair<String, String> jqFloat = floatMapped.get(positionInfo.getOriginalAreaRange());
                    ParamTemplateFloatData floatData = new ParamTemplateFloatData();
                    floatData.setFloatMapping(positionInfo.getOriginalAreaRange());
                    floatData.setJqRange(jqFloat.p1);
                    floatData.setJqDbfFile(jqFloat.p2);
                    floatData.setCellMapped(cellMap.get(jqFloat.p1.toLowerCase()));
                    floatDatas.add(floatData);
                }
            }
            // Float entries are set only when a cell mapping exists; otherwise the method throws
            // before reaching this point.
            templateData.setFloatDatas(floatDatas);
        }else{
            // The message names the template through its template model, so templateData must
            // already hold one when this is reached.
            throw new KDBizException(
                    ResManager.loadKDString(
                            "报表“%s”未配置单元格映射。",
                            "ReportingSchemeServiceHelper_1",
                            "fi-bcm-formplugin",
                            new Object[] { templateData.getTemplateModel().getName() }));
        }
    }

    /**
     * 功能描述: 获取精确编码规则
     *
     */
    public static List<RpaIniFileEnum> getJqOrgNumberRule(ParamData paramData){
        // Rules are read in ordernum order, and that order is the order in which getJqOrgCode
        // concatenates the parts.
        List<RpaIniFileEnum> rules = new ArrayList<>(6);
        QFBuilder qfBuilder = new QFBuilder("scheme","=", paramData.getSchemeId());
        DynamicObjectCollection dyRules = QueryServiceHelper
                .query("bcm_iniruledata", "value", qfBuilder.toArray(), "ordernum asc");
        // With no configured rules, the code is the enterprise code followed by the report type
        // code.
        if(dyRules == null || dyRules.isEmpty()){
            rules.add(RpaIniFileEnum.ENTERPRISECODE);
            rules.add(RpaIniFileEnum.REPORTTYPECODE);
        }else{
            for(DynamicObject dyRule : dyRules){
                // Values that match no RpaIniFileEnum are dropped, so the list can end up empty,
                // in which case getJqOrgCode falls back to the org number.
                RpaIniFileEnum rule = RpaIniFileEnum.getRpaIniFileEnumByNumber(dyRule.getString("value"));
                if(rule != null){
                    rules.add(rule);
                }
            }
        }
        return rules;
    }

    /**
     * 功能描述: 获取组织的精确编码
     *
     */
    public static void getOrgCodeMap(ParamData paramData){
        // Rules and the year/period pair are computed once and reused for every org mapping row.
        List<RpaIniFileEnum> rules = getJqOrgNumberRule(paramData);
        Pair<String, String> yearPeriod = getJqYearPeriod(paramData);
        QFBuilder qfBuilder = new QFBuilder("schemeid","=", paramData.getSchemeId());
        // Only the mapping rows whose target member is one of the current orgs are read.
        qfBuilder.add("targmembid", QCP.in, paramData.getOrgIds());
        DynamicObjectCollection dyOrgMaps = QueryServiceHelper.query("bcm_issinglemap",
                "targmembid,srcmembnumber,srcreporttype,reportdatatype", qfBuilder.toArray());

        // Collects the orgs that have at least one source mapping row; the others get no_mapped
        // below.
        Set<Long> mapOrgIds = new HashSet<>(dyOrgMaps.size());
        ReportDataSelectScheme reportDataSelectScheme = ReportDataSchemeUtil.getReportDataSelectScheme(new SchemeContext(paramData.getModelId()), "2");
        for(DynamicObject dyOrgMap : dyOrgMaps){
            mapOrgIds.add(dyOrgMap.getLong("targmembid"));
                // If an org has several mapping rows, each row overwrites the code, data type and
                // currency set by the previous one, so the last row read wins.
                String jqOrgCode = getJqOrgCode(rules, dyOrgMap.getString("srcmembnumber"),
                        dyOrgMap.getString("srcreporttype"), yearPeriod);
                // getOrg may return null for a mapped id that is not in the org list; such rows
                // only count toward mapOrgIds.
                ParamOrgData orgData = paramData.getOrg(dyOrgMap.getLong("targmembid"));
                if(orgData != null){
                    orgData.setJqOrgCode(jqOrgCode);
                    orgData.setReportDataType(dyOrgMap.getString("reportdatatype"));
                    // The report data type names a data select scheme whose page dimension members
                    // become the org's default page members.
                    Map<String, DynamicObject> defaultPageDim = reportDataSelectScheme.searchSchemeByNumber(orgData.getReportDataType());
                    orgData.setDimNum2Items(defaultPageDim);
                    // Currency is set only when the scheme has a Currency member; otherwise the
                    // org keeps whatever currency it had before.
                    if (defaultPageDim.containsKey("Currency")) {
                        long currencyId = defaultPageDim.get("Currency").getLong("id");
                        String currencyNumber = defaultPageDim.get("Currency").getString("number");
                        // A scheme currency of EC or DC is turned into a concrete currency for
                        // this org through its Process member, then resolved to an id. Without a
                        // Process member, EC or DC is kept as it is.
                        if (("EC".equals(currencyNumber) || "DC".equals(currencyNumber)) && defaultPageDim.containsKey("Process")) {
                            String processNumber = defaultPageDim.get("Process").getString("number");
                            Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(paramData.getModelId(), orgData.getOrgId(), processNumber, currencyNumber, 0L, 0L);
                            currencyNumber = pair.p2;
                            // The resolved currency number must exist as a currency member of the
                            // model, because the lookup result is dereferenced directly.
                            currencyId = MemberReader.findCurrencyMemberByNum(paramData.getModelNumber(), currencyNumber).getId();
                        }
                        orgData.setCurrencyId(currencyId);
                        orgData.setCurrencyNumber(currencyNumber);
                    }
                }
        }
        // Orgs with no mapping row are reported with no_mapped.
        paramData.setOrgMsg(mapOrgIds, "no_mapped");
    }

    /**
     * 功能描述: 获取精确编码的年和期间
     */
    private static Pair<String, String> getJqYearPeriod(ParamData paramData) {
        //获取年
        String year = paramData.getYearNumber().replace("FY", "");
        //获取期间
        String period = "";
        // The period comes from the scheme's period entries: the srcperiod of the entry whose
        // period id matches. If several entries match, the last one wins.
        DynamicObject regScheme = BusinessDataServiceHelper.loadSingle(paramData.getSchemeId(), "bcm_regrscheme");
        if(regScheme != null && !regScheme.getDynamicObjectCollection("periodentity").isEmpty()){
            for(DynamicObject dyPeriod : regScheme.getDynamicObjectCollection("periodentity")){
                if(dyPeriod.getLong("period.id") == paramData.getPeriodId()){
                    period = dyPeriod.getString("srcperiod");
                }
            }
        }
        // When no scheme entry supplies a period, the standard period tokens in
        // PeriodUtils.Standard_Period are removed from the period number.
        if(StringUtils.isEmpty(period)){
            period = paramData.getPeriodNumber();
            for(String str : PeriodUtils.Standard_Period){
                period = period.replace(str, "");
            }
        }
        // p1 is the year number without "FY" and p2 is the period; getJqOrgCode appends them for
        // the YEAR and PERIOD rules.
        return Pair.onePair(year, period);
    }

    /**
     * 功能描述: 获取精确编码
     */
    private static String getJqOrgCode(List<RpaIniFileEnum> rules, String orgNumber, String reportType, Pair<String, String> p){
        // Parts are appended in rule order. For example, the rules [ENTERPRISECODE,
        // REPORTTYPECODE] with org "1001" and report type "H" give "1001H". A null part is
        // appended by StringBuilder as the text "null".
        StringBuilder sb = new StringBuilder();
        for(RpaIniFileEnum rule : rules){
            switch (rule) {
                case ENTERPRISECODE:
                    sb.append(orgNumber);
                    break;
                case REPORTTYPECODE:
                    sb.append(reportType);
                    break;
                case YEAR:
                    sb.append(p.p1);
                    break;
                case PERIOD:
                    sb.append(p.p2);
                    break;
                default:
                    break;
            }
        }
        // An empty result, from empty rules or empty parts, falls back to the bare org number.
        return sb.length() > 0 ? sb.toString() : orgNumber;
    }

    /**
     * 功能描述: 获取纳税主体附件（说明文件）
     */
    public static void getAttachments(ParamData paramData){
        // Attachments are grouped by org code, so orgs that share a code share one list.
        Map<String, List<JqAttachment>> attachments = new HashMap<>(paramData.getOrgDatas().size());

        //获取差异说明文件
        QFBuilder qfBuilder = new QFBuilder("model", "=", paramData.getModelId());
        // The first pass collects cell-level notes of the selected templates across the whole
        // model; the loop below filters them by scenario, year, period, org and currency.
        qfBuilder.and("attachmenttype", QCP.equals, AttachmentTypeEnum.CELL.getNumber());
        qfBuilder.add("template", QCP.in, paramData.getTemplateIds());

        DynamicObjectCollection dyNoteInfos = QueryServiceHelper.query("bcm_chknoteinfo", "id", qfBuilder.toArray());
        Set<Long> noteInfoIds = dyNoteInfos.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());

        // Each note detail brings the dimension string of its note, which is parsed for its
        // members.
        DynamicObjectCollection dyNoteDetails = QueryServiceHelper.query("bcm_chkattachment", "noteinfo.dimensionstr,url,name",
                new QFBuilder("noteinfo", "in", noteInfoIds).toArray());
        for(DynamicObject dyNoteDetail : dyNoteDetails){
            String dimensionStr = dyNoteDetail.getString("noteinfo.dimensionstr");
            // For a dimension number D, the member is the text between "D|" and the next ",". The
            // "|" is escaped because split takes a regex. A dimension string that lacks any of
            // these five dimensions throws ArrayIndexOutOfBoundsException.
            String orgNumber = dimensionStr.split(DimTypesEnum.ENTITY.getNumber()+"\\|")[1].split(",")[0];
            String scenarioNumber = dimensionStr.split(DimTypesEnum.SCENARIO.getNumber()+"\\|")[1].split(",")[0];
            String yearNumber = dimensionStr.split(DimTypesEnum.YEAR.getNumber()+"\\|")[1].split(",")[0];
            String periodNumber = dimensionStr.split(DimTypesEnum.PERIOD.getNumber()+"\\|")[1].split(",")[0];
            String currencyNumber = dimensionStr.split(DimTypesEnum.CURRENCY.getNumber()+"\\|")[1].split(",")[0];

            // Notes are kept only for the current scenario, year and period.
            if(!paramData.getScenarioNumber().equals(scenarioNumber) || !paramData.getYearNumber().equals(yearNumber) || !paramData.getPeriodNumber().equals(periodNumber)){
                continue;
            }
            ParamOrgData orgData = paramData.getOrg(orgNumber);
            // The note's currency must equal the org's resolved currency number; notes of orgs
            // that are not in the list are dropped.
            if(orgData == null || !orgData.getCurrencyNumber().equals(currencyNumber)){
                continue;
            }
            // The list is created the first time an org code is seen and shared by every later
            // attachment with that code.
            List<JqAttachment> jqAttachments = attachments.computeIfAbsent(orgData.getJqOrgCode(), k -> new ArrayList<>());
            jqAttachments.add(new JqAttachment(dyNoteDetail.getString("name"), UrlService.getAttachmentFullUrl(dyNoteDetail.getString("url"))));
        }

        //获取备注说明文件
        Set<Long> chkNoteInfoIds = new HashSet<>(16);
        // Report-level notes are fetched with one query per valid org, limited to the current
        // scenario, year and period.
        for(ParamOrgData orgData : paramData.getOrgDatas()){
            if(StringUtils.isNotEmpty(orgData.getMessage())){
                continue;
            }
            qfBuilder = new QFBuilder("model", "=", paramData.getModelId());
            qfBuilder.and("attachmenttype", QCP.equals, AttachmentTypeEnum.REPORT.getNumber());
            qfBuilder.add("template", QCP.in, paramData.getTemplateIds());
            qfBuilder.add("entity", QCP.equals, orgData.getOrgId());
            qfBuilder.add("scene", QCP.equals, paramData.getScenarioId());
            qfBuilder.add("year", QCP.equals, paramData.getYearId());
            qfBuilder.add("period", QCP.equals, paramData.getPeriodId());
            dyNoteInfos = QueryServiceHelper.query("bcm_chknoteinfo", "id", qfBuilder.toArray());
            chkNoteInfoIds.addAll(dyNoteInfos.stream().map(d -> d.getLong("id")).collect(Collectors.toSet()));
        }

        // This pass reads the entity id of each note, so no dimension string has to be parsed.
        dyNoteDetails = QueryServiceHelper.query("bcm_chkattachment", "noteinfo.entity.id,url,name",
                new QFBuilder("noteinfo", "in", chkNoteInfoIds).toArray());
        for(DynamicObject dyNoteDetail : dyNoteDetails){
            ParamOrgData orgData = paramData.getOrg(dyNoteDetail.getLong("noteinfo.entity.id"));
            if(orgData != null) {
                List<JqAttachment> jqAttachments = attachments.computeIfAbsent(orgData.getJqOrgCode(), k -> new ArrayList<>());
                jqAttachments.add(new JqAttachment(dyNoteDetail.getString("name"), UrlService.getAttachmentFullUrl(dyNoteDetail.getString("url"))));
            }
        }

        // Orgs whose code gathered attachments get them under the single BBFZ type key; other orgs
        // keep their attachments unchanged.
        for(ParamOrgData orgData : paramData.getOrgDatas()){
            if(attachments.containsKey(orgData.getJqOrgCode())){
                Map<String, List<JqAttachment>> jqAttachments = new HashMap<>(1);
                jqAttachments.put(ReportAttachmentTypeEnum.BBFZ.getNumber(), attachments.get(orgData.getJqOrgCode()));
                orgData.setAttachments(jqAttachments);
            }
        }
    }

    /**
     * 功能描述: 获取方案下所有模板映射关系
     *
     */
    public static DynamicObjectCollection getTemplates(long schemeId) {
            // Only mappings with both status flags equal to "1" are returned, ordered by seqnum.
            QFBuilder qfBuilder = new QFBuilder("scheme", "=", schemeId);
            qfBuilder.add("mappingstatus", QCP.equals, "1");
            qfBuilder.add("effectstatus", QCP.equals, "1");
            return QueryServiceHelper.query("bcm_issheetmapping", "id,sheetname,template.id,template.number,template.name," +
                    "isfloat,jqdbffile,floatmapping,jqrange", qfBuilder.toArray(), "seqnum");
    }

    /**
     * 功能描述: 获取所有报表映射关系
     *
     */
    public static DynamicObjectCollection getCellMapped(long schemeId){
        // Returns every cell mapping row of the scheme; initParamTemplateData keys them by
        // sheetmappingid.
        QFBuilder qfBuilder = new QFBuilder("scheme", "=", schemeId);
        return QueryServiceHelper.query("bcm_iscellmappingdata", "sheetmappingid,mappingjson", qfBuilder.toArray());
    }

    /**
     * 功能描述: 获取报表下的所有勾稽提示
     *
     */
    public static void getReportCheckResultHints(ParamData paramData) {
        // Each returned row carries one entry's check formula number, its target formula number
        // (entryentity.jiuqi) and its check type.
        QFBuilder qfBuilder = new QFBuilder("scheme", "=", paramData.getFormulaSchemeId());
        DynamicObjectCollection formulaMapped = QueryServiceHelper.query("bcm_isformulamappingent",
                "id,scheme,template.id,template.number,entryentity.check.number,entryentity.jiuqi,entryentity.jqchktype",
                qfBuilder.toArray());

        Map<String, Map<String,String>> jqCellIdNumbers = new HashMap<>(16);
        // The note is a JSON list of objects with reportnumber, cellid and cellnumber, grouped by
        // reportnumber with brackets stripped. For example,
        // {"reportnumber":"S1","cellid":"[C7]","cellnumber":"[3,2]"} gives S1→{C7→"3,2"}, which
        // getJqCellIndex reads as row 3 and column 2.
        if(StringUtils.isNotEmpty(paramData.getNote())) {
            List<Map<String, String>> cellIdNumberList = JSON.parseObject(paramData.getNote(), new TypeReference<List<Map<String, String>>>() {
            });
            for (Map<String, String> map : cellIdNumberList) {
                String templateNumber = map.get("reportnumber");
                String cellId = map.get("cellid").replace("[", "").replace("]", "");
                String cellNumber = map.get("cellnumber").replace("[", "").replace("]", "");
                jqCellIdNumbers.computeIfAbsent(templateNumber, k -> new HashMap<>()).put(cellId, cellNumber);
            }
        }

        //根据报表勾稽表达式匹配精确勾稽表达式
        for(ParamOrgData orgData : paramData.getOrgDatas()){
            if(StringUtils.isNotEmpty(orgData.getMessage())){
                continue;
            }

            // Only the check formulas mapped to templates this org has are considered; an org with
            // none is skipped without a query.
            Set<String> chkFormulaNumbers = formulaMapped.stream()
                    .filter(m -> orgData.getTemplateIds().contains(m.getLong("template.id")))
                    .map(m -> m.getString("entryentity.check.number"))
                    .filter(StringUtils::isNotEmpty)
                    .collect(Collectors.toSet());
            if(chkFormulaNumbers.isEmpty()){
                continue;
            }

            // Check results are read for the org's base entity member, and only those with a
            // non-empty note.
            qfBuilder = new QFBuilder("model", "=", paramData.getModelId());
            qfBuilder.add("scenario", "=", paramData.getScenarioId());
            qfBuilder.add("year", "=", paramData.getYearId());
            qfBuilder.add("period", "=", paramData.getPeriodId());
            qfBuilder.add("org","=", getOrgStoreId(paramData.getModelId(), orgData.getOrgNumber()));
            qfBuilder.add("chkformula.number", "in", chkFormulaNumbers);
            qfBuilder.add("note", "!=", "");

            DynamicObjectCollection chkReports = QueryServiceHelper.query("bcm_chkreport", "id,chkformula.id,chkformula.number,note," +
                    "fulllformula,fullrformula", qfBuilder.toArray());
            if(chkReports.isEmpty()){
                continue;
            }

            // This map turns the short dimension numbers used in formulas into full dimension
            // numbers.
            Map<String, String> shortNumber2NumberMap = MemberReader.getDimensionShortNumber2NumberMap(paramData.getModelNumber());
            // When several rows share a check number, the first row is kept, and its template
            // decides where the hint goes.
            Map<String, DynamicObject> formulaByChkNumber = formulaMapped.stream()
                    .collect(Collectors.toMap(m -> m.getString("entryentity.check.number"), m -> m, (a, b) -> a));
            for(DynamicObject chkReport : chkReports){
                DynamicObject formula = formulaByChkNumber.get(chkReport.getString("chkformula.number"));
                if(formula == null){
                    continue;
                }
                // The sheet mapping is found by template number; its sheetname selects the note
                // cells grouped above.
                DynamicObject sheetMapped = paramData.getTemplateMapped().stream()
                        .filter(s -> formula.getString("template.number").equals(s.getString("template.number")))
                        .findFirst().orElse(null);
                if(sheetMapped == null){
                    continue;
                }

                String fullLFormula = chkReport.getString("fulllformula");
                String fullRFormula = chkReport.getString("fullrformula");
                Map<String, String> dim2MemberNum = new HashMap<>(16);
                // Null when the note has no entries for this sheet; the position lookups then
                // leave the hint without a row or column.
                Map<String, String> jqCellIdNumber = jqCellIdNumbers.get(sheetMapped.getString("sheetname"));

                // Any exception while handling one check result is logged, and the loop goes on to
                // the next result.
                try {
                    // The side of the check that refers to this template ("@TMP." plus its number)
                    // supplies the member constraints. Short dimension numbers that are not in
                    // shortNumber2NumberMap are dropped.
                    if (fullLFormula.contains("@TMP." + formula.getString("template.number"))) {
                        VTFormula vtFormula = new VTFormula(fullLFormula);
                        Map<String, String> dimToMem_num = vtFormula.getFormulaToMemStr(fullLFormula).getDimToMem_Num();
                            dimToMem_num.forEach((k, v) -> {
                                if (shortNumber2NumberMap.containsKey(k)) {
                                    dim2MemberNum.put(shortNumber2NumberMap.get(k), v);
                                }
                            });
                    } else if (fullRFormula.contains("@TMP." + formula.getString("template.number"))) {
                        VTFormula vtFormula = new VTFormula(fullRFormula);
                        Map<String, String> dimToMem_num = vtFormula.getFormulaToMemStr(fullRFormula).getDimToMem_Num();
                            dimToMem_num.forEach((k, v) -> {
                                if (shortNumber2NumberMap.containsKey(k)) {
                                    dim2MemberNum.put(shortNumber2NumberMap.get(k), v);
                                }
                            });
                    } else {
                        // When neither side names the template, the members of one arbitrary
                        // parsed part of the left formula are used.
                        VTFormula vtFormula = new VTFormula(fullLFormula);
                        Optional<VTFormula.FormulaWithTempMemStr> optional = vtFormula.getFormulaToMemStr().values().stream().findAny();
                        if (optional.isPresent()) {
                            Map<String, String> dimToMem_num = optional.get().getDimToMem_Num();
                            dimToMem_num.forEach((k, v) -> {
                                if (shortNumber2NumberMap.containsKey(k)) {
                                    dim2MemberNum.put(shortNumber2NumberMap.get(k), v);
                                }
                            });
                        }
                    }
                    if (dim2MemberNum.isEmpty()) {
                        //无自定义维度，则可直接定位的精确勾稽，直接取产品提示的结果
                        continue;
                    }

                    // The hint can only be placed in a template this org has and that has a sheet
                    // mapping.
                    ParamTemplateData templateData = orgData.getTemplateDatas().stream().
                            filter(t -> formula.getLong("template.id") == t.getTemplateId() && t.getTemplateMapped() != null)
                            .findAny().orElse(null);

                    if (templateData == null) {
                        continue;
                    }

                    //取第一个sheet
                    Sheet sheet = templateData.getSpreadManager().getBook().getSheet(0);
                    Map<String, Map<String, String>> cellMapped = templateData.getCellMapped();
                    // The float areas are expanded for this org before the offsets are computed,
                    // because getFixRowOffsets compares the expanded ranges with the original
                    // ones.
                    CTMOTService.autoFloat(paramData.getModelNumber(), paramData.getModelId(), false, orgData.getOrgId(), orgData.getOrgNumber(), templateData.getSpreadManager(), templateData.getTemplateModel());
                    List<Pair<Integer, Integer>> fixRowOffsets = getFixRowOffsets(templateData);
                    // A data cell is rejected only when it carries a member of a constrained
                    // dimension that differs from the formula's member. For example, with
                    // {Account: A1}, a cell on Account A2 is skipped, while a cell with no Account
                    // member is kept.
                    sheet.iteratorCells(c -> {
                        boolean flag = true;
                        if(c.isMdDataDomain()) {
                            for (IDimMember dimMember : c.getMemberFromUserObject()) {
                                for (Map.Entry<String, String> entry : dim2MemberNum.entrySet()) {
                                    if (entry.getKey().equals(dimMember.getDimension().getNumber()) && !entry.getValue().equals(dimMember.getNumber())) {
                                        flag = false;
                                        break;
                                    }
                                }
                                if (!flag) {
                                    break;
                                }
                            }
                            if (flag) {
                                // The hint carries the target formula number and the note of the
                                // check result; its row or column is filled in below.
                                JqCheckResultHint hint = new JqCheckResultHint();
                                hint.setFormulaNumber(formula.getString("entryentity.jiuqi"));
                                hint.setFormulaExpression("");
                                hint.setErrorHint(chkReport.getString("note"));

                                // For a cell inside a float base point, the values of the float
                                // cells along the cell's column or row are gathered as
                                // floatMembers.
                                PositionInfo inAreaPosition = templateData.getSpreadManager().getInAreaPositionByRow(c.getRow(), c.getCol());
                                String floatMapping;
                                if (inAreaPosition != null) {
                                    BasePointInfo basePoint = inAreaPosition.getBasePoint(c);
                                    if (basePoint != null) {
                                        List<String> floatMembers = new LinkedList<>();
                                        String[] floatRange = basePoint.getDynaRange().split(":");
                                        Point floatStart = ExcelUtils.pos2Point(floatRange[0]);
                                        Point floatEnd = ExcelUtils.pos2Point(floatRange[1]);
                                        // When isDirectHoriz is true, the rows of the float range
                                        // are walked at the cell's column; otherwise the range's
                                        // columns are walked at the cell's row.
                                        if(basePoint.isDirectHoriz()){
                                            for(int row = floatStart.y; row <= floatEnd.y; row++){
                                                Cell cell = sheet.getTable().get(row).get(c.getCol());
                                                if(cell != null){
                                                    floatMembers.add(String.valueOf(cell.getValue()));
                                                }
                                            }
                                        }else{
                                            for(int col = floatStart.x; col <= floatEnd.x; col++){
                                                Cell cell = sheet.getTable().get(c.getRow()).get(col);
                                                if(cell != null){
                                                    floatMembers.add(String.valueOf(cell.getValue()));
                                                }
                                            }
                                        }
                                        hint.setFloatMembers(floatMembers);
                                        floatMapping = basePoint.getOriginalDynaRange();
                                    } else {
                                        floatMapping = "";
                                    }
                                } else {
                                    floatMapping = "";
                                }
                                if (StringUtils.isNotEmpty(floatMapping)) {
                                    // A float cell's hint is added to the matching float entry
                                    // with at most a column set. If no float entry maps that area,
                                    // the hint is dropped.
                                    Optional<ParamTemplateFloatData> floatData = templateData.getFloatDatas().stream().filter(f -> floatMapping.equals(f.getFloatMapping())).findAny();
                                    if (floatData.isPresent()) {
                                        findJqRowOrColIndex_Float(floatData.get().getJqRange(), formula.getInt("entryentity.jqchktype"),
                                                c, cellMapped, jqCellIdNumber, hint);
                                        floatData.get().getCheckResultHints().add(hint);
                                    }
                                } else {
                                    // Fixed cells are moved back by the float growth above them,
                                    // so the row matches the mapping's row#col keys.
                                    findJqRowOrColIndex_Fix(formula.getInt("entryentity.jqchktype"), fixRow(c.getRow(), fixRowOffsets), c, cellMapped, jqCellIdNumber, hint);
                                    templateData.getCheckResultHints().add(hint);
                                }
                            }
                        }
                    });
                }catch (Exception ex){
                    log.error(ex);
                }
            }
        }
    }

    /**
     * 功能描述: 获取组织的storeId
     *
     */
    private static long getOrgStoreId(long modelId, String orgNumber){
        // The entity member is looked up by number with copyfrom 0. The org number must exist in
        // that form, because the query result is dereferenced directly.
        QFBuilder qfBuilder = new QFBuilder("model","=", modelId);
        qfBuilder.add("number", "=", orgNumber);
        qfBuilder.add("copyfrom", "=", 0L);
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree","id", qfBuilder.toArray());
        return org.getLong("id");
    }

    /**
     * Reads the cell values of every valid org's mapped templates into target cell ids: first the
     * float areas row by row, then every other cell as fixed data.
     */
    public static void getReportData(ParamData paramData) {
        for(ParamOrgData orgData : paramData.getOrgDatas()){
            if(StringUtils.isNotEmpty(orgData.getMessage())){
                continue;
            }
            for(ParamTemplateData templateData : orgData.getTemplateDatas()){
                // Templates that are unmapped, or that were skipped by isWebOrNvWare, have no cell
                // map and are left out here.
                if(templateData.getTemplateMapped() != null && templateData.getCellMapped() != null && !templateData.getCellMapped().isEmpty()){
                    //取第一个sheet
                    Sheet sheet = templateData.getSpreadManager().getBook().getSheet(0);
                    // The spreadsheet is expanded for this org before reading, so the float ranges
                    // below are the expanded ones.
                    CTMOTService.autoFloat(paramData.getModelNumber(), paramData.getModelId(), false, orgData.getOrgId(), orgData.getOrgNumber(), templateData.getSpreadManager(), templateData.getTemplateModel());

                    //获取浮动区的单元格值和固定区单元格值
                    Set<Integer> floatRows = new HashSet<>(16);
                    // floatRows collects every row read as float data, so the fixed pass can leave
                    // those rows out.
                    for(PositionInfo positionInfo : templateData.getSpreadManager().getAreaManager().getPostionInfoSet()){
                        if(positionInfo.getBasePoints() != null && !positionInfo.getBasePoints().isEmpty()){
                            for(BasePointInfo basePointInfo : positionInfo.getBasePoints()){
                                ParamTemplateFloatData floatData = templateData.getFloatDatas().stream()
                                        .filter(f -> basePointInfo.getOriginalDynaRange().equals(f.getFloatMapping()))
                                        .findFirst().orElse(null);
                                // Base points that are unmapped, or for which isDirectHoriz is
                                // true, are skipped.
                                if(floatData == null || basePointInfo.isDirectHoriz()){
                                    continue;
                                }
                                Map<Integer, Map<Integer, Object>> cellValues = new HashMap<>(16);
                                // Ranges are in A1 form; pos2Point gives x as the column and y as
                                // the row.
                                String[] range = positionInfo.getAreaRange().split(":");
                                String[] floatRange = basePointInfo.getDynaRange().split(":");

                                //整个区域
                                Point start = ExcelUtils.pos2Point(range[0]);
                                Point end = ExcelUtils.pos2Point(range[1]);
                                //浮动区域
                                Point floatStart = ExcelUtils.pos2Point(floatRange[0]);
                                Point floatEnd = ExcelUtils.pos2Point(floatRange[1]);
                                //浮动区域的起始点以行为准，与整个区域保持一致
                                start = new Point(start.x, floatStart.y);
                                // The result spans the float area's rows and the whole area's
                                // columns. For example, with area A3:H20 and float range B5:D9,
                                // rows 5 to 9 are read across columns A to H.
                                end = new Point(end.x, floatEnd.y);

                                //扩行单元格取值
                                for(int r = floatStart.y; r <= floatEnd.y; r++){
                                    // A row is kept only if some float cell in it holds a non-null
                                    // value. A row with no cells at all also counts as empty,
                                    // because allMatch is true on an empty stream.
                                    Map<Integer, Object> rowValue = new HashMap<>(16);
                                    for(int c = floatStart.x; c <= floatEnd.x; c++){
                                        Cell cell = sheet.getTable().get(r).get(c);
                                        if(cell != null){
                                            rowValue.put(c, cell.getValue());
                                            floatRows.add(r);
                                        }
                                    }
                                    // A row dropped here still counts in floatRows if it had any
                                    // cell, so it is also excluded from the fixed data.
                                    if(!rowValue.values().stream().allMatch(Objects::isNull)){
                                        cellValues.put(r, rowValue);
                                    }
                                }

                                // Kept rows are widened to the whole area's width, so mapped
                                // columns outside the float range are filled too.
                                for(int r = start.y; r <= end.y; r++){
                                    if(cellValues.containsKey(r)){
                                        Map<Integer, Object> rowValue = cellValues.computeIfAbsent(r, k-> new HashMap<>(16));
                                        for(int c = start.x; c <= end.x; c++){
                                            Cell cell = sheet.getTable().get(r).get(c);
                                            if(cell != null){
                                                rowValue.put(c, cell.getValue());
                                                floatRows.add(r);
                                            }
                                        }
                                    }
                                }
                                // Rows become maps keyed by target cell id through the float
                                // area's cell map.
                                List<Map<String, Object>> jqCellValue = mapFloatCellValue(cellValues, floatData.getCellMapped());
                                floatData.setCellValues(jqCellValue);
                            }
                        }else if(positionInfo.getExtendInfo() != null){
                            //扩行区的浮动数据在同一区域下，非浮动单元格取值需要考虑扩行偏移量
                            ParamTemplateFloatData floatData = templateData.getFloatDatas().stream()
                                    .filter(f -> positionInfo.getOriginalAreaRange().equals(f.getFloatMapping()))
                                    .findFirst().orElse(null);
                            if(floatData == null){
                                continue;
                            }
                            Map<Integer, Map<Integer, Object>> cellValues = new HashMap<>(16);
                            // An extend area is read over its whole current range; here a value
                            // that is blank once converted to text also counts as empty.
                            String[] floatRange = positionInfo.getAreaRange().split(":");

                            Point floatStart = ExcelUtils.pos2Point(floatRange[0]);
                            Point floatEnd = ExcelUtils.pos2Point(floatRange[1]);

                            for(int r = floatStart.y; r <= floatEnd.y; r++){
                                Map<Integer, Object> rowValue = new HashMap<>(16);
                                for(int c = floatStart.x; c <= floatEnd.x; c++){
                                    Cell cell = sheet.getTable().get(r).get(c);
                                    if(cell != null){
                                        rowValue.put(c, cell.getValue());
                                        floatRows.add(r);
                                    }
                                }
                                // Rows in which every value is null or blank are left out of the
                                // float data.
                                if(!rowValue.values().stream().allMatch(v -> v == null || StringUtils.isBlank(v.toString()))){
                                    cellValues.put(r, rowValue);
                                }
                            }
                            List<Map<String, Object>> jqCellValue = mapFloatCellValue(cellValues, floatData.getCellMapped());
                            floatData.setCellValues(jqCellValue);
                        }
                    }
                    // Fixed values are keyed "row#col" using the adjusted row, which is the same
                    // key form the mapping JSON uses.
                    Map<String, Object> fixData = new HashMap<>(16);
                    // 对下一个区域的起始点行号进行校准
                    List<Pair<Integer, Integer>> finalRow2Offset = getFixRowOffsets(templateData);
                    // Every cell not in a float row is taken as fixed. For example, with offsets
                    // [(20,2),(10,3)], a cell at row 25, column 4 is stored under "20#4".
                    sheet.iteratorCells(c -> {
                        if(!floatRows.contains(c.getRow())){
                            //扩行时，固定区的下一区域需要减去上一区域的扩展行偏移量
                            fixData.put(fixRow(c.getRow(), finalRow2Offset) + "#" + c.getCol(), c.getValue());
                        }
                    });
                    // Only areas whose key starts with "g" contribute fixed values.
                    Map<String, Object> jqCellValue = mapFixedCellValue(fixData, templateData.getCellMapped());
                    templateData.setCellValues(jqCellValue);
                }
            }
        }
    }

    /**
     * 功能描述: 映射精确单元格和值关系
     *
     */
    private static Map<String, Object> mapFixedCellValue(Map<String, Object> cellValue, Map<String, Map<String, String>> cellMap){
        Map<String, Object> jqCellValue = new HashMap<>(16);

        // Each mapped cell yields its target id with the cell's value, or null if the sheet had no
        // value there. If two areas map to the same target id, the later entry in iteration order
        // overwrites the earlier.
        for(Map.Entry<String, Map<String, String>> entry : cellMap.entrySet()){
            //固定区
            if(entry.getKey().startsWith("g")){
                for(Map.Entry<String, String> cellEntry : entry.getValue().entrySet()){
                    Object value = cellValue.getOrDefault(cellEntry.getKey(), null);
                    jqCellValue.put(cellEntry.getValue(), value);
                }
            }
        }
        return jqCellValue;
    }

    /**
     * 功能描述: 映射精确单元格和值关系
     *
     */
    private static List<Map<String, Object>> mapFloatCellValue(Map<Integer, Map<Integer, Object>> cellValues, Map<String, String> cellMap){
        // Without a cell map, the float area yields no rows.
        List<Map<String, Object>> jqCellValue = new ArrayList<>(16);
        if(cellMap == null){
            return jqCellValue;
        }

        // Each row with at least one non-null value becomes one map from target id to value.
        for(Map.Entry<Integer, Map<Integer, Object>> cellValue : cellValues.entrySet()){
            if(cellValue.getValue().values().stream().allMatch(Objects::isNull)){
                continue;
            }
            Map<String, Object> jqRowValue = new HashMap<>(16);
            for(Map.Entry<String, String> cellEntry : cellMap.entrySet()){
                // Only the column part of each "row#col" key is used, so a mapped column takes its
                // value from every row. For example, with {"5#2":"C1","5#4":"C2"}, a row {2:10,
                // 4:"x"} gives {C1:10, C2:"x"}.
                int col = Integer.parseInt(cellEntry.getKey().split("#")[1]);
                Object value = cellValue.getValue().getOrDefault(col, null);
                jqRowValue.put(cellEntry.getValue(), value);
            }

            jqCellValue.add(jqRowValue);
        }
        return jqCellValue;
    }

    /**
     * 功能描述: 更新行号偏移量
     *
     */
    private static List<Pair<Integer, Integer>> updateRow2Offset(List<Pair<Integer, Integer>> row2Offset) {
        // Sorts the given list in place by p1, descending, then subtracts from each p2 the p2 of
        // every pair with a smaller p1; pairs with an equal p1 do not affect each other.
        List<Pair<Integer, Integer>> result = new ArrayList<>(row2Offset.size());

        // 首先对p1进行从大到小排序
        row2Offset.sort((p1, p2) -> p2.p1.compareTo(p1.p1));

        // For example, [(10,3),(20,5)] is sorted to [(20,5),(10,3)] and becomes [(20,2),(10,3)].
        // The result keeps the descending order.
        for (int i = 0; i < row2Offset.size(); i++) {
            Pair<Integer, Integer> current = row2Offset.get(i);
            int sumOfSmaller = 0;

            // 遍历所有元素，只考虑p1小于当前元素p1的情况
            for (int j = 0; j < row2Offset.size(); j++) {
                if (j != i) {
                    Pair<Integer, Integer> other = row2Offset.get(j);
                    if (other.p1 < current.p1) {
                        sumOfSmaller += other.p2;
                    }
                }
            }

            // 更新p2
            int newP2 = current.p2 - sumOfSmaller;
            result.add(Pair.onePair(current.p1, newP2));
        }
        return result;
    }

    /**
     * The row offsets of the mapped vertical float areas and extend areas, after autoFloat: p1 is
     * the area's end row and p2 the rows it grew by, less those of the areas above it.
     */
    private static List<Pair<Integer, Integer>> getFixRowOffsets(ParamTemplateData templateData) {
        // An empty list means fixRow leaves every row unchanged.
        List<Pair<Integer, Integer>> row2Offset = new ArrayList<>(16);
        // initMapped sets no float entries for job types it skips; null then means no offsets.
        if(templateData.getFloatDatas() == null){
            return row2Offset;
        }
        for(PositionInfo positionInfo : templateData.getSpreadManager().getAreaManager().getPostionInfoSet()){
            if(positionInfo.getBasePoints() != null && !positionInfo.getBasePoints().isEmpty()){
                for(BasePointInfo basePointInfo : positionInfo.getBasePoints()){
                    boolean mapped = templateData.getFloatDatas().stream().anyMatch(f -> basePointInfo.getOriginalDynaRange().equals(f.getFloatMapping()));
                    if(!mapped || basePointInfo.isDirectHoriz()){
                        continue;
                    }
                    // The offset is the current end row of the expanded float range minus the end
                    // row of the area's original float data. For example, an end row of 12 against
                    // an original 9 gives (12, 3).
                    int floatEndY = ExcelUtils.pos2Point(basePointInfo.getDynaRange().split(":")[1]).y;
                    row2Offset.add(Pair.onePair(floatEndY, floatEndY - positionInfo.getOriginFloatDataArea(basePointInfo).getY_end()));
                }
            }else if(positionInfo.getExtendInfo() != null){
                boolean mapped = templateData.getFloatDatas().stream().anyMatch(f -> positionInfo.getOriginalAreaRange().equals(f.getFloatMapping()));
                if(!mapped){
                    continue;
                }
                // For an extend area, the current end row of the whole area is compared with the
                // end row of its original range.
                int floatEndY = ExcelUtils.pos2Point(positionInfo.getAreaRange().split(":")[1]).y;
                int originEndY = ExcelUtils.pos2Point(positionInfo.getOriginalAreaRange().split(":")[1]).y;
                row2Offset.add(Pair.onePair(floatEndY, floatEndY - originEndY));
            }
        }
        // The raw offsets are adjusted by updateRow2Offset before use.
        return updateRow2Offset(row2Offset);
    }

    /**
     * The row moved back by the growth of every float area that ends above it, so it is counted as
     * the fixed-area cell mapping counts rows.
     */
    private static int fixRow(int row, List<Pair<Integer, Integer>> row2Offset) {
        // Only areas that end strictly above the row shift it. For example, with [(20,2),(10,3)],
        // row 25 becomes 20, row 15 becomes 12, and rows 10 and below are unchanged.
        int fixRow = row;
        for(Pair<Integer, Integer> pair : row2Offset){
            if(row > pair.p1){
                fixRow -= pair.p2;
            }
        }
        return fixRow;
    }

    /**
     * Sets the hint's row or column from the note's cell position of the fixed cell at fixRow and
     * column c. The COMMON check type gets no position.
     */
    private static void findJqRowOrColIndex_Fix(int type, int fixRow, Cell c, Map<String, Map<String,String>> cellMapped, Map<String, String> jqCellMapped, JqCheckResultHint hint){
        if(JqChkTypeEnum.COMMON.getCode() == type){
            return;
        }
        if(jqCellMapped == null || jqCellMapped.isEmpty()){
            return;
        }

        // The key uses the adjusted row and the real column, matching the form of the mapping
        // keys.
        String cellIndexKey =  fixRow + "#" + c.getCol();
        for(Map.Entry<String, Map<String, String>> entry : cellMapped.entrySet()){
            // The first area starting with "g_" whose mapped id is present in the note decides the
            // position; any other area, such as a float area, is ignored.
            if(entry.getKey().startsWith("g_")
                    && entry.getValue().containsKey(cellIndexKey)){
                String jqCellId = entry.getValue().get(cellIndexKey);
                if(!jqCellMapped.containsKey(jqCellId)){
                    continue;
                }
                // The ROW check type sets only the row index; every other non-COMMON type sets
                // only the column index.
                Pair<Integer, Integer> rowCol = getJqCellIndex(jqCellMapped.get(jqCellId));
                if(JqChkTypeEnum.ROW.getCode() == type){
                    hint.setRow(rowCol.p1);
                }else{
                    hint.setColumn(rowCol.p2);
                }
                return;
            }
        }
    }

    /**
     * For float cells, only the column can be placed, because float rows vary; the COMMON and ROW
     * types therefore get no position.
     */
    private static void findJqRowOrColIndex_Float(String floatAreaId, int type, Cell c, Map<String, Map<String,String>> cellMapped, Map<String, String> jqCellMapped, JqCheckResultHint hint) {
        if(JqChkTypeEnum.COMMON.getCode() == type || JqChkTypeEnum.ROW.getCode() == type){
            return;
        }
        if(jqCellMapped == null || jqCellMapped.isEmpty()){
            return;
        }

        for(Map.Entry<String, Map<String, String>> entry : cellMapped.entrySet()){
            // The float area id is the target range, matched without regard to case because the
            // area keys were lowercased.
            if(entry.getKey().equalsIgnoreCase(floatAreaId)){
                for(Map.Entry<String, String> cellEntry : entry.getValue().entrySet()){
                    // The first mapping entry of the area whose key ends with this column ("#"
                    // plus the column) and whose id is in the note sets the column.
                    if(!cellEntry.getKey().endsWith("#"+c.getCol())){
                        continue;
                    }
                    String jqCellId = cellEntry.getValue();
                    if(!jqCellMapped.containsKey(jqCellId)){
                        continue;
                    }
                    Pair<Integer, Integer> rowCol = getJqCellIndex(jqCellMapped.get(jqCellId));
                    hint.setColumn(rowCol.p2);
                    return;
                }
            }
        }
    }

    /**
     * Parses a "row,col" pair. For example, "3, 2" gives (3, 2); fewer than two parts gives (0,
     * 0).
     */
    private static Pair<Integer, Integer> getJqCellIndex(String jqCellNumber){
        int rowIndex = 0;
        int colIndex = 0;
        String[] arr = jqCellNumber.split(",");
        if(arr.length >= 2){
            // A part that is not a number is logged and left at 0. For example, "3,x" gives (3,
            // 0).
            try{rowIndex = Integer.parseInt(arr[0].trim());}catch(Exception ex){log.error(ex);}
            try{colIndex = Integer.parseInt(arr[1].trim());}catch(Exception ex){log.error(ex);}
        }
        return Pair.onePair(rowIndex, colIndex);
    }
}
