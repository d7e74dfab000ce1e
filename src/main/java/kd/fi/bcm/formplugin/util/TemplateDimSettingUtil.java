package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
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
    public static kd.fi.bcm.business.template.model.Member convertDynaObj2Member(kd.bos.dataentity.entity.DynamicObject member) {
        kd.fi.bcm.business.template.model.Member result = new kd.fi.bcm.business.template.model.Member(member.getLong("id"),
                member.getString("number"), member.getString("name"), kd.fi.bcm.common.enums.RangeEnum.VALUE_10.getValue(), null);
        result.setDataEntityNumber(member.getDataEntityType().getName());
        return result;
    }

    /** A member of the tree, kept in the member entity given, chosen as itself. */
    public static kd.fi.bcm.business.template.model.Member convertMemberTree2Member(kd.fi.bcm.common.cache.IDNumberTreeNode node, String memberEntity) {
        kd.fi.bcm.business.template.model.Member result = new kd.fi.bcm.business.template.model.Member(node.getId(), node.getNumber(),
                node.getName(), kd.fi.bcm.common.enums.RangeEnum.VALUE_10.getValue(), null);
        result.setDataEntityNumber(memberEntity);
        return result;
    }
}
