package kd.fi.bcm.formplugin.dimension.action;

/**
 * The checks of the my-company dimension's members.
 */
public class MyCompanyAction extends DimemberBaseAction {

    public MyCompanyAction(String id, String dimensionNumber, String entityId, String actionId) {
        super(id, dimensionNumber, entityId, actionId);
    }
}
