package kd.fi.bcm.business.util;

import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;

/**
 * The HW edition's model parameters (set from the parameter list's "set type" page).
 */
public class HWModelParamUtil {

    /** The model parameter that holds the model's kind (an HWModelTypeEnum number). */
    public static final String MODEL_TYPE = "HWModelType";

    private HWModelParamUtil() {
    }

    /**
     * The model's kind (HWModelTypeEnum number) as its parameter holds it; "" when it holds none.
     */
    public static String getModelType(long modelId) {
        String type = ConfigServiceHelper.getStringParam(modelId, MODEL_TYPE);
        return type == null ? "" : type.trim();
    }
}
