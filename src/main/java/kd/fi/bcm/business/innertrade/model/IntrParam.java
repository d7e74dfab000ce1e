package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What an inner trade report is made for: the model, the template and its fields, the scenario, year and period,
 * the org whose report it is, and the orgs in effect below that org (number to long number).
 */
public class IntrParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long modelId;
    private final long templateId;
    private final long scenarioId;
    private final long yearId;
    private final long periodId;
    private final long orgId;
    private final String orgLongNumber;
    private final List<IntrField> fields;
    private final Map<String, String> effectiveOrgs;

    public IntrParam(long modelId, long templateId, long scenarioId, long yearId, long periodId, long orgId,
            String orgLongNumber, List<IntrField> fields, Map<String, String> effectiveOrgs) {
        this.modelId = modelId;
        this.templateId = templateId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.orgId = orgId;
        this.orgLongNumber = orgLongNumber;
        this.fields = new ArrayList<>(fields);
        this.effectiveOrgs = effectiveOrgs;
    }

    public long getModelId() {
        return modelId;
    }

    public long getTemplateId() {
        return templateId;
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

    public String getOrgLongNumber() {
        return orgLongNumber;
    }

    public List<IntrField> getFields() {
        return fields;
    }

    /** The orgs in effect below the report's org: number to long number. */
    public Map<String, String> getEffectiveOrgs() {
        return effectiveOrgs;
    }
}
