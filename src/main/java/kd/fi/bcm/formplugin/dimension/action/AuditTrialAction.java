package kd.fi.bcm.formplugin.dimension.action;

/**
 * The checks of the audit trail dimension's members.
 */
public class AuditTrialAction extends DimemberBaseAction {

    public AuditTrialAction(String id, String dimensionNumber, String entityId, String actionId) {
        super(id, dimensionNumber, entityId, actionId);
    }
}
