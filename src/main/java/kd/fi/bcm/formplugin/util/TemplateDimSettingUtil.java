package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;

/**
 * The dimension settings (view points) of a template page.
 */
public class TemplateDimSettingUtil {

    private static final String ALL_POINT = "allPoint";

    private TemplateDimSettingUtil() {
    }

    /**
     * The element maps of the page's view points, as the page keeps them under "allPoint"; when
     * the page keeps none, one map per view point dimension of the template (sign and number the
     * dimension number, name its name, value the number of its member), kept under "allPoint"
     * when cache is true.
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> getPointEntry(AbstractTemplateBasePlugin plugin, TemplateModel template, boolean cache) {
        String all = plugin.getPageCache().get(ALL_POINT);
        if (all != null) {
            return (List<Map<String, String>>) SerializationUtils.fromJsonString(all, List.class);
        }
        List<Map<String, String>> points = new ArrayList<>(template.getViewPointDimensionEntries().size());
        for (ViewPointDimensionEntry entry : template.getViewPointDimensionEntries()) {
            Map<String, String> point = new HashMap<>(8);
            point.put("sign", entry.getDimension().getNumber());
            point.put("number", entry.getDimension().getNumber());
            point.put("name", entry.getDimension().getName());
            point.put("value", entry.getMember() == null ? null : entry.getMember().getNumber());
            points.add(point);
        }
        if (cache) {
            plugin.getPageCache().put(ALL_POINT, SerializationUtils.toJsonString(points));
        }
        return points;
    }

    /** A member (id, number, name) chosen as itself. */
    public static Member convertDynaObj2Member(DynamicObject member) {
        Member result = new Member(member.getLong("id"),
                member.getString("number"), member.getString("name"), RangeEnum.VALUE_10.getValue(), null);
        result.setDataEntityNumber(member.getDataEntityType().getName());
        return result;
    }

    /** A member of the tree, kept in the member entity given, chosen as itself. */
    public static Member convertMemberTree2Member(IDNumberTreeNode node, String memberEntity) {
        Member result = new Member(node.getId(), node.getNumber(),
                node.getName(), RangeEnum.VALUE_10.getValue(), null);
        result.setDataEntityNumber(memberEntity);
        return result;
    }

    /** The model's dimensions (bcm_dimension rows), in their order. */
    private static List<DynamicObject> modelDimensions(long modelId) {
        return QueryServiceHelper.query("bcm_dimension",
                "id,number,name,membermodel,fieldmapped,shortnumber,dseq,issysdimension",
                new QFilter[]{new QFilter("model", "=", modelId)}, "dseq");
    }

    /** The numbers of the dimensions the template places: page, page property, filter and data area dimensions. */
    private static Set<String> placedDimensions(TemplateModel template) {
        Set<String> placed = new HashSet<>(16);
        template.getPageDimensionEntries().forEach(e -> placed.add(e.getDimension().getNumber()));
        template.getPagePropEntries().forEach(e -> placed.add(e.getDimension().getNumber()));
        template.getFilterDimensionEntries().forEach(e -> placed.add(e.getDimension().getNumber()));
        template.getAreaRangeEntries().forEach(area -> {
            area.getRowDimEntries().forEach(e -> placed.add(e.getDimension().getNumber()));
            area.getColDimEntries().forEach(e -> placed.add(e.getDimension().getNumber()));
        });
        return placed;
    }

    /**
     * Gives every dimension of the model that the template places nowhere (page, filter, data area)
     * a view point, its member the dimension's root (the member of the dimension's number); with
     * {@code reset} the view points already there go back to the root too. The view points are
     * kept under "allPoint" for fillBack2TemplateModel.
     */
    public static void setDefaultValue(AbstractTemplateBasePlugin plugin, TemplateModel template, IFormView view, boolean reset) {
        List<Map<String, String>> points = new ArrayList<>(getPointEntry(plugin, template, false));
        Set<String> placed = placedDimensions(template);
        Set<String> pointed = new HashSet<>(8);
        points.removeIf(p -> placed.contains(p.get("number")));
        points.forEach(p -> {
            pointed.add(p.get("number"));
            if (reset || p.get("value") == null) {
                p.put("value", p.get("number"));
            }
        });
        for (DynamicObject dim : modelDimensions(template.getModelId())) {
            String number = dim.getString("number");
            if (placed.contains(number) || !pointed.add(number)) {
                continue;
            }
            Map<String, String> point = new HashMap<>(8);
            point.put("sign", number);
            point.put("number", number);
            point.put("name", dim.getString("name"));
            point.put("value", number);
            points.add(point);
        }
        plugin.getPageCache().put(ALL_POINT, SerializationUtils.toJsonString(points));
    }

    /**
     * Makes the template's view points those kept under "allPoint" (each with the member of its
     * value; a value the dimension has no member of is left out); with {@code clear} "allPoint"
     * is dropped after.
     */
    public static void fillBack2TemplateModel(AbstractTemplateBasePlugin plugin, TemplateModel template, boolean clear) {
        List<Map<String, String>> points = getPointEntry(plugin, template, false);
        Map<String, DynamicObject> dims = new HashMap<>(16);
        modelDimensions(template.getModelId()).forEach(d -> dims.put(d.getString("number"), d));
        List<ViewPointDimensionEntry> entries = new ArrayList<>(points.size());
        for (Map<String, String> point : points) {
            DynamicObject dim = dims.get(point.get("number"));
            if (dim == null || point.get("value") == null) {
                continue;
            }
            Dimension dimension = new Dimension(dim);
            DynamicObject member = QueryServiceHelper.queryOne(dim.getString("membermodel"),
                    "id,number,name", new QFilter[]{new QFilter("model", "=", template.getModelId()),
                            new QFilter("number", "=", point.get("value"))});
            if (member == null) {
                continue;
            }
            Member m = new Member(member.getLong("id"),
                    member.getString("number"), member.getString("name"), RangeEnum.VALUE_10.getValue(), dimension);
            entries.add(new ViewPointDimensionEntry(dimension, m));
        }
        template.getViewPointDimensionEntries().clear();
        template.getViewPointDimensionEntries().addAll(entries);
        if (clear) {
            plugin.getPageCache().remove(ALL_POINT);
        }
    }

    /**
     * Whether the template places every dimension of the model (page, filter, view point or data
     * area); false when the model got a dimension the template does not know yet.
     */
    public static boolean checkDimension(AbstractTemplateBasePlugin plugin, TemplateModel template) {
        Set<String> known = placedDimensions(template);
        template.getViewPointDimensionEntries().forEach(e -> known.add(e.getDimension().getNumber()));
        return modelDimensions(template.getModelId()).stream().allMatch(d -> known.contains(d.getString("number")));
    }
}
