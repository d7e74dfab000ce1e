package kd.fi.bcm.business.reportlist.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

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
}
