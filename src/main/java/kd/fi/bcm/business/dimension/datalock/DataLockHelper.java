package kd.fi.bcm.business.dimension.datalock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.model.scope.DimensionVersionScope;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.adjust.ExceptEnum;

/**
 * The dimensions of a model that data locks (staged locking) may limit: dimensions flagged
 * isstage, each kept in a field of the lock scopes (bcm_lockscope): the fixed ones in their own
 * field (account, audittrail, changetype, multigaap, datasort), user-defined ones in dim1..dim6
 * in their order.
 */
public final class DataLockHelper {

    /** The fields of a lock scope that hold the members of lock dimensions. */
    public static final List<String> PRESET_LOCK_FILED = Collections.unmodifiableList(Arrays.asList(
            "account", "audittrail", "changetype", "multigaap", "datasort", "dim1", "dim2", "dim3", "dim4", "dim5", "dim6"));

    private static final Map<String, String> FIXED_FIELDS = new LinkedHashMap<>(8);

    private static final String USER_DEFINED = "bcm_userdefinedmembertree";

    /** The lock ranges read per plan ("planId|submitted"), until the plan's settings change. */
    private static final Map<String, List<Map<String, DimensionVersionScope>>> SETTINGS = new ConcurrentHashMap<>();

    static {
        FIXED_FIELDS.put("Account", "account");
        FIXED_FIELDS.put("AuditTrail", "audittrail");
        FIXED_FIELDS.put("ChangeType", "changetype");
        FIXED_FIELDS.put("MultiGAAP", "multigaap");
        FIXED_FIELDS.put("DataSort", "datasort");
    }

    private DataLockHelper() {
    }

    /** The highest sequence of the lock plans of the stage of the model's scenario; 0 without plans. */
    public static int getPlanMaxSeq(long modelId, long sceneId, long stageId) {
        int max = 0;
        for (DynamicObject plan : QueryServiceHelper.query("bcm_datalockplanentity", "dseq", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("scenario", "=", sceneId), new QFilter("stage", "=", stageId)})) {
            max = Math.max(max, plan.getInt("dseq"));
        }
        return max;
    }

    /** The member trees whose dimensions may be flagged as lock dimensions. */
    public static Set<String> getCanEnableLockDimEntity(long modelId) {
        Set<String> entities = new HashSet<>(8);
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number,membermodel",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            if (FIXED_FIELDS.containsKey(dim.getString("number")) || USER_DEFINED.equals(dim.getString("membermodel"))) {
                entities.add(dim.getString("membermodel"));
            }
        }
        return entities;
    }

    /** How many dimensions the cube allows in a data-lock rule (the cube server's parameter CubeDataLockRuleDimensionMaxCount). */
    public static int getOlapCubeDataLockRuleDimensionMaxCount(long modelId) {
        return OlapServiceHelper.getDataLockRuleDimensionMaxCount(modelId);
    }

    /** The ids of the model's lock dimensions. */
    public static List<Long> getEnabledLockDimIds(long modelId) {
        List<Long> ids = new ArrayList<>(8);
        for (DynamicObject dim : lockDimRows(modelId)) {
            ids.add(dim.getLong("id"));
        }
        return ids;
    }

    /** The model's lock dimensions, each with the lock-scope field it is kept in as fieldmapped. */
    public static List<Dimension> getLockDims(long modelId) {
        List<Dimension> dims = new ArrayList<>(8);
        Map<String, String> fields = getLockDimNumber2FiledMappings(modelId);
        for (DynamicObject row : lockDimRows(modelId)) {
            String field = fields.get(row.getString("number"));
            if (field != null) {
                kd.fi.bcm.business.template.model.Dimension dim = new kd.fi.bcm.business.template.model.Dimension(row);
                dim.setFieldmapped(field);
                dims.add(dim);
            }
        }
        return dims;
    }

    /** Lock dimension number to its lock-scope field. */
    public static Map<String, String> getLockDimNumber2FiledMappings(long modelId) {
        Map<String, String> result = new LinkedHashMap<>(8);
        int userDefined = 0;
        for (DynamicObject row : lockDimRows(modelId)) {
            String number = row.getString("number");
            if (FIXED_FIELDS.containsKey(number)) {
                result.put(number, FIXED_FIELDS.get(number));
            } else if (USER_DEFINED.equals(row.getString("membermodel")) && userDefined < 6) {
                result.put(number, "dim" + (++userDefined));
            }
        }
        return result;
    }

    /** Lock-scope field to the number of the lock dimension kept in it. */
    public static Map<String, String> getFiledName2LockDimNumberMappings(long modelId) {
        Map<String, String> result = new LinkedHashMap<>(8);
        getLockDimNumber2FiledMappings(modelId).forEach((number, field) -> result.put(field, number));
        return result;
    }

    /** The numbers of the model's lock dimensions. */
    public static List<String> getLockDimNumbers(long modelId) {
        return new ArrayList<>(getLockDimNumber2FiledMappings(modelId).keySet());
    }

    private static List<DynamicObject> lockDimRows(long modelId) {
        return QueryServiceHelper.query("bcm_dimension", "id,number,name,membermodel,fieldmapped,shortnumber,dseq,issysdimension",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("isstage", "=", true)}, "dseq");
    }

    /**
     * The lock ranges of the plan still being edited (bcm_datalocksetting_new rows not submitted,
     * by dseq): per row, dimension number to the members (with scopes) it locks.
     */
    public static List<Map<String, DimensionVersionScope>> queryEditLockScopeSetting(long modelId, long planId) {
        return queryLockScopeSetting(modelId, planId, false);
    }

    /** The submitted lock ranges of the plan, as queryEditLockScopeSetting. */
    public static List<Map<String, DimensionVersionScope>> querySubmitLockScopeSetting(long modelId, long planId) {
        return queryLockScopeSetting(modelId, planId, true);
    }

    /** Forgets the lock ranges read for the plan (after its settings were saved, submitted or imported). */
    public static void clearLockScopeSettingCache(long planId) {
        SETTINGS.keySet().removeIf(key -> key.startsWith(planId + "|"));
    }

    private static List<Map<String, DimensionVersionScope>> queryLockScopeSetting(long modelId, long planId, boolean submitted) {
        return SETTINGS.computeIfAbsent(planId + "|" + submitted, key -> {
            Map<Long, String> dimNumbers = new HashMap<>(16);
            for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "id,number", new QFilter[]{new QFilter("model", "=", modelId)})) {
                dimNumbers.put(dim.getLong("id"), dim.getString("number"));
            }
            List<Map<String, DimensionVersionScope>> rows = new ArrayList<>(8);
            for (DynamicObject row : BusinessDataServiceHelper.load("bcm_datalocksetting_new",
                    "id,dseq,issubmit,memscope.dimension,memscope.member,memscope.scope", new QFilter[]{
                            new QFilter("model", "=", modelId), new QFilter("plan", "=", planId),
                            new QFilter("issubmit", "=", submitted)}, "dseq")) {
                Map<String, DimensionVersionScope> scopes = new LinkedHashMap<>(8);
                for (DynamicObject entry : row.getDynamicObjectCollection("memscope")) {
                    Object dim = entry.get("dimension");
                    long dimId = dim instanceof DynamicObject ? ((DynamicObject) dim).getLong("id") : entry.getLong("dimension");
                    Object member = entry.get("member");
                    long memberId = member instanceof DynamicObject ? ((DynamicObject) member).getLong("id") : entry.getLong("member");
                    String number = dimNumbers.get(dimId);
                    if (number != null) {
                        scopes.computeIfAbsent(number, n -> new DimensionVersionScope(modelId, dimId))
                                .addDimMemRange(memberId, entry.getInt("scope"), ExceptEnum.APPLICABLE);
                    }
                }
                rows.add(scopes);
            }
            return rows;
        });
    }

    /**
     * Takes deleted members of the dimension out of the lock ranges of every plan of the model
     * (the memscope lines of bcm_datalocksetting_new naming them).
     */
    public static void deleteStageSettingNew(long modelId, long dimensionId, Set<Long> memberIds) {
        if (memberIds == null || memberIds.isEmpty()) {
            return;
        }
        List<DynamicObject> changed = new ArrayList<>(8);
        for (DynamicObject row : BusinessDataServiceHelper.load("bcm_datalocksetting_new",
                "id,plan,memscope.dimension,memscope.member,memscope.scope", new QFilter[]{new QFilter("model", "=", modelId)})) {
            boolean removed = row.getDynamicObjectCollection("memscope").removeIf(entry -> {
                Object dim = entry.get("dimension");
                long dimId = dim instanceof DynamicObject ? ((DynamicObject) dim).getLong("id") : entry.getLong("dimension");
                Object member = entry.get("member");
                long memberId = member instanceof DynamicObject ? ((DynamicObject) member).getLong("id") : entry.getLong("member");
                return dimId == dimensionId && memberIds.contains(memberId);
            });
            if (removed) {
                changed.add(row);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
            for (DynamicObject row : changed) {
                Object plan = row.get("plan");
                clearLockScopeSettingCache(plan instanceof DynamicObject ? ((DynamicObject) plan).getLong("id") : row.getLong("plan"));
            }
        }
    }
}
