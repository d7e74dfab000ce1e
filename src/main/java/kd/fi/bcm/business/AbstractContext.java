/*
 * Holds the model, scenario, year and period ids a screen works at, fixed at construction. Each id
 * is turned into its member number on demand through MemberReader, and every lookup is keyed by
 * the model id.
 */
package kd.fi.bcm.business;

import java.io.Serializable;

import kd.fi.bcm.common.cache.MemberReader;

/**
 * The model, scenario, year and period a screen works at, with the members' numbers.
 */
public abstract class AbstractContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long modelId;
    private final long scenarioId;
    private final long fyId;
    private final long periodId;

    protected AbstractContext(long modelId, long scenarioId, long fyId, long periodId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.fyId = fyId;
        this.periodId = periodId;
    }

    public long getModelId() {
        return modelId;
    }

    public long getScenarioId() {
        return scenarioId;
    }

    public long getFyId() {
        return fyId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public String getModelNum() {
        return MemberReader.findModelNumberById(modelId);
    }

    /**
     * Each number getter looks its member up again on every call. Only the four ids are fields, so
     * serialization carries no numbers.
     */
    public String getScenariodNum() {
        return MemberReader.findScenaMemberById(modelId, scenarioId).getNumber();
    }

    public String getFyNum() {
        return MemberReader.findFyMemberById(modelId, fyId).getNumber();
    }

    public String getPeriodNum() {
        return MemberReader.findPeriodMemberById(modelId, periodId).getNumber();
    }
}
