/*
 * Loads and caches report data-selection schemes and pushes chosen members into a spreadsheet's
 * filters. Schemes are cached per model, or per template and model when the template has its own
 * schemes. Callers get a copy whose per-key lists are fresh, while the scheme objects inside stay
 * shared with the cache. removeCache drops cached entries by key prefix, so it must run after
 * scheme data changes, or stale schemes keep being served.
 */
package kd.fi.bcm.formplugin.report.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.scheme.AbstractScheme;
import kd.fi.bcm.business.scheme.ReportDataScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.scheme.SimpleIDNumberTreeNode;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.formplugin.report.ReportDataSelectScheme;
import kd.fi.bcm.formplugin.report.linkreport.LinkReportUtil;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

public class ReportDataSchemeUtil {

    private static final String REPORTDATASELECTSCHEMECACHE = "rdsscache";

    /**
     * Loads the model's schemes for the given templates, sorted by sequence and grouped by
     * template id. Templates without schemes are absent from the map.
     */
    public static Map<Long, List<DynamicObject>> batchLoadReportDataSelectSchemes(long modelId, Object[] templateIds) {
        QFilter filter = new QFilter("model", "=", modelId);
        QFilter tempFilter = new QFilter("template", "in", templateIds);
        return Arrays.stream(BusinessDataServiceHelper.load("bcm_reportdata_custseting", "issystem,schemetype,name,number,detail.dimension,detail.dimensionmember,applymenu,template.id,sequence,useorg", new QFilter[] {filter, tempFilter}, "sequence")).collect(Collectors.groupingBy(scheme -> scheme.getLong("template.id")));
    }

    public static ReportDataSelectScheme getReportDataSelectScheme(SchemeContext schemeContext, String type) {
        long templateId = schemeContext.getTemplateId();

        QFilter filter = new QFilter("model", "=", schemeContext.getModel()).and(new QFilter("applymenu", "=", type));
        QFilter tempFilter = new QFilter("template", "=", templateId);

        // The template-specific key is used only when a template is set and a scheme of this type
        // exists for it. For example, model 7 and type "x" give "rdsscache_7_x", or
        // "rdsscache_12_7_x" for template 12.
        String key = String.join("_", getPrefix(schemeContext.getModel()), type);
        if (templateId != 0 && QueryServiceHelper.exists("bcm_reportdata_custseting", new QFilter[] {filter,
                tempFilter}))
            key = String.join("_", getPrefix(schemeContext.getModel(), templateId), type);

        // On a cache miss the scheme is built from this context, and every call returns a copy of
        // the cached instance.
        return copyReportDataSelectScheme(GlobalCacheServiceHelper.getCommonCache().getOrLoad(key, () ->
                new ReportDataSelectScheme(schemeContext, type)), schemeContext);
    }

    private static ReportDataSelectScheme copyReportDataSelectScheme(ReportDataSelectScheme cache, SchemeContext schemeContext) {
        ReportDataSelectScheme rdss = new ReportDataSelectScheme();
        rdss.setType(cache.getType());
        rdss.setSchemeContext(schemeContext);
        List<String> dimNums = TemplateUtil.getReportDataDimNums(schemeContext.getModel());
        // Changes the caller's context: system dimensions that are not report-data dimensions of
        // the model are removed from it.
        schemeContext.removeIf(dimension -> dimension.isIssys() && !dimNums.contains(dimension.getNumber()));
        rdss.setNames(cache.getNames());
        rdss.setSchemetype(cache.getSchemetype());
        Map<String, List<AbstractScheme>> map = new HashMap<>(16);
        // Each list is copied so callers can add or remove entries without changing the cached
        // scheme, though the elements themselves are shared.
        cache.getRDataSelectSchemes().forEach((k, v) -> {
            map.put(k, new ArrayList<>(v));
        });
        rdss.setRDataSelectSchemes(map);
        rdss.setCm(cache.isCm());
        return rdss;
    }

    private static String getPrefix(long modelId) {
        return String.join("_", "rdsscache", modelId + "");
    }

    /**
     * Puts the template id before the model id, so invalidating this prefix clears every type
     * cached for that template.
     */
    private static String getPrefix(long modelId, long templateId) {
        return String.join("_", "rdsscache", templateId + "", modelId + "");
    }

    /**
     * Clears the template's keys when a template id is given, and otherwise the model-wide keys,
     * for all scheme types at once.
     */
    public static void removeCache(long modelId, long templateId) {
        String key = getPrefix(modelId);
        if (templateId != 0)
            key = getPrefix(modelId, templateId);
        GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey(key);
    }

    /**
     * Applies the member to the page dimension if the page domain holds it, or to the filter
     * dimension if the filter domain holds it. Otherwise nothing changes.
     */
    public static void setIDNumberTreeNodeFilter2SpreadFilter(SpreadManager sm, SimpleIDNumberTreeNode member, DynamicObject periodDyo) {
        IDimension dim = ObjectConvertUtils.toIDimension(member);
        IDimMember m = ObjectConvertUtils.toDimMember(member, dim);
        dim.addMember(m);
        if (sm.getFilter().getPageDomain().containsDimension(dim)) {
            // When the scenario changes and a period record is given, the period page dimension is
            // switched first, then the scenario.
            if (dim.getNumber().equals(DimTypesEnum.SCENARIO.getNumber()) && periodDyo != null) {
                IDimension pdim = ObjectConvertUtils.toIDimension(periodDyo.getDynamicObject("dimension"));
                IDimMember pm = ObjectConvertUtils.toDimMember(periodDyo, pdim);
                pdim.addMember(pm);
                sm.getFilter().changePageDim(pdim);
            }
            sm.getFilter().changePageDim(dim);
        } else if (sm.getFilter().getFilterDomain().containsDimension(dim)) {
            ((DimMember) m).setId(member.getId());
            if (member.getParent() != null)
                ((DimMember) m).setPar_SonNum(member.getParent().getNumber() + "_" + member.getNumber());
            sm.getFilter().changeFilterDim(dim, sm);
            // Runs after the filter change so the row and column system values reflect the new
            // member.
            LinkReportUtil.changeRCSysValue(dim, sm);
        }

    }

    /**
     * Builds a map with id, name, number and isleaf. The parent key is present only when the
     * member has a parent, and it holds the parent loaded by id rather than its number.
     */
    public static Map<String, Object> convertDyna2Map(SimpleIDNumberTreeNode member) {
        Map<String, Object> cacheItem = new HashMap<>(16);
        cacheItem.put("id", member.getId());
        cacheItem.put("name", member.getName());
        cacheItem.put("number", member.getNumber());
        cacheItem.put("isleaf", member.isLeaf());
        if (member.getParent() != null)
            cacheItem.put("parent", ReportDataScheme.queryDynamicObjectById(member.getParent()));
        return cacheItem;
    }


}
