package kd.fi.bcm.business.reportlist.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.fi.bcm.business.papertemplate.filterchain.filter.SceneFilter;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateUtil;

/**
 * Templates read for the report list, from the template cache or freshly loaded.
 */
public class ReportRedisCache {

    private ReportRedisCache() {
    }

    /**
     * The templates of the model with the ids; fromCache false loads them anew.
     */
    public static List<TemplateModel> queryTemplateModelFromCache(Collection<Long> templateIds, long modelId, boolean fromCache) {
        return TemplateUtil.batchGetTemplateModel(new ArrayList<>(templateIds), modelId, fromCache);
    }

    /**
     * Those of the model's templates that apply to the scenario (the scenario settings of their
     * version groups, see SceneFilter); without a scenario (0) all of them.
     */
    public static Set<Long> getSenceTemplates(Set<Long> templateIds, long modelId, long scenarioId) {
        if (scenarioId == 0L || templateIds.isEmpty()) {
            return templateIds;
        }
        return SceneFilter.filterByScene("bcm_templateentity", modelId,
                templateIds, scenarioId);
    }

    /**
     * Forgets what is kept of the scenarios a template of the model applies to (after its save).
     * getSenceTemplates reads the scenario settings anew on every call, so nothing is kept here.
     */
    public static void removeSenceTemplatesCache(long modelId, long templateId) {
        // the scenario settings are not cached (see getSenceTemplates)
    }
}
