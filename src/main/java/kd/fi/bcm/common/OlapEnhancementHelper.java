package kd.fi.bcm.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Optional features of a model's cube.
 */
public class OlapEnhancementHelper {

    private OlapEnhancementHelper() {
    }

    /**
     * True when the model's cube keeps the history of its cell changes (the model's
     * "enableaudit").
     */
    public static boolean isCubeEnableAudit(String modelNumber) {
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "enableaudit",
                new QFilter[]{new QFilter("number", "=", modelNumber)});
        return model != null && model.getBoolean("enableaudit");
    }
}
