package kd.fi.bcm.formplugin.dimension.action;

/**
 * The checks of the change type dimension's members.
 */
public class ChangeTypeAction extends DimemberBaseAction {

    public ChangeTypeAction(String id, String dimensionNumber, String entityId, String actionId) {
        super(id, dimensionNumber, entityId, actionId);
    }
}
