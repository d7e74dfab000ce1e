package kd.fi.bcm.business.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;

/**
 * Helpers of report templates.
 */
public class TemplateUtil {

    private TemplateUtil() {
    }

    public static TemplateModel getTemplateModel(long templateId) {
        return TemplateServiceHelper.getTemplateModelById(templateId);
    }

    /**
     * The templates of the model with the ids, in the order of the ids (missing ones left out).
     */
    public static List<TemplateModel> batchGetTemplateModel(List<Long> templateIds, Long modelId, boolean useCache) {
        List<TemplateModel> result = new ArrayList<>(templateIds.size());
        for (Long id : templateIds) {
            TemplateModel model = useCache ? TemplateServiceHelper.getTemplateModelById(id) : TemplateServiceHelper.loadTemplateModel(id);
            if (model != null && (modelId == null || model.getModelId() == modelId)) {
                result.add(model);
            }
        }
        return result;
    }

    /**
     * For each template, the version of it (templates of the same group) in effect at the end of
     * the period: effectivedate on or before that day, expiringdate after it (or none), the
     * highest versionnumber first. Templates without a version in effect are left out.
     */
    public static Map<Long, Long> getRightTplIdByVersioned(long modelId, long yearId, long periodId, Set<Long> templateIds) {
        Map<Long, Long> result = new LinkedHashMap<>(templateIds.size());
        if (templateIds.isEmpty()) {
            return result;
        }
        Date day = EntityVersioningUtil.getPeriodEndDate(yearId, periodId);
        Map<Long, String> groupOf = new HashMap<>(templateIds.size());
        for (DynamicObject row : QueryServiceHelper.query("bcm_templateentity", "id,group", new QFilter[]{new QFilter("id", "in", templateIds)})) {
            groupOf.put(row.getLong("id"), row.getString("group"));
        }
        Set<String> groups = new HashSet<>(groupOf.values());
        groups.remove(null);
        groups.remove("");
        Map<String, DynamicObject> rightOfGroup = new HashMap<>(groups.size());
        if (!groups.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query("bcm_templateentity", "id,group,versionnumber,effectivedate,expiringdate",
                    new QFilter[]{new QFilter("model", "=", modelId), new QFilter("group", "in", groups)})) {
                if (!inEffect(row, day)) {
                    continue;
                }
                DynamicObject current = rightOfGroup.get(row.getString("group"));
                if (current == null || version(row).compareTo(version(current)) > 0) {
                    rightOfGroup.put(row.getString("group"), row);
                }
            }
        }
        Map<Long, DynamicObject> ungrouped = new HashMap<>(templateIds.size());
        for (DynamicObject row : QueryServiceHelper.query("bcm_templateentity", "id,effectivedate,expiringdate", new QFilter[]{new QFilter("id", "in", templateIds)})) {
            ungrouped.put(row.getLong("id"), row);
        }
        for (Long id : templateIds) {
            String group = groupOf.get(id);
            if (group != null && !group.isEmpty()) {
                DynamicObject right = rightOfGroup.get(group);
                if (right != null) {
                    result.put(id, right.getLong("id"));
                }
            } else if (ungrouped.containsKey(id) && inEffect(ungrouped.get(id), day)) {
                result.put(id, id);
            }
        }
        return result;
    }

    public static Map<Long, Long> getRightTplIdByVersioned(long modelId, long yearId, long periodId, Set<Long> templateIds, boolean withCache) {
        return getRightTplIdByVersioned(modelId, yearId, periodId, templateIds);
    }

    /**
     * The templates filed directly under the catalog.
     */
    public static List<Long> getTemplateIds(long catalogId) {
        List<Long> ids = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_templateentity", "id", new QFilter[]{new QFilter("templatecatalog", "=", catalogId)})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * The templates of the model filed under the catalog or any catalog below it.
     */
    public static List<Long> getTemplateIds(long modelId, long catalogId) {
        DynamicObject catalog = QueryServiceHelper.queryOne("bcm_templatecatalog", "longnumber", new QFilter[]{new QFilter("id", "=", catalogId)});
        QFilter filter = new QFilter("model", "=", modelId);
        if (catalog != null && catalog.getString("longnumber") != null) {
            String ln = catalog.getString("longnumber");
            filter.and(new QFilter("templatecatalog.longnumber", "=", ln).or(new QFilter("templatecatalog.longnumber", "like", ln + "!%")));
        } else {
            filter.and(new QFilter("templatecatalog", "=", catalogId));
        }
        List<Long> ids = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_templateentity", "id", new QFilter[]{filter})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    public static Map<String, Long> getTemplateNumbersByIds(Set<Long> templateIds) {
        Map<String, Long> result = new LinkedHashMap<>(templateIds.size());
        for (DynamicObject row : QueryServiceHelper.query("bcm_templateentity", "id,number", new QFilter[]{new QFilter("id", "in", templateIds)})) {
            result.put(row.getString("number"), row.getLong("id"));
        }
        return result;
    }

    public static TemplateModel getTempModel(Long templateId) {
        return getTemplateModel(templateId);
    }

    /**
     * Keeps of each template group (rows with group and versionnumber) only its highest version.
     */
    public static void filterVersionTemplateTree(Collection<DynamicObject> rows) {
        Map<String, DynamicObject> latest = new HashMap<>(16);
        for (DynamicObject row : rows) {
            String group = row.containsProperty("group") ? row.getString("group") : null;
            if (group != null && !group.isEmpty()) {
                DynamicObject current = latest.get(group);
                if (current == null || version(row).compareTo(version(current)) > 0) {
                    latest.put(group, row);
                }
            }
        }
        rows.removeIf(row -> {
            String group = row.containsProperty("group") ? row.getString("group") : null;
            return group != null && !group.isEmpty() && latest.get(group) != row;
        });
    }

    public static boolean isProcessInPageDim(List<PageDimensionEntry> entries) {
        for (PageDimensionEntry entry : entries) {
            if ("Process".equals(entry.getDimension().getNumber())) {
                return true;
            }
        }
        return false;
    }

    private static boolean inEffect(DynamicObject template, Date day) {
        Date eff = template.getDate("effectivedate");
        Date exp = template.getDate("expiringdate");
        return day == null || (eff == null || !eff.after(day)) && (exp == null || exp.after(day));
    }

    private static BigDecimal version(DynamicObject template) {
        BigDecimal v = template.getBigDecimal("versionnumber");
        return v == null ? BigDecimal.ZERO : v;
    }

    /**
     * The numbers of the dimensions the model's templates lay out (page, view point, filter and
     * data-area dimensions).
     */
    public static List<String> getReportDataDimNums(long modelId) {
        Set<String> numbers = new LinkedHashSet<>(16);
        for (DynamicObject row : BusinessDataServiceHelper.load("bcm_templateentity", "id", new QFilter[]{new QFilter("model", "=", modelId)})) {
            TemplateModel template = TemplateServiceHelper.getTemplateModelById(row.getLong("id"));
            if (template == null) {
                continue;
            }
            template.getPageDimensionEntries().forEach(e -> numbers.add(e.getDimension().getNumber()));
            template.getViewPointDimensionEntries().forEach(e -> numbers.add(e.getDimension().getNumber()));
            template.getFilterDimensionEntries().forEach(e -> numbers.add(e.getDimension().getNumber()));
            for (AreaRangeEntry area : template.getAreaRangeEntries()) {
                area.getRowDimEntries().forEach(e -> numbers.add(e.getDimension().getNumber()));
                area.getColDimEntries().forEach(e -> numbers.add(e.getDimension().getNumber()));
            }
        }
        return new ArrayList<>(numbers);
    }
}
