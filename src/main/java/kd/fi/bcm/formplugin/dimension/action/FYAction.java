package kd.fi.bcm.formplugin.dimension.action;

/**
 * The checks of the year dimension's members.
 */
public class FYAction extends DimemberBaseAction {

    public FYAction(String id, String dimensionNumber, String entityId, String actionId) {
        super(id, dimensionNumber, entityId, actionId);
    }
}
