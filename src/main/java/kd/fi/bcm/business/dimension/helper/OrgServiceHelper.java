package kd.fi.bcm.business.dimension.helper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;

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
    public static void dealNoMergeOrgList(DynamicObjectCollection orgs, long modelId, long sceneId, Long yearId, Long periodId) {
        if (yearId == null || periodId == null || orgs.isEmpty()) {
            return;
        }
        Set<Long> noMerge = MergeControlHelper.getNoMergeOrgIdWithChildrenByNumber(modelId, sceneId, yearId, periodId,
                DimTypesEnum.ENTITY.getNumber());
        orgs.removeIf(org -> noMerge.contains(org.getLong("id")));
    }
}
