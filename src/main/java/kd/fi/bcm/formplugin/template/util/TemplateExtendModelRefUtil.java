package kd.fi.bcm.formplugin.template.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.TemplateUsageEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

/**
 * The extension data models (bcm_extendsmodel) that the areas of a template refer to.
 */
public final class TemplateExtendModelRefUtil {

    private TemplateExtendModelRefUtil() {
    }

    /**
     * The model's extension data models: number to id.
     */
    public static Map<String, Long> getAllExtendDataModel(long modelId) {
        Map<String, Long> models = new LinkedHashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query("bcm_extendsmodel", "id,number",
                new QFilter[]{new QFilter("model", "=", modelId)}, "number")) {
            models.put(row.getString("number"), row.getLong("id"));
        }
        return models;
    }

    /**
     * The extension data models of the given ids, loaded with their dimension and field entries.
     */
    public static Map<Long, ExtendsModel> batchGetExtendsModels(Set<Long> extIds) {
        Map<Long, ExtendsModel> models = new LinkedHashMap<>(extIds.size() * 2);
        for (Long id : extIds) {
            models.put(id, ExtendsModel.getExtendsModel(id));
        }
        return models;
    }
    /** Whether the template is read-only or made for queries (usage FORQUERY). */
    public static boolean isOnlyReadOrQueryTm(TemplateModel template) {
        return template != null && (template.getIsOnlyRead()
                || TemplateUsageEnum.FORQUERY.getValue().equals(template.getUsage()));
    }

    /** The extension data areas of the sheet. */
    private static List<PositionInfo> extAreas(SpreadManager sm) {
        List<PositionInfo> areas = new ArrayList<>(4);
        for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
            if (ps.getExtendInfo() != null) {
                areas.add(ps);
            }
        }
        return areas;
    }

    /** The extension data models the areas use that the model has: number to id. */
    public static Map<String, Long> getExtDataModelMap(Set<PositionInfo> positions, long modelId) {
        Map<String, Long> all = getAllExtendDataModel(modelId);
        Map<String, Long> used = new LinkedHashMap<>(4);
        for (PositionInfo ps : positions) {
            if (ps.getExtendInfo() != null && all.containsKey(ps.getExtendInfo().getExtModelNumber())) {
                used.put(ps.getExtendInfo().getExtModelNumber(), all.get(ps.getExtendInfo().getExtModelNumber()));
            }
        }
        return used;
    }

    /** The numbers of the fields of the extension data model that must be filled or are checked unique. */
    public static List<String> getMustInputColField(ExtendsModel extendsModel) {
        List<String> fields = new ArrayList<>(4);
        if (extendsModel != null) {
            for (FieldEntry field : extendsModel.getFieldEntry()) {
                if (field.getIsNecessary() || field.getUniqueCheck()) {
                    fields.add(field.getNumber());
                }
            }
        }
        return fields;
    }

    /**
     * Refuses (with the message) an extension data area on a template that does not fix the
     * common dimensions of extension data (scenario, year, period, currency, entity, process,
     * audit trail) as page, view point or filter dimensions.
     */
    public static void isExtTemplateCheckDimension(TemplateModel template, String message) {
        Set<String> fixed = new HashSet<>(16);
        template.getPageDimensionEntries().forEach(e -> fixed.add(e.getDimension().getNumber()));
        template.getViewPointDimensionEntries().forEach(e -> fixed.add(e.getDimension().getNumber()));
        template.getFilterDimensionEntries().forEach(e -> fixed.add(e.getDimension().getNumber()));
        if (!fixed.containsAll(ExtDataUtil.fixDims)) {
            throw new KDBizException(message);
        }
    }

    /** Whether every data area of the template is an extension data area. */
    public static boolean isSingleExtTemplate(SpreadManager sm, TemplateModel template) {
        if (template.getAreaRangeEntries().isEmpty()) {
            return false;
        }
        return template.getAreaRangeEntries().stream().allMatch(area -> {
            PositionInfo ps = sm.getAreaManager().findPositionInfo(area.getStartPosition(), area.getAreaRange());
            return ps != null && ps.getExtendInfo() != null;
        });
    }

    /**
     * The extension data areas that leave out a field their model needs filled (with
     * {@code withUnique} also a field checked unique), as a message; empty when none does.
     */
    public static String showNotSetMustInputColFieldMessage(boolean withUnique, SpreadManager sm, long modelId) {
        Map<String, Long> models = getAllExtendDataModel(modelId);
        StringBuilder sb = new StringBuilder();
        for (PositionInfo ps : extAreas(sm)) {
            Long extId = models.get(ps.getExtendInfo().getExtModelNumber());
            if (extId == null) {
                continue;
            }
            List<String> missing = new ArrayList<>(2);
            for (FieldEntry field : ExtendsModel.getExtendsModel(extId).getFieldEntry()) {
                boolean must = field.getIsNecessary() || withUnique && field.getUniqueCheck();
                if (must && !ps.getExtendInfo().getCols().contains(field.getNumber())
                        && !ExtDataUtil.fixDims.contains(field.getNumber())) {
                    missing.add(field.getNumber());
                }
            }
            if (!missing.isEmpty()) {
                sb.append(String.format(ResManager.loadKDString("拓展数据区域%1$s未设置必录或唯一性校验字段：%2$s。",
                        "TemplateExtendModelRefUtil_1", "fi-bcm-formplugin", new Object[0]), ps.getAreaRange(), String.join(",", missing)));
            }
        }
        return sb.toString();
    }

    /** The extension data areas whose extension data model the model no longer has, as a message; empty when none. */
    public static String showExtDataModelValidMessage(SpreadManager sm, long modelId, TemplateModel template) {
        Map<String, Long> models = getAllExtendDataModel(modelId);
        StringBuilder sb = new StringBuilder();
        for (PositionInfo ps : extAreas(sm)) {
            if (!models.containsKey(ps.getExtendInfo().getExtModelNumber())) {
                sb.append(String.format(ResManager.loadKDString("拓展数据区域%1$s的拓展数据模型%2$s不存在。",
                        "TemplateExtendModelRefUtil_2", "fi-bcm-formplugin", new Object[0]), ps.getAreaRange(),
                        ps.getExtendInfo().getExtModelNumber()));
            }
        }
        return sb.toString();
    }

    /**
     * Takes the column field marks ("ext_col") off the head cells (first row) of the extension data
     * areas whose field the area no longer shows.
     */
    public static void deleteTopSetting(SpreadManager sm, TemplateModel template) {
        for (PositionInfo ps : extAreas(sm)) {
            RangeModel range = new RangeModel(ps.getAreaRange());
            List<String> cols = ps.getExtendInfo().getCols();
            sm.getEffectiveSheet().iteratorRangeCells(range.getY_start(), range.getY_start(), range.getX_start(), range.getX_end(), cell -> {
                String col = cell.getEXTColNumber();
                if (!col.isEmpty() && !cols.contains(col) && !DimTypesEnum.ENTITY.getNumber().equals(col)) {
                    cell.removeUserObject("ext_col");
                }
            });
        }
    }

    /** Keeps which extension data models the template's areas use (bcm_extmodelref: model, template, extmodel), replacing what was kept. */
    public static void saveExtModelRefTemplate(SpreadManager sm, TemplateModel template) {
        DeleteServiceHelper.delete("bcm_extmodelref", new QFilter[]{new QFilter("model", "=", template.getModelId()),
                new QFilter("template", "=", template.getId())});
        List<DynamicObject> refs = new ArrayList<>(2);
        for (Long extId : new HashSet<>(getExtDataModelMap(sm.getAreaManager().getPostionInfoSet(), template.getModelId()).values())) {
            DynamicObject ref = BusinessDataServiceHelper.newDynamicObject("bcm_extmodelref");
            ref.set("model", template.getModelId());
            ref.set("template", template.getId());
            ref.set("extmodel", extId);
            refs.add(ref);
        }
        if (!refs.isEmpty()) {
            SaveServiceHelper.save(refs.toArray(new DynamicObject[0]));
        }
    }
}
