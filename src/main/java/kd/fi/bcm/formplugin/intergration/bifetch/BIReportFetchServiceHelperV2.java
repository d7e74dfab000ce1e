/*
 * Pulls OLAP money amounts for a set of report templates and returns them as flat rows with a
 * header of dimension numbers. execute builds a member filter from the context and loads the
 * versioned fixed and dynamic templates. It refreshes each template's spread against the context
 * members and hands the spread to analysisReport. analysisReport queries once per base point of
 * each area without extend info, using that area's row, column and page members. It then queries
 * once more for the fixed data cells, where queryData uses hitArea to drop rows that match no cell
 * of the first sheet. Every query appends to one shared list whose rows hold the template number,
 * one value per data dimension, then the amount.
 */
package kd.fi.bcm.formplugin.intergration.bifetch;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.olap.PeriodRelaMembSupplier;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.TemplateUtils;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.intergration.bifetch.ctx.IBIFetchContext;
import kd.fi.bcm.formplugin.report.util.ReportDataUtil;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.Tuple;

public class BIReportFetchServiceHelperV2 {

    /**
     * Dimensions taken out of the model's dimension list before it becomes the select-dimension
     * list that analysisReport uses for slicing. Unlike NOTNEEDDIMS4DATA it also holds Process, so
     * template lines and page entries on Process are skipped when slices are built.
     */
    private final static Set<String> NOTNEEDDIMS4TMPL = new HashSet<String>() {      {
                add(SysDimensionEnum.Entity.getNumber());
                add(SysDimensionEnum.Scenario.getNumber());
                add(SysDimensionEnum.Year.getNumber());
                add(SysDimensionEnum.Period.getNumber());
                add(SysDimensionEnum.Process.getNumber());
                add(SysDimensionEnum.Currency.getNumber());
            }
    };

    /**
     * Dimensions left out of the returned data columns. Year and Period are appended again at the
     * end in execute, so only Entity, Scenario and Currency are missing from the output; Process
     * stays a column.
     */
    private final static Set<String> NOTNEEDDIMS4DATA = new HashSet<String>() {      {
                add(SysDimensionEnum.Entity.getNumber());
                add(SysDimensionEnum.Scenario.getNumber());
                add(SysDimensionEnum.Year.getNumber());
                add(SysDimensionEnum.Period.getNumber());
                add(SysDimensionEnum.Currency.getNumber());
            }
    };

    /**
     * Fetches the OLAP data covered by the templates selected in the context.
     *
     * @param ctx fetch context
     * @return the result dimensions ("dimension") and the data rows ("data")
     */
    public static Map<String, Object> execute(IBIFetchContext ctx) {

        // Shared accumulator: each queryData call appends its rows here, template after template.
        List<List<String>> olapresult = new ArrayList<>(10);

        List<String> dimensions = DimensionServiceHelper.getDimensionNumListByModel(ctx.getModel().p1);

        //need query data dims
        List<String> need4DataDims = dimensions.stream().filter(d -> !NOTNEEDDIMS4DATA.contains(d)).collect(Collectors.toList());

        // filter from the context: entity, scenario, year, period, currency, processes and user scope
        Map<String, Set<String>> datafilter = setDataFilterInCtx(ctx);

        // templates valid for the context's year and period
        List<TemplateModel> tmplModels = getTmplModels(ctx);

        // filter dims: need filter in model setting
        dimensions.removeAll(NOTNEEDDIMS4TMPL);
        //filter userassigned dims
        dimensions.removeAll(ctx.getScope().keySet());

        // Year and Period go last so their columns follow the other data dimensions; "tmplNum" is
        // prepended only after all queries, which is why queryData indexes columns from 1.
        need4DataDims.add(SysDimensionEnum.Year.getNumber());
        need4DataDims.add(SysDimensionEnum.Period.getNumber());


        tmplModels.forEach(tmpl -> {

            SpreadManager tsm = JsonSerializerUtil.toSpreadManager(tmpl.getRptData());
            // apply the context members as spread filter and refresh the template
            try {
                Map<String, String> dimMap = new HashMap<>(16);
                for (Map.Entry<String, Set<String>> entry : datafilter.entrySet()) {
                    // A spread filter takes one member per dimension, so the first of each set is
                    // used. With an empty set, such as an empty process list, get() throws and the
                    // catch falls back to the unrefreshed template.
                    dimMap.put(entry.getKey(), entry.getValue().stream().findFirst().get());
                }
                // Year and Period are forced back to the context members even if a scope entry
                // replaced them in datafilter.
                dimMap.put(SysDimensionEnum.Year.getNumber(), ctx.getYear().p2);
                dimMap.put(SysDimensionEnum.Period.getNumber(), ctx.getPeriod().p2);

                ReportDataUtil.setSpreadFilter(tsm, tmpl, dimMap);
                PeriodRelaMembSupplier periodReal = new PeriodRelaMembSupplier(
                        ctx.getModel().p2,
                        ctx.getYear().p2,
                        ctx.getPeriod().p2,
                        ctx.getScene().p2);

                ReportDataRefleshService refleshService = new ReportDataRefleshService();
                // The refresh runs against the context organisation and the period relation
                // supplier; the refreshed tsm is what analysisReport reads.
                refleshService.reflesh(tsm, ctx.getModel().p2, new OrgRelaMembSupplier(ctx.getOrg().p1, ctx.getOrg().p2, ctx.getModel().p1), periodReal);

            } catch (Exception ex) {
                // continue use the origin tmpl
                tsm = JsonSerializerUtil.toSpreadManager(tmpl.getRptData());
            }


            // Any failure while filtering or refreshing leaves tsm rebuilt from the stored report
            // data, so analysis still runs on the template as saved.
            analysisReport(ctx, olapresult, datafilter, need4DataDims, tsm, tmpl, dimensions);
        });

        Map<String, Object> data = new HashMap<>(4);
        // The header gains "tmplNum" at index 0 to line up with row column 0. Each row still ends
        // with one more value, the money amount, that the header does not name.
        need4DataDims.add(0, "tmplNum");
        data.put("dimension", need4DataDims);
        data.put("data", olapresult);
        return data;
    }


    /**
     * Builds a map from dimension number to allowed member numbers. The five system dimensions get
     * the single member number from the context, and Process gets the whole process list. Each
     * scope entry is added last, so a scope key equal to a system dimension replaces that entry.
     * Scope values are cast to List, so any other value type fails here.
     */
    private static Map<String, Set<String>> setDataFilterInCtx(IBIFetchContext ctx) {
        Map<String, Set<String>> datafilter = new HashMap<>(16);
        datafilter.put(SysDimensionEnum.Entity.getNumber(), new HashSet<String>() {{
            add(ctx.getOrg().p2);
        }});
        datafilter.put(SysDimensionEnum.Scenario.getNumber(), new HashSet<String>() {{
            add(ctx.getScene().p2);
        }});
        datafilter.put(SysDimensionEnum.Year.getNumber(), new HashSet<String>() {{
            add(ctx.getYear().p2);
        }});
        datafilter.put(SysDimensionEnum.Period.getNumber(), new HashSet<String>() {{
            add(ctx.getPeriod().p2);
        }});
        datafilter.put(SysDimensionEnum.Currency.getNumber(), new HashSet<String>() {{
            add(ctx.getCurrency().p2);
        }});
        datafilter.put(SysDimensionEnum.Process.getNumber(),new HashSet<>(ctx.getProcessList()));
        if (ctx.getScope().size() > 0) {
            ctx.getScope().forEach((k, v) -> datafilter.put(k, new HashSet<>((List<String>) v)));
        }
        return datafilter;
    }

    /**
     * Queries the ids of the listed templates of the model, limited to the fixed and dynamic
     * types. TemplateUtils then maps each id to the version valid for the context year and period,
     * and the model is loaded for each mapped id. No match gives an empty list, and execute then
     * returns only the header.
     */
    private static List<TemplateModel> getTmplModels(IBIFetchContext ctx) {
        QFBuilder filters = new QFBuilder("model", "=", ctx.getModel().p1);
        filters.add("number", "in", ctx.getTmplList());
        filters.add("templatetype", "in", new String[]{String.valueOf(TemplateTypeEnum.FIX.getType()), String.valueOf(TemplateTypeEnum.DYNA.getType())});
        DynamicObjectCollection tmpls = QueryServiceHelper.query("bcm_templateentity", "id", filters.toArray());
        Set<Long> tmplIds = tmpls.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
        Map<Long, Long> rightTmplIds = TemplateUtils.getRightTplIdByVersioned(ctx.getModel().p1, ctx.getYear().p1, ctx.getPeriod().p1, tmplIds);
        List<TemplateModel> models = new ArrayList<>(10);
        rightTmplIds.values().forEach(e -> models.add(TemplateServiceHelper.getTemplateModelById(e)));
        return models;
    }

    /**
     * Runs one OLAP query for the money measure, selecting need4DataDims and filtering by every
     * entry of datafilter. Each record becomes a row of the template number, the dimension values
     * in need4DataDims order, then the amount. An empty filter map returns no rows without
     * querying.
     */
    private static List<List<String>> queryOlap(IBIFetchContext ctx, Map<String, Set<String>> datafilter, List<String> need4DataDims, String tmplNum) {
        List<List<String>> result = new ArrayList<>(10);
        if (datafilter.size() == 0) {
            return result;
        }
        SQLBuilder sql = new SQLBuilder(ctx.getModel().p2);
        sql.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        sql.addSelectField(need4DataDims.toArray(new String[]{}));
        datafilter.forEach((k, v) -> {
            sql.addFilter(k, v.toArray(new String[]{}));
        });
        MDResultSet resultset = OlapServiceHelper.queryData(sql);
        while (resultset.next()) {
            List<String> row = new ArrayList<>(10);
            row.add(tmplNum);
            need4DataDims.forEach(e -> {
                row.add(resultset.getString(e));
            });
            row.add(resultset.getString(FacTabFieldDefEnum.FIELD_MONEY.getField()));
            result.add(row);
        }
        return result;
    }

    /**
     * Two passes over one template. First, for every base point of each area without extend info,
     * it builds the slice from the area's rows, columns and page dimensions, overlays the
     * inner-line member ranges, and keeps every row of that slice. Second, it collects the members
     * of the data cells on the first sheet and, if they agree with the context filter, queries
     * once more and keeps only rows that land on a cell.
     */
    private static void analysisReport(IBIFetchContext ctx, List<List<String>> olapresult, Map<String, Set<String>> datafilter,
                                       List<String> need4DataDims, SpreadManager sm, TemplateModel model, List<String> selectDim) {
        // snapshot 场景
        String sceneNum = sm.getFilter().getCommonFilterNum(DimTypesEnum.SCENARIO.getNumber());
        // snapshot 年
        String yearNum = sm.getFilter().getCommonFilterNum(DimTypesEnum.YEAR.getNumber());
        // snapshot 期间
        String periodNum = sm.getFilter().getCommonFilterNum(DimTypesEnum.PERIOD.getNumber());

        // A zero id means the filter holds only a number, so the member is resolved by number
        // within the template's model.
        long sceneId = sm.getFilter().getCommonFilterId(DimTypesEnum.SCENARIO.getNumber());
        long yearId = sm.getFilter().getCommonFilterId(DimTypesEnum.YEAR.getNumber());
        long periodId = sm.getFilter().getCommonFilterId(DimTypesEnum.PERIOD.getNumber());

        if (0L == sceneId) {
            sceneId = MemberReader.findScenaMemberByNum(MemberReader.findModelNumberById(model.getModelId()), sceneNum).getId();
        }
        if (0L == yearId) {
            yearId = MemberReader.findFyMemberByNum(MemberReader.findModelNumberById(model.getModelId()), yearNum).getId();
        }
        if (0L == periodId) {
            periodId = MemberReader.findPeriodMemberByNum(MemberReader.findModelNumberById(model.getModelId()), periodNum).getId();
        }

        // When year or period is missing from the spread filter, range numbers come from
        // getNumbersByInnerInfo without the VersionParam; otherwise getNumbersByInnerInfo_All
        // receives it.
        boolean isYPNotInPV = StringUtils.isEmpty(yearNum) || StringUtils.isEmpty(periodNum);
        VersionParam param = new VersionParam(model.getModelId(), sceneId, yearId, periodId);

        List<String> unScope = new ArrayList<>();
        for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
            // Areas with extend info get no per-base-point query.
            if (ps.getExtendInfo() != null) {
                continue;
            }
            for (BasePointInfo bp : ps.getBasePoints()) {
                // 拆分行列与视图页面对应的维度编码组装 指定切片区域计算
                Map<String, Set<String>> map = getNormalMap(sm, ps, model, false, selectDim);
                // members starts from the context filter and the slice map is laid over it at the
                // end, so a template range replaces the context set for the same dimension.
                Map<String, Set<String>> members = new HashMap<>(16);
                // 把用户选择维度过滤加在静态选区上
                members.putAll(datafilter);
                // unScope is reused across base points, so it is emptied first.
                unScope.clear();
                for (BasePointInnerLineInfo info : bp.getBasePointInnerLineInfo()) {
                    // With a non-empty selectDim, lines on other dimensions, such as system or
                    // user-scoped ones, are ignored; with an empty selectDim every line is
                    // processed.
                    if (selectDim.size() > 0 && !selectDim.contains(info.getDimension().getNumber())) {
                        continue;
                    }
                    // Ranges are cached per thread under the line's scope string, so identical
                    // lines across base points and templates resolve once; the loader runs only on
                    // a miss.
                    Set<String> nums = (Set<String>) ThreadCache.get("fdp.gfdf" + info.toScopeString(), () -> {
                        Set<String> numbers = new HashSet<>();
                        List<DynaMembScopeInfo> scope = info.getDynaMembScopes();
                        if (scope.size() == 0) {
                            // A floated line without an explicit range takes getAllChildren of the
                            // dimension's root member, the member whose number equals the
                            // dimension number.
                            if (info.isFloated()) {
                                String modelNumber = MemberReader.findModelNumberById(model.getModelId());
                                IDNumberTreeNode memberNode = MemberReader.findMemberByNumber(modelNumber, info.getDimension().getNumber(), info.getDimension().getNumber());
                                Set<String> numberSet = memberNode.getAllChildren().stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toSet());
                                numbers.addAll(numberSet);
                                Set<String> li = map.get(info.getDimension().getNumber());
                                if (li == null) {
                                    li = new HashSet<>();
                                }
                                li.addAll(numbers);
                                map.put(info.getDimension().getNumber(), li);
                            }
                            return numbers;
                        }
                        for (DynaMembScopeInfo scinfo : scope) {
                            // Custom ranges are expanded through their defined range id; the
                            // others go through TemplateFloatUtil, with or without the version
                            // parameter depending on isYPNotInPV.
                            if (scinfo.isCustom()) {
                                numbers.addAll(QueryMemberDetailsHelper.getMemberIdsByDefinedRange4Number(
                                        scinfo.getMember().getDimension().getUqCode(),
                                        scinfo.getMember().getId(),
                                        scinfo.getMember().getNumber(),
                                        scinfo.getRangeId(), String.valueOf(model.getModelId()), DetailTypeEnum.OTHERS));
                                continue;
                            }
                            if (isYPNotInPV) {
                                numbers.addAll(TemplateFloatUtil.getNumbersByInnerInfo(info, model.getModelId()));
                            } else {
                                numbers.addAll(TemplateFloatUtil.getNumbersByInnerInfo_All(param, info, model.getModelId()));
                            }
                        }
                        return numbers;
                    });

                    // A fixed line without a range adds no restriction. Its dimension is dropped
                    // from the map below, so it is filtered only by whatever members already holds.
                    // This runs outside the cached loader, so a cache hit marks it too.
                    if (info.getDynaMembScopes().size() == 0 && !info.isFloated()) {
                        unScope.add(info.getDimension().getNumber());
                    }

                    //利用HashMap键对象不变性，remove+put给新的集合赋值
                    map.remove(info.getDimension().getNumber());
                    // The last line on a dimension wins: a second line on the same dimension
                    // replaces the first line's set instead of merging with it.
                    map.put(info.getDimension().getNumber(), nums);
                }
                // 非浮动且无范围的维度不参与过滤
                for (String s : unScope) {
                    // Removal happens after all lines, so a dimension named by a ranged line is
                    // still dropped if any fixed line without range shares it.
                    map.remove(s);
                }
                members.putAll(map);

                // onlyMatchFix is false here, so every row of the slice is kept.
                queryData(ctx, sm, members, olapresult, need4DataDims, model.getNumber(), false, null);
            }
        }

        // Built from the data cells of the first sheet; with an empty selectDim it is empty and
        // the fixed-cell pass is skipped.
        Map<String, Set<String>> mapRowColDim = getRowColMap(sm, selectDim);
        Recorder<Boolean> rec = new Recorder<>(true);
        // 特殊处理行列维度过滤条件和用户设置是否满足过滤条件
        mapRowColDim.entrySet().forEach(e -> {
            // Example: the cells use accounts {A1, A2} and the user scope allows {A2, A3}, so the
            // set becomes {A2}. With scope {A3} it becomes empty and the flag stops the second
            // query. Year and Period that are not in the user scope are widened with the context
            // member instead of narrowed.
            Set<String> filterSet = datafilter.get(e.getKey());
            if (filterSet != null) {
                if (SysDimensionEnum.Year.getNumber().equals(e.getKey())
                        && !ctx.getScope().containsKey(SysDimensionEnum.Year.getNumber())) {
                    e.getValue().addAll(filterSet);
                } else if (SysDimensionEnum.Period.getNumber().equals(e.getKey())
                        && !ctx.getScope().containsKey(SysDimensionEnum.Period.getNumber())) {
                    e.getValue().addAll(filterSet);
                } else {
                    e.getValue().retainAll(filterSet);
                    if (e.getValue().isEmpty()) {
                        rec.setRecord(false);
                    }
                }
            }
        });

        // Runs only when the cells carry members and no dimension's intersection came out empty.
        if (mapRowColDim.size() > 0 && rec.getRecord()) {
            // 行列范围查询，视图页/上下文值查询
            Map<String, Set<String>> mapViewPageDim = getNormalMap(sm, null, model, true, selectDim);

            Map<String, Set<String>> members = new HashMap<>(16);
            members.putAll(mapViewPageDim);
            members.putAll(mapRowColDim);

            // The context filter is unioned in rather than laid over, so a dimension found on the
            // cells keeps its cell members plus the context ones. For example, cell year Y1 and
            // context year Y2 query both years.
            datafilter.forEach((k, v) -> {
                members.computeIfAbsent(k, kk -> new HashSet<>(16)).addAll(v);
            });

            Map<String, Set<String>> rowColAndDatafilter = new HashMap<>(3);
            // Holds the context sets for dimensions that also appear on the cells; hitArea rejects
            // a cell whose member on such a dimension lies outside that set.
            datafilter.keySet().forEach(k -> {
                if (mapRowColDim.containsKey(k)) {
                    rowColAndDatafilter.put(k, datafilter.get(k));
                }
            });
            // only match fixed data cells
            queryData(ctx, sm, members, olapresult, need4DataDims, model.getNumber(), true, rowColAndDatafilter);
        }
    }

    /**
     * Builds a map from dimension number to member numbers for a slice. It starts with the row and
     * column dimensions of the area at ps, which are skipped when isOnlyViewPageDim is set, so ps
     * may then be null. It then adds viewpoint members, page members expanded by their range, and
     * page property members. Later sources overwrite earlier ones for the same dimension, and each
     * source honours selectDim when it is non-empty.
     */
    private static Map<String, Set<String>> getNormalMap(SpreadManager sm, PositionInfo ps, TemplateModel model,
                                                         boolean isOnlyViewPageDim, List<String> selectDim) {
        Map<String, Set<String>> map = new HashMap<>(16);
        if (!isOnlyViewPageDim) {
            // 行列维度
            Tuple<RowDimDomain, ColumnDimDomain> t = sm.getAreaManager().getRowAndColDomainByPosition(ps);
            for (IDimension r : t.k.getDimensions()) {
                if (selectDim.size() > 0 && !selectDim.contains(r.getNumber())) {
                    continue;
                }
                Set<String> numbers = new HashSet<>(16);
                for (IDimMember m : r.getMembers()) {
                    numbers.add(m.getNumber());
                }
                map.put(r.getNumber(), numbers);
            }
            for (IDimension r : t.v.getDimensions()) {
                if (selectDim.size() > 0 && !selectDim.contains(r.getNumber())) {
                    continue;
                }
                Set<String> numbers = new HashSet<>(16);
                for (IDimMember m : r.getMembers()) {
                    numbers.add(m.getNumber());
                }
                map.put(r.getNumber(), numbers);
            }
        }

        //上下文切换维度
        for (ViewPointDimensionEntry v : model.getViewPointDimensionEntries()) {
            if (selectDim.size() > 0 && !selectDim.contains(v.getDimension().getNumber())) {
                continue;
            }
            map.put(v.getDimension().getNumber(), Sets.newHashSet(v.getMember().getNumber()));
        }
        //视图页面切换维度
        for (PageDimensionEntry p : model.getPageDimensionEntries()) {
            if (selectDim.size() > 0 && !selectDim.contains(p.getDimension().getNumber())) {
                continue;
            }
            Set<String> numbers = new HashSet<>(16);
            for (Member m : p.getMembers()) {
                numbers.addAll(QueryMemberDetailsHelper.queryMemberNumbersByRange(p.getDimension().getMemberEntityNumber(),
                        m.getId(), m.getNumber(), m.getScope(), String.valueOf(model.getModelId()), DetailTypeEnum.OTHERS));
            }
            map.put(p.getDimension().getNumber(), numbers);
        }
        //视图页面切换维度属性
        for (PageDimPropEntry p : model.getPagePropEntries()) {
            if (selectDim.size() > 0 && !selectDim.contains(p.getDimension().getNumber())) {
                continue;
            }
            Set<String> numbers = new HashSet<>(16);
            for (MembProperty m : p.getAllMembProperties()) {
                numbers.addAll(QueryMemberDetailsHelper.getMemberIdsByDefinedRange4Number(p.getDimension().getMemberEntityNumber(),
                        m.getId(), m.getNumber(), m.getScope(), String.valueOf(model.getModelId()), DetailTypeEnum.OTHERS));
            }
            map.put(p.getDimension().getNumber(), numbers);
        }
        return map;
    }

    /**
     * selectDim is used only for the empty check; members of every dimension found on the cells
     * are collected, system ones such as Year included.
     */
    private static Map<String, Set<String>> getRowColMap(SpreadManager sm, List<String> selectDim) {
        Map<String, Set<String>> map = new HashMap<>();
        if (selectDim.size() == 0) {
            return map;
        }
        // collect the members of the data cells on the first sheet
        sm.getBook().getSheet(0).iteratorCells(c -> {
            if (c.isMdDataDomain() && c.getMemberFromUserObject() != null && !c.getMemberFromUserObject().isEmpty()) {
                for (IDimMember m : c.getMemberFromUserObject()) {
                    String dim = m.getDimension().getNumber();
                    Set<String> members = map.getOrDefault(dim, new HashSet<>());
                    members.add(m.getNumber());
                    map.put(dim, members);
                }
            }
        });
        return map;
    }

    /**
     * Runs queryOlap for the given member map and appends the rows to olapresult; when
     * onlyMatchFix is set, each row must first match a data cell through hitArea.
     */
    private static void queryData(IBIFetchContext ctx, SpreadManager sm, Map<String, Set<String>> members, List<List<String>> olapresult, List<String> need4DataDims, String tmplNum, boolean onlyMatchFix, Map<String, Set<String>> rowColAndDatafilter) {
        // Column i of need4DataDims sits at row index i + 1, because index 0 holds the template
        // number.
        Map<String, Integer> dimIndex = new HashMap<>(need4DataDims.size());
        for (int i = 0; i < need4DataDims.size(); i++) {
            dimIndex.put(need4DataDims.get(i), i + 1);
        }
        List<List<String>> tempResult = queryOlap(ctx, members, need4DataDims, tmplNum);
        // keep only the rows that hit a data cell of the template
        if (onlyMatchFix) {
            Iterator<List<String>> it = tempResult.iterator();
            while (it.hasNext()) {
                List<String> next = it.next();
                if (!hitArea(dimIndex, next, sm, onlyMatchFix, rowColAndDatafilter)) {
                    it.remove();
                }
            }
        }
        olapresult.addAll(tempResult);
    }

    /**
     * Scans the first sheet's cells and reports whether any data cell has members consistent with
     * the row. A member whose dimension is a result column must equal that column's value, and a
     * member whose dimension is in rowColAndDatafilter must lie in its set; members on other
     * dimensions are not compared. Example: a row [T, A1, FY, M01, 100] with columns Account,
     * Year, Period hits a cell holding A1, FY and M01, but not one holding A2.
     */
    private static boolean hitArea(Map<String, Integer> dimIndex, List<String> row, SpreadManager sm, boolean onlyMatchFix, Map<String, Set<String>> rowColAndDatafilter) {
        Recorder<Boolean> hit = new Recorder<>(false);
        Recorder<Boolean> onlyFix = new Recorder<>(onlyMatchFix);
        sm.getBook().getSheet(0).iteratorCells(c -> {
            boolean hitThisArea = true;
            if (onlyFix.getRecord() && !c.isMdDataDomain()) {
                return;
            }
            boolean isMembUserObjNotEmpty = c.getMemberFromUserObject() != null && !c.getMemberFromUserObject().isEmpty();
            // Once one cell has hit, the remaining cells are passed over; cells without members
            // never count as a hit.
            if (hit.getRecord() || !isMembUserObjNotEmpty) {
                return;
            }
            for (IDimMember m : c.getMemberFromUserObject()) {
                // userobject members & row are matched
                String dim = m.getDimension().getNumber();
                // dimIndex values already include the offset for the template-number column, so
                // row.get reads the matching dimension value directly.
                if ((dimIndex.get(dim) != null && !row.get(dimIndex.get(dim)).equals(m.getNumber()))
                        || (rowColAndDatafilter != null && rowColAndDatafilter.containsKey(dim) && !rowColAndDatafilter.get(dim).contains(m.getNumber()))) {
                    hitThisArea = false;
                    break;
                }
            }
            if (hitThisArea) {
                hit.setRecord(true);
                return;
            }
            hit.setRecord(false);
        });
        return hit.getRecord();
    }
}
