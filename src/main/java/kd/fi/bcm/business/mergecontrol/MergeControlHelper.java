package kd.fi.bcm.business.mergecontrol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Consolidation settings of organisations per scenario, year and period: where a merge node's
 * data comes from (bcm_mergesetentity.mergedatasource, by the base org), and which orgs take no
 * part in the merge (not in effect at the period).
 */
public class MergeControlHelper {

    private static final String MERGE_SET = "bcm_mergesetentity";

    private MergeControlHelper() {
    }

    /**
     * The merge data source of the org (a shared org uses its base org's), the report summary
     * when none is set.
     */
    public static MergeDataSourceEnum getMergeSource(Object modelId, Object scenarioId, Object yearId, Object periodId, Object orgId) {
        long org = LongUtil.toLong(orgId);
        DynamicObject member = QueryServiceHelper.queryOne("bcm_entitymembertree", "copyfrom.id", new QFilter[]{new QFilter("id", "=", org)});
        if (member != null && member.getLong("copyfrom.id") != 0L) {
            org = member.getLong("copyfrom.id");
        }
        DynamicObject set = QueryServiceHelper.queryOne(MERGE_SET, "mergedatasource", new QFilter[]{
                new QFilter("model", "=", LongUtil.toLong(modelId)), new QFilter("scenario", "=", LongUtil.toLong(scenarioId)),
                new QFilter("year", "=", LongUtil.toLong(yearId)), new QFilter("period", "=", LongUtil.toLong(periodId)),
                new QFilter("org", "=", org)});
        return set != null && MergeDataSourceEnum.CSTE.getIndex().equals(set.getString("mergedatasource"))
                ? MergeDataSourceEnum.CSTE : MergeDataSourceEnum.SIRpt;
    }

    /**
     * Org id to its merge data source, for the orgs that have one set.
     */
    public static Map<Long, String> geAllMergeDs(long modelId, long scenarioId, long yearId, long periodId) {
        Map<Long, String> result = new HashMap<>(16);
        for (DynamicObject set : QueryServiceHelper.query(MERGE_SET, "org.id,mergedatasource", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("scenario", "=", scenarioId),
                new QFilter("year", "=", yearId), new QFilter("period", "=", periodId)})) {
            result.put(set.getLong("org.id"), set.getString("mergedatasource"));
        }
        return result;
    }

    /**
     * The orgs at or below the long number that are not in effect at the period, with all
     * members below them.
     */
    public static Set<Long> getNoMergeOrgIdWithChildrenByNumber(long modelId, long scenarioId, long yearId, long periodId,
                                                                String longNumber) {
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("longnumber", "=", longNumber)
                .or(new QFilter("longnumber", "like", longNumber + "!%")));
        List<DynamicObject> orgs = new ArrayList<>(QueryServiceHelper.query("bcm_entitymembertree", "id,longnumber", new QFilter[]{filter}));
        Map<Long, String> all = new HashMap<>(orgs.size());
        orgs.forEach(org -> all.put(org.getLong("id"), org.getString("longnumber")));
        EntityVersioningUtil.filterOrgsByMergeStruct(new FilterOrgStructParam(modelId, scenarioId, yearId, periodId), orgs);
        Set<Long> inEffect = new HashSet<>(orgs.size());
        orgs.forEach(org -> inEffect.add(org.getLong("id")));
        Set<String> outPrefixes = new HashSet<>(8);
        all.forEach((id, ln) -> {
            if (!inEffect.contains(id)) {
                outPrefixes.add(ln);
            }
        });
        Set<Long> result = new HashSet<>(8);
        all.forEach((id, ln) -> {
            for (String prefix : outPrefixes) {
                if (ln.equals(prefix) || ln.startsWith(prefix + "!")) {
                    result.add(id);
                    break;
                }
            }
        });
        return result;
    }

    /** The organisations on the path to the long number (ancestors, and itself when includeSelf). */
    public static kd.bos.dataentity.entity.DynamicObjectCollection getOrgParents(long modelId, String longNumber, boolean includeSelf) {
        return kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper.getOrgParents(modelId, longNumber, includeSelf, null);
    }
}
