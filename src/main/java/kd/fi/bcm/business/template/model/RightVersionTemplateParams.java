package kd.fi.bcm.business.template.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * What to count report-editing states for: the model, scenario, year, period and currency, the
 * organisations and (optionally) the templates. With rightVersion the templates are first mapped
 * to their version in effect in the period; unCheckTplDisOrg skips the check that a template is
 * distributed to the organisation (bcm_distributionentity); unCheckUserPerm skips the check of
 * the user's template permission.
 */
public class RightVersionTemplateParams implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long modelId;
    private final long scenarioId;
    private final long yearId;
    private final long periodId;
    private final long currencyId;
    private final boolean rightVersion;

    private Set<Long> orgIds = new HashSet<>();
    private Set<Long> templateIds = new HashSet<>();
    private boolean query;
    private boolean mustByTemplateId;
    private boolean unCheckTplDisOrg;
    private boolean unCheckUserPerm;

    public RightVersionTemplateParams(long modelId, long scenarioId, long yearId, long periodId, long currencyId,
            boolean rightVersion) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.currencyId = currencyId;
        this.rightVersion = rightVersion;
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

    public long getCurrencyId() {
        return currencyId;
    }

    public boolean isRightVersion() {
        return rightVersion;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds == null ? new HashSet<>() : orgIds;
    }

    public Set<Long> getTemplateIds() {
        return templateIds;
    }

    public void setTemplateIds(Set<Long> templateIds) {
        this.templateIds = templateIds == null ? new HashSet<>() : templateIds;
    }

    public boolean isQuery() {
        return query;
    }

    public void setQuery(boolean query) {
        this.query = query;
    }

    public boolean isMustByTemplateId() {
        return mustByTemplateId;
    }

    public void setMustByTemplateId(boolean mustByTemplateId) {
        this.mustByTemplateId = mustByTemplateId;
    }

    public boolean isUnCheckTplDisOrg() {
        return unCheckTplDisOrg;
    }

    public void setUnCheckTplDisOrg(boolean unCheckTplDisOrg) {
        this.unCheckTplDisOrg = unCheckTplDisOrg;
    }

    public boolean isUnCheckUserPerm() {
        return unCheckUserPerm;
    }

    public void setUnCheckUserPerm(boolean unCheckUserPerm) {
        this.unCheckUserPerm = unCheckUserPerm;
    }
}
