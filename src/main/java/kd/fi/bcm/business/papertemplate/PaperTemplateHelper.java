package kd.fi.bcm.business.papertemplate;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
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
    public static void buildTemplateEffectDate(Map<String, Set<Long>> effectiveData, kd.bos.dataentity.entity.DynamicObject template) {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = template.getDynamicObjectCollection("effective");
        rows.clear();
        if (effectiveData == null) {
            return;
        }
        for (Map.Entry<String, Set<Long>> entry : new java.util.TreeMap<>(effectiveData).entrySet()) {
            String[] split = entry.getKey().split("@");
            Long yearId = "null".equals(split[1]) ? null : Long.valueOf(split[1]);
            java.util.List<Long> periods = new java.util.ArrayList<>(entry.getValue() == null ? java.util.Collections.emptySet() : entry.getValue());
            if (periods.isEmpty()) {
                periods.add(null);
            }
            for (Long periodId : periods) {
                kd.bos.dataentity.entity.DynamicObject row = rows.addNew();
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
    public static void saveTmplScene(long modelId, kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum type, long groupId,
            List<Map<String, Object>> items) {
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete("bcm_tmplscenario", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("model", "=", modelId), new kd.bos.orm.query.QFilter("groupid", "=", groupId),
                new kd.bos.orm.query.QFilter("type", "=", type.getCode())});
        if (items == null || items.isEmpty()) {
            return;
        }
        java.util.List<kd.bos.dataentity.entity.DynamicObject> scenes = new java.util.ArrayList<>(items.size());
        for (Map<String, Object> item : items) {
            kd.bos.dataentity.entity.DynamicObject scene = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_tmplscenario");
            scene.set("model", modelId);
            scene.set("groupid", groupId);
            scene.set("scenario", LongUtil.toLong(item.get("id")));
            scene.set("scope", item.get("scope") == null ? null : String.valueOf(item.get("scope")));
            scene.set("isexcept", item.get("isexcept") == null ? null : String.valueOf(item.get("isexcept")));
            scene.set("type", type.getCode());
            scenes.add(scene);
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(scenes.toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
    }
}
