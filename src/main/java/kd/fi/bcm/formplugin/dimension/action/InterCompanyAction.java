package kd.fi.bcm.formplugin.dimension.action;

/**
 * The checks of the intercompany dimension's members.
 */
public class InterCompanyAction extends DimemberBaseAction {

    public InterCompanyAction(String id, String dimensionNumber, String entityId, String actionId) {
        super(id, dimensionNumber, entityId, actionId);
    }
}
