package kd.fi.bcm.business.serviceHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cycle tables (bcm_cycletable, sets of templates): the templates assigned to them
 * (bcm_tempdiscycletable: model, template, cycletable) and the orgs they are assigned to
 * (bcm_cycletabledis_entity: model, cycletable, entity).
 */
public class CycleTablesServiceHelper {

    private static final String ORG_DIS = "bcm_cycletabledis_entity";

    private CycleTablesServiceHelper() {
    }

    /**
     * The ids of the model's cycle tables, the tree root left out.
     */
    public static Collection<Long> getAllCycleTables(Long modelId) {
        return QueryServiceHelper.query("bcm_cycletable", "id", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("number", "!=", "root")}).stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * The cycle tables assigned to any of the orgs.
     */
    public static Set<Long> getCycleTablesSetDisByOrg(Long modelId, Set<Long> orgIds) {
        Set<Long> result = new HashSet<>(16);
        getCycleTablesDisByOrg(modelId, orgIds).values().forEach(result::addAll);
        return result;
    }

    /**
     * Per org, the cycle tables assigned to it; orgs without any are left out.
     */
    public static Map<Long, Set<Long>> getCycleTablesDisByOrg(long modelId, Set<Long> orgIds) {
        Map<Long, Set<Long>> result = new HashMap<>(orgIds.size());
        for (DynamicObject dis : QueryServiceHelper.query(ORG_DIS, "entity,cycletable", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("entity", "in", orgIds)})) {
            result.computeIfAbsent(dis.getLong("entity"), k -> new HashSet<>(16)).add(dis.getLong("cycletable"));
        }
        return result;
    }

    /**
     * Whether any template is assigned to the cycle table.
     */
    public static boolean isExitTmplDisCycleTables(long modelId, Long cycleTableId) {
        return QueryServiceHelper.exists("bcm_tempdiscycletable", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("cycletable", "=", cycleTableId)});
    }

    /**
     * Per template of the model, the names of the cycle tables it is assigned to, joined by commas.
     */
    public static Map<Long, String> getTmplDisCtDetail(Long modelId) {
        Map<Long, String> result = new HashMap<>(16);
        for (DynamicObject dis : QueryServiceHelper.query("bcm_tempdiscycletable", "template,cycletable.name",
                new QFilter[]{new QFilter("model", "=", modelId)}, "cycletable.name")) {
            result.merge(dis.getLong("template"), dis.getString("cycletable.name"), (a, b) -> a + "," + b);
        }
        return result;
    }

    /**
     * Per cycle table, the templates assigned to it.
     */
    public static Map<Long, Set<Long>> getTmplDisCycleTablesDetail(long modelId, Set<Long> cycleTableIds) {
        Map<Long, Set<Long>> result = new HashMap<>(cycleTableIds.size());
        for (DynamicObject dis : QueryServiceHelper.query("bcm_tempdiscycletable", "template,cycletable", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("cycletable", "in", cycleTableIds)})) {
            result.computeIfAbsent(dis.getLong("cycletable"), k -> new HashSet<>(16)).add(dis.getLong("template"));
        }
        return result;
    }
}
