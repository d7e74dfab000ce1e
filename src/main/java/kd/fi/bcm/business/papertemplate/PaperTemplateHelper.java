package kd.fi.bcm.business.papertemplate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Helpers of the paper templates (entry templates included): their applicable scenarios.
 */
public class PaperTemplateHelper {

    private static final String SCENARIO = "Scenario";

    /** isexcept of a scenario row that is left out of the applicable ones. */
    private static final String EXCEPT = "1";

    private PaperTemplateHelper() {
    }

    /**
     * Whether the applicable scenarios of a template resolve to at least one scenario: each row (id,
     * scope, isexcept) stands for the scenarios its scope gives from the member; those of the rows
     * left out are taken from those of the others.
     */
    public static boolean checkEffectiveScenario(long modelId, List<Map<String, Object>> sceneList) {
        Dimension scenario = SchemeContext.getInstanceThreadCahce(modelId).getDimensionByNumber(SCENARIO);
        DimensionScope taken = new DimensionScope(String.valueOf(modelId), scenario);
        DimensionScope leftOut = new DimensionScope(String.valueOf(modelId), scenario);
        for (Map<String, Object> scene : sceneList) {
            int scope = Integer.parseInt(String.valueOf(scene.get("scope")));
            (EXCEPT.equals(String.valueOf(scene.get("isexcept"))) ? leftOut : taken).addDimeMemRange(LongUtil.toLong(scene.get("id")), scope);
        }
        Set<Long> ids = new HashSet<>(taken.getResolveScopeIds());
        if (!leftOut.isEmpty()) {
            ids.removeAll(leftOut.getResolveScopeIds());
        }
        return !ids.isEmpty();
    }

    /**
     * Writes the effective periods chosen for a template into its "effective" rows: a key
     * "group@yearId@applytype@yearscope" (year "null" for none) gives a row a period of its set, or
     * one row without period when the set is empty (all periods). No periods chosen: no rows.
     */
    public static void buildTemplateEffectDate(Map<String, Set<Long>> effectiveData, DynamicObject template) {
        DynamicObjectCollection rows = template.getDynamicObjectCollection("effective");
        rows.clear();
        if (effectiveData == null) {
            return;
        }
        for (Map.Entry<String, Set<Long>> entry : new TreeMap<>(effectiveData).entrySet()) {
            String[] split = entry.getKey().split("@");
            Long yearId = "null".equals(split[1]) ? null : Long.valueOf(split[1]);
            List<Long> periods = new ArrayList<>(entry.getValue() == null ? Collections.emptySet() : entry.getValue());
            if (periods.isEmpty()) {
                periods.add(null);
            }
            for (Long periodId : periods) {
                DynamicObject row = rows.addNew();
                row.set("seq", split[0]);
                row.set("effectiveyear", yearId);
                row.set("applytype", split[2]);
                row.set("yearscope", split[3]);
                row.set("effectiveperiod", periodId);
            }
        }
    }

    /**
     * Replaces the applicable scenarios of a template group of the type (bcm_tmplscenario): one row a
     * chosen scenario (id, scope, isexcept of each item).
     */
    public static void saveTmplScene(long modelId, PaperTemplateTypeEnum type, long groupId,
            List<Map<String, Object>> items) {
        DeleteServiceHelper.delete("bcm_tmplscenario", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("groupid", "=", groupId),
                new QFilter("type", "=", type.getCode())});
        if (items == null || items.isEmpty()) {
            return;
        }
        List<DynamicObject> scenes = new ArrayList<>(items.size());
        for (Map<String, Object> item : items) {
            DynamicObject scene = BusinessDataServiceHelper.newDynamicObject("bcm_tmplscenario");
            scene.set("model", modelId);
            scene.set("groupid", groupId);
            scene.set("scenario", LongUtil.toLong(item.get("id")));
            scene.set("scope", item.get("scope") == null ? null : String.valueOf(item.get("scope")));
            scene.set("isexcept", item.get("isexcept") == null ? null : String.valueOf(item.get("isexcept")));
            scene.set("type", type.getCode());
            scenes.add(scene);
        }
        SaveServiceHelper.save(scenes.toArray(new DynamicObject[0]));
    }
}
