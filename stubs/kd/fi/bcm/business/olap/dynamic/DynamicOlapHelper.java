// Stand-in for the application's cube server settings of dynamic (multi-caliber) models, written from its callers.
package kd.fi.bcm.business.olap.dynamic;

import java.util.LinkedHashMap;
import java.util.Map;

import standin.DataStore;

/*
 * The cube server is not here (see kd.fi.bcm.business.sql.OlapCube). Its settings per cube are rows of the
 * data-store entity "olap_cube": {"id": ..., "number": "<cube>", "model": <model id>, "dynamic": true|false}.
 */
public class DynamicOlapHelper {

    private static final String ENTITY = "olap_cube";

    private DynamicOlapHelper() {
    }

    /**
     * Whether a member with the aggregation sign (AggOprtEnum: "1" add, "-1" subtract, "0" skip) may sit under a
     * dynamically calculated parent: the cube computes such a parent by adding and subtracting its children.
     */
    public static boolean ifCanbeDynamicChild(String sign) {
        return "1".equals(sign) || "-1".equals(sign);
    }

    /** Turns the dynamic (multi-caliber) calculation of the model's cube on or off. */
    public static void setDynamicModel(long modelId, String cube, boolean dynamic) {
        DataStore store = DataStore.get();
        Map<String, Object> row = null;
        for (Map<String, Object> r : store.rows(ENTITY)) {
            if (cube.equals(r.get("number"))) {
                row = new LinkedHashMap<>(r);
                break;
            }
        }
        if (row == null) {
            row = new LinkedHashMap<>();
            row.put("id", store.newId());
            row.put("number", cube);
        }
        row.put("model", modelId);
        row.put("dynamic", dynamic);
        store.put(ENTITY, row);
    }
}
