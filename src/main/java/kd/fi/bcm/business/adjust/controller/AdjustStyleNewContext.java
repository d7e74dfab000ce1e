package kd.fi.bcm.business.adjust.controller;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.common.enums.adjust.AdjustSrcPageControlEnum;

/**
 * What decides how an adjustment page shows its actions: the model, scenario, year and period, whether
 * the user may change the data, and further page properties by name.
 */
public class AdjustStyleNewContext {

    private final long modelId;

    private final long scenarioId;

    private final long yearId;

    private final long periodId;

    private boolean dataPerm = true;

    /** The page the actions are shown on (the entry editor unless set). */
    private AdjustSrcPageControlEnum srcPage = AdjustSrcPageControlEnum.ReportPage;

    private final Map<String, Object> properties = new HashMap<>(4);

    public AdjustStyleNewContext(long modelId, long scenarioId, long yearId, long periodId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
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

    public boolean isDataPerm() {
        return dataPerm;
    }

    public void setDataPerm(boolean dataPerm) {
        this.dataPerm = dataPerm;
    }

    public void addProperty(String key, Object value) {
        properties.put(key, value);
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public AdjustSrcPageControlEnum getSrcPage() {
        return srcPage;
    }

    public void setSrcPage(AdjustSrcPageControlEnum srcPage) {
        this.srcPage = srcPage;
    }
}
