/*
 * Orders templates for data collection. Only the ids that the versioning lookup maps to themselves
 * for the year and period are kept. Those are ranked by the setorder of their group in the model's
 * bcm_datacollectorder rows, and the ids are returned as strings.
 */
package kd.fi.bcm.business.template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.TemplateUtil;

/**
 * The order in which templates are collected.
 */
public class TemplateSortUtil {

    private TemplateSortUtil() {
    }

    /**
     * The templates in effect in the year and period, as id strings, in the data collection order set for the
     * model (bcm_datacollectorder.setorder of the template's group); templates without an order follow in the
     * order given.
     */
    public static List<String> sort(long modelId, long fyId, long periodId, List<Long> templateIds) {
        // Drops duplicate ids and keeps the first-seen order.
        LinkedHashSet<Long> ids = new LinkedHashSet<>(templateIds);
        Map<Long, Long> right = TemplateUtil.getRightTplIdByVersioned(modelId, fyId, periodId, ids);
        List<Long> inEffect = new ArrayList<>(ids.size());
        for (Long id : ids) {
            // An id that the lookup maps to a different version is dropped, e.g. 5 mapped to 7; 7
            // stays only if it was given too.
            if (id.equals(right.get(id))) {
                inEffect.add(id);
            }
        }
        Map<Long, Integer> orderOfGroup = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_datacollectorder", "group,setorder",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            // If a group has several rows, the last one read wins.
            orderOfGroup.put(row.getLong("group"), row.getInt("setorder"));
        }
        Map<Long, Integer> orderOfTemplate = new HashMap<>(inEffect.size());
        // No template query runs when no id is left.
        if (!inEffect.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query("bcm_templateentity", "id,group",
                    new QFilter[]{new QFilter("id", "in", inEffect)})) {
                Integer order = orderOfGroup.get(row.getLong("group"));
                if (order != null) {
                    orderOfTemplate.put(row.getLong("id"), order);
                }
            }
        }
        // A missing order counts as Integer.MAX_VALUE, so such templates go last; the stable sort
        // keeps ties in input order, e.g. orders A=2, B none, C=1 give C, A, B.
        inEffect.sort((a, b) -> Integer.compare(orderOfTemplate.getOrDefault(a, Integer.MAX_VALUE),
                orderOfTemplate.getOrDefault(b, Integer.MAX_VALUE)));
        List<String> result = new ArrayList<>(inEffect.size());
        inEffect.forEach(id -> result.add(String.valueOf(id)));
        return result;
    }
}
