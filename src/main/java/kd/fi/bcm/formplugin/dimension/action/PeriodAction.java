package kd.fi.bcm.formplugin.dimension.action;

/**
 * The checks of the period dimension's members.
 */
public class PeriodAction extends DimemberBaseAction {

    public PeriodAction(String id, String dimensionNumber, String entityId, String actionId) {
        super(id, dimensionNumber, entityId, actionId);
    }
}
