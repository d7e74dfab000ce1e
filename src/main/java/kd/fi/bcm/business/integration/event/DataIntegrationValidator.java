package kd.fi.bcm.business.integration.event;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The check made before a data integration (DI) collection runs: what it is given (ValidateContext) and what it
 * finds (ValidateResult: the orgs and schemes that may not be collected, and why).
 */
public class DataIntegrationValidator {

    private DataIntegrationValidator() {
    }

    /** The members, orgs and schemes of a collection. */
    public static class ValidateContext {
        private Long modelId;
        private Long scenarioId;
        private Long yearId;
        private Long periodId;
        private Long currencyId;
        private List<Long> entityIds;
        private List<Long> schemeIds;

        public Long getModelId() {
            return modelId;
        }

        public void setModelId(Long modelId) {
            this.modelId = modelId;
        }

        public Long getScenarioId() {
            return scenarioId;
        }

        public void setScenarioId(Long scenarioId) {
            this.scenarioId = scenarioId;
        }

        public Long getYearId() {
            return yearId;
        }

        public void setYearId(Long yearId) {
            this.yearId = yearId;
        }

        public Long getPeriodId() {
            return periodId;
        }

        public void setPeriodId(Long periodId) {
            this.periodId = periodId;
        }

        public Long getCurrencyId() {
            return currencyId;
        }

        public void setCurrencyId(Long currencyId) {
            this.currencyId = currencyId;
        }

        public List<Long> getEntityIds() {
            return entityIds;
        }

        public void setEntityIds(List<Long> entityIds) {
            this.entityIds = entityIds;
        }

        public List<Long> getSchemeIds() {
            return schemeIds;
        }

        public void setSchemeIds(List<Long> schemeIds) {
            this.schemeIds = schemeIds;
        }
    }

    /** The orgs and schemes refused, with the messages; passed when nothing is refused. */
    public static class ValidateResult {
        private final Set<Long> invalidOrgIds = new HashSet<>(8);
        private final Set<Long> invalidSchemeIds = new HashSet<>(8);
        private final Set<String> messages = new HashSet<>(8);

        public boolean isPassed() {
            return invalidOrgIds.isEmpty() && invalidSchemeIds.isEmpty();
        }

        public Set<Long> getInvalidOrgIds() {
            return invalidOrgIds;
        }

        public Set<Long> getInvalidSchemeIds() {
            return invalidSchemeIds;
        }

        public Set<String> getMessages() {
            return messages;
        }
    }
}
