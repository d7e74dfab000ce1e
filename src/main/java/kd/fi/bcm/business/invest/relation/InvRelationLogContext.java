package kd.fi.bcm.business.invest.relation;

/**
 * Where an investment relation log belongs: the model, scenario, year and period of the relation
 * page and the (base) organisation the relations are kept under.
 */
public class InvRelationLogContext {

    private final long modelId;

    private final long scenarioId;

    private final long yearId;

    private final long periodId;

    private final long orgId;

    public InvRelationLogContext(long modelId, long scenarioId, long yearId, long periodId, long orgId) {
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
