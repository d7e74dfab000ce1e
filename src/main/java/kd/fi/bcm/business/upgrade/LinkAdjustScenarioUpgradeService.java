/*
 * Reads the model's template scenario settings grouped by template group, and the group of each
 * template, then walks the linkage mappings. Only a mapping whose scenario entry is empty is
 * filled, from the groups of the templates its lines name. Only mappings that gained rows are
 * saved, together at the end. Mappings that already have scenarios are skipped, so the run can
 * repeat.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Gives the linkage mappings of linked adjustments (bcm_linkagemapping) of a model that have no
 * applicable scenarios (entry scenarios) the scenarios of the adjustment templates they link
 * (entryentity.template): the scenario settings of the templates' groups (bcm_tmplscenario:
 * groupid, scenario, scope, isexcept), each once.
 */
public class LinkAdjustScenarioUpgradeService {

    public void updateByModelId(long modelId) {
        QFilter modelFilter = new QFilter("model", "=", modelId);
        Map<Long, List<DynamicObject>> scenesOfGroup = new HashMap<>(16);
        for (DynamicObject scene : QueryServiceHelper.query("bcm_tmplscenario", "groupid,scenario,scope,isexcept",
                new QFilter[]{modelFilter})) {
            scenesOfGroup.computeIfAbsent(scene.getLong("groupid"), k -> new ArrayList<>(4)).add(scene);
        }
        Map<Long, Long> groupOfTemplate = new HashMap<>(16);
        for (DynamicObject tmpl : QueryServiceHelper.query("bcm_papertemplate", "id,group", new QFilter[]{modelFilter})) {
            groupOfTemplate.put(tmpl.getLong("id"), tmpl.getLong("group"));
        }
        List<DynamicObject> changed = new ArrayList<>(16);
        for (DynamicObject mapping : BusinessDataServiceHelper.load("bcm_linkagemapping", "id,scenarios,entryentity",
                new QFilter[]{modelFilter})) {
            DynamicObjectCollection scenarios = mapping.getDynamicObjectCollection("scenarios");
            if (!scenarios.isEmpty()) {
                continue;
            }
            Map<String, DynamicObject> scenes = new LinkedHashMap<>(8);
            // Several lines may name templates of one group; the set lets each group's settings be
            // read once.
            Set<Long> groups = new HashSet<>(8);
            for (DynamicObject line : mapping.getDynamicObjectCollection("entryentity")) {
                // A template not found in the map gives null and adds nothing.
                Long group = groupOfTemplate.get(line.getLong("template_id"));
                if (group != null && groups.add(group)) {
                    for (DynamicObject scene : scenesOfGroup.getOrDefault(group, new ArrayList<>(0))) {
                        // Settings equal in scenario, scope and exception flag collapse to the
                        // first one seen: two groups each with scenario 100, scope 10, applicable
                        // give one row, and the linked map keeps first-seen order.
                        scenes.putIfAbsent(scene.getLong("scenario") + "|" + scene.getString("scope") + "|"
                                + scene.getString("isexcept"), scene);
                    }
                }
            }
            // With no settings found, the mapping stays empty and is not saved.
            if (scenes.isEmpty()) {
                continue;
            }
            for (DynamicObject scene : scenes.values()) {
                DynamicObject scenario = scenarios.addNew();
                scenario.set("scenariomeb", scene.getLong("scenario"));
                scenario.set("scenarioscope", scene.getString("scope"));
                scenario.set("isexcept", scene.getString("isexcept"));
            }
            changed.add(mapping);
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }
}
