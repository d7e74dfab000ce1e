package kd.fi.bcm.business.permission.cache;

/**
 * The model, scenario, year and period at which versioned members (organisations and the
 * internal companies of them) are looked at.
 */
public class VersionParam {

    public final long modelId;
    public final long scenarioId;
    public final long yearId;
    public final long periodId;

    public VersionParam(long modelId, long scenarioId, long yearId, long periodId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
    }
}
