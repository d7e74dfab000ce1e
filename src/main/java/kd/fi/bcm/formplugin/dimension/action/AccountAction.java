package kd.fi.bcm.formplugin.dimension.action;

/**
 * The checks of the account dimension's members.
 */
public class AccountAction extends DimemberBaseAction {

    public AccountAction(String id, String dimensionNumber, String entityId, String actionId) {
        super(id, dimensionNumber, entityId, actionId);
    }
}
