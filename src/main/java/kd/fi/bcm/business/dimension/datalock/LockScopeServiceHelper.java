package kd.fi.bcm.business.dimension.datalock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.LockScopeTypeEnum;

/**
 * Lock scopes (bcm_lockscope: model, scene, year, period member numbers, type "0" a lock range,
 * "1" the mark that the scopes of the scenario, year and period are archived).
 */
public class LockScopeServiceHelper {

    private static final String ENTITY = "bcm_lockscope";

    private LockScopeServiceHelper() {
    }

    /**
     * Whether the lock scopes of the scenario, year and period are archived.
     */
    public static boolean isExistArchiving(long modelId, String sceneNum, String yearNum, String periodNum) {
        return QueryServiceHelper.exists("bcm_lockscope", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("scene", "=", sceneNum), new QFilter("year", "=", yearNum), new QFilter("period", "=", periodNum),
                new QFilter("type", "=", "1")});
    }

    /**
     * Archives the lock scopes of the scenario, year and period: a type "1" row marks them (once),
     * and the cube's lock scopes are rebuilt, the archive locking every member of the period.
     */
    public static void archiving(long modelId, long sceneId, long yearId, long periodId) {
        String[] key = numbers(modelId, sceneId, yearId, periodId);
        if (!isExistArchiving(modelId, key[0], key[1], key[2])) {
            DynamicObject archive = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            archive.set("model", modelId);
            archive.set("scene", key[0]);
            archive.set("year", key[1]);
            archive.set("period", key[2]);
            archive.set("type", LockScopeTypeEnum.ARCHIVING.getValue());
            archive.set("scopename", "archive_" + getCombineKey(key[0], key[1], key[2], null));
            SaveServiceHelper.save(new DynamicObject[]{archive});
        }
        updateLockScopeToOlap(modelId);
    }

    /** Takes back the archive of the scenario, year and period and rebuilds the cube's lock scopes. */
    public static void antiArchiving(long modelId, long sceneId, long yearId, long periodId) {
        String[] key = numbers(modelId, sceneId, yearId, periodId);
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("model", "=", modelId), new QFilter("scene", "=", key[0]),
                new QFilter("year", "=", key[1]), new QFilter("period", "=", key[2]),
                new QFilter("type", "=", LockScopeTypeEnum.ARCHIVING.getValue())});
        updateLockScopeToOlap(modelId);
    }

    /**
     * Rebuilds the cube's lock scopes from the model's lock scope rows: an archive locks every
     * currency, org and lock-dimension member of its scenario, year and period and replaces the
     * ranges under it; a range locks its currency (none when blank), its orgs (as parent_child
     * members) and the members of its lock-dimension fields (every member when a field is empty).
     */
    public static void updateLockScopeToOlap(long modelId) {
        String cube = MemberReader.findModelNumberById(modelId);
        CubeRows rows = new CubeRows(modelId);
        Map<String, String> lockDims = DataLockHelper.getLockDimNumber2FiledMappings(modelId);
        Map<Long, Set<String>> orgs = getLockOrgNums(rows.rangeIds);
        Map<String, Map<String, String[]>> scopes = new LinkedHashMap<>(16);
        for (DynamicObject row : rows.kept) {
            Map<String, String[]> members = new LinkedHashMap<>(16);
            members.put("Scenario", new String[]{row.getString("scene")});
            members.put("Year", new String[]{row.getString("year")});
            members.put("Period", new String[]{row.getString("period")});
            boolean archive = LockScopeTypeEnum.ARCHIVING.getValue().equals(row.getString("type"));
            String[] all = {"*"};
            String currency = row.getString("currency");
            members.put("Currency", archive ? all : currency == null || currency.isEmpty() ? new String[0] : new String[]{currency});
            members.put("Entity", archive ? all : getParentChilds(cube, orgs.getOrDefault(row.getLong("id"), new HashSet<>(1))).toArray(new String[0]));
            lockDims.forEach((dimNumber, field) -> {
                String scope = archive ? null : row.getString(field);
                Set<String> dimMembers = scope == null || scope.isEmpty() ? new HashSet<>(1) : SerializationUtils.fromJsonString(scope, Set.class);
                members.put(dimNumber, dimMembers.isEmpty() ? all : dimMembers.toArray(new String[0]));
            });
            scopes.put(row.getString("scopename"), members);
        }
        Set<String> existing = new HashSet<>(SerializationUtils.fromJsonString(OlapServiceHelper.queryLockScope(cube), List.class));
        OlapServiceHelper.dropLockDataScope(cube, existing);
        OlapServiceHelper.createLockDataScope(cube, scopes);
    }

    /**
     * New orgs (by parent number) join the lock ranges of the model that lock their parent, and
     * the cube's lock scopes are rebuilt when any did.
     */
    public static void addOrgToLockScope(long modelId, Map<String, Set<String>> orgsByParent) {
        if (orgsByParent.isEmpty()) {
            return;
        }
        Set<Long> scopeIds = new HashSet<>(16);
        for (DynamicObject scope : QueryServiceHelper.query(ENTITY, "id", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("type", "=", LockScopeTypeEnum.LOCK.getValue())})) {
            scopeIds.add(scope.getLong("id"));
        }
        Map<Long, Set<String>> locked = getLockOrgNums(scopeIds);
        List<DynamicObject> added = new ArrayList<>(16);
        locked.forEach((scopeId, orgs) -> orgsByParent.forEach((parent, children) -> {
            if (orgs.contains(parent)) {
                for (String child : children) {
                    if (!orgs.contains(child)) {
                        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_lockscopeorg");
                        row.set("lockscope", scopeId);
                        row.set("org", child);
                        added.add(row);
                    }
                }
            }
        }));
        if (!added.isEmpty()) {
            SaveServiceHelper.save(added.toArray(new DynamicObject[0]));
            updateLockScopeToOlap(modelId);
        }
    }

    /**
     * Takes the orgs (cube member numbers, e.g. the derived "parent_org" ones) out of the model's
     * lock ranges, and rebuilds the cube's lock scopes when any was in one.
     */
    public static void removeOrgToLockScope(long modelId, Set<String> orgNumbers) {
        if (orgNumbers == null || orgNumbers.isEmpty()) {
            return;
        }
        Set<Long> scopeIds = new HashSet<>(16);
        for (DynamicObject scope : QueryServiceHelper.query(ENTITY, "id", new QFilter[]{new QFilter("model", "=", modelId)})) {
            scopeIds.add(scope.getLong("id"));
        }
        if (scopeIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("lockscope", "in", new ArrayList<>(scopeIds));
        filter.and(new QFilter("org", "in", new ArrayList<>(orgNumbers)));
        if (QueryServiceHelper.exists("bcm_lockscopeorg", new QFilter[]{filter})) {
            DeleteServiceHelper.delete("bcm_lockscopeorg", new QFilter[]{filter});
            updateLockScopeToOlap(modelId);
        }
    }

    /**
     * Drops the model's lock scopes (with their orgs) on the deleted members of the scenario, year,
     * period or currency dimension, and rebuilds the cube's lock scopes when any was dropped.
     */
    public static void removeDimMember(long modelId, String dimNumber, Set<String> numbers) {
        Map<String, String> fieldOf = new HashMap<>(8);
        fieldOf.put("Scenario", "scene");
        fieldOf.put("Year", "year");
        fieldOf.put("Period", "period");
        fieldOf.put("Currency", "currency");
        String field = fieldOf.get(dimNumber);
        if (field == null || numbers == null || numbers.isEmpty()) {
            return;
        }
        List<Long> scopeIds = new ArrayList<>(8);
        for (DynamicObject scope : QueryServiceHelper.query(ENTITY, "id", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter(field, "in", new ArrayList<>(numbers))})) {
            scopeIds.add(scope.getLong("id"));
        }
        if (scopeIds.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete("bcm_lockscopeorg", new QFilter[]{new QFilter("lockscope", "in", scopeIds)});
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("id", "in", scopeIds)});
        updateLockScopeToOlap(modelId);
    }

    /**
     * Takes the deleted members (numbers) of a lock dimension out of the model's lock ranges (the
     * dimension's lock-scope field holds its members as a JSON list); a range left without members
     * of the dimension is dropped with its orgs. The cube's lock scopes are rebuilt when any changed.
     */
    @SuppressWarnings("unchecked")
    public static void removeLockDimMember(long modelId, long dimId, Set<String> numbers) {
        String field = DataLockHelper.getLockDimNumber2FiledMappings(modelId).get(MemberReader.getDimensionNumById(dimId));
        if (field == null || numbers == null || numbers.isEmpty()) {
            return;
        }
        List<DynamicObject> changed = new ArrayList<>(8);
        List<Long> dropped = new ArrayList<>(8);
        for (DynamicObject scope : BusinessDataServiceHelper.load(ENTITY, "id," + field, new QFilter[]{new QFilter("model", "=", modelId)})) {
            String value = scope.getString(field);
            if (value == null || value.isEmpty()) {
                continue;
            }
            List<String> members = new ArrayList<>((List<String>) SerializationUtils.fromJsonString(value, List.class));
            if (!members.removeAll(numbers)) {
                continue;
            }
            if (members.isEmpty()) {
                dropped.add(scope.getLong("id"));
            } else {
                scope.set(field, SerializationUtils.toJsonString(members));
                changed.add(scope);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        if (!dropped.isEmpty()) {
            DeleteServiceHelper.delete("bcm_lockscopeorg", new QFilter[]{new QFilter("lockscope", "in", dropped)});
            DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("id", "in", dropped)});
        }
        if (!changed.isEmpty() || !dropped.isEmpty()) {
            updateLockScopeToOlap(modelId);
        }
    }

    /**
     * Deletes the model's merge control records (bcm_mergecontrolstatus) of the deleted orgs
     * (numbers).
     */
    public static void deleteOrgMergeControlRecord(long modelId, Set<String> orgNumbers) {
        if (orgNumbers == null || orgNumbers.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete("bcm_mergecontrolstatus", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("orgnumber", "in", new ArrayList<>(orgNumbers))});
    }

    /** The key of a scenario, year, period (and currency, when given). */
    public static String getCombineKey(String scene, String year, String period, String currency) {
        return currency == null ? scene + "_" + year + "_" + period : scene + "_" + year + "_" + period + "_" + currency;
    }

    /** Per lock scope id, the numbers of the orgs it locks (bcm_lockscopeorg). */
    public static Map<Long, Set<String>> getLockOrgNums(Set<Long> lockScopeIds) {
        Map<Long, Set<String>> result = new HashMap<>(16);
        if (lockScopeIds.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query("bcm_lockscopeorg", "lockscope,org",
                new QFilter[]{new QFilter("lockscope", "in", lockScopeIds)})) {
            result.computeIfAbsent(row.getLong("lockscope"), k -> new HashSet<>(8)).add(row.getString("org"));
        }
        return result;
    }

    /**
     * The cube members of the orgs: "parent_org" for each place of the org in the tree (its own
     * and its shares), the org number alone at the top.
     */
    public static Set<String> getParentChilds(String cube, Set<String> orgNumbers) {
        Set<String> result = new LinkedHashSet<>(16);
        for (String number : orgNumbers) {
            IDNumberTreeNode org = MemberReader.findEntityMemberByNum(cube, number);
            if (org == IDNumberTreeNode.NotFoundTreeNode) {
                continue;
            }
            List<IDNumberTreeNode> places = new ArrayList<>(org.getShareNodes());
            places.add(0, org);
            for (IDNumberTreeNode place : places) {
                IDNumberTreeNode parent = place.getParent();
                result.add(parent == null || parent == IDNumberTreeNode.NotFoundTreeNode ? number : parent.getNumber() + "_" + number);
            }
        }
        return result;
    }

    private static String[] numbers(long modelId, long sceneId, long yearId, long periodId) {
        return new String[]{MemberReader.findScenaMemberById(modelId, sceneId).getNumber(),
                MemberReader.findFyMemberById(modelId, yearId).getNumber(), MemberReader.findPeriodMemberById(modelId, periodId).getNumber()};
    }

    /** The model's lock scope rows that reach the cube: the archives and the ranges of periods not archived. */
    private static final class CubeRows {
        private final List<DynamicObject> kept = new ArrayList<>(16);
        private final Set<Long> rangeIds = new HashSet<>(16);

        private CubeRows(long modelId) {
            List<DynamicObject> all = QueryServiceHelper.query(ENTITY, "id,scene,year,period,currency,scopename,type,"
                    + String.join(",", DataLockHelper.PRESET_LOCK_FILED) + ",dseq", new QFilter[]{new QFilter("model", "=", modelId)}, "dseq");
            Set<String> archived = new HashSet<>(8);
            for (DynamicObject row : all) {
                if (LockScopeTypeEnum.ARCHIVING.getValue().equals(row.getString("type"))) {
                    archived.add(getCombineKey(row.getString("scene"), row.getString("year"), row.getString("period"), null));
                    kept.add(row);
                }
            }
            for (DynamicObject row : all) {
                if (!archived.contains(getCombineKey(row.getString("scene"), row.getString("year"), row.getString("period"), null))) {
                    kept.add(row);
                    rangeIds.add(row.getLong("id"));
                }
            }
        }
    }

    /**
     * Whether the model has lock ranges.
     */
    public static boolean isExistLockDim(long modelId) {
        return QueryServiceHelper.exists("bcm_lockscope", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("type", "=", "0")});
    }
}
