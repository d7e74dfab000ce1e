/*
 * Fetches money figures from the OLAP store for a list of report templates. execute builds fixed
 * filters from the context (entity, scenario, year, period, currency, process) plus the caller's
 * scope. It loads each requested fixed or dynamic template at the version valid for the context
 * year and period, and collects the dimension members each template uses. It then runs one OLAP
 * query per template. Each row is the template number, the selected dimension values and the
 * money. The returned map holds "dimension", a header starting with "tmplNum" and not naming the
 * money column, and "data", all rows of all templates in order.
 */
package kd.fi.bcm.formplugin.intergration.bifetch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.template.model.ColDimensionEntry;
import kd.fi.bcm.business.template.model.MembSettingBaseDetail;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.RowDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.TemplateUtils;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.intergration.bifetch.ctx.BIFetchContext;
import kd.fi.bcm.formplugin.intergration.bifetch.ctx.IBIFetchContext;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description 数据查询服务
 */
public class BIReportFetchServiceHelper {

    /**
     * Dimensions whose members are never taken from a template, because execute fills them from
     * the context.
     */
    private static final Set<String> NOTNEEDDIMS4TMPL = new HashSet<String>(){{
        add(SysDimensionEnum.Entity.getNumber());
        add(SysDimensionEnum.Scenario.getNumber());
        add(SysDimensionEnum.Year.getNumber());
        add(SysDimensionEnum.Period.getNumber());
        add(SysDimensionEnum.Process.getNumber());
        add(SysDimensionEnum.Currency.getNumber());
    }};

    /**
     * Dimensions left out of the selected columns. Process is absent here, so it is both filtered
     * and returned as a column.
     */
    private static final Set<String> NOTNEEDDIMS4DATA = new HashSet<String>(){{
        add(SysDimensionEnum.Entity.getNumber());
        add(SysDimensionEnum.Scenario.getNumber());
        add(SysDimensionEnum.Year.getNumber());
        add(SysDimensionEnum.Period.getNumber());
        add(SysDimensionEnum.Currency.getNumber());
    }};

    /**
     * Query filters come from the context; columns are every model dimension not in
     * NOTNEEDDIMS4DATA; per-template members narrow the other dimensions.
     */
    @SdkDeprecated
    public static Map<String, Object> execute(IBIFetchContext ctx) {
        // 返回数据结果集 List<List<维度值>>
        List<List<String>> olapresult = new ArrayList<>(10);
        // 根据模型获取所有维度
        List<String> dimensions = DimensionServiceHelper.getDimensionNumListByModel(ctx.getModel().p1);
        // 从模型所有维度中找出数据表中有用的维度
        List<String> need4DataDims = dimensions.stream().filter(d -> !NOTNEEDDIMS4DATA.contains(d)).collect(Collectors.toList());
        // 设置查询条件过滤含有的过滤维度成员
        Map<String, Set<String>> datafilter = setDataFilterInCtx(ctx);
        // 获取模板
        List<TemplateModel> tmplModels = getTmplModels(ctx);
        // For each template, dimensions the caller scoped are removed from its members. The
        // context filters are then put over the rest, so context values replace any template
        // members for the same dimension.
        tmplModels.forEach( tmpl -> {
            // 拿到模板设置的所有维度、父维度成员
            Map<String, Set<String>> members = getMembersInTmpl(tmpl);
            // 移除模板中与已有过滤条件重复的维度
            ctx.getScope().keySet().forEach(e -> members.remove(e));
            // 将需要过滤的维度成员加到查询条件中
            members.putAll(datafilter);
            // 查询某个模板下满足查询条件的数据
            olapresult.addAll(queryOlap(ctx, members, need4DataDims, tmpl.getNumber()));
        });
        Map<String, Object> data = new HashMap<>(4);
        // The header name is inserted only after all queries ran. queryOlap uses this same list as
        // its select columns, so adding it earlier would request a "tmplNum" field.
        need4DataDims.add(0, "tmplNum");
        data.put("dimension", need4DataDims);
        data.put("data", olapresult);
        return data;
    }

    private static Map<String, Set<String>> setDataFilterInCtx(IBIFetchContext ctx) {
        Map<String, Set<String>> datafilter = new HashMap<>(16);
        // Each fixed dimension gets a one-element set holding the second element of the context
        // pair.
        datafilter.put(SysDimensionEnum.Entity.getNumber(), new HashSet<String>(){{add(ctx.getOrg().p2);}});
        datafilter.put(SysDimensionEnum.Scenario.getNumber(), new HashSet<String>(){{add(ctx.getScene().p2);}});
        datafilter.put(SysDimensionEnum.Year.getNumber(), new HashSet<String>(){{add(ctx.getYear().p2);}});
        datafilter.put(SysDimensionEnum.Period.getNumber(), new HashSet<String>(){{add(ctx.getPeriod().p2);}});
        datafilter.put(SysDimensionEnum.Currency.getNumber(), new HashSet<String>(){{add(ctx.getCurrency().p2);}});
        datafilter.put(SysDimensionEnum.Process.getNumber(), new HashSet<>(ctx.getProcessList()));
        if(ctx.getScope().size() > 0){
            // Scope values are cast to List<String>. A scope key naming a system dimension
            // replaces the filter set above.
            ctx.getScope().forEach((k,v) -> {
                datafilter.put(k, new HashSet<>((List<String>) v));
            });
        }
        return datafilter;
    }

    private static List<TemplateModel> getTmplModels(IBIFetchContext ctx) {
        QFBuilder filters = new QFBuilder("model", "=", ctx.getModel().p1);
        filters.add("number", "in", ctx.getTmplList());
        // Only fixed and dynamic template types are fetched, compared as the string form of their
        // type codes.
        filters.add("templatetype", "in", new String[]{String.valueOf(TemplateTypeEnum.FIX.getType()), String.valueOf(TemplateTypeEnum.DYNA.getType())});
        // 查询id
        DynamicObjectCollection tmpls = QueryServiceHelper.query("bcm_templateentity", "id",
                filters.toArray());
        // 根据版本过滤
        Set<Long> tmplIds = tmpls.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
        // Maps each found template id to the version valid for the context year and period ids.
        // The models are loaded from the mapped values, not the raw ids.
        Map<Long, Long> rightTmplIds = TemplateUtils.getRightTplIdByVersioned(ctx.getModel().p1, ctx.getYear().p1, ctx.getPeriod().p1, tmplIds);
        // 查询
        List<TemplateModel> models = new ArrayList<>(10);
        rightTmplIds.values().forEach(e -> models.add(TemplateServiceHelper.getTemplateModelById(e)));
        return models;
    }

    private static List<List<String>> queryOlap(IBIFetchContext ctx, Map<String, Set<String>> datafilter, List<String> need4DataDims, String tmplNum) {
        List<List<String>> result = new ArrayList<>(10);
        // An empty filter map returns no rows instead of running an unfiltered query.
        if(datafilter.size() == 0){ return result;};
        SQLBuilder sql = new SQLBuilder(ctx.getModel().p2);
        sql.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        // 查询维度
        sql.addSelectField(need4DataDims.toArray(new String[0]));
        //筛选条件
        datafilter.forEach((k, v) -> sql.addFilter(k, v.toArray(new String[0])));
        // 查询数据
        MDResultSet resultset = OlapServiceHelper.queryData(sql  );
        while (resultset.next()) {
            // With a BIFetchContext, a row whose money string is listed in its filter strings is
            // dropped; other context types keep every row.
            if(ctx instanceof BIFetchContext
                    && ((BIFetchContext) ctx).getFilterStrs().contains(resultset.getString(FacTabFieldDefEnum.FIELD_MONEY.getField()))){
                continue;
            }
            List<String> row = new ArrayList<>(10);
            row.add(tmplNum);
            // Values follow the order of need4DataDims, so each row reads template number,
            // dimension values, then money. This matches the header built in execute, plus one
            // trailing money value.
            need4DataDims.forEach( e ->  row.add(resultset.getString(e)));
            row.add(resultset.getString(FacTabFieldDefEnum.FIELD_MONEY.getField()));
            result.add(row);
        }
        return result;
    }

    /**
     * Gathers member numbers per dimension from viewpoint entries, page entries and every area's
     * column and row entries. Dynamic scopes are added last, so one set per dimension accumulates
     * across all of them.
     */
    private static Map<String, Set<String>> getMembersInTmpl(TemplateModel tmpl) {
        Map<String, Set<String>> members = new HashMap<>(16);
        tmpl.getViewPointDimensionEntries().forEach( v -> setMembersInEntry(v ,v.getDimension().getNumber(), tmpl.getModelId(), members));
        tmpl.getPageDimensionEntries().forEach( p -> setMembersInEntry(p, p.getDimension().getNumber(), tmpl.getModelId(), members) );
        tmpl.getAreaRangeEntries().forEach( area -> {
            area.getColDimEntries().forEach( c -> setMembersInEntry(c, c.getDimension().getNumber(), tmpl.getModelId(), members) );
            area.getRowDimEntries().forEach( r -> setMembersInEntry(r, r.getDimension().getNumber(), tmpl.getModelId(),members) );
        });
        setMembers4DynaMebScopes(tmpl, members);
        return members;
    }

    private static void setMembers4DynaMebScopes(TemplateModel tmpl, Map<String, Set<String>> members) {
        // Only dynamic templates have scopes. Their layout is read from the stored report JSON,
        // and each scope on each base-point line adds members under that line's dimension.
        if(TemplateTypeEnum.DYNA.getType() == tmpl.getTemplateType()){
            SpreadManager sm = JsonSerializerUtil.toSpreadManager(tmpl.getRptData());
            for(PositionInfo e : sm.getAreaManager().getPostionInfoSet()){
                List<BasePointInfo> basepoints = e.getBasePoints();
                for(BasePointInfo basepoint : basepoints){
                    List<BasePointInnerLineInfo> lines = basepoint.getBasePointInnerLineInfo();
                    lines.forEach(line -> {
                        List<DynaMembScopeInfo> scopes = line.getDynaMembScopes();
                        scopes.forEach(scope ->{
                            Set<String> numbers = members.computeIfAbsent(line.getDimension().getNumber(), k -> new HashSet<>());
                            // Custom scopes resolve through the defined range; others through the
                            // range id. Both pass the model id as a string.
                            if (scope.isCustom()) {
                                numbers.addAll(QueryMemberDetailsHelper.getMemberIdsByDefinedRange4Number(scope.getMember().getDimension().getUqCode(),
                                        scope.getMember().getId(),scope.getMember().getNumber(),
                                        scope.getRangeId(), String.valueOf(tmpl.getModelId()), DetailTypeEnum.OTHERS));
                            } else {
                                numbers.addAll(QueryMemberDetailsHelper.queryMemberNumbersByRange(scope.getMember().getDimension().getUqCode(),
                                        scope.getMember().getId(), scope.getMember().getNumber(),
                                        scope.getRangeId(), String.valueOf(tmpl.getModelId()), DetailTypeEnum.OTHERS));
                            }
                        });
                    });
                }
            }
        }
    }

    private static void setMembersInEntry(Object entry, String dimNum, long modelid, Map<String, Set<String>> members) {
        // Dimensions filled from the context are skipped entirely, so no empty set is created for
        // them.
        if(NOTNEEDDIMS4TMPL.contains(dimNum)) return;
        // Reuses the set already gathered for this dimension, or starts a new one. The put at the
        // end stores a newly created set.
        Set<String> dimMembers = members.getOrDefault(dimNum, new HashSet<>(16));
        if(entry instanceof ViewPointDimensionEntry) {
            dimMembers.add(((ViewPointDimensionEntry) entry).getMember().getNumber());
        } else if(entry instanceof PageDimensionEntry) {
            ((PageDimensionEntry) entry).getMembers().forEach( m -> {
                // Each page member is expanded by its range scope, and every matched member number
                // is added.
                new MembRangeItem(((PageDimensionEntry) entry).getDimension().getMemberEntityNumber(),
                        (long)m.getId(), m.getNumber(), RangeEnum.getRangeByVal(m.getScope()), false, modelid)
                        .matchItems(c -> dimMembers.add(c.number));
            });
        }else if(entry instanceof ColDimensionEntry || entry instanceof RowDimensionEntry){
            // Column and row entries add only their listed member numbers, without range
            // expansion; a null member list adds nothing.
            if(((MembSettingBaseDetail)entry).getMembers() != null){
                dimMembers.addAll(((MembSettingBaseDetail)entry).getMembers().stream().map(Member::getNumber).collect(Collectors.toSet()));
            }
        }
        members.put(dimNum, dimMembers);
    }
}
