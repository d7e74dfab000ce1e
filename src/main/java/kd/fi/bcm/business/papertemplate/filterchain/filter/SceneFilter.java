package kd.fi.bcm.business.papertemplate.filterchain.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.papertemplate.filterchain.IPaperTmplFilter;

/**
 * Keeps the templates that apply to a scenario: the scenario settings of a template's group
 * (bcm_tmplscenario: groupid, scenario, isexcept) name it and do not except it; a group without
 * settings applies to every scenario. Without a scenario every template is kept.
 */
public class SceneFilter implements IPaperTmplFilter {

    private final Long sceneId;

    public SceneFilter(Long sceneId) {
        this.sceneId = sceneId;
    }

    @Override
    public Set<Long> filter(long modelId, Set<Long> ids) {
        return sceneId == null ? ids : filterByScene("bcm_papertemplate", modelId, ids, sceneId);
    }

    /**
     * Those of the templates of the entity (by id; each of a version group) that apply to the
     * scenario by the scenario settings of their groups.
     */
    public static Set<Long> filterByScene(String templateEntity, long modelId, Collection<Long> ids, long sceneId) {
        Map<Long, Long> groupOf = new HashMap<>(ids.size());
        for (DynamicObject tmpl : QueryServiceHelper.query(templateEntity, "id,group",
                new QFilter[]{new QFilter("id", "in", ids)})) {
            groupOf.put(tmpl.getLong("id"), tmpl.getLong("group"));
        }
        Map<Long, List<DynamicObject>> settings = new HashMap<>(16);
        for (DynamicObject scene : QueryServiceHelper.query("bcm_tmplscenario", "groupid,scenario,isexcept",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("groupid", "in", groupOf.values())})) {
            settings.computeIfAbsent(scene.getLong("groupid"), k -> new ArrayList<>(4)).add(scene);
        }
        Set<Long> result = new LinkedHashSet<>(ids.size());
        for (Long id : ids) {
            List<DynamicObject> ofGroup = settings.get(groupOf.get(id));
            if (ofGroup == null || applies(ofGroup, sceneId)) {
                result.add(id);
            }
        }
        return result;
    }

    private static boolean applies(List<DynamicObject> settings, long sceneId) {
        boolean named = false;
        for (DynamicObject setting : settings) {
            if (setting.getLong("scenario") == sceneId) {
                if (setting.getBoolean("isexcept")) {
                    return false;
                }
                named = true;
            }
        }
        return named;
    }
}
