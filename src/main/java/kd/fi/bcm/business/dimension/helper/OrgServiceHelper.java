package kd.fi.bcm.business.dimension.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Organisation (Entity member) queries of the merge structure.
 */
public final class OrgServiceHelper {

    private OrgServiceHelper() {
    }

    /**
     * Takes out of the org rows those not in effect at the scenario, year and period, with every
     * org below them. Nothing is taken without a year or period.
     */
    public static void dealNoMergeOrgList(DynamicObjectCollection orgs, String modelId, String sceneId, String yearId, String periodId) {
        dealNoMergeOrgList(orgs, Long.parseLong(modelId), Long.parseLong(sceneId), yearId == null ? null : Long.valueOf(yearId),
                periodId == null ? null : Long.valueOf(periodId));
    }

    public static void dealNoMergeOrgList(DynamicObjectCollection orgs, long modelId, long sceneId, Long yearId, Long periodId) {
        if (yearId == null || periodId == null || orgs.isEmpty()) {
            return;
        }
        Set<Long> noMerge = MergeControlHelper.getNoMergeOrgIdWithChildrenByNumber(modelId, sceneId, yearId, periodId,
                DimTypesEnum.ENTITY.getNumber());
        orgs.removeIf(org -> noMerge.contains(org.getLong("id")));
    }

    /**
     * The org rows not in effect at the scenario, year and period (themselves or below an org not in effect).
     */
    public static DynamicObjectCollection getNoMergeOrgList(DynamicObjectCollection orgs, Long modelId, long sceneId, long yearId,
            long periodId) {
        Set<Long> noMerge = MergeControlHelper.getNoMergeOrgIdWithChildrenByNumber(modelId, sceneId, yearId, periodId,
                DimTypesEnum.ENTITY.getNumber());
        DynamicObjectCollection result = new DynamicObjectCollection();
        orgs.stream().filter(org -> noMerge.contains(org.getLong("id"))).forEach(result::add);
        return result;
    }

    /**
     * The orgs of the set not in effect at the scenario, year and period (themselves or below an org not in effect).
     */
    public static Set<Long> getNoMergeOrgList(Set<Long> orgIds, Long modelId, long sceneId, long yearId, long periodId) {
        Set<Long> noMerge = MergeControlHelper.getNoMergeOrgIdWithChildrenByNumber(modelId, sceneId, yearId, periodId,
                DimTypesEnum.ENTITY.getNumber());
        Set<Long> result = new HashSet<>(orgIds);
        result.retainAll(noMerge);
        return result;
    }

    /**
     * The orgs below the org (and the org itself when includeSelf), in level order: id, number, name, longnumber,
     * level, isleaf and the parent's id as parentid.
     */
    public static DynamicObjectCollection getAllOrgChildren(Long modelId, long orgId, boolean includeSelf) {
        IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, orgId);
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("longnumber", "like", org.getLongNumber() + "!%"));
        if (includeSelf) {
            filter = new QFilter("model", "=", modelId).and(new QFilter("longnumber", "like", org.getLongNumber() + "!%")
                    .or(new QFilter("id", "=", orgId)));
        }
        return QueryServiceHelper.query("bcm_entitymembertree", "id,number,name,longnumber,level,isleaf,parent.id as parentid", filter.toArray(), "level");
    }

    /**
     * The org's direct children (and the org itself first when includeSelf), in sequence: id, the member id as
     * memberid, number, name, longnumber, level, isleaf and the parent's id as parent.
     */
    public static DynamicObjectCollection getDirectOrgChildren(long modelId, Long orgId, boolean includeSelf) {
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("parent", "=", orgId));
        if (includeSelf) {
            filter = new QFilter("model", "=", modelId).and(new QFilter("parent", "=", orgId).or(new QFilter("id", "=", orgId)));
        }
        return QueryServiceHelper.query("bcm_entitymembertree",
                "id,id as memberid,number,name,longnumber,level,isleaf,parent.id as parent", filter.toArray(), "level,dseq");
    }

    /**
     * Takes out of the org rows those not in effect at the scenario, year (by number) and period, with every org
     * below them (their parent no longer holds them); nothing without a year or period.
     */
    public static void getMergeOrgListByParentDisable(DynamicObjectCollection orgs, String modelId, long sceneId, String yearNumber,
            String periodId, Object unused) {
        if (yearNumber == null || periodId == null || orgs.isEmpty()) {
            return;
        }
        long model = Long.parseLong(modelId);
        IDNumberTreeNode year = MemberReader.findFyMemberByNum(MemberReader.findModelNumberById(model), yearNumber);
        dealNoMergeOrgList(orgs, model, sceneId, year.getId(), Long.parseLong(periodId));
    }

    /**
     * The model's orgs of the ids: id, number, name, longnumber, level, isleaf and the parent's id as parentid.
     */
    public static DynamicObjectCollection getOrgList(long modelId, List<Long> orgIds) {
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("id", "in", orgIds));
        return QueryServiceHelper.query("bcm_entitymembertree", "id,number,name,longnumber,level,isleaf,parent.id as parentid",
                filter.toArray());
    }

    /**
     * The ids of all orgs above the orgs (their parents up to the root), each once, the orgs themselves left out
     * unless one is above another.
     */
    public static Set<Long> findAllParentOrgIdsFormMemberNode(long modelId, List<Long> orgIds) {
        Map<Long, Long> parents = new HashMap<>(64);
        for (DynamicObject row : QueryServiceHelper.query("bcm_entitymembertree", "id,parent.id",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            parents.put(row.getLong("id"), row.getLong("parent.id"));
        }
        Set<Long> result = new LinkedHashSet<>(16);
        for (Long orgId : orgIds) {
            Long parent = parents.get(orgId);
            while (parent != null && parent != 0L && result.add(parent)) {
                parent = parents.get(parent);
            }
        }
        return result;
    }
    /**
     * The name of an org business change type (bizchangerds.changetype, the number of a change type
     * bcm_invchangetype of the model or a preset one); the value itself when there is none.
     */
    public static String getEnumTextByValue(String changeType, Long modelId) {
        if (changeType == null || changeType.isEmpty()) {
            return changeType;
        }
        for (DynamicObject type : QueryServiceHelper.query("bcm_invchangetype", "name,model",
                new QFilter[]{new QFilter("number", "=", changeType), new QFilter("model", "in",
                        Arrays.asList(modelId == null ? 0L : modelId, 0L))}, "model desc")) {
            return type.getString("name");
        }
        return changeType;
    }

    /**
     * The org view (consolidation scheme, bcm_cslscheme) of the org: its own, else that of the nearest org
     * above it that has one; 0 when none has.
     */
    public static long getCslSchemeId(long orgId) {
        Set<Long> seen = new HashSet<>(8);
        for (Long id = orgId; id != null && id != 0L && seen.add(id); ) {
            DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "cslscheme,parent",
                    new QFilter[]{new QFilter("id", "=", id)});
            if (org == null) {
                return 0L;
            }
            long cslScheme = LongUtil.toLong(org.get("cslscheme"));
            if (cslScheme != 0L) {
                return cslScheme;
            }
            id = LongUtil.toLong(org.get("parent"));
        }
        return 0L;
    }
}
