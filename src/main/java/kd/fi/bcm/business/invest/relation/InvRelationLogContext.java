package kd.fi.bcm.business.invest.relation;

import kd.fi.bcm.business.invest.shareholder.model.InvRelationSearchConfig;

/**
 * Where an investment relation log belongs: the model, scenario, year and period of the relation
 * page and the (base) organisation the relations are kept under; the same page dimensions as a
 * relation search, with the base organisation.
 */
public class InvRelationLogContext extends InvRelationSearchConfig {

    public InvRelationLogContext(long modelId, long scenarioId, long yearId, long periodId, long orgId) {
        super(modelId, scenarioId, yearId, periodId, orgId);
    }
}
