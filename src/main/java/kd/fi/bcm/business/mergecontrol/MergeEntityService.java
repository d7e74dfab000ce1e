package kd.fi.bcm.business.mergecontrol;

/**
 * Facts of the organisations under consolidation control.
 */
public class MergeEntityService {

    private static final MergeEntityService INSTANCE = new MergeEntityService();

    private MergeEntityService() {
    }

    public static MergeEntityService getInstance() {
        return INSTANCE;
    }

    /** Whether the org has been versioned on the scenario, year and period. */
    public boolean isVersionedOrg(long modelId, long scenarioId, long yearId, long periodId, long orgId) {
        return MergeControlHelper.isVersionedOrg(modelId, scenarioId, yearId, periodId, orgId);
    }
}
