package kd.fi.bcm.business.dimension.helper;

import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;

/**
 * Model-wide settings that the dimension screens read.
 */
public class ModelServiceHelper {

    private ModelServiceHelper() {
    }

    /**
     * Whether the model supports dynamically calculated members: its parameter CM006, set when the model is
     * created from whether its data source supports it.
     */
    public static boolean isDynamicComputing(long modelId) {
        return ConfigServiceHelper.getBoolParam(modelId, "CM006");
    }
}
