package kd.fi.bcm.business.invest.invratio;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Scope rules of the investment-ratio runs: which orgs of a scope a calculation may still
 * change at a scenario, year and period. Both rules remove the orgs they refuse from the set.
 */
public class InvRelationSearchService {

    private InvRelationSearchService() {
    }

    /**
     * Keeps the orgs the user has permission on (all of them for a model administrator).
     */
    public static void dealNoPermOrg(Set<Long> orgIds, Long modelId) {
        if (orgIds == null || orgIds.isEmpty()) {
            return;
        }
        PermissionService perm =
                PermissionServiceImpl.getInstance(modelId);
        if (perm.isAdmin()) {
            return;
        }
        orgIds.removeAll(perm.matchNoPermMembers(MemberReader.getDimensionIdByNum(modelId, "Entity"), "bcm_entitymembertree", orgIds));
    }

    /**
     * Keeps the orgs whose data period is open (bcm_periodsetting.datastatus).
     */
    public static void dealPeriodOpen(long modelId, Collection<Long> orgIds, long scenarioId, long yearId, long periodId) {
        if (orgIds == null || orgIds.isEmpty()) {
            return;
        }
        Map<Long, IDNumberTreeNode> orgNodes = MemberReader.getAllNodeFromCache("bcm_entitymembertree",
                MemberReader.findModelNumberById(modelId));
        Set<String> numbers = new HashSet<>(orgIds.size());
        for (Long orgId : orgIds) {
            numbers.add(orgNodes.getOrDefault(orgId, IDNumberTreeNode.NotFoundTreeNode).getNumber());
        }
        Set<String> open = PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, numbers, scenarioId, yearId, periodId, "datastatus");
        orgIds.removeIf(orgId -> !open.contains(orgNodes.getOrDefault(orgId, IDNumberTreeNode.NotFoundTreeNode).getNumber()));
    }

    /**
     * Keeps the orgs whose flow is not submitted (nor archived) in the entity currency.
     */
    public static void dealOrgSubmit(long modelId, Collection<Long> orgIds, long scenarioId, long yearId, long periodId) {
        if (orgIds == null || orgIds.isEmpty()) {
            return;
        }
        Map<Long, McStatus> status = McStatus.batchGetMcStatus(modelId, new HashSet<>(orgIds), scenarioId, yearId, periodId);
        orgIds.removeIf(orgId -> status.get(orgId).getFlow().isSubmit());
    }
}
