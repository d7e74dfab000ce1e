package kd.fi.bcm.business.preload;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.ConfigurationUtil;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Loads member trees into the member cache ahead of use.
 */
public class DataPreLoadServiceHelper {

    /** The models to preload: model numbers separated by commas. */
    public static final String PRELOAD_MODELS = "fi.bcm.preload.models";

    private DataPreLoadServiceHelper() {
    }

    /** Loads every dimension's member tree of the models named in the configuration. */
    public static void preLoadMembersByConfig() {
        String models = ConfigurationUtil.getString(PRELOAD_MODELS, "");
        for (String modelNumber : models.split(",")) {
            String number = modelNumber.trim();
            long modelId = number.isEmpty() ? 0L : MemberReader.findModelIdByNum(number);
            if (modelId == 0L) {
                continue;
            }
            for (Map.Entry<String, DynamicObject> dim
                    : MemberReader.getDimDyoByModelId(modelId).entrySet()) {
                MemberReader.getAllNodeByDimNum(dim.getKey(), number);
            }
        }
    }
}
