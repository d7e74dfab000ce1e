package kd.fi.bcm.business.mergecontrol;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.model.ResultBox;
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
     * Org id to its merge data source, for the orgs that have one set (read once a request, see
     * resetMergeDataSetCache).
     */
    public static Map<Long, String> geAllMergeDs(long modelId, long scenarioId, long yearId, long periodId) {
        Map<Long, String> read = ThreadCache.get(mergeDsKey(modelId, scenarioId, yearId, periodId),
                () -> queryAllMergeDs(modelId, scenarioId, yearId, periodId));
        return new HashMap<>(read);
    }

    /** Drops the merge data sources read for the scenario, year and period in this request (after they changed). */
    public static void resetMergeDataSetCache(Long modelId, Long scenarioId, Long yearId, Long periodId) {
        ThreadCache.remove(mergeDsKey(modelId, scenarioId, yearId, periodId));
    }

    /**
     * Saves the merge data source of each org (org id to source) for the scenario, year and period:
     * the org's setting row (bcm_mergesetentity) is updated, or made when it has none.
     */
    public static void saveMergeDataSet(Long modelId, Long scenarioId, Long yearId, Long periodId, Map<Long, String> orgSources) {
        if (orgSources == null || orgSources.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> rows = new HashMap<>(orgSources.size() * 2);
        for (DynamicObject row : BusinessDataServiceHelper.load(MERGE_SET,
                "id,model,scenario,year,period,org,mergedatasource,modifier,modifytime", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("scenario", "=", scenarioId),
                new QFilter("year", "=", yearId), new QFilter("period", "=", periodId), new QFilter("org", "in", orgSources.keySet())})) {
            Object org = row.get("org");
            rows.put(LongUtil.toLong(org instanceof DynamicObject ? ((DynamicObject) org).getPkValue() : org), row);
        }
        long userId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        List<DynamicObject> toSave = new ArrayList<>(orgSources.size());
        orgSources.forEach((orgId, source) -> {
            DynamicObject row = rows.get(orgId);
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject(MERGE_SET);
                row.set("model", modelId);
                row.set("scenario", scenarioId);
                row.set("year", yearId);
                row.set("period", periodId);
                row.set("org", orgId);
            }
            row.set("mergedatasource", source);
            row.set("modifier", userId);
            row.set("modifytime", now);
            toSave.add(row);
        });
        SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
    }

    private static String mergeDsKey(long modelId, long scenarioId, long yearId, long periodId) {
        return String.join("_", "mergeDataSet", String.valueOf(modelId), String.valueOf(scenarioId), String.valueOf(yearId),
                String.valueOf(periodId));
    }

    private static Map<Long, String> queryAllMergeDs(long modelId, long scenarioId, long yearId, long periodId) {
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

    /**
     * The numbers of the orgs that getNoMergeOrgIdWithChildrenByNumber gives for the org (with
     * the number and long number given).
     */
    public static Set<String> getallNoMergeOrgWithChildrenByNumber(long modelId, String modelNumber, Long scenarioId, Long yearId,
            Long periodId, String orgNumber, String longNumber) {
        Set<Long> ids = getNoMergeOrgIdWithChildrenByNumber(modelId, scenarioId, yearId, periodId, longNumber);
        Set<String> numbers = new HashSet<>(ids.size());
        if (!ids.isEmpty()) {
            QueryServiceHelper.query("bcm_entitymembertree", "number", new QFilter[]{new QFilter("id", "in", ids)})
                    .forEach(org -> numbers.add(org.getString("number")));
        }
        return numbers;
    }

    /**
     * For every org of the model under a parent: (parent number, org number) to whether the org
     * takes part in the merge at the period (is in effect then).
     */
    public static com.google.common.collect.Table<String, String, Boolean> getAllStructInfoForTable(Long modelId, Long scenarioId,
                                                                                                   Long yearId, Long periodId) {
        List<DynamicObject> orgs = new ArrayList<>(QueryServiceHelper.query("bcm_entitymembertree", "id,number,parent.number",
                new QFilter[]{new QFilter("model", "=", LongUtil.toLong(modelId))}));
        List<DynamicObject> inEffect = new ArrayList<>(orgs);
        EntityVersioningUtil.filterOrgsByMergeStruct(new FilterOrgStructParam(LongUtil.toLong(modelId), LongUtil.toLong(scenarioId),
                LongUtil.toLong(yearId), LongUtil.toLong(periodId)), inEffect);
        Set<Long> effectIds = new HashSet<>(inEffect.size());
        inEffect.forEach(org -> effectIds.add(org.getLong("id")));
        com.google.common.collect.Table<String, String, Boolean> table = com.google.common.collect.HashBasedTable.create();
        for (DynamicObject org : orgs) {
            String parent = org.getString("parent.number");
            if (parent != null && !parent.isEmpty()) {
                table.put(parent, org.getString("number"), effectIds.contains(org.getLong("id")));
            }
        }
        return table;
    }

    /** The organisations on the path to the long number (ancestors, and itself when includeSelf). */
    public static DynamicObjectCollection getOrgParents(long modelId, String longNumber, boolean includeSelf) {
        return QueryDimensionServiceHelper.getOrgParents(modelId, longNumber, includeSelf, null);
    }

    /**
     * Whether the scenario is versioned (isversioned, quoting a base scenario in scenequote).
     */
    public static boolean isQuoteScene(long modelId, long scenarioId) {
        return QueryServiceHelper.exists("bcm_scenemembertree", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("id", "=", scenarioId), new QFilter("isversioned", "=", Boolean.TRUE)});
    }

    /**
     * Whether the org's data of the versioned scenario was initialised from the base version for
     * the year and period (its merge control record is marked isversioned).
     */
    public static boolean isVersionedOrg(long modelId, long scenarioId, long yearId, long periodId, long orgId) {
        return QueryServiceHelper.exists("bcm_mergecontrolstatus", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("scenario", "=", scenarioId), new QFilter("year", "=", yearId), new QFilter("period", "=", periodId),
                new QFilter("org", "=", orgId), new QFilter("isversioned", "=", Boolean.TRUE)});
    }

    /**
     * The numbers of the orgs whose data of the versioned scenario was initialised for the year
     * and period (see isVersionedOrg).
     */
    public static Set<String> getAllVersionedOrgs(Long modelId, Long scenarioId, Long yearId, Long periodId) {
        Set<String> numbers = new HashSet<>(16);
        for (DynamicObject record : QueryServiceHelper.query("bcm_mergecontrolstatus", "orgnumber", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("scenario", "=", scenarioId), new QFilter("year", "=", yearId),
                new QFilter("period", "=", periodId), new QFilter("isversioned", "=", Boolean.TRUE)})) {
            numbers.add(record.getString("orgnumber"));
        }
        return numbers;
    }

    /**
     * Whether the org's data in a versioned scenario is still quoted from the base version (the
     * scenario is versioned and the org's data was not initialised for the year and period), so
     * it can't be edited.
     */
    public static boolean isQuoteLocked(long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId) {
        return isQuoteScene(modelId, scenarioId) && !isVersionedOrg(modelId, scenarioId, yearId, periodId, orgId);
    }

    /**
     * Starts the merge of the fixed item's org in the condition's scope (1: the org and everything
     * below it, else the org's own merge-sum); the result's data is the id of the run's progress record.
     */
    public static ResultBox execMerge(FixedItem fixedItem, MergeCondition condition) {
        MergeControlService service = MergeControlService.getInstance();
        Long progressId = condition.getMergeScope() == 1 ? service.execAllMerge(fixedItem) : service.execMergeSum(fixedItem);
        ResultBox result = new ResultBox(true, null);
        result.setData(progressId);
        return result;
    }

    /**
     * Calculates the fixed item's orgs under the condition, unless checkCalculate refuses them (a
     * submitted flow); the refusal comes back with its message.
     */
    public static ResultBox execCalculate(FixedItem fixedItem, MergeCondition condition) {
        MergeControlService service = MergeControlService.getInstance();
        ResultBox check = service.checkCalculate(fixedItem, OpItemEnum.EXEC_CALCULATE);
        if (!check.isSuccess()) {
            return check;
        }
        service.syncExecuteCalculate(fixedItem, condition);
        return new ResultBox(true, null);
    }
}
