package kd.fi.bcm.business.adjust.util;

import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The cached views of a model's adjustment templates, kept in the application's shared cache: the
 * templates that apply to the scenarios of the model, and the distribution of the templates a
 * scenario offers. A change to a template (its scenes, its status) makes them stale.
 */
public class AdjustTemplateHelper {

    /** Prefix of the cached scene templates of a model ("bcm_adjtpl_scene_" + model number). */
    public static final String SCENE_TEMPLATE_PREFIX = "bcm_adjtpl_scene_";

    /** Prefix of the cached template distribution of a scenario ("bcm_adjtpl_dispense_" + model number + "_" + scenario id). */
    public static final String DISTRIBUTE_PREFIX = "bcm_adjtpl_dispense_";

    private AdjustTemplateHelper() {
    }

    /** Forgets the cached templates of every scenario of the model. */
    public static void clearAllSceneTemplateCache(long modelId) {
        AppCacheServiceHelper.remove(SCENE_TEMPLATE_PREFIX + MemberReader.findModelNumberById(modelId));
    }

    /** Forgets the cached template distribution of the scenario of the model. */
    public static void clearDistributeMapFromAllCache(long modelId, long scenarioId) {
        AppCacheServiceHelper.remove(DISTRIBUTE_PREFIX + MemberReader.findModelNumberById(modelId) + "_" + scenarioId);
    }
}
