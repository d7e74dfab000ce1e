package kd.fi.bcm.business.template;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateUtil;

/**
 * Template permissions: the templates (bcm_templateentity) a user may see are those whose
 * permission class gives the user at least read access (see PermClassEntityHelper).
 */
public final class TemplatePermCrossUtil {

    private static final String TEMPLATE = "bcm_templateentity";

    private TemplatePermCrossUtil() {
    }

    /** Adds to ids every catalog below those in it (parentToIds: catalog id to its children's ids). */
    public static void appendSonCatalog(Set<Long> ids, Map<Long, List<Long>> parentToIds) {
        List<Long> todo = new ArrayList<>(ids);
        while (!todo.isEmpty()) {
            List<Long> children = parentToIds.get(todo.remove(todo.size() - 1));
            if (children != null) {
                for (Long child : children) {
                    if (ids.add(child)) {
                        todo.add(child);
                    }
                }
            }
        }
    }

    /** The ids of the model's templates the current user may see. */
    public static Set<Long> getAllTemplateIds(long modelId, boolean isQuery, boolean withDisabled) {
        Set<Long> ids = new LinkedHashSet<>(16);
        QFilter filter = new QFilter("model", "=", modelId);
        for (DynamicObject row : QueryServiceHelper.query(TEMPLATE, "id", new QFilter[]{filter})) {
            ids.add(row.getLong("id"));
        }
        return filterPerm(modelId, ids);
    }

    /** The condition on templates: of the model and visible to the current user. */
    public static QFilter getCommonTemplateQfilter(boolean isQuery, long modelId, boolean withDisabled) {
        return new QFilter("model", "=", modelId).and(new QFilter("id", "in", getAllTemplateIds(modelId, isQuery, withDisabled)));
    }

    /**
     * The templates (their versions in effect in the period) the current user may see, in the
     * order given.
     */
    public static List<TemplateModel> hasPermTemplates(List<Long> templateIds, Long modelId, long yearId, long scenarioId, long periodId) {
        Set<Long> right = new LinkedHashSet<>(TemplateUtil.getRightTplIdByVersioned(modelId, yearId, periodId,
                new LinkedHashSet<>(templateIds)).values());
        Set<Long> permitted = filterPerm(modelId, right);
        return TemplateUtil.batchGetTemplateModel(new ArrayList<>(permitted), modelId, true);
    }

    private static Set<Long> filterPerm(long modelId, Collection<Long> templateIds) {
        Set<Long> result = new LinkedHashSet<>(templateIds.size());
        long userId = RequestContext.get().getCurrUserId();
        for (Long id : templateIds) {
            if (!PermClassEntityHelper.PermClassEnum.NOPERM.getValue().equals(
                    PermClassEntityHelper.getPermission(TEMPLATE, modelId, id, userId))) {
                result.add(id);
            }
        }
        return result;
    }
}
