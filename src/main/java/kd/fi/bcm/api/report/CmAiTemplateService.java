/*
 * Builds nested maps that describe a consolidation report template for an outside caller, and
 * answers lookups about templates and their members. buildTemplateDataMap picks a template, either
 * the first name match from matchTemplateList or a given id. buildTemplateStructure then assembles
 * model info and three layers: page dimensions, hidden viewpoint dimensions, and data areas split
 * into row, col and hideArea dims. filterVariableMembers runs last and removes the relative year
 * and period members from the already built lists. queryTemplates lists the enabled templates of a
 * model, resolved from the parameters or from the user's last selection. isMemsInTemplate checks
 * given member numbers against the members parsed from the template's sheet data.
 */
package kd.fi.bcm.api.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.scheme.AbstractScheme;
import kd.fi.bcm.business.scheme.ReportDataScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.scheme.SimpleIDNumberTreeNode;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.ColDimensionEntry;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.RowDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ModelStatusEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.report.ReportDataSelectScheme;
import kd.fi.bcm.formplugin.report.util.ReportDataSchemeUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The class has no instance fields, only static constants, so one instance can serve any number of
 * calls.
 */
public class CmAiTemplateService {

    /**
     * Used only where a failure is caught and the method goes on with empty data: default scheme
     * lookup, sheet parsing and member analysis.
     */
    private static final Log logger = LogFactory.getLog(CmAiTemplateService.class);

    /**
     * Parameter key shared by buildTemplateDataMap and isMemsInTemplate; its value is converted
     * with LongUtil.toLong.
     */
    public static final String TEMPLATE_ID = "TEMPLATE_ID";
    /**
     * In buildTemplateDataMap this key is checked before TEMPLATE_ID, so when both are present the
     * id is ignored.
     */
    public static final String MATCH_TEMPLATE = "MATCH_TEMPLATE";

    /**
     * 需要从结构中过滤掉的可变时间成员编码
     */
    private static final Set<String> VARIABLE_MEMBER_NUMBERS = new HashSet<>(Arrays.asList(
            "CurrentPeriod", "LastPeriod", "LastPeriodX", "CurrentYear", "LastYear", "AllYear"));

    /**
     * 需要进行可变成员过滤的维度编码
     */
    private static final Set<String> VARIABLE_MEMBER_DIM_NUMBERS = new HashSet<>(Arrays.asList(
            DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber()));

    /**
     * The cap applies to each dimension's members list separately, not to the whole result.
     */
    private static final int DEFAULT_MAX_MEMBER_COUNT = 1000;

    /**
     * Returns an empty map when neither key is present or no template is found; otherwise returns
     * the ordered structure built by buildTemplateStructure.
     */
    public Map<String, Object> buildTemplateDataMap(Map<String, Object> params) {
        int memberLimit = DEFAULT_MAX_MEMBER_COUNT;
        if(params.containsKey("memberLimit")) {
            try {
                // String.valueOf turns a null value into the text "null", which fails to parse and
                // falls back to the default.
                memberLimit = Integer.parseInt(String.valueOf(params.get("memberLimit")));
            } catch(NumberFormatException e) {
                memberLimit = DEFAULT_MAX_MEMBER_COUNT;
            }
        }
        // Zero or negative limits also fall back, so "abc", "0" and "-5" all give 1000, while "50"
        // gives 50.
        if(memberLimit <= 0) {
            memberLimit = DEFAULT_MAX_MEMBER_COUNT;
        }
        if(params.containsKey(MATCH_TEMPLATE)) {
            String matchString = String.valueOf(params.get(MATCH_TEMPLATE));
            // At most 10 candidates come back, each holding id, name and number as strings.
            List<Map<String, Object>> matchedTemplates = this.matchTemplateList(matchString);
            if(CollectionUtils.isEmpty(matchedTemplates)) {
                return Collections.emptyMap();
            }
            Map<String, Object> firstTemplate = matchedTemplates.get(0);
            // Only the first match gets a full structure; its string id is turned into a long
            // here.
            Map<String, Object> resultMap = this.buildTemplateStructure(LongUtil.toLong(firstTemplate.get("id")), memberLimit);
            if(matchedTemplates.size() > 1) {
                // The remaining matches, up to nine, are attached as light id/name/number maps for
                // the caller to choose from.
                resultMap.put("otherTemplate", matchedTemplates.subList(1, matchedTemplates.size()));
            }
            return resultMap;
        } else if(params.containsKey(TEMPLATE_ID)) {
            long templateId = LongUtil.toLong(params.get(TEMPLATE_ID));
            return this.buildTemplateStructure(templateId, memberLimit);
        }
        return Collections.emptyMap();
    }

    /**
     * Key insertion order is the output order: template, model, dataset, then page, hide and
     * dataArea.
     */
    private Map<String, Object> buildTemplateStructure(long templateId, int memberLimit) {
        TemplateModel template = TemplateUtil.getTemplateModel(templateId);
        if(template == null) {
            return Collections.emptyMap();
        }

        long modelId = template.getModelId();
        // The technical number is used for every later member lookup, while the show number is
        // only reported.
        String modelNumber = MemberReader.findModelNumberById(modelId);
        String modelShowNumber = MemberReader.findModelSNumberById(modelId);

        // 模型名称
        DynamicObject modelObj = QueryServiceHelper.queryOne("bcm_model", "name", new QFilter[]{new QFilter("id", "=", modelId)});
        // Reported as an empty string when the model row is not found.
        String modelName = modelObj != null ? modelObj.getString("name") : "";

        Map<String, Object> resultMap = new LinkedHashMap<>(8);
        // 1. templateName
        resultMap.put("templateName", template.getName());
        // 2. templateNumber
        resultMap.put("templateNumber", template.getNumber());
        // 3. modelNumber
        resultMap.put("modelNumber", modelNumber);
        // 4. modelShowNumber
        resultMap.put("modelShowNumber", modelShowNumber);
        // 5. modelName
        resultMap.put("modelName", modelName);
        // 6. datasetNumber - 固定为 default
        resultMap.put("datasetNumber", "default");

        // 预加载维度名称映射（维度编码 -> 维度名称）
        DynamicObjectCollection dimensionCol = QueryServiceHelper.query("bcm_dimension", "number,name",
                new QFilter[]{new QFilter("model.id", "=", modelId)});
        // Used to name row and column dimensions, which the area builder knows only by number.
        Map<String, String> dimNumberToNameMap = new LinkedHashMap<>();
        for (DynamicObject dim : dimensionCol) {
            dimNumberToNameMap.put(dim.getString("number"), dim.getString("name"));
        }

        // 7. page 层（始终返回，含 dims）+ 默认选中成员
        List<Map<String, Object>> pageDimList = buildPageDimList(template, modelNumber, memberLimit);
        // The wrapper map is immutable, but the members lists inside are ArrayLists, which
        // filterVariableMembers later edits in place.
        resultMap.put("page", Collections.singletonMap("dims", pageDimList));

        // 8. hide 层（始终返回，含 dims）
        List<Map<String, Object>> viewDimList = buildViewDimList(template, memberLimit);
        resultMap.put("hide", Collections.singletonMap("dims", viewDimList));

        // 9. dataArea 数组（每个数组元素为一个对象，含 row/col/hideArea，每层均有 dims）
        List<Map<String, Object>> dataAreaList = buildDataAreaList(template, modelNumber, dimNumberToNameMap, memberLimit);
        resultMap.put("dataArea", dataAreaList);

        // 过滤可变成员(CurrentPeriod、LastPeriod、LastPeriodX、CurrentYear、LastYear、AllYear)
        filterVariableMembers(resultMap);

        return resultMap;
    }

    /**
     * 2.1 page 层：从 PageDimensionEntry 构建 dims 列表
     */
    private List<Map<String, Object>> buildPageDimList(TemplateModel template, String modelNumber, int memberLimit) {
        // Each page entry becomes a map with dimId, dimName, dimNumber and members, plus
        // defaultMemberNumber when there is a choice.
        List<Map<String, Object>> pageDimList = new ArrayList<>(8);
        List<PageDimensionEntry> pageEntries = template.getPageDimensionEntries();
        if(CollectionUtils.isEmpty(pageEntries)) {
            return pageDimList;
        }

        long modelId = template.getModelId();
        // 获取每个维度的默认选中成员（维度编码 -> 默认成员编码）
        Map<String, String> defaultMemberNumberMap = this.getDefaultMemberNumberMap(modelId, template);

        for (PageDimensionEntry entry : pageEntries) {
            Map<String, Object> dimMap = new LinkedHashMap<>(4);
            String dimNumber = entry.getDimension().getNumber();
            dimMap.put("dimId", entry.getDimension().getId());
            dimMap.put("dimName", entry.getDimension().getName());
            dimMap.put("dimNumber", dimNumber);

            List<Map<String, String>> memberList = new ArrayList<>();
            String memberEntityNumber = entry.getDimension().getMemberEntityNumber();

            // 单位维度特殊处理：通过组织分发获取选项
            if(DimTypesEnum.ENTITY.getNumber().equals(dimNumber)) {
                // For the entity dimension, the options are the organisations the template is
                // distributed to, not the members stored on the entry.
                Set<Long> orgIds = TemplateDistributionOrgUtil.getOrgIdsByTemplateDis(modelId, template.getId());
                for (Long orgId : orgIds) {
                    // The limit counts only members actually added, so orgs that fail to resolve
                    // do not use up slots.
                    if(memberList.size() >= memberLimit) {
                        break;
                    }
                    IDNumberTreeNode node = MemberReader.findMemberById(modelId, memberEntityNumber, orgId);
                    // NotFoundTreeNode is a sentinel compared by identity; orgs without a member
                    // in this model are skipped.
                    if(node != null && node != IDNumberTreeNode.NotFoundTreeNode) {
                        Map<String, String> memberMap = new LinkedHashMap<>(2);
                        memberMap.put("memberName", node.getName());
                        memberMap.put("memberNumber", node.getNumber());
                        memberList.add(memberMap);
                    }
                }
            } else {
                // 普通维度：通过成员范围匹配
                for (Member member : entry.getMembers()) {
                    // Each stored member is expanded by its range scope into matching items, and
                    // the callback runs once per matched item.
                    new MembRangeItem(memberEntityNumber, member.getId(), member.getNumber(), RangeEnum.getRangeByVal(member.getScope()), false, modelId)
                            .matchItems(c -> {
                                // Returning only ends this callback call; the expansion keeps
                                // running but nothing more is added once the cap is reached.
                                if(memberList.size() >= memberLimit) {
                                    return;
                                }
                                IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dimNumber, c.number);
                                Map<String, String> memberMap = new LinkedHashMap<>(2);
                                // When the number is not found in the cache, the number itself is
                                // shown as the name.
                                memberMap.put("memberName", node != null && node != IDNumberTreeNode.NotFoundTreeNode ? node.getName() : c.number);
                                memberMap.put("memberNumber", c.number);
                                memberList.add(memberMap);
                            });
                }
            }
            dimMap.put("members", memberList);
            // 仅多成员时返回默认选中成员；若默认成员不在候选列表中，仍传递 memberList 第一个作为 defaultMemberNumber
            if(!memberList.isEmpty() && memberList.size() > 1) {
                String defaultNumber = defaultMemberNumberMap.get(dimNumber);
                if(defaultNumber != null && memberList.stream().anyMatch(m -> defaultNumber.equals(m.get("memberNumber")))) {
                    dimMap.put("defaultMemberNumber", defaultNumber);
                } else {
                    dimMap.put("defaultMemberNumber", memberList.get(0).get("memberNumber"));
                }
            }
            pageDimList.add(dimMap);
        }
        return pageDimList;
    }

    /**
     * 获取模板各页维度的默认选中成员编码（维度编码 -> 默认成员编码）
     * 取报表数据选择方案中的第一个方案
     */
    private Map<String, String> getDefaultMemberNumberMap(long modelId, TemplateModel template) {
        // Maps dimension number to member number taken from the first scheme stored for this model
        // and template.
        Map<String, String> defaultMap = new LinkedHashMap<>();
        // Any failure is logged, and whatever was collected so far, usually nothing, is returned,
        // so page dims fall back to their first option.
        try {
            SchemeContext schemeContext = new SchemeContext(modelId, template.getId());
            ReportDataSelectScheme rdss = ReportDataSchemeUtil.getReportDataSelectScheme(schemeContext, "2");
            ReportDataSelectScheme.filterByTemplate(template, rdss);
            Map<String, List<AbstractScheme>> schemeMap = rdss.getRDataSelectSchemes();
            // Schemes are read under this fixed key; a null map or a missing key leaves the result
            // empty.
            List<AbstractScheme> schemes = schemeMap != null ? schemeMap.get("all0310") : null;
            if(schemes != null && !schemes.isEmpty()) {
                // The cast assumes the first scheme is a ReportDataScheme; any other subtype
                // throws here and ends in the catch below.
                ReportDataScheme firstScheme = (ReportDataScheme) schemes.get(0);
                Map<String, SimpleIDNumberTreeNode> details = firstScheme.getTreeNodeSchemeDetails();
                if(details != null) {
                    details.forEach((dimNumber, node) -> {
                        // Dimensions whose scheme node is null get no entry, so their default
                        // falls back to the first listed member.
                        if(node != null) {
                            defaultMap.put(dimNumber, node.getNumber());
                        }
                    });
                }
            }
        } catch(Exception e) {
            logger.error("getDefaultMemberNumberMap failed", e);
        }
        return defaultMap;
    }

    /**
     * 2.2 hide 层：从 ViewPointDimensionEntry 构建 dims 列表
     */
    private List<Map<String, Object>> buildViewDimList(TemplateModel template, int memberLimit) {
        // Each viewpoint entry yields one dimension with at most one member, the fixed member
        // stored on the entry.
        List<Map<String, Object>> viewDimList = new ArrayList<>(8);
        List<ViewPointDimensionEntry> viewEntries = template.getViewPointDimensionEntries();
        if(CollectionUtils.isEmpty(viewEntries)) {
            return viewDimList;
        }

        for (ViewPointDimensionEntry entry : viewEntries) {
            Map<String, Object> dimMap = new LinkedHashMap<>(4);
            dimMap.put("dimId", entry.getDimension().getId());
            dimMap.put("dimName", entry.getDimension().getName());
            dimMap.put("dimNumber", entry.getDimension().getNumber());

            List<Map<String, String>> memberList = new ArrayList<>();
            // A null member still lists the dimension, with an empty members list.
            Member member = entry.getMember();
            if(member != null && memberList.size() < memberLimit) {
                Map<String, String> memberMap = new LinkedHashMap<>(2);
                memberMap.put("memberName", member.getName());
                memberMap.put("memberNumber", member.getNumber());
                memberList.add(memberMap);
            }
            dimMap.put("members", memberList);
            viewDimList.add(dimMap);
        }
        return viewDimList;
    }

    /**
     * 2.3 dataArea 数组：从 AreaRangeEntry 构建，每个元素含 row/col/hideArea，每层均有 dims
     * 各区域成员通过 SpreadMemUtil.analysisMemberFromSheet 从 rptData 中解析
     */
    private List<Map<String, Object>> buildDataAreaList(TemplateModel template, String modelNumber,
                                                        Map<String, String> dimNumberToNameMap, int memberLimit) {
        // Returns one map per area range, with row and col dims filled from the parsed sheet and
        // an always-empty hideArea.
        List<AreaRangeEntry> areaEntries = template.getAreaRangeEntries();
        // AreaRangeEntry 为空时，fallback 到 rankDim 字段
        if(CollectionUtils.isEmpty(areaEntries)) {
            // With no area ranges, the template's rank dimensions form a single area instead.
            return this.buildDataAreaListFromRank(template, modelNumber, dimNumberToNameMap, memberLimit);
        }

        // 第一阶段：提取每个区域的行维/列维构成，同时收集全部维度编码（供 SpreadMemUtil 查询成员）
        List<List<String>> areaRowDimNumbers = new ArrayList<>(areaEntries.size());
        List<List<String>> areaColDimNumbers = new ArrayList<>(areaEntries.size());
        // Deduplicated across areas in first-seen order, so each dimension is requested from the
        // sheet analysis only once.
        Set<String> allDimNumbers = new LinkedHashSet<>();
        for (AreaRangeEntry areaEntry : areaEntries) {
            List<String> rowDimNums = new ArrayList<>(areaEntry.getRowDimEntries().size());
            for (RowDimensionEntry rowEntry : areaEntry.getRowDimEntries()) {
                String dimNumber = rowEntry.getDimension().getNumber();
                rowDimNums.add(dimNumber);
                allDimNumbers.add(dimNumber);
            }
            areaRowDimNumbers.add(rowDimNums);

            List<String> colDimNums = new ArrayList<>(areaEntry.getColDimEntries().size());
            for (ColDimensionEntry colEntry : areaEntry.getColDimEntries()) {
                String dimNumber = colEntry.getDimension().getNumber();
                colDimNums.add(dimNumber);
                allDimNumbers.add(dimNumber);
            }
            areaColDimNumbers.add(colDimNums);
        }

        // 第二阶段：通过 SpreadMemUtil.analysisMemberFromSheet 从 rptData 中解析每个区域下各维度的成员
        List<Map<String, Set<String>>> areaMemberMaps = Collections.emptyList();
        // The report data JSON is preferred; the plain data field is used only when it is blank.
        String rptData = template.getRptData();
        if(StringUtils.isBlank(rptData)) {
            rptData = template.getData();
        }
        // If both are blank, areaMemberMaps stays empty and every row and col dimension is emitted
        // with no members.
        if(StringUtils.isNotBlank(rptData)) {
            try {
                SpreadManager sm = JsonSerializerUtil.toSpreadManager(rptData);
                if(sm.getAreaManager() != null) {
                    String[] selectDim = allDimNumbers.toArray(new String[0]);
                    // The result is read by list index, one map per area, keyed by dimension
                    // number.
                    areaMemberMaps = SpreadMemUtil.analysisMemberFromSheet(false, sm, template, selectDim);
                }
            } catch(Exception e) {
                // A parse or analysis failure is logged and the areas are still emitted, with
                // empty members.
                logger.error("SpreadMemUtil analysisMemberFromSheet failed", e);
            }
        }

        // 第三阶段：为每个区域构建 JSON 对象，row/col 成员来自 SpreadMemUtil 解析
        // areaMemberMaps 按下标与各区域对齐
        // 若某区域未解析到成员，则该区域 dims.members 保持空列表，不回退到全量成员
        List<Map<String, Object>> dataAreaList = new ArrayList<>(areaRowDimNumbers.size());
        for (int i = 0; i < areaRowDimNumbers.size(); i++) {
            // Guards against fewer result maps than areas: with 3 areas and 2 maps, the third area
            // gets an empty map.
            Map<String, Set<String>> areaMemberMap = i < areaMemberMaps.size()
                    ? areaMemberMaps.get(i) : Collections.emptyMap();
            Map<String, Object> dataAreaObject = new LinkedHashMap<>(4);

            // 行层
            List<Map<String, Object>> rowDimList = new ArrayList<>(areaRowDimNumbers.get(i).size());
            for (String dimNumber : areaRowDimNumbers.get(i)) {
                // A dimension missing from the model's dimension table is named by its number.
                rowDimList.add(buildDimObject(dimNumber,
                        dimNumberToNameMap.getOrDefault(dimNumber, dimNumber),
                        modelNumber,
                        areaMemberMap.getOrDefault(dimNumber, Collections.emptySet()),
                        memberLimit));
            }
            dataAreaObject.put("row", Collections.singletonMap("dims", rowDimList));

            // 列层（成员来源同行层）
            List<Map<String, Object>> colDimList = new ArrayList<>(areaColDimNumbers.get(i).size());
            for (String dimNumber : areaColDimNumbers.get(i)) {
                colDimList.add(buildDimObject(dimNumber,
                        dimNumberToNameMap.getOrDefault(dimNumber, dimNumber),
                        modelNumber,
                        areaMemberMap.getOrDefault(dimNumber, Collections.emptySet()),
                        memberLimit));
            }
            dataAreaObject.put("col", Collections.singletonMap("dims", colDimList));

            // 隐藏区域层（始终返回，dims 为空）
            dataAreaObject.put("hideArea", Collections.singletonMap("dims", Collections.emptyList()));

            // Areas are appended in the same order as the template's area ranges.
            dataAreaList.add(dataAreaObject);
        }
        return dataAreaList;
    }

    /**
     * rankDim 字段 fallback：放在第一个数据区域的 row 层
     */
    private List<Map<String, Object>> buildDataAreaListFromRank(TemplateModel template, String modelNumber,
                                                                 Map<String, String> dimNumberToNameMap, int memberLimit) {
        // Produces at most one area: rank dimensions go into its row layer, and col and hideArea
        // stay empty.
        List<Map<String, Object>> dataAreaList = new ArrayList<>();
        List<DynamicObject> rankDims = template.getRankDim();
        if(CollectionUtils.isEmpty(rankDims)) {
            return dataAreaList;
        }
        Map<String, Object> dataAreaObject = new LinkedHashMap<>(4);
        List<Map<String, Object>> rowDimList = new ArrayList<>(8);
        for (DynamicObject dimObj : rankDims) {
            String dimNumber = dimObj.getString("number");
            // The model's dimension table name wins over the name stored on the rank record.
            String dimName = dimNumberToNameMap.getOrDefault(dimNumber, dimObj.getString("name"));
            // Uses the overload that lists every member of the dimension, up to the limit, since
            // no sheet analysis is done here.
            rowDimList.add(this.buildDimObject(dimNumber, dimName, modelNumber, memberLimit));
        }
        dataAreaObject.put("row", Collections.singletonMap("dims", rowDimList));
        dataAreaObject.put("col", Collections.singletonMap("dims", Collections.emptyList()));
        dataAreaObject.put("hideArea", Collections.singletonMap("dims", Collections.emptyList()));
        dataAreaList.add(dataAreaObject);
        return dataAreaList;
    }

    /**
     * 构建单个维度对象（用于行层/列层维度，由 SpreadMemUtil 解析的成员构建）
     */
    private Map<String, Object> buildDimObject(String dimNumber, String dimName, String modelNumber,
                                               Set<String> expandedNumbers, int memberLimit) {
        // Members follow the iteration order of the given set, up to memberLimit, with names
        // looked up in the member cache.
        Map<String, Object> dimMap = new LinkedHashMap<>(4);
        // The model id is looked up again from its number on every call to find the dimension id.
        dimMap.put("dimId", MemberReader.getDimensionIdByNum(MemberReader.findModelIdByNum(modelNumber), dimNumber));
        dimMap.put("dimName", dimName);
        dimMap.put("dimNumber", dimNumber);
        List<Map<String, String>> memberList = new ArrayList<>();
        for (String number : expandedNumbers) {
            if(memberList.size() >= memberLimit) {
                break;
            }
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dimNumber, number);
            // An unknown number keeps the number as its display name.
            String memberName = (node != null && node != IDNumberTreeNode.NotFoundTreeNode) ? node.getName() : number;
            Map<String, String> memberMap = new LinkedHashMap<>(2);
            memberMap.put("memberName", memberName);
            memberMap.put("memberNumber", number);
            memberList.add(memberMap);
        }
        dimMap.put("members", memberList);
        return dimMap;
    }

    /**
     * 重载：基于指定维度的全量成员构建维度对象
     */
    private Map<String, Object> buildDimObject(String dimNumber, String dimName, String modelNumber, int memberLimit) {
        // Takes members from the full node collection of the dimension rather than from a given
        // set.
        Map<String, Object> dimMap = new LinkedHashMap<>(4);
        dimMap.put("dimId", MemberReader.getDimensionIdByNum(MemberReader.findModelIdByNum(modelNumber), dimNumber));
        dimMap.put("dimName", dimName);
        dimMap.put("dimNumber", dimNumber);
        // 全量成员（跳过 level 为 0 的节点）
        Collection<IDNumberTreeNode> nodes = MemberReader.getAllNodeByDimNum(dimNumber, modelNumber);
        List<Map<String, String>> memberList = new ArrayList<>(8);
        for (IDNumberTreeNode node : nodes) {
            if(node.getLevel() == 0) {
                continue;
            }
            // The limit check comes after the level check, so skipped level-0 nodes never count
            // toward the cap.
            if(memberList.size() >= memberLimit) {
                break;
            }
            Map<String, String> memberMap = new LinkedHashMap<>(2);
            memberMap.put("memberName", node.getName());
            memberMap.put("memberNumber", node.getNumber());
            memberList.add(memberMap);
        }
        dimMap.put("members", memberList);
        return dimMap;
    }

    /**
     * 过滤 resultMap 中所有维度 members 列表里的可变成员
     */
    @SuppressWarnings("unchecked")
    private void filterVariableMembers(Map<String, Object> resultMap) {
        // page 层
        this.filterDimsVariableMembers(resultMap.get("page"));
        // hide 层
        this.filterDimsVariableMembers(resultMap.get("hide"));
        // dataArea 数组
        Object dataAreaObj = resultMap.get("dataArea");
        // The instanceof checks let missing or differently shaped layers pass without error.
        if(dataAreaObj instanceof List) {
            for (Object areaObj : (List<?>) dataAreaObj) {
                if(areaObj instanceof Map) {
                    // Each area's row, col and hideArea layers are filtered with the same rule as
                    // page and hide.
                    Map<String, Object> area = (Map<String, Object>) areaObj;
                    this.filterDimsVariableMembers(area.get("row"));
                    this.filterDimsVariableMembers(area.get("col"));
                    this.filterDimsVariableMembers(area.get("hideArea"));
                }
            }
        }
    }

    /**
     * 过滤单个层级 map 下所有 dims 的可变成员
     */
    @SuppressWarnings("unchecked")
    private void filterDimsVariableMembers(Object layerObj) {
        // Non-map layers and layers without a dims list are left untouched.
        if(!(layerObj instanceof Map)) {
            return;
        }
        Map<String, Object> layer = (Map<String, Object>) layerObj;
        Object dimsObj = layer.get("dims");
        if(!(dimsObj instanceof List)) {
            return;
        }
        for (Object dimObj : (List<?>) dimsObj) {
            if(!(dimObj instanceof Map)) {
                continue;
            }
            Map<String, Object> dim = (Map<String, Object>) dimObj;
            String dimNumber = (String) dim.get("dimNumber");
            // Only year and period dimensions are filtered; a member numbered CurrentYear in any
            // other dimension is kept.
            if(dimNumber == null || !VARIABLE_MEMBER_DIM_NUMBERS.contains(dimNumber)) {
                continue;
            }
            Object membersObj = dim.get("members");
            if(membersObj instanceof List) {
                ((List<Map<String, String>>) membersObj).removeIf(m -> VARIABLE_MEMBER_NUMBERS.contains(m.get("memberNumber")));
            }
        }
    }

    /**
     * Returns at most 10 enabled templates whose name contains the text, restricted to the user's
     * permitted models when such a list exists.
     */
    public List<Map<String, Object>> matchTemplateList(String matchString) {
        // A blank search text returns an empty list without querying.
        if(StringUtils.isBlank(matchString)) {
            return Collections.emptyList();
        }
        int maxSize = 10;
        // An empty or null set means no model restriction is applied, so every model's templates
        // are searched.
        Set<Long> adminModelIds = MemberPermHelper.getLimitedModelListByUser();
        QFilter nameFilter = new QFilter("name", "like", "%" + matchString + "%");
        QFilter statusFilter = new QFilter("status", "=", "1");
        if(CollectionUtils.isNotEmpty(adminModelIds)) {
            QFilter modelFilter = new QFilter("model", "in", adminModelIds);
            DynamicObjectCollection templateCol = QueryServiceHelper.query("bcm_templateentity", "id,name,number,model",
                    new QFilter[]{nameFilter, statusFilter, modelFilter}, "", maxSize);
            return convertTemplateList(templateCol);
        }
        DynamicObjectCollection templateCol = QueryServiceHelper.query("bcm_templateentity", "id,name,number,model",
                new QFilter[]{nameFilter, statusFilter}, "", maxSize);
        return convertTemplateList(templateCol);
    }

    /**
     * Null or empty input gives an empty list; ids are returned as strings.
     */
    private List<Map<String, Object>> convertTemplateList(DynamicObjectCollection templateCol) {
        if(templateCol == null || templateCol.isEmpty()) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> resultList = new ArrayList<>(templateCol.size());
        for (DynamicObject template : templateCol) {
            Map<String, Object> map = new LinkedHashMap<>(4);
            map.put("id", template.getString("id"));
            map.put("name", template.getString("name"));
            map.put("number", template.getString("number"));
            resultList.add(map);
        }
        return resultList;
    }

    /**
     * 根据模型获取该模型下全部状态为"启用"的模板列表（bcm_templateentity）
     * 按 modelId → modelNumber → modelShowNumber 的优先级解析入参中的模型；
     * 若入参未指定模型或指定模型查不到，则 fallback 到用户最近一次使用的模型（bcm_userselect）
     *
     * @param params 入参，可包含 modelId / modelNumber / modelShowNumber / userId（可选，默认取当前请求上下文用户）
     * @return Map 含 modelNumber、modelName、templates(List&lt;Map&gt;: id/number/name/description)；
     *         未查到任何模型时返回空 Map
     */
    public Map<String, Object> queryTemplates(Map<String, Object> params) {
        // Zero serves as the marker that no model has been resolved yet.
        long modelId = 0;
        String modelNumber = null;
        String modelName = null;

        // 优先尝试使用入参中的模型标识
        DynamicObject modelObj = this.resolveModelFromParams(params);
        if(modelObj != null) {
            // A resolved model row sets all three values; a null row leaves modelId at zero and
            // triggers the fallback.
            modelId = modelObj.getLong("id");
            modelNumber = modelObj.getString("number");
            modelName = modelObj.getString("name");
        }

        // 入参未指定模型或指定模型无对应配置，fallback 到用户最近一次使用的已审核模型
        if(modelId == 0) {
            Object userIdObj = params.get("userId");
            // An absent or zero userId falls back to the current request user.
            long userId = (userIdObj != null && LongUtil.toLong(userIdObj) != 0)
                    ? LongUtil.toLong(userIdObj) : RequestContext.get().getCurrUserId();
            QFilter modifierFilter = new QFilter("modifier", "=", userId);
            // Only dated records are read, newest first, and just one row is taken as the user's
            // last used model.
            QFilter modifyDateFilter = new QFilter("modifydate", "is not null", null);
            // The fallback considers only models in audited status; the parameter path above
            // applies no status check.
            QFilter modelStatusFilter = new QFilter("model.status", "=", ModelStatusEnum.AUDIT.getValue());
            DynamicObjectCollection userSelectRecords = QueryServiceHelper.query("bcm_userselect",
                    "model.id,model.number,model.name",
                    new QFilter[]{modifierFilter, modifyDateFilter, modelStatusFilter},
                    "modifydate desc", 1);
            if(userSelectRecords == null || userSelectRecords.isEmpty()) {
                // No usable record means no model, so an empty map is returned.
                return Collections.emptyMap();
            }
            DynamicObject latestRecord = userSelectRecords.get(0);
            modelId = latestRecord.getLong("model.id");
            modelNumber = latestRecord.getString("model.number");
            modelName = latestRecord.getString("model.name");
        }

        Map<String, Object> resultMap = new LinkedHashMap<>(4);
        resultMap.put("modelNumber", modelNumber);
        resultMap.put("modelName", modelName);
        // 查询该模型下所有状态为「启用」（status=1）的模板
        QFilter modelFilter = new QFilter("model", "=", modelId);
        QFilter statusFilter = new QFilter("status", "=", "1");
        // All enabled templates of the model are returned, with no row limit and no sort order.
        DynamicObjectCollection templateCol = QueryServiceHelper.query("bcm_templateentity",
                "id,number,name,description", new QFilter[]{modelFilter, statusFilter});
        List<Map<String, Object>> templateList = new ArrayList<>();
        if(templateCol != null) {
            for (DynamicObject tpl : templateCol) {
                Map<String, Object> tplMap = new LinkedHashMap<>(4);
                tplMap.put("id", tpl.getString("id"));
                tplMap.put("number", tpl.getString("number"));
                tplMap.put("name", tpl.getString("name"));
                tplMap.put("description", tpl.getString("description"));
                templateList.add(tplMap);
            }
        }
        // An empty list is still returned when the model has no enabled template.
        resultMap.put("templates", templateList);
        return resultMap;
    }

    /**
     * 从入参中按优先级（modelId → modelNumber → modelShowNumber）解析模型，命中任一即返回
     */
    private DynamicObject resolveModelFromParams(Map<String, Object> params) {
        // Only the first key that is present and non-empty is tried. For example, a modelId of 99
        // with no row returns null even if modelNumber is also given.
        if(params == null) {
            return null;
        }
        Object modelIdObj = params.get("modelId");
        // A modelId of zero counts as absent and moves on to modelNumber.
        if(modelIdObj != null && LongUtil.toLong(modelIdObj) != 0) {
            long id = LongUtil.toLong(modelIdObj);
            return QueryServiceHelper.queryOne("bcm_model", "id,number,name",
                    new QFilter[]{new QFilter("id", "=", id)});
        }
        Object modelNumberObj = params.get("modelNumber");
        // The value is stringified, so non-string numbers are matched by their text form.
        if(modelNumberObj != null && StringUtils.isNotBlank(String.valueOf(modelNumberObj))) {
            return QueryServiceHelper.queryOne("bcm_model", "id,number,name",
                    new QFilter[]{new QFilter("number", "=", String.valueOf(modelNumberObj))});
        }
        Object modelShowNumberObj = params.get("modelShowNumber");
        if(modelShowNumberObj != null && StringUtils.isNotBlank(String.valueOf(modelShowNumberObj))) {
            return QueryServiceHelper.queryOne("bcm_model", "id,number,name",
                    new QFilter[]{new QFilter("shownumber", "=", String.valueOf(modelShowNumberObj))});
        }
        return null;
    }

    /**
     * 判断入参成员列表在目标模板中是否已存在对应的成员编码
     * 通过 SpreadMemUtil.analysisMemberFromSheet 从模板 rptData 中解析出各维度的成员编码集合（多区域取并集），
     * 再与入参逐条比对存在性；单位维度在页面维中时使用 TemplateDistributionOrgUtil 分发的组织成员
     *
     * @param params 入参，必含 TEMPLATE_ID，
     *                     dimMembers: Map&lt;String, List&lt;String&gt;&gt;（维度编码 -> 成员编码列表）
     * @return Map&lt;String, List&lt;String&gt;&gt;：维度编码 -> 存在于模板中的成员编码列表（按入参顺序）。
     *         模板中无该维度成员时值为空列表；入参无效时返回空 Map。
     */
    @SuppressWarnings("unchecked")
    public Map<String, List<String>> isMemsInTemplate(Map<String, Object> params) {
        // Requires a nonzero template id and a non-empty dimMembers map; anything else gives an
        // empty map.
        Object templateIdObj = params.get(TEMPLATE_ID);
        if(templateIdObj == null) {
            return Collections.emptyMap();
        }
        long templateId = LongUtil.toLong(templateIdObj);
        if(templateId == 0) {
            return Collections.emptyMap();
        }
        Object dimMembersObj = params.get("dimMembers");
        if(!(dimMembersObj instanceof Map)) {
            return Collections.emptyMap();
        }
        Map<String, ?> rawDimMembers = (Map<String, ?>) dimMembersObj;
        if(rawDimMembers.isEmpty()) {
            return Collections.emptyMap();
        }

        // 规范化入参，跳过非 List/无效成员
        Map<String, List<String>> inputDimMembers = new LinkedHashMap<>(rawDimMembers.size());
        for (Map.Entry<String, ?> entry : rawDimMembers.entrySet()) {
            Object value = entry.getValue();
            // Entries whose value is not a list are dropped, so that dimension is absent from the
            // result rather than mapped to an empty list.
            if(!(value instanceof List)) {
                continue;
            }
            List<?> rawList = (List<?>) value;
            List<String> memberNumbers = new ArrayList<>(rawList.size());
            for (Object item : rawList) {
                if(item != null) {
                    // Null items are skipped and others are stringified, so 1001 becomes "1001".
                    memberNumbers.add(String.valueOf(item));
                }
            }
            inputDimMembers.put(entry.getKey(), memberNumbers);
        }
        // If every entry was dropped, there is nothing to check.
        if(inputDimMembers.isEmpty()) {
            return Collections.emptyMap();
        }

        TemplateModel template = TemplateUtil.getTemplateModel(templateId);
        if(template == null) {
            return Collections.emptyMap();
        }

        // 从 SpreadManager + SpreadMemUtil 中抽取模板成员
        Map<String, Set<String>> templateDimMembers = this.resolveTemplateDimMembers(template, inputDimMembers.keySet());
        if(templateDimMembers.isEmpty()) {
            // When nothing could be parsed from the template, every requested dimension still
            // appears, mapped to an empty list.
            Map<String, List<String>> emptyResult = new LinkedHashMap<>(inputDimMembers.size());
            inputDimMembers.keySet().forEach(k -> emptyResult.put(k, Collections.emptyList()));
            return emptyResult;
        }

        // 按入参维度顺序比对，命中则加入结果；未命中或无有效成员则为空列表
        Map<String, List<String>> result = new LinkedHashMap<>(inputDimMembers.size());
        for (Map.Entry<String, List<String>> entry : inputDimMembers.entrySet()) {
            String dimNumber = entry.getKey();
            List<String> inputMembers = entry.getValue();
            Set<String> templateMembers = templateDimMembers.get(dimNumber);
            // A dimension the template has no members for maps to an empty list.
            if(templateMembers == null || templateMembers.isEmpty()) {
                result.put(dimNumber, Collections.emptyList());
                continue;
            }
            List<String> existingMembers = new ArrayList<>(inputMembers.size());
            for (String memberNumber : inputMembers) {
                // Input order and duplicates are kept: input [A,A,X] with template {A} gives
                // [A,A].
                if(templateMembers.contains(memberNumber)) {
                    existingMembers.add(memberNumber);
                }
            }
            result.put(dimNumber, existingMembers);
        }
        return result;
    }

    /**
     * 从模板 rptData 中解析各维度的成员编码集合（Map 的 key 为维度编码、value 为成员编码集合）。
     * 通过 JsonSerializerUtil.toSpreadManager 将 rptData 转为 SpreadManager，
     * 再由 SpreadMemUtil.analysisMemberFromSheet 解析各区域得到各维度成员，多区域结果并集合并。
     * 若入参中含单位维度且模板页面维中存在该维度，则以模板分发的组织成员（TemplateDistributionOrgUtil）替换。
     */
    private Map<String, Set<String>> resolveTemplateDimMembers(TemplateModel template, Collection<String> dimNumbers) {
        // Returns an empty map when there is no sheet data, parsing fails, there is no area
        // manager, or the analysis throws.
        String rptData = template.getRptData();
        if(StringUtils.isBlank(rptData)) {
            rptData = template.getData();
        }
        if(StringUtils.isBlank(rptData)) {
            return Collections.emptyMap();
        }
        SpreadManager sm;
        try {
            sm = JsonSerializerUtil.toSpreadManager(rptData);
        } catch (Exception e) {
            logger.error("JsonSerializerUtil.toSpreadManager failed", e);
            return Collections.emptyMap();
        }
        if(sm.getAreaManager() == null) {
            return Collections.emptyMap();
        }

        // Only the requested dimensions are passed to the sheet analysis.
        String[] selectDim = dimNumbers.toArray(new String[0]);
        List<Map<String, Set<String>>> areaMemberMaps;
        try {
            areaMemberMaps = SpreadMemUtil.analysisMemberFromSheet(false, sm, template, selectDim);
        } catch (Exception e) {
            logger.error("SpreadMemUtil.analysisMemberFromSheet failed", e);
            return Collections.emptyMap();
        }

        // 多区域结果并集合并
        Map<String, Set<String>> allDimMembers = new LinkedHashMap<>();
        for (Map<String, Set<String>> areaMap : areaMemberMaps) {
            for (Map.Entry<String, Set<String>> entry : areaMap.entrySet()) {
                // On a clash, the first area's set is kept and extended with the later one: {A,B}
                // and {B,C} give {A,B,C}.
                allDimMembers.merge(entry.getKey(), entry.getValue(), (existing, newSet) -> {
                    existing.addAll(newSet);
                    return existing;
                });
            }
        }

        // 单位维度在页面维中时，使用模板分发的组织成员
        String entityDimNumber = DimTypesEnum.ENTITY.getNumber();
        // The entity override applies only when the entity dimension is requested and the template
        // has it as a page dimension.
        if(dimNumbers.contains(entityDimNumber)) {
            List<PageDimensionEntry> pageEntries = template.getPageDimensionEntries();
            if(CollectionUtils.isNotEmpty(pageEntries)) {
                boolean entityInPageDim = pageEntries.stream().anyMatch(entry ->
                        entityDimNumber.equals(entry.getDimension().getNumber()));
                if(entityInPageDim) {
                    long modelId = template.getModelId();
                    Set<Long> orgIds = TemplateDistributionOrgUtil.getOrgIdsByTemplateDis(modelId, template.getId());
                    if(CollectionUtils.isNotEmpty(orgIds)) {
                        Set<String> orgMemberNumbers = new HashSet<>(orgIds.size());
                        for (Long orgId : orgIds) {
                            // The entity member tree is named directly here, while
                            // buildPageDimList uses the dimension's own member entity number.
                            IDNumberTreeNode node = MemberReader.findMemberById(modelId, "bcm_entitymembertree", orgId);
                            if(node != null && node != IDNumberTreeNode.NotFoundTreeNode) {
                                orgMemberNumbers.add(node.getNumber());
                            }
                        }
                        // If no distributed org resolves to a member, the entity members parsed
                        // from the sheet are kept.
                        if(!orgMemberNumbers.isEmpty()) {
                            allDimMembers.put(entityDimNumber, orgMemberNumbers);
                        }
                    }
                }
            }
        }

        // Dimensions that never appeared in any area, and were not replaced, are absent from the
        // map.
        return allDimMembers;
    }
}
