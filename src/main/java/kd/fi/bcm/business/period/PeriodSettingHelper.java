/*
 * Answers whether the data, entry or check period of organisations is open for a model, scenario,
 * year and period, and opens or closes data periods on a schedule. Every status read goes through
 * batchSelectPeriodStatusOpen, which runs one query for the stored rows and gives each org without
 * a row the CM012 initial status. The batch methods call it once per scenario, year and period
 * combination, so the number of queries grows with the product of the three sets. getOrgChildren
 * and getHasPermOrgListByIds read org tree rows with PeriodConstant's columns and drop those the
 * permission service reports as without permission. intelDispatchPeriodManage loads editable rows,
 * creates the missing ones, and saves new and changed rows in separate calls.
 */
package kd.fi.bcm.business.period;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Period status of organisations, kept in bcm_periodmanageentity: one row per model, scenario,
 * year, period and org number with datastatus, entrystatus and checkstatus ("A" open, "B" closed,
 * "C" never opened, "D" not applicable to exchange-rate orgs). An org without a row has the
 * initial status of model parameter CM012.
 */
public class PeriodSettingHelper {

    private static final String ENTITY = "bcm_periodmanageentity";

    private static final String OPEN = "A";

    private static final String CLOSE = "B";

    private static final String NEVER_OPENED = "C";

    private PeriodSettingHelper() {
    }

    /**
     * The org numbers whose statusField is open for the scenario, year and period.
     */
    public static Set<String> batchSelectPeriodStatusOpen(long modelId, Set<String> orgNumbers, long scenarioId, long yearId,
                                                          long periodId, String statusField) {
        // A null or empty set returns an immutable empty set without running a query, so callers
        // must not add to the result.
        if (orgNumbers == null || orgNumbers.isEmpty()) {
            return Collections.emptySet();
        }
        // A single query covers all orgs; rows are keyed by org number, so if two rows share a
        // number the later one wins.
        Map<String, DynamicObject> records = queryRecords(modelId, orgNumbers, scenarioId, yearId, periodId);
        // Read once per call; an org without a row counts as open exactly when this is true,
        // whichever statusField is asked.
        boolean initOpen = ConfigServiceHelper.getCM012InitPeriodStatus(modelId);
        Set<String> open = new HashSet<>(orgNumbers.size());
        for (String number : orgNumbers) {
            DynamicObject record = records.get(number);
            // Only "A" counts as open; "B", "C", "D" or an empty field do not. Example: orgs {O1,
            // O2}, O1 has datastatus "B", O2 has no row, CM012 true: the result is {O2}.
            if (record == null ? initOpen : OPEN.equals(record.getString(statusField))) {
                open.add(number);
            }
        }
        return open;
    }

    /**
     * The statusField state of every org, scenario, year and period combination, keyed
     * "orgNumber_scenarioId_yearId_periodId" (true open).
     */
    public static Map<String, Boolean> batchCheckPeriodStatusOnVersion(long modelId, Set<Long> orgIds, Set<Long> scenarioIds,
                                                                       Set<Long> yearIds, Set<Long> periodIds, String statusField) {
        // This empty map is mutable, unlike the empty set batchSelectPeriodStatusOpen returns.
        if (orgIds == null || orgIds.isEmpty()) {
            return new HashMap<>(0);
        }
        Set<String> orgNumbers = new HashSet<>(orgIds.size());
        // Ids are turned into numbers by a query on id alone, not on model; ids that share a
        // number give one entry, and the result keys use numbers, not ids.
        for (DynamicObject org : QueryServiceHelper.query("bcm_entitymembertree", "number",
                new QFilter[]{new QFilter("id", "in", orgIds)})) {
            orgNumbers.add(org.getString("number"));
        }
        return batchCheckPeriodStatus(modelId, orgNumbers, scenarioIds, yearIds, periodIds, statusField);
    }

    /**
     * The org, scenario, year and period combinations whose data period is open, each as
     * "orgNumber,scenarioNumber,yearNumber,periodNumber".
     */
    public static Set<String> batchCheckPeriodStatusForHBL(long modelId, Set<String> orgNumbers, Set<Long> scenarioIds,
                                                          Set<Long> yearIds, Set<Long> periodIds) {
        // Each scenario, year and period id is resolved to its member number through MemberReader,
        // and only datastatus is checked; an empty id set or empty orgNumbers gives an empty
        // result.
        Set<String> result = new HashSet<>(16);
        for (Long scenarioId : scenarioIds) {
            String scenario = MemberReader.findScenaMemberById(modelId, scenarioId).getNumber();
            for (Long yearId : yearIds) {
                String year = MemberReader.findFyMemberById(modelId, yearId).getNumber();
                for (Long periodId : periodIds) {
                    String period = MemberReader.findPeriodMemberById(modelId, periodId).getNumber();
                    // One status query per combination: 2 scenarios, 1 year and 3 periods run
                    // batchSelectPeriodStatusOpen 6 times.
                    for (String org : batchSelectPeriodStatusOpen(modelId, orgNumbers, scenarioId, yearId, periodId, "datastatus")) {
                        // Only open combinations are added, as comma-joined member numbers, unlike
                        // the underscore-joined ids of batchCheckPeriodStatus.
                        result.add(String.join(",", org, scenario, year, period));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Unlike batchCheckPeriodStatusForHBL, every org appears for every combination, with false
     * when not open; orgNumbers must not be null, since it is iterated below.
     */
    public static Map<String, Boolean> batchCheckPeriodStatus(long modelId, Set<String> orgNumbers, Set<Long> scenarioIds,
                                                              Set<Long> yearIds, Set<Long> periodIds, String statusField) {
        Map<String, Boolean> result = new HashMap<>(16);
        for (Long scenarioId : scenarioIds) {
            for (Long yearId : yearIds) {
                for (Long periodId : periodIds) {
                    Set<String> open = batchSelectPeriodStatusOpen(modelId, orgNumbers, scenarioId, yearId, periodId, statusField);
                    for (String number : orgNumbers) {
                        // Example: org "O1", scenario 10, year 20, period 30 gives the key
                        // "O1_10_20_30".
                        result.put(String.join("_", number, String.valueOf(scenarioId), String.valueOf(yearId),
                                String.valueOf(periodId)), open.contains(number));
                    }
                }
            }
        }
        return result;
    }

    /**
     * The orgs (by number) whose statusField is not open, each with false.
     */
    public static Map<String, Boolean> batchQueryOrgPeriodStatusOnlyClose(long modelId, Set<String> orgNumbers, long scenarioId,
                                                                          long yearId, long periodId, String statusField) {
        // Closed, never-opened and "D" orgs, and orgs without a row when CM012 is false, come back
        // with false; open orgs are absent, so get returns null for them.
        Set<String> open = batchSelectPeriodStatusOpen(modelId, orgNumbers, scenarioId, yearId, periodId, statusField);
        // orgNumbers must not be null here: the call above returns an empty set for null, but
        // size() would then throw.
        Map<String, Boolean> result = new HashMap<>(orgNumbers.size());
        for (String number : orgNumbers) {
            if (!open.contains(number)) {
                result.put(number, false);
            }
        }
        return result;
    }

    /**
     * The orgs below the parent (its direct children, or all orgs below it when allLevels), only those of
     * onlyIds when given and, when permFilter, only those the current user may read or write; in dseq order
     * with the period screen's columns.
     */
    public static DynamicObjectCollection getOrgChildren(boolean allLevels, Long modelId, long parentId, Collection<Long> onlyIds,
                                                         boolean permFilter) {
        QFilter filter = new QFilter("model", "=", modelId);
        // The pattern matches long numbers that start with the parent's long number followed by
        // "!", so it takes descendants at any depth but not the parent itself.
        if (allLevels) {
            filter.and(new QFilter("longnumber", "like", MemberReader.findEntityMemberById(modelId, parentId).getLongNumber() + "!%"));
        } else {
            // Only orgs whose parent field is the parent id: direct children.
            filter.and(new QFilter("parent", "=", parentId));
        }
        // A null onlyIds means no restriction by id.
        if (onlyIds != null) {
            filter.and(new QFilter("id", "in", onlyIds));
        }
        DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", PeriodConstant.getOrgSelectStr(),
                new QFilter[]{filter}, "dseq");
        // No permission call is made when no org matched.
        if (permFilter && !orgs.isEmpty()) {
            Set<Long> ids = new HashSet<>(orgs.size());
            orgs.forEach(org -> ids.add(org.getLong("id")));
            // matchNoPermMembers needs the id of the model's Entity dimension.
            long dimId = MemberReader.getDimensionIdByNum(modelId, "Entity");
            Set<Long> noPerm = PermissionServiceImpl.getInstance(modelId).matchNoPermMembers(dimId, "bcm_entitymembertree", ids);
            // Removing rows keeps the dseq order of those left.
            orgs.removeIf(org -> noPerm.contains(org.getLong("id")));
        }
        return orgs;
    }

    /**
     * The orgs with the ids the current user may read or write (the period screen's columns).
     */
    public static DynamicObjectCollection getHasPermOrgListByIds(long modelId, Set<Long> orgIds) {
        DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", PeriodConstant.getOrgSelectStr(),
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("id", "in", orgIds)}, "dseq");
        long dimId = MemberReader.getDimensionIdByNum(modelId, "Entity");
        // The permission service is asked about the given ids, not the rows found, and is called
        // even when no org matched.
        Set<Long> noPerm = PermissionServiceImpl.getInstance(modelId).matchNoPermMembers(dimId, "bcm_entitymembertree", orgIds);
        orgs.removeIf(org -> noPerm.contains(org.getLong("id")));
        return orgs;
    }

    /**
     * Each call runs its own status query and CM012 read; batchSelectPeriodStatusOpenbyUntreated
     * calls it twice for one org.
     */
    public static boolean checkPeriodStatus(long modelId, String orgNumber, long scenarioId, long yearId, long periodId,
                                            String statusField) {
        return batchSelectPeriodStatusOpen(modelId, Collections.singleton(orgNumber), scenarioId, yearId, periodId,
                statusField).contains(orgNumber);
    }

    /**
     * Scheduled period management: opType "1" opens the data period of the orgs, any other type
     * closes it. The entry and check periods follow the data period (exchange-rate orgs keep
     * "D"). Orgs already in the target status, and orgs whose data period was never opened when
     * closing, are left as they are.
     */
    public static void intelDispatchPeriodManage(Long modelId, Set<String> orgNumbers, Long scenarioId, Long yearId,
                                                 Long periodId, String opType) {
        // Nothing is loaded or saved for null or empty input.
        if (orgNumbers == null || orgNumbers.isEmpty()) {
            return;
        }
        boolean open = "1".equals(opType);
        // The rows are loaded as editable objects, not queried, so they can be changed and passed
        // to SaveServiceHelper.update.
        Map<String, DynamicObject> records = loadRecords(modelId, orgNumbers, scenarioId, yearId, periodId);
        Set<String> rateOrgs = new HashSet<>(8);
        // Exchange-rate orgs are found by number within the model; their entry and check statuses
        // are set to "D" below.
        for (DynamicObject org : QueryServiceHelper.query("bcm_entitymembertree", "number,isexchangerate", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("number", "in", orgNumbers)})) {
            if (org.getBoolean("isexchangerate")) {
                rateOrgs.add(org.getString("number"));
            }
        }
        // One timestamp is shared by every row changed in this call.
        boolean initOpen = ConfigServiceHelper.getCM012InitPeriodStatus(modelId);
        Date now = TimeServiceHelper.now();
        List<DynamicObject> saveList = new ArrayList<>(orgNumbers.size());
        List<DynamicObject> updateList = new ArrayList<>(orgNumbers.size());
        for (String number : orgNumbers) {
            // An org numbered "Entity" is never given or changed a row.
            if ("Entity".equals(number)) {
                continue;
            }
            DynamicObject record = records.get(number);
            // A missing row takes the CM012 initial status, "A" or "C", so the skip test below
            // treats it like a stored row.
            String status = record == null ? (initOpen ? OPEN : NEVER_OPENED) : record.getString("datastatus");
            // && binds tighter than ||. Closing a "C" period is skipped, so a never-opened period
            // stays "C" and never becomes "B"; opening a "B" or "C" period proceeds and sets "A".
            if (open && OPEN.equals(status) || !open && (CLOSE.equals(status) || NEVER_OPENED.equals(status))) {
                continue;
            }
            // New rows get the key fields (model, scenario, year, period, org number) before
            // saving; existing rows only have their status fields changed.
            if (record == null) {
                record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                record.set("model", modelId);
                record.set("scenario", scenarioId);
                record.set("year", yearId);
                record.set("period", periodId);
                record.set("orgnumber", number);
                saveList.add(record);
            } else {
                updateList.add(record);
            }
            String newStatus = open ? OPEN : CLOSE;
            record.set("datastatus", newStatus);
            // Exchange-rate orgs get "D" for entry and check whether opening or closing; other
            // orgs follow the new data status.
            String subStatus = rateOrgs.contains(number) ? "D" : newStatus;
            record.set("entrystatus", subStatus);
            record.set("checkstatus", subStatus);
            // The action is recorded as the new data status code, "A" or "B".
            record.set("executeaction", newStatus);
            record.set("optime", now);
            record.set("operator", RequestContext.get().getUserId());
        }
        // New rows are saved and existing rows updated in separate calls, each skipped when its
        // list is empty.
        if (!saveList.isEmpty()) {
            SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        }
        if (!updateList.isEmpty()) {
            SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * queryRecords and loadRecords share these five conditions, so reads and writes look at the
     * same rows.
     */
    private static QFilter[] recordFilter(long modelId, Set<String> orgNumbers, long scenarioId, long yearId, long periodId) {
        return new QFilter[]{new QFilter("model", "=", modelId), new QFilter("scenario", "=", scenarioId),
                new QFilter("year", "=", yearId), new QFilter("period", "=", periodId),
                new QFilter("orgnumber", "in", orgNumbers)};
    }

    /**
     * Read-only rows, enough for status checks; the last row per org number wins.
     */
    private static Map<String, DynamicObject> queryRecords(long modelId, Set<String> orgNumbers, long scenarioId, long yearId,
                                                           long periodId) {
        Map<String, DynamicObject> records = new HashMap<>(orgNumbers.size());
        for (DynamicObject dy : QueryServiceHelper.query(ENTITY, "orgnumber,datastatus,entrystatus,checkstatus",
                recordFilter(modelId, orgNumbers, scenarioId, yearId, periodId))) {
            records.put(dy.getString("orgnumber"), dy);
        }
        return records;
    }

    /**
     * The id and audit fields are loaded as well, so the rows can be updated in place and carry
     * the executeaction, operator and optime set by intelDispatchPeriodManage.
     */
    private static Map<String, DynamicObject> loadRecords(long modelId, Set<String> orgNumbers, long scenarioId, long yearId,
                                                          long periodId) {
        Map<String, DynamicObject> records = new HashMap<>(orgNumbers.size());
        for (DynamicObject dy : BusinessDataServiceHelper.load(ENTITY,
                "id,orgnumber,datastatus,entrystatus,checkstatus,executeaction,operator,optime",
                recordFilter(modelId, orgNumbers, scenarioId, yearId, periodId))) {
            records.put(dy.getString("orgnumber"), dy);
        }
        return records;
    }

    /**
     * Whether the organisation's data period (p1) and adjusting-entry period (p2) are open.
     */
    public static Pair<Boolean, Boolean> batchSelectPeriodStatusOpenbyUntreated(long modelId, String orgNumber,
                                                                                              long scenarioId, long yearId, long periodId) {
        // Two separate status queries, one for datastatus and one for entrystatus, each reading
        // CM012 again.
        return Pair.onePair(checkPeriodStatus(modelId, orgNumber, scenarioId, yearId, periodId, "datastatus"),
                checkPeriodStatus(modelId, orgNumber, scenarioId, yearId, periodId, "entrystatus"));
    }
}
