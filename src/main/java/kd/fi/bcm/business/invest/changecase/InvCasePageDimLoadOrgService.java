/*
 * Turns the org changes of one consolidation scheme into change-case records for one model,
 * scenario and year, all four ids fixed at construction and shared by every query. doHandleLoadOrg
 * first resolves the cases in scope and the chosen periods with their end dates. Then, under a
 * lock on the year, it pairs each org change from getChanges with each case, skips pairs already
 * stored and saves the new rows in one batch. getChanges builds a child-to-parent map of the
 * scheme's orgs so isBelow can test whether a copy or its source sits under a chosen org, and it
 * matches business change dates to periods by calendar month.
 */
package kd.fi.bcm.business.invest.changecase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.helper.InvLockHelper;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.common.enums.invest.InvCaseHandleRunStatusEnum;
import kd.fi.bcm.common.model.ResultBox;

/**
 * Loads the org changes of a year into change-case records (bcm_invcasepagedim). An org change is
 * an org of the scheme copied from another one (copyfrom) whose business change record takes
 * effect in a chosen period: the record takes the source org to the copy's parent in that period,
 * once per change case in scope.
 */
public class InvCasePageDimLoadOrgService {

    /** Which cases the load covers. */
    public enum CaseScopeEnum {
        ALL_CASE("1"),
        SELECTED("0");

        private final String code;

        CaseScopeEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    private final Long modelId;
    private final Long cslSchemeId;
    private final Long scenarioId;
    private final Long yearId;

    public InvCasePageDimLoadOrgService(Long modelId, Long cslSchemeId, Long scenarioId, Long yearId) {
        this.modelId = modelId;
        this.cslSchemeId = cslSchemeId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
    }

    /**
     * Adds a record per case in scope and org change of the chosen orgs (and the orgs below them)
     * in the chosen periods (a serialized period scope, or period ids joined by ","), unless the
     * case has it already. The message counts the records added; blank when none.
     */
    public ResultBox doHandleLoadOrg(String periodStr, Collection<String> entityNumbers, Collection<Long> caseIds,
            String caseScope, List<Long> noPermCase) {
        // When either the cases or the periods come back empty, the method returns success with a
        // blank message before it takes the lock or loads any org.
        Set<Long> cases = getCases(caseIds, caseScope, noPermCase);
        Map<Long, Date> periodEnds = getPeriodEnds(periodStr);
        if (cases.isEmpty() || periodEnds.isEmpty()) {
            return new ResultBox(true, "");
        }
        List<DynamicObject> added = new ArrayList<>(16);
        // The rows are built inside this lambda into the outer list, so the count in the final
        // message is whatever the lambda added; a present Optional from the lock helper is turned
        // into an error result below.
        Optional<String> locked = InvLockHelper.newAddOrRemoveCasePageDimTryLock(yearId, 1L, () -> {
            for (DynamicObject[] change : getChanges(entityNumbers, periodEnds)) {
                for (Long caseId : cases) {
                    DynamicObject copy = change[0];
                    Long periodId = change[1].getLong("id");
                    // The existence check keys on case, target org and target period, so loading
                    // the same choices a second time adds no new rows.
                    QFilter exists = new QFilter("model", "=", modelId).and("case", "=", caseId)
                            .and("scenario", "=", scenarioId).and("year", "=", yearId)
                            .and("tarorg", "=", copy.getLong("id")).and("tarperiod", "=", periodId);
                    if (QueryServiceHelper.exists("bcm_invcasepagedim", exists.toArray())) {
                        continue;
                    }
                    DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_invcasepagedim");
                    row.set("model", modelId);
                    row.set("case", caseId);
                    row.set("scenario", scenarioId);
                    row.set("year", yearId);
                    // period and tarperiod get the same id: the change is recorded in the period
                    // in which it takes effect.
                    row.set("period", periodId);
                    row.set("tarperiod", periodId);
                    // org is the source the copy was made from, tarorg is the copy itself and
                    // tarparentorg is the copy's parent; e.g. copy 205 of org 101, placed under
                    // 300, gives org 101, tarorg 205 and tarparentorg 300.
                    row.set("org", refId(copy.get("copyfrom")));
                    row.set("tarorg", copy.getLong("id"));
                    row.set("tarorgnumber", copy.getString("number"));
                    row.set("tarparentorg", refId(copy.get("parent")));
                    row.set("status", InvCaseHandleRunStatusEnum.UNEXECUTED.getIndex());
                    added.add(row);
                }
            }
            SaveServiceHelper.save(added.toArray(new DynamicObject[0]));
        });
        if (locked.isPresent()) {
            return ResultBox.error(locked.get());
        }
        // For example, 3 changes times 2 cases, with one pair already stored, gives 5 rows in the
        // message.
        return new ResultBox(true, added.isEmpty() ? "" : String.format(ResManager.loadKDString("加载组织变动记录%s条。",
                "InvCasePageDimLoadOrgService_0", "fi-bcm-business", new Object[0]), added.size()));
    }

    /**
     * Keeps cases of the model that are among the scenario's applicable templates and are
     * distributed to the scheme, minus the ids in noPermCase; a null or empty noPermCase removes
     * nothing.
     */
    private Set<Long> getCases(Collection<Long> caseIds, String caseScope, List<Long> noPermCase) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("id", "in", CheckUtil.getApplySceneTmpls(modelId, scenarioId, "bcm_invchangecaseentity"));
        filter.and("distributeentry.cslscheme", "=", cslSchemeId);
        // Only the ALL_CASE code "1" ignores caseIds; any other scope string, not only "0",
        // restricts the cases to those ids.
        if (!CaseScopeEnum.ALL_CASE.getCode().equals(caseScope)) {
            filter.and("id", "in", caseIds);
        }
        if (noPermCase != null && !noPermCase.isEmpty()) {
            filter.and("id", "not in", noPermCase);
        }
        Set<Long> ids = new HashSet<>(16);
        QueryServiceHelper.query("bcm_invchangecaseentity", "id", filter.toArray(), "number").forEach(c -> ids.add(c.getLong("id")));
        return ids;
    }

    /** Period id to the period's last day. */
    private Map<Long, Date> getPeriodEnds(String periodStr) {
        Set<Long> periodIds = new HashSet<>(16);
        if (periodStr != null && !periodStr.trim().isEmpty()) {
            // A string of only digits, commas and whitespace is read as period ids, e.g. "11, 12"
            // gives 11 and 12, with empty pieces skipped. Anything else is read as a
            // Base64-serialized DimensionScope whose resolved numbers are looked up in the model's
            // period tree.
            if (periodStr.matches("[\\d,\\s]+")) {
                for (String id : periodStr.split(",")) {
                    if (!id.trim().isEmpty()) {
                        periodIds.add(Long.valueOf(id.trim()));
                    }
                }
            } else {
                DimensionScope scope = SerializationUtils.deSerializeFromBase64(periodStr);
                Set<String> numbers = scope.getResolveScopes();
                QueryServiceHelper.query("bcm_periodmembertree", "id", new QFilter("model", "=", modelId)
                        .and("number", "in", numbers).toArray()).forEach(p -> periodIds.add(p.getLong("id")));
            }
        }
        Map<Long, Date> ends = new LinkedHashMap<>(periodIds.size());
        for (Long periodId : periodIds) {
            // A period without an end date for the year is dropped here, so it can never match a
            // change.
            Date end = EntityVersioningUtil.getPeriodEndDate(yearId, periodId);
            if (end != null) {
                ends.put(periodId, end);
            }
        }
        return ends;
    }

    /** [copied org, period] per org change: the business change takes effect in the period's month. */
    private List<DynamicObject[]> getChanges(Collection<String> entityNumbers, Map<Long, Date> periodEnds) {
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bcm_entitymembertree",
                "id,number,parent,copyfrom,bizchangerds,bizchangerds.bizeffdate",
                new QFilter("model", "=", modelId).and("cslscheme", "=", cslSchemeId).toArray());
        // parentOf lets isBelow walk upward from any org. chosen holds the ids whose number was
        // picked; a null entityNumbers leaves it empty, so no org passes the check.
        Map<Long, Long> parentOf = new HashMap<>(orgs.length);
        Set<Long> chosen = new HashSet<>(16);
        for (DynamicObject org : orgs) {
            parentOf.put(org.getLong("id"), refId(org.get("parent")));
            if (entityNumbers != null && entityNumbers.contains(org.getString("number"))) {
                chosen.add(org.getLong("id"));
            }
        }
        // A period id missing from this cache load is skipped when pairs are built.
        Map<Long, DynamicObject> periods = new HashMap<>(periodEnds.size());
        BusinessDataServiceHelper.loadFromCache("bcm_periodmembertree", "id,number",
                new QFilter("id", "in", periodEnds.keySet()).toArray()).values().forEach(p -> periods.put(p.getLong("id"), p));
        List<DynamicObject[]> changes = new ArrayList<>(16);
        for (DynamicObject org : orgs) {
            Long source = refId(org.get("copyfrom"));
            // Only copied orgs count, meaning copyfrom is set and nonzero, and only when the copy
            // or its source lies at or under a chosen org.
            if (source == null || source == 0L || !(isBelow(org.getLong("id"), chosen, parentOf) || isBelow(source, chosen, parentOf))) {
                continue;
            }
            DynamicObjectCollection records = org.getDynamicObjectCollection("bizchangerds");
            for (Map.Entry<Long, Date> period : periodEnds.entrySet()) {
                // A period matches when any change record takes effect in the same year and month
                // as the period's end; e.g. 15 March matches a period ending 31 March. One org can
                // yield a pair for each matching period.
                if (records != null && records.stream().anyMatch(r -> sameMonth(r.getDate("bizeffdate"), period.getValue()))
                        && periods.containsKey(period.getKey())) {
                    changes.add(new DynamicObject[]{org, periods.get(period.getKey())});
                }
            }
        }
        return changes;
    }

    /**
     * Walks from orgId up through the parents and returns true if the org or any ancestor is
     * chosen; e.g. with chosen {10} and parents 30→20→10, org 30 is below. The walk stops at a
     * null or 0 parent, or at a repeated id, so a cycle ends it.
     */
    private static boolean isBelow(Long orgId, Set<Long> chosen, Map<Long, Long> parentOf) {
        Set<Long> seen = new HashSet<>(8);
        for (Long id = orgId; id != null && id != 0L && seen.add(id); id = parentOf.get(id)) {
            if (chosen.contains(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Year and month are compared in the default Calendar time zone; a null date never matches.
     */
    private static boolean sameMonth(Date day, Date periodEnd) {
        if (day == null) {
            return false;
        }
        Calendar a = Calendar.getInstance();
        a.setTime(day);
        Calendar b = Calendar.getInstance();
        b.setTime(periodEnd);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.MONTH) == b.get(Calendar.MONTH);
    }

    /**
     * A reference may be a loaded object (its id is taken), null or an empty string (both give
     * null), or a raw value that is parsed as a Long from its string form.
     */
    private static Long refId(Object ref) {
        if (ref instanceof DynamicObject) {
            return ((DynamicObject) ref).getLong("id");
        }
        return ref == null || String.valueOf(ref).isEmpty() ? null : Long.valueOf(String.valueOf(ref));
    }
}
