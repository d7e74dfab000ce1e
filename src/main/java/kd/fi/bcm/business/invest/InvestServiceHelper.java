package kd.fi.bcm.business.invest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Investment settings of a model.
 */
public class InvestServiceHelper {

    private InvestServiceHelper() {
    }

    /**
     * The model's investment change types by number, in their sequence.
     */
    public static Map<String, ChangeTypeModel> getInvChangetypeModel(long modelId) {
        Map<String, ChangeTypeModel> result = new LinkedHashMap<>(16);
        for (DynamicObject dy : QueryServiceHelper.query("bcm_invchangetype", "id,name,number,isdefault,change,dseq",
                new QFilter[]{new QFilter("model", "=", modelId)}, "dseq")) {
            result.put(dy.getString("number"), new ChangeTypeModel(dy));
        }
        return result;
    }

    /**
     * The orgs below the merge node (any depth, shares included) in effect at the end of the period: org number
     * to the ids of its nodes there.
     */
    public static Map<String, Set<Long>> queryEffectiveOrgMapCacheNoMerge(long modelId, long scenarioId, long yearId,
            long periodId, long mergeId) {
        Map<String, Set<Long>> result = new LinkedHashMap<>(16);
        IDNumberTreeNode merge = MemberReader.findEntityMemberById(modelId, mergeId);
        if (merge == null || merge == IDNumberTreeNode.NotFoundTreeNode) {
            return result;
        }
        List<IDNumberTreeNode> below = new ArrayList<>(16);
        collect(merge, below);
        Set<Long> ids = new HashSet<>(below.size() * 2);
        below.forEach(node -> ids.add(node.getId()));
        Set<Long> effective = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(
                new FilterOrgStructParam(modelId, scenarioId, yearId, periodId), ids).keySet();
        for (IDNumberTreeNode node : below) {
            if (effective.contains(node.getId())) {
                result.computeIfAbsent(node.getNumber(), k -> new HashSet<>(4)).add(node.getId());
            }
        }
        return result;
    }

    private static void collect(IDNumberTreeNode node, List<IDNumberTreeNode> below) {
        for (IDNumberTreeNode child : node.getChildren()) {
            below.add(child);
            collect(child, below);
        }
    }

    /** The id of the org with the number below the merge node in effect in the period; 0 when there is none. */
    public static long queryEffectiveOrg(long modelId, long scenarioId, long yearId, long periodId, long mergeId,
            String orgNumber) {
        Set<Long> ids = queryEffectiveOrgMapCacheNoMerge(modelId, scenarioId, yearId, periodId, mergeId).get(orgNumber);
        return ids == null || ids.isEmpty() ? 0L : ids.iterator().next();
    }

    /**
     * Refuses (KDBizException) an org the user may not work on in the scenario, year and period: one that
     * is not a member of the model, one not in effect there, or one the user has no write permission on.
     */
    public static void checkOrgAccessible(long modelId, long scenarioId, long yearId, long periodId, Long orgId) {
        IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, orgId);
        if (org == null || org == IDNumberTreeNode.NotFoundTreeNode) {
            throw new KDBizException(ResManager.loadKDString(
                    "组织成员不存在。", "InvestServiceHelper_0", "fi-bcm-business"));
        }
        Set<Long> ids = new HashSet<>(2);
        ids.add(org.getId());
        if (!EntityVersioningUtil.filterEffectiveOrgByMergeStruct(new FilterOrgStructParam(modelId, scenarioId, yearId,
                periodId), ids).containsKey(org.getId())) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "组织%s在当前期间无效。", "InvestServiceHelper_1", "fi-bcm-business"), org.getNumber()));
        }
        PermissionService perm =
                PermissionServiceImpl.getInstance(modelId);
        if (!perm.isAdmin() && !perm.hasWritePerm(MemberReader.getDimensionIdByNum(modelId, "Entity"), org.getId())) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "您没有组织%s的操作权限。", "InvestServiceHelper_2", "fi-bcm-business"), org.getNumber()));
        }
    }

    /**
     * Copies the organisation's investment set-up from the period in the parameters (sceneId, yearId,
     * periodId) into the scenario, year and period given; see {@link InvPeriodCopyService#copy}.
     */
    public static Tuple<String, String, String> periodCopy(Map<String, Object> param, DynamicObject org,
            long modelId, long scenarioId, long yearId, long periodId) {
        return InvPeriodCopyService.copy(param, org, modelId, scenarioId, yearId, periodId);
    }

    /**
     * The merge structure of the model in the scenario, year and period (bcm_mergestructinfo):
     * (parent org number, org number) -> whether the org is merged into the parent.
     */
    public static com.google.common.collect.Table<String, String, Boolean> getMergeStructInfoSetting(long modelId, long scenarioId,
            long yearId, long periodId) {
        return ThreadCache.get(mergeStructInfoSettingKey(modelId, scenarioId, yearId, periodId),
                () -> queryMergeStructInfoSetting(modelId, scenarioId, yearId, periodId));
    }

    /** Drops the merge structure read for the scenario, year and period in this request (after it changed). */
    public static void clearMergeStructInfoSettingCache(long modelId, long scenarioId, long yearId, long periodId) {
        ThreadCache.remove(mergeStructInfoSettingKey(modelId, scenarioId, yearId, periodId));
    }

    private static String mergeStructInfoSettingKey(long modelId, long scenarioId, long yearId, long periodId) {
        return String.join("_", "mergeStructInfoSetting", String.valueOf(modelId), String.valueOf(scenarioId),
                String.valueOf(yearId), String.valueOf(periodId));
    }

    /**
     * Whether the merge structure below the org (rows of bcm_mergestructinfo whose parent number is the org's)
     * differs from the rows given: another set of orgs, or an org merged otherwise or by another method.
     */
    public static boolean checkMergeStructChanged(long modelId, long scenarioId, long yearId, long periodId, Long orgId,
            List<DynamicObject> rows) {
        IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, orgId);
        Map<String, String> stored = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_mergestructinfo", "orgnumber,ismerge,mergemethod", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("scenario", "=", scenarioId), new QFilter("year", "=", yearId),
                new QFilter("period", "=", periodId), new QFilter("orgpnumber", "=", org.getNumber())})) {
            stored.put(row.getString("orgnumber"), row.getBoolean("ismerge") + "|" + row.getString("mergemethod"));
        }
        Map<String, String> given = new HashMap<>(16);
        for (DynamicObject row : rows) {
            Object method = row.get("mergemethod");
            if (method instanceof DynamicObject) {
                method = ((DynamicObject) method).getPkValue();
            }
            given.put(row.getString("orgnumber"), row.getBoolean("ismerge") + "|" + (method == null ? null : String.valueOf(method)));
        }
        return !stored.equals(given);
    }

    /** The ids of the orgs of the model with the numbers, as their data is stored (base members, shared ones left out). */
    public static Set<Long> selectStorageIds(Set<String> orgNumbers, long modelId) {
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject org : QueryServiceHelper.query("bcm_entitymembertree", "id,copyfrom", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("number", "in", orgNumbers)})) {
            if (LongUtil.toLong(org.get("copyfrom")) == 0L) {
                ids.add(org.getLong("id"));
            }
        }
        return ids;
    }

    private static com.google.common.collect.Table<String, String, Boolean> queryMergeStructInfoSetting(long modelId,
            long scenarioId, long yearId, long periodId) {
        com.google.common.collect.Table<String, String, Boolean> table = com.google.common.collect.HashBasedTable.create();
        for (DynamicObject row : QueryServiceHelper.query("bcm_mergestructinfo",
                "orgpnumber,orgnumber,ismerge", new QFilter[]{new QFilter("model", "=", modelId),
                        new QFilter("scenario", "=", scenarioId), new QFilter("year", "=", yearId),
                        new QFilter("period", "=", periodId)})) {
            if (!table.contains(row.getString("orgpnumber"), row.getString("orgnumber"))) {
                table.put(row.getString("orgpnumber"), row.getString("orgnumber"), row.getBoolean("ismerge"));
            }
        }
        return table;
    }

    /**
     * The orgs below the merge node in effect at the end of the period that take part in the merge
     * (isparticipmerge not false): org number to the ids of its nodes there.
     */
    public static Map<String, Set<Long>> queryEffectiveOrgMapCache(long modelId, long scenarioId, long yearId, long periodId, long mergeId) {
        Map<String, Set<Long>> result = new LinkedHashMap<>(16);
        queryEffectiveOrgMapCacheNoMerge(modelId, scenarioId, yearId, periodId, mergeId).forEach((number, ids) -> {
            for (Long id : ids) {
                IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, id);
                if (!Boolean.FALSE.equals(node.getProperty("isparticipmerge"))) {
                    result.computeIfAbsent(number, k -> new HashSet<>(4)).add(id);
                }
            }
        });
        return result;
    }
}
