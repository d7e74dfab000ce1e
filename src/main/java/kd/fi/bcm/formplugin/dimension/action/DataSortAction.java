package kd.fi.bcm.formplugin.dimension.action;

/**
 * The checks of the data sort dimension's members.
 */
public class DataSortAction extends DimemberBaseAction {

    public DataSortAction(String id, String dimensionNumber, String entityId, String actionId) {
        super(id, dimensionNumber, entityId, actionId);
    }
}
