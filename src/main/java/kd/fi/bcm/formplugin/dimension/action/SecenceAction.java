package kd.fi.bcm.formplugin.dimension.action;

/**
 * The checks of the scenario dimension's members.
 */
public class SecenceAction extends DimemberBaseAction {

    public SecenceAction(String id, String dimensionNumber, String entityId, String actionId) {
        super(id, dimensionNumber, entityId, actionId);
    }
}
