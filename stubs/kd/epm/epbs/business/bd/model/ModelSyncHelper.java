// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.business.bd.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** Keeps the EPM base model list (entity epbs_model) in step with the application's models. */
public class ModelSyncHelper {
    private static final String ENTITY = "epbs_model";

    public static void saveEpbsModel(long modelId, String reportType) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", modelId);
        row.put("reporttype", reportType);
        standin.DataStore.get().put(ENTITY, row);
    }

    public static void updateEpbsModel(List<Long> modelIds) {
        for (Long id : modelIds) {
            DynamicObject model = standin.Entities.load("bcm_model", id);
            if (model != null) {
                saveEpbsModel(id, model.getString("reporttype"));
            }
        }
    }

    public static void deleteEpbsModel(List<Long> modelIds) {
        modelIds.forEach(id -> standin.DataStore.get().remove(ENTITY, id));
    }
}
