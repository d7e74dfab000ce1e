package kd.fi.bcm.formplugin.report.floatreport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.SequenceInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.DimMember;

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
     * Whether the sheet floats alternately; with {@code orDefault} a sheet that was never set gives
     * true, else false.
     */
    public static boolean isAlternateFloat(SpreadManager sm, boolean orDefault) {
        Object set = sm == null ? null : sm.getBook().getSheet(0).getUserObject(ALTERNATEFLOAT);
        return set == null ? orDefault : Boolean.TRUE.equals(set);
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

    /**
     * Drops, from the member scopes of the base point's lines, the members no longer in the model
     * (variables and custom scopes stay), so the float is built from existing members only.
     */
    public static void fixBaseInfo(long modelId, BasePointInfo basePoint) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        for (BasePointInnerLineInfo line : basePoint.getBasePointInnerLineInfo()) {
            List<DynaMembScopeInfo> kept = new ArrayList<>(line.getDynaMembScopes().size());
            for (DynaMembScopeInfo scope : line.getDynaMembScopes()) {
                DimMember m = scope.getMember();
                if (scope.isCustom() || m == null || m.getDimension() == null
                        || SystemVarsEnum.getByNumber(m.getNumber()) != null
                        || MemberReader.findMemberByNumber(modelNumber, m.getDimension().getNumber(),
                                m.getNumber()) != IDNumberTreeNode.NotFoundTreeNode) {
                    kept.add(scope);
                }
            }
            if (kept.size() != line.getDynaMembScopes().size()) {
                line.setDynaMembScopes(kept);
            }
        }
    }

    /** The cells of an area's sequence column (or row) over the area as it is now. */
    private static RangeModel seqCells(PositionInfo pos) {
        RangeModel seq = new RangeModel(pos.getSequenceInfo().getSeqArea());
        RangeModel area = new RangeModel(pos.getAreaRange());
        boolean byRow = seq.getColSize() <= seq.getRowSize();
        return byRow ? new RangeModel(seq.getX_start(), seq.getX_end(), area.getY_start(), area.getY_end())
                : new RangeModel(area.getX_start(), area.getX_end(), seq.getY_start(), seq.getY_end());
    }

    /** Clears the numbers of the sequence areas, before floats change the lines. */
    public static void clearOldSeqInfo(SpreadManager sm) {
        for (PositionInfo pos : sm.getAreaManager().getPostionInfoSet()) {
            if (pos.getSequenceInfo() != null && pos.getSequenceInfo().getSeqArea() != null && !pos.getSequenceInfo().isFixValue()) {
                sm.getEffectiveSheet().iteratorRangeCells(seqCells(pos), cell -> cell.setValue(null));
            }
        }
    }

    /**
     * Numbers the lines of the sequence areas again: prefix, number and suffix from the start
     * value (or on from the area it continues), one per line holding data in its data area.
     */
    /**
     * Numbers the sequence areas again (see reGenerateSeqCol(SpreadManager)) and sends the new
     * numbers to the sheet on the page.
     */
    public static void reGenerateSeqCol(SpreadManager sm, SpreadEasyInvoker invoker) {
        reGenerateSeqCol(sm);
        invoker.setBatch(true);
        for (PositionInfo pos : sm.getAreaManager().getPostionInfoSet()) {
            SequenceInfo info = pos.getSequenceInfo();
            if (info == null || info.getSeqArea() == null || info.isFixValue()) {
                continue;
            }
            sm.getEffectiveSheet().iteratorRangeCells(seqCells(pos), cell -> invoker.updataValue(cell.getRow(), cell.getCol(), cell.getValue()));
        }
        invoker.startToInvoke();
    }

    public static void reGenerateSeqCol(SpreadManager sm) {
        Map<SequenceInfo, Integer> last = new HashMap<>(4);
        Sheet sheet = sm.getEffectiveSheet();
        for (PositionInfo pos : sm.getAreaManager().getPostionInfoSet()) {
            SequenceInfo info = pos.getSequenceInfo();
            if (info == null || info.getSeqArea() == null || info.isFixValue()) {
                continue;
            }
            RangeModel cells = seqCells(pos);
            RangeModel area = new RangeModel(pos.getAreaRange());
            boolean byRow = cells.getColSize() <= cells.getRowSize();
            int n = info.getFromarea() != null && last.containsKey(info.getFromarea()) ? last.get(info.getFromarea()) + 1 : info.getInitvalue();
            for (int i = byRow ? cells.getY_start() : cells.getX_start(); i <= (byRow ? cells.getY_end() : cells.getX_end()); i++) {
                boolean hasData = false;
                for (int j = byRow ? area.getX_start() : area.getY_start(); j <= (byRow ? area.getX_end() : area.getY_end()) && !hasData; j++) {
                    Cell c = byRow ? sheet.getCell(i, j) : sheet.getCell(j, i);
                    hasData = c != null && (c.isMdDataDomain() || !c.getMemberFromUserObject().isEmpty());
                }
                Cell seqCell = byRow ? sheet.getCell(i, cells.getX_start(), true) : sheet.getCell(cells.getY_start(), i, true);
                if (hasData) {
                    seqCell.setValue((info.getPrefix() == null ? "" : info.getPrefix()) + n + (info.getSuffix() == null ? "" : info.getSuffix()));
                    last.put(info, n);
                    n++;
                } else {
                    seqCell.setValue(null);
                }
            }
        }
    }

    /** Whether the cell locks of the sheet have already been taken over from its client layout (see TemplateUtil.setTemplateLockedCellStatus). */
    public static boolean isSyncLockStatus(Sheet sheet) {
        return Boolean.TRUE.equals(sheet.getUserObject(SYNC_LOCK_STATUS));
    }

    /** sheet user object: the sheet's cell locks follow its client layout */
    public static final String SYNC_LOCK_STATUS = "syncLockStatus";
}
