package kd.fi.bcm.formplugin.dimension.action;

/**
 * The checks of the currency dimension's members.
 */
public class CurrencyAction extends DimemberBaseAction {

    public CurrencyAction(String id, String dimensionNumber, String entityId, String actionId) {
        super(id, dimensionNumber, entityId, actionId);
    }
}
