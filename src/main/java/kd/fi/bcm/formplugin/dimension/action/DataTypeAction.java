package kd.fi.bcm.formplugin.dimension.action;

/**
 * The checks of the data type dimension's members.
 */
public class DataTypeAction extends DimemberBaseAction {

    public DataTypeAction(String id, String dimensionNumber, String entityId, String actionId) {
        super(id, dimensionNumber, entityId, actionId);
    }
}
