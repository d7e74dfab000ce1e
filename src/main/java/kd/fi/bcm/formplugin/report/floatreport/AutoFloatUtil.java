package kd.fi.bcm.formplugin.report.floatreport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

/**
 * Alternate float: a template whose float area floats both the entity and the intercompany shows
 * each pair of members next to its mirror (A-B followed by B-A). The setting is kept on the
 * template's sheet ("alternatefloat") and cached per template.
 */
public class AutoFloatUtil {

    public static final String ALTERNATEFLOAT = "alternatefloat";

    private static final String CACHE_PREFIX = "bcm_alternatefloat_";

    private AutoFloatUtil() {
    }

    public static void setAlternateFloat(Sheet sheet, Boolean alternateFloat) {
        sheet.putUserObject(ALTERNATEFLOAT, Boolean.TRUE.equals(alternateFloat));
    }

    /**
     * Whether the template floats alternately, read from its sheet once and then from the cache.
     */
    public static boolean isAlternateFloat(TemplateModel template) {
        if (template == null) {
            return false;
        }
        String key = cacheKey(template.getModelId(), template.getId());
        String cached = AppCacheServiceHelper.get(key);
        if (cached != null) {
            return Boolean.parseBoolean(cached);
        }
        String data = StringUtils.isNotEmpty(template.getRptData()) ? template.getRptData() : template.getData();
        boolean alternate = isAlternateFloat(JsonSerializerUtil.toSpreadManager(data));
        AppCacheServiceHelper.put(key, String.valueOf(alternate));
        return alternate;
    }

    private static boolean isAlternateFloat(SpreadManager sm) {
        return sm != null && Boolean.TRUE.equals(sm.getBook().getSheet(0).getUserObject(ALTERNATEFLOAT));
    }

    /**
     * Forgets the cached setting of the templates (after they are deleted or changed).
     */
    public static void clearTemplateAlternateFloatCache(Long modelId, Object[] templateIds) {
        for (Object templateId : templateIds) {
            AppCacheServiceHelper.remove(cacheKey(modelId, templateId));
        }
    }

    /**
     * Caches the setting of the saved template from its spread model.
     */
    public static void clearTemplateAlternateFloatCache(TemplateModel template, SpreadManager sm) {
        AppCacheServiceHelper.put(cacheKey(template.getModelId(), template.getId()), String.valueOf(isAlternateFloat(sm)));
    }

    /**
     * The stored data and spread JSON of a report of the template. A report laid out under another
     * alternate float setting than the template's present one is stale: both come back empty, so
     * the report is laid out again from the template.
     */
    public static Pair<String, String> dealAlternateFloatRecord(TemplateModel template, String data, String spreadJson) {
        return isStale(template, data) ? Pair.onePair(null, null) : Pair.onePair(data, spreadJson);
    }

    private static boolean isStale(TemplateModel template, String data) {
        return StringUtils.isNotEmpty(data) && isAlternateFloat(JsonSerializerUtil.toSpreadManager(data)) != isAlternateFloat(template);
    }

    /**
     * The report record (bcm_reportentity) with the fields, or null when there is none or it is
     * stale for the template's alternate float setting.
     */
    public static DynamicObject getAlternateFloatRecord(TemplateModel template, long reportId, String fields) {
        String selectFields = fields.contains("data") ? fields : fields + ",data";
        DynamicObject report = QueryServiceHelper.queryOne("bcm_reportentity", selectFields,
                new QFilter[] {new QFilter("id", "=", reportId)});
        return report == null || isStale(template, report.getString("data")) ? null : report;
    }

    /**
     * Under alternate float with both entity and intercompany floated, each row is followed by its
     * mirror row (entity and intercompany swapped) when there is one; otherwise the rows are kept.
     */
    public static List<Row> alternateFloatData(List<Row> rows, List<String> floatNumbers, boolean isAlternateFloat) {
        String org = DimTypesEnum.ENTITY.getNumber();
        String ic = DimTypesEnum.INTERCOMPANY.getNumber();
        if (!isAlternateFloat || rows == null || !floatNumbers.contains(org) || !floatNumbers.contains(ic)) {
            return rows;
        }
        Map<String, List<Row>> byPair = new HashMap<>(rows.size());
        for (Row row : rows) {
            byPair.computeIfAbsent(row.getString(org) + '|' + row.getString(ic), k -> new ArrayList<>(1)).add(row);
        }
        Set<Row> ordered = new LinkedHashSet<>(rows.size());
        for (Row row : rows) {
            if (ordered.add(row)) {
                List<Row> mirrors = byPair.get(row.getString(ic) + '|' + row.getString(org));
                if (mirrors != null) {
                    ordered.addAll(mirrors);
                }
            }
        }
        return new ArrayList<>(ordered);
    }

    /**
     * The float range of the area that holds the row (isRow) or the column: the range of the base
     * point floating there, else the whole area.
     */
    public static RangeModel getFloatRangeModel(PositionInfo pos, int index, boolean isRow) {
        for (BasePointInfo bp : pos.getBasePoints()) {
            if (bp.getDynaRange() == null || bp.getDynaRange().isEmpty()) {
                continue;
            }
            RangeModel range = new RangeModel(bp.getDynaRange());
            if (isRow ? range.isRowInArea(index) : range.isColInArea(index)) {
                return range;
            }
        }
        return new RangeModel(pos.getAreaRange());
    }

    private static String cacheKey(Object modelId, Object templateId) {
        return CACHE_PREFIX + modelId + '_' + templateId;
    }
}
