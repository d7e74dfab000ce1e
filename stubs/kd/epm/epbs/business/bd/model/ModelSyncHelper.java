// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.business.bd.model;

import java.util.List;

/** Keeps the EPM base model list (entity epbs_model) in step with the application's models. */
public class ModelSyncHelper {
    private static final String ENTITY = "epbs_model";

    public static void saveEpbsModel(long modelId, String reportType) {
        java.util.Map<String, Object> row = new java.util.LinkedHashMap<>();
        row.put("id", modelId);
        row.put("reporttype", reportType);
        standin.DataStore.get().put(ENTITY, row);
    }

    public static void updateEpbsModel(List<Long> modelIds) {
        for (Long id : modelIds) {
            kd.bos.dataentity.entity.DynamicObject model = standin.Entities.load("bcm_model", id);
            if (model != null) {
                saveEpbsModel(id, model.getString("reporttype"));
            }
        }
    }

    public static void deleteEpbsModel(List<Long> modelIds) {
        modelIds.forEach(id -> standin.DataStore.get().remove(ENTITY, id));
    }
}
