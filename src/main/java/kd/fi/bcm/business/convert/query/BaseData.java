/*
 * Holds the model, scenario, year and period ids of one conversion query as a serializable value;
 * the constructor sets all four once and the getters only read them back.
 */
package kd.fi.bcm.business.convert.query;

import java.io.Serializable;

/**
 * The model, scenario, year and period a conversion query is made for.
 */
public class BaseData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long modelId;

    private final Long scenarioId;

    private final Long yearId;

    private final Long periodId;

    /**
     * Accepts null for any id without a check; each getter then returns that null unchanged.
     */
    public BaseData(Long modelId, Long scenarioId, Long yearId, Long periodId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getScenarioId() {
        return scenarioId;
    }

    public Long getYearId() {
        return yearId;
    }

    public Long getPeriodId() {
        return periodId;
    }
}
