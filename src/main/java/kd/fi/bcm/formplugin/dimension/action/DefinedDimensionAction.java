package kd.fi.bcm.formplugin.dimension.action;

/**
 * The checks of the user-defined dimension's members.
 */
public class DefinedDimensionAction extends DimemberBaseAction {

    public DefinedDimensionAction(String id, String dimensionNumber, String entityId, String actionId) {
        super(id, dimensionNumber, entityId, actionId);
    }
}
