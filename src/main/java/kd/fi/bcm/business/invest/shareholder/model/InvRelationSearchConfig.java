/*
 * Holds five long ids, set once in the constructor and read back unchanged through the getters;
 * every field is final, so an instance never changes after it is built.
 */
package kd.fi.bcm.business.invest.shareholder.model;

/**
 * The page dimensions a shareholding recalculation runs on: model, scenario, year, period and the
 * chosen (merge) organisation.
 */
public class InvRelationSearchConfig {

    private final long modelId;

    private final long scenarioId;

    private final long yearId;

    private final long periodId;

    private final long orgId;

    /**
     * The ids come in the order model, scenario, year, period, org; being primitive longs, none
     * can be null.
     */
    public InvRelationSearchConfig(long modelId, long scenarioId, long yearId, long periodId, long orgId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.orgId = orgId;
    }

    public long getModelId() {
        return modelId;
    }

    public long getScenarioId() {
        return scenarioId;
    }

    public long getYearId() {
        return yearId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public long getOrgId() {
        return orgId;
    }
}
