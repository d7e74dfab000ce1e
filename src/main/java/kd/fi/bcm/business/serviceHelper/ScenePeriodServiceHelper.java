/*
 * Loads a model's scenario members by number in one query and turns each one's sceneperiod rows
 * into a list of period ids, keyed by scenario number.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The periods a scenario applies to (bcm_scenemembertree.sceneperiod).
 */
public class ScenePeriodServiceHelper {

    private ScenePeriodServiceHelper() {
    }

    /**
     * Scenario number to the ids of its applicable periods; a scenario without any lists none.
     */
    public static Map<String, List<Long>> getScenePeriodByModel(long modelId, List<String> scenarioNumbers) {
        Map<String, List<Long>> result = new HashMap<>(scenarioNumbers.size());
        // Only this model's scenarios whose numbers are in the list are loaded, so a requested
        // number with no match gets no key at all.
        DynamicObject[] scenes = BusinessDataServiceHelper.load("bcm_scenemembertree", "id,number,sceneperiod",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "in", scenarioNumbers)});
        for (DynamicObject scene : scenes) {
            List<Long> periodIds = new ArrayList<>(12);
            for (DynamicObject row : scene.getDynamicObjectCollection("sceneperiod")) {
                DynamicObject period = row.getDynamicObject("fbasedataid");
                // When the row holds no loaded period object, the id comes from the raw
                // fbasedataid_id field instead.
                periodIds.add(period != null ? period.getLong("id") : row.getLong("fbasedataid_id"));
            }
            // If two loaded rows share a number, the later list replaces the earlier one.
            result.put(scene.getString("number"), periodIds);
        }
        return result;
    }
}
